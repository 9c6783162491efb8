// Stand-in for LiteHttp's exception: a failed request (transport error, non-2xx status, empty or unparsable reply).
package com.litesuits.http.exception;

public class HttpException extends Exception {

	public HttpException(String message, Throwable cause) {
		super(message, cause);
	}
}
