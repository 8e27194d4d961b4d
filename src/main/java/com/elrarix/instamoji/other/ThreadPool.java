/*
 * Runs submitted tasks on a ThreadPoolExecutor whose pending tasks wait in an unbounded FIFO
 * queue. Threads above minPoolSize that stay idle for keepAliveTimeSeconds are ended.
 */
package com.elrarix.instamoji.other;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool {
	private final BlockingQueue<Runnable> blockingQueue = new LinkedBlockingQueue<>();
	private final ThreadPoolExecutor threadPoolExecutor;

	public ThreadPool(int minPoolSize, int maxPoolSize, int keepAliveTimeSeconds){
		threadPoolExecutor = new ThreadPoolExecutor( minPoolSize, maxPoolSize, keepAliveTimeSeconds, TimeUnit.SECONDS, blockingQueue);
	}

	public void execute(Runnable runnable){
		threadPoolExecutor.execute(runnable);
	}
}
