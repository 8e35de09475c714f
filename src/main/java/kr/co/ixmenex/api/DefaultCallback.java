package kr.co.ixmenex.api;

/**
 * The callback in force until the app sets its own: it logs each result.
 */
final class DefaultCallback implements IxmenexCpeReward.IxmenexCpeRewardCallback
{
	DefaultCallback(IxmenexCpeReward reward)
	{
	}

	public void onResult(boolean success, Integer step, String message)
	{
		Logger.info("CPE", "[DefaultCallback] success: " + success + ", step: " + step + ", message: " + message);
	}
}
