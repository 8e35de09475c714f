/*
 * Logs a failure that the background runner caught, running on the handler thread.
 * Interrupt-related exceptions go through logException and all others through reportException, and
 * here both end in logThrowable.
 */
package kr.co.ixmenex.api;

import java.io.InterruptedIOException;
import java.util.concurrent.Callable;

final class ErrorTask implements Callable<Object>
{
	final BackgroundTask.TaskRunner runner;
	final Exception exception;

	ErrorTask(BackgroundTask.TaskRunner runner, Exception exception)
	{
		this.runner = runner;
		this.exception = exception;
	}

	public final Object call()
	{
		if ((exception instanceof InterruptedException) || (exception instanceof InterruptedIOException)) {
			BackgroundTask.logException(exception);
		} else {
			BackgroundTask.reportException(exception);
		}
		return null;
	}
}
