/*
 * Hashes the UTF-8 bytes of a string, giving 40 characters; TLinx2Util uses it for bill signatures
 * when no sign type is given.
 */
package utils;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;

/**
 * SHA1 摘要，十六进制小写
 */
public class TLinxSHA1 {

	@SuppressWarnings("deprecation")
	public static String SHA1(String str) {
		return Hashing.sha1().hashString(str, Charsets.UTF_8).toString();
	}
}
