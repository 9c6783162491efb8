// Stand-in for LiteHttp's request body: text sent as UTF-8 with its content type.
package com.litesuits.http.request.content;

public abstract class HttpBody {

	public final String content;
	public final String contentType;

	protected HttpBody(String content, String contentType) {
		this.content = content;
		this.contentType = contentType;
	}
}
