/*
 * Builds and sends one HTTPS POST whose body is an encrypted JSON bundle of device fields, then
 * reads the reply as text. The constructor opens the connection and sets two headers from the key
 * info that KeyInfoProvider returns. send must come before readResponse, because the body has to
 * be written before the response stream is opened. Each instance serves one request, since
 * readResponse disconnects.
 */
package kr.co.ixmenex.api;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class EncryptedRequest
{
	private HttpsURLConnection connection;
	/**
	 * Used for both the connect and the read timeout, in milliseconds.
	 */
	private final int timeout = 30000;
	
	private JSONObject userInfo;
	
	EncryptedRequest(URL url, Context context)
	{
		try
		{
			Logger.info("URL", url.toString());
			// The cast requires an https URL; any other scheme throws ClassCastException, which
			// the IOException handler below does not catch.
			this.connection = (HttpsURLConnection) url.openConnection();
			
			this.connection.setDoOutput(true);
			this.connection.setInstanceFollowRedirects(true);
			this.connection.setRequestMethod("POST");
			this.connection.setConnectTimeout(timeout);
			this.connection.setReadTimeout(timeout);
			// Failures here are printed and not thrown, so the request still goes out, possibly
			// without the UserInfo and r headers.
			try
			{
				if (this.userInfo == null)
				{
					KeyInfoProvider info = new KeyInfoProvider(context);
					this.userInfo = info.getKeyInfo();
				}
				this.connection.setRequestProperty("UserInfo", this.userInfo.getString("Value"));
				this.connection.setRequestProperty("r", this.userInfo.getString("IV"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	final String readResponse() throws IOException
	{
		String line = "";
		StringBuilder total = new StringBuilder();
		
		// Lines are joined again with "\n" and the whole result is trimmed, so an empty body gives
		// "" and a trailing newline is dropped.
		BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
		while ((line = in.readLine()) != null) {
			total.append(line+"\n");
		}
		in.close();
		
		if (connection != null)
		{
			connection.disconnect();
		}
		return total.toString().trim();
	}
	
	/**
	 * Only DEVICE_ID, sch, emailAdress and key are read from params; email and key are sent only
	 * when present, and chkexec only for the status-check call.
	 */
	final void send(Map<String,String> params, boolean isStatcheck)
			throws IOException, InvalidKeyException,
			NoSuchAlgorithmException,
			InvalidParameterSpecException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException,
			JSONException
	{
		JSONObject encryptedIn = new JSONObject();
		Set<String> keys = params.keySet();
		String device_id = params.get("DEVICE_ID");
		String scheme = params.get("sch");
		String emailAdress = params.get("emailAdress");
		String enckey = keys.contains("key") ? params.get("key") : null;
		
		Logger.debug("NR", "device_id: " + device_id);
		Logger.debug("NR", "scheme: " + scheme);
		Logger.debug("NR", "emailAdress: " + emailAdress);
		// Only a mask is logged, never the key value itself.
		Logger.debug("NR", "enckey: " + (enckey != null ? "***" : null));
		
		// device_id and scheme are always put, even when params lacks them, in which case null is
		// passed to Config.encode.
		encryptedIn.put("device_id", Config.encode(device_id));
		encryptedIn.put("scheme", Config.encode(scheme));
		if (emailAdress != null)
		{
			encryptedIn.put("email_address", Config.encode(emailAdress));
		}
		if (enckey != null)
		{
			encryptedIn.put("enckey", Config.encode(enckey));
		}
		if (isStatcheck)
		{
			encryptedIn.put("chkexec", Config.encode("n"));
		}
		Logger.debug("NR", "UserInfo: " + encryptedIn.names());
		
		// The encryption result holds the ciphertext under Value and its IV under IV, which become
		// the form fields q and r.
		JSONObject encryptedOut = AESUtil.encrypt(encryptedIn.toString(), 2, 50);
		String q = encryptedOut.getString("Value");
		String r = encryptedOut.getString("IV");
		StringBuffer postData = new StringBuffer();
		// The one-argument URLEncoder.encode uses the platform default charset.
		postData.append("q=").append(URLEncoder.encode(q));
		postData.append("&r=").append(URLEncoder.encode(r));
		Logger.debug("NR", "q=" + URLEncoder.encode(q));
		PrintWriter out = new PrintWriter(new OutputStreamWriter(this.connection.getOutputStream(), "UTF-8"));
		out.write(postData.toString());
		// The writer is flushed but not closed; readResponse then opens the response stream.
		out.flush();
	}
}
