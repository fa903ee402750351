/*
 * Places a payment order through the payorder endpoint. payOrder copies the order fields into a
 * sorted data map, turning amounts into strings and leaving out the discount and ignore amounts
 * when they are null. It passes that map, with the post map holding open_id and timestamp, to
 * TLinx2Util for encryption, signing and posting. The parsed reply is returned. When errcode is
 * "0" the reply is checked for data and signature, the data is decrypted and its trade_qrcode is
 * logged, and any failure adds a state and msg to the reply. main sends one sample order.
 */
package pay.ttg;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.TreeMap;

import org.apache.log4j.Logger;

import utils.TLinx2Util;
import utils.TLinxAESCoder;

/**
 * 商家接口-支付统一下订单接口
 */
public class PayOrder {

	static Logger log = Logger.getLogger(PayOrder.class);
	/**
	 * @param outNo
	 * @param pmtTag
	 * @param pmtName 
	 * @param ordName
	 * @param originalAmount
	 * @param discountAmount
	 * @param ignoreAmount
	 * @param tradeAmount
	 * @param tradeAccount
	 * @param tradeNo
	 * @param tradeResult
	 * @param remark
	 * @param authCode
	 * @param tag
	 * @param jumpUrl
	 * @param notifyUrl
	 * @param locationInfo
	 * @param ipInfo
	 * @param signType
	 * @return
	 */
	public JSONObject payOrder(String outNo, String pmtTag, String pmtName, String ordName, Integer originalAmount,
			Integer discountAmount, Integer ignoreAmount, Integer tradeAmount, String tradeAccount, String tradeNo,
			String tradeResult, String remark, String authCode, String tag, String jumpUrl, String notifyUrl,
			String locationInfo, String ipInfo, String signType) {
		log.info("开始下支付订单");
		String timestamp = (new Date().getTime() / 1000)+"";// 时间戳
		JSONObject ret = new JSONObject();
		try {
			TreeMap<String, String> postmap = new TreeMap<String, String>();
			postmap.put("open_id", "YOUR_OPEN_ID");// open_id
			postmap.put("timestamp", timestamp);
			
			TreeMap<String, Object> datamap = new TreeMap<String, Object>();
			datamap.put("out_no", outNo);
			datamap.put("pmt_tag", pmtTag);
			datamap.put("ord_name", ordName);//订单名称
			// Integer + "" gives a decimal string, and a null Integer gives the text "null" rather
			// than being left out, unlike the two optional amounts below.
			datamap.put("original_amount", originalAmount+"");
			if(discountAmount!=null) {
				datamap.put("discount_amount", discountAmount+"");//折扣金额
			}
			if(ignoreAmount!=null) {
				datamap.put("ignore_amount", ignoreAmount+"");
			}
			
			datamap.put("trade_amount", tradeAmount+"");//支付金额
			datamap.put("remark", remark);//备注
			datamap.put("tag", tag);
			datamap.put("notify_url", notifyUrl);//订单通知地址
			// Receives locationInfo, which main builds as "lat,lng", e.g. "114.23,23.23".
			datamap.put("ord_ip", locationInfo);//经纬度
			datamap.put("ord_tml_ip", ipInfo);//用户终端IP地址
			log.info("下订单请求参数为---->"+datamap+"data---->"+datamap);
			// 参数加密
			TLinx2Util.handleEncrypt(datamap, postmap);
			// 签名 (rsa/sm2)
			TLinx2Util.handleSign(postmap, signType);// 第二个参数：SHA256withRSA，SM3withRSA，SM3withSM2
			
			String rspStr = TLinx2Util.handlePost(postmap, "payorder");
			
			JSONObject respObject = JSONObject.parseObject(rspStr);
			// ret is the reply itself, so the state and msg added below land in the same object
			// the caller gets back.
			ret = respObject;
			log.info("====post响应字符串= " + respObject);
			Object dataStr = respObject.get("data");
			// A nonzero or missing errcode skips every check below and returns the reply as
			// parsed.
			if("0".equals(respObject.getString("errcode"))) {
				// 判断是否有返回data
				
				if (!rspStr.isEmpty() && dataStr != null) {
					// 验签判断
					if (TLinx2Util.verifySign(respObject)) {
						String respData = TLinxAESCoder.decrypt(dataStr.toString(), "YOUR_APP_SECRET");// 解密后的data
						// 业务逻辑处理
						System.out.println("=================响应data内容= " + respData);
						JSONObject jsonObject = JSONObject.parseObject(respData);
						// A decrypted reply without trade_qrcode makes the toString below throw,
						// which the catch only prints.
						Object tradeQrcode = jsonObject.get("trade_qrcode");
						log.info("=================支付二维码地址= " + tradeQrcode.toString());
						
					} else {
						log.error( "==========验签失败==========");
						ret.put("state", "502");
						ret.put("msg", "验签失败");
					}
				} else {
					log.error("==========没有返回data数据==========");
					log.error("==========验签失败==========");
					// State 503 marks a reply with no data field, and 502 marks one whose
					// signature fails.
					ret.put("state", "503");
					ret.put("msg", "没有返回data数据");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	public static void main(String[] args) {
		PayOrder order = new PayOrder();
		String lat = "114.23";
        String lng = "23.23";
        String ipInfo = "192.168.1.1";
		order.payOrder("TEST111"+System.currentTimeMillis(), 
				"WeixinXJYH", "微信", "测试供暖费", 10000, 500, 0, 9500, 
				null, null, null, "测试订单", null, 
				"附加数据", null, "", lat+","+lng, ipInfo,
				"SHA256withRSA");
		
	}
}
