// Stand-in for LiteHttp's JSON body: the model serialised by Gson.
package com.litesuits.http.request.content;

import com.google.gson.Gson;

public class JsonBody extends HttpBody {

	public JsonBody(Object model) {
		super(new Gson().toJson(model), "application/json; charset=utf-8");
	}
}
