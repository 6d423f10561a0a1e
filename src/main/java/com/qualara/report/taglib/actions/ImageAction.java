/*
 * Serves an image bundled in the images folder under the component directory. doProcess resolves
 * the "file" parameter inside that folder and answers 404 for anything whose canonical path leaves
 * it. getBinaryStream reads the file into one buffer and sends it with its length and a public
 * 60-second cache header.
 */
package com.qualara.report.taglib.actions;

import com.qualara.er.ERConstants;
import com.qualara.report.taglib.util.ReportingTagUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Class to return an image included with the application.
 */
public class ImageAction extends BaseAction implements ERConstants {

	static final String COPYRIGHT = "Copyright SPSS Inc. 2006";

	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// The parameter is appended as given, and a null becomes the text "null". The isInside
		// check below resolves any ".." segments.
		File file = new File(ReportingTagUtil.getInstance().getComponentDirectory(), "/images/"+request.getParameter("file"));
		// only a file inside the images folder is served
		if (!isInside(new File(ReportingTagUtil.getInstance().getComponentDirectory(), "/images"), file)) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		getBinaryStream(file, response, request);
	}

	private void getBinaryStream(File file, HttpServletResponse response, HttpServletRequest request) throws IOException
	{
		InputStream is = null;
		int m_length = 0;
		int bytesRead = 0;
		try {
			is = new FileInputStream(file);
			byte[] m_bytes = new byte[(int)file.length()];
			bytesRead = is.read(m_bytes);
			m_length = bytesRead;

			response.setContentLength(m_length);
			response.setHeader("Cache-Control", "public, max-age=60");
			// The content type is image/gif for every file, whatever its extension.
			String type = "image/gif";
			response.setContentType(type);
			response.getOutputStream().write(m_bytes, 0, m_length);
		} catch (IOException ex) {
            // A missing or unreadable file becomes a 500 with the exception message.
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
			return;
		} finally {
			if (is != null) {
				is.close();
				is = null;
			}
		}
	}
}
