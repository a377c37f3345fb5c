/*
 * Holds the request code shared by sync intents across the app.
 */
package info.zenrator.zenrator;

public class AppConstants {
    public static final int INTENT_SYNC = 11;
}
