// Stand-in for LiteHttp's async executor: runs requests on a daemon worker pool, the handler posts the result to the main looper.
package com.litesuits.http.async;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import com.litesuits.http.LiteHttpClient;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.Request;
import com.litesuits.http.response.handler.HttpModelHandler;

public class HttpAsyncExecutor {

	private static final ExecutorService POOL = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "LiteHttp");
			t.setDaemon(true);
			return t;
		}
	});

	private final LiteHttpClient client;

	private HttpAsyncExecutor(LiteHttpClient client) {
		this.client = client;
	}

	public static HttpAsyncExecutor newInstance(LiteHttpClient client) {
		return new HttpAsyncExecutor(client);
	}

	public <T> void execute(final Request request, final HttpModelHandler<T> handler) {
		POOL.execute(new Runnable() {
			@Override
			public void run() {
				try {
					handler.deliver(client.execute(request), null);
				} catch (HttpException e) {
					handler.deliver(null, e);
				}
			}
		});
	}
}
