package kr.co.tordevex.myphonecctv;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "kr.co.tordevex.myphonecctv";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "armv7a_v8a";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.0";
}
