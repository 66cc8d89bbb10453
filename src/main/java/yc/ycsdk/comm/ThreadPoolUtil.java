/*
 * Hands Callables to one process-wide cached pool that starts a thread whenever none is idle, and
 * returns the Future for the caller to wait on.
 */
package yc.ycsdk.comm;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ThreadPoolUtil {
	/**共用线程池，空闲线程60秒后回收*/
	private static final ExecutorService pool = Executors.newCachedThreadPool();

	/**
	 * 提交任务到线程池
	 */
	public static <T> Future<T> sub(Callable<T> task){
		return pool.submit(task);
	}
}
