/*
 * A compile-time debug switch, fixed to true.
 */
package com.selrinor.tcl.tv1link;

public final class BuildFlags {
	public static final boolean DEBUG = true;
}
