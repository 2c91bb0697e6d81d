package com.solrelix.highthere.model;

/**
 * A row of the list drawer (ProfileActivity keeps a list of them).
 */
public class DrawerItem {
}
