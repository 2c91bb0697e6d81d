/*
 * Declares the app's custom C2D_MESSAGE permission name as a string constant.
 */
package com.solrelix.highthere;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.solrelix.highthere.permission.C2D_MESSAGE";
  }
}
