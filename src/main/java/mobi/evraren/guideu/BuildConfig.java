package mobi.evraren.guideu;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "lab.mobi.guideu.ivanofrankivsk";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "ivanofrankivsk";
    public static final int VERSION_CODE = 5;
    public static final String VERSION_NAME = "2015.04.28.002";
}
