package kr.co.ixmenex.api;

import android.content.Context;

/**
 * The reward step, kept in the app's preferences across launches; 0 before the first start().
 */
final class StepManager
{
	private static final String PREFERENCES = "kr.co.ixmenex.api";
	private static final String STEP = "step";
	
	static int getStep(Context context)
	{
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getInt(STEP, 0);
	}
	
	static void setStep(Context context, int step)
	{
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putInt(STEP, step).commit();
	}
}
