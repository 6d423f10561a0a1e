// Stand-in for the platform's ContentTypesServiceFactory: builds a ContentTypesService from the
// class-path map com/qualara/configsys/contenttype/contentTypes.properties (".ext=mime", in file
// order, so the first extension listed for a mime type comes first).
package com.qualara.configsys.contenttype;

import com.qualara.configsys.ConfigException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class ContentTypesServiceFactory {

	static final String MAP = "com/qualara/configsys/contenttype/contentTypes.properties";

	public static ContentTypesService getLocalInstance() throws ConfigException {
		InputStream in = ContentTypesServiceFactory.class.getClassLoader().getResourceAsStream(MAP);
		if (in == null)
			throw new ConfigException("Content types map not found: " + MAP, null);
		Map<String, String> map = new LinkedHashMap<String, String>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					int eq = line.indexOf('=');
					if (line.length() == 0 || line.startsWith("#") || eq < 0)
						continue;
					map.put(line.substring(0, eq).trim().toLowerCase(Locale.ENGLISH), line.substring(eq + 1).trim());
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			throw new ConfigException("Content types map not readable: " + MAP, e);
		}
		return new ContentTypesService(map);
	}
}
