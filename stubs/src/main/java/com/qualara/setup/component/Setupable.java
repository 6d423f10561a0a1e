// Stand-in for the platform's Setupable: a setup plug-in that the setup host gives its context and
// asks to set itself up or remove itself.
package com.qualara.setup.component;

public interface Setupable
{
	void setSetupContext(SetupContext setupContext);

	boolean setup();

	boolean remove();
}
