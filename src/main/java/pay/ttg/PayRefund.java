/*
 * Requests a refund of an earlier order through the payrefund endpoint and prints the outcome
 * instead of returning it. payRefund builds the data map from the order number, the new refund
 * number, the refund name, the amount, a remark and the merchant password hash, then has
 * TLinx2Util encrypt, sign and post it. The reply's errcode and msg are printed. data is decrypted
 * with the app secret only if it is present and the signature verifies.
 */
package pay.ttg;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.TreeMap;

import utils.TLinx2Util;
import utils.TLinxAESCoder;
import utils.TLinxSHA1;

public class PayRefund {

	/**
	 * @param outNo
	 * @param refundOutNo
	 * @param refundOrdName
	 * @param refundAmount 
	 * @param remark
	 * @param shopPass 商户密码的SHA1值
	 * @param signType
	 */
	public void payRefund(String outNo, String refundOutNo, String refundOrdName, Integer refundAmount, String remark, String shopPass, String signType) {	
		String timestamp = (new Date().getTime() / 1000)+"";// 时间戳
		try {
			TreeMap<String, String> postmap = new TreeMap<String, String>();
			postmap.put("open_id", "YOUR_OPEN_ID");// open_id
			postmap.put("timestamp", timestamp);
			TreeMap<String, String> datamap = new TreeMap<String, String>();
			datamap.put("out_no", outNo);
			datamap.put("refund_out_no", refundOutNo);
			datamap.put("refund_ord_name", refundOrdName);
			// A refundAmount of 1 becomes "1"; a null amount becomes the text "null".
			datamap.put("refund_amount", refundAmount+"");
			datamap.put("remark", remark);
			// shopPass is expected already hashed, as main does by applying TLinxSHA1.SHA1 to the
			// plain password.
			datamap.put("shop_pass", shopPass);
			
			// 参数加密
			TLinx2Util.handleEncrypt(datamap, postmap);
			// 签名 (rsa/sm2)
			TLinx2Util.handleSign(postmap, signType);// 第二个参数：SHA256withRSA，SM3withRSA，SM3withSM2
			String rspStr = TLinx2Util.handlePost(postmap, "payrefund");
			System.out.println("====post响应字符串= " + rspStr);
			
			JSONObject respObject = JSONObject.parseObject(rspStr);
			System.out.println("====响应错误码："+respObject.get("errcode"));
			System.out.println("====响应错误提示："+respObject.get("msg"));
			
			Object dataStr = respObject.get("data");
			// Unlike the order and cancel calls, errcode is not tested here; only the presence of
			// data and the signature decide what is printed.
			if (rspStr.isEmpty() || dataStr == null) {
				System.out.println("==========没有返回data数据==========");
				return;
			}
			if (TLinx2Util.verifySign(respObject)) {
				String respData = TLinxAESCoder.decrypt(dataStr.toString(), "YOUR_APP_SECRET");// 解密后的data
				// 业务逻辑处理
				System.out.println("=================响应data内容= " + respData);
			} else {
				System.out.println("==========验签失败==========");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	
	public static void main(String[] args) {
		PayRefund refund = new PayRefund();
		refund.payRefund("TEST00000111", "TEST0000T112", "退款测试", 1, null, TLinxSHA1.SHA1("123456"), "SHA256withRSA");
	}
}
