// Stand-in for the platform's ResourceManager: looks keys up in resource bundles named with dots
// or slashes and formats them with MessageFormat. A missing bundle or key, or a null key, gives
// the key itself (an empty string for null) instead of an exception.
package com.qualara.er.extension.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ResourceManager {

	private static final ResourceManager INSTANCE = new ResourceManager();

	public static ResourceManager getInstance() {
		return INSTANCE;
	}

	/** The raw text of the key, for the config templates (the boolean asks for no formatting). */
	public String getProperty(String key, String bundleName, Locale locale, boolean format) {
		String text = lookup(key, bundleName, locale);
		return format ? format(text, new Object[0], locale) : text;
	}

	/** The text of the key formatted with the arguments. */
	public String getProperty(String key, String bundleName, Locale locale, Object[] args) {
		String text = lookup(key, bundleName, locale);
		return args == null ? text : format(text, args, locale);
	}

	private static String lookup(String key, String bundleName, Locale locale) {
		if (key == null)
			return "";
		try {
			ResourceBundle bundle = ResourceBundle.getBundle(bundleName.replace('/', '.'),
					locale == null ? Locale.getDefault() : locale);
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	private static String format(String text, Object[] args, Locale locale) {
		try {
			return new MessageFormat(text, locale == null ? Locale.getDefault() : locale).format(args);
		} catch (IllegalArgumentException e) {
			return text;
		}
	}
}
