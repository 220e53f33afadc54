/*
 * Stand-in for the EMV kernel's application entry: keeps only the AID that the terminal stand-in
 * reads.
 */
package com.viewat.emvkernel;

public class EMV_APPLIST {
	public byte[] AID;
	public byte AidLen;

	public EMV_APPLIST(byte[] AppName, byte[] AID, byte AidLen, byte SelFlag, byte Priority,
			byte TargetPer, byte MaxTargetPer, byte FloorLimitCheck, byte RandTransSel,
			byte VelocityCheck, long FloorLimit, long Threshold, byte[] TACDenial,
			byte[] TACOnline, byte[] TACDefault, byte[] AcquierId, byte[] dDOL, byte[] tDOL,
			byte[] Version, byte[] RiskManData, byte EC_bTermLimitCheck, long EC_TermLimit,
			long CL_bStatusCheck, long CL_FloorLimit, long CL_TransLimit, long CL_CVMLimit,
			byte TermQuali_byte2) {
		this.AID = AID;
		this.AidLen = AidLen;
	}
}
