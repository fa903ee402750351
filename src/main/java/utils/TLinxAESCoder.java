/*
 * Encrypts and decrypts UTF-8 text with AES in ECB mode with PKCS5 padding and lowercase hex
 * output. MD5 of the secret gives a 16-byte key, so a secret of any length gives a 128-bit key.
 */
package utils;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;
import com.google.common.io.BaseEncoding;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 加解密：UTF-8 文本，十六进制编码，密钥取 secret 的 MD5（16 字节），任意 secret 均可
 */
public class TLinxAESCoder {

	public static String encrypt(String data, String secret) throws Exception {
		// Padding rounds the data up to whole 16-byte blocks. For example, 5 bytes of text give 16
		// bytes of ciphertext, which is 32 hex characters.
		return BaseEncoding.base16().lowerCase().encode(cipher(Cipher.ENCRYPT_MODE, secret).doFinal(data.getBytes(Charsets.UTF_8)));
	}

	public static String decrypt(String data, String secret) throws Exception {
		// Input with upper-case hex digits or an odd length is rejected by the decoder with
		// IllegalArgumentException before any decryption.
		return new String(cipher(Cipher.DECRYPT_MODE, secret).doFinal(BaseEncoding.base16().lowerCase().decode(data)), Charsets.UTF_8);
	}

	@SuppressWarnings("deprecation")
	private static Cipher cipher(int mode, String secret) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(Hashing.md5().hashString(secret, Charsets.UTF_8).asBytes(), "AES"));
		return cipher;
	}
}
