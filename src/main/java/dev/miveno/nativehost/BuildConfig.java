package dev.miveno.nativehost;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "dev.miveno.nativehost";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 25;
  public static final String VERSION_NAME = "0.20-full";
  public static final String NATIVE_ENGINE_PROFILE = "guest-eh-epoch-v1";
  public static final boolean BUNDLED_GAME_DATA = true;
  public static final String NATIVE_AOT_TARGET = "aarch64-linux-android";
}
