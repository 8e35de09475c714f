package kr.co.ixmenex.api;

import java.util.Map;

/**
 * Reads the RESULT_CODE of a parsed server answer.
 */
final class ResultParser
{
	private final int code;
	
	private ResultParser(int code)
	{
		this.code = code;
	}
	
	static ResultParser parse(Map<String, String> result)
	{
		return new ResultParser(Integer.parseInt(result.get("RESULT_CODE")));
	}
	
	int getCode()
	{
		return code;
	}
}
