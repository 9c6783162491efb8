/*
 * Lazily creates one shared cached pool, reached through the synchronized getInstance and fed by
 * exeRun. Idle threads are reused, and a new thread is made whenever all existing ones are busy.
 */
package com.renmenia.android.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 后台任务线程池；任务可长时间运行，所以线程数不设上限
 */
public class ThreadPool {

	private static ThreadPool instance;
	private final ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "ThreadPool");
			// Daemon threads do not keep the process's JVM alive on their own.
			t.setDaemon(true);
			return t;
		}
	});

	public static synchronized ThreadPool getInstance() {
		if (instance == null)
			instance = new ThreadPool();
		return instance;
	}

	public void exeRun(Runnable r) {
		pool.execute(r);
	}
}
