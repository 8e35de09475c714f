/*
 * Runs a task's prepare hook on the handler thread while the worker thread waits in
 * TaskRunner.post. A checked exception thrown here reaches the worker through post, so the task's
 * call never runs and an ErrorTask is posted instead.
 */
package kr.co.ixmenex.api;

import android.content.pm.PackageManager;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidParameterSpecException;
import java.util.concurrent.Callable;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

final class PrepareTask implements Callable<Object>
{
	final BackgroundTask.TaskRunner runner;

	PrepareTask(BackgroundTask.TaskRunner runner)
	{
		this.runner = runner;
	}

	public final Object call()
			throws PackageManager.NameNotFoundException,
			InvalidKeyException, NoSuchAlgorithmException,
			InvalidParameterSpecException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException,
			JSONException
	{
		// For EncryptTask, this fills params with device details.
		this.runner.task.prepare();
		return null;
	}
}
