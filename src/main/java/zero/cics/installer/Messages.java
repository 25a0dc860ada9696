/*
 * Looks up installer message texts by key in a bundle loaded once when the class initialises, and
 * fills placeholders in them with MessageFormat.
 */
package zero.cics.installer;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The message texts of the installer.
 */
public class Messages {
    private static final String BUNDLE_NAME = "zero.installer.messages";

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }

    public static String getString(String key, Object arg) {
        // A missing key formats its marked form instead, so key x gives !x! unchanged.
        return MessageFormat.format(getString(key), arg);
    }
}
