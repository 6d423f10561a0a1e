// Stand-in for the platform's ContentTypesService: maps file extensions (with their leading
// dot) to mime types and back, over the map that ContentTypesServiceFactory loads.
package com.qualara.configsys.contenttype;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ContentTypesService implements Serializable {

	private final Map<String, String> mimeByExtension;

	ContentTypesService(Map<String, String> mimeByExtension) {
		this.mimeByExtension = mimeByExtension;
	}

	public List getMimetypesForExtension(String extension) {
		List<String> result = new ArrayList<String>();
		String mime = extension == null ? null : mimeByExtension.get(extension.toLowerCase(Locale.ENGLISH));
		if (mime != null)
			result.add(mime);
		return result;
	}

	public String[] getExtensions(String mimeType) {
		List<String> result = new ArrayList<String>();
		for (Map.Entry<String, String> e : mimeByExtension.entrySet()) {
			if (e.getValue().equalsIgnoreCase(mimeType))
				result.add(e.getKey());
		}
		return result.toArray(new String[result.size()]);
	}
}
