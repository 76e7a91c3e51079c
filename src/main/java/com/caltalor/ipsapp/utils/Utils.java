package com.caltalor.ipsapp.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import com.caltalor.ipsapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.util.Arrays;

/**
 * Conversions of the wheel's little-endian values, and helpers shared by the pages.
 */
public class Utils {

	public static float getFloat(byte[] value) {
		return getFloat(value, 0);
	}

	public static float getFloat(byte[] value, int offset) {
		return ByteBuffer.wrap(value, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
	}

	public static short getShort(byte[] data, int offset) {
		return ByteBuffer.wrap(data, offset, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
	}

	/**
	 * The bytes from index as unsigned numbers joined by dots, e.g. {1,0,2,7} gives "1.0.2.7".
	 */
	public static String getVersion(byte[] data, int index, int length) {
		StringBuilder version = new StringBuilder();
		for (int i = index; i < index + length; i++) {
			if (i > index)
				version.append('.');
			version.append(data[i] & 0xff);
		}
		return version.toString();
	}

	public static char[] getChars(byte[] data) {
		char[] chars = new char[data.length];
		for (int i = 0; i < data.length; i++) {
			chars[i] = (char) (data[i] & 0xff);
		}
		return chars;
	}

	public static String getFloatString(float value) {
		return new DecimalFormat("0.00").format(value);
	}

	/**
	 * A new array of the given length holding src, zero-padded or cut.
	 */
	public static byte[] fillBytes(byte[] src, int length) {
		return Arrays.copyOf(src, length);
	}

	/**
	 * The sum of the bytes, kept to one byte.
	 */
	public static byte checkSum(byte[] data) {
		byte sum = 0;
		for (byte b : data) {
			sum += b;
		}
		return sum;
	}

	/**
	 * Tells that the wheel was lost; OK restarts the activity, whose home page reconnects to the
	 * saved wheel.
	 */
	public static void connectionLostalerbox(final Activity activity, AlertDialog alert) {
		if (activity == null || activity.isFinishing())
			return;
		alert = new AlertDialog.Builder(activity)
				.setTitle(R.string.profile_control_device_disconnected_state)
				.setMessage(R.string.profile_control_device_disconnected_message)
				.setCancelable(false)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = activity.getIntent();
						activity.finish();
						activity.startActivity(intent);
					}
				}).create();
		alert.show();
	}

	/**
	 * Draws the view into a bitmap and writes it as JPEG to temporary_file.jpg in external storage,
	 * the file the share intent sends.
	 */
	public static void screenShotMethod(View view) {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File(Environment.getExternalStorageDirectory(), "temporary_file.jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
