/*
 * Builds, signs and sends form requests to a payment gateway, and checks the gateway's signed
 * replies, with every setting and key read from the shared CONF. A request map goes through
 * handleEncrypt, which puts the encrypted business JSON under data, then handleSign, which adds
 * sign_type and sign, then handlePost, which sends it to gateway.url plus a path and returns the
 * raw reply text. The encrypt step must come first, because the signature covers the data field.
 * verifySign rebuilds the same sorted string from a reply and checks it with the gateway public
 * key. Key properties are named merchant.rsa.private, gateway.sm2.public and so on, with the
 * middle part chosen by keyType.
 */
package utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.crypto.Signer;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.util.encoders.Base64;

/**
 * TLinx 开放接口工具：data 加密、签名、验签、POST 请求。设置见 tlinx.properties
 */
public class TLinx2Util {

	/**
	 * Shared by every method here and also read by the test and the gateway classes, so the
	 * settings are loaded once per class loader.
	 */
	public static final Properties CONF = new Properties();
	static {
		try {
			// A missing resource gives a null stream, which the InputStreamReader constructor
			// rejects with NullPointerException. That failure is caught too, so the class cannot
			// initialise and any later use of it fails with NoClassDefFoundError.
			CONF.load(new InputStreamReader(TLinx2Util.class.getResourceAsStream("/tlinx.properties"), Charsets.UTF_8));
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * 业务参数转 JSON 后用 app_secret 加密，放入 postmap 的 data
	 */
	public static void handleEncrypt(Map<String, ?> datamap, TreeMap<String, String> postmap) throws Exception {
		// The encrypted hex string replaces any earlier data entry. Because signText covers data,
		// signing before this call would give a signature the receiver cannot match.
		postmap.put("data", TLinxAESCoder.encrypt(JSON.toJSONString(datamap), CONF.getProperty("app_secret")));
	}

	/**
	 * 用商户私钥签名，signType：SHA256withRSA，SM3withRSA，SM3withSM2
	 */
	public static void handleSign(TreeMap<String, String> postmap, String signType) throws Exception {
		// sign_type is stored before the text is built, so it is part of what gets signed. For
		// example, open_id=a and data=ff give "data=ff&open_id=a&sign_type=SHA256withRSA".
		postmap.put("sign_type", signType);
		// keyType maps SM3withRSA to the rsa key as well; only a type ending in SM2 reads
		// merchant.sm2.private.
		postmap.put("sign", sign(signText(postmap), signType, CONF.getProperty("merchant." + keyType(signType) + ".private")));
	}

	/**
	 * 账单接口：参数连同 pass 签名；signType 为空时用 SHA1
	 */
	public static void handleSign(TreeMap<String, String> postmap, String pass, String signType) throws Exception {
		postmap.put("sign_type", signType);
		// pass goes only into this copy, so it is signed but never put into postmap and never
		// sent.
		TreeMap<String, String> signed = new TreeMap<String, String>(postmap);
		signed.put("pass", pass);
		String text = signText(signed);
		// With an empty signType, signText drops the empty sign_type from the text, so the SHA1
		// covers only the other fields plus pass. The empty sign_type is still stored in postmap.
		postmap.put("sign", signType.isEmpty() ? TLinxSHA1.SHA1(text) : sign(text, signType, CONF.getProperty("merchant." + keyType(signType) + ".private")));
	}

	public static String handlePost(TreeMap<String, String> postmap, String path) throws Exception {
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> e : postmap.entrySet()) {
			// Fields go out in key order because postmap is a TreeMap. Values are URL-encoded as
			// UTF-8, so a space becomes "+" and each Chinese character becomes three %XX bytes.
			form.append(form.length() == 0 ? "" : "&").append(e.getKey()).append("=").append(URLEncoder.encode(e.getValue(), "UTF-8"));
		}
		// path is appended exactly as given, with no separator added between it and gateway.url.
		HttpURLConnection conn = (HttpURLConnection) new URL(CONF.getProperty("gateway.url") + path).openConnection();
		// Asking for output makes HttpURLConnection send a POST instead of its default GET.
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(form.toString().getBytes(Charsets.UTF_8));
		}
		// getInputStream throws IOException for an HTTP error status, so this method returns only
		// the body of a successful reply.
		return new String(ByteStreams.toByteArray(conn.getInputStream()), Charsets.UTF_8);
	}

	/**
	 * 用网关公钥按响应的 sign_type 验签
	 */
	public static boolean verifySign(JSONObject resp) {
		// Every failure gives false instead of an exception, including a missing sign_type
		// (keyType then gets null), bad Base64, an unknown sign type or a missing key property.
		try {
			String signType = resp.getString("sign_type");
			// The whole reply, minus sign and any empty fields, is signed text here, so a change
			// to data, msg or timestamp makes the check fail.
			return verify(signText(resp), resp.getString("sign"), signType, CONF.getProperty("gateway." + keyType(signType) + ".public"));
		} catch (Exception e) {
			return false;
		}
	}

	public static String unicodeToCn(String str) {
		// Matches only a backslash, a u and exactly four hex digits. Any other text, including a
		// shorter escape, is copied through unchanged.
		Matcher m = Pattern.compile("\\\\u([0-9a-fA-F]{4})").matcher(str);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			// For example, the escape for code point 0041 becomes "A". quoteReplacement keeps a
			// decoded '$' or '\' from being read as a group reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
		}
		return m.appendTail(sb).toString();
	}

	/**
	 * 待签名串：除 sign 外非空参数按键排序，k=v&k=v
	 */
	public static String signText(Map<String, ?> params) {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, ?> e : new TreeMap<String, Object>(params).entrySet()) {
			String value = e.getValue() == null ? "" : e.getValue().toString();
			if (!"sign".equals(e.getKey()) && !value.isEmpty()) {
				text.append(text.length() == 0 ? "" : "&").append(e.getKey()).append("=").append(value);
			}
		}
		return text.toString();
	}

	public static String keyType(String signType) {
		// "SM3withSM2" gives sm2; "SHA256withRSA", "SM3withRSA" and any other text give rsa.
		return signType.endsWith("SM2") ? "sm2" : "rsa";
	}

	public static String sign(String text, String signType, String privateKey) throws Exception {
		Signer signer = signer(signType);
		// The key text is Base64 of an encoded private key. PrivateKeyFactory reads the key type
		// from that encoding, so it must match the algorithm signer() picks.
		signer.init(true, PrivateKeyFactory.createKey(Base64.decode(privateKey)));
		byte[] data = text.getBytes(Charsets.UTF_8);
		signer.update(data, 0, data.length);
		// Returns the signature as standard Base64, which handlePost then URL-encodes.
		return Base64.toBase64String(signer.generateSignature());
	}

	public static boolean verify(String text, String sign, String signType, String publicKey) throws Exception {
		Signer signer = signer(signType);
		signer.init(false, PublicKeyFactory.createKey(Base64.decode(publicKey)));
		byte[] data = text.getBytes(Charsets.UTF_8);
		signer.update(data, 0, data.length);
		// A wrong signature gives false, while sign text that is not valid Base64 throws instead.
		return signer.verifySignature(Base64.decode(sign));
	}

	/**
	 * A new signer is made on each call because signers keep digest state between update and sign
	 * or verify.
	 */
	private static Signer signer(String signType) {
		if ("SHA256withRSA".equals(signType)) {
			return new RSADigestSigner(new SHA256Digest());
		} else if ("SM3withRSA".equals(signType)) {
			// SM3Digest has no built-in algorithm identifier here, so the SM3 OID is passed
			// explicitly for the DigestInfo; the SHA-256 signer finds its own.
			return new RSADigestSigner(new SM3Digest(), GMObjectIdentifiers.sm3);
		} else if ("SM3withSM2".equals(signType)) {
			return new SM2Signer();
		}
		throw new IllegalArgumentException("不支持的签名方式: " + signType);
	}
}
