/*
 * Downloads a merchant bill for one day from the bill endpoint. Unlike the other calls, nothing is
 * encrypted: scr_id, timestamp, a random 32-character string and the day go straight into the post
 * map, which is signed with the given pass. A reply that parses as JSON is printed as an error. A
 * reply that fails to parse is treated as the bill itself and written to a text file.
 */
package pay.ttg;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.google.common.io.Files;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.TreeMap;

import org.apache.commons.lang.RandomStringUtils;

import utils.TLinx2Util;

/**
 * 商家对接之账单接口
 */
public class QueryBill {

	public void queryBill(String scrId, String pass, String day, String signType) {	
		String timestamp = (new Date().getTime() / 1000)+"";// 时间戳
		try {
			TreeMap<String, String> postmap = new TreeMap<String, String>();
			postmap.put("scr_id", scrId);
			postmap.put("timestamp", timestamp);
			// Freshly drawn on each call, so two requests in the same second still carry different
			// values.
			postmap.put("rand_str", RandomStringUtils.randomAlphanumeric(32));// 随机32字符串
			postmap.put("day", day);
			System.out.println("postmap的值为----》"+postmap);
			// 签名 (rsa/sm2)
			TLinx2Util.handleSign(postmap, pass, signType);// 第三个参数：SHA256withRSA，SM3withRSA，SM3withSM2
			String rspStr = TLinx2Util.handlePost(postmap, "bill");
			System.out.println("====post响应字符串= " + rspStr);

			try {
				if (!rspStr.isEmpty()) {//判断返回内容是否有误
					JSONObject respObject = JSONObject.parseObject(rspStr);
					System.out.println("====响应错误码："+respObject.get("errcode"));
					System.out.println("====响应错误提示："+respObject.get("msg"));
				}
			} catch (JSONException e) {
				// 返回内容不是JSON，即为账单文件内容，保存到本地
				String filePath = "d:/mct1/bill";
				File file = new File(filePath);
				// mkdirs also creates any missing parent folders.
				if (!file.exists() && !file.isDirectory()) {
					file.mkdirs();
				}
				String fileExt = ".txt";
				String fileName = "bill_"+day;
				File tmpFile = new File(filePath, fileName+fileExt);
				if(tmpFile.exists()) {
					// An older bill for the same day is kept by renaming it to
					// bill_<day>_<seconds>.txt.bak before the new one is written.
					Files.move(tmpFile, new File(filePath, fileName+"_"+(System.currentTimeMillis()/1000)+fileExt+".bak"));
				}
				// Written in the platform's default charset, replacing nothing since any earlier
				// file was just moved aside.
				Files.write(rspStr, tmpFile, Charset.defaultCharset());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	
	public static void main(String[] args) {
		QueryBill bill = new QueryBill();
		bill.queryBill("YOUR_SCR_ID", "YOUR_PASS", "2022-08-26", "");
	}
}
