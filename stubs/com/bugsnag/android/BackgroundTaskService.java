// Stand-in for Bugsnag's BackgroundTaskService: runs tasks on one background thread.
package com.bugsnag.android;

import java.util.concurrent.*;

public class BackgroundTaskService
{
	final ExecutorService _executor = Executors.newSingleThreadExecutor();

	/**
	 * Ignores taskType, which Bugsnag uses to pick an executor.
	 */
	public Future<?> submitTask(TaskType taskType, Runnable task)
	{
		return _executor.submit(task);
	}
}
