package com.qualara.report.taglib.actions;

import com.qualara.er.exception.ERException;
import com.qualara.er.htmlc.HtmlcInstance;
import com.qualara.er.util.Cache;
import com.qualara.report.taglib.ReportingTaglibConstants;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class BaseAction implements ReportingTaglibConstants {

	private ServletContext i_context;

	/**
	 * Handles the action.
	 *
	 * @param request Request Parameters
	 */
	public abstract void doProcess(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, ERException;

	/**
	 * Returns the cache for this session.
	 *
	 * @param req Request Parameters
	 * @return The cache for this session
	 */
	Cache<String, HtmlcInstance> getCache(HttpServletRequest req)
	{
		Cache<String, HtmlcInstance> cache = null;
		if (req.getSession().getAttribute("HTMLC_CACHE") == null) {
			cache = new Cache<String, HtmlcInstance>();
			req.getSession().setAttribute("HTMLC_CACHE", cache);
		}
		else {
			@SuppressWarnings("unchecked")
			Cache<String, HtmlcInstance> sessionCache = (Cache<String, HtmlcInstance>) req.getSession().getAttribute("HTMLC_CACHE");
			cache = sessionCache;
		}

		return cache;
	}

	public final void process(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws ServletException, IOException, ERException
	{
		setServletContext(context);
		doProcess(request, response);
	}

	/**
	 * A helper method to forward the response to another url.
	 *
	 * @param req Request Parameters
	 * @param url Destination url
	 */
	protected void forwardToURL(HttpServletRequest req, HttpServletResponse resp, String url) throws ServletException, IOException
	{
		RequestDispatcher requestDispatcher = getServletContext().getRequestDispatcher(url);
		requestDispatcher.forward(req, resp);
	}

	/**
	 * Whether file, once "..", "." and links are resolved, lies inside folder.
	 */
	static boolean isInside(File folder, File file) throws IOException
	{
		return file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
	}

	/**
	 * Whether the application resource path, once "." and ".." are resolved, lies in WEB-INF or
	 * META-INF, which the container never serves to a client. A null path is not.
	 */
	static boolean isProtectedResource(String resourcePath)
	{
		if (resourcePath == null)
			return false;
		Path path = Paths.get("/", resourcePath).normalize();
		return path.getNameCount() > 0 && (path.getName(0).toString().equalsIgnoreCase("WEB-INF")
				|| path.getName(0).toString().equalsIgnoreCase("META-INF"));
	}

	protected ServletContext getServletContext() {
		return i_context;
	}

	private void setServletContext(ServletContext context)
	{
		i_context = context;
	}
}
