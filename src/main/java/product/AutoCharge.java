/*
 * Charges listed meter-reading records automatically. For each id, a lookup query decides whether
 * the record qualifies, and each qualifying record becomes a fixed cash-payment request that is
 * run through the heating charge logic. The two instance fields are reused and overwritten for
 * every charged record, so concurrent calls on one instance share them.
 */
package product;

import com.aote.logic.LogicServer;
import com.aote.sql.SqlServer;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutoCharge {

	private JSONObject operInfo = new JSONObject();
	private JSONObject chargeObj = new JSONObject();

    //对自动扣费字段非负的抄表记录执行扣费
	public void doAutoCharge(SqlServer sqlServer, LogicServer logicServer, JSONArray handIds, JSONObject clientData) throws Exception{
		System.out.println("handIds=" + handIds);
		JSONObject data = new JSONObject();
		for (int i = 0; i < handIds.length(); i++) {
			String id = handIds.getJSONObject(i).getString("id");
			// The same data object is reused, and put replaces its id on each pass. Only the first
			// returned row is consulted.
			JSONArray query = sqlServer.query("getIsAutoCharge", data.put("id", id), 0);
			if (query.length() > 0 && shouldCharge(query.getJSONObject(0))) {
				JSONObject queryRow = query.getJSONObject(0);
				// Every field is overwritten for each record, so nothing carries over from the
				// previous charge.
				setChargeObj(queryRow, id);
				setOperInfo(clientData);
				chargeObj.put("operInfo", operInfo);
				logicServer.run("heat_heatCharge_logic", chargeObj);
			}
		}
	}

	private void setChargeObj(JSONObject queryRow, String id) {
		chargeObj.put("f_collection", 0);
		chargeObj.put("f_credit", 0);
		chargeObj.put("f_payment","现金缴费");
		chargeObj.put("f_print","普通收据");
		chargeObj.put("f_userinfo_id", queryRow.getInt("f_userinfo_id"));
		chargeObj.put("f_credit_amount",0);
		chargeObj.put("handids", id);
	}

	private void setOperInfo(JSONObject clientData){
		operInfo.put("f_filiale", clientData.getString("f_filiale"));
		operInfo.put("f_filialeids",clientData.getString("f_filialeids"));
		operInfo.put("f_operator",clientData.getString("f_operator"));
		operInfo.put("f_orgstr", clientData.getString("f_orgstr"));
		operInfo.put("f_outlets", clientData.getString("f_outlets"));
	}

	private boolean shouldCharge(JSONObject object) {
		// Zero counts as chargeable: a value of 0 or more charges, and only negative values skip.
		// A missing or non-numeric field makes getFloat throw.
		if(object.getFloat("shouldautocharge") >= 0){
			return true;
		}
		return false;
	}
}
