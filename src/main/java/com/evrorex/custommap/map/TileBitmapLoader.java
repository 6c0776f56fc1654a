/*
 * Loads one map tile bitmap from the app cache directory, naming the file by filling a row and
 * column pattern.
 */
package com.evrorex.custommap.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evrorex.service.util.IOHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TileBitmapLoader {

	/**
	 * RGB_565 uses two bytes per pixel with no alpha; the one options object serves every load.
	 */
	private static BitmapFactory.Options OPTIONS;
	static {
		OPTIONS = new BitmapFactory.Options();
		OPTIONS.inPreferredConfig = Bitmap.Config.RGB_565;
	}

	/**
	 * For example map_250_%row%_%col%.png with row 3 and column 5 gives map_250_3_5.png.
	 */
	public static String getBitmapPath(String filePattern, int row, int col) {
		String file = filePattern
				.replace("%col%", "" + col)
				.replace("%row%", "" + row);
		return file;
	}
	
	/**
	 * Returns null when the file is missing or decoding fails; errors are swallowed and the stream
	 * is closed either way.
	 */
	public static Bitmap getBitmap(String filePattern, int row, int col) {
		
		InputStream inputStream = null;
		String filePath = getBitmapPath(filePattern, row, col);
		Bitmap bitmap = null;

		try {
			String extPath = IOHelper.getCacheDirectory();
			File bitmapFile = new File(extPath, filePath);

			if (bitmapFile.exists()) {
				inputStream = new FileInputStream(bitmapFile);
				bitmap = BitmapFactory.decodeStream(inputStream, null, OPTIONS);
				inputStream.close();
				inputStream = null;
			}
		} catch (Throwable e) {
			
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}

		return bitmap;

	}

}
