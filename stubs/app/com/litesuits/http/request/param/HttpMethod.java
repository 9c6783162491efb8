// Stand-in for LiteHttp's HTTP method enum (the methods the app uses).
package com.litesuits.http.request.param;

public enum HttpMethod {
	Get, Post, Put, Delete
}
