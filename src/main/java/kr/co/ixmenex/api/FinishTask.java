/*
 * The last step the runner posts after every task, whether it succeeded or failed; it calls
 * BackgroundTask.cleanup on the handler thread.
 */
package kr.co.ixmenex.api;

import java.util.concurrent.Callable;

final class FinishTask implements Callable<Object>
{
	final BackgroundTask.TaskRunner runner;

	FinishTask(BackgroundTask.TaskRunner runner)
	{
		this.runner = runner;
	}

	public final Object call()
	{
		BackgroundTask.cleanup();
		return null;
	}
}
