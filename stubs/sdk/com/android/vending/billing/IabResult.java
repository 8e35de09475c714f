package com.android.vending.billing;

/**
 * Stand-in for the billing helper's result (a billing service): 0 is success.
 */
public class IabResult
{
	private final int response;
	private final String message;

	public IabResult(int response, String message)
	{
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess()
	{
		return response == 0;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	public String getMessage()
	{
		return message;
	}

	public String toString()
	{
		return "IabResult: " + message + " (response: " + response + ")";
	}
}
