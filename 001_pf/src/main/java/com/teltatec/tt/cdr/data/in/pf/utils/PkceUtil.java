/*
 * Creates PKCE pairs: a random verifier and the challenge derived from it.
 */
package com.teltatec.tt.cdr.data.in.pf.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

public class PkceUtil
{
	private static final SecureRandom RANDOM = new SecureRandom();

	public static String generateCodeVerifier()
	{
		// 32 random bytes encode to 43 base64url characters without padding.
		byte[] verifier = new byte[32];
		RANDOM.nextBytes(verifier);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(verifier);
	}

	/**
	 * S256: base64url, without padding, of the SHA-256 of the verifier.
	 */
	public static String generateCodeChallange(String codeVerifier) throws UnsupportedEncodingException, NoSuchAlgorithmException
	{
		// A verifier from generateCodeVerifier is all ASCII, so US-ASCII encoding is exact. The
		// 32-byte digest again gives 43 characters.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(codeVerifier.getBytes("US-ASCII"));
		return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
	}
}
