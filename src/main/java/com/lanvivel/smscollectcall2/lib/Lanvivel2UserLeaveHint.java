/*
 * Holds a one-shot flag: push() sets it, and pop() reports whether it was set since the last pop
 * and then clears it, so each push is seen once.
 */
package com.lanvivel.smscollectcall2.lib;

public class Lanvivel2UserLeaveHint {
	private boolean mUserLeaveHint = false; // default false.
	
	public void push() {
		mUserLeaveHint = true;
	}
	public boolean pop() {
		boolean ret = mUserLeaveHint;
		mUserLeaveHint = false;
		return ret;
	}
}
