package com.qualara.report.taglib.bean;

import com.qualara.er.extension.util.ResourceManager;
import com.qualara.report.taglib.util.ReportingTagUtil;
import com.qualara.search.schema.SearchResults;
import com.qualara.search.schema.pager.PageResult;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

import org.apache.log4j.Logger;

/**
 * Page-scoped helper for the data-source tags. It holds the query and credential name, and builds
 * a SearchServiceSupport on each call, so it keeps no result state of its own.
 */
public class SearchBean {

    static Logger c_Logger = Logger.getLogger(SearchBean.class);

    /**
     * This is a free-form query matching any of three MIME types. It uses the same field as
     * SearchResultRecord.mimeTypeKey.
     */
    private static String DEFAULT_SPD_SAV_SEARCH_STRING =
    		"('$$search/mimetype'='application/x-vnd.spss-spss-data' " +
    		"or '$$search/mimetype'='application/x-vnd.spss-statistics-data' " +
    		"or '$$search/mimetype'='application/x-vnd.spss-data-provider')";
    
    private String defaultSpdSavSearchString;
    private String searchQuery;
    
    /**
     * The records against which this bean iterates via the SpssSyntaxDataSourcesTag
     */
    private SearchResults dataSets;
    
    private String credentialName;
    
    private HttpServletRequest request;

    /**
     * The records against which this bean iterates via the SpssSyntaxDataSourcesTag
     */
    private SearchResultRecord[] records;
    
    
        
    
    /**
     * @param request the request
     */
    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    /**
     * @param credentialName the credentialName
     */
    public void setCredentialName(String credentialName) {
        this.credentialName = credentialName;
    }

    /**
     * @param dataSets The dataSets to set.
     */
    public void setDataSets(SearchResults dataSets) {
        this.dataSets = dataSets;
    }

    /**
     * @return Returns the dataSets.
     * @throws JspException Exception thrown if search retrieval fails
     */
    public PageResult getDataSets() throws JspException {
      
    	// The request must already be set. The support constructor calls request.getSession(),
    	// which creates a session if none exists. The catch block also reads the request locale.
    	SearchServiceSupport searchServiceSupport = new SearchServiceSupport(request, credentialName);
    	
    	try {
    			
    		// Repeated calls with the same query in one session are served from the session cache,
    		// not the service.
    		return searchServiceSupport.getDataSets(searchQuery);
    	} catch (Throwable t) {
	
	        String message = ResourceManager.getInstance().getProperty(
	                "ReportTaglib.SpssSyntaxDataSourcesBean.Lookup.Failed",
	                ReportingTagUtil.getInstance().getErrorFileCompleteBundleName() ,
	                request.getLocale(),
	                new Object[] { searchQuery, getRemoteMessage(t) });
	        
	        throw new JspException(message, t);
    	}
    }
    
    /**
     * Returns the records
     * @return SearchResultRecords[] containing output.
     * @throws JspException - thrown when call to Search service throws an exception
     */
    public SearchResultRecord[] getRecords() throws JspException {

    	SearchServiceSupport searchServiceSupport = new SearchServiceSupport(request, credentialName);
    	
    	try {
    	
	    	// The query must not be null, because the session cache is a Hashtable, which rejects
	    	// null keys.
	    	PageResult searchResults  = searchServiceSupport.getDataSets(searchQuery);
	    	
	    	// A null result yields an empty array rather than null, so iterating tags need no null
	    	// check.
	    	if ( searchResults == null ) {
	    		return new SearchResultRecord[0];
	    	} 
	    	
	    	return searchServiceSupport.getRecords(searchResults);
    	} catch (Throwable t) {
	
    		c_Logger.error(getRemoteMessage(t) + getFormattedStackTrace(t), t);
	        
    		String message = ResourceManager.getInstance().getProperty(
	                "ReportTaglib.SpssSyntaxDataSourcesBean.Lookup.Failed",
	                ReportingTagUtil.getInstance().getErrorFileCompleteBundleName() ,
	                request.getLocale(),
	                new Object[] { searchQuery, getRemoteMessage(t) });
	        
	        throw new JspException(message, t);
    	}
    }

    /**
     * Get the global search query string
     * @return the search query that the datasources tag benefits from
     */
	public String getSearchQuery() {
		return searchQuery;
	}

	/**
	 * The search query string to use for this get request
	 */
	public void setSearchQuery(String searchQuery) {
		this.searchQuery = searchQuery;
	}

	/**
	 * System default search tag filters out anything not .spd or .sav or virtual SAV
	 */
    public String getDefaultSpdSavSearchString() {
    	return DEFAULT_SPD_SAV_SEARCH_STRING;
    }
    
    private static String getRemoteMessage(Throwable t) {
        
	    // Throwable.toString normally yields the class name plus any message. The fallback below
	    // only runs when a subclass overrides it to return null or empty.
	    String msg = t.toString();
	    if (msg == null || msg.length() == 0) {
	        msg = t.getClass().getName();
	        String text = t.getMessage();
	        if (text != null && text.length() > 0) {
	            msg += ": " + text;
	        }
	    }
	    
	    return msg;
	}

    public static String getFormattedStackTrace(Throwable t) {
        StackTraceElement[] elements = null;
        StringBuilder result = new StringBuilder();
        try {
            elements = t.getStackTrace();
            // Frames are appended with no separator between them.
            for (StackTraceElement element : elements) {
                result.append(element.toString());
            }
            return result.toString();
        } catch (Exception e1) {
            // Any failure while reading the trace gives an empty string, so logging never throws
            // from here.
            return "";
        }
    }
	
}
