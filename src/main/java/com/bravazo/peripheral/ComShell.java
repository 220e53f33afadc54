/*
 * Drives a Bluetooth-connected peripheral through the Api object, overriding the parent ComShell
 * for ID card reading, magnetic stripe reading, PIN entry and key management. The constructor
 * connects to the first bonded device whose name contains DevName that accepts a connection, and
 * GetComShellStatus reports whether that happened. Magnetic card reading is split across threads:
 * OpenDevice starts a Mcr_Check thread that waits for a swipe and fills the track buffers,
 * ReadInfo blocks until that thread sets its finish flag, and CloseDevice resets the flags so the
 * next OpenDevice starts a fresh check. The ID card path copies raw card data to the caller and
 * keeps photo bytes in byWlt for GetPic, while the Get* field methods decode fixed UTF-16
 * character slots of that raw data.
 */
package com.bravazo.peripheral;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.example.API.APDU_RESP;
import com.example.API.Api;
import com.siecom.deviceFramework.common.IDlib;
import com.viewat.util.Array;
import com.viewat.util.LogUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

import vpos.btpackage.BluetoochDeviceAccess;

public class ComShell extends com.psbc.peripheral.ComShell {
	String tag = "ComShell";	
	public Context  context;
	public String   DevName,DevAddr;
	/**
	 * Saved by OpenDevice and used as milliseconds by readIDCardInfo; with the default of 1 the ID
	 * card poll makes a single attempt, because elapsed time 0 is below 1.
	 */
	public int 		mTimeOut = 1;
	public Handler    handler ;
	public Api Api=null;

	boolean mComShellStatus=false;

	volatile boolean mIsMcrCheckOK = false;  //false:未检测到磁卡  true:检测到磁卡
	volatile boolean mIsMcrRead=false;
	boolean mIsMcrClose = false;
	/**
	 * Written last by Mcr_Check.run after the track buffers are filled; because it is volatile, a
	 * reader that sees it true also sees those buffer writes.
	 */
	volatile boolean mIsMcrCheckFinish = false;      

	private byte[]  track1 = new byte[120];
	private byte[]  track2 = new byte[120];
	private byte[]  track3 = new byte[120];
	private byte[]  track1E = new byte[120];
	private byte[]  track2E = new byte[120];
	private byte[]  track3E = new byte[120];
	
	/**
	 * Slots 0 to 2 hold the lengths for track1E to track3E and slots 3 to 5 the lengths for track1
	 * to track3, as ReadInfo reads them.
	 */
	int[] trackLen = new int[6];
	/**
	 * deviceId values accepted by OpenDevice, CloseDevice and ReadInfo; only TYPE_IDCARD and
	 * TYPE_MCR lead to any device call.
	 */
	private static final int
		TYPE_IDCARD = 1, 
		TYPE_MCR = 2, 
		TYPE_FINGERPRINT = 3, 
		TYPE_GET_KEYBOARD_VALUE = 0x33, 
		TYPE_GET_KEYDATA = 0x34, 
		TYPE_GET_ENCDATA = 0x35;

	/**
	 * Scratch fields reused by the Get* decoding methods, so those calls share state on this
	 * object.
	 */
	String tmpstr = "";
	int myloopi;
	int unicode;
	/**
	 * Filled by readIDCardInfo from ApduResp.DataOut starting at offset 256 and consumed by
	 * GetPic.
	 */
	private byte[] byWlt = new byte[1024];


	public ComShell(Context context,String DevName,Handler handler) {
		super(context,DevName,handler);

		this.context = context;
		this.DevName = DevName;
		this.handler = handler;	

		Api = new Api();
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (!bluetoothAdapter.isEnabled()) {
			mComShellStatus = false;
			return ;
		}

		// Tries each bonded device whose name contains DevName in turn; a failed connect moves on
		// to the next match instead of giving up.
		Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
		if (bondedDevices.size() > 0) {
			Iterator<BluetoothDevice> iterator = bondedDevices.iterator();

			while (iterator.hasNext()) {
				BluetoothDevice device = iterator.next();

				String deviceName = device.getName();
				if (deviceName.contains(DevName)) {
					DevAddr = device.getAddress();

					int ret = BluetoochDeviceAccess.bluetoothConnect(DevAddr.getBytes());
					if (ret == 0) {
						LogUtil.d(tag, "BluetoochDeviceAccess bluetoothConnect Success");
						mComShellStatus = true;
						return ;
					} else {
						LogUtil.e(tag, "BluetoochDeviceAccess bluetoothConnect Fail");
					}
				}
			}
		}
		
		// Reached when no bonded device matched or every matching connect failed.
		mComShellStatus = false;
	}

	@Override
	public boolean GetComShellStatus() {
		return mComShellStatus;
	}

	@Override
	public void Destroy() {
		// Disconnects only when the constructor connected, then always marks the shell as closed.
		if(mComShellStatus) {
			BluetoochDeviceAccess.bluetoothDeviceDisconnect();
		}
		mComShellStatus = false;
	}

	@Override
	public int OpenDevice(int deviceId,int timeout,Handler handler) {
		int ret = 0;
		mTimeOut = timeout;
		switch(deviceId) {
		case TYPE_IDCARD:
			ret = Api.IDCard_Open();
			break;
		case TYPE_MCR:
			ret = Api.Mcr_Open();
			// Starts a check thread only while no card has been read and no check has finished, so
			// reopening with a result still pending does not start a second thread.
			if(mIsMcrRead == false && mIsMcrCheckFinish == false) {
				new Mcr_Check(timeout).start();
				sleepMs(50);
			}
			break;
		case TYPE_GET_ENCDATA:
			break;
		case TYPE_GET_KEYDATA:
			break;
		case TYPE_GET_KEYBOARD_VALUE:
			break;
		}

		return ret;
	}

	@Override
	public int CloseDevice(int deviceId) {
		int ret=0;
		switch(deviceId) {
		case TYPE_IDCARD:
			ret=Api.IDCard_Close();
			break;
		case TYPE_MCR:
			ret=Api.Mcr_Close();
			// Clearing both flags here is what lets the next OpenDevice start a new Mcr_Check
			// thread.
			mIsMcrRead = false;
			mIsMcrCheckFinish = false;
			break;
		case TYPE_GET_ENCDATA:
			break;
		case TYPE_GET_KEYDATA:
			break;
		case TYPE_GET_KEYBOARD_VALUE:
			break;
		}


		return ret;
	}

	@Override
	public int ReadInfo(int deviceId, int para, byte[] returnBuff, int[] returnBuffLen){

		int ret = -1;
		
		switch(deviceId) {
		case TYPE_IDCARD:
			//------------ 信息元语 -------------- 
			switch(para)
			{
				case 0x01:	// 读身份证上的信息
				{
					ret = readIDCardInfo(returnBuff,returnBuffLen, mTimeOut);
					Log.e(tag, "readIDCardInfo ret = "+ret);
					break;
				}
			
			}
			break;
			
		case TYPE_MCR:
			//------------ 信息元语 -----------------
			// 等待刷卡检测线程结束
			while(mIsMcrCheckFinish == false) {
				sleepMs(10);
			}
			if(mIsMcrRead == false) {
				Log.e(tag,"Check no card ");
				return -1;
			}
			// Forces each case's ret > 0 guard to pass once a card has been read.
			ret=1;
			
			switch (para) {
			case 0x01:		//读第一磁道信息
				if(ret > 0) {
					Array.arraycopy(track1, 0, returnBuff, 0, trackLen[3]);
					returnBuffLen[0] = trackLen[3];
					ret = 0;
				}
				break;
			case 0x02:		//读第二磁道信息
				if(ret > 0) {
					Array.arraycopy(track2, 0, returnBuff, 0, trackLen[4]);
					returnBuffLen[0] = trackLen[4];
					ret = 0;
				}
				break;
			case 0x03:		//读第三磁道信息
				if(ret > 0) {
					Array.arraycopy(track3, 0, returnBuff, 0, trackLen[5]);
					returnBuffLen[0] = trackLen[5];
					ret = 0;
				}
				break;			
			// Layout is a two-byte big-endian length, track2, another two-byte length, then
			// track3; for lengths 37 and 104 the bytes are 0,37, track2 at 2..38, 0,104 at 39..40,
			// and track3 at 41..144, while returnBuffLen[0] gets 141, which leaves out the four
			// length bytes.
			case 0x04:
				if(ret > 0) {
					returnBuff[0]=(byte) (trackLen[4]/256);
					returnBuff[1]=(byte) (trackLen[4]%256);
					Array.arraycopy(track2, 0, returnBuff, 2, trackLen[4]);
					returnBuff[2+trackLen[4]]=(byte) (trackLen[5]/256);
					returnBuff[3+trackLen[4]]=(byte) (trackLen[5]%256);
					Array.arraycopy(track3, 0, returnBuff,4+trackLen[4], trackLen[5]);
					returnBuffLen[0] = trackLen[4]+trackLen[5];
					ret=0;
				}
				break;
			// Same layout as 0x04 with track1 placed first, so three length-prefixed tracks follow
			// one another and returnBuffLen[0] is the sum of the three track lengths alone.
			case 0x05:
				if(ret > 0) {
					returnBuff[0]=(byte) (trackLen[3]/256);
					returnBuff[1]=(byte) (trackLen[3]%256);
					Array.arraycopy(track1, 0, returnBuff, 2, trackLen[3]);
					returnBuff[2+trackLen[3]]=(byte) (trackLen[4]/256);
					returnBuff[3+trackLen[3]]=(byte) (trackLen[4]%256);
					Array.arraycopy(track2, 0, returnBuff,4+trackLen[3], trackLen[4]);
					returnBuff[4+trackLen[3]+trackLen[4]]=(byte) (trackLen[5]/256);
					returnBuff[5+trackLen[3]+trackLen[4]]=(byte) (trackLen[5]%256);
					Array.arraycopy(track3, 0, returnBuff,6+trackLen[3]+trackLen[4], trackLen[5]);
					returnBuffLen[0] = trackLen[3]+trackLen[4]+trackLen[5];
					ret=0;
				}
				break;
			// Cases 0x06 to 0x08 return track1E, track2E and track3E using trackLen slots 0 to 2.
			case 0x06:
				if(ret > 0) {
					Array.arraycopy(track1E, 0, returnBuff, 0, trackLen[0]);
					returnBuffLen[0] = trackLen[0];
					ret = 0;
				}
				break;
			case 0x07:
				if(ret > 0) {
					Array.arraycopy(track2E, 0, returnBuff, 0, trackLen[1]);
					returnBuffLen[0] = trackLen[1];
					ret = 0;
				}
				break;
			case 0x08:
				if(ret > 0) {
					Array.arraycopy(track3E, 0, returnBuff, 0, trackLen[2]);
					returnBuffLen[0] = trackLen[2];
					ret = 0;
				}
				break;
			// Same length-prefixed layout as 0x04, built from track2E and track3E.
			case 0x09:
				if(ret > 0) {
					returnBuff[0]=(byte) (trackLen[1]/256);
					returnBuff[1]=(byte) (trackLen[1]%256);
					Array.arraycopy(track2E, 0, returnBuff, 2, trackLen[1]);
					returnBuff[2+trackLen[1]]=(byte) (trackLen[2]/256);
					returnBuff[3+trackLen[1]]=(byte) (trackLen[2]%256);
					Array.arraycopy(track3E, 0, returnBuff,4+trackLen[1], trackLen[2]);
					returnBuffLen[0] = trackLen[1]+trackLen[2]	;
					ret=0;
				}
				break;
					
		
			// Any other para value returns -1 even though a card was read.
			default:ret = -1;
				break;	
			}
			break;

		}

		return ret;
	}

	@Override
	public String GetName(byte[] wzinfo) {
		this.tmpstr="";
        for(int myloopi=0;myloopi<15;myloopi++)
        {

           // Each character is two bytes, low byte first, so bytes 0x20,0x4E become 0x4E20; the
           // name occupies characters 0 to 14.
           int unicode=((wzinfo[myloopi*2+1]&0x00FF)<<8)|(wzinfo[myloopi*2+0]&0x00FF);

           this.tmpstr+=(char)unicode;
        }
		return this.tmpstr;
	}

	@Override
	public String GetGender(byte[] wzinfo) {
		this.tmpstr="";
        for(myloopi=0;myloopi<1;myloopi++)
        {
           // Gender is the single character at index 15, bytes 30 and 31.
           unicode=((wzinfo[15*2+1+myloopi*2]&0x00FF)<<8)|(wzinfo[15*2+0+myloopi*2]&0x00FF);
           this.tmpstr+=(char)unicode;
        }
		// Integer.parseInt throws NumberFormatException if that character is not a digit.
		int sex_num=Integer.parseInt(this.tmpstr);
		this.tmpstr=findSexZW(sex_num);
		return this.tmpstr;
	}

	@Override
	public String GetNational(byte[] wzinfo) {
		this.tmpstr="";
        for(myloopi=0;myloopi<2;myloopi++)
        {
           // Nation is the two characters at index 16 and 17; for example "01" parses to 1 and
           // maps to Nations[1].
           unicode=((wzinfo[16*2+1+myloopi*2]&0x00FF)<<8)|(wzinfo[16*2+0+myloopi*2]&0x00FF);
           this.tmpstr+=(char)unicode;
        }
		int nation_num=Integer.parseInt(this.tmpstr);
		this.tmpstr=findMinzuZW(nation_num);
		return this.tmpstr;
	}
	
	@Override
	public String GetBirthday(byte[] wzinfo) {
		this.tmpstr="";
        for(myloopi=0;myloopi<8;myloopi++)
        {
           unicode=((wzinfo[18*2+1+myloopi*2]&0x00FF)<<8)|(wzinfo[18*2+0+myloopi*2]&0x00FF);
           this.tmpstr+=(char)unicode;
        }
		// Birthday is characters 18 to 25 in YYYYMMDD form, so "19900101" becomes "1990年01月01日".
		return this.tmpstr.substring(0,4)+"年"+this.tmpstr.substring(4,6)+"月"+this.tmpstr.substring(6,8)+"日";
	}
	
	@Override
	public String GetAddress(byte[] wzinfo) {
		this.tmpstr="";
        for(myloopi=0;myloopi<35;myloopi++)
        {
           // Address is the 35 characters starting at character index 26.
           unicode=((wzinfo[26*2+1+myloopi*2]&0x00FF)<<8)|(wzinfo[26*2+0+myloopi*2]&0x00FF);
           this.tmpstr+=(char)unicode;
        }
		return this.tmpstr;
	}

	@Override
	public String GetIndentityCard(byte[] wzinfo) {
		this.tmpstr="";
        for(myloopi=0;myloopi<18;myloopi++)
        {
           // The ID number is the 18 characters starting at character index 61.
           unicode=((wzinfo[61*2+1+myloopi*2]&0x00FF)<<8)|(wzinfo[61*2+0+myloopi*2]&0x00FF);
           this.tmpstr+=(char)unicode;
        }
		return this.tmpstr;
		
		
	}

	@Override
	public String GetIssued(byte[] wzinfo) {
		this.tmpstr="";
        for(myloopi=0;myloopi<15;myloopi++)
        {   
           // Issuing authority is the 15 characters starting at character index 79.
           unicode=((wzinfo[79*2+1+myloopi*2]&0x00FF)<<8)|(wzinfo[79*2+0+myloopi*2]&0x00FF);
           this.tmpstr+=(char)unicode;
        }
		return this.tmpstr;
	}

	@Override
	public String GetStartDate(byte[] wzinfo) {
		this.tmpstr="";
        for(myloopi=0;myloopi<16;myloopi++)
        {
           // The 16-character validity field at index 94 holds the start date in its first eight
           // characters and the end date in its last eight.
           unicode=((wzinfo[94*2+1+myloopi*2]&0x00FF)<<8)|(wzinfo[94*2+0+myloopi*2]&0x00FF);
           this.tmpstr+=(char)unicode;
        }		
		return this.tmpstr.substring(0,4)+"年"+this.tmpstr.substring(4,6)+"月"+this.tmpstr.substring(6,8)+"日";
	}

	@Override
	public String GetEndDate(byte[] wzinfo) {
		this.tmpstr="";
        for(myloopi=0;myloopi<16;myloopi++)
        {
           unicode=((wzinfo[94*2+1+myloopi*2]&0x00FF)<<8)|(wzinfo[94*2+0+myloopi*2]&0x00FF);
           this.tmpstr+=(char)unicode;
        }		
		// For the field "2010010120200101" this returns "2020年01月01日", while GetStartDate returns
		// "2010年01月01日".
		return this.tmpstr.substring(8,12)+"年"+this.tmpstr.substring(12,14)+"月"+this.tmpstr.substring(14,16)+"日";
	}

	
	@Override
	public int GetPic(String authFilePath) {
				
		int ret = 0;
		// Any existing id2picture directory is deleted with all its contents before the photo is
		// parsed from byWlt.
		String path = Environment.getExternalStorageDirectory() + "/id2picture";
		File file=new File(path);
		if (file.exists())
		{
			deleteDir(file);
			// The result is 1 when IDlib.parsePhoto returns a bitmap and 0 otherwise; the bitmap
			// itself is not returned.
			Bitmap bmp = IDlib.parsePhoto(byWlt);
			if (bmp != null) {
				ret = 1;
			}
		}
		else
		{
			Bitmap bmp = IDlib.parsePhoto(byWlt);
			if (bmp != null) {
				ret = 1;
			}
		}
		// Deletes every file in the directory whose name does not end in "bmp" and renames each
		// bmp to zp_ plus the current milliseconds.
		File[] files = file.listFiles();
		for (int i = 0; i < files.length; i++) {
			File imgFile = files[i];
			String fileName = imgFile.getName();
			if (!fileName.endsWith("bmp")) {
				imgFile.delete();
			}else {
				//重新命名
				File from = new File(path, fileName);
				File to = new File(path, "zp_"
						+ System.currentTimeMillis() + ".bmp");
				from.renameTo(to);// 重命名
			}
		}
		return ret;
	}

	
	
	
	@Override
	public  String getYear(byte[] wzinfo) {
		this.tmpstr="";	
        for(myloopi=0;myloopi<8;myloopi++)
        {
           // getYear, getMonth and getDay decode the same eight birthday characters as GetBirthday
           // and return characters 0-3, 4-5 and 6-7.
           unicode=((wzinfo[18*2+1+myloopi*2]&0x00FF)<<8)|(wzinfo[18*2+0+myloopi*2]&0x00FF);
           
           this.tmpstr+=(char)unicode;
        }	
        return  this.tmpstr.substring(0,4);		
	}
    

	
	@Override
	public  String getMonth(byte[] wzinfo) {
		this.tmpstr="";	
        for(myloopi=0;myloopi<8;myloopi++)
        {
           unicode=((wzinfo[18*2+1+myloopi*2]&0x00FF)<<8)|(wzinfo[18*2+0+myloopi*2]&0x00FF);
        
           this.tmpstr+=(char)unicode;
        }			
        return this.tmpstr.substring(4,6);
	}
	//获取身份证信息（天）
	@Override
	public  String getDay(byte[] wzinfo) {
		this.tmpstr="";		
        for(myloopi=0;myloopi<8;myloopi++)
        {
           unicode=((wzinfo[18*2+1+myloopi*2]&0x00FF)<<8)|(wzinfo[18*2+0+myloopi*2]&0x00FF);          
           this.tmpstr+=(char)unicode;
        }		
        return this.tmpstr.substring(6,8);
		
	}
	
	
	
	
	
	@Override
	public int GetKeyPin(boolean bEncryption, String CardNum, byte[] recvBuff,
			byte encrypIndex, int timeout) {
		return getkeyPin(bEncryption, CardNum, recvBuff, encrypIndex, timeout);
	}

	@Override
	public String[] IsLoadEncryp() {
		// Lib_KeyExist fills one status byte for each of four key slots.
		byte[] result = new byte[4];
		String[] keys = new String[4];
		int ret = Api.Lib_KeyExist(result);
		if (ret != 0) {
			LogUtil.e(tag, "Lib_KeyExist Fail, ret = " + ret);
			// On failure the array is returned with all four entries null.
			return keys;
		}
		// A status of 0x11 gives "00"; any other status gives the slot number, so statuses
		// 0x11,0x00,0x11,0x11 give "00","02","00","00".
		if (result[0] == (byte) 0x11)
			keys[0] = "00";
		else
			keys[0] = "01";
		
		if (result[1] == (byte) 0x11)
			keys[1] = "00";
		else
			keys[1] = "02";
		
		if (result[2] == (byte) 0x11)
			keys[2] = "00";
		else
			keys[2] = "03";
		
		if (result[3] == (byte) 0x11)
			keys[3] = "00";
		else
			keys[3] = "04";
		
		LogUtil.i(tag, "keys :"+keys[0]+keys[1]+keys[2]+keys[3]);
		return keys;
	}

	@Override
	public Boolean GetEncrypParam(int keyType, byte[] encrypId,
			byte[] publicEncryp) {
		// Reports true only when Lib_GetPublicKey returns 0; the results are written into the
		// caller's arrays.
		int ret = Api.Lib_GetPublicKey(keyType, encrypId, publicEncryp);
		
		if (ret == 0)
			return true;
			
		return false;
	}

	@Override
	public Boolean DownLoadEncryp(String encrypId, int encryType,
			byte[] encrypData, byte[] encrypCheckValue) {
		int ret = Api.Lib_DownLoadEncryp(encrypId, encryType, encrypData, encrypCheckValue);
		if (ret == 0)
			return true;
		
		return false;
	}

	String mDeviceID = "";
	@Override
	public String GetDeviceID() {
		byte[] encrypId = new byte[13];
		byte[] publicEncryp = new byte[2048];
		
		// Returns mDeviceID when it is non-empty; otherwise the device is queried for key type 1.
		if(!mDeviceID.equals("")) {
			return mDeviceID;
		}
		
		int ret = Api.Lib_GetPublicKey(1, encrypId, publicEncryp);
		// The 13-byte id is turned into a String with the platform default charset.
		if (ret == 0)
			return new String(encrypId);
			
		return "";
	}
	
	@Override
	public boolean downloadPadToDevice(byte pad1, byte pad2) {
		if(Api.downloadPadToDevice(pad1, pad2) == 0) {
			return true;
		}else {
			return false;
		}
	}
	
	
   //------------ API函数 ---------------
	public class Mcr_Check extends Thread {
		/**
		 * Runs once per OpenDevice of the card reader, polling for a swipe and then reading all
		 * six tracks into the outer object's buffers.
		 */
		long timeOut;
		long startTime;
		long currentTime;
		int count = 0 ;
		int re;
		
		public Mcr_Check(int timeOut) {
			this.timeOut = timeOut;
		}

		@Override
		public void run() {
			// Resetting the flags first means ReadInfo keeps waiting until this run ends.
			mIsMcrCheckOK = false;
			mIsMcrRead = false;
			mIsMcrCheckFinish = false;
			startTime = System.currentTimeMillis();
			currentTime = startTime;
			synchronized (this) {
				// Polls Mcr_Check every 100 ms until it returns 0 or timeOut milliseconds have
				// passed; a hit beeps and ends the loop.
				while((currentTime-startTime) < timeOut) {
					re = Api.Mcr_Check();
					if(re == 0){
						Api.Lib_Beep();
						mIsMcrCheckOK = true;
						break;
					}
					sleepMs(100);
					currentTime = System.currentTimeMillis();
				}
				if(mIsMcrCheckOK) {
					// The buffers are zeroed before each read so bytes from an earlier swipe
					// cannot remain past the new lengths.
					Arrays.fill(track1, (byte)0);
					Arrays.fill(track2, (byte)0);
					Arrays.fill(track3, (byte)0);
					Arrays.fill(track1E, (byte)0);
					Arrays.fill(track2E, (byte)0);
					Arrays.fill(track3E, (byte)0);
					
					re = Api.Mcr_Read(track1,track2,track3,track1E,track2E,track3E,trackLen);
					// Only a positive return from Mcr_Read counts as a successful read.
					if(re > 0){
						mIsMcrRead = true;
                    }
				}
				mIsMcrCheckFinish = true;

			}

		}
	}

	
	public int getkeyPin(boolean bEncryption, String CardNum,byte[] recvBuff,  byte encrypIndex, int timeout) {
		int ret = -1;
		byte mode = 1, encryption = 0, minLen = 6, maxLen = 6;

		// The caller gives milliseconds and the device takes seconds in one byte, so 30000 becomes
		// 30.
		timeout = timeout / 1000;
		
		if(bEncryption) {
			encryption = 1;
		}else {
			encryption = 0;
		}
		
		// mode 1 with minLen and maxLen both 6 asks for a PIN of exactly six digits.
		ret = Api.Lib_PciGetPin(mode, encryption, minLen, maxLen, (byte)timeout, encrypIndex, CardNum.getBytes(), recvBuff);
		if(  ret == -7009 ) {  	//取消
			ret = -2;
		} else if( ret == -7006) {	//超时
			ret = -3;
		} else if(ret != 0) {
			// Every other non-zero device code collapses to -1, so callers see only 0, -1, -2 or
			// -3.
			ret = -1;
		}

		return ret;
	}
	
	
	
	
	
	
	
	/**
	 * @return ret = 0 为成功
	 */
	public int readIDCardInfo(byte[] returnBuff, int[] returnBuffLen, int timeOut) {
		APDU_RESP ApduResp = new APDU_RESP();
		int ret = -1;
		long startTime = System.currentTimeMillis();
		long currentTime = startTime;
		
		// Polls IDCard_Test every 100 ms for up to timeOut milliseconds; a timeOut of 0 or less
		// skips the loop and returns -1.
		while((currentTime - startTime) < timeOut){
			ret = Api.IDCard_Test(ApduResp);
			if(ret == 0) {
				break;
			}
			sleepMs(100);
			currentTime = System.currentTimeMillis();
		}

		if(ret == 0) {
			// On success the first LenOut bytes of DataOut go to the caller, and 1024 bytes from
			// offset 256 go to byWlt for the photo.
			Array.arraycopy(ApduResp.DataOut, 0, returnBuff, 0, ApduResp.LenOut);
			returnBuffLen[0] = ApduResp.LenOut;
			Array.arraycopy(ApduResp.DataOut, 256, byWlt, 0, byWlt.length);
		}

		return ret;
	}

	private void sleepMs(int Ms) {
		try {
			Thread.sleep(Ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Indexed directly by the numeric nation code from the card, so code 1 is "汉" and code 58 is
	 * the last entry.
	 */
	private static String[][] Nations = { { "无" }, { "汉" }, { "蒙古" }, { "回" },
			{ "藏" }, { "维吾尔" }, { "苗" }, { "彝" }, { "壮" }, { "布依" }, { "朝鲜" },
			{ "满" }, { "侗" }, { "瑶" }, { "白" }, { "土家" }, { "哈尼" }, { "哈萨克" },
			{ "傣" }, { "黎" }, { "傈僳" }, { "佤" }, { "畲" }, { "高山" }, { "拉祜" },
			{ "水" }, { "东乡" }, { "纳西" }, { "景颇" }, { "柯尔克孜" }, { "土" },
			{ "达斡尔" }, { "仫佬" }, { "羌" }, { "布朗" }, { "撒拉" }, { "毛南" },
			{ "仡佬" }, { "锡伯" }, { "阿昌" }, { "普米" }, { "塔吉克" }, { "怒" },
			{ "乌孜别克" }, { "俄罗斯" }, { "鄂温克" }, { "德昂" }, { "保安" }, { "裕固" },
			{ "京" }, { "塔塔尔" }, { "独龙" }, { "鄂伦春" }, { "赫哲" }, { "门巴" },
			{ "珞巴" }, { "基诺" }, { "其他" }, { "外国血" } };

	/**
	 * 国家值向文字转换
	 * 
	 * @param minzucode
	 */
	private static String findMinzuZW(int minzucode) {
		// Codes above 58, the last entry of Nations, give an empty string; code 0 maps to "无".
		if (minzucode > 58) {
			return "";
		}
		return Nations[minzucode][0];
	}
	
    /**
     * Codes 0, 1 and 2 have their own text; 9 and every other code give "未说明".
     */
    private static String findSexZW(int sexcode){
    	if(sexcode==0){
    		return "未知";
    	}
    	else if(sexcode==1){
    		return "男";
    	}
    	else if(sexcode==2){
    		return "女";
    	}
    	else if(sexcode==9){
    		return "未说明";
    	}
    	
		return "未说明";
    }
    
    /*
     * 删除路径下的所有文件
     * 
     * */
    private static boolean deleteDir(File dir) {
		// Deletes children depth-first and stops with false at the first failure; a plain file
		// skips the loop and is deleted directly.
		if(dir.isDirectory()) {
		
			String[] children = dir.list();
			for (int i=0; i<children.length; i++) {
			    boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
				    	return false;
				    }
			  }
			}	
		return dir.delete();
		}
}
