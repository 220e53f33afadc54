/*
 * Stand-in for the terminal maker's byte helper.
 */
package com.viewat.util;

public class ByteUtil {

	/** The first len bytes as upper-case hex, with no separators. */
	public static String bytearrayToHexString0(byte[] b, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			sb.append(byteToHexString(b[i]));
		}
		return sb.toString();
	}

	/** For logs: at most the first len bytes, as hex separated by spaces. */
	public static String bytearrayToHexString(byte[] b, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < Math.min(len, b.length); i++) {
			sb.append(byteToHexString(b[i])).append(' ');
		}
		return sb.toString().trim();
	}

	public static String byteToHexString(byte b) {
		return String.format("%02X", b & 0xFF);
	}
}
