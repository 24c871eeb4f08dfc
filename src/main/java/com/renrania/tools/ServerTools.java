/*
 * Sends GET or form POST requests and reads the reply as JSON. All three public methods pass their
 * request to execute, which returns the body of a 200 reply as UTF-8 text, or null. A null body
 * becomes a null result, while a body that is not the expected JSON shape throws JSONException.
 * Every call builds and shuts down its own client, so no connection state is shared between calls.
 */
package com.renrania.tools;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 服务器请求工具：GET/POST 接口，返回 JSON。请求失败（网络错误、非 200）时返回 null，
 * 只有返回内容不是 JSON 时抛出 JSONException。
 */
public class ServerTools {

	/**
	 * GET 请求，返回 JSON 对象
	 * @param url 地址
	 */
	public static JSONObject doGet(String url) throws JSONException {
		String body = execute(new HttpGet(url));
		return body == null ? null : new JSONObject(body);
	}

	/**
	 * GET 请求，返回 JSON 数组
	 * @param url 地址
	 */
	public static JSONArray doGetReturnJsonArray(String url) throws JSONException {
		String body = execute(new HttpGet(url));
		return body == null ? null : new JSONArray(body);
	}

	/**
	 * POST 表单请求（UTF-8），返回 JSON 对象
	 * @param params 表单参数，null 时发送空表单
	 * @param url 地址
	 */
	public static JSONObject doPost(List<NameValuePair> params, String url) throws JSONException {
		HttpPost post = new HttpPost(url);
		try {
			post.setEntity(new UrlEncodedFormEntity(
					params == null ? new ArrayList<NameValuePair>() : params, "UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		String body = execute(post);
		return body == null ? null : new JSONObject(body);
	}

	/**
	 * 执行请求，返回 200 响应的正文，失败返回 null
	 */
	private static String execute(HttpUriRequest request) {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(request);
			// Any status other than 200, such as 404 or 500, gives null without reading the body.
			if (response.getStatusLine().getStatusCode() != 200) {
				return null;
			}
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs on every path, including the early null return, so each call releases its
			// client's connections.
			client.getConnectionManager().shutdown();
		}
	}
}
