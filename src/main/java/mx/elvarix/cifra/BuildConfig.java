package mx.elvarix.cifra;

/** Constantes de compilación. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "mx.elvarix.cifra";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.6.7";
    public static final int VERSION_CODE = 10607;
}
