/*
 * Loads Chinese, English and Japanese string tables from XML files in the local project directory
 * and returns one based on the device's default language. Each table maps a string element's name
 * attribute to its text run through Html.fromHtml, and unknown keys return an empty string.
 * setStrings reloads all three tables, and until it runs the tables are empty. Languages other
 * than these three fall back to the Chinese table.
 */
package com.fenletor.gomenu.core;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ResourcesHelper {

	private static final String TAG = "ResourcesHelper";

	private static ResoucesHashMap<String, CharSequence> strings_zh = new ResoucesHashMap<String, CharSequence>();
	private static ResoucesHashMap<String, CharSequence> strings_en = new ResoucesHashMap<String, CharSequence>();
	private static ResoucesHashMap<String, CharSequence> strings_ja = new ResoucesHashMap<String, CharSequence>();
	
	public static class ResoucesHashMap<K, V> extends ConcurrentHashMap<K, V> {

		private static final long serialVersionUID = 1L;

		// missing keys yield an empty string instead of null
		@Override
		public V get(Object key) {
			// The cast is unchecked: the empty String is returned as V, which only fits maps whose
			// values are CharSequence.
			return super.get(key) == null ? (V) "" : super.get(key);
		}
	}

	public static ResoucesHashMap<String, CharSequence> getStringsZh() {
		// parseStrings returns null when the XML cannot be parsed, so each getter replaces a null
		// table with an empty one instead of returning null.
		if (strings_zh == null) strings_zh = new ResoucesHashMap<String, CharSequence>();
		return strings_zh;
	}

	public static ResoucesHashMap<String, CharSequence> getStringsEn() {
		if (strings_en == null) strings_en = new ResoucesHashMap<String, CharSequence>();
		return strings_en;
	}

	public static ResoucesHashMap<String, CharSequence> getStringsJa() {
		if (strings_ja == null) strings_ja = new ResoucesHashMap<String, CharSequence>();
		return strings_ja;
	}

	public static void setStringsZh()
	{
		File f = new File(GoMenuConfig.LOCAL_PROJECT_DIR + GoMenuConfig.STRINGS_ZH_NAME);
		strings_zh = parseStrings(f);
	}
	public static void setStringsEn()
	{
		File f = new File(GoMenuConfig.LOCAL_PROJECT_DIR + GoMenuConfig.STRINGS_EN_NAME);
		strings_en = parseStrings(f);
	}
	public static void setStringsJa()
	{
		File f = new File(GoMenuConfig.LOCAL_PROJECT_DIR + GoMenuConfig.STRINGS_JA_NAME);
		strings_ja = parseStrings(f);
	}

	public static ResoucesHashMap<String, CharSequence> getStrings() {
		try {
			// Only the language code such as "zh", "en" or "ja" is compared, so a regional locale
			// like zh_TW still selects the Chinese table.
			String locale = Locale.getDefault().getLanguage();
			if (locale.equals(Locale.CHINESE.getLanguage())) {
				return getStringsZh();
			} else if (locale.equals(Locale.ENGLISH.getLanguage())) {
				return getStringsEn();
			} else if (locale.equals(Locale.JAPANESE.getLanguage())) {
				return getStringsJa();
			}
		} catch (Exception e) {
		}
		return getStringsZh();
	}

	private static Context mContext;
	
	public static void setStrings(Context context) {
		mContext = context;
		setStringsZh();
		setStringsEn();
		setStringsJa();
	}

	private static ResoucesHashMap<String, CharSequence> parseStrings(File file) {
		return parseStrings(file, null);
	}

	private static ResoucesHashMap<String, CharSequence> parseStrings(File file, String dir) {
		ResoucesHashMap<String, CharSequence> strings = new ResoucesHashMap<String, CharSequence>();
		try {
			// A missing file yields an empty table, whereas a file that fails to parse yields
			// null.
			if (file.exists()) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document document = null;
				try {
					document = builder.parse(file);
				} catch (Exception e) {
					Log.e(TAG, "", e);
					return null;
				}
				NodeList values = document.getElementsByTagName("string");
				for(int i = 0; i < values.getLength(); i++) {
					Element element = (Element) values.item(i);
					try {
						// fromHtml turns markup and entities in the text into styled text. A
						// failing entry is logged and skipped, and when a name repeats, the later
						// value overwrites the earlier one.
						Spanned spanned = Html.fromHtml(element.getTextContent());
						strings.put(element.getAttribute("name"), spanned);
					} catch (Exception e) {
						Log.e(TAG, "", e);
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
		return strings;
	}
}
