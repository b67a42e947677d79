/*
 * Declares thread checks for code that must run on a given thread. A helper builds the
 * wrong-thread report from the current stack trace and the running thread's name.
 */
package com.draratix.android.sdk.assert_

import androidx.annotation.Keep

import com.draratix.android.sdk.analytics.g

@Keep
interface ThreadAssert {

    var clientErrorController: g?

    fun runningOnMainThread()

    fun runningOnBackgroundThread()

    fun shouldNeverBeCalled(errorMessage: String?)

    object ThreadAssertMessages {
        @JvmStatic
        fun wrongThreadMessage(expectedThread: String): String {
            // If there is no fifth frame, the report shows null for the method and class and -1
            // for the line.
            var methodName: String? = null
            var className: String? = null
            var line = -1
            var frames = Thread.currentThread().stackTrace

            // Report the stack frame four levels up, if there is one
            if (frames.size > 4) {
                methodName = frames[4].methodName
                className = frames[4].className
                line = frames[4].lineNumber
            }
            // String.format uses the default locale, so the line number's digits follow that
            // locale.
            return String.format(
                    "Method %s must called on the %s Thread. But was calling on the %s thread. Class: %s, line: %d",
                    methodName,
                    expectedThread,
                    Thread.currentThread().name,
                    className,
                    line
            )
        }
    }
}
