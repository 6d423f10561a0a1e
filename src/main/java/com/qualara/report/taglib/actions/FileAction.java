/*
 * Streams a file named by the "path" parameter, using the content type given in the "mime"
 * parameter. A missing or empty parameter gets a 400, as does a file that does not exist or lies
 * outside RenderReportAction's pdfcache, imgcache and filecache working folders. An accepted file
 * is copied to the response with its length and a public 60-second cache header. A copy failure is
 * logged and answered with 500 if the response is not yet committed.
 */
package com.qualara.report.taglib.actions;

import com.qualara.er.util.ERLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Class to return a file based on the given path and mime type
 */
public class FileAction extends BaseAction {

	static final String COPYRIGHT = "Copyright SPSS Inc. 2007";

    private static ERLogger c_erLogger = new ERLogger(FileAction.class.getName());
	
    public static final String PATH = "path";
    public static final String MIME = "mime";
    
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String path = request.getParameter(PATH);
		if (path == null || path.equals("")) {
			// not valid path to file
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		String mimeType = request.getParameter(MIME);
		if (mimeType == null || mimeType.equals("")) {
			// unknown mime
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		// A relative path resolves against the process working directory. isInside compares
		// canonical paths, so ".." segments and links are resolved before the cache-folder test.
		File f = new File (path);
        // only a file that RenderReportAction stored in one of its cache folders is served
        if (!f.exists() || !(isInside(RenderReportAction.getWorkingDir("pdfcache"), f)
                || isInside(RenderReportAction.getWorkingDir("imgcache"), f)
                || isInside(RenderReportAction.getWorkingDir("filecache"), f))) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        
        response.setContentType(mimeType);
        
		OutputStream os = null;
		FileInputStream fis = null;
		
		try {
			response.setContentLength((int) f.length());
			response.setHeader("Cache-Control", "public, max-age=60");
	    	os = response.getOutputStream();
	    	fis = new FileInputStream (f);
	        readWrite (fis, os);
		} catch (Exception e) {
            if (e.getMessage() == null) {
            	c_erLogger.logWarn(e.toString());
            } else {
            	c_erLogger.logWarn(e.getMessage());
            }
            // Once the response is committed a status can no longer be sent, so the failure is
            // only logged.
            if (!response.isCommitted())
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	        return;
		} finally {
			if (fis != null) fis.close();
			if (os != null) os.close();
		}
	}
		
    private void readWrite(InputStream is, OutputStream os) throws IOException
    {
        int len;
        byte[] b;

        // For a file stream, available() reports the bytes left, so one read normally copies the
        // whole file. The loop stops on the first read that returns 0 or -1.
        b = new byte[is.available()];

        while ((len = is.read(b)) > 0)
            os.write(b, 0, len);
    }
}
