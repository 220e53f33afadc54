/*
 * Stand-in for the ID photo decoder, a closed native library that cannot be had here. It does not
 * decode: it draws a 102x126 grey bitmap whose levels come from the photo bytes and writes it as
 * a 24-bit BMP file into the folder id2picture.
 */
package com.siecom.deviceFramework.common;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class IDlib {

	/** Returns null when the photo bytes are all zero, as when no photo was read. */
	public static Bitmap parsePhoto(byte[] wlt) {
		File dir = new File(Environment.getExternalStorageDirectory(), "id2picture");
		dir.mkdirs();
		boolean empty = true;
		for (byte b : wlt) {
			empty &= b == 0;
		}
		if (empty) {
			return null;
		}
		int w = 102, h = 126, rowSize = (w * 3 + 3) & ~3;
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		byte[] bmpFile = new byte[54 + rowSize * h];
		ByteBuffer.wrap(bmpFile).order(ByteOrder.LITTLE_ENDIAN)
				.put((byte) 'B').put((byte) 'M').putInt(bmpFile.length).putInt(0).putInt(54)
				.putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) 24);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int grey = wlt[(y * w + x) % wlt.length] & 0xFF;
				bmp.setPixel(x, y, Color.rgb(grey, grey, grey));
				// BMP rows run bottom-up, each pixel blue, green, red.
				int at = 54 + (h - 1 - y) * rowSize + x * 3;
				bmpFile[at] = bmpFile[at + 1] = bmpFile[at + 2] = (byte) grey;
			}
		}
		try (FileOutputStream out = new FileOutputStream(new File(dir, "photo.bmp"))) {
			out.write(bmpFile);
		} catch (IOException e) {
			return null;
		}
		return bmp;
	}
}
