package kr.co.ixmenex.api;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * Runs a posted step on the handler's thread, keeps its exception for the waiting runner and
 * releases the runner when done.
 */
final class BlockingRunnable implements Runnable
{
	final BackgroundTask.TaskRunner runner;
	final Callable<?> callable;
	final Exception[] errors;
	final CountDownLatch latch;

	BlockingRunnable(BackgroundTask.TaskRunner runner, Callable<?> callable, Exception[] errors, CountDownLatch latch)
	{
		this.runner = runner;
		this.callable = callable;
		this.errors = errors;
		this.latch = latch;
	}

	public final void run()
	{
		try
		{
			callable.call();
		} catch (Exception e)
		{
			errors[0] = e;
		} finally
		{
			latch.countDown();
		}
	}
}
