/*
 * Fills the manager fields of a WhistleApplication object through Dagger. The parent injector runs
 * first, then each of fourteen providers supplies one field. The static create method passes the
 * providers to the private constructor, which keeps them for later injectMembers calls. No manager
 * is built in this class. Every object comes from its provider at injection time, so whether a
 * manager is shared or fresh depends on that provider.
 */
package com.prirarix.whistle.common.app;

import com.prirarix.baselib.BaseApplication;
import com.prirarix.whistle.common.manager.IMSettingManager;
import com.prirarix.whistle.common.manager.CardCacheManager;
import com.prirarix.whistle.common.manager.FileDownloadManager;
import com.prirarix.whistle.common.manager.GroupListManager;
import com.prirarix.whistle.common.manager.MediaPickerManager;
import com.prirarix.whistle.common.manager.MessageAlertManager;
import com.prirarix.whistle.common.manager.NativeAppManager;
import com.prirarix.whistle.common.manager.NewAppManager;
import com.prirarix.whistle.common.manager.NoticeDbManager;
import com.prirarix.whistle.common.manager.RecentReceiverManager;
import com.prirarix.whistle.common.manager.StatusBarManager;
import com.prirarix.whistle.common.manager.StepCountManager;
import com.prirarix.whistle.common.manager.contactManager;
import com.prirarix.whistle.common.manager.userManager;

import javax.inject.Provider;

import dagger.MembersInjector;

/**
 * Injects the manager fields of {@link WhistleApplication} after the members of its parent class.
 */
public final class WhistleApplicationMembersInjector implements MembersInjector<WhistleApplication> {
	/**
	 * Injects the fields declared on BaseApplication; kept apart from the manager providers below.
	 */
	private final MembersInjector<BaseApplication> baseInjector;
	/**
	 * One provider per manager field, named after the type it supplies rather than the field it
	 * fills.
	 */
	private final Provider<IMSettingManager> imSettingManagerProvider;
	private final Provider<contactManager> contactManagerProvider;
	private final Provider<StatusBarManager> statusBarManagerProvider;
	private final Provider<userManager> userManagerProvider;
	private final Provider<MessageAlertManager> messageAlertManagerProvider;
	private final Provider<NativeAppManager> nativeAppManagerProvider;
	private final Provider<MediaPickerManager> mediaPickerManagerProvider;
	private final Provider<NoticeDbManager> noticeDbManagerProvider;
	private final Provider<RecentReceiverManager> recentReceiverManagerProvider;
	private final Provider<GroupListManager> groupListManagerProvider;
	private final Provider<StepCountManager> stepCountManagerProvider;
	private final Provider<CardCacheManager> cardCacheManagerProvider;
	private final Provider<NewAppManager> newAppManagerProvider;
	private final Provider<FileDownloadManager> fileDownloadManagerProvider;

	/**
	 * Every argument is checked with assert, which runs only when Java assertions are enabled.
	 * Otherwise a null is stored, and injectMembers throws when it calls get on it.
	 */
	private WhistleApplicationMembersInjector(MembersInjector<BaseApplication> baseInjector, Provider<IMSettingManager> imSettingManagerProvider, Provider<contactManager> contactManagerProvider, Provider<StatusBarManager> statusBarManagerProvider, Provider<userManager> userManagerProvider, Provider<MessageAlertManager> messageAlertManagerProvider, Provider<NativeAppManager> nativeAppManagerProvider, Provider<MediaPickerManager> mediaPickerManagerProvider, Provider<NoticeDbManager> noticeDbManagerProvider, Provider<RecentReceiverManager> recentReceiverManagerProvider, Provider<GroupListManager> groupListManagerProvider, Provider<StepCountManager> stepCountManagerProvider, Provider<CardCacheManager> cardCacheManagerProvider, Provider<NewAppManager> newAppManagerProvider, Provider<FileDownloadManager> fileDownloadManagerProvider) {
		assert baseInjector != null;
		this.baseInjector = baseInjector;
		assert imSettingManagerProvider != null;
		this.imSettingManagerProvider = imSettingManagerProvider;
		assert contactManagerProvider != null;
		this.contactManagerProvider = contactManagerProvider;
		assert statusBarManagerProvider != null;
		this.statusBarManagerProvider = statusBarManagerProvider;
		assert userManagerProvider != null;
		this.userManagerProvider = userManagerProvider;
		assert messageAlertManagerProvider != null;
		this.messageAlertManagerProvider = messageAlertManagerProvider;
		assert nativeAppManagerProvider != null;
		this.nativeAppManagerProvider = nativeAppManagerProvider;
		assert mediaPickerManagerProvider != null;
		this.mediaPickerManagerProvider = mediaPickerManagerProvider;
		assert noticeDbManagerProvider != null;
		this.noticeDbManagerProvider = noticeDbManagerProvider;
		assert recentReceiverManagerProvider != null;
		this.recentReceiverManagerProvider = recentReceiverManagerProvider;
		assert groupListManagerProvider != null;
		this.groupListManagerProvider = groupListManagerProvider;
		assert stepCountManagerProvider != null;
		this.stepCountManagerProvider = stepCountManagerProvider;
		assert cardCacheManagerProvider != null;
		this.cardCacheManagerProvider = cardCacheManagerProvider;
		assert newAppManagerProvider != null;
		this.newAppManagerProvider = newAppManagerProvider;
		assert fileDownloadManagerProvider != null;
		this.fileDownloadManagerProvider = fileDownloadManagerProvider;
	}

	@Override
	public void injectMembers(WhistleApplication instance) {
		// A null target fails at once, before any provider is called.
		if (instance == null) {
			throw new NullPointerException("Cannot inject members into a null reference");
		}
		// Parent fields come first, then the manager fields in the fixed order below, so a
		// provider that throws leaves every later field unset.
		baseInjector.injectMembers(instance);
		// Every provider is asked again on each injectMembers call, so injecting the same object
		// twice replaces each field with whatever the provider returns then.
		instance.imSettingManager = imSettingManagerProvider.get();
		instance.contactManagerRef = contactManagerProvider.get();
		instance.statusBarManager = statusBarManagerProvider.get();
		instance.userManagerRef = userManagerProvider.get();
		// Field names do not follow provider types, so go by the provider: badgeManagerRef
		// receives the MessageAlertManager.
		instance.badgeManagerRef = messageAlertManagerProvider.get();
		instance.nativeAppManager = nativeAppManagerProvider.get();
		// appStateManagerRef receives the MediaPickerManager.
		instance.appStateManagerRef = mediaPickerManagerProvider.get();
		// In the same way, noticeManagerRef gets the NoticeDbManager and userDataManagerRef the
		// RecentReceiverManager. Below, chatManagerRef gets the CardCacheManager, friendManagerRef
		// the NewAppManager and classManagerRef the FileDownloadManager.
		instance.noticeManagerRef = noticeDbManagerProvider.get();
		instance.userDataManagerRef = recentReceiverManagerProvider.get();
		instance.groupManagerRef = groupListManagerProvider.get();
		instance.stepCounterManagerRef = stepCountManagerProvider.get();
		instance.chatManagerRef = cardCacheManagerProvider.get();
		instance.friendManagerRef = newAppManagerProvider.get();
		instance.classManagerRef = fileDownloadManagerProvider.get();
	}

	/**
	 * The providers go to the constructor in the same order; every parameter type differs, so a
	 * swapped argument fails to compile.
	 */
	public static MembersInjector<WhistleApplication> create(MembersInjector<BaseApplication> baseInjector, Provider<IMSettingManager> imSettingManagerProvider, Provider<contactManager> contactManagerProvider, Provider<StatusBarManager> statusBarManagerProvider, Provider<userManager> userManagerProvider, Provider<MessageAlertManager> messageAlertManagerProvider, Provider<NativeAppManager> nativeAppManagerProvider, Provider<MediaPickerManager> mediaPickerManagerProvider, Provider<NoticeDbManager> noticeDbManagerProvider, Provider<RecentReceiverManager> recentReceiverManagerProvider, Provider<GroupListManager> groupListManagerProvider, Provider<StepCountManager> stepCountManagerProvider, Provider<CardCacheManager> cardCacheManagerProvider, Provider<NewAppManager> newAppManagerProvider, Provider<FileDownloadManager> fileDownloadManagerProvider) {
		return new WhistleApplicationMembersInjector(baseInjector, imSettingManagerProvider, contactManagerProvider, statusBarManagerProvider, userManagerProvider, messageAlertManagerProvider, nativeAppManagerProvider, mediaPickerManagerProvider, noticeDbManagerProvider, recentReceiverManagerProvider, groupListManagerProvider, stepCountManagerProvider, cardCacheManagerProvider, newAppManagerProvider, fileDownloadManagerProvider);
	}
}
