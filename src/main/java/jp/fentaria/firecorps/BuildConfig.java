package jp.fentaria.firecorps;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.fentaria.firecorps";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1096;
  public static final String VERSION_NAME = "4.60";
}
