/*
 * Stand-in for the terminal's SDK, which talks to a card terminal that cannot be had here. What a
 * card holder presents to the terminal reaches it through the public static fields below; the
 * terminal's keys and its EMV kernel are kept in memory. It does no cryptography: an encrypted
 * track is presented with the swipe, and a PIN block is handed out as the ISO 9564 format-0
 * block, not encrypted further.
 */
package com.example.API;

import com.viewat.emvkernel.EMV_APPLIST;
import com.viewat.emvkernel.EMV_PARAM;
import com.viewat.util.StringUtil;

import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Api {

	/** The ID card on the reader: its 256-byte UCS-2 text and its 1024-byte photo; null when none. */
	public static byte[] idCard;
	/** The swiped magnetic card in Mcr_Read's trackLen order: encrypted tracks 1..3, then tracks 1..3; null when none. */
	public static byte[][] swipedCard;
	/** The keys typed on the PIN pad: digits, with 'C' for the cancel key; null or "" when none. */
	public static String pinPadKeys;
	/** The terminal's 13-character id. */
	public static String terminalId;
	/** The chip card in the slot or on the antenna, as its tags: tag in hex to value in hex; null when none. */
	public static Map<String, String> chipCard;

	private static final List<String> keySlots = Arrays.asList("01", "02", "03", "04");
	private static final byte[][] keys = new byte[4][];
	private static final byte[] pad = new byte[2];
	private static PublicKey publicKey;

	private static final List<byte[]> apps = new ArrayList<byte[]>();
	private static final List<byte[]> candidates = new ArrayList<byte[]>();
	private static final Map<String, byte[]> transTags = new HashMap<String, byte[]>();
	private static final EMV_PARAM param = new EMV_PARAM();
	private static byte[] time;
	private static byte[] selectedApp;
	private static byte[] scriptResult = new byte[0];

	//------------ ID card ---------------
	public int IDCard_Open() {
		return 0;
	}

	public int IDCard_Close() {
		return 0;
	}

	public int IDCard_Test(APDU_RESP resp) {
		if (idCard == null) {
			return -1;
		}
		resp.DataOut = Arrays.copyOf(idCard, Math.max(idCard.length, 1280));
		resp.LenOut = idCard.length;
		return 0;
	}

	//------------ magnetic card ---------------
	public int Mcr_Open() {
		return 0;
	}

	public int Mcr_Close() {
		return 0;
	}

	public int Mcr_Check() {
		return swipedCard == null ? -1 : 0;
	}

	public void Lib_Beep() {
	}

	/** Answers how many of tracks 1..3 it read, and takes the swipe off the reader. */
	public int Mcr_Read(byte[] track1, byte[] track2, byte[] track3, byte[] track1E, byte[] track2E,
			byte[] track3E, int[] trackLen) {
		if (swipedCard == null) {
			return -1;
		}
		byte[][] out = { track1E, track2E, track3E, track1, track2, track3 };
		int tracks = 0;
		for (int i = 0; i < out.length; i++) {
			byte[] track = swipedCard[i] == null ? new byte[0] : swipedCard[i];
			System.arraycopy(track, 0, out[i], 0, track.length);
			trackLen[i] = track.length;
			if (i >= 3 && track.length > 0) {
				tracks++;
			}
		}
		swipedCard = null;
		return tracks;
	}

	//------------ PIN pad and keys ---------------
	public int Lib_PciGetPin(byte mode, byte encryption, byte minLen, byte maxLen, byte timeoutS,
			byte index, byte[] cardNo, byte[] out) {
		String typed = pinPadKeys;
		pinPadKeys = null;
		if (typed == null || typed.isEmpty()) {
			return -7006;
		}
		if (typed.indexOf('C') != -1) {
			return -7009;
		}
		if (typed.length() < minLen || typed.length() > maxLen) {
			return -7001;
		}
		if (encryption == 0) {
			System.arraycopy(typed.getBytes(), 0, out, 0, typed.length());
			return 0;
		}
		// ISO 9564 format 0: 0, the PIN length and the PIN padded with F, XOR 0000 and the 12
		// rightmost card number digits without the check digit.
		String pan = new String(cardNo);
		String panDigits = "000000000000" + pan.substring(0, Math.max(0, pan.length() - 1));
		byte[] pinField = StringUtil.hexStringToBytes(("0" + typed.length() + typed + "FFFFFFFFFFFFFF").substring(0, 16));
		byte[] panField = StringUtil.hexStringToBytes("0000" + panDigits.substring(panDigits.length() - 12));
		for (int i = 0; i < 8; i++) {
			out[i] = (byte) (pinField[i] ^ panField[i]);
		}
		return 0;
	}

	public int Lib_DownLoadEncryp(String encrypId, int encryType, byte[] encrypData, byte[] encrypCheckValue) {
		int slot = keySlots.indexOf(encrypId);
		if (slot == -1 || encrypData == null || encrypData.length == 0) {
			return -1;
		}
		keys[slot] = encrypData.clone();
		return 0;
	}

	/** Each slot's byte is 0x11 while the slot is empty. */
	public int Lib_KeyExist(byte[] result) {
		for (int i = 0; i < keys.length; i++) {
			result[i] = keys[i] == null ? (byte) 0x11 : 0x00;
		}
		return 0;
	}

	/** The terminal's 13-character id and its RSA public key, X.509 encoded. */
	public int Lib_GetPublicKey(int keyType, byte[] encrypId, byte[] publicEncryp) {
		if (terminalId == null || terminalId.length() != 13) {
			return -1;
		}
		try {
			if (publicKey == null) {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
				generator.initialize(2048);
				publicKey = generator.generateKeyPair().getPublic();
			}
		} catch (NoSuchAlgorithmException e) {
			return -1;
		}
		byte[] encoded = publicKey.getEncoded();
		System.arraycopy(terminalId.getBytes(), 0, encrypId, 0, 13);
		System.arraycopy(encoded, 0, publicEncryp, 0, encoded.length);
		return 0;
	}

	public int downloadPadToDevice(byte pad1, byte pad2) {
		pad[0] = pad1;
		pad[1] = pad2;
		return 0;
	}

	//------------ IC card ---------------
	public int Icc_Detect(byte slot) {
		return chipCard == null ? -1 : 0;
	}

	public int Icc_Open(byte slot, byte vccMode, byte[] atr) {
		return Icc_Detect(slot);
	}

	public int Icc_Close(byte slot) {
		return 0;
	}

	public int Picc_Open() {
		return Icc_Detect((byte) 0);
	}

	public int Picc_Check(byte mode, byte[] cardType, byte[] serialNo) {
		return Icc_Detect((byte) 0);
	}

	public int Picc_Close() {
		return 0;
	}

	public int Lib_SetTime(byte[] yyMMddHHmmss) {
		time = yyMMddHHmmss.clone();
		return 0;
	}

	//------------ EMV kernel ---------------
	/** Clears the transaction; the applications added stay. */
	public int EmvLib_Init() {
		transTags.clear();
		candidates.clear();
		selectedApp = null;
		scriptResult = new byte[0];
		return 0;
	}

	public int EmvLib_AddApp(EMV_APPLIST app) {
		apps.add(Arrays.copyOf(app.AID, app.AidLen));
		return 0;
	}

	public int EmvLib_GetParam(EMV_PARAM out) {
		out.TransCurrCode = param.TransCurrCode;
		out.TransType = param.TransType;
		return 0;
	}

	public int EmvLib_SetParam(EMV_PARAM in) {
		param.TransCurrCode = in.TransCurrCode;
		param.TransType = in.TransType;
		return 0;
	}

	public int EmvLib_CoreGetAmt(int authAmount, int otherAmount) {
		transTags.put("9F02", StringUtil.hexStringToBytes(String.format("%012d", authAmount)));
		transTags.put("9F03", StringUtil.hexStringToBytes(String.format("%012d", otherAmount)));
		return 0;
	}

	/** Lists the added applications whose AID is the card's AID (tag 4F) or a prefix of it. */
	public int EmvLib_CreatAppList(byte slot, byte readLogFlag, byte[] aidList, int[] num) {
		candidates.clear();
		byte[] cardAid = tag("4F");
		for (byte[] aid : apps) {
			if (cardAid != null && aid.length <= cardAid.length
					&& Arrays.equals(aid, Arrays.copyOf(cardAid, aid.length))) {
				candidates.add(aid);
			}
		}
		num[0] = candidates.size();
		return candidates.isEmpty() ? -1 : 0;
	}

	public int EmvLib_SetSelectApp(byte index) {
		if (index < 0 || index >= candidates.size()) {
			return -1;
		}
		selectedApp = candidates.get(index);
		return 0;
	}

	public int EmvLib_ProcTransBeforeOnline(byte slot, int transNo, byte[] ifGoOnline, byte[] ifNeedPin) {
		if (selectedApp == null) {
			return -1;
		}
		ifGoOnline[0] = 1;
		ifNeedPin[0] = 0;
		return 0;
	}

	public int EmvLib_ProcCLTransBeforeOnline(byte slot, int transNo, byte[] ifGoOnline, byte[] ifNeedPin) {
		return EmvLib_ProcTransBeforeOnline(slot, transNo, ifGoOnline, ifNeedPin);
	}

	/** For each asked tag that the transaction or the card holds: the tag, one length byte and the value. */
	public int EmvLib_GetTags(String[] tags, byte[] dataOut, int[] len) {
		int n = 0;
		for (String name : tags) {
			byte[] value = tag(name);
			if (value == null) {
				continue;
			}
			byte[] tag = StringUtil.hexStringToBytes(name);
			System.arraycopy(tag, 0, dataOut, n, tag.length);
			n += tag.length;
			dataOut[n++] = (byte) value.length;
			System.arraycopy(value, 0, dataOut, n, value.length);
			n += value.length;
		}
		len[0] = n;
		return 0;
	}

	public int EmvLib_ProcCLTransComplete(byte result, byte[] rspCode, byte[] authCode, int authCodeLen) {
		if (rspCode == null) {
			return -1;
		}
		transTags.put("8A", rspCode.clone());
		return 0;
	}

	public int EmvLib_ProcTransComplete(byte result, byte[] rspCode, byte[] authCode, int authCodeLen,
			byte[] iAuthData, int iAuthDataLen, byte[] script, int scriptLen) {
		int ret = EmvLib_ProcCLTransComplete(result, rspCode, authCode, authCodeLen);
		if (ret != 0) {
			return ret;
		}
		transTags.put("91", Arrays.copyOf(iAuthData, iAuthDataLen));
		if (script != null) {
			// One result a script run: 0x20, then the script identifier (tag 9F18) or zeros.
			scriptResult = new byte[5];
			scriptResult[0] = 0x20;
			for (int i = 2; i + 2 < scriptLen; ) {
				int tagLen = (script[i] & 0x1F) == 0x1F ? 2 : 1;
				int valueLen = script[i + tagLen] & 0xFF;
				if (script[i] == (byte) 0x9F && script[i + 1] == 0x18) {
					System.arraycopy(script, i + 3, scriptResult, 1, Math.min(4, valueLen));
				}
				i += tagLen + 1 + valueLen;
			}
		}
		return 0;
	}

	public int EmvLib_GetScriptResult(byte[] result, int[] len) {
		System.arraycopy(scriptResult, 0, result, 0, scriptResult.length);
		len[0] = scriptResult.length;
		return 0;
	}

	/** A tag's value: the transaction's first, then the card's; null when neither holds it. */
	private static byte[] tag(String name) {
		if (name.equals("5F2A")) {
			return param.TransCurrCode;
		} else if (name.equals("9C")) {
			return new byte[] { param.TransType };
		} else if (name.equals("9A") && time != null) {
			return Arrays.copyOfRange(time, 0, 3);
		} else if (name.equals("9F21") && time != null) {
			return Arrays.copyOfRange(time, 3, 6);
		} else if (transTags.containsKey(name)) {
			return transTags.get(name);
		}
		String value = chipCard == null ? null : chipCard.get(name);
		return value == null ? null : StringUtil.hexStringToBytes(value);
	}
}
