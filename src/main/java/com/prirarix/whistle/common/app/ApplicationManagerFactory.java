/*
 * Dagger factory that hands out a StepCountManager built on the application singleton; create is
 * the only way to get one, since the constructor is private.
 */
package com.prirarix.whistle.common.app;

import com.prirarix.whistle.common.manager.StepCountManager;

import dagger.internal.Factory;

/**
 * Provides the {@link StepCountManager}.
 */
public final class ApplicationManagerFactory implements Factory<StepCountManager> {
	private final AppModule module;

	private ApplicationManagerFactory(final AppModule module) {
		assert module != null;
		this.module = module;
	}

	@Override
	public StepCountManager get() {
		// A fresh manager is built on every get call, and nothing is cached here.
		StepCountManager provided = new StepCountManager(WhistleApplication.getInstance2());
		return provided;
	}

	public static Factory<StepCountManager> create(final AppModule module) {
		return new ApplicationManagerFactory(module);
	}
}
