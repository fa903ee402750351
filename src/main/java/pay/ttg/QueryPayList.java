/*
 * Lists the merchant's payment methods through the paylist endpoint. queryPayList sends the fixed
 * pmt_type list as the only data field, encrypted, signed and posted through TLinx2Util, and
 * prints the reply's errcode and msg. When data is present and the signature verifies, it decrypts
 * the data and prints it.
 */
package pay.ttg;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.TreeMap;

import utils.TLinx2Util;
import utils.TLinxAESCoder;

/**
 * 查询商户所有支付方
 */
public class QueryPayList {

	public void queryPayList(String signType) {	
		String pmtType ="0,1,2,3,4,5,6";
		String timestamp = (new Date().getTime() / 1000)+"";// 时间戳
		try {
			TreeMap<String, String> postmap = new TreeMap<String, String>();
			postmap.put("open_id", "YOUR_OPEN_ID");// open_id
			postmap.put("timestamp", timestamp);
			TreeMap<String, String> datamap = new TreeMap<String, String>();
			// The value is the fixed string set at the top of the method; the caller supplies no
			// filter.
			datamap.put("pmt_type", pmtType);// 查询所有
			
			// 参数加密
			TLinx2Util.handleEncrypt(datamap, postmap);
			// 签名 (rsa/sm2)
			TLinx2Util.handleSign(postmap, signType);// 第二个参数：SHA256withRSA，SM3withRSA，SM3withSM2
			String rspStr = TLinx2Util.handlePost(postmap, "paylist");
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
				
				// Unlike the other queries, the decrypted text is also passed through
				// TLinx2Util.unicodeToCn before printing.
				String respData = TLinx2Util.unicodeToCn(TLinxAESCoder.decrypt(dataStr.toString(), "YOUR_APP_SECRET"));// 解密后的data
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
		QueryPayList list = new QueryPayList();
		list.queryPayList("SHA256withRSA");
	}
}
