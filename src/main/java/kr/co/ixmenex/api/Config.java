package kr.co.ixmenex.api;

import android.util.Base64;

import java.nio.charset.Charset;

final class Config
{
	/**
	 * Picks the reward server's sandbox host instead of the live one.
	 */
	static boolean useSandbox = false;

	/**
	 * Each value of the encrypted request goes as Base64 of its UTF-8 bytes.
	 */
	static String encode(String value)
	{
		return Base64.encodeToString(value.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
	}
}
