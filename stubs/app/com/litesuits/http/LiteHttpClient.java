// Stand-in for the LiteHttp client: runs one Request over HttpURLConnection and returns the reply body.
package com.litesuits.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.content.Context;
import android.text.TextUtils;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.Request;
import com.litesuits.http.request.content.HttpBody;
import com.litesuits.http.request.param.HttpMethod;
import com.litesuits.http.response.Response;

public class LiteHttpClient {

	private final String userAgent;

	private LiteHttpClient(String userAgent) {
		this.userAgent = userAgent;
	}

	/**
	 * The context argument is ignored and the client always runs on HttpURLConnection, unlike
	 * LiteHttp, whose client from this factory is built on Apache HttpClient.
	 */
	public static LiteHttpClient newApacheHttpClient(Context context, String userAgent) {
		return new LiteHttpClient(userAgent);
	}

	/** Blocking; a transport error or a non-2xx status throws. */
	public Response execute(Request request) throws HttpException {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(request.getUrl().replace(" ", "%20")).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			HttpMethod method = request.getMethod();
			conn.setRequestMethod(method.name().toUpperCase());
			if (!TextUtils.isEmpty(userAgent)) conn.setRequestProperty("User-Agent", userAgent);
			if (method == HttpMethod.Post || method == HttpMethod.Put) {
				HttpBody body = request.getHttpBody();
				byte[] data = body == null ? new byte[0] : body.content.getBytes("UTF-8");
				if (body != null) conn.setRequestProperty("Content-Type", body.contentType);
				conn.setDoOutput(true);
				conn.setFixedLengthStreamingMode(data.length);
				OutputStream out = conn.getOutputStream();
				out.write(data);
				out.close();
			}
			int code = conn.getResponseCode();
			if (code / 100 != 2) throw new HttpException("HTTP " + code + " " + conn.getResponseMessage() + " for " + request, null);
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0;) buf.write(b, 0, n);
			in.close();
			return new Response(buf.toString("UTF-8"));
		} catch (IOException e) {
			throw new HttpException(e + " for " + request, e);
		} finally {
			if (conn != null) conn.disconnect();
		}
	}
}
