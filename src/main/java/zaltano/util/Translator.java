package zaltano.util;

import java.util.Map;

import dradazo.itaffy.me.dradazo.util.LanguageUtil;

/**
 * Translation for the camera screens: the current language table, then the default one, both set
 * by IPCMainActivity; without them, or when both lack the key, LanguageUtil.translate.
 */
public class Translator {
	public static Map<String, String> translations;
	public static Map<String, String> defaultTranslations;

	public static String translate(String key) {
		Map<String, String> current = translations, fallback = defaultTranslations;
		if (current != null && current.get(key) != null) {
			return current.get(key);
		}
		if (fallback != null && fallback.get(key) != null) {
			return fallback.get(key);
		}
		return LanguageUtil.translate(key);
	}
}
