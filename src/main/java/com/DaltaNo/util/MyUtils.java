package com.DaltaNo.util;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.security.MessageDigest;

/**
 * File name, size, time and path helpers shared by the service and the views.
 */
public class MyUtils {

	/**
	 * Replaces each character that a file name cannot hold with replacement.
	 */
	public static String cleanFileName(String name, String replacement) {
		return name.replaceAll("[\\\\/:*?\"<>|]", replacement).trim();
	}

	/**
	 * The text after the last dot of the file name, for example "mp4" for "/sdcard/clip.mp4", or
	 * "" when the name has no dot.
	 */
	public static String extractFileExt(String path) {
		int dot = path.lastIndexOf('.');
		return dot > path.lastIndexOf('/') ? path.substring(dot + 1) : "";
	}

	/**
	 * The file name without folder and extension, for example "clip" for "/sdcard/clip.mp4".
	 */
	public static String extractFileNameOnly(String path) {
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	public static String toMd5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * For example 512 gives "512 B" and 1536 gives "1.5 KB".
	 */
	public static String fileSizeToString(long size) {
		String[] units = {"B", "KB", "MB", "GB"};
		double value = size;
		int unit = 0;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return unit == 0 ? size + " B" : String.format("%.1f %s", value, units[unit]);
	}

	/**
	 * For example 3725 seconds give "01:02:05", or "1h 2m 5s" with units. Zero hours are left
	 * out unless showHours is set.
	 */
	public static String secondsToHMS(int seconds, boolean showHours, boolean showUnits) {
		int h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
		boolean hours = showHours || h > 0;
		if (showUnits)
			return (hours ? h + "h " : "") + m + "m " + s + "s";
		return hours ? String.format("%02d:%02d:%02d", h, m, s) : String.format("%02d:%02d", m, s);
	}

	/**
	 * A remaining time with units; the full format always shows the hours.
	 */
	public static String getTime(int seconds, boolean showFullFormat) {
		return secondsToHMS(seconds, showFullFormat, true);
	}

	/**
	 * The folder on external storage where converted files go, ending with "/".
	 */
	public static String getDefaultSavePath(Context context) {
		return Environment.getExternalStorageDirectory().getPath() + "/DaltaNo/";
	}

	/**
	 * The MIME type of a file extension, or the wildcard type when it is not known.
	 */
	public static String getMimeTypeForExt(String ext) {
		ext = ext.toLowerCase();
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		if (type == null)
			type = ext.equals("mp3") ? "audio/mpeg" : ext.equals("mp4") ? "video/mp4"
					: ext.equals("wav") ? "audio/x-wav" : "*/*";
		return type;
	}

	/**
	 * Deletes a file, or a folder with all that it holds.
	 */
	public static void DeleteRecursive(String path) {
		File file = new File(path);
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				DeleteRecursive(child.getPath());
		file.delete();
	}
}
