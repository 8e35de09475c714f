/*
 * Logs a throwable that is not an Exception, such as an Error, caught by the runner; it runs on
 * the handler thread.
 */
package kr.co.ixmenex.api;

import java.util.concurrent.Callable;

final class ThrowableTask implements Callable<Object>
{
	final BackgroundTask.TaskRunner runner;
	final Throwable t;

	ThrowableTask(BackgroundTask.TaskRunner runner, Throwable t)
	{
		this.runner = runner;
		this.t = t;
	}

	public final Object call()
	{
		BackgroundTask.logThrowable(this.t);
		return null;
	}
}
