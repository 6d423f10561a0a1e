/*
 * Service for viewing repository items, which are never rendered through the service: metadata
 * calls return empty objects and render always throws. Display goes through two helpers instead.
 * The action helper redirects to the repository view or lets a div container show the item, and
 * the tag helper names the viewAllRepositoryItems script method.
 */
package com.qualara.report.taglib.service.pebview;

import com.qualara.er.exception.ERException;
import com.qualara.report.taglib.service.ServiceActionHelper;
import com.qualara.report.taglib.service.ServiceBase;
import com.qualara.report.taglib.service.ServiceTagHelper;
import com.qualara.reporting.ws.schema.RenderSpecification;
import com.qualara.reporting.ws.schema.ReportMetadata;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Vector;

import javax.xml.soap.SOAPException;

public class PebViewService extends ServiceBase
{

    @Override
    public ReportMetadata getMetadata(String reportLocation) throws ERException
    {
        return new ReportMetadata();
    }

    @Override
    public ReportMetadata getSelectedMetadata(String reportLocation, String[] selectedMetadata) throws ERException, RemoteException	
    {
        return new ReportMetadata();
    }

    @Override
    public ServiceTagHelper getServiceTagHelper()
    {
        ServiceTagHelper render = new PebViewTagHelper(this);
        return render;
    }
    @Override
    public Vector<Object[]> render(RenderSpecification renderSpecification, String outputType) throws ERException, SOAPException, IOException
    {
        // Rejects every render request, with no message, since items are shown through the action
        // helper's redirect instead.
        throw new IllegalArgumentException();
    }
    @Override
    public ServiceActionHelper getServiceActionHelper(String mime)
    {
        ServiceActionHelper render = new PebViewActionHelper(mime, this);
        return render;
    }
}
