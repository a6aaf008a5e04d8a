/*
 * Hands out one HttpContext per calling thread. A thread's first call creates and stores a
 * BasicHttpContext, and its later calls return that same instance. The lock serializes every
 * access to the shared HashMap.
 */
package com.kenai.jbosh;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class HTTPContextFactory {

    private final Map<Thread, HttpContext> contextMap = 
            new HashMap<Thread, HttpContext>();

	private final ReentrantLock lock = new ReentrantLock();
    
	public HttpContext getHttpContext() {

		lock.lock();
		try {
			// One context per calling thread.
			Thread thread = Thread.currentThread();

			HttpContext context = contextMap.get(thread);
			if (null == context) {
				context = new BasicHttpContext();
				contextMap.put(thread, context);
			}
			
			return context;

		} finally {
			lock.unlock();
		}

	}
	
}
