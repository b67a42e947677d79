/*
 * Checks that resolveDependencies forces every future the module has created. It also checks that
 * a future which throws does not make a later resolve throw.
 */
package com.bugsnag.android.internal.dag;

import static org.junit.Assert.*;

import com.bugsnag.android.*;
import kotlin.Lazy;
import org.junit.Test;

public class DependencyModuleTest
{
	@Test
	public void ResolveForcesFuturesAndSwallowsFailures()
	{
		DependencyModule module = new DependencyModule() {};
		Lazy<Integer> a = module.future(() -> 1), b = module.future(() -> 2);
		module.resolveDependencies(new BackgroundTaskService(), TaskType.DEFAULT);
		assertTrue(a.isInitialized() && b.isInitialized());
		// If the IllegalStateException escaped resolveDependencies below, the test would fail.
		module.future(() -> { throw new IllegalStateException(); });
		module.resolveDependencies(new BackgroundTaskService(), TaskType.IO);
	}
}
