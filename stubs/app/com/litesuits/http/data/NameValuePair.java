// Stand-in for LiteHttp's name/value pair of a form body.
package com.litesuits.http.data;

public class NameValuePair {

	public final String name;
	public final String value;

	public NameValuePair(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
