/*
 * Drives ComShell against the public static fields of Api: each test places a card, keys or a
 * terminal id in Api, then checks what ComShell's calls give back. A new ComShell is built before
 * every test over a paired terminal. Reader jobs run in the order OpenDevice, ReadInfo, then
 * optionally CloseDevice, and the device number picks the reader: 1 for the ID card, 2 for the
 * magnetic card. Every ReadInfo answer lands in the shared buf, with len[0] holding the count of
 * bytes written.
 */
package com.bravazo.peripheral;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.example.API.Api;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ComShellTest {
	ComShell shell;
	/**
	 * Large enough for the 1280-byte ID card message and for every track layout; it is reused by
	 * each call, so only the first len[0] bytes count.
	 */
	byte[] buf = new byte[2048];
	int[] len = new int[1];

	/**
	 * Runs before each test so every test gets a new ComShell over a bonded terminal; without the
	 * pairing, the connection finds no device.
	 */
	@Before
	public void connect() {
		TellerAppExample.pairTerminal(TellerAppExample.TERMINAL);
		shell = TellerAppExample.connect();
	}

	@Test
	public void readsIdCard() {
		byte[] card = TellerAppExample.idCard("1", "01");
		Api.idCard = card;
		assertEquals(0, shell.OpenDevice(1, 1000, null));
		// The card message is copied whole, 256 text bytes and then 1024 photo bytes, so len[0]
		// comes to 1280.
		assertEquals(0, shell.ReadInfo(1, 0x01, buf, len));
		assertEquals(0, shell.CloseDevice(1));
		assertEquals(card.length, len[0]);
		assertArrayEquals(card, Arrays.copyOf(buf, len[0]));
	}

	@Test
	public void readInfoWithoutIdCardAnswersAfterTheTimeout() {
		Api.idCard = null;
		// The 300 ms given to OpenDevice bounds ReadInfo: with no card it keeps waiting and gives
		// up only once that time has passed, which the elapsed-time check proves.
		shell.OpenDevice(1, 300, null);
		long start = System.currentTimeMillis();
		assertNotEquals(0, shell.ReadInfo(1, 0x01, buf, len));
		assertTrue(System.currentTimeMillis() - start >= 300);
	}

	@Test
	public void decodesIdCardFields() {
		byte[] card = TellerAppExample.idCard("1", "01");
		// idCard packs fixed-width fields padded with spaces, so name, address and issuer need
		// trim while the exact-width fields compare as they are; dates come back with 年, 月 and 日
		// placed after the year, month and day.
		assertEquals("张三", shell.GetName(card).trim());
		assertEquals("男", shell.GetGender(card));
		assertEquals("汉", shell.GetNational(card));
		assertEquals("1990年01月01日", shell.GetBirthday(card));
		assertEquals("北京市东城区长安街1号", shell.GetAddress(card).trim());
		assertEquals("110101199001011234", shell.GetIndentityCard(card));
		assertEquals("北京市公安局东城分局", shell.GetIssued(card).trim());
		assertEquals("2015年06月01日", shell.GetStartDate(card));
		assertEquals("2035年06月01日", shell.GetEndDate(card));
		// getYear, getMonth and getDay split the same 8-digit birth date.
		assertEquals("1990", shell.getYear(card));
		assertEquals("01", shell.getMonth(card));
		assertEquals("01", shell.getDay(card));
	}

	@Test
	public void mapsGenderAndNationCodes() {
		// Gender code 9 maps to the unspecified label and nation code 58 still has a name, while
		// nation codes 59 and 97 map to an empty string rather than failing.
		assertEquals("女", shell.GetGender(TellerAppExample.idCard("2", "01")));
		assertEquals("未说明", shell.GetGender(TellerAppExample.idCard("9", "01")));
		assertEquals("外国血", shell.GetNational(TellerAppExample.idCard("1", "58")));
		assertEquals("", shell.GetNational(TellerAppExample.idCard("1", "59")));
		assertEquals("", shell.GetNational(TellerAppExample.idCard("1", "97")));
	}

	@Test
	public void savesThePhotoOfTheCardRead() {
		// Nothing has been read by this new ComShell yet, so no photo is written and GetPic gives
		// 0.
		assertEquals("no photo read", 0, shell.GetPic(null));

		Api.idCard = TellerAppExample.idCard("1", "01");
		shell.OpenDevice(1, 1000, null);
		shell.ReadInfo(1, 0x01, buf, len);
		// After a read, GetPic writes the message's photo as one BMP file under id2picture on
		// external storage and gives 1.
		assertEquals(1, shell.GetPic(null));
		File[] files = new File(Environment.getExternalStorageDirectory(), "id2picture").listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName(), files[0].getName().matches("zp_\\d+\\.bmp"));
		// 54 header bytes plus 126 rows of 308 bytes: 54 + 38808 = 38862 bytes.
		assertEquals(54 + 308 * 126, files[0].length());
	}

	@Test
	public void readsMagneticCard() {
		byte[][] card = TellerAppExample.magneticCard();
		// Api.Mcr_Read takes the swipe off the reader after one read, so the six ReadInfo calls
		// below pass only if the tracks of that one swipe serve all of them.
		Api.swipedCard = card;
		assertEquals(0, shell.OpenDevice(2, 2000, null));
		for (int para = 1; para <= 3; para++) {
			// para 1 to 3 gives plain track para, which magneticCard keeps at index para + 2; para
			// 6 to 8 gives encrypted track para - 5, kept at index para - 1.
			assertEquals(0, shell.ReadInfo(2, para, buf, len));
			assertArrayEquals(card[para + 2], Arrays.copyOf(buf, len[0]));
			assertEquals(0, shell.ReadInfo(2, para + 5, buf, len));
			assertArrayEquals(card[para - 1], Arrays.copyOf(buf, len[0]));
		}
		assertEquals(0, shell.CloseDevice(2));

		// Only plain track 2 is present, and para 0x02 answers with it alone.
		Api.swipedCard = new byte[][] { {}, {}, {}, {}, "1234567890".getBytes(), {} };
		shell.OpenDevice(2, 2000, null);
		assertEquals(0, shell.ReadInfo(2, 0x02, buf, len));
		assertEquals("1234567890", new String(buf, 0, len[0]));
	}

	@Test
	public void layoutsMagneticTracksWithTheirLengths() {
		byte[][] card = TellerAppExample.magneticCard();
		int t1 = card[3].length, t2 = card[4].length, t3 = card[5].length;
		Api.swipedCard = card;
		shell.OpenDevice(2, 2000, null);

		// para 0x04 gives tracks 2 and 3, each after a 2-byte big-endian length, yet len[0] counts
		// only the track bytes. With t2 = 37 and t3 = 41, buf[0..1] is 0, 37 and track 2 fills
		// 2..38. Then buf[39..40] is 0, 41, track 3 fills 41..81, and len[0] is 78.
		assertEquals(0, shell.ReadInfo(2, 0x04, buf, len));
		assertEquals(t2 + t3, len[0]);
		// buf holds signed bytes, so this sum is right only while each length is below 128, as
		// here.
		assertEquals(t2, buf[0] * 256 + buf[1]);
		assertEquals(t3, buf[2 + t2] * 256 + buf[3 + t2]);
		assertArrayEquals(card[5], Arrays.copyOfRange(buf, 4 + t2, 4 + t2 + t3));

		// para 0x05 lays out tracks 1, 2 and 3 the same way; with t1 = 35, track 2's length sits
		// at buf[38] and len[0] is 35 + 37 + 41 = 113.
		assertEquals(0, shell.ReadInfo(2, 0x05, buf, len));
		assertEquals(t1 + t2 + t3, len[0]);
		assertEquals(t1, buf[1]);
		assertEquals(t2, buf[3 + t1]);
		assertEquals(t3, buf[5 + t1 + t2]);
		assertArrayEquals(card[5], Arrays.copyOfRange(buf, 6 + t1 + t2, 6 + t1 + t2 + t3));

		// para 0x09 does the same for encrypted tracks 2 and 3, of 12 and 6 bytes, so track 3
		// starts at 4 + 12 = 16 and len[0] is 18.
		assertEquals(0, shell.ReadInfo(2, 0x09, buf, len));
		assertEquals(card[1].length + card[2].length, len[0]);
		assertEquals(card[1].length, buf[1]);
		assertArrayEquals(card[2], Arrays.copyOfRange(buf, 4 + card[1].length, 4 + len[0]));

		// para 0x0A is not one that ReadInfo serves, so it gives -1.
		assertEquals(-1, shell.ReadInfo(2, 0x0A, buf, len));
	}

	/**
	 * The timeout fails the test if ReadInfo blocks instead of giving up after the 1500 ms that
	 * OpenDevice set.
	 */
	@Test(timeout = 20000)
	public void readInfoWithoutSwipeReturns() {
		Api.swipedCard = null;
		shell.OpenDevice(2, 1500, null);
		assertEquals(-1, shell.ReadInfo(2, 0x02, buf, len));
	}

	@Test
	public void takesPin() {
		byte[] pin = new byte[8];
		// Api.Lib_PciGetPin clears pinPadKeys on every call, so the keys are set again before each
		// GetKeyPin.
		Api.pinPadKeys = "123456";
		// Without encryption, the typed digits come back as ASCII in the first six bytes.
		assertEquals(0, shell.GetKeyPin(false, TellerAppExample.PAN, pin, (byte) 1, 30000));
		assertEquals("123456", new String(pin, 0, 6));

		// ISO 9564 format 0: 06123456FFFFFFFF XOR 0000020011223344.
		Api.pinPadKeys = "123456";
		assertEquals(0, shell.GetKeyPin(true, TellerAppExample.PAN, pin, (byte) 1, 30000));
		// Dropping the PAN's last digit leaves 622202020011223344, whose rightmost 12 digits give
		// the PAN field 0000020011223344; the leading 0x06 keeps toByteArray at exactly 8 bytes
		// with no sign byte.
		assertArrayEquals(new BigInteger("06123656EEDDCCBB", 16).toByteArray(), pin);
	}

	@Test
	public void pinEntryFails() {
		byte[] pin = new byte[8];
		Api.pinPadKeys = "12C";
		// Api answers a 'C' key with -7009, no keys with -7006 and a length out of bounds with
		// -7001, and GetKeyPin hands these on as -2, -3 and -1; four digits fall below the minimum
		// length that GetKeyPin asks for.
		assertEquals("cancelled", -2, shell.GetKeyPin(false, TellerAppExample.PAN, pin, (byte) 1, 30000));
		Api.pinPadKeys = null;
		assertEquals("timed out", -3, shell.GetKeyPin(false, TellerAppExample.PAN, pin, (byte) 1, 30000));
		Api.pinPadKeys = "1234";
		assertEquals("too short", -1, shell.GetKeyPin(false, TellerAppExample.PAN, pin, (byte) 1, 30000));
	}

	@Test
	public void loadsKeysAndGivesTheEncryptionParameters() throws Exception {
		// Api accepts slot ids 01 to 04; IsLoadEncryp lists the slots in order, each giving its id
		// once a key is loaded.
		assertTrue(shell.DownLoadEncryp("01", 1, new byte[16], new byte[4]));
		assertEquals("01", shell.IsLoadEncryp()[0]);

		Api.terminalId = "M03P000000042";
		byte[] id = new byte[13];
		byte[] pub = new byte[2048];
		// Api hands out the id only when it is exactly 13 characters.
		assertTrue(shell.GetEncrypParam(1, id, pub));
		assertEquals(Api.terminalId, new String(id));
		// 294 bytes is the length of the X.509 encoding of the 2048-bit RSA key that Api
		// generates, so the rest of pub is left out of the decoding.
		RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(Arrays.copyOf(pub, 294)));
		assertEquals(2048, key.getModulus().bitLength());
	}

	@Test
	public void reportsLoadedKeySlots() {
		assertTrue(shell.DownLoadEncryp("03", 1, new byte[16], new byte[4]));
		// 05 is not a slot and null key data is refused, so both loads fail and slot 04 stays
		// empty, shown as 00.
		assertFalse(shell.DownLoadEncryp("05", 1, new byte[16], new byte[4]));
		assertFalse(shell.DownLoadEncryp("04", 1, null, new byte[4]));
		String[] keys = shell.IsLoadEncryp();
		assertEquals("03", keys[2]);
		assertEquals("00", keys[3]);
	}

	@Test
	public void givesTheTerminalId() {
		Api.terminalId = "M03P000000007";
		assertEquals("M03P000000007", shell.GetDeviceID());
		// Api always takes the two pad bytes, so downloadPadToDevice gives true.
		assertTrue(shell.downloadPadToDevice((byte) 0x46, (byte) 0x46));
	}
}
