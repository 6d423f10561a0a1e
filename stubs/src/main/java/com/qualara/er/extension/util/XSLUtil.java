/*
 * Stand-in for the platform's XSLUtil: helpers for the prompt pages. The localized date, time
 * and timestamp patterns of a locale (java.text short date with a four-digit year, medium time,
 * both joined for a timestamp), which ActionHelper also uses to convert values, and the test for
 * a cascading variable group by its xsi:type.
 */
package com.qualara.er.extension.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class XSLUtil {

	public XSLUtil() {
	}

	/** A locale from its toString() form, e.g. "en_US"; the default locale for null or empty. */
	public static Locale toLocale(String locale) {
		if (locale == null || locale.length() == 0)
			return Locale.getDefault();
		String[] parts = locale.split("_", 3);
		return parts.length == 1 ? new Locale(parts[0]) : parts.length == 2 ? new Locale(parts[0], parts[1]) : new Locale(parts[0], parts[1], parts[2]);
	}

	private static String pattern(DateFormat format) {
		// java.text may put no-break spaces into patterns; users type plain ones
		return ((SimpleDateFormat) format).toPattern().replace('\u202f', ' ').replace('\u00a0', ' ');
	}

	public String getLocalizedDateFormat(String locale) {
		return pattern(DateFormat.getDateInstance(DateFormat.SHORT, toLocale(locale))).replaceAll("y+", "yyyy");
	}

	public String getLocalizedTimeFormat(String locale) {
		return pattern(DateFormat.getTimeInstance(DateFormat.MEDIUM, toLocale(locale)));
	}

	public String getLocalizedTimeStampFormat(String locale) {
		return getLocalizedDateFormat(locale) + " " + getLocalizedTimeFormat(locale);
	}

	/** True for the xsi:type of a cascading group, with or without a namespace prefix. */
	public boolean isCascadingVariableGroup(String xsiType) {
		return xsiType != null && (xsiType.equals("CascadingVariableGroup") || xsiType.endsWith(":CascadingVariableGroup"));
	}
}
