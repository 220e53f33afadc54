/*
 * Runs M03PForBank's chip-card jobs against the tags of the chip card placed in Api before each
 * test: reading card data, building the ARQC, and completing the transaction with the issuer's
 * answer. Inputs and outputs are ASCII text: TX_DATA and the ARPC go in as strings, and userInfo,
 * scriptResult and tc come back as zero-padded text read with trim. SDSS_GetARQC must open a
 * transaction on an instance before SDSS_ExecuteScript can complete it, and executeScript keeps
 * that order.
 */
package com.bravazo.peripheral;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.API.Api;
import com.viewat.util.ByteUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class M03PForBankTest {
	/**
	 * Each field is one letter, a 3-digit length and a value. P is the amount (9F02), Q the other
	 * amount (9F03) and R the currency (5F2A as 0156). The last six digits of the S date become
	 * 9A, U is the time (9F21) and T the transaction type (9C).
	 */
	static final String TX_DATA = "P012000000001000Q012000000000000R003156S00820261215U006103000T00200";
	/**
	 * Tag 91 with 10 bytes: an 8-byte ARPC, then 3030, the response code 00 in ASCII.
	 */
	static final String ARPC = "910A11223344556677883030";
	/**
	 * Tag 72 with 0x16 = 22 bytes: the script identifier 9F18 04 00000001, then one 13-byte
	 * command under tag 86.
	 */
	static final String SCRIPT = "72169F180400000001860D84DA00CC081122334455667788";

	byte[] userInfo = new byte[512];
	byte[] track2 = new byte[64];
	byte[] scriptResult = new byte[64];
	byte[] tc = new byte[128];

	@Before
	public void presentCard() {
		Api.chipCard = TellerAppExample.chipCard("6222020200112233445F");
	}

	int cardInfo(int icType, String tagList) {
		// Zeroed first so that a shorter answer leaves no bytes of an earlier one behind; trim
		// then strips the trailing zeros.
		Arrays.fill(userInfo, (byte) 0);
		return new M03PForBank().SDSS_GetICCardInfo(icType, null, tagList.getBytes(), userInfo, track2);
	}

	int executeScript(int icType, String arpc) {
		M03PForBank bank = new M03PForBank();
		// This call opens the transaction that SDSS_ExecuteScript completes on the same instance;
		// its own outputs are not checked here.
		bank.SDSS_GetARQC(icType, TX_DATA.getBytes(), null, new byte[1024], new byte[1024]);
		Arrays.fill(scriptResult, (byte) 0);
		return bank.SDSS_ExecuteScript(icType, TX_DATA.getBytes(), arpc.getBytes(), new byte[0], scriptResult, tc);
	}

	@Test
	public void readsIcCardInfo() {
		for (int icType = 0; icType <= 1; icType++) {
			assertEquals(0, cardInfo(icType, "ABE"));
			// A is the PAN, whose 019 counts digits with the trailing F pad dropped; B is the
			// 9-character name from tag 5F20; E is tag 57 as hex text, whose 019 counts bytes.
			assertEquals("A0196222020200112233445B009ZHANG/SANE0196222020200112233445D49121010000000000F",
					new String(userInfo).trim());
			// track2 gets tag 57's 19 raw bytes; the leading 0x62 keeps toByteArray at 19 bytes
			// with no sign byte.
			assertArrayEquals(new BigInteger("6222020200112233445D49121010000000000F", 16).toByteArray(),
					Arrays.copyOf(track2, 19));
		}
	}

	@Test
	public void readsPanWithAndWithoutItsPad() {
		assertEquals(0, cardInfo(0, "A"));
		assertEquals("A0196222020200112233445", new String(userInfo).trim());
		Api.chipCard = TellerAppExample.chipCard("6222020200112233");
		assertEquals(0, cardInfo(0, "A"));
		// A 16-digit PAN has no F pad, so all 16 digits are kept.
		assertEquals("A0166222020200112233", new String(userInfo).trim());
	}

	@Test
	public void findsEachTagAtItsOwnPlaceAndSkipsAMissingOne() {
		// A PAN that differs from the one in tag 57 shows that E is read from tag 57 and not built
		// from the PAN; C has no value on this card, so E follows A directly.
		Api.chipCard = TellerAppExample.chipCard("6257020200112233445F");
		assertEquals(0, cardInfo(0, "ACE"));
		assertEquals("A0196257020200112233445E0196222020200112233445D49121010000000000F", new String(userInfo).trim());
	}

	@Test
	public void refusesUnknownIcTypeAndMissingCard() {
		assertEquals(-1, cardInfo(2, "A"));
		// icType 2 is refused by both jobs, and with no card in Api, icType 0 and 1 fail as well.
		assertEquals(-1, new M03PForBank().SDSS_GetARQC(2, TX_DATA.getBytes(), null, new byte[1024], new byte[1024]));
		Api.chipCard = null;
		assertEquals(-1, cardInfo(0, "A"));
		assertEquals(-1, cardInfo(1, "A"));
		assertEquals(-1, new M03PForBank().SDSS_GetARQC(0, TX_DATA.getBytes(), null, new byte[1024], new byte[1024]));
	}

	@Test
	public void keepsApplicationsForTheNextTransaction() {
		// EmvLib_Init clears only the transaction, so the applications added earlier must still
		// select the card's AID for the next read.
		assertEquals(0, executeScript(0, ARPC));
		assertEquals(0, cardInfo(0, "A"));
	}

	@Test
	public void buildsArqc() {
		for (int icType = 0; icType <= 1; icType++) {
			byte[] arqc = new byte[1024];
			byte[] appData = new byte[1024];
			assertEquals(0, new M03PForBank().SDSS_GetARQC(icType, TX_DATA.getBytes(), null, arqc, appData));
			String text = new String(arqc).trim();
			// The ARQC starts with its TLV byte count as three decimal digits, written as the hex
			// of their ASCII (100 bytes would give 313030); the hex text after those six
			// characters is twice that count long.
			String tlvLength = String.format("%03d", (text.length() - 6) / 2);
			assertEquals(ByteUtil.bytearrayToHexString0(tlvLength.getBytes(), 3), text.substring(0, 6));
			// Tag 9F26 with the card's 8-byte cryptogram comes first.
			assertTrue(text, text.startsWith("9F2608112233445566778", 6));
			for (String tlv : new String[] { "9A03261215", "9C0100", "9F0206000000001000", "5F2A020156", "9F0306000000000000" }) {
				assertTrue(tlv, text.contains(tlv));
			}
			assertTrue(new String(appData).trim().contains("9F0206000000001000"));
			// 9F21 carries the U field's time, and 9F02 carries the amount as 6 BCD bytes.
			assertTrue(new String(appData).trim().contains("9F2103103000"));
		}
	}

	@Test
	public void runsIssuerScriptAndGivesTc() {
		assertEquals(0, executeScript(0, ARPC + SCRIPT));
		// DF31 with 5 bytes: 0x20, then the 4-byte script identifier 00000001 found under 9F18.
		assertEquals("DF31052000000001", new String(scriptResult).trim());
		// Tag 98 with 0x14 = 20 bytes, the card's own value for tag 98.
		assertEquals("98140102030405060708090A0B0C0D0E0F1011121314", new String(tc).trim());
		// An ARPC with changed bytes is still taken, because its value is not checked.
		assertEquals(0, executeScript(0, "910A11223372556677883030" + SCRIPT));
		assertEquals("DF31052000000001", new String(scriptResult).trim());
	}

	@Test
	public void reportsScriptsWithAndWithoutIdentifier() {
		// A script without 9F18 still gives a result, with its identifier left as zeros. With no
		// script the result is an empty DF31, and icType 1 reports none even when a script is
		// sent.
		assertEquals(0, executeScript(0, ARPC + "720F860D84DA00CC081122334455667788"));
		assertEquals("DF31052000000000", new String(scriptResult).trim());
		assertEquals(0, executeScript(0, ARPC));
		assertEquals("DF3100", new String(scriptResult).trim());
		assertEquals(0, executeScript(1, ARPC + SCRIPT));
		assertEquals("DF3100", new String(scriptResult).trim());
	}

	@Test
	public void refusesArpcWithoutIssuerAuthentication() {
		// An answer holding only the response code under 8A, with no tag 91, is refused for both
		// icTypes.
		assertEquals(-1, executeScript(0, "8A023030"));
		assertEquals(-1, executeScript(1, "8A023030"));
	}
}
