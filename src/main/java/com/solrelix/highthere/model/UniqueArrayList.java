/*
 * Keeps equal elements out on add and addAll, where each add scans the whole list with contains.
 * add at an index and set skip this check.
 */
package com.solrelix.highthere.model;

import java.util.ArrayList;
import java.util.Collection;

public class UniqueArrayList<E> extends ArrayList<E> {

    @Override
    public boolean add(E object) {
        if (contains(object)) {
            return false;
        }
        return super.add(object);
    }

    @Override
    public boolean addAll(Collection<? extends E> collection) {
        boolean result = false;
        for (E e : collection) {
            if (add(e))
                result = true;
        }
        return result;
    }
}
