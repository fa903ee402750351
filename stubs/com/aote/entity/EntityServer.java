package com.aote.entity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * 替身：供热收费服务器的 EntityServer。partialSave 按 id 更新该行，无 id 则插入；
 * 不是表中列的键不存；返回 {"id":…} 串。
 */
public class EntityServer {

	private final Connection conn;

	public EntityServer(Connection conn) {
		this.conn = conn;
	}

	public String partialSave(String table, JSONObject row) throws Exception {
		List<String> columns = new ArrayList<String>();
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("select * from " + table + " where 1=0")) {
			ResultSetMetaData meta = rs.getMetaData();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				String column = meta.getColumnLabel(i).toLowerCase();
				if (row.has(column) && !"id".equals(column)) {
					columns.add(column);
				}
			}
		}
		boolean update = row.has("id") && !row.isNull("id");
		String sql = update
				? "update " + table + " set " + String.join("=?, ", columns) + "=? where id=?"
				: "insert into " + table + " (" + String.join(", ", columns) + ") values (" + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")";
		try (PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < columns.size(); i++) {
				ps.setObject(i + 1, row.isNull(columns.get(i)) ? null : row.get(columns.get(i)));
			}
			if (update) {
				ps.setObject(columns.size() + 1, row.get("id"));
			}
			ps.executeUpdate();
			Object id = row.opt("id");
			if (!update) {
				try (ResultSet keys = ps.getGeneratedKeys()) {
					keys.next();
					id = keys.getLong(1);
				}
			}
			return new JSONObject().put("id", id).toString();
		}
	}
}
