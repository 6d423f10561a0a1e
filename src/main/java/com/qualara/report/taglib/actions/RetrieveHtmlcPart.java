/*
 * Streams one stored part of a rendered HTMLC output back to the browser. The cache from getCache
 * is looked up by the uri parameter, the path info names the part, and the part's extension and
 * the charset parameter give the content type before readWrite copies the bytes. A missing cache
 * entry gives a 404, and a copy failure is logged and gives a 500 when the response is not yet
 * committed.
 */
package com.qualara.report.taglib.actions;

import com.qualara.er.htmlc.HtmlcInstance;
import com.qualara.er.util.Cache;
import com.qualara.er.util.ERLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RetrieveHtmlcPart extends BaseAction {
	
	static final String COPYRIGHT = "Copyright SPSS Inc. 2008";

	private static ERLogger c_erLogger = new ERLogger(RetrieveHtmlcPart.class.getName());
	
	public RetrieveHtmlcPart() {
	}
	
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		
		String partId = request.getPathInfo();
		String charset = request.getParameter("charset");
		String uri = request.getParameter("uri");
		Cache<String, HtmlcInstance> cache = getCache(request);

		// RenderReportAction keys the cache by the uri as it sent it, spaces included
		HtmlcInstance htmlcInstance = null;
		if(cache.get(uri)!=null){
			htmlcInstance = cache.get(uri);
		}

		// Housekeep
		cache.clean();

		// the entry expired or was never cached
		if (htmlcInstance == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		InputStream in = null ;
		String mimeType = "";
		// With no path info the stream stays null and the content type is empty, so readWrite
		// throws and the catch block below handles it.
		if(partId!=null){
			in = htmlcInstance.getPart(partId);

			String extension = htmlcInstance.getExtension(partId);
			mimeType = htmlcInstance.getMimeType(extension,charset);
		}

		response.setContentType(mimeType);
		
		OutputStream os = null;
		try {
			os = response.getOutputStream();
			readWrite(in, os);
		} catch (Exception e) {
			
			if(e.getMessage() == null){
				c_erLogger.logWarn(e.toString());
			}else{
				c_erLogger.logWarn(e.getMessage());
			}
			if (!response.isCommitted())
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} finally{
			if (os != null){
				os.close();
			}
			if (in != null){
				in.close();
			}
		}
		
	}
	
	private void readWrite(InputStream is, OutputStream os) throws IOException {
		// The buffer is at least 8192 bytes, or larger when more bytes are available at once. For
		// example, 20000 available gives a 20000-byte buffer. Copying stops when read returns -1.
		byte [] b = new byte[Math.max(is.available(), 8192)];
		int len;
		while ((len = is.read(b)) > 0){
			os.write(b, 0, len);
		}

	} 

}
