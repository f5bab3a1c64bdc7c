package ch.gardatra.mobile.admiamobileterminal;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ch.gardatra.mobile";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "24.0.1.0001";
    public static final int VERSION_CODE = 24010001;
}
