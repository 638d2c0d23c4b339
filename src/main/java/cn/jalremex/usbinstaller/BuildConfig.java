package cn.jalremex.usbinstaller;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.jalremex.usbinstaller";
  public static final String BUILD_TYPE = "release";
  public static final String TV_HASH = "d018e38cca789e8d497a10d359ac8cb5c963de32c7879d41f93e857b29c6b0d8";
  public static final String TV_CERT = "a81355b3e8c0ff646ddbf903ab983fc5800008f37ed738bdf34ca95b6035e29d";
  public static final long TV_CODE = 21L;
  public static final String TV_VERSION = "0.14.0";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "0.3.4";
}
