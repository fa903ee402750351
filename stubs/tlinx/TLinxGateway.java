package tlinx;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import utils.TLinx2Util;
import utils.TLinxAESCoder;
import utils.TLinxSHA1;

/**
 * 替身：TLinx 开放支付网关（收单方的服务器），此处接不到真网关。
 * 监听 tlinx.properties 中 gateway.url 所指的本机端口，自己的设置在 stubs/tlinx/gateway.properties。
 * 订单存于内存：下单、扫 trade_qrcode 付款、查询、取消、退款、支付方式列表、日账单。
 */
public class TLinxGateway implements HttpHandler {

	static final Properties CONF = new Properties();
	static {
		try {
			CONF.load(new InputStreamReader(new FileInputStream("stubs/tlinx/gateway.properties"), Charsets.UTF_8));
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private final Map<String, JSONObject> orders = new LinkedHashMap<String, JSONObject>();

	public static HttpServer start() throws IOException {
		URL url = new URL(TLinx2Util.CONF.getProperty("gateway.url"));
		HttpServer server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
		server.createContext(url.getPath(), new TLinxGateway());
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("TLinx 网关替身已启动: " + TLinx2Util.CONF.getProperty("gateway.url"));
	}

	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring(ex.getHttpContext().getPath().length());
		String body;
		try {
			if (path.startsWith("qrcode/")) {
				body = pay(orders.get(path.substring("qrcode/".length())));
			} else {
				TreeMap<String, String> req = new TreeMap<String, String>();
				for (String pair : new String(ByteStreams.toByteArray(ex.getRequestBody()), Charsets.UTF_8).split("&")) {
					int eq = pair.indexOf('=');
					req.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
				body = "bill".equals(path) ? bill(req) : answer(path, req);
			}
		} catch (Exception e) {
			JSONObject error = new JSONObject();
			error.put("errcode", "1");
			error.put("msg", e.getMessage() != null ? e.getMessage() : e.toString());
			body = error.toJSONString();
		}
		byte[] out = body.getBytes(Charsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
		ex.sendResponseHeaders(200, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	/** 扮演付款人：扫码即支付 */
	private String pay(JSONObject order) {
		if (order == null || !"待支付".equals(order.getString("status"))) {
			return "订单不可支付";
		}
		order.put("status", "已支付");
		return "支付成功";
	}

	private String answer(String path, TreeMap<String, String> req) throws Exception {
		if (!CONF.getProperty("open_id").equals(req.get("open_id"))) {
			throw new IllegalArgumentException("open_id 无效");
		}
		checkSign(req);
		JSONObject data = JSON.parseObject(TLinxAESCoder.decrypt(req.get("data"), CONF.getProperty("app_secret")));
		JSONObject order = "payorder".equals(path) || "paylist".equals(path) ? null : find(data);
		String result;
		if ("payorder".equals(path)) {
			result = JSON.toJSONString(payOrder(data));
		} else if ("paystatus".equals(path)) {
			result = JSON.toJSONString(new JSONObject().fluentPut("ord_no", order.get("ord_no"))
					.fluentPut("out_no", order.get("out_no")).fluentPut("status", order.get("status")));
		} else if ("order/view".equals(path)) {
			result = JSON.toJSONString(order);
		} else if ("paycancel".equals(path)) {
			if (!"待支付".equals(order.getString("status"))) {
				throw new IllegalArgumentException("订单" + order.getString("status") + "，不能取消");
			}
			result = JSON.toJSONString(order.fluentPut("status", "已取消"));
		} else if ("payrefund".equals(path)) {
			result = JSON.toJSONString(refund(order, data));
		} else if ("paylist".equals(path)) {
			List<String> types = Arrays.asList(data.getString("pmt_type").split(","));
			JSONArray list = new JSONArray();
			for (Object method : JSON.parseArray(CONF.getProperty("pay_methods"))) {
				if (types.contains(((JSONObject) method).getString("pmt_type"))) {
					list.add(method);
				}
			}
			result = JSON.toJSONString(list, SerializerFeature.BrowserCompatible);
		} else {
			throw new IllegalArgumentException("未知接口: " + path);
		}
		TreeMap<String, String> resp = new TreeMap<String, String>();
		resp.put("errcode", "0");
		resp.put("msg", "成功");
		resp.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		resp.put("data", TLinxAESCoder.encrypt(result, CONF.getProperty("app_secret")));
		resp.put("sign_type", req.get("sign_type"));
		resp.put("sign", TLinx2Util.sign(TLinx2Util.signText(resp), req.get("sign_type"),
				CONF.getProperty("gateway." + TLinx2Util.keyType(req.get("sign_type")) + ".private")));
		return JSON.toJSONString(resp);
	}

	private JSONObject payOrder(JSONObject data) {
		if (data.getString("out_no") == null || data.getString("out_no").isEmpty() || lookup(data) != null) {
			throw new IllegalArgumentException("out_no 为空或已存在");
		}
		String ordNo = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + (orders.size() + 1000);
		data.put("ord_no", ordNo);
		data.put("trade_amount", Integer.parseInt(data.getString("trade_amount")));
		data.put("trade_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		data.put("status", "待支付");
		data.put("trade_qrcode", TLinx2Util.CONF.getProperty("gateway.url") + "qrcode/" + ordNo);
		orders.put(ordNo, data);
		return data;
	}

	private JSONObject refund(JSONObject order, JSONObject data) {
		if (!TLinxSHA1.SHA1(CONF.getProperty("shop_pass")).equals(data.getString("shop_pass"))) {
			throw new IllegalArgumentException("商户密码错误");
		}
		if (!"已支付".equals(order.getString("status"))) {
			throw new IllegalArgumentException("订单" + order.getString("status") + "，不能退款");
		}
		int amount = Integer.parseInt(data.getString("refund_amount"));
		int refunded = order.getIntValue("refund_amount") + amount;
		if (amount <= 0 || refunded > order.getIntValue("trade_amount")) {
			throw new IllegalArgumentException("退款金额超出可退金额");
		}
		order.put("refund_amount", refunded);
		return order.fluentPut("refund_out_no", data.getString("refund_out_no"));
	}

	/** 账单：用 scr_id 的 pass 签名，返回当天订单的文本 */
	private String bill(TreeMap<String, String> req) throws Exception {
		if (!CONF.getProperty("scr_id").equals(req.get("scr_id"))) {
			throw new IllegalArgumentException("scr_id 无效");
		}
		req.put("pass", CONF.getProperty("pass"));
		checkSign(req);
		StringBuilder bill = new StringBuilder("ord_no,out_no,ord_name,trade_amount,status,trade_time\n");
		for (JSONObject o : orders.values()) {
			if (o.getString("trade_time").startsWith(req.get("day"))) {
				bill.append(String.join(",", o.getString("ord_no"), o.getString("out_no"), o.getString("ord_name"),
						o.getString("trade_amount"), o.getString("status"), o.getString("trade_time"))).append("\n");
			}
		}
		return bill.toString();
	}

	/** 商户公钥验签；sign_type 为空时只有带 pass 的账单请求可用 SHA1 */
	private static void checkSign(TreeMap<String, String> req) throws Exception {
		String signType = req.get("sign_type");
		String text = TLinx2Util.signText(req);
		boolean ok = signType.isEmpty() && req.containsKey("pass") ? TLinxSHA1.SHA1(text).equals(req.get("sign"))
				: TLinx2Util.verify(text, req.get("sign"), signType, CONF.getProperty("merchant." + TLinx2Util.keyType(signType) + ".public"));
		if (!ok) {
			throw new IllegalArgumentException("签名错误");
		}
	}

	private JSONObject lookup(JSONObject data) {
		for (JSONObject o : orders.values()) {
			if (o.getString("ord_no").equals(data.getString("ord_no")) || o.getString("out_no").equals(data.getString("out_no"))) {
				return o;
			}
		}
		return null;
	}

	private JSONObject find(JSONObject data) {
		JSONObject order = lookup(data);
		if (order == null) {
			throw new IllegalArgumentException("订单不存在");
		}
		return order;
	}
}
