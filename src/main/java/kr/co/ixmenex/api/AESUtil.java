/*
 * Encrypts text with AES in CBC mode with PKCS5 padding, under a key taken from a SHA-256 digest
 * of the key type and version. It returns the Base64 ciphertext and IV together in one JSON
 * object. Equal type and version always give the same key.
 */
package kr.co.ixmenex.api;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AES/CBC with a fresh IV for every message. The key shared with the reward server is the first
 * 16 bytes of SHA-256 over "rewardhub:keyType:keyVersion".
 */
final class AESUtil
{
	private static final Charset UTF8 = Charset.forName("UTF-8");

	static JSONObject encrypt(String plainText, int keyType, int keyVersion)
			throws InvalidKeyException, NoSuchAlgorithmException,
			InvalidParameterSpecException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException,
			JSONException
	{
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(("rewardhub:" + keyType + ":" + keyVersion).getBytes(UTF8));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// Only the first 16 of the digest's 32 bytes are used, which gives an AES-128 key.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(digest, 0, 16, "AES"));
		byte[] value = cipher.doFinal(plainText.getBytes(UTF8));
		// No IV is passed to init, so the cipher creates one. It is read back here because the
		// receiver needs it alongside Value to decrypt.
		byte[] iv = cipher.getParameters().getParameterSpec(IvParameterSpec.class).getIV();
		
		JSONObject out = new JSONObject();
		// NO_WRAP keeps each Base64 value on one line, with no newlines inside the JSON string.
		out.put("Value", Base64.encodeToString(value, Base64.NO_WRAP));
		out.put("IV", Base64.encodeToString(iv, Base64.NO_WRAP));
		return out;
	}
}
