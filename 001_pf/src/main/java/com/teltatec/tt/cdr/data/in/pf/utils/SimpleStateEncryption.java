/*
 * Encodes and decodes a string in a reversible way. Each character is XORed with a random digit
 * from 1 to 9 and written as that digit followed by the result in hex. The groups are joined with
 * '-', then Base64- and URL-encoded. decrypt reverses these steps and expects fixed
 * three-character groups.
 */
package com.teltatec.tt.cdr.data.in.pf.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Base64;

public class SimpleStateEncryption {

	public static String encrypt(String str) {
		String result = "";
		for (int i = 0; i < str.length(); i++) {
			// Math.round of a value from 1 to 9 gives a single key digit. Example: 'A' (0x41) with
			// key 3 becomes "3" + "42".
			int code = Math.round(((float) Math.random()) * 8 + 1);
			result += code + Integer.toHexString(str.charAt(i) ^ code) + "-";
		}
		String finalResult = Base64.getEncoder().encodeToString(result.substring(0, result.lastIndexOf("-")).getBytes());
			try {
				return URLEncoder.encode(finalResult, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				return finalResult;
			}
	}

	public static String decrypt(String encodedStr) {
		String str = null;
		try {
			str = URLDecoder.decode(encodedStr, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			
		}
		// After the URL and Base64 decoding, dashes are dropped. Each group of three is read as
		// the key digit followed by two hex digits. So "342" gives 0x42 ^ 3, which is 'A'.
		str = new String(Base64.getDecoder().decode(str));
		str = str.replace("-", "");
		String result = "";
		for (int i = 0; i < str.length(); i += 3) {
			String hex = str.substring(i+1, i + 3);
			result += (char)(Integer.parseInt(hex, 16) ^ Integer.parseInt(String.valueOf(str.charAt(i))));
		}
		return result;
	}

}
