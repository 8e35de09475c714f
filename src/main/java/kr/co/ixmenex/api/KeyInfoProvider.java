/*
 * Reads the app's package name and version name from PackageManager, puts them in a JSON object
 * and encrypts its text with AESUtil.
 */
package kr.co.ixmenex.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.security.GeneralSecurityException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's identity (package and version), encrypted for the UserInfo and r headers.
 */
final class KeyInfoProvider
{
	private Context context;
	
	KeyInfoProvider(Context context)
	{
		this.context = context;
	}
	
	JSONObject getKeyInfo() throws PackageManager.NameNotFoundException, GeneralSecurityException, JSONException
	{
		PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		JSONObject info = new JSONObject();
		info.put("package", pi.packageName);
		info.put("version", pi.versionName);
		// The result is a JSON object with Value and IV. Its key comes from type 1 and version 10,
		// so a reader has to derive its key from those same numbers.
		return AESUtil.encrypt(info.toString(), 1, 10);
	}
}
