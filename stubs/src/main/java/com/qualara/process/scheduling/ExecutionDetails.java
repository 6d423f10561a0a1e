// Stand-in for the platform scheduler's execution details of a job run or of one of its steps:
// state, outcome, log and the repository URIs of the artifacts the run stored.
package com.qualara.process.scheduling;

import com.qualara.process.scheduling.types.EventExecutionState;

public class ExecutionDetails
{
	private EventExecutionState executionState = new EventExecutionState(EventExecutionState.RUNNING);
	private boolean executionSuccess;
	private boolean executionWarning;
	private Log log = new Log();
	private String[] artifactLocation = new String[0];

	public EventExecutionState getExecutionState()
	{
		return executionState;
	}

	public void setExecutionState(EventExecutionState executionState)
	{
		this.executionState = executionState;
	}

	public boolean getExecutionSuccess()
	{
		return executionSuccess;
	}

	public void setExecutionSuccess(boolean executionSuccess)
	{
		this.executionSuccess = executionSuccess;
	}

	public boolean getExecutionWarning()
	{
		return executionWarning;
	}

	public void setExecutionWarning(boolean executionWarning)
	{
		this.executionWarning = executionWarning;
	}

	public Log getLog()
	{
		return log;
	}

	public String[] getArtifactLocation()
	{
		return artifactLocation;
	}

	public void setArtifactLocation(String[] artifactLocation)
	{
		this.artifactLocation = artifactLocation;
	}
}
