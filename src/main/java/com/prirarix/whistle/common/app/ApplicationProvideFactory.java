/*
 * Dagger factory that supplies the application singleton from WhistleApplication.getInstance2;
 * create is its only entry point.
 */
package com.prirarix.whistle.common.app;

import dagger.internal.Factory;

/**
 * Provides the {@link WhistleApplication} instance.
 */
public final class ApplicationProvideFactory implements Factory<WhistleApplication> {
	private final AppModule module;

	private ApplicationProvideFactory(final AppModule module) {
		assert module != null;
		this.module = module;
	}

	@Override
	public WhistleApplication get() {
		WhistleApplication provided = WhistleApplication.getInstance2();
		// A null instance fails here with a NullPointerException rather than being injected.
		if (provided == null) {
			throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
		}
		return provided;
	}

	public static Factory<WhistleApplication> create(final AppModule module) {
		return new ApplicationProvideFactory(module);
	}
}
