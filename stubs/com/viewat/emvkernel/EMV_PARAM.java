/*
 * Stand-in for the EMV kernel's terminal parameters: keeps only the currency code and the
 * transaction type that the terminal stand-in reads.
 */
package com.viewat.emvkernel;

public class EMV_PARAM {
	public byte[] TransCurrCode;
	public byte TransType;

	public void setTransCurrCode(byte[] TransCurrCode) {
		this.TransCurrCode = TransCurrCode;
	}

	public void setTransType(byte TransType) {
		this.TransType = TransType;
	}
}
