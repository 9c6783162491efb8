// Stand-in for LiteHttp's model handler: parses the reply into T (the subclass's type argument) with Gson, calls back on the main looper.
package com.litesuits.http.response.handler;

import java.lang.reflect.ParameterizedType;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.response.Response;

public abstract class HttpModelHandler<T> {

	protected abstract void onSuccess(T data, Response res);

	protected abstract void onFailure(HttpException e, Response res);

	/** Called by the executor's worker: res is null when error is set. */
	public final void deliver(final Response res, HttpException error) {
		T model = null;
		if (error == null) {
			try {
				model = new Gson().fromJson(res.getString(),
						((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0]);
				if (model == null) error = new HttpException("empty reply", null);
			} catch (RuntimeException e) {
				error = new HttpException("unparsable reply: " + e, e);
			}
		}
		final T data = model;
		final HttpException failure = error;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (failure != null) onFailure(failure, res);
				else onSuccess(data, res);
			}
		});
	}
}
