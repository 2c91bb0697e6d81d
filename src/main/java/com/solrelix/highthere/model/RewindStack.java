/*
 * Stack that holds at most mStackSize items: pushing onto a full stack first drops the oldest
 * element, at the bottom, index 0.
 */
package com.solrelix.highthere.model;

import java.util.Stack;

public class RewindStack<E> extends Stack<E>{
	private int mStackSize;
	
	public RewindStack(int stackSize) {
		mStackSize = stackSize;
	}
	
	public int getStackSize()
    {
        return mStackSize;
    }

	public void setStackSize(int stackSize)
    {
        // Lowering the cap does not trim existing items; each later push drops only one.
        mStackSize = stackSize;
    }
	
	@Override
	public E push (E object) {
		if(size() >= mStackSize) {
			remove(0);
		}
		return super.push(object);
	}
}
