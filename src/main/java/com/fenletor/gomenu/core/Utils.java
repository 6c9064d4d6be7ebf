package com.fenletor.gomenu.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.stericson.RootShell.execution.Command;
import com.stericson.RootTools.RootTools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers for network checks, HTTP look-ups on the shop server, formatting, files, topic
 * arrays, QR codes and the root-only device controls.
 */
public class Utils {
	private static final String TAG = "Utils";

	/**
	 * Connect and read timeout of the quick server checks, in milliseconds.
	 */
	private static final int TIMEOUT = 5000;

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected();
	}

	/**
	 * True when a TCP connection to the host and port of the URL opens in time. "http://host"
	 * tries port 80, "https://host" port 443.
	 */
	public static boolean checkConnection(String url) {
		Socket socket = new Socket();
		try {
			URL u = new URL(url);
			int port = u.getPort() != -1 ? u.getPort() : u.getDefaultPort();
			socket.connect(new InetSocketAddress(u.getHost(), port), TIMEOUT);
			return true;
		} catch (Exception e) {
			Log.d(TAG, "checkConnection " + url + " : " + e.toString());
			return false;
		} finally {
			try {
				socket.close();
			} catch (Exception e) {
				// ignore
			}
		}
	}

	private static HttpURLConnection openHead(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		connection.setRequestMethod("HEAD");
		return connection;
	}

	/**
	 * True when a HEAD request on the URL answers 200.
	 */
	public static boolean checkUrlExistable(String url) {
		HttpURLConnection connection = null;
		try {
			connection = openHead(url);
			return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			Log.d(TAG, "checkUrlExistable " + url + " : " + e.toString());
			return false;
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	/**
	 * The body of a GET on the URL as UTF-8 text, or null when the request fails or does not
	 * answer 200.
	 */
	public static String getUrlResponse(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream input = connection.getInputStream();
			try {
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int count;
				while ((count = input.read(buffer)) != -1) {
					output.write(buffer, 0, count);
				}
				return output.toString("UTF-8");
			} finally {
				input.close();
			}
		} catch (Exception e) {
			Log.d(TAG, "getUrlResponse " + url + " : " + e.toString());
			return null;
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	/**
	 * The Last-Modified time (ms) a HEAD request on the URL reports. 0 when the request fails,
	 * does not answer 200 or has no Last-Modified header.
	 */
	public static long getLastModified(String url) {
		HttpURLConnection connection = null;
		try {
			connection = openHead(url);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return 0;
			}
			return connection.getLastModified();
		} catch (Exception e) {
			Log.d(TAG, "getLastModified " + url + " : " + e.toString());
			return 0;
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	/**
	 * For example 1536 gives "1.5 KB" and 500 gives "500 B".
	 */
	public static String toReadableFileSize(int size) {
		if (size <= 0) return "0 B";
		final String[] units = new String[] { "B", "KB", "MB", "GB" };
		int digitGroups = Math.min((int) (Math.log10(size) / Math.log10(1024)), units.length - 1);
		return new DecimalFormat("#,##0.#", DecimalFormatSymbols.getInstance(Locale.US))
				.format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}

	/**
	 * Amount without a currency sign (the sign is the "currency" string of ResourcesHelper),
	 * always with two decimals: 12.5 gives "12.50", 0 gives "0.00".
	 */
	public static NumberFormat getCurrencyFormat() {
		return new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US));
	}

	public static Bitmap generateQRCode(String content, BarcodeFormat format, int width, int height) throws WriterException {
		BitMatrix matrix = new MultiFormatWriter().encode(content, format, width, height);
		int w = matrix.getWidth();
		int h = matrix.getHeight();
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/**
	 * first followed by second; a null array counts as empty.
	 */
	public static String[] concat(String[] first, String[] second) {
		if (first == null) first = new String[0];
		if (second == null) second = new String[0];
		String[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	/**
	 * Drops repeated entries and keeps the first occurrence of each, in order.
	 */
	public static String[] unquie(String[] array) {
		if (array == null) return new String[0];
		return new LinkedHashSet<String>(Arrays.asList(array)).toArray(new String[0]);
	}

	/**
	 * The entries of array that equal none of the entries of remove, in order.
	 */
	public static String[] removeAllMatch(String[] array, String[] remove) {
		if (array == null) return new String[0];
		List<String> result = new ArrayList<String>(Arrays.asList(array));
		if (remove != null) {
			result.removeAll(Arrays.asList(remove));
		}
		return result.toArray(new String[0]);
	}

	/**
	 * Files in dir whose whole name matches regex, oldest first (by last-modified time, then by
	 * name), so the last entry is the newest. Empty when dir is missing or unreadable.
	 */
	public static File[] listFilesMatching(File dir, final String regex) {
		File[] files = dir == null ? null : dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isFile() && file.getName().matches(regex);
			}
		});
		if (files == null) return new File[0];
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				int byTime = Long.compare(a.lastModified(), b.lastModified());
				return byTime != 0 ? byTime : a.getName().compareTo(b.getName());
			}
		});
		return files;
	}

	public static int convertDp2Pixels(Context context, int dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics()));
	}

	public static String join(List<String> list, String glue) {
		return TextUtils.join(glue, list);
	}

	public static boolean isRooted() {
		return RootTools.isRootAvailable();
	}

	/**
	 * Hides or shows the system (combined) bar through the root shell: hiding stops the SystemUI
	 * service, showing starts it again. Does nothing without root.
	 */
	public static void setCombinedBarVisibility(Context context, boolean visible) {
		if (!isRooted()) {
			Log.d(TAG, "setCombinedBarVisibility: no root");
			return;
		}
		String cmd = visible
				? "am startservice -n com.android.systemui/.SystemUIService"
				: "service call activity 42 s16 com.android.systemui";
		try {
			RootTools.runShellCommand(RootTools.getShell(true), new Command(0, cmd));
		} catch (Exception e) {
			Log.e(TAG, "setCombinedBarVisibility", e);
		}
	}

	/**
	 * Asks the platform to reboot. Needs the system-only REBOOT permission; without it the
	 * refusal is logged.
	 */
	public static void rebootDevice(Context context) {
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		try {
			powerManager.reboot(null);
		} catch (Exception e) {
			Log.e(TAG, "reboot failed", e);
		}
	}
}
