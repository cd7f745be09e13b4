package vg.angels.affizongenerator;

/**
 * APP ID: vg.angels.affizongenerator
 */

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "vg.angels.affizongenerator";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "1.2.1";
}
