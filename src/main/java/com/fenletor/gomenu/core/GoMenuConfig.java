/*
 * Keeps the app's setting keys, their fallback values and the folder and file paths under external
 * storage, and imports settings from files into one named SharedPreferences store. A caller first
 * obtains the shared object through newInstance, which keeps the Context that every later
 * preference and resource lookup uses. InitConfig then reads config.xml into that store and writes
 * the stored brightness to the system. It also resets per-start flags, copies the download folder
 * from the default preference screen, and handles demo, flavor and rooted-device cases. The static
 * helpers build the folder tree and prune old log files.
 */
package com.fenletor.gomenu.core;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenletor.gomenu.BuildConfig;
import com.fenletor.gomenu.R;
import com.fenletor.gomenu.model.GoMenuMode;

import java.io.File;
import java.io.FileInputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One instance per process, created by newInstance. All setting keys, defaults and paths are
 * static, so they can be read without it.
 */
public class GoMenuConfig {
    /**
     * Mode passed to getSharedPreferences; 0 is the value of Context.MODE_PRIVATE, so the store is
     * readable only by this app.
     */
    public static int PRIVATE_MODE = 0;
    /**
     * Name of the SharedPreferences file that both import methods write and InitConfig reads and
     * edits.
     */
    public static final String PREF_NAME = "goMenuConfig";

	public static final String ADVERT_TYPE = "promotion";

	public static final String IMAGE_EXT = ".png";

    public static String POPUP_NAME = "popup";

	private static final String TAG = "GoMenuConfig";

    /**
     * Each DEF_ value below pairs with a PREF_ key name of the same suffix; InitConfig, for
     * example, reads PREF_SCREEN_BRIGHTNESS with DEF_SCREEN_BRIGHTNESS as the fallback when the
     * key is absent.
     */
    public static String DEF_DEFAULT_LOCALE = "zh";
    public static String PREF_DEFAULT_LOCALE = "defaultLocale";

	public static int DEF_CATEGORY_PER_PAGE = 8;
	public static boolean DEF_SPLIT_CATEGORY = false;
	public static String PREF_CATEGORY_PER_PAGE = "categoryPerPage";
	public static String PREF_SPLIT_CATEGORY = "splitCategory";

	public static boolean DEF_DEBUG = false;
	public static boolean DEF_ADVERT_ENABLE = false;
	public static boolean DEF_MASS_SCHEDULE_UPDATE_ENABLE = true;
	public static boolean DEF_SCHEDULE_UPDATE_ENABLE = false;
	/**
	 * Kept as one string of two comma-separated entries, each with a colon between two parts;
	 * convertConfig stores the imported text unchanged.
	 */
	public static String DEF_SPECIAL_OFFER_FILTER = "PC:PC92,PD:PD92";
	public static int DEF_MASS_SCHEDULE_UPDATE_DAY_OF_WEEK = 3;
	public static String DEF_SHOP_CODE = "shop01";
	public static String DEF_QR_CODE_URL = "http://shopserver.example/qrcode.ashx";
	public static String DEF_SURVEY_URL = "http://shopserver.example/tools/survey.htm";
	public static String DEF_MQTT_UPDATE_TOPIC = "de/eclipsemagazin/blackice/warnings";
	public static String DEF_MAX_QTY_PER_ORDER_FILTER = "DA:5";
   public static String DEF_MAX_QTY_PER_ORDER_ITEM_FILTER = "";
    public static int DEF_CAN_OPEN_TABLE = 0;
	/**
	 * Written by InitConfig to Settings.System.SCREEN_BRIGHTNESS, whose values run from 0 to 255.
	 */
	public static int DEF_SCREEN_BRIGHTNESS = 140;
	public static int DEF_IDLE_TIME_SECOND = 30;
	public static String DEF_SCHEDULE_REBOOT_TIME = "";
	public static boolean DEF_KEEP_SCREEN_ON = false;
	public static boolean DEF_SHOW_ZERO_PRICE = false;
	public static boolean DEF_SHOW_LOAD_PREORDER = false;
	public static boolean DEF_SHOW_POP_UP = false;

	public static boolean DEF_SHOW_PROMOTION = false;

	public static boolean DEF_CUT_ORDER_LOCK = true;

	public static String DEF_FOLLOW_UP_CODE = "";

	public static boolean DEF_GMB_USE_SCREEN_SAVER = false;

	public static boolean DEF_ORDER_AUTO_LOGOUT = false;
	public static String DEF_TABLE_NO_AUTO_LOGOUT = "";
	public static String DEF_TAKEOUT_NO_SHOW = "";

	public static boolean DEF_SKIP_HOME_ON = false;

	public static int DEF_GOKIOSK_ORDER_MODE = 0;

    public static String DEF_MEMBER_TYPE = "";
	public static boolean DEF_SHOW_MEMBER = false;

    public static int DEF_WAIT_LIMIT = -1;
    public static String DEF_WAIT_LIMIT_CATEGORIES = "";

    public	static String DEF_WEB_SERVICE_NAMESPACE = "http://www.pointsoft.com/FBPosMDServices/";
    public	static String DEF_WEB_SERVICE_URL = "http://203.0.113.10:52311/FBPosMDServices/FBPosMDServices.asmx?WSDL";
    public	static String DEF_WEB_SERVICE_NAMESPACE2 = "http://www.pointsoft.com/FBPosMDServices/";
    public	static String DEF_WEB_SERVICE_URL2 = "http://203.0.113.10:52311/FBPosMDServices/FBPosMDServices.asmx?WSDL";

	public static String DEF_DEVICE_PASSWORD = "0";
	public static String DEF_MANAGER_PASSWORD = "0";
	public static boolean DEF_SHOW_SURVEY = false;
   public static int DEF_MAX_AMOUNT_PER_HEAD_PER_ORDER = 250;
   public static int DEF_MAX_TOTAL_QTY_PER_ORDER = -1;
	public static int DEF_MAX_BUFFET_QTY_PER_HEAD_PER_ORDER = 10;
	/**
	 * convertConfig stores this setting with putLong, so any reader must use getLong;
	 * SharedPreferences throws ClassCastException when the read type differs from the stored one.
	 */
	public static long DEF_SCHEDULE_PING_INTERVAL = 15;
	public static boolean DEF_SHOW_CALL_OF_SERVICE = false;
	public static String DEF_PNP_SOUP_LIST = "";
	public static boolean DEF_IS_RELOAD = false;
	public static boolean DEF_SHOW_CHECK_ORDER_BUTTON = true;


    public static String DEF_SERVER_DOWNLOAD_URL = "http://10.0.0.96";
    /**
     * Begins with the path separator, like the other folder constants, so it can be appended
     * directly to a base URL or directory.
     */
    public static String DEF_SERVER_DOWNLOAD_FOLDER = File.separator + "files";
    /**
     * The text of BuildConfig.defaultIp is placed right after "10.0.0" with no separator added, so
     * the value itself decides the rest of the host address.
     */
    public static String DEF_MQTT_BROKER_URL = String.format("tcp://10.0.0%1$s:1883", BuildConfig.defaultIp);
	/**
	 * Held as text; convertConfig copies the imported string as is, with no format check.
	 */
	public static String DEF_SCHEDULE_UPDATE_TIME = "00:00";

	public static String PREF_SHOP_CODE = "shopCode";
	public static String PREF_DEVICE_PASSWORD = "devicePassword";
	public static String PREF_MANAGER_PASSWORD = "managerPassword";
	public static String PREF_WEB_SERVICE_NAMESPACE = "webServiceNamespace";
	public static String PREF_WEB_SERVICE_URL = "webServiceUrl";
	public static String PREF_WEB_SERVICE_NAMESPACE2 = "webServiceNamespace2";
	public static String PREF_WEB_SERVICE_URL2 = "webServiceUrl2";
	public static String PREF_SURVEY_URL = "surveyUrl";
	public static String PREF_SURVEY_SUBMITTED = "surveySubmitted";
	public static String PREF_MAX_QTY_PER_ORDER_FILTER = "maxQtyPerOrderFilter";
   public static String PREF_MAX_QTY_PER_ORDER_ITEM_FILTER = "maxQtyPerOrderItemFilter";
	public static String PREF_QR_CODE_URL = "qrcodeUrl";
	public static String PREF_MQTT_UPDATE_TOPIC = "mqttUpdateTopic";
   public static String PREF_CAN_OPEN_TABLE = "canOpenTable";
	public static String PREF_SPECIAL_OFFER_FILTER = "specialOfferFilter";
	public static String PREF_SPECIAL_OFFER_REMIND = "specialOfferRemind";
	public static String PREF_SCREEN_BRIGHTNESS = "screenBrightness";
	public static String PREF_IDLE_TIME_SECOND = "idleTimeSecond";
	public static String PREF_SCHEDULE_REBOOT_TIME = "scheduleRebootTime";
	public static String PREF_KEEP_SCREEN_ON = "keepScreenOn";
	public static String PREF_SHOW_ZERO_PRICE = "showZeroPrice";
	public static String PREF_CUT_ORDER_LOCK = "cutOrderLock";

	public static String PREF_FOLLOW_UP_CODE = "followUpCode";

	public static String PREF_GMB_USE_SCREEN_SAVER = "gmbUseScreenSaver";

	public static String PREF_ORDER_AUTO_LOGOUT = "orderAutoLogout";
	public static String PREF_TABLE_NO_AUTO_LOGOUT = "tableNoAutoLogout";
	public static String PREF_TAKEOUT_NO_SHOW = "takeoutNoShow";

	public static String PREF_SHOW_LOAD_PREORDER = "showLoadPreorder";
	public static String PREF_SHOW_POP_UP = "showPopUp";
	public static String PREF_SHOW_PROMOTION = "showPromotion";

	public static String PREF_SKIP_HOME_ON = "skipHomeOn";

	public static String PREF_GOKIOSK_ORDER_MODE = "goKioskOrderMode";

    public static String PREF_MEMBER_TYPE = "memberTypeForMemberOnly";
	public static String PREF_SHOW_MEMBER = "showMember";

	public static String PREF_IS_RELOAD = "isReload";

    public static String PREF_WAIT_LIMIT = "waitLimit";
    public static String PREF_WAIT_LIMIT_CATEGORIES = "waitLimitCategories";
	public static String PREF_SERVER_DOWNLOAD_URL = "serverDownloadUrl";
	public static String PREF_SERVER_DOWNLOAD_FOLDER = "serverDownloadFolder";
	public static String PREF_MQTT_BROKER_URL = "mqttBrokerUrl";
	public static String PREF_SCHEDULE_UPDATE_ENABLE = "scheduleUpdateEnable";
	public static String PREF_SCHEDULE_UPDATE_TIME = "scheduleUpdateTime";
    public static String PREF_ADVERT_ENABLE = "advertEnable";
	public static String PREF_MASS_SCHEDULE_UPDATE_ENABLE = "scheduleMassUpdateEnable";
	public static String PREF_MASS_SCHEDULE_UPDATE_DAY_OF_WEEK = "scheduleMassUpdateDayOfWeek";
	public static String PREF_SKIP_ADVERT = "skipAdvert";
	public static String PREF_DEBUG = "debug";
   public static String PREF_MAX_AMOUNT_PER_HEAD_PER_ORDER = "maxAmtPerHeadPerOrder";
    public static String PREF_MAX_TOTAL_QTY_PER_ORDER = "maxTotalQtyPerOrder";
	public static String PREF_MAX_BUFFET_QTY_PER_HEAD_PER_ORDER = "maxBuffetQtyPerHeadPerOrder";
	public static String PREF_CALL_NUMBER_SOUND = "callNumber";
	public static String PREF_SHOW_SURVEY = "showSurvey";
	public static String PREF_SHOW_CALL_OF_SERVICE = "showCallOfService";
	public static String PREF_PNP_SOUP_LIST = "PNPSoupList";
	public static String PREF_SCHEDULE_PING_INTERVAL = "schedulePingInterval";
	public static String PREF_SHOW_CHECK_ORDER_BUTTON = "showCheckOrder";

	/**
	 * Both fields are static. mContext is set only by the constructor, which newInstance calls at
	 * most once, so a Context passed in later calls is ignored.
	 */
	private static GoMenuConfig instance;
	private static Context mContext;

	/**
	 * Worked out when the class loads, so every LOCAL_ path below hangs off the external storage
	 * root found at that moment.
	 */
	public static final String LOCAL_BASE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();
	public static final String LOCAL_PROJECT_FOLDER = File.separator + "gomenu";
	public static final String LOCAL_PROJECT_DIR = LOCAL_BASE_DIR + LOCAL_PROJECT_FOLDER;
	public static final String LOCAL_IMAGES_FOLDER = File.separator + "images";
	public static final String LOCAL_IMAGES_DIR = LOCAL_PROJECT_DIR + LOCAL_IMAGES_FOLDER;
	public static final String LOCAL_PROMOTION_FOLDER = File.separator + "promotion";
	public static final String LOCAL_PROMOTION_DIR = LOCAL_PROJECT_DIR + LOCAL_PROMOTION_FOLDER;
	public static final String LOCAL_DOWNLOAD_FOLDER = File.separator + "dl";
	public static final String LOCAL_DOWNLOAD_DIR = LOCAL_PROJECT_DIR + LOCAL_DOWNLOAD_FOLDER;
	public static final String LOCAL_RESOURCES_FOLDER = File.separator + "res";
	public static final String LOCAL_RESOURCES_DIR = LOCAL_PROJECT_DIR + LOCAL_RESOURCES_FOLDER;
	/**
	 * matches is a full regular-expression match; "goMenuBoard" has no special characters, so it
	 * acts as an exact equality test on the flavor name.
	 */
	public static final String LOCAL_APK_FOLDER = File.separator + (BuildConfig.FLAVOR_product.matches("goMenuBoard") ? "goMenuBoard_apk" : "apk");
	public static final String LOCAL_APK_DIR = LOCAL_PROJECT_DIR + LOCAL_APK_FOLDER;
	public static final String LOCAL_USERGUIDE_FOLDER = File.separator + "userguide";
	public static final String LOCAL_USERGUIDE_DIR = LOCAL_PROJECT_DIR + LOCAL_USERGUIDE_FOLDER;
	public static final String LOCAL_LOG_FOLDER = File.separator + "logs";
	public static final String LOCAL_LOG_DIR = LOCAL_PROJECT_DIR + LOCAL_LOG_FOLDER;
	public static final String LOCAL_SHOP_BUFFET_MENUS_FOLDER = File.separator + "shops";
	public static final String LOCAL_SHOP_BUFFET_MENUS_DIR = LOCAL_PROJECT_DIR + LOCAL_SHOP_BUFFET_MENUS_FOLDER;

	public static final String CONFIG_FILE_NAME = File.separator + "config.xml";
	public static final String IP_CONFIG_FILE_NAME = File.separator + "config-ip.json";
	public static final String MENU_FILE_NAME = File.separator + "menu.xml";
	/**
	 * Unlike the other names, this one includes a subfolder, joined with a literal forward slash
	 * rather than File.separator.
	 */
	public static final String MENU_CONFIG_FILE_NAME = File.separator + "menu/menu-config.json";
	public static final String MENU_CONFIG_STORAGE_FILE_NAME = File.separator + "menu-config.json";
	public static final String ADVERTLIST_FILE_NAME = File.separator + "adverts.xml";
	public static final String MODIFIER_FILE_NAME = File.separator + "modifier.xml";
	public static final String OUT_OF_STOCK_FILE_NAME = File.separator + "outofstock.xml";
	public static final String LAYOUT_BACKGROUND_IMAGE = File.separator + "bg.png";
	public static final String ADVERT_VIDEO = File.separator + "ad.mp4";
	public static final String STRINGS_NAME = File.separator + "strings.json";
	public static final String STRINGS_ZH_NAME = File.separator + "strings-zh.xml";
	public static final String STRINGS_EN_NAME = File.separator + "strings-en.xml";
	public static final String STRINGS_JA_NAME = File.separator + "strings-ja.xml";
	public static final String LAYOUT_FILE = File.separator + "layoutFlow";
	public static final String APK_FILE_NAME = File.separator + (BuildConfig.FLAVOR_product.matches("goMenuBoard") ? "goMenuBoard.apk" : "goMenu.apk");
	public static final String WIFI_CONFIG_FILE_NAME = File.separator + "wificonfig.xml";
	/**
	 * Picks the remote image folder by comparing the build mode with the PreOrder mode value.
	 */
	public static final String REMOTE_IMAGE_FOLDER = File.separator + ((BuildConfig.mode == GoMenuMode.PreOrder.getMode()) ? "eMenuImages_preorder" : "eMenuImages");
	public static final String DEFAULT_ICON_FILE_NAME = File.separator + "defaultIcon.png";
	public static final String BUFFET_ADDON_FILE_NAME = File.separator + "buffetAddon.json";
	public static final String CALL_SERVICE_FILE_NAME = File.separator + "callService.json";

	/**
	 * Private, so newInstance is the only way to create the object; it stores the Context in the
	 * static field rather than in the instance.
	 */
	private GoMenuConfig(Context context) {
		mContext = context;
	}

	/**
	 * Synchronized, so two threads calling at once cannot both create an instance; the first
	 * call's Context is the one kept.
	 */
	public synchronized static GoMenuConfig newInstance(Context context) {
		if (null == instance) {
			instance = new GoMenuConfig(context);
		}

		return instance;
	}

	/**
	 * Returns null until newInstance has run once.
	 */
	public synchronized static GoMenuConfig getInstance() {
		return instance;
	}

	/**
	 * Each mkdirs call also creates missing parents, so the first one builds LOCAL_PROJECT_DIR as
	 * well. The shops folder is made with mkdir, which creates only the last part, so it relies on
	 * the project folder already existing from the calls above it.
	 */
	public static void initProjectFolders() {
		if (!(new File(GoMenuConfig.LOCAL_IMAGES_DIR)).exists()) (new File(GoMenuConfig.LOCAL_IMAGES_DIR)).mkdirs();
		if (!(new File(GoMenuConfig.LOCAL_DOWNLOAD_DIR)).exists()) (new File(GoMenuConfig.LOCAL_DOWNLOAD_DIR)).mkdirs();
		if (!(new File(GoMenuConfig.LOCAL_APK_DIR)).exists()) (new File(GoMenuConfig.LOCAL_APK_DIR)).mkdirs();
		if (!(new File(GoMenuConfig.LOCAL_PROMOTION_DIR)).exists()) (new File(GoMenuConfig.LOCAL_PROMOTION_DIR)).mkdirs();
		if (!(new File(GoMenuConfig.LOCAL_USERGUIDE_DIR)).exists()) (new File(GoMenuConfig.LOCAL_USERGUIDE_DIR)).mkdirs();
		if (!(new File(GoMenuConfig.LOCAL_LOG_DIR)).exists()) (new File(GoMenuConfig.LOCAL_LOG_DIR)).mkdirs();
		if (!(new File(LOCAL_SHOP_BUFFET_MENUS_DIR)).exists()) (new File(LOCAL_SHOP_BUFFET_MENUS_DIR)).mkdir();

		// Makes sure the public Downloads directory exists; mkdir returns false without error when
		// it is already there.
		File folder_preorder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		folder_preorder.mkdir();
	}

	/**
	 * Deletes every entry in the log folder last modified before midnight six days ago, keeping
	 * today plus the six days before it. Example: run on day 100 of the year at 15:00, keepDate
	 * becomes day 94 at 00:00:00, so a file from day 94 at 08:00 stays and one from day 93 at
	 * 23:59 is deleted.
	 */
	public static void cleanLogFolder() {
		File folder = (new File(LOCAL_LOG_DIR));
		// The loop below needs listFiles to return an array, which requires LOCAL_LOG_DIR to exist
		// as a directory; initProjectFolders creates it.
		File[] listOfFiles = folder.listFiles();
		Calendar keepDate = Calendar.getInstance();
		// Calendar is lenient by default, so a result below 1 rolls into the previous year. For
		// example, day 3 minus 6 gives late December.
		keepDate.set(Calendar.DAY_OF_YEAR, keepDate.get(Calendar.DAY_OF_YEAR) - 6);
		keepDate.set(Calendar.HOUR_OF_DAY, 0);
		keepDate.set(Calendar.MINUTE, 0);
		keepDate.set(Calendar.SECOND, 0);

		for (int i = 0; i < listOfFiles.length; i++) {
			File f = listOfFiles[i];
			Calendar lastModified = Calendar.getInstance();
			lastModified.setTimeInMillis(f.lastModified());
			if (lastModified.before(keepDate)) {
				Log.i(TAG, "Delete file: " + f.getName());
				f.delete();
			}
		}
	}

	/**
	 * Reads config.xml from the project folder and copies each recognised setting into the named
	 * store with the type its key expects. Unknown names are skipped. If a name appears twice, the
	 * later element overwrites the earlier value in the editor.
	 */
	private void convertConfig() {
		File f = new File(LOCAL_PROJECT_DIR + CONFIG_FILE_NAME);
		if (!f.exists()) {
			Log.d(TAG, "Config file not exist");
			return;
		}

		Document doc;
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			doc = dBuilder.parse(f);
			doc.getDocumentElement().normalize();

			// getElementsByTagName finds config elements at any depth, in document order.
			NodeList nList = doc.getElementsByTagName("config");
			SharedPreferences.Editor editor = mContext.getSharedPreferences(PREF_NAME, PRIVATE_MODE).edit();
			for (int i = 0; i < nList.getLength(); i++) {
				Element e = (Element) nList.item(i);
				String name = e.getAttribute("name");
				// The text content is taken as is, including any surrounding whitespace.
				// parseBoolean gives true only for "true" in any letter case and false for
				// everything else. parseInt and parseLong throw on text such as " 5 ", and that
				// exception jumps to the catch before commit, so no value from the file is saved.
				// The member type is stored in lower case.
				if (name.equals(PREF_DEBUG))
					editor.putBoolean(PREF_DEBUG, Boolean.parseBoolean(e.getTextContent()));
				else if (name.equals(PREF_SHOP_CODE))
					editor.putString(PREF_SHOP_CODE, e.getTextContent());
				else if (name.equals(PREF_DEVICE_PASSWORD))
					editor.putString(PREF_DEVICE_PASSWORD, e.getTextContent());
				else if (name.equals(PREF_MANAGER_PASSWORD))
					editor.putString(PREF_MANAGER_PASSWORD, e.getTextContent());
				else if (name.equals(PREF_WEB_SERVICE_NAMESPACE))
					editor.putString(PREF_WEB_SERVICE_NAMESPACE, e.getTextContent());
				else if (name.equals(PREF_WEB_SERVICE_URL))
					editor.putString(PREF_WEB_SERVICE_URL, e.getTextContent());
				else if (name.equals(PREF_WEB_SERVICE_NAMESPACE2))
					editor.putString(PREF_WEB_SERVICE_NAMESPACE2, e.getTextContent());
				else if (name.equals(PREF_WEB_SERVICE_URL2))
					editor.putString(PREF_WEB_SERVICE_URL2, e.getTextContent());
				else if (name.equals(PREF_SERVER_DOWNLOAD_URL))
					editor.putString(PREF_SERVER_DOWNLOAD_URL, e.getTextContent());
				else if (name.equals(PREF_SERVER_DOWNLOAD_FOLDER))
					editor.putString(PREF_SERVER_DOWNLOAD_FOLDER, e.getTextContent());
				else if (name.equals(PREF_SCHEDULE_UPDATE_ENABLE))
					editor.putBoolean(PREF_SCHEDULE_UPDATE_ENABLE, Boolean.parseBoolean(e.getTextContent()));
				else if (name.equals(PREF_SCHEDULE_UPDATE_TIME))
					editor.putString(PREF_SCHEDULE_UPDATE_TIME, e.getTextContent());
				else if (name.equals(PREF_MASS_SCHEDULE_UPDATE_ENABLE))
					editor.putBoolean(PREF_MASS_SCHEDULE_UPDATE_ENABLE, Boolean.parseBoolean(e.getTextContent()));
				else if (name.equals(PREF_ADVERT_ENABLE))
					editor.putBoolean(PREF_ADVERT_ENABLE, Boolean.parseBoolean(e.getTextContent()));
				else if (name.equals(PREF_MASS_SCHEDULE_UPDATE_DAY_OF_WEEK))
					editor.putInt(PREF_MASS_SCHEDULE_UPDATE_DAY_OF_WEEK, Integer.parseInt(e.getTextContent()));
				else if (name.equals(PREF_SCREEN_BRIGHTNESS))
					editor.putInt(PREF_SCREEN_BRIGHTNESS, Integer.parseInt(e.getTextContent()));
				else if (name.equals(PREF_SPECIAL_OFFER_FILTER))
					editor.putString(PREF_SPECIAL_OFFER_FILTER, e.getTextContent());
				else if (name.equals(PREF_SURVEY_URL))
					editor.putString(PREF_SURVEY_URL, e.getTextContent());
				else if (name.equals(PREF_QR_CODE_URL))
					editor.putString(PREF_QR_CODE_URL, e.getTextContent());
				else if (name.equals(PREF_MAX_QTY_PER_ORDER_FILTER))
					editor.putString(PREF_MAX_QTY_PER_ORDER_FILTER, e.getTextContent());
				else if (name.equals(PREF_MQTT_BROKER_URL))
					editor.putString(PREF_MQTT_BROKER_URL, e.getTextContent());
				else if (name.equals(PREF_SCHEDULE_PING_INTERVAL))
					editor.putLong(PREF_SCHEDULE_PING_INTERVAL, Long.parseLong(e.getTextContent()));
				else if (name.equals(PREF_MAX_AMOUNT_PER_HEAD_PER_ORDER))
					editor.putInt(PREF_MAX_AMOUNT_PER_HEAD_PER_ORDER, Integer.parseInt(e.getTextContent()));
				else if (name.equals(PREF_SHOW_CALL_OF_SERVICE))
					editor.putBoolean(PREF_SHOW_CALL_OF_SERVICE, Boolean.parseBoolean(e.getTextContent()));

				else if (name.equals(PREF_SHOW_SURVEY))
					editor.putBoolean(PREF_SHOW_SURVEY, Boolean.parseBoolean(e.getTextContent()));

				else if (name.equals(PREF_SPLIT_CATEGORY))
					editor.putBoolean(PREF_SPLIT_CATEGORY, Boolean.parseBoolean(e.getTextContent()));

				else if (name.equals(PREF_SHOW_LOAD_PREORDER))
					editor.putBoolean(PREF_SHOW_LOAD_PREORDER, Boolean.parseBoolean(e.getTextContent()));

				else if (name.equals(PREF_SHOW_PROMOTION))
					editor.putBoolean(PREF_SHOW_PROMOTION, Boolean.parseBoolean(e.getTextContent()));

				else if (name.equals(PREF_KEEP_SCREEN_ON))
					editor.putBoolean(PREF_KEEP_SCREEN_ON, Boolean.parseBoolean(e.getTextContent()));

				else if (name.equals(PREF_SHOW_ZERO_PRICE))
					editor.putBoolean(PREF_SHOW_ZERO_PRICE, Boolean.parseBoolean(e.getTextContent()));
				else if (name.equals(PREF_MAX_BUFFET_QTY_PER_HEAD_PER_ORDER))
					editor.putInt(PREF_MAX_BUFFET_QTY_PER_HEAD_PER_ORDER, Integer.parseInt(e.getTextContent()));
				else if (name.equals(PREF_MEMBER_TYPE))
                    editor.putString(PREF_MEMBER_TYPE, e.getTextContent().toLowerCase());
				else if (name.equals(PREF_SHOW_MEMBER))
					editor.putBoolean(PREF_SHOW_MEMBER, Boolean.parseBoolean(e.getTextContent()));
				else if (name.equals(PREF_IDLE_TIME_SECOND))
					editor.putInt(PREF_IDLE_TIME_SECOND, Integer.parseInt(e.getTextContent()));
				else if (name.equals(PREF_SCHEDULE_REBOOT_TIME))
					editor.putString(PREF_SCHEDULE_REBOOT_TIME, e.getTextContent());
				else if (name.equals(PREF_MAX_TOTAL_QTY_PER_ORDER))
					editor.putInt(PREF_MAX_TOTAL_QTY_PER_ORDER, Integer.parseInt(e.getTextContent()));
				else if (name.equals(PREF_PNP_SOUP_LIST))
					editor.putString(PREF_PNP_SOUP_LIST, e.getTextContent());
				else if (name.equals(PREF_SHOW_POP_UP))
					editor.putBoolean(PREF_SHOW_POP_UP, Boolean.parseBoolean(e.getTextContent()));
			}
			// commit writes synchronously, so the imported values are on disk before the helper
			// below is initialised.
			editor.commit();

			// Reached only when parsing and commit finished without an exception; a missing file
			// or any failure above skips it.
			CallServiceHelper.instance.init();
		} catch (Exception e) {
			// Logs only the exception's string form; the store keeps whatever it held before this
			// call.
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Reads config-ip.json, shaped as {"configs":{"config":[{"name":...,"content":...}]}}, and
	 * copies only the web service namespace and URL, survey URL, QR code URL and MQTT broker URL
	 * keys into the named store.
	 */
	private void convertConfigIP() {
		File f = new File(LOCAL_PROJECT_DIR + IP_CONFIG_FILE_NAME);
		if (!f.exists()) {
			Log.d(TAG, "IP Config file not exist");
			return;
		}

		try {
			FileInputStream stream = new FileInputStream(f);
			String jsonStr = null;
			try {
				FileChannel fc = stream.getChannel();
				// Maps the whole file read-only, from byte 0 for the channel's full size, so the
				// entire text is decoded in one step.
				MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
				// Decodes with the platform default charset, which on Android is UTF-8.
				jsonStr = Charset.defaultCharset().decode(bb).toString();
			}
			finally {
				// Closing the stream in finally releases the file even when mapping or decoding
				// throws. A mapped buffer stays valid after its channel is closed.
				stream.close();
			}

			// getJSONObject, getJSONArray and getString throw JSONException when a key is missing.
			// The catch then runs before commit, so nothing from the file is stored.
			JSONObject obj = new JSONObject(jsonStr);
			JSONObject jsonConfigs = obj.getJSONObject("configs");
			JSONArray nList = jsonConfigs.getJSONArray("config");
			SharedPreferences.Editor editor = mContext.getSharedPreferences(PREF_NAME, PRIVATE_MODE).edit();
			for (int i = 0; i < nList.length(); i++) {
				JSONObject e = nList.getJSONObject(i);
				String name = e.getString("name");
				if (name.equals(PREF_WEB_SERVICE_NAMESPACE))
					editor.putString(PREF_WEB_SERVICE_NAMESPACE, e.getString("content"));
				else if (name.equals(PREF_WEB_SERVICE_URL))
					editor.putString(PREF_WEB_SERVICE_URL, e.getString("content"));
				else if (name.equals(PREF_WEB_SERVICE_NAMESPACE2))
					editor.putString(PREF_WEB_SERVICE_NAMESPACE2, e.getString("content"));
				else if (name.equals(PREF_WEB_SERVICE_URL2))
					editor.putString(PREF_WEB_SERVICE_URL2, e.getString("content"));
				else if (name.equals(PREF_SURVEY_URL))
					editor.putString(PREF_SURVEY_URL, e.getString("content"));
				else if (name.equals(PREF_QR_CODE_URL))
					editor.putString(PREF_QR_CODE_URL, e.getString("content"));
				else if (name.equals(PREF_MQTT_BROKER_URL))
					editor.putString(PREF_MQTT_BROKER_URL, e.getString("content"));
			}
			// Saves all accepted entries together; a failure in any earlier entry means none of
			// them are saved.
			editor.commit();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Expects newInstance to have run so that mContext is set. Importing first matters, because
	 * the reads below then see the values just taken from config.xml.
	 */
	public void InitConfig() {
		convertConfig();

		Resources res = mContext.getResources();
		SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
		SharedPreferences defPref = PreferenceManager.getDefaultSharedPreferences(mContext);

		SharedPreferences.Editor editor = pref.edit();

		// Read after convertConfig, so a brightness set in config.xml takes effect on this start;
		// otherwise the stored or default value of 140 is used.
		int brightness = pref.getInt(GoMenuConfig.PREF_SCREEN_BRIGHTNESS, GoMenuConfig.DEF_SCREEN_BRIGHTNESS);
		ContentResolver cResolver = mContext.getContentResolver();
		// Changes the device-wide brightness setting, which requires the app to hold permission to
		// write system settings.
		Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS, brightness);

		// Reset on every start, whatever was stored before: the reminder flag is set to true and
		// the survey flag to false.
		editor.putBoolean(PREF_SPECIAL_OFFER_REMIND, true);
		editor.putBoolean(PREF_SURVEY_SUBMITTED, false);

		// Overrides any download folder imported from config.xml with the value from the default
		// preference screen, or with the resource default when that screen has none.
		editor.putString(PREF_SERVER_DOWNLOAD_FOLDER, defPref.getString(res.getString(R.string.pref_serverDownloadFolder), res.getString(R.string.def_serverDownloadFolder)));

		// In demo mode the device password is forced to "0", the same as DEF_DEVICE_PASSWORD,
		// whatever was imported.
		if (defPref.getBoolean(mContext.getString(R.string.pref_demo), false)) {
			editor.putString(PREF_DEVICE_PASSWORD, "0");
		}

		// apply saves asynchronously. The values are already visible to readers of this store in
		// the same process.
		editor.apply();

		// For this one flavor, both the disk and memory image caches are cleared on each start, so
		// images are loaded again from their source.
		if (BuildConfig.FLAVOR_product.matches("moumouclub")) {
			ImageLoader.getInstance().clearDiskCache();
			ImageLoader.getInstance().clearMemoryCache();
		}

		// Only when Utils reports the device as rooted does this call
		// Utils.setCombinedBarVisibility with false.
		if (Utils.isRooted()) {
			Utils.setCombinedBarVisibility(mContext, false);
		}
	}
}
