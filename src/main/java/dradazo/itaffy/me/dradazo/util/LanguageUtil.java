/*
 * Looks up a text in the chosen language (LanguageManager.currentLangMap), then in the default
 * language, else gives the key itself.
 */
package dradazo.itaffy.me.dradazo.util;

import app.language.LanguageManager;

import java.util.Map;

public class LanguageUtil {

    public static String translate(String key) {
        Map<String, String> current = LanguageManager.currentLangMap;
        if (current != null && current.containsKey(key)) {
            return current.get(key);
        }
        Map<String, String> defaults = LanguageManager.defaultLangMap;
        if (defaults != null && defaults.containsKey(key)) {
            return defaults.get(key);
        }
        return key;
    }

    // The translated text used as a String.format pattern.
    public static String translateFormat(String key, Object... args) {
        return String.format(translate(key), args);
    }
}
