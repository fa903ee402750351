/*
 * Audits heating charge plans and posts payments in bulk. audit stamps an audit state and date
 * onto t_handplan rows, either the rows passed in or, when none are passed, every row a condition
 * query returns. filePurse matches uploaded spreadsheet rows to users by code and posts the
 * matched rows through batchHeatOverdue, which runs the heating charge logic row by row. It then
 * writes unmatched rows to a new spreadsheet and returns the counts and that file's path.
 */
package product;

import com.af.plugins.DateTools;
import com.aote.entity.EntityServer;
import com.aote.logic.LogicServer;
import com.aote.sql.SqlServer;
import com.aote.util.ExcelUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ExpenseAudit {
	static Logger log = Logger.getLogger(ExpenseAudit.class);
	public void audit(SqlServer sql, EntityServer entity, JSONObject data) throws Exception {
		log.debug("开始审核");
		JSONArray rowsdata = data.getJSONArray("row");
		// The value is discarded, but getString still throws when f_operator is missing or null,
		// so the request must carry it.
		data.getString("f_operator");
		String f_hand_state = data.getString("hand_state");
		// One timestamp is taken up front, so every row saved in this call gets the same audit
		// date.
		String nowDate = DateTools.getNow2();
		//以生成的行走
		if(rowsdata.length()>0){
			for (Object row : rowsdata) {
				JSONObject json = (JSONObject) row;
				json.put("f_hand_state", f_hand_state);
				json.put("f_audit_date", nowDate);
				entity.partialSave("t_handplan",json);
			}
		}else{
			log.debug("进入批量审核");
			// Batch mode passes the caller's condition string as the query's condition parameter
			// and updates every returned row.
			JSONArray query = sql.query("heat_expenseAudit_sql",new JSONObject().put("condition",data.getString("condition")), 0);
			for (Object row : query) {
				JSONObject json = (JSONObject) row;
				json.put("f_hand_state", f_hand_state);
				json.put("f_audit_date", nowDate);
				entity.partialSave("t_handplan",json);
			}
		}
	}

    /**
     * 批量下账，逐行调用缴费逻辑
     *
     * @param data     待下账数据
     * @param operInfo 操作信息
     * @param logic
     * @return 处理条数
     * @throws Exception
     */
    public static int batchHeatOverdue(JSONArray data,JSONObject operInfo,LogicServer logic) throws Exception {
        // Each row is modified in place with the operator info before the logic runs. An exception
        // from any row stops the loop and propagates, and earlier rows stay processed.
        for (Object row : data) {
            JSONObject json = (JSONObject) row;
            json.put("operInfo",operInfo);
            logic.run("heat_heatCharge_logic", json);
        }
        // The count is the input size, because every row is either run or the method throws.
        return data.length();
    }


    /**
     * @param excelData             上传文件信息
     * @param data                  操作信息
     * @param otherCondition        其它限定条件
     */
	public static JSONObject  filePurse(JSONArray excelData, JSONObject data, SqlServer sql, LogicServer logic, String otherCondition) throws Exception {
	    JSONObject res = new JSONObject();
        try {
            // Maps each code to its collection amount. A code that appears twice in the file keeps
            // the amount from its last row.
            Map<String, String> excelMap = new HashMap<>(16);
            boolean old = true;
            StringBuilder ids = new StringBuilder("(");
            for (int i = 0; i < excelData.length(); i++) {
                JSONObject row = excelData.getJSONObject(i).getJSONObject("data");
                String f_userinfo_code = row.optString("f_userinfo_code").trim();
                String f_olduserinfo_code = row.optString("f_olduserinfo_code").trim();
                // Only the first row decides which code column the whole file uses. If that row's
                // old code is blank, every row is keyed by the current code.
                if (i == 0 && "".equals(f_olduserinfo_code)) {
                    old = false;
                }
                // 编号中的单引号转义后再拼入条件
                if (old) {
                    excelMap.put(f_olduserinfo_code, row.getString("f_collection"));
                    ids.append("'").append(f_olduserinfo_code.replace("'", "''")).append("'").append(",");
                } else {
                    excelMap.put(f_userinfo_code, row.getString("f_collection"));
                    ids.append("'").append(f_userinfo_code.replace("'", "''")).append("'").append(",");
                }
            }
            String idStr;
            if (old) {
                // Replaces the trailing comma with the closing parenthesis and then prefixes the
                // column. For example, codes A1 and O'B give f_userinfo_code in ('A1','O''B'),
                // after which " and " plus otherCondition is appended.
                idStr = ids.deleteCharAt(ids.length() - 1).append(")").insert(0, "f_olduserinfo_code in ").toString();
            } else {
                idStr = ids.deleteCharAt(ids.length() - 1).append(")").insert(0, "f_userinfo_code in ").toString();
            }

            idStr += " and " + otherCondition;
            log.debug("文件中组织编号: " + idStr);

            JSONArray queryData = sql.query("batchHeatOverdue", new JSONObject().put("condition", idStr), 0);
            JSONArray matchedData = new JSONArray();
            List<List<Object>> failData = new ArrayList<>();
            for (int i = 0; i< queryData.length(); i++) {
                JSONObject row = queryData.getJSONObject(i);
                String excelCollection;
                if (old) {
                    // Removing matched codes leaves in excelMap exactly the codes that no queried
                    // user claimed, and the next loop reports those as failures.
                    excelCollection = excelMap.remove(String.valueOf(row.get("f_olduserinfo_code")));
                } else {
                    excelCollection = excelMap.remove(String.valueOf(row.get("f_userinfo_code")));
                }
                // The spreadsheet's amount replaces whatever collection value the query returned.
                row.put("f_collection", excelCollection);
                matchedData.put(row);
            }
            // 文件中未匹配到用户的行
            for (int i = 0; i < excelData.length(); i++) {
                JSONObject row = excelData.getJSONObject(i).getJSONObject("data");
                String code = row.optString(old ? "f_olduserinfo_code" : "f_userinfo_code").trim();
                // Walking the file again, rather than the map, keeps the user name and the file
                // order in the failure list.
                if (excelMap.containsKey(code)) {
                    failData.add(Arrays.<Object>asList(code, row.optString("f_user_name"), row.getString("f_collection")));
                }
            }
            log.debug("下账数量: " + matchedData.length());
            log.debug("错误数量: " + failData.size());
            // 批量下账
            batchHeatOverdue(matchedData, data, logic);
            String filePath = "";

            // 回写文件
            if (failData.size()>0){
                String excelFileName = "文件下账失败数据" + DateTools.getNow("yyyyMMddHHmmss") + ".xlsx";
                // The web application root is the part of config.json's classpath location before
                // WEB-INF. The failure file goes in that root's excel folder under a timestamped
                // name.
                String path = ExpenseAudit.class.getClassLoader().getResource("config.json").getPath();
                String rootPath = path.split("WEB-INF")[0];
                filePath = rootPath + "excel/" + excelFileName;
                log.debug("错误数据文件路径: " + filePath);
                ExcelUtil eu = new ExcelUtil();
                eu.createBook(null, filePath);
                eu.createSheet();
                String[] header = new String[]{"用户编号", "用户姓名", "下账金额"};
                eu.writeToSheet(failData, header, null);
                eu.saveBook();
            }
            // filePath stays an empty string when every row matched.
            res.put("filePath", filePath);
            res.put("successSize", matchedData.length());
            res.put("failSize", failData.size());
        }catch (Exception e){
            // The exception is logged and rethrown, so the caller still sees it, and rows posted
            // before it stay posted.
            log.debug("文件下账异常: ", e);
            throw e;
        }

        return res;
    }


}
