/*
 * Stand-in for the platform's HtmlcInstance: one "htmlc" render output, a zip holding index.html
 * and the files (images) it names. getReplacedHtml answers index.html with every quoted reference
 * to another entry turned into prefix + entry + suffix, so the browser fetches the parts back
 * through RetrieveHtmlcPart; getPart answers one entry by its part id (the path info).
 */
package com.qualara.er.htmlc;

import com.qualara.configsys.contenttype.ContentTypesServiceFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class HtmlcInstance {

	private static final String INDEX = "index.html";

	private final Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();

	public HtmlcInstance(InputStream in) throws IOException {
		ZipInputStream zip = new ZipInputStream(in);
		ZipEntry entry;
		while ((entry = zip.getNextEntry()) != null) {
			if (entry.isDirectory())
				continue;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = zip.read(buffer)) > 0)
				bytes.write(buffer, 0, n);
			parts.put(entry.getName(), bytes.toByteArray());
		}
		if (!parts.containsKey(INDEX))
			throw new IOException("htmlc content has no " + INDEX);
	}

	public InputStream getReplacedHtml(String prefix, String suffix) throws IOException {
		String html = new String(parts.get(INDEX), StandardCharsets.UTF_8);
		for (String name : parts.keySet()) {
			if (!name.equals(INDEX))
				html = html.replace("\"" + name + "\"", "\"" + prefix + name + suffix + "\"");
		}
		return new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8));
	}

	/** The entry named by a part id such as "/logo.png" (the leading slash is dropped), or null. */
	public InputStream getPart(String partId) throws IOException {
		byte[] bytes = parts.get(name(partId));
		return bytes == null ? null : new ByteArrayInputStream(bytes);
	}

	public String getExtension(String partId) throws IOException {
		String name = name(partId);
		int dot = name.lastIndexOf('.');
		return dot < 0 || dot < name.lastIndexOf('/') ? "" : name.substring(dot + 1);
	}

	/** The mime type of an extension from the content types map; text types carry the charset when given. */
	public String getMimeType(String extension, String charset) throws IOException {
		String mime = "application/octet-stream";
		try {
			List types = ContentTypesServiceFactory.getLocalInstance().getMimetypesForExtension("." + extension);
			if (!types.isEmpty())
				mime = types.get(0).toString();
		}
		catch (Exception e) {
			// no content types map: the generic type stays
		}
		if (mime.startsWith("text/") && charset != null && charset.length() > 0)
			mime = mime + ";charset=" + charset;
		return mime;
	}

	private static String name(String partId) {
		return partId.startsWith("/") ? partId.substring(1) : partId;
	}
}
