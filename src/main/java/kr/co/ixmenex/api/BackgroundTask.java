/*
 * Runs one unit of work on a pool thread while running its setup and completion steps on a handler
 * thread, which is the main looper unless handler is set. schedule wraps the task in a
 * TaskRunner-backed FutureTask, and the caller hands that to executor. The runner posts a
 * PrepareTask and waits, runs call on the pool thread, then posts a ResultTask with the result. If
 * anything fails, it posts an ErrorTask or a ThrowableTask instead, and it tries to post a
 * FinishTask last in every case. Subclasses override prepare, onSuccess and onFailure, which do
 * nothing here.
 */
package kr.co.ixmenex.api;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

abstract class BackgroundTask<M extends Map<String, String>> implements Callable<M>
{
	/**
	 * Twenty-five worker threads shared by every task instance; the executor field starts out
	 * pointing here.
	 */
	static final Executor threadPool = Executors.newFixedThreadPool(25);
	/**
	 * Optional call-site trace; when set, the runner appends it to a failure's own trace so the
	 * logs show where the task was scheduled.
	 */
	StackTraceElement[] stackTrace;
	Executor executor = threadPool;
	FutureTask<Void> future;
	Handler handler;

	static void logException(Exception e)
	{
		BackgroundTask.logThrowable(e);
	}

	static void logThrowable(Throwable e)
	{
		Logger.error("rewardhub", "Throwable caught during background processing", e);
	}

	static void reportException(Exception e)
	{
		BackgroundTask.logException(e);
	}

	static void cleanup() {

	}

	final FutureTask<Void> schedule()
	{
		// Builds a new FutureTask on each call; the runner reads handler at this moment, so set
		// handler before scheduling.
		this.future = new FutureTask<Void>(new TaskRunner(this));
		return this.future;
	}

	void prepare()
			throws PackageManager.NameNotFoundException,
			InvalidKeyException, NoSuchAlgorithmException,
			InvalidParameterSpecException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException,
			JSONException
	{

	}

	void onSuccess(M m)
	{

	}

	void onFailure(M m)
	{

	}

	static final class TaskRunner<M extends Map<String, String>> implements Callable<Void> {
		BackgroundTask<M> task;
		Handler handler;

		TaskRunner(BackgroundTask<M> backgroundTask)
		{
			this.task = backgroundTask;
			this.handler = this.task.handler != null ? this.task.handler : new Handler(Looper.getMainLooper());
		}

		private Void run()
		{
			try
			{
				// PrepareTask runs prepare on the handler thread while this thread waits; if
				// prepare throws, post rethrows it, call is skipped and the catch blocks below
				// run.
				this.post(new PrepareTask(this));
				M result = this.task.call();
				this.post(new ResultTask(this, result));
			} catch (Exception e)
			{
				try
				{
					if (this.task.stackTrace != null) {
						// Example: a failure with 3 frames and a stored trace of 10 frames ends
						// with 13 frames, its own frames first.
						ArrayList<StackTraceElement> trace = new ArrayList<StackTraceElement>(Arrays.asList(e.getStackTrace()));
						trace.addAll(Arrays.asList(this.task.stackTrace));
						e.setStackTrace(trace.toArray(new StackTraceElement[trace.size()]));
					}
					this.post(new ErrorTask(this, e));
				} catch (Exception e2) {

				}
			} catch (Throwable t)
			{
				try
				{
					if (this.task.stackTrace != null) {
						ArrayList<StackTraceElement> trace = new ArrayList<StackTraceElement>(Arrays.asList(t.getStackTrace()));
						trace.addAll(Arrays.asList(this.task.stackTrace));
						t.setStackTrace(trace.toArray(new StackTraceElement[trace.size()]));
					}
					this.post(new ThrowableTask(this, t));
				} catch (Exception e2) {

				}
			} finally {
				// Runs after success and after both failure paths; an exception thrown while
				// posting FinishTask escapes run and is kept by the FutureTask.
				this.finish();
			}
			return null;
		}

		// Runs the callable on the handler's thread and blocks until it has finished
		private void post(Callable<?> callable)
		{
			try
			{
				CountDownLatch latch = new CountDownLatch(1);
				Exception[] errors = new Exception[1];
				this.handler.post(new BlockingRunnable(this, callable, errors, latch));
				latch.await();
				if (errors[0] != null)
					throw errors[0];
			} catch (Throwable t)
			{
				throw sneakyThrow(t);
			}
		}

		private void finish()
		{
			this.post(new FinishTask(this));
		}

		public final Void call()
		{
			return this.run();
		}

		private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
		{
			// Rethrows any throwable unchanged, checked or not, without declaring it; the
			// RuntimeException return type only lets callers write throw, and nothing is ever
			// returned.
			throw (T) t;
		}
	}
}
