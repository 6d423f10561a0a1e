// Stand-in for the platform scheduler's execution state of a job or job step: an int type
// (2 = running; 4 = finished, its outcome in ExecutionDetails; the platform also has 6 =
// cancelled and 7 = aborted, which this stand-in never reaches).
package com.qualara.process.scheduling.types;

public class EventExecutionState
{
	public static final int RUNNING = 2;
	public static final int COMPLETED = 4;

	private final int type;

	public EventExecutionState(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}
}
