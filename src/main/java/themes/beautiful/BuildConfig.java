package themes.beautiful;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "themes.beautiful.neon.fountain.light";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "neonfountainlight";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "1.3.0";
}
