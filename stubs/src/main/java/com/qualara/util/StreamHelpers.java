// Stand-in for the platform's StreamHelpers: copies a stream into another.
package com.qualara.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamHelpers {

	public static void copy(OutputStream out, InputStream in) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1)
			out.write(buffer, 0, n);
		out.flush();
	}
}
