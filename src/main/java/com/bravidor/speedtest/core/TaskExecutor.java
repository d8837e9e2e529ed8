/*
 * Lazily created singleton that runs submitted tasks on a pool of ten threads.
 */
package com.bravidor.speedtest.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {
	/**
	 * Core and maximum size are equal and the queue is unbounded, so extra tasks wait in the queue
	 * and are never rejected for capacity.
	 */
	private final ExecutorService executor = new ThreadPoolExecutor(10, 10,
			30000L, TimeUnit.MICROSECONDS, new LinkedBlockingQueue<Runnable>());

	private static TaskExecutor instance;

	private TaskExecutor() {
	}

	public static synchronized TaskExecutor getInstance() {
		if (instance == null) {
			instance = new TaskExecutor();
		}
		return instance;
	}

	public void submit(Runnable task) {
		executor.execute(task);
	}

}
