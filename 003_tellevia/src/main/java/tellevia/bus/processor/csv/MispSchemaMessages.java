/*
 * Looks up message text by key in the misp_schema_messages resource bundle, which is loaded once
 * with the default locale when the class initializes.
 */
package tellevia.bus.processor.csv;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * MispSchemaに関するメッセージの文言を取得するクラス
 */

public class MispSchemaMessages {
    private static final String BUNDLE_NAME = "tellevia.bus.processor.csv.misp_schema_messages";

    private static final ResourceBundle RESOURCE_BUNDLE =
        ResourceBundle.getBundle(BUNDLE_NAME);

    /**
     * @param key
     */
    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // A missing key gives the key between exclamation marks instead of an exception.
            return '!' + key + '!';
        }
    }
}
