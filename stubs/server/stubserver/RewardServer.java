package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Stand-in for the CPE reward server (an ad service). It decrypts the request (q and r, with the
 * app's identity in the UserInfo and r headers) and answers the XML the client reads. The encrypt
 * endpoint gives a fresh key to a known member (the account's e-mail), else -10100; the reward
 * endpoint takes only a key it gave (else -10100), answers -20500 for an app it has no ad for,
 * -20200 for a member already rewarded for the app, else 1. Members and ads are whatever the
 * caller adds.
 */
public final class RewardServer implements HttpHandler
{
	public static final Set<String> members = Collections.synchronizedSet(new HashSet<String>());
	public static final Set<String> ads = Collections.synchronizedSet(new HashSet<String>());
	private static final Map<String, String> keys = new ConcurrentHashMap<String, String>();
	private static final Set<String> rewarded = Collections.synchronizedSet(new HashSet<String>());

	public void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		try
		{
			Map<String, String> form = StubServers.form(exchange);
			JSONObject request = new JSONObject(decrypt(form.get("q"), form.get("r"), 2, 50));
			JSONObject app = new JSONObject(decrypt(exchange.getRequestHeaders().getFirst("UserInfo"),
					exchange.getRequestHeaders().getFirst("r"), 1, 10));
			String member = decode(request.optString("email_address"));
			if (path.equals("/ad_mobile/ex_service/appexec_encrypt.php"))
			{
				if (!members.contains(member))
				{
					answer(exchange, -10100, "ENCRYPT_NO_MEMBER");
					return;
				}
				String key = UUID.randomUUID().toString();
				keys.put(key, member);
				answer(exchange, 1, key);
			}
			else if (path.equals("/ad_mobile/ex_service/appexec_reward.php"))
			{
				String keyMember = keys.remove(decode(request.optString("enckey")));
				String appPackage = app.getString("package");
				if (keyMember == null)
					answer(exchange, -10100, "ENCRYPT_NO_MEMBER");
				else if (!ads.contains(appPackage))
					answer(exchange, -20500, "REWARD_NO_SUCH_AD");
				else if (!rewarded.add(keyMember + " " + appPackage))
					answer(exchange, -20200, "REWARD_ERROR_REWARDED");
				else
					answer(exchange, 1, "REWARDED");
			}
			else
			{
				StubServers.reply(exchange, 404, "");
			}
		}
		catch (Exception e)
		{
			StubServers.reply(exchange, 400, "");
		}
	}

	private static void answer(HttpExchange exchange, int code, String message) throws IOException
	{
		StubServers.reply(exchange, 200, "<RESULT><RESULT_CODE>" + code + "</RESULT_CODE><RESULT_MESSAGE>" + message
				+ "</RESULT_MESSAGE></RESULT>");
	}

	private static String decode(String value)
	{
		return new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
	}

	/**
	 * The client's key rule: the first 16 bytes of SHA-256 over "rewardhub:keyType:keyVersion".
	 */
	private static String decrypt(String value, String iv, int keyType, int keyVersion) throws Exception
	{
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(("rewardhub:" + keyType + ":" + keyVersion).getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(digest, 0, 16, "AES"), new IvParameterSpec(Base64.getDecoder().decode(iv)));
		return new String(cipher.doFinal(Base64.getDecoder().decode(value)), StandardCharsets.UTF_8);
	}
}
