/*
 * Tag helper for job services that makes the tag call the job-execution JavaScript method named by
 * ServiceBase.RENDER_EXECUTEJOB_JS_METHOD; both constructors only pass through to the superclass.
 */
package com.qualara.report.taglib.service.job;

import com.qualara.report.taglib.service.ServiceBase;
import com.qualara.report.taglib.service.ServiceTagHelper;

public class JobTagHelper extends ServiceTagHelper
{
    
    public JobTagHelper()
    {
        super();
    }
    
    public JobTagHelper(ServiceBase service)
    {
        super(service);
    }
    
    @Override
    public String getJSExecuteMethod()
    {
        return ServiceBase.RENDER_EXECUTEJOB_JS_METHOD;
    }

}
