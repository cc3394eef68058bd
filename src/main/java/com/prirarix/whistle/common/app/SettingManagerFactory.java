/*
 * Dagger factory that builds an IMSettingManager for the application singleton and writes a debug
 * line under the "dagger" tag on each request.
 */
package com.prirarix.whistle.common.app;

import android.util.Log;

import com.prirarix.whistle.common.manager.IMSettingManager;

import dagger.internal.Factory;

/**
 * Provides the {@link IMSettingManager}.
 */
public final class SettingManagerFactory implements Factory<IMSettingManager> {
	private final AppModule module;

	private SettingManagerFactory(final AppModule module) {
		assert module != null;
		this.module = module;
	}

	@Override
	public IMSettingManager get() {
		Log.d("dagger", "ApplicationModule   provide settingManager");
		// Each get call builds a new manager, and nothing is cached in this factory.
		return new IMSettingManager(WhistleApplication.getInstance2());
	}

	public static Factory<IMSettingManager> create(final AppModule module) {
		return new SettingManagerFactory(module);
	}
}
