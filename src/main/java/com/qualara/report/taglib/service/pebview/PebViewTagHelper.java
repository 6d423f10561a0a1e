/*
 * Tag helper for repository views that makes the tag call the viewAllRepositoryItems JavaScript
 * method; the constructors only pass through to the superclass.
 */
package com.qualara.report.taglib.service.pebview;

import com.qualara.report.taglib.service.ServiceBase;
import com.qualara.report.taglib.service.ServiceTagHelper;

public class PebViewTagHelper extends ServiceTagHelper
{

    public PebViewTagHelper()
    {
        super();
    }
    
    public PebViewTagHelper(ServiceBase service)
    {
        super(service);
    }
    
    @Override
    public String getJSExecuteMethod()
    {
        return "viewAllRepositoryItems";
    }

}
