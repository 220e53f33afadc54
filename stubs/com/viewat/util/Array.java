/*
 * Stand-in for the terminal maker's array helper.
 */
package com.viewat.util;

public class Array {

	public static void arraycopy(byte[] src, int srcPos, byte[] dest, int destPos, int length) {
		System.arraycopy(src, srcPos, dest, destPos, length);
	}
}
