/*
 * Generates heating charge plan records with an extra date-limited discount. generate reads the
 * discount factor from mode (default 1, meaning no discount) and the discount window from the
 * request. It prices each request row or queried user through singleGenerate, stamps period,
 * operator, organisation and discount-window fields, and saves the record to t_handplan.
 * singleGenerate computes the total, payable and reduced amounts from area, unit price, user state
 * and reduction rate. calDiscountFee then moves a share of the payable amount into the reduction
 * when today falls inside the window. Nothing is returned to the caller.
 */
package product;

import com.aote.entity.EntityServer;
import com.aote.sql.SqlServer;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class GenerateCost_konggang {
	static Logger log = Logger.getLogger(GenerateCost_konggang.class);
	public void generate(SqlServer sql, EntityServer entity, JSONObject data) throws Exception {
		log.debug("开始生成费用");
		JSONArray rowsdata = data.getJSONArray("row");
		JSONObject mode = data.getJSONObject("mode");
		String startDate = data.getString("startDate");
		String endDate = data.getString("endDate");
		String f_operator = data.getString("f_operator");
		String f_filiale = data.getString("f_filiale");
		String f_outlets = data.getString("f_outlets");
		String f_orgstr = data.getString("f_orgstr");
		String f_filialeids = data.getString("f_filialeids");
		Boolean isCostAudit = data.getString("isCostAudit").equals("是");
		// Both window dates are required strings. calDiscountFee compares them with today's
		// yyyy-MM-dd text, so they need that same format to order correctly.
		String f_discount_begin_date = data.getString("f_discount_begin_date");
		String f_discount_end_date = data.getString("f_discount_end_date");

	    log.debug("aaaaaa"+ mode.opt("f_discount") );
		// The value, whether number or string, is turned into text before parsing, so mode may
		// hold 0.9 or "0.9". With no key the factor is 1 and the discount comes out as zero.
		BigDecimal f_discount = new BigDecimal( String.valueOf(mode.has("f_discount")?mode.get("f_discount"):"1" ));
		String auditState = isCostAudit ?"待审核":"有效";
		log.debug("isCostAudit = "+ isCostAudit);
		log.debug("auditState = "+ auditState);
		String[] dt = new String[]{f_discount_begin_date,f_discount_end_date};
		//以生成的行走
		//singleGenerate
		if(rowsdata.length()>0){
			for (Object row : rowsdata) {
				JSONObject json = singleGenerate((JSONObject) row, mode,dt,f_discount);
				// Only records built from request rows store f_discount; records for queried users
				// do not get this field.
				json.put("f_discount",f_discount);
				json.put("f_input_date", startDate);
				json.put("f_end_date", endDate);
				json.put("f_input_person", f_operator);
				json.put("f_whether_pay", "否");
				// 已抄表
				json.put("f_meter_state", "已抄表");
				json.put("f_hand_state", auditState);
				json.put("f_operator", f_operator);
				json.put("f_filiale", f_filiale);
				json.put("f_outlets", f_outlets);
				json.put("f_orgstr", f_orgstr);
				json.put("f_filialeids", f_filialeids);
				json.put("f_mark", startDate + "到" + endDate);
				json.put("f_expense_type", "供暖");
				json.put("f_discount_begin_date",f_discount_begin_date);
				json.put("f_discount_end_date",f_discount_end_date);
				entity.partialSave("t_handplan", json);
			}
		}else{
			log.debug("进入批量生成费用");
			// Batch mode passes the request's params unchanged to the user query, and each
			// returned user gets a record.
			JSONArray query = sql.query("heat_getUserInfo_sql",data.getJSONObject("params"), 0);
			for (Object row : query) {
				JSONObject json = singleGenerate((JSONObject) row, mode,dt,f_discount);
				json.put("f_input_date", startDate);
				json.put("f_end_date", endDate);
				json.put("f_input_person", f_operator);
				json.put("f_whether_pay", "否");
				// 已抄表
				json.put("f_meter_state", "已抄表");
				json.put("f_hand_state", auditState);
				json.put("f_operator", f_operator);
				json.put("f_filiale", f_filiale);
				json.put("f_outlets", f_outlets);
				json.put("f_orgstr", f_orgstr);
				json.put("f_filialeids", f_filialeids);
				json.put("f_mark", startDate + "到" + endDate);
				json.put("f_expense_type", "供暖");
				json.put("f_discount_begin_date",f_discount_begin_date);
				json.put("f_discount_end_date",f_discount_end_date);
				entity.partialSave("t_handplan", json);
			}
		}
	}

	public static JSONObject singleGenerate(JSONObject row, JSONObject mode,String[] dt,BigDecimal f_discount) throws Exception {
		String f_charge_mode ;
		String f_user_state = row.getString("f_user_state");
		int f_charge_number;
		//缴费方式    mode.has("f_charge_mode") 若这里生成单个缴费是手录的，模式连单是没有这个字段的
		if (mode.has("f_charge_mode")) {
			f_charge_mode = mode.getString("f_charge_mode");
			f_charge_number = mode.getInt("f_charge_number");
		} else {
			f_charge_mode = row.getString("f_charge_mode");
			f_charge_number = row.getInt("f_charge_number");
		}
		log.debug("计费方式:" + f_charge_mode);
		log.debug("计费天数:" + f_charge_number);
		log.debug("用户状态：" + f_user_state);

		//面积
		BigDecimal covered_area = new BigDecimal(String.valueOf(row.get("f_covered_area")));
		//减免率
		BigDecimal reduction_rate = new BigDecimal(1)
				.subtract(new BigDecimal(String.valueOf(row.get("f_reduction_rate"))));
		//层高
		BigDecimal f_floor_height = new BigDecimal(0);
		// A missing floor-height key leaves 0, and a JSON null becomes 3.
		if(row.has("f_floor_height")){
			String floor_height = String.valueOf(row.get("f_floor_height"));
			f_floor_height = new BigDecimal(floor_height.equals("null")?"3":floor_height);
		}
		//单价
		BigDecimal price = new BigDecimal(String.valueOf(row.get("f_price")));
		//总应交
		BigDecimal amount;

		// Users not in state 停用 pay area times price at two decimals. 停用 users pay that amount
		// times f_user_cost_ration from mode, which defaults to 1.
		if (!"停用".equals(f_user_state)) {
			//用户状态为正常
			amount = covered_area.multiply(price).setScale(2, BigDecimal.ROUND_HALF_UP);
		} else {
			//查看参数表,是否有参数

			String f_user_cost_ration = mode.optString("f_user_cost_ration", "1");
			// The ratio is checked with isNumber before parsing, so a malformed setting raises a
			// descriptive exception.
			if(!isNumber(f_user_cost_ration)){
				throw new Exception("报停用户费用比率参数异常！");
			}
			amount = covered_area.multiply(price).multiply(new BigDecimal(f_user_cost_ration))
					.setScale(2, BigDecimal.ROUND_HALF_UP);

		}
		BigDecimal standerd_height = new BigDecimal(3);
		BigDecimal rate = new BigDecimal("0.1");
		if(f_floor_height.compareTo(standerd_height)>0){
			BigDecimal overheight = f_floor_height.subtract(standerd_height);
		}

//		金额保留位数
		int amountReservedNumber;
		try {
			// optInt defaults to 2 for an absent or non-numeric setting, and any rounding failure
			// becomes a parameter error.
			amountReservedNumber = mode.optInt("amountReservedNumber", 2);
			log.debug("费用金额保留位数: " + amountReservedNumber);
			log.debug("原应交: " + amount);
			amount = amount.setScale(amountReservedNumber,BigDecimal.ROUND_HALF_UP);
			log.debug("保留此位数后应交: " + amount);
		}catch (Exception e){
			throw new Exception("费用生成金额保留位数参数异常!");
		}
//		应交费用 应交金额	总金额x减免率  按保留位数取整
		BigDecimal ought_fee = amount.multiply(reduction_rate).setScale(amountReservedNumber,BigDecimal.ROUND_HALF_UP);
//		减免费用	总金额 - 应交
		BigDecimal reduce_fee = amount.subtract(ought_fee).setScale(amountReservedNumber,BigDecimal.ROUND_HALF_UP);
		log.debug("ought_fee=="+ought_fee);
		log.debug("f_discount=="+f_discount);
		// The discount is taken from the already reduced payable amount and added to the
		// reduction, so the total still equals payable plus reduced. For example, payable 1680.00
		// with factor 0.9 inside the window gives a discount of 168.000. That leaves 1512.000
		// payable and 420.00 + 168.000 = 588.000 reduced. The discount is not re-rounded, so these
		// values can carry more decimals than amountReservedNumber.
		BigDecimal discount_fee = calDiscountFee(dt,ought_fee,f_discount);
		ought_fee = ought_fee.subtract(discount_fee);
		reduce_fee = reduce_fee.add(discount_fee);
		log.debug("reduction_rate:" + reduction_rate);
		log.debug("总金额:" + amount);
		log.debug("应交金额:" + ought_fee);
		log.debug("减免金额:" + reduce_fee);
		row.put("f_amount", amount);
		row.put("f_oughtfee", ought_fee);
		row.put("f_reduce_fee", reduce_fee);
		row.put("f_charge_mode", f_charge_mode);
		row.put("f_charge_number", f_charge_number);
		row.put("f_price", price);
		return row;
	}

	/**
	 * 判断是否是数字
	 * @param number
	 * @return true是数字，false不是数字
	 */
	private static boolean isNumber(String number) {
		// For example, "0.5" and "-1" pass and "abc" fails.
		return number.matches("(^[\\-0-9][0-9]*(.[0-9]+)?)$");
	}
	/**
	 * Returns oughtfee × (1 − discount) when today's date, formatted yyyy-MM-dd, lies between
	 * date[0] and date[1] inclusive, and zero otherwise. Plain string comparison works because
	 * that format sorts chronologically. A factor above 1 gives a negative discount fee, which
	 * raises the payable amount.
	 */
	private static BigDecimal calDiscountFee(String[] date,BigDecimal oughtfee,BigDecimal discount){
		//当天在折扣期内时，按折扣计算减免金额，否则为0
		BigDecimal discountFee = new BigDecimal(0);
		Date d = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd");
		String today = sdf.format(d);
		if(today.compareTo(date[0])>=0&&today.compareTo(date[1])<=0){
			discountFee = oughtfee.multiply(new BigDecimal(1).subtract(discount));
		}
		return discountFee;
	}
}
