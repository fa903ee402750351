/*
 * Cancels an order through the remote paycancel endpoint and returns the parsed reply. payCancel
 * puts both order numbers in a sorted data map and hands it, with an outer post map holding
 * open_id and timestamp, to TLinx2Util for encryption, signing and posting. It then parses the
 * JSON reply. Only when errcode is "0", a data field is present and the signature verifies is data
 * decrypted with the app secret and put back into the returned object; main runs one cancellation
 * and prints the result.
 */
package pay.ttg;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.TreeMap;

import org.apache.log4j.Logger;

import utils.TLinx2Util;
import utils.TLinxAESCoder;

public class PayCancel {

	static Logger log = Logger.getLogger(PayCancel.class);
	/**
	 * 取消订单接口
	 * @param ordNo
	 * @param outNo
	 * @param signType
	 */
	public JSONObject payCancel(String ordNo, String outNo, String signType) {
		log.info("开始取消订单---->"+ordNo);
		// Stays an empty object if anything throws before the reply is parsed, because the catch
		// below only logs.
		JSONObject ret = new JSONObject();
		// Whole seconds since the epoch: 1700000000123 ms becomes "1700000000".
		String timestamp = (new Date().getTime() / 1000)+"";// 时间戳
		try {
			TreeMap<String, String> postmap = new TreeMap<String, String>();
			postmap.put("open_id", "YOUR_OPEN_ID");// open_id
			postmap.put("timestamp", timestamp);
			TreeMap<String, String> datamap = new TreeMap<String, String>();
			datamap.put("out_no", outNo);
			datamap.put("ord_no", ordNo);
			
			log.info("取消订单请求参数为---->"+datamap);
			
			// 参数加密
			TLinx2Util.handleEncrypt(datamap, postmap);
			// 签名 (rsa/sm2)
			TLinx2Util.handleSign(postmap, signType);// 第二个参数：SHA256withRSA，SM3withRSA，SM3withSM2
			String rspStr = TLinx2Util.handlePost(postmap, "paycancel");

			System.out.println("====post响应字符串= " + rspStr);

			//取消订单返回参数
			JSONObject respObject = JSONObject.parseObject(rspStr);
			// ret and respObject are the same object, so the put below replaces the encrypted data
			// string in the reply with its decrypted JSON object.
			ret = respObject;
			log.info("取消订单返回参数---->"+respObject);
			// 解析响应内容
			if("0".equals(respObject.getString("errcode"))) {
				//判断返回的是否可用
				Object dataStr = respObject.get("data");//获取加密的data内容
				
				if (!rspStr.isEmpty() && dataStr != null) {
					// 验签判断
					if (TLinx2Util.verifySign(respObject)) {
						
						String respData = TLinxAESCoder.decrypt(dataStr.toString(), "YOUR_APP_SECRET");// 解密后的data
						// 业务逻辑处理
						ret.put("data", JSONObject.parseObject(respData));
						System.out.println("==================响应data内容= " + respData);
					} else {
						log.error("==========验签失败==========");
					}
				} else {
					log.error("==========没有返回data数据==========");
				}
			}
		} catch (Exception e) {
			log.error("取消订单异常",e);

		}
		return ret;
	}
	
	public static void main(String[] args) {
		PayCancel cancel = new PayCancel();
		JSONObject json = cancel.payCancel("", "TEST1111661354319733", "SHA256withRSA");
		System.out.println(json);
	}

}
