package com.garvatix.ifx;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evveto.whitelabel.forex";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "forexcom";
  public static final int VERSION_CODE = 21635;
  public static final String VERSION_NAME = "@string/version";
}
