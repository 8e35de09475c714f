package kr.co.ixmenex.api;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Posted by run() after call(). A negative RESULT_CODE goes to onFailure, any other to onSuccess.
 */
final class ResultTask implements Callable<Object>
{
	final BackgroundTask.TaskRunner runner;
	final Map<String, String> result;

	ResultTask(BackgroundTask.TaskRunner runner, Map<String, String> result)
	{
		this.runner = runner;
		this.result = result;
	}

	public final Object call()
	{
		BackgroundTask task = this.runner.task;
		if (ResultParser.parse(result).getCode() < 0) {
			task.onFailure(result);
		} else {
			task.onSuccess(result);
		}
		return null;
	}
}
