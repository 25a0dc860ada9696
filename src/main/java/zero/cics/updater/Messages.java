/*
 * Looks up updater message texts by key in a bundle loaded once when the class initialises.
 */
package zero.cics.updater;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The message texts of the updater.
 */
public class Messages {
	private static final String BUNDLE_NAME = "zero.cics.updater.messages";

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key comes back marked rather than throwing, so key x gives !x!.
			return '!' + key + '!';
		}
	}
}
