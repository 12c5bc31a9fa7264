package tech.bellevo.syncwave;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "tech.bellevo.syncwave";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "phone";
  public static final int VERSION_CODE = 53;
  public static final String VERSION_NAME = "1.0";
  public static final String PLATFORM = "phone";
  public static final boolean YTDL = true;
}
