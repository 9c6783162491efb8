// Stand-in for LiteHttp's request: URL, method (default Get) and an optional body.
package com.litesuits.http.request;

import com.litesuits.http.request.content.HttpBody;
import com.litesuits.http.request.param.HttpMethod;

public class Request {

	private final String url;
	private HttpMethod method = HttpMethod.Get;
	private HttpBody body;

	public Request(String url) {
		this.url = url;
	}

	public Request setMethod(HttpMethod method) {
		this.method = method;
		return this;
	}

	public Request setHttpBody(HttpBody body) {
		this.body = body;
		return this;
	}

	public Request setHttpBody(HttpBody body, HttpMethod method) {
		this.method = method;
		return setHttpBody(body);
	}

	public String getUrl() {
		return url;
	}

	public HttpMethod getMethod() {
		return method;
	}

	public HttpBody getHttpBody() {
		return body;
	}

	@Override
	public String toString() {
		return "Request{" + method.name().toUpperCase() + " " + url + (body == null ? "" : ", body=" + body.content) + "}";
	}
}
