/*
 * Stand-in for the zero CLI's zero.cli.tasks.Messages: the CLI's message texts.
 */
package zero.cli.tasks;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("zero.cli.tasks.messages");

    public static String getString(String key, Object[] args) {
        try {
            return MessageFormat.format(RESOURCE_BUNDLE.getString(key), args);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
