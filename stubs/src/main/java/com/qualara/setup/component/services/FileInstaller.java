// Stand-in for the platform's FileInstaller: copies every entry of an InputStreamManager into the
// claimed directory and records the installed entries per plug-in id in
// <parent>/.installed/<claimed directory>.<plug-in id>, so that uninstall removes them again.
package com.qualara.setup.component.services;

import com.qualara.util.diraccess.InputStreamManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class FileInstaller
{
	private static final Logger c_logger = Logger.getLogger(FileInstaller.class);

	private final File directory;

	public FileInstaller(File directory)
	{
		this.directory = directory.getAbsoluteFile();
	}

	public boolean install(InputStreamManager inputStreamManager, String pluginID)
	{
		List<String> installed = new ArrayList<String>();
		try {
			for (String entry : inputStreamManager.getEntries()) {
				// read the whole entry first, so that installing a folder onto itself keeps its bytes
				byte[] bytes = read(inputStreamManager.getInputStream(entry));
				File target = new File(directory, entry);
				target.getParentFile().mkdirs();
				Files.write(target.toPath(), bytes);
				installed.add(entry);
			}
			File record = record(pluginID);
			record.getParentFile().mkdirs();
			Files.write(record.toPath(), installed, StandardCharsets.UTF_8);
			return true;
		}
		catch (IOException e) {
			c_logger.error("Install of " + pluginID + " into " + directory + " failed", e);
			return false;
		}
	}

	public void uninstall(String pluginID) throws IOException
	{
		File record = record(pluginID);
		if (!record.isFile()) {
			throw new FileNotFoundException("Nothing is installed for " + pluginID + " in " + directory);
		}
		for (String entry : Files.readAllLines(record.toPath(), StandardCharsets.UTF_8)) {
			File file = new File(directory, entry);
			Files.deleteIfExists(file.toPath());
			// drop the folders the entry leaves empty, up to and including the claimed directory
			for (File dir = file.getParentFile(); dir != null && !dir.equals(directory.getParentFile()); dir = dir.getParentFile()) {
				String[] left = dir.list();
				if (left == null || left.length > 0 || !dir.delete()) {
					break;
				}
			}
		}
		Files.delete(record.toPath());
		record.getParentFile().delete(); // only when no other record is left
	}

	private File record(String pluginID)
	{
		return new File(new File(directory.getParentFile(), ".installed"), directory.getName() + "." + pluginID);
	}

	private static byte[] read(InputStream in) throws IOException
	{
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			return out.toByteArray();
		}
		finally {
			in.close();
		}
	}
}
