package com.aote.logic;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 替身：供热收费服务器的业务逻辑引擎（如缴费逻辑 heat_heatCharge_logic）不在此重建。
 * 只打印每次调用，并按顺序记下逻辑名与参数。
 */
public class LogicServer {

	public final List<JSONObject> calls = new ArrayList<JSONObject>();

	public void run(String name, JSONObject params) {
		JSONObject call = new JSONObject().put("logic", name).put("params", new JSONObject(params.toString()));
		System.out.println("执行业务逻辑: " + call);
		calls.add(call);
	}
}
