package com.aote.sql;

import com.google.common.base.Charsets;
import com.google.common.io.Resources;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 替身：供热收费服务器的 SqlServer。按名字执行 src/main/resources/sql/<名字>.sql，
 * 文中 {key} 换成参数值，经 JDBC 查询，每行一个以小写列名为键的 JSONObject。
 */
public class SqlServer {

	private final Connection conn;

	public SqlServer(Connection conn) {
		this.conn = conn;
	}

	public JSONArray query(String name, JSONObject params, int page) throws Exception {
		String sql = Resources.toString(Resources.getResource("sql/" + name + ".sql"), Charsets.UTF_8);
		for (String key : params.keySet()) {
			sql = sql.replace("{" + key + "}", String.valueOf(params.get(key)));
		}
		return rows(sql);
	}

	public JSONArray rows(String sql) throws Exception {
		JSONArray rows = new JSONArray();
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			ResultSetMetaData meta = rs.getMetaData();
			while (rs.next()) {
				JSONObject row = new JSONObject();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					Object value = rs.getObject(i);
					row.put(meta.getColumnLabel(i).toLowerCase(), value == null ? JSONObject.NULL : value);
				}
				rows.put(row);
			}
		}
		return rows;
	}
}
