package dev.shark.dvpn;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.sharkvpnpro.org";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "4.76-ps";

  public static final int VERSION_CODE = 8;

}
