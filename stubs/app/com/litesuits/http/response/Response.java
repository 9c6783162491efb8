// Stand-in for LiteHttp's response: the reply body as text.
package com.litesuits.http.response;

public class Response {

	private final String string;

	public Response(String string) {
		this.string = string;
	}

	public String getString() {
		return string;
	}
}
