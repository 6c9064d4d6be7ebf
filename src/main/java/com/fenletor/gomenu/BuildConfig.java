package com.fenletor.gomenu;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.fenletor.gomenu";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "goMenuUCRGKK";
  public static final int VERSION_CODE = 177;
  public static final String VERSION_NAME = "1.8.32-UCR-GKK";
  public static final String FLAVOR_product = "goMenuUCR";
  public static final int menuOrientation = 0;
  public static final String defaultIp = ".51";
  public static final String defaultLang = "CN";
  public static final String autoLogin = "-1";
  public static final String popUpName = "popup";
  public static final String advertFilename = "promotion";
  public static final boolean skipLogin = false;
  public static final boolean categoryImage = false;
  public static final boolean showBadge = true;
  public static final boolean showOrderPrice = false;
  public static final boolean showTotalPrice = false;
  public static final boolean kioskLayout = false;
  public static final boolean splitCategory = false;
  public static final int layout = 2;
  public static final int mode = 1;
  public static final boolean comboOnePerItem = true;
  public static final boolean hasBuffet = true;
  public static final boolean hasBuffetAddonFile = false;
  public static final boolean appetiserDialog = true;
  public static final boolean enlargeImage = false;
  public static final boolean rare = false;
  public static final boolean waitCart = false;
  public static final boolean rarePreOrder = false;
  public static final boolean japaneseAvailable = true;
  public static final boolean initSoundPlayer = false;
  public static final boolean ethernetPossible = false;
  public static final boolean initBuffetImage = false;
  public static final String FLAVOR_brand = "GKK";
}
