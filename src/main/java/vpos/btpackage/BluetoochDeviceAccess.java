/*
 * Keeps one Bluetooth RFCOMM connection in static fields and offers connect, disconnect, send and
 * receive on it. bluetoothConnect makes the socket from an address given as bytes. Only when the
 * device is bonded and the connect succeeds does it store the input and output streams that
 * sendBytes, receiveBytes and clearBuffer use. bluetoothDeviceDisconnect closes the streams and
 * the socket and sets them to null. Until a connect has succeeded, sendBytes and receiveBytes
 * return -2.
 */
package vpos.btpackage;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoochDeviceAccess {

	/**
	 * Set by the most recent constructor call, so getInstance returns null until an object has
	 * been built.
	 */
	static BluetoochDeviceAccess instance = null;
	
	/**
	 * Shared by every static method; the streams are non-null only after a successful connect and
	 * become null again on disconnect.
	 */
	private static BluetoothSocket _bluetoothSocket = null;
	private static InputStream mmInStream = null;
	private static OutputStream mmOutStream = null;
	
	/**
	 * Scratch space for clearBuffer, whose contents are thrown away.
	 */
	static byte buffer[] = new byte[2048];
	
	private static String tag = "BluetoochDeviceAccess";
	
	private static boolean mConnectionSuccess = false;
	
	/**
	 * Each new object replaces the static instance.
	 */
	public BluetoochDeviceAccess()
	{
		instance = this;
	}
	
	public static BluetoochDeviceAccess getInstance(){
		return instance;
    }
	
	/**以下为设备蓝牙操作**/
	/**读取配对状态**/
	public static void bluetoochBond(BluetoothDevice device){
		int nBondState = device.getBondState();
		switch (nBondState) {
			case BluetoothDevice.BOND_NONE:
				break;
			case BluetoothDevice.BOND_BONDING:
				break;
			case BluetoothDevice.BOND_BONDED:
				break;
		}
	}
   
    /**连接设备**/
    public static int bluetoothConnect(byte[] addr){
    	// The address bytes become a String in the platform default charset; getRemoteDevice
    	// throws IllegalArgumentException if that text is not a valid Bluetooth address.
    	Log.d(tag, "bluetoochConnect Device addr = " + new String(addr));
    	
    	BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(new String(addr));
    	
    	String sppUUIDString = "00001101-0000-1000-8000-00805F9B34FB";
    	UUID sppUUID = UUID.fromString(sppUUIDString);  
    	
    	// A connection left open by an earlier call is closed before the new socket replaces it.
    	if(_bluetoothSocket != null)
    		bluetoothDeviceDisconnect();
    	
    	try {  
    		_bluetoothSocket = device.createRfcommSocketToServiceRecord(sppUUID);  
    	} 
    	catch(IOException createException){
    		_bluetoothSocket = null;
    		createException.printStackTrace();
    	}  
    	
    	bluetoochBond(device);
    	
    	if(_bluetoothSocket == null)
    		return -1;
    	
    	int nBondState = device.getBondState();
    	// A connect is tried only when the device is already bonded. Otherwise, as when no socket
    	// could be made or the connect fails, the call returns -1.
    	if(nBondState == BluetoothDevice.BOND_BONDED){
    		
    		try {  
    			_bluetoothSocket.connect();
    			
    			// A successful connect counts only if the socket also yields a non-null input
    			// stream.
    			InputStream inputStream = _bluetoothSocket.getInputStream();
		        
		        if(inputStream != null){
		        	mConnectionSuccess = true;
		        	Log.d(tag, "socket.connect success");
		        }else{
		        	Log.e(tag, "socket.connect fail");
		        }
    		}
    		catch(IOException connectException){
    			Log.e(tag, "Unable to connect device: " + device.getName());  
                try {  
                	// The failed socket is closed before the method returns -1.
                	_bluetoothSocket.close();  
                } 
                catch(IOException closeException){}  
    			Log.e(tag, "bluetoothConnect fail");
    			return -1; 
    		}  
    		
            // If fetching the streams throws here, they stay null and the method still returns 0,
            // so later send and receive calls return -2.
            if(mConnectionSuccess == true){
            	try {
					mmInStream = _bluetoothSocket.getInputStream();
					mmOutStream = _bluetoothSocket.getOutputStream();
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
    	} else {
    		return -1;
    	}
    	return 0;
    }
    
    /**关闭蓝牙连接**/
    public static int bluetoothDeviceDisconnect(){
    	Log.i(tag, "bluetoothDeviceDisconnect");
    	try{
    		// Output, then input, then the socket are closed, and each is set to null, so a second
    		// call finds nothing to close.
    		if(mmOutStream!=null){
				mmOutStream.close();
				mmOutStream = null;
			}
			if(mmInStream!=null){
				mmInStream.close();
				mmInStream = null;
			}
			if(_bluetoothSocket!=null){
				_bluetoothSocket.close();
				_bluetoothSocket = null;
			}
    	}catch(IOException e) {
    		e.printStackTrace();
    	}
    	try {
			// The 300 ms pause also runs when bluetoothConnect calls this before making a new
			// socket.
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    	return 0;
    }
    
    /**
     * Discards bytes that are already waiting, with one read capped at the 2048-byte buffer; for
     * example, with 3000 bytes available, 2048 are read and 952 remain.
     */
    public static void clearBuffer(){
    	
    	if(mmInStream == null)
    		return ;
    	
        try {
        	int availableLen = mmInStream.available();
        	if(availableLen > buffer.length){
        		availableLen = buffer.length;
        	}
			mmInStream.read(buffer,0,availableLen);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Returns -1 for a null message or a length of zero or less, -2 when not connected, -3 when
     * the write fails, and 0 on success.
     */
    public static int sendBytes(byte[] reqMsg, int reqMsgLen, int timeOutMs){
    	if((reqMsg == null) || (reqMsgLen <= 0)){
    		return -1;
    	}
    	if(mmOutStream == null){
    		return -2;
    	}
    	
    	// Old input is dropped first, so a later receiveBytes reads the reply to this message
    	// rather than earlier bytes.
    	clearBuffer();
    	
    	try {
			mmOutStream.write(reqMsg, 0, reqMsgLen);
		} catch (IOException e) {
			e.printStackTrace();
			return -3;
		}

		return 0;
    }
    
    /*
     * 在timeOutMs内读取最多wantedLen个字节到rspMsg，返回实际接收到的字节数
     */
    public static int receiveBytes(byte[] rspMsg, int wantedLen, int timeOutMs)
    {
    	int receivedLen = 0;
    	int availableLen = 0;
    	int readLenPerTime = 0;
    	
    	long oldTimeMillis = System.currentTimeMillis();
    	
    	// Returns -1 for a null buffer, -2 when not connected and -3 when available() or read fails.
    	// Otherwise it returns the bytes received, which can be fewer than wanted after a timeout.
    	if(rspMsg == null){
    		return -1;
    	}
    	
    	if(mmInStream == null){
    		return -2;
    	}
    	// The timeout counts from method entry and is checked before each poll, so with timeOutMs
    	// of 0 a poll can still run while no time has passed.
    	while(wantedLen > 0){
    		long currentTimeMillis = System.currentTimeMillis();
    		if((currentTimeMillis - oldTimeMillis) > timeOutMs){
    			Log.e(tag, "receiveBytes timeout");
    			break;
    		}
    		try {
				availableLen = mmInStream.available();
			} catch (IOException e1) {
				e1.printStackTrace();
				return -3;
			}
    		if(availableLen > 0){
    			try {
					// Each read appends at offset receivedLen and asks for at most the remaining
					// count. For example, with 10 wanted and 4 read, the next read starts at
					// offset 4 and asks for 6. rspMsg must hold the full initial wantedLen.
					readLenPerTime = mmInStream.read(rspMsg, receivedLen, wantedLen);
					Log.i(tag, "availableLen = " + availableLen);
					Log.i(tag, "readLenPerTime = " + readLenPerTime);
					wantedLen -= readLenPerTime;
					receivedLen += readLenPerTime;
				} catch (IOException e) {
					e.printStackTrace();
					return -3;
				}
    		}else{
    			try {
					// Waits 5 ms between empty polls instead of spinning; an interrupt is only
					// logged and the loop goes on.
					Thread.sleep(5);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
    		}
    	}
    	return receivedLen;
    }
    
    
}
