package cn.selrilia.android.reslib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.selrilia.android.reslib";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Mainer";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "0.0.4";
}
