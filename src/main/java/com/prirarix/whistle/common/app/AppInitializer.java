/*
 * Builds one members injector for the application when constructed, and applies it to the
 * application on each inject call. The application comes first from the module's factory, and
 * every manager built here is created with it and wrapped as a fixed-instance provider, so each
 * injection hands out those same manager objects. Callers set the module on a Builder, pass the
 * Builder to the constructor, then call inject.
 */
package com.prirarix.whistle.common.app;

import com.prirarix.whistle.common.manager.CardCacheManager;
import com.prirarix.whistle.common.manager.FileDownloadManager;
import com.prirarix.whistle.common.manager.GroupListManager;
import com.prirarix.whistle.common.manager.MessageAlertManager;
import com.prirarix.whistle.common.manager.NativeAppManager;
import com.prirarix.whistle.common.manager.NewAppManager;
import com.prirarix.whistle.common.manager.NoticeDbManager;
import com.prirarix.whistle.common.manager.RecentReceiverManager;
import com.prirarix.whistle.common.manager.StatusBarManager;
import com.prirarix.whistle.common.manager.contactManager;
import com.prirarix.whistle.common.manager.userManager;

import dagger.MembersInjector;
import dagger.internal.InstanceFactory;
import dagger.internal.MembersInjectors;

/**
 * Fills the manager fields of {@link WhistleApplication}. The module's factories provide the
 * application, the settings, step and media-picker managers; the other managers are built here
 * for the application.
 */
public final class AppInitializer {
    private final MembersInjector<WhistleApplication> injector;

    public AppInitializer(Builder builder) {
        // The builder's module must be set before construction; the application it provides is
        // shared by every manager built below.
        WhistleApplication application = ApplicationProvideFactory.create(builder.module).get();
        // The arguments must line up one for one with the injector's create parameters; the first
        // adds no injection from a superclass. CardCacheManager is the one manager taken from its
        // shared instance instead of built here.
        injector = WhistleApplicationMembersInjector.create(MembersInjectors.noOp(),
                SettingManagerFactory.create(builder.module),
                InstanceFactory.create(new contactManager(application)),
                InstanceFactory.create(new StatusBarManager()),
                InstanceFactory.create(new userManager(application)),
                InstanceFactory.create(new MessageAlertManager(application)),
                InstanceFactory.create(new NativeAppManager(application)),
                ManagerProviderFactory.create(builder.module),
                InstanceFactory.create(new NoticeDbManager(application)),
                InstanceFactory.create(new RecentReceiverManager(application)),
                InstanceFactory.create(new GroupListManager(application)),
                ApplicationManagerFactory.create(builder.module),
                InstanceFactory.create(CardCacheManager.getInstance()),
                InstanceFactory.create(new NewAppManager(application)),
                InstanceFactory.create(new FileDownloadManager(application)));
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public final void inject(WhistleApplication application) {
        // Can be called again; the hand-built managers are made once in the constructor, so
        // repeated calls set the same instances.
        injector.injectMembers(application);
    }

    /**
     * Holds the module the factories are built from.
     */
    public static final class Builder {
        public AppModule module;
    }
}
