/*
 * Checks how BluetoochDeviceAccess finds and uses the terminal. A ComShell connects only when
 * Bluetooth is on and a bonded device with a matching name exists. Once connected, sendBytes and
 * receiveBytes move bytes through the socket, whose far end is played by the streams of
 * Robolectric's socket shadow.
 */
package vpos.btpackage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import com.bravazo.peripheral.ComShell;
import com.bravazo.peripheral.TellerAppExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class BluetoochDeviceAccessTest {

	@Test
	public void connectsOnlyToABondedTerminalOfThatName() {
		// Before pairTerminal the adapter is off, so no connection is made.
		assertFalse("Bluetooth off", TellerAppExample.connect().GetComShellStatus());

		TellerAppExample.pairTerminal(TellerAppExample.TERMINAL);
		// The bonded device is named M03P-0001, which does not match OTHER.
		ComShell other = new ComShell(RuntimeEnvironment.getApplication(), "OTHER", new Handler(Looper.getMainLooper()));
		assertFalse("no device of that name", other.GetComShellStatus());

		ComShell shell = TellerAppExample.connect();
		assertTrue(shell.GetComShellStatus());
		shell.Destroy();
		assertFalse(shell.GetComShellStatus());

		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next();
		// Once the same device is unbonded, both a direct connect by address and a new ComShell
		// fail.
		shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
		assertEquals(-1, BluetoochDeviceAccess.bluetoothConnect(device.getAddress().getBytes()));
		assertFalse("not bonded", TellerAppExample.connect().GetComShellStatus());
	}

	@Test
	public void movesBytesOverTheConnectedSocket() throws Exception {
		TellerAppExample.pairTerminal(TellerAppExample.TERMINAL);
		ComShell shell = TellerAppExample.connect();
		// The connected socket is kept in a private static field; reflection reaches it to get at
		// its shadow's streams.
		Field field = BluetoochDeviceAccess.class.getDeclaredField("_bluetoothSocket");
		field.setAccessible(true);
		BluetoothSocket socket = (BluetoothSocket) field.get(null);

		byte[] request = { 0x02, 0x00, 0x03, 0x31, 0x32, 0x33, 0x03 };
		// 0 means sent, and the bytes land unchanged in the socket's output sink; a null buffer
		// gives -1.
		assertEquals(0, BluetoochDeviceAccess.sendBytes(request, request.length, 1000));
		byte[] sent = new byte[request.length];
		assertEquals(request.length, shadowOf(socket).getOutputStreamSink().read(sent));
		assertArrayEquals(request, sent);
		assertEquals(-1, BluetoochDeviceAccess.sendBytes(null, 0, 1000));

		byte[] response = { 0x02, 0x00, 0x02, (byte) 0x90, 0x00 };
		shadowOf(socket).getInputStreamFeeder().write(response);
		byte[] received = new byte[10];
		// receiveBytes answers with the count read, here all 5 fed bytes.
		assertEquals(response.length, BluetoochDeviceAccess.receiveBytes(received, response.length, 1000));
		assertArrayEquals(response, java.util.Arrays.copyOf(received, response.length));

		shell.Destroy();
		// After Destroy there is no socket, and both directions give -2 rather than -1.
		assertEquals(-2, BluetoochDeviceAccess.sendBytes(request, request.length, 1000));
		assertEquals(-2, BluetoochDeviceAccess.receiveBytes(received, 1, 1000));
	}
}
