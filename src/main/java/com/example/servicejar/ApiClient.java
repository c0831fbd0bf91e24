/*
 * Small blocking HTTP helpers that return a response body as a UTF-8 string, or the literal "err".
 * GET and form POST both go through open, which sets ten-second connect and read timeouts, and
 * then through read, which accepts only status 200 and always disconnects. appendParams and the
 * POST body share encode, which URL-encodes in UTF-8 and turns null into an empty value.
 */
package com.example.servicejar;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ApiClient {

	// 返回 HTTP 200 的内容，否则返回 "err"
	public static String httpGet(Context context, String url) {
		try {
			// Any IOException becomes "err", including a timeout or a malformed URL. A caller
			// therefore sees the same string for a network failure as for a non-200 status.
			return read(open(url));
		} catch (IOException e) {
			e.printStackTrace();
			return "err";
		}
	}

	// list 中每一项为 String[]{name, value}，以表单提交
	public static String httpPost(Context context, String url, List list) {
		StringBuffer body = new StringBuffer();
		for (Iterator it = list.iterator(); it.hasNext();) {
			String[] pair = (String[]) it.next();
			// The first pair gets no leading '&', so [["a","1"],["b","x y"]] gives a=1&b=x+y. Each
			// item must be a String[] with at least two entries; otherwise the cast or the index
			// throws outside the try.
			body.append(body.length() == 0 ? "" : "&").append(encode(pair[0])).append("=")
					.append(encode(pair[1]));
		}
		try {
			HttpURLConnection conn = open(url);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			// The form body is written as UTF-8 bytes and the stream is closed before read asks
			// for the status.
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			return read(conn);
		} catch (IOException e) {
			e.printStackTrace();
			return "err";
		}
	}

	public static String appendParams(String path, Map params) {
		StringBuffer url = new StringBuffer(path);
		for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			// A '?' is added only while the URL has none yet. For example, "/top?x=1" with {c: 5}
			// gives /top?x=1&c=5. Parameter order follows the map's iteration order.
			url.append(url.indexOf("?") < 0 ? "?" : "&").append(encode(entry.getKey()))
					.append("=").append(encode(entry.getValue()));
		}
		return url.toString();
	}

	private static String encode(Object value) {
		try {
			// URLEncoder turns spaces into '+'. UTF-8 is always available, so the catch is not
			// expected to run.
			return value == null ? "" : URLEncoder.encode(value.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		return conn;
	}

	private static String read(HttpURLConnection conn) throws IOException {
		try {
			// Any other status returns "err" without reading the body, and the finally still
			// disconnects.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "err";
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// The loop copies 4096-byte chunks until end of stream and decodes only at the end. A
			// multi-byte character split across two chunks therefore still decodes correctly.
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
