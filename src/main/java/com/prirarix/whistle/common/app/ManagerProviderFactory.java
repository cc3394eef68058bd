/*
 * Dagger factory supplying a MediaPickerManager from MediaPickerManager.getInstance with the
 * application singleton; create builds the factory, since the constructor is private.
 */
package com.prirarix.whistle.common.app;

import com.prirarix.whistle.common.manager.MediaPickerManager;

import dagger.internal.Factory;

/**
 * Provides the {@link MediaPickerManager}.
 */
public final class ManagerProviderFactory implements Factory<MediaPickerManager> {
	private final AppModule module;

	private ManagerProviderFactory(final AppModule module) {
		assert module != null;
		this.module = module;
	}

	@Override
	public MediaPickerManager get() {
		// Unlike the step count factory, get asks getInstance rather than constructing one itself,
		// and a null result becomes a NullPointerException.
		MediaPickerManager provided = MediaPickerManager.getInstance(WhistleApplication.getInstance2());
		if (provided == null) {
			throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
		}
		return provided;
	}

	public static Factory<MediaPickerManager> create(final AppModule module) {
		return new ManagerProviderFactory(module);
	}
}
