/*
 * Stand-in for the bank app's peripheral base class, which the app hands in and no registry
 * serves: the constructor and the methods that com.bravazo.peripheral.ComShell overrides.
 */
package com.psbc.peripheral;

import android.content.Context;
import android.os.Handler;

public abstract class ComShell {

	public ComShell(Context context, String DevName, Handler handler) {
	}

	public abstract boolean GetComShellStatus();

	public abstract void Destroy();

	public abstract int OpenDevice(int deviceId, int timeout, Handler handler);

	public abstract int CloseDevice(int deviceId);

	public abstract int ReadInfo(int deviceId, int para, byte[] returnBuff, int[] returnBuffLen);

	public abstract String GetName(byte[] wzinfo);

	public abstract String GetGender(byte[] wzinfo);

	public abstract String GetNational(byte[] wzinfo);

	public abstract String GetBirthday(byte[] wzinfo);

	public abstract String GetAddress(byte[] wzinfo);

	public abstract String GetIndentityCard(byte[] wzinfo);

	public abstract String GetIssued(byte[] wzinfo);

	public abstract String GetStartDate(byte[] wzinfo);

	public abstract String GetEndDate(byte[] wzinfo);

	public abstract int GetPic(String authFilePath);

	public abstract String getYear(byte[] wzinfo);

	public abstract String getMonth(byte[] wzinfo);

	public abstract String getDay(byte[] wzinfo);

	public abstract int GetKeyPin(boolean bEncryption, String CardNum, byte[] recvBuff, byte encrypIndex, int timeout);

	public abstract String[] IsLoadEncryp();

	public abstract Boolean GetEncrypParam(int keyType, byte[] encrypId, byte[] publicEncryp);

	public abstract Boolean DownLoadEncryp(String encrypId, int encryType, byte[] encrypData, byte[] encrypCheckValue);

	public abstract String GetDeviceID();

	public abstract boolean downloadPadToDevice(byte pad1, byte pad2);
}
