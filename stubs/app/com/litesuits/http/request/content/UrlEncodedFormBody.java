// Stand-in for LiteHttp's form body: name=value pairs, URL-encoded as UTF-8.
package com.litesuits.http.request.content;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import com.litesuits.http.data.NameValuePair;

public class UrlEncodedFormBody extends HttpBody {

	public UrlEncodedFormBody(List<NameValuePair> pairs) {
		super(encode(pairs), "application/x-www-form-urlencoded; charset=utf-8");
	}

	private static String encode(List<NameValuePair> pairs) {
		StringBuilder sb = new StringBuilder();
		try {
			for (NameValuePair p : pairs) {
				if (sb.length() > 0) sb.append('&');
				sb.append(URLEncoder.encode(p.name, "UTF-8")).append('=')
						.append(URLEncoder.encode(p.value == null ? "" : p.value, "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError(e);
		}
		return sb.toString();
	}
}
