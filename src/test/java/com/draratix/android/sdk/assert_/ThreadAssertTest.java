/*
 * Builds the wrong-thread message on a thread named "worker-7", then checks that it names both the
 * expected main thread and the calling thread.
 */
package com.draratix.android.sdk.assert_;

import static org.junit.Assert.*;

import org.junit.Test;

public class ThreadAssertTest
{
	@Test
	public void MessageNamesExpectedAndCallingThread() throws Exception
	{
		String[] message = new String[1];
		Thread thread = new Thread(() -> message[0] = ThreadAssert.ThreadAssertMessages.wrongThreadMessage("main"), "worker-7");
		thread.start();
		// join makes the write to message[0] visible to this thread before the assert reads it.
		thread.join();
		assertTrue(message[0], message[0].contains("on the main Thread") && message[0].contains("on the worker-7 thread"));
	}
}
