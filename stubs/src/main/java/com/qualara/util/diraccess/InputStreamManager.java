// Stand-in for the platform's InputStreamManager: the entries of a folder (relative paths with "/",
// files only, sorted) and a stream for each.
package com.qualara.util.diraccess;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InputStreamManager
{
	private final File folder;

	public InputStreamManager(File folder)
	{
		this.folder = folder;
	}

	public List<String> getEntries()
	{
		List<String> entries = new ArrayList<String>();
		collect(folder, "", entries);
		Collections.sort(entries);
		return entries;
	}

	public InputStream getInputStream(String entry) throws IOException
	{
		return new FileInputStream(new File(folder, entry));
	}

	private static void collect(File dir, String prefix, List<String> entries)
	{
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				collect(child, prefix + child.getName() + "/", entries);
			}
			else {
				entries.add(prefix + child.getName());
			}
		}
	}
}
