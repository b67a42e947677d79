/*
 * Lets subclasses register dependencies as lazy values and then force them all at once with
 * resolveDependencies. The forcing runs in one background task, and the caller blocks until that
 * task ends.
 */
package com.bugsnag.android.internal.dag

import com.bugsnag.android.BackgroundTaskService
import com.bugsnag.android.TaskType

import kotlin.Lazy

abstract class DependencyModule {

    private val properties: MutableList<Lazy<Any?>> = ArrayList()

    fun <T> future(initializer: () -> T): Lazy<T> {
        val future = lazy { initializer() }
        // Values are resolved later in the order they were registered here.
        properties.add(future)
        return future
    }

    fun resolveDependencies(
        bgTaskService: BackgroundTaskService,
        taskType: TaskType
    ) {
        // Any failure is swallowed, and a property left unresolved is built on its first access
        // instead.
        runCatching {
            // trigger resolution of all the lazy properties
            bgTaskService.submitTask(taskType, {
                properties.forEach { lazyProperty -> lazyProperty.value }
            }).get()
        }
    }
}
