package product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import host.PluginHost;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.h2.tools.RunScript;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class PluginTest {

	PluginHost host;

	@Before
	public void loadUsers() throws Exception {
		// An unnamed mem URL gives each connection its own private database, so no rows carry over
		// between tests.
		Connection conn = DriverManager.getConnection("jdbc:h2:mem:");
		host = new PluginHost(conn);
		// Users are loaded after the PluginHost constructor because the constructor creates the
		// tables.
		RunScript.execute(conn, Files.newReader(new File("examples/users.sql"), Charsets.UTF_8));
	}

	static JSONObject example(String name) throws Exception {
		return new JSONObject(Files.asCharSource(new File("examples/" + name + ".json"), Charsets.UTF_8).read());
	}

	/** 该用户最新的一条 t_handplan */
	JSONObject handplan(int userId) throws Exception {
		// Rows are ordered by descending id, so index 0 is the newest row. A user with no rows
		// makes getJSONObject throw JSONException.
		return host.sql.rows("select * from t_handplan where f_userinfo_id = " + userId + " order by id desc").getJSONObject(0);
	}

	@Test
	public void generateInBatchAndFromRows() throws Exception {
		JSONArray ids = (JSONArray) host.run("generate", example("generate"));
		assertEquals(3, ids.length());
		JSONObject fee = handplan(2);
		// The 220 reduction is 10% of 2200, and 2200 - 220 = 1980 is the fee owed.
		assertEquals("2200.00", fee.get("f_amount").toString());
		assertEquals("1980.00", fee.get("f_oughtfee").toString());
		assertEquals("220.00", fee.get("f_reduce_fee").toString());
		assertEquals("待审核", fee.getString("f_hand_state"));
		assertTrue(fee.get("f_old_date").toString().startsWith("2027-04-14"));
		assertEquals("0.00", handplan(3).get("f_amount").toString());

		// Passes one user row from heat_getUserInfo_sql instead of the batch condition, and sets
		// f_overduedays to null, which leaves f_old_date empty.
		JSONObject in = example("generate").put("f_overduedays", JSONObject.NULL).put("isCostAudit", "否")
				.put("row", host.sql.query("heat_getUserInfo_sql", new JSONObject().put("condition", "id = 1"), 0));
		ids = (JSONArray) host.run("generate", in);
		fee = handplan(1);
		// The id the plugin returns must be that of the row just written.
		assertEquals(ids.getJSONObject(0).getLong("id"), fee.getLong("id"));
		assertEquals("2500.00", fee.get("f_oughtfee").toString());
		assertEquals("有效", fee.getString("f_hand_state"));
		assertTrue(fee.isNull("f_old_date"));
	}

	@Test
	public void konggangDiscountOnlyInsideWindow() throws Exception {
		// Setting both window ends to today puts the discount window exactly on the day of the
		// run.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		host.run("konggang", example("konggang").put("f_discount_begin_date", today).put("f_discount_end_date", today));
		// For user 1, the 2500 fee minus a 500 reduction leaves 2000 owed.
		assertEquals("2000.00", handplan(1).get("f_oughtfee").toString());
		assertEquals("500.00", handplan(1).get("f_reduce_fee").toString());
		// 减免率 10% 后再打八折：1800 -> 1440，减免 200 + 360
		assertEquals("1440.00 560.00", handplan(2).get("f_oughtfee") + " " + handplan(2).get("f_reduce_fee"));
		// 模式中没有折扣时按 1，不减免
		host.run("konggang", example("konggang").put("mode", new JSONObject()).put("f_discount_begin_date", today).put("f_discount_end_date", today));
		assertEquals("2500.00 0.00", handplan(1).get("f_oughtfee") + " " + handplan(1).get("f_reduce_fee"));
		// A window entirely in 2000 does not include today, so the full 2500 is owed.
		host.run("konggang", example("konggang").put("f_discount_begin_date", "2000-01-01").put("f_discount_end_date", "2000-12-31"));
		assertEquals("2500.00", handplan(1).get("f_oughtfee").toString());
		assertEquals("0.00", handplan(1).get("f_reduce_fee").toString());

		JSONObject row = new JSONObject().put("f_user_state", "停用").put("f_covered_area", 100).put("f_reduction_rate", 0)
				.put("f_price", 25).put("f_charge_mode", "按面积").put("f_charge_number", 1);
		// Stopped user: 100 x 25 = 2500, and a ratio of 0.5 gives 1250. The ratio applies even
		// though the discount window is in the past and the discount is 1.
		GenerateCost_konggang.singleGenerate(row, new JSONObject().put("f_user_cost_ration", "0.5"), new String[]{"2000-01-01", "2000-12-31"}, BigDecimal.ONE);
		assertEquals("1250.00", row.get("f_amount").toString());
	}

	@Test
	public void auditByConditionAndByRows() throws Exception {
		host.run("generate", example("generate"));
		host.run("audit", example("audit"));
		// The audit example is expected to validate all three generated records and set their
		// audit date.
		assertEquals(3, host.sql.rows("select id from t_handplan where f_hand_state = '有效' and f_audit_date is not null").length());
		// When explicit rows are given, only those ids change; record 2 keeps its earlier state.
		host.run("audit", example("audit").put("hand_state", "作废").put("row", new JSONArray().put(new JSONObject().put("id", 1))));
		assertEquals("作废", handplan(1).getString("f_hand_state"));
		assertEquals("有效", handplan(2).getString("f_hand_state"));
	}

	@Test
	public void filePurseByCodeAndByOldCode() throws Exception {
		JSONObject res = (JSONObject) host.run("filePurse", example("filePurse"));
		assertEquals(1, res.getInt("successSize"));
		assertEquals(1, res.getInt("failSize"));
		// The first recorded call is the charge for user 1, with the amount and operator taken
		// from the input data.
		JSONObject charge = host.logic.calls.get(0);
		assertEquals("heat_heatCharge_logic", charge.getString("logic"));
		assertEquals(1, charge.getJSONObject("params").getInt("f_userinfo_id"));
		assertEquals("2500", charge.getJSONObject("params").getString("f_collection"));
		assertEquals("管理员", charge.getJSONObject("params").getJSONObject("operInfo").getString("f_operator"));
		try (XSSFWorkbook book = new XSSFWorkbook(res.getString("filePath"))) {
			Row row = book.getSheetAt(0).getRow(1);
			// Row 0 is the header, so row 1 is the one failed input line, written out with its
			// code, name and amount.
			assertEquals("U009 赵六 100", row.getCell(0) + " " + row.getCell(1) + " " + row.getCell(2));
		}
		try {
			host.run("filePurse", example("filePurse").put("excelData", new JSONArray()));
			fail("空文件下账应报错");
		} catch (Exception expected) {
		}

		// A single row that names an old code instead of a current one must still resolve to user
		// 2.
		JSONObject in = example("filePurse").put("excelData", new JSONArray().put(new JSONObject().put("data",
				new JSONObject().put("f_olduserinfo_code", "OLD002").put("f_user_name", "李四").put("f_collection", "80"))));
		res = (JSONObject) host.run("filePurse", in);
		assertEquals(0, res.getInt("failSize"));
		// Index 1 because the first run in this test already recorded call 0.
		assertEquals(2, host.logic.calls.get(1).getJSONObject("params").getInt("f_userinfo_id"));
	}

	@Test
	public void autoChargeOnlyCoveredRecords() throws Exception {
		host.run("generate", example("generate"));
		host.run("autoCharge", example("autoCharge"));
		assertEquals(2, host.logic.calls.size());
		assertEquals("1", host.logic.calls.get(0).getJSONObject("params").getString("handids"));
		// Records 1 and 3 are charged with one call each, and record 2 gets no call.
		assertEquals("3", host.logic.calls.get(1).getJSONObject("params").getString("handids"));
	}

	@Test
	public void singleGenerateRules() throws Exception {
		JSONObject row = new JSONObject().put("f_user_state", "正常").put("f_covered_area", 10).put("f_reduction_rate", "0.25")
				.put("f_floor_height", 5).put("f_price", "3.33").put("f_charge_mode", "按面积").put("f_charge_number", 1);
		// 33.30，层高超 2 米加 20%：39.96；减免 25%
		GenerateCost.singleGenerate(row, new JSONObject());
		// 39.96 x 0.25 = 9.99 reduced and 39.96 - 9.99 = 29.97 owed.
		assertEquals("39.96 29.97 9.99", row.get("f_amount") + " " + row.get("f_oughtfee") + " " + row.get("f_reduce_fee"));
		// Zero decimal places: 39.96 rounds to 40, 29.97 to 30 and 9.99 to 10.
		GenerateCost.singleGenerate(row, new JSONObject().put("amountReservedNumber", 0));
		assertEquals("40 30 10", row.get("f_amount") + " " + row.get("f_oughtfee") + " " + row.get("f_reduce_fee"));
		try {
			GenerateCost.singleGenerate(row.put("f_user_state", "停用"), new JSONObject().put("f_user_cost_ration", "半价"));
			fail();
		} catch (Exception e) {
			assertEquals("报停用户费用比率参数异常！", e.getMessage());
		}
		GenerateCost.singleGenerate(row, new JSONObject().put("f_user_cost_ration", "0.5"));
		// 39.96 x 0.5 = 19.98 for the stopped user.
		assertEquals("19.98", row.get("f_amount").toString());
	}
}
