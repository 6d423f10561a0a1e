// Stand-in for the platform's SetupContext: the context the setup host hands a plug-in (the plug-ins
// here read nothing from it).
package com.qualara.setup.component;

public class SetupContext
{
}
