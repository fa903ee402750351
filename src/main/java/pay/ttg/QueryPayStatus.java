/*
 * Queries the payment status of one order through the paystatus endpoint, sending both the
 * platform order number and the merchant one. queryPayStatus encrypts, signs and posts the two
 * numbers, prints errcode and msg, and returns early when the reply has no data. After signature
 * verification it decrypts the data, prints it and prints its ord_no field.
 */
package pay.ttg;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.TreeMap;

import utils.TLinx2Util;
import utils.TLinxAESCoder;

/**
 * 查询订单支付状态
 */
public class QueryPayStatus {

	public void queryPayStatus(String ordNo, String outNo, String signType) {	
		String timestamp = (new Date().getTime() / 1000)+"";// 时间戳
		try {
			TreeMap<String, String> postmap = new TreeMap<String, String>();
			postmap.put("open_id", "YOUR_OPEN_ID");// open_id
			postmap.put("timestamp", timestamp);
			TreeMap<String, String> datamap = new TreeMap<String, String>();
			datamap.put("out_no", outNo);// 商户系统传入的订单号
			// Both numbers are sent even when one is empty, as main does with an ord_no of "".
			datamap.put("ord_no", ordNo);
			
			// 参数加密
			TLinx2Util.handleEncrypt(datamap, postmap);
			// 签名 (rsa/sm2)
			TLinx2Util.handleSign(postmap, signType);// 第二个参数：SHA256withRSA，SM3withRSA，SM3withSM2
			String rspStr = TLinx2Util.handlePost(postmap, "paystatus");
			System.out.println("====post响应字符串= " + rspStr);
			JSONObject respObject = JSONObject.parseObject(rspStr);
			System.out.println("====响应错误码："+respObject.get("errcode"));
			System.out.println("====响应错误提示："+respObject.get("msg"));
			
			Object dataStr = respObject.get("data");
			// 解析响应内容
			if (rspStr.isEmpty() || dataStr == null) {
				System.out.println("==========没有返回data数据==========");
				return;
			}
			if (TLinx2Util.verifySign(respObject)) {
				
				String respData = TLinxAESCoder.decrypt(dataStr.toString(), "YOUR_APP_SECRET");// 解密后的data
				// 业务逻辑处理
				System.out.println("=================响应data内容= " + respData);
				JSONObject jsonObject = JSONObject.parseObject(respData);
				// If the decrypted JSON has no ord_no, toString throws and the catch below prints
				// the trace instead.
				Object respOrdNo = jsonObject.get("ord_no");
				System.out.println("=================ord_no= " + respOrdNo.toString());
			} else {
				System.out.println("==========验签失败==========");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	
	public static void main(String[] args) {
		QueryPayStatus order = new QueryPayStatus();
		order.queryPayStatus("", "TEST00000111", "SHA256withRSA");
	}
}
