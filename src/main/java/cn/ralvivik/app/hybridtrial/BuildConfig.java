package cn.ralvivik.app.hybridtrial;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.ralvivik.app.preview";
  public static final String VERSION_NAME = "1.0.1-preview.6";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1000012;
  public static final long MIN_RESOURCE_SEQUENCE = 14;
  public static final String UPDATE_APPLICATION_ID = "cn.ralvivik.app.preview";
  public static final String UPDATE_CHANNEL = "preview";
  public static final String UPDATE_PREFIX = "/downloads/android/resources/preview/";
  public static final String DOWNLOAD_PAGE = "/android/preview/";
}
