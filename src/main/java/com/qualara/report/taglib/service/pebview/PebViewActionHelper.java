package com.qualara.report.taglib.service.pebview;

import com.qualara.report.taglib.bean.Credential;
import com.qualara.report.taglib.service.ServiceActionHelper;
import com.qualara.report.taglib.service.ServiceBase;
import com.qualara.reporting.ws.schema.LinkProperties;
import com.qualara.reporting.ws.schema.RenderSpecification;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * PebViewActionHelper displays repository items by redirecting to the
 * repository view URL built from the request parameters.
 * @see #needToDisplay(String, HttpServletRequest, HttpServletResponse, HttpSession, InputStream)
 */

public class PebViewActionHelper extends ServiceActionHelper
{

    /** Api logger */
    private static Logger       c_logger     = Logger.getLogger(PebViewActionHelper.class);

    public PebViewActionHelper(String mime, ServiceBase service)
    {
        super(mime, service);
    }

    @Override
    public boolean needToDisplay(String outputMimeType, HttpServletRequest request, HttpServletResponse response,
            HttpSession httpSession, InputStream resultStream) throws FileNotFoundException, IOException
    {
        if ( Boolean.parseBoolean( request.getParameter("divContainer") ))
            return true;
        
        String url = generateViewURL(request, httpSession, outputMimeType);
        response.sendRedirect(url);
        return false;
    }

    private String generateViewURL(HttpServletRequest request, HttpSession httpSession, String outputMimeType)
    {
        String repositoryCredentialName = request.getParameter(REPOSITORY_CREDENTIAL_NAME); // name of repository credential
        String outputId = request.getParameter(OUTPUT_ID);     // identifies view to select
        String partId = request.getParameter(PART_ID);         // identifies part id used to refine selection
        String hierarchyType = request.getParameter("hierarchyType");       // identifies hierarchy type used to refine selection
        Map credentialMap = (Map) httpSession.getAttribute(CREDENTIALS_MAP);
        Credential repositoryCredential = (Credential) credentialMap.get(repositoryCredentialName);

        // set params in url
        // outputId must be able to be used as a selector
        // use url object to get path and parameters as loosely as we can
        String path = null;
        String query = null;
        String version = null;
        try
        {
            URI uriData = new URI(outputId);
            path = uriData.getRawPath();
            query = uriData.getRawQuery();

            // keep fragment if used for version id
            String fragment = uriData.getFragment();
            if (fragment != null && (fragment.startsWith("m.") ||
                                     fragment.startsWith("l.")))
            {
                version = fragment;
            }
        }
        catch (URISyntaxException e)
        {
            // if URI cannot be parsed, use the string as a path; encode it
            try
            {
                URI uriData = new URI("unused", "", outputId, null, null);
                path = uriData.getRawPath();
            }
            catch (URISyntaxException ex)
            {
                // fall back to the raw string
                path = outputId;
            }
        }
        
        String url = "/peb/view";
        if (path != null && path.length() > 0 && !path.equals("/"))
        {
            if (!path.startsWith("/"))
            {
                url += "/";
            }
            url += path;
        }
        url += "?fragment=" + "true";

        if (!repositoryCredential.getUseSSO())
        {
            url = appendToUrl(url, "username", repositoryCredential.getUsername());
            url = appendToUrl(url, "password", repositoryCredential.getPassword());
            url = appendToUrl(url, "provider", repositoryCredential.getProvider());
        }
        url = appendToUrl(url, "hierarchyType", hierarchyType);
        url = appendToUrl(url, "mimeType", outputMimeType);
        url = appendToUrl(url, PART_ID, partId);
        url = appendToUrl(url, "version", version);
        if (query != null)
        {
            url += "&" + query;
        }
        
        return url;
    }

    private String appendToUrl(String url, String parmName, String parmValue)
    {
        if (parmValue != null)
        {
            try
            {
                parmValue =  URLEncoder.encode(parmValue, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                c_logger.warn("Unsupported Encoding Exception: " + parmValue, e);
            }
            url += "&" + parmName + "=" + parmValue;
        }
        return url;
    }

    @Override
    public String getDivTag(String reportName, HttpServletResponse response, String reportMimeType,
            LinkProperties[] linkProperties, boolean actionHandler) throws IOException
    {
        // nothing to render
        return "";
    }

    @Override
    public void updateRenderSpecification(RenderSpecification renderSpecification, HttpServletRequest request) throws Exception
    {
        // nothing to do
    }

    @Override
    public void writePromptHTML(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // no prompts
    }
}
