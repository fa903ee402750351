/*
 * Runs the payment request classes against an HTTP gateway started in-process once for the whole
 * class. Each test places an order with a fresh out_no taken from System.nanoTime, so tests share
 * one gateway and its order list without clashing. The helper order checks errcode, checks the
 * signature and decrypts the reply data. paidOrder also pays the order by fetching its QR URL.
 * printed captures console output, because several calls report their results only by printing.
 */
package pay.ttg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.google.common.io.Resources;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import tlinx.TLinxGateway;
import utils.TLinx2Util;
import utils.TLinxAESCoder;
import utils.TLinxSHA1;

public class PayTest {

	/**
	 * Static, so all tests talk to one server, and orders placed by earlier tests stay in its
	 * memory.
	 */
	static HttpServer gateway;

	@BeforeClass
	public static void start() throws Exception {
		gateway = TLinxGateway.start();
	}

	@AfterClass
	public static void stop() {
		// A delay of 0 stops the server at once, without waiting for exchanges still running.
		gateway.stop(0);
	}

	/** 下单，返回验签通过后解密的 data */
	static JSONObject order(String signType) throws Exception {
		// The gateway refuses an out_no it already holds, which is why a nanoTime-based number is
		// used. The order is expected to come back with trade_amount 9500.
		JSONObject ret = new PayOrder().payOrder("T" + System.nanoTime(), "WeixinXJYH", "微信", "测试供暖费", 10000, 500, 0, 9500,
				null, null, null, "测试订单", null, "附加数据", null, "", "114.23,23.23", "127.0.0.1", signType);
		assertEquals("0", ret.getString("errcode"));
		assertTrue(TLinx2Util.verifySign(ret));
		// The secret given here must be the one the gateway encrypts replies with, or decryption
		// fails with a padding error.
		return JSON.parseObject(TLinxAESCoder.decrypt(ret.getString("data"), "YOUR_APP_SECRET"));
	}

	/** 下单并扫码付款，返回 out_no */
	static String paidOrder() throws Exception {
		JSONObject data = order("SHA256withRSA");
		// Fetching the QR URL is what marks the order as paid in the gateway; any other answer
		// there means the order could not be paid.
		assertEquals("支付成功", Resources.toString(new URL(data.getString("trade_qrcode")), Charsets.UTF_8));
		return data.getString("out_no");
	}

	/** 运行并返回其打到 System.out 与 System.err 的内容 */
	static String printed(Runnable job) throws Exception {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush and UTF-8 keep Chinese output intact whatever the platform default charset is.
		PrintStream capture = new PrintStream(buf, true, "UTF-8");
		System.setOut(capture);
		System.setErr(capture);
		try {
			job.run();
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return buf.toString("UTF-8");
	}

	@Test
	public void payOrderReturnsQrcode() throws Exception {
		JSONObject data = order("SHA256withRSA");
		assertEquals(9500, data.getIntValue("trade_amount"));
		assertEquals("待支付", data.getString("status"));
		// Checks that the QR link points at the configured gateway address.
		assertTrue(data.getString("trade_qrcode").startsWith(TLinx2Util.CONF.getProperty("gateway.url")));
	}

	@Test
	public void payCancelReturnsDecryptedData() throws Exception {
		String outNo = order("SHA256withRSA").getString("out_no");
		JSONObject ret = new PayCancel().payCancel("", outNo, "SHA256withRSA");
		assertEquals("已取消", ret.getJSONObject("data").getString("status"));
	}

	@Test
	public void payRefund() throws Exception {
		String outNo = paidOrder();
		// Refunds 9000 of the 9500 paid; the printed reply must show the running refund total.
		String out = printed(() -> new PayRefund().payRefund(outNo, "R" + outNo, "退款测试", 9000, null, TLinxSHA1.SHA1("123456"), "SHA256withRSA"));
		assertTrue(out, out.contains("\"refund_amount\":9000"));
	}

	@Test
	public void queryOrderViewAndUnknownOrder() throws Exception {
		String outNo = paidOrder();
		String out = printed(() -> new QueryOrderView().queryOrderView(outNo, "SHA256withRSA"));
		assertTrue(out, out.contains("\"ord_name\":\"测试供暖费\""));
		out = printed(() -> new QueryOrderView().queryOrderView("NO_SUCH_ORDER", "SHA256withRSA"));
		// A missing order must come back as an error message in the gateway reply, not as a thrown
		// exception.
		assertTrue(out, out.contains("====响应错误提示：订单不存在"));
		// Makes sure that no exception stack trace appears in the captured output.
		assertFalse(out, out.contains("Exception"));
	}

	@Test
	public void queryPayStatus() throws Exception {
		String outNo = paidOrder();
		String out = printed(() -> new QueryPayStatus().queryPayStatus("", outNo, "SHA256withRSA"));
		assertTrue(out, out.contains("\"status\":\"已支付\""));
	}

	@Test
	public void queryPayListInChinese() throws Exception {
		String out = printed(() -> new QueryPayList().queryPayList("SHA256withRSA"));
		assertTrue(out, out.contains("\"pmt_name\":\"银联云闪付\""));
	}

	@Test
	public void queryBillSavesDayAndKeepsOld() throws Exception {
		String outNo = paidOrder();
		String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// The file name uses the same day string that the gateway matches against the start of
		// trade_time.
		File bill = new File("d:/mct1/bill/bill_" + day + ".txt");
		// An empty sign type sends the bill request down the SHA1-with-pass path.
		new QueryBill().queryBill("YOUR_SCR_ID", "YOUR_PASS", day, "");
		assertTrue(Files.asCharSource(bill, Charset.defaultCharset()).read().contains(outNo));
		new QueryBill().queryBill("YOUR_SCR_ID", "YOUR_PASS", day, "SM3withSM2");
		// After a second fetch for the same day, the earlier file is expected to be kept as
		// bill_<day>_*.bak.
		assertTrue(bill.getParentFile().list((dir, name) -> name.startsWith("bill_" + day + "_") && name.endsWith(".bak")).length > 0);
	}

	@Test
	public void alteredResponseFailsVerifySign() throws Exception {
		JSONObject ret = new PayOrder().payOrder("T" + System.nanoTime(), "WeixinXJYH", "微信", "测试", 1, null, null, 1,
				null, null, null, null, null, null, null, "", "", "", "SHA256withRSA");
		assertTrue(TLinx2Util.verifySign(ret));
		String data = ret.getString("data");
		// Dropping one character and appending "0" keeps the same length and hex form, but the
		// signed text changes, so verification must fail.
		assertFalse(TLinx2Util.verifySign(new JSONObject(ret).fluentPut("data", data.substring(1) + "0")));
		// A 40-character hex digest is also valid Base64, so this tests a well-formed but wrong
		// signature rather than a decode error.
		assertFalse(TLinx2Util.verifySign(new JSONObject(ret).fluentPut("data", data).fluentPut("sign", TLinxSHA1.SHA1(data))));
	}

	@Test
	public void eachSignTypeAccepted() throws Exception {
		// Round-trips once with each sign type, so every key pair in the settings is exercised in
		// both directions.
		for (String signType : new String[] {"SHA256withRSA", "SM3withRSA", "SM3withSM2"}) {
			assertEquals(9500, order(signType).getIntValue("trade_amount"));
		}
	}
}
