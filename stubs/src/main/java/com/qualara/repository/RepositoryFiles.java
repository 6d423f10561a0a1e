// Stand-in helper for the platform's content repository (not a platform class): maps repository
// paths and ids to the files under <qualara.data.dir>/repository, shared by the stand-in services.
package com.qualara.repository;

import com.qualara.configsys.contenttype.ContentTypesServiceFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class RepositoryFiles
{
	private RepositoryFiles()
	{
	}

	/** The repository folder, <qualara.data.dir>/repository. */
	public static File root()
	{
		return new File(System.getProperty("qualara.data.dir", "stubs/data"), "repository");
	}

	/** The id of a repository path: the lower case MD5 hex of the path (which starts with "/"). */
	public static String idOf(String path)
	{
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(path.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		}
		catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The path of the stored file with this id, or null if none. */
	public static String pathOfId(String id)
	{
		if (id == null) {
			return null;
		}
		for (String path : paths()) {
			if (idOf(path).equalsIgnoreCase(id)) {
				return path;
			}
		}
		return null;
	}

	/** The repository paths of all stored files, in name order. */
	public static List<String> paths()
	{
		List<String> paths = new ArrayList<String>();
		collect(root(), "", paths);
		return paths;
	}

	private static void collect(File dir, String prefix, List<String> paths)
	{
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		Arrays.sort(children);
		for (File child : children) {
			String path = prefix + "/" + child.getName();
			if (child.isDirectory()) {
				collect(child, path, paths);
			}
			else {
				paths.add(path);
			}
		}
	}

	/** The stored file at this path, or null if missing. */
	public static File fileOf(String path)
	{
		if (path == null) {
			return null;
		}
		String relative = path.startsWith("/") ? path.substring(1) : path;
		if (relative.isEmpty() || relative.contains("..")) {
			return null;
		}
		File file = new File(root(), relative);
		return file.isFile() ? file : null;
	}

	/** The path named by spsscr:///path or spsscr://x?id=ID (the fragment is ignored), or null. */
	public static String pathOfUri(String uri)
	{
		URI parsed;
		try {
			parsed = new URI(uri.replace(" ", "%20"));
		}
		catch (URISyntaxException e) {
			return null;
		}
		String query = parsed.getQuery();
		if (query != null && query.contains("id=")) {
			int start = query.indexOf("id=") + 3;
			int end = query.indexOf('&', start);
			return pathOfId(query.substring(start, end < 0 ? query.length() : end));
		}
		return parsed.getPath();
	}

	/** The mime type of a path from the content types map, by its last extension; null if none. */
	public static String mimeTypeOf(String path)
	{
		int dot = path.lastIndexOf('.');
		if (dot < 0 || dot < path.lastIndexOf('/')) {
			return null;
		}
		try {
			List types = ContentTypesServiceFactory.getLocalInstance().getMimetypesForExtension(path.substring(dot));
			return types == null || types.isEmpty() ? null : types.get(0).toString();
		}
		catch (Exception e) {
			return null;
		}
	}

	/** Stores bytes at this repository path, creating its folders. */
	public static void store(String path, byte[] bytes) throws IOException
	{
		String relative = path.startsWith("/") ? path.substring(1) : path;
		File file = new File(root(), relative);
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(bytes);
		}
		finally {
			out.close();
		}
	}
}
