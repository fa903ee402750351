package host;

import com.aote.entity.EntityServer;
import com.aote.logic.LogicServer;
import com.aote.sql.SqlServer;
import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.google.common.io.Resources;

import java.io.File;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;

import org.h2.tools.RunScript;
import org.json.JSONObject;

import product.AutoCharge;
import product.ExpenseAudit;
import product.GenerateCost;
import product.GenerateCost_konggang;

/**
 * 替身：供热收费服务器中加载插件的宿主部分。打开 H2 库（-Dheat.db，默认 target/ 下的文件库）、
 * 建表，创建三个服务器，用 JSON 文件运行一个插件，打印其返回值和 t_handplan。
 * 用法：PluginHost generate|konggang|audit|filePurse|autoCharge 文件.json
 */
public class PluginHost {

	public final SqlServer sql;
	public final EntityServer entity;
	public final LogicServer logic = new LogicServer();

	public PluginHost(Connection conn) throws Exception {
		RunScript.execute(conn, new StringReader(Resources.toString(Resources.getResource("schema.sql"), Charsets.UTF_8)));
		sql = new SqlServer(conn);
		entity = new EntityServer(conn);
	}

	public Object run(String plugin, JSONObject in) throws Exception {
		switch (plugin) {
			case "generate":
				return new GenerateCost().generate(sql, entity, in);
			case "konggang":
				new GenerateCost_konggang().generate(sql, entity, in);
				return null;
			case "audit":
				new ExpenseAudit().audit(sql, entity, in);
				return null;
			case "filePurse":
				return ExpenseAudit.filePurse(in.getJSONArray("excelData"), in.getJSONObject("data"), sql, logic, in.getString("otherCondition"));
			case "autoCharge":
				new AutoCharge().doAutoCharge(sql, logic, in.getJSONArray("handIds"), in.getJSONObject("clientData"));
				return null;
			default:
				throw new IllegalArgumentException("未知插件: " + plugin);
		}
	}

	public static void main(String[] args) throws Exception {
		try (Connection conn = DriverManager.getConnection(System.getProperty("heat.db", "jdbc:h2:./target/heat"))) {
			PluginHost host = new PluginHost(conn);
			System.out.println("返回: " + host.run(args[0], new JSONObject(Files.asCharSource(new File(args[1]), Charsets.UTF_8).read())));
			for (Object row : host.sql.rows("select * from t_handplan order by id")) {
				System.out.println(row);
			}
		}
	}
}
