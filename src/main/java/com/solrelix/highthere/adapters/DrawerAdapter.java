package com.solrelix.highthere.adapters;

// Adapter of the old list drawer; ProfileActivity only declares a field of this type.
public class DrawerAdapter {
}
