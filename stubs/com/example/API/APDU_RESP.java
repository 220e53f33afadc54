/*
 * Stand-in for the terminal SDK's response: the data that a reader hands back.
 */
package com.example.API;

public class APDU_RESP {
	public byte[] DataOut;
	public int LenOut;
}
