/*
 * Wraps one boolean that a callee sets and the caller reads afterwards; it starts false.
 */
package com.galrodor.android.filemgr;

/** Mutable boolean, used as an out parameter. */
public class BooleanHolder {
	public boolean value = false;
}
