/*
 * Exposes the generated build's debug flag under an app-level name.
 */
package mobi.evraren.guideu;

public class Config {
    public static final boolean DEBUG = BuildConfig.DEBUG;
}
