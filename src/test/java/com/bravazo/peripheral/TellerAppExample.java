/*
 * Builds the fixtures that the other tests share: a paired terminal, a connected ComShell, and
 * sample ID, magnetic and chip cards shaped as Api serves them. run then makes one pass over every
 * job. The cards are plain data that callers place in Api's static fields. pairTerminal must come
 * before connect, since a ComShell finds no terminal unless a matching device is bonded.
 */
package com.bravazo.peripheral;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.example.API.Api;
import com.viewat.util.ByteUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Does the bank app's part, with Robolectric as the Android host: pairs the terminal, presents
 * sample cards to the terminal stand-in, calls each job once and prints each result.
 */
@RunWith(RobolectricTestRunner.class)
public class TellerAppExample {
	/**
	 * The name that ComShell is given to look for; pairTerminal adds -0001 to it, so the match is
	 * not on the full name.
	 */
	public static final String TERMINAL = "M03P";
	/**
	 * 19 digits; the PIN block drops the last one.
	 */
	public static final String PAN = "6222020200112233445";

	/** The phone's part: Bluetooth on and a terminal whose name holds name paired and bonded. */
	public static void pairTerminal(String name) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// The shadows make the adapter report enabled and the device bonded without any radio.
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setName(name + "-0001");
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		// This device becomes the only bonded one, so it is the single candidate a ComShell can
		// find.
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(device)));
	}

	public static ComShell connect() {
		return new ComShell(RuntimeEnvironment.getApplication(), TERMINAL, new Handler(Looper.getMainLooper()));
	}

	/** An ID card's message: 256 bytes of UCS-2 text, then a 1024-byte photo. */
	public static byte[] idCard(String gender, String nation) {
		// Field widths are name 15, gender 1, nation 2, birth date 8, address 35, id number 18,
		// issuer 15 and validity 16 (start, then end), 110 characters in all.
		String text = String.format("%-15s%s%s%s%-35s%s%-15s%s", "张三", gender, nation, "19900101",
				"北京市东城区长安街1号", "110101199001011234", "北京市公安局东城分局", "2015060120350601");
		// Padding to 128 characters, each 2 bytes in UTF-16LE, gives exactly 256 text bytes;
		// copyOf then appends 1024 zero bytes for the photo.
		byte[] message = Arrays.copyOf(String.format("%-128s", text).getBytes(StandardCharsets.UTF_16LE), 1280);
		// Each photo byte is i modulo 256, so the photo runs 0..255 four times, starting with 0 at
		// offset 256.
		for (int i = 256; i < message.length; i++) {
			message[i] = (byte) i;
		}
		return message;
	}

	/** A magnetic card in the order of ComShell's trackLen: encrypted tracks 1..3, then tracks 1..3. */
	public static byte[][] magneticCard() {
		// Plain tracks 1..3 are 35, 37 and 41 bytes long, and the encrypted ones 8, 12 and 6.
		return new byte[][] { "E1E1E1E1".getBytes(), "E2E2E2E2E2E2".getBytes(), "E3E3E3".getBytes(),
				("B" + PAN + "^ZHANG/SAN^4912").getBytes(), (PAN + "=49121010000000000").getBytes(),
				("99" + PAN + "=1561560000000000000").getBytes() };
	}

	/** A chip card as its tags. */
	public static Map<String, String> chipCard(String pan) {
		Map<String, String> card = new HashMap<String, String>();
		// EmvLib_CreatAppList matches the added applications against this AID.
		card.put("4F", "A000000333010101");
		// Only 5A follows the argument; tag 57 keeps the default PAN, so a different pan makes the
		// two disagree.
		card.put("5A", pan);
		// The name ZHANG/SAN in ASCII hex, 9 bytes.
		card.put("5F20", "5A48414E472F53414E");
		card.put("57", "6222020200112233445D49121010000000000F");
		card.put("5F24", "491231");
		card.put("5F34", "01");
		// 9F26 is the cryptogram that opens the ARQC, and the 98 value is what SDSS_ExecuteScript
		// hands back as tc.
		card.put("9F26", "1122334455667788");
		card.put("9F27", "80");
		card.put("9F10", "07010103A0A802010A010000000000D0E1F2C3");
		card.put("9F37", "ABCDEF01");
		card.put("9F36", "0011");
		card.put("95", "0000000800");
		card.put("82", "7C00");
		card.put("9F1A", "0156");
		card.put("9F33", "E0E1C8");
		card.put("98", "0102030405060708090A0B0C0D0E0F1011121314");
		return card;
	}

	@Test
	public void run() {
		pairTerminal(TERMINAL);
		ComShell shell = connect();
		M03PForBank bank = new M03PForBank();
		System.out.println("GetComShellStatus: " + shell.GetComShellStatus());

		Api.idCard = idCard("1", "01");
		byte[] buf = new byte[2048];
		int[] len = new int[1];
		shell.OpenDevice(1, 3000, null);
		System.out.println("ReadInfo(ID card): " + shell.ReadInfo(1, 0x01, buf, len) + ", " + len[0] + " bytes");
		shell.CloseDevice(1);
		System.out.println(shell.GetName(buf).trim() + " " + shell.GetGender(buf) + " " + shell.GetNational(buf)
				+ " " + shell.GetBirthday(buf) + " " + shell.GetAddress(buf).trim() + " " + shell.GetIndentityCard(buf)
				+ " " + shell.GetIssued(buf).trim() + " " + shell.GetStartDate(buf) + "-" + shell.GetEndDate(buf));
		System.out.println("GetPic: " + shell.GetPic(null));

		Api.swipedCard = magneticCard();
		shell.OpenDevice(2, 3000, null);
		System.out.println("ReadInfo(track 2): " + shell.ReadInfo(2, 0x02, buf, len) + ", " + new String(buf, 0, len[0]));
		shell.CloseDevice(2);

		Api.pinPadKeys = "123456";
		byte[] pin = new byte[8];
		// With encryption on, the PIN comes back as the 8-byte format-0 block, printed in hex.
		System.out.println("GetKeyPin: " + shell.GetKeyPin(true, PAN, pin, (byte) 1, 30000) + ", " + ByteUtil.bytearrayToHexString0(pin, pin.length));
		System.out.println("DownLoadEncryp(01): " + shell.DownLoadEncryp("01", 1, new byte[16], new byte[4]));
		System.out.println("IsLoadEncryp: " + Arrays.toString(shell.IsLoadEncryp()));
		// Api hands out only a 13-character id.
		Api.terminalId = "M03P000000001";
		System.out.println("GetDeviceID: " + shell.GetDeviceID());
		System.out.println("downloadPadToDevice: " + shell.downloadPadToDevice((byte) 0x46, (byte) 0x46));

		Api.chipCard = chipCard("6222020200112233445F");
		byte[] userInfo = new byte[512];
		byte[] track2 = new byte[64];
		System.out.println("SDSS_GetICCardInfo: " + bank.SDSS_GetICCardInfo(0, null, "ABE".getBytes(), userInfo, track2)
				+ ", " + new String(userInfo).trim());
		byte[] arqc = new byte[1024];
		byte[] appData = new byte[1024];
		String txData = "P012000000001000Q012000000000000R003156S00820261215U006103000T00200";
		System.out.println("SDSS_GetARQC: " + bank.SDSS_GetARQC(0, txData.getBytes(), null, arqc, appData)
				+ ", ARQC " + new String(arqc).trim() + ", TrAppData " + new String(appData).trim());
		byte[] scriptResult = new byte[64];
		byte[] tc = new byte[128];
		String arpc = "910A11223344556677883030" + "72169F180400000001860D84DA00CC081122334455667788";
		System.out.println("SDSS_ExecuteScript: " + bank.SDSS_ExecuteScript(0, txData.getBytes(), arpc.getBytes(),
				new byte[0], scriptResult, tc) + ", " + new String(scriptResult).trim() + ", TC " + new String(tc).trim());

		// Destroy closes the connection, so the last line shows false.
		shell.Destroy();
		System.out.println("Destroy: GetComShellStatus " + shell.GetComShellStatus());
	}
}
