package com.fenrenia.stixel;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.fenrenia.stixel";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String FLAVOR = "";
    public static final String CONTENT_PROVIDER_AUTHORITY = BuildConfig.APPLICATION_ID + ".stickercontentprovider";
    public static final String FILE_PROVIDER_AUTHORITY = BuildConfig.APPLICATION_ID + ".fileprovider";
    public static final int VERSION_CODE = 4;
    public static final String VERSION_NAME = "1.6.3";
}
