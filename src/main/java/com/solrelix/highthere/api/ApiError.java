/*
 * Plain holder of two public strings, success and message.
 */
package com.solrelix.highthere.api;

public class ApiError {
    public String success;
    public String message;
}
