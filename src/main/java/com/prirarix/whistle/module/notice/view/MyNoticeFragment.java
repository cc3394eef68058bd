/*
 * Hosts three notice lists (received, sent, collected) under one tab layout with a slidable title
 * header. After the system message load completes, the callback looks up the child fragments,
 * wires the tab listener, shows the received list, and posts message 10000. The handler for
 * message 10000 rebuilds the tab-ordered fragment list and adds or removes the sent tab. A
 * broadcast receiver for authority changes updates the title buttons and reposts the same message.
 * isAnimating, headerVisible and titleContainer are shared with the touch listener in
 * BaseNoticeListFragment.
 */
package com.prirarix.whistle.module.notice.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.widget.IphoneTitleBar;
import com.prirarix.baselib.widget.PopupGuide;
import com.prirarix.baselib.widget.WhistleIconFont;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.AppBaseFragment;
import com.prirarix.whistle.common.entity.NoticeBean;
import com.prirarix.whistle.common.manager.NoticeDbManager;
import com.prirarix.whistle.common.db.GuidePrefs;
import com.prirarix.baselib.util.UiUtils;
import com.prirarix.whistle.common.utils.StatisticsUtils;
import com.prirarix.whistle.common.widget.SingleSelectLayout;
import com.prirarix.whistle.common.widget.SlideAnimation;
import com.prirarix.whistle.module.contact.view.CustomOrgListActivity;

import java.util.ArrayList;
import java.util.List;

public final class MyNoticeFragment extends AppBaseFragment {
    private SingleSelectLayout tabLayout;
    private BaseNoticeListFragment currentFragment;
    private FragmentTransaction fragmentTransaction;
    private MyReceivedNoticeFragment myReceivedFragment;
    private MyCollectedNoticeFragment myCollectedFragment;
    private MySentNoticeFragment mySentFragment;
    private View leftTitleButton;
    private View rightTitleButton;
    /**
     * Tab positions index into this list. It stays empty until message 10000 fills it, so until
     * then the range check in the select listener ignores tab selections.
     */
    List<BaseNoticeListFragment> fragments = new ArrayList<>();

    /**
     * BaseNoticeListFragment's touch listener and hideHeader slide this view; isAnimating and
     * headerVisible below track those animations.
     */
    View titleContainer;
    /**
     * 通知权限变化时被调用
     * */
    private BroadcastReceiver authorityReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Both actions are handled the same way, and the resend action is also the one this
            // receiver broadcasts itself below.
            if (intent.getAction().equals(
                    "com.prirarix.whistle.action_notice_authority_changed")
                    || intent.getAction().equals(
                            "com.prirarix.whistle.action_resend_notice_authority_changed")) {
                boolean noticeAuthority = application.canSendNotice;
                rightTitleButton
                        .setVisibility(noticeAuthority ? View.VISIBLE : View.GONE);
                leftTitleButton
                        .setVisibility(noticeAuthority ? View.VISIBLE : View.GONE);

                // While the sent fragment has not yet been looked up, the resend action is
                // broadcast instead, and it is one of the two actions this receiver is registered
                // for.
                if (mySentFragment == null) {
                    // 当前不存在sendFragment，通知刷新状态
                    BroadcastUtils
                            .sendBroadcast("com.prirarix.whistle.action_resend_notice_authority_changed");
                } else {
                    boolean mySentNotEmpty = mySentFragment.notices.size() == 0 ? false
                            : true;

                    // Any pending message 10000 is dropped, so only the latest decision runs,
                    // 200ms later on the main looper. For example, an empty sent list with publish
                    // permission still gives true, and the sent tab stays.
                    if (handler
                            .hasMessages(10000)) {
                        handler.removeMessages(10000);
                    }

                    Message message = Message.obtain();
                    message.what = 10000;
                    message.obj = mySentNotEmpty || noticeAuthority;
                    // 延迟200ms执行
                    handler.sendMessageDelayed(message, 200);
                }
            }
        }
    };
    /**
     * This is true only between the start and end of a header animation.
     */
    boolean isAnimating = false;
    /**
     * The upward-drag animation in BaseNoticeListFragment sets this to false, and the end of
     * hideHeader's animation sets it back to true.
     */
    boolean headerVisible = true;

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        // The standard title bar is hidden, and titleContainer from the layout serves as the
        // page's own header so that it can be slid.
        hideTitleBar();
        setTitle(R.string.notice);
        View contentView = inflater.inflate(R.layout.fragment_my_notice, container, false);

        titleContainer = contentView.findViewById(R.id.ll_title_container);

        RelativeLayout ll_title_left_panel = (RelativeLayout) titleContainer
                .findViewById(R.id.title_left_panel);

        View iconGroupButton = IphoneTitleBar.createIconButton(getActivity(),
                WhistleIconFont.Icon.ico_notice_group,
                27);
        iconGroupButton.setPadding(
                UiUtils.dpToPx(context, 16),
                0, UiUtils.dpToPx(context, 16), 0);
        iconGroupButton.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // Opens CustomOrgListActivity and counts a statistics event with the domain parameters.
        iconGroupButton.setOnClickListener(new ContinuousClickListener() {

            @Override
            public void onContinuousClick(View v) {
                Intent intent = new Intent(context, CustomOrgListActivity.class);
                context.startActivity(intent);
                StatisticsUtils.onCountEvent(
                  context,
                  "026",
                  StatisticsUtils.buildDomainParams());
            }
        });
        leftTitleButton = iconGroupButton;
        ll_title_left_panel.addView(leftTitleButton);
        // Both title buttons start out visible only when the user can send notices, and the
        // receiver above updates them later.
        boolean noticeAuthority = application.canSendNotice;
        leftTitleButton.setVisibility(noticeAuthority ? View.VISIBLE : View.GONE);

        RelativeLayout rightPanel = (RelativeLayout) titleContainer
                .findViewById(R.id.title_right_panel);

        rightTitleButton = IphoneTitleBar.createTextButton(
                getActivity(), R.string.publish_notice,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, NoticePublishActivity.class);
                        startActivity(intent);
                        StatisticsUtils.onCountEvent(context, "025", StatisticsUtils.buildDomainParams());
                    }
                });
        rightPanel.addView(rightTitleButton);
        rightTitleButton.setVisibility(noticeAuthority ? View.VISIBLE : View.GONE);

        TextView titleName = (TextView) titleContainer.findViewById(R.id.ivTitleName);
        titleName.setText(R.string.notice);

        tabLayout = (SingleSelectLayout) contentView.findViewById(R.id.ssl_tab_container);
        titleContainer.findViewById(R.id.titie_divider).setVisibility(View.GONE);

        // The callback never reads its count or list. It is simply the point at which the child
        // fragments are looked up, the tabs are wired and the first list is shown, and it returns
        // early if the activity is finishing.
        application.noticeManagerRef.loadSystemMessages(0, 1, new
                NoticeDbManager.NoticeListCallback() {
                    @Override
                    public final void onListLoaded(int count, List<NoticeBean> noticeBeans) {
                        if (activity.isFinishing()) {
                            return;
                        }
                        // Sent notices in the manager's map, or publish permission, decide whether
                        // the sent tab appears. That decision is posted as message 10000,
                        // replacing any older one.
                        boolean noticeNotEmpty = !application.noticeManagerRef.getSentNoticeMap().isEmpty();
                        mySentFragment = (MySentNoticeFragment) getChildFragmentManager().findFragmentById(R.id
                                .fg_sended_notice_fragment);
                        myReceivedFragment = (MyReceivedNoticeFragment) getChildFragmentManager().findFragmentById(R
                                .id.fg_received_notice_fragment);
                        myCollectedFragment = (MyCollectedNoticeFragment) getChildFragmentManager().findFragmentById
                                (R.id.fg_collected_notice_fragment);

                        tabLayout.selectListener = new SingleSelectLayout.OnSelectChangeListener() {
                            @Override
                            public void onSelectChanged(int newPos, int oldPos) {
                                if (newPos >= 0 && newPos < fragments.size()) {
                                    switchFragment(fragments.get(newPos));
                                }
                            }
                        };
                        // The received list is shown before the fragment list has been built.
                        switchFragment(myReceivedFragment);

                        // 有通知或有发布权限时显示已发送页
                        if (handler.hasMessages(10000)) {
                            handler.removeMessages(10000);
                        }

                        Message message = Message.obtain();
                        message.what = 10000;
                        message.obj = noticeNotEmpty || application.canSendNotice;
                        // 延迟200ms执行
                        handler.sendMessageDelayed(message, 200);
                    }
                });

        // Registered here and unregistered in onDestroy.
        BroadcastUtils.registerReceiver(authorityReceiver,
                "com.prirarix.whistle.action_notice_authority_changed",
                "com.prirarix.whistle.action_resend_notice_authority_changed");
        return contentView;
    }

    @Override
    public void markReady() {
        super.markReady();
        // The guide appears only when the user can send notices, and only once, because the
        // preference is then set. The +0.5 rounds the margin dimension when cast, so 12.6 becomes
        // 13.
        if (!GuidePrefs.getBoolean("is_show_guide_notice", false)
                && application.canSendNotice) {
            PopupGuide.showGuideDropDown(context,
                    leftTitleButton,
                    PopupGuide.NOTICE_GUIDE_BG,
                    (int) (context.getResources().
                            getDimension(R.dimen.popup_guide_main_margin_top) + 0.5));
            GuidePrefs.putBoolean(
                    "is_show_guide_notice", true);
        }

        // History is loaded on the received list every time the page becomes ready.
        if (myReceivedFragment != null) {
            myReceivedFragment.loadHistory();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops a pull refresh on whichever list is showing.
        if (currentFragment != null) {
            currentFragment.cancelRefresh();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BroadcastUtils.unregisterReceiver(authorityReceiver);
    }

    @Override
    public void markNotReady() {
        super.markNotReady();
        // Only the received list is deselected, whichever tab is showing.
        if (myReceivedFragment != null) {
            myReceivedFragment.deselect();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to the collected list only.
        if (myCollectedFragment != null) {
            myCollectedFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Slides titleContainer with argument 1 over 200ms and sets headerVisible to true when the
     * animation ends. Callers use it when the header is not visible: the downward drag in
     * BaseNoticeListFragment and switchFragment.
     */
    public void hideHeader() {
        SlideAnimation animation = new SlideAnimation(titleContainer, 1);
        animation.setDuration(200);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                isAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isAnimating = false;
                headerVisible = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        titleContainer.startAnimation(animation);
    }

    private void switchFragment(BaseNoticeListFragment newFragment) {
        FragmentTransaction transition = getChildFragmentManager().beginTransaction();

        // All three children are hidden and the new one is shown in one transaction, so all three
        // must already have been looked up.
        fragmentTransaction = transition.hide(mySentFragment)
                .hide(myReceivedFragment)
                .hide(myCollectedFragment);

        // The previous list stops refreshing before the switch. Switching to the same list
        // deselects it and then marks it selected again.
        if (currentFragment != null) {
            currentFragment.deselect();
        }
        // commitAllowingStateLoss lets the switch commit even after the fragment state has been
        // saved.
        fragmentTransaction.show(newFragment).
                commitAllowingStateLoss();
        newFragment.selected = true;
        if (newFragment.getActivity() != null && newFragment.getParentFragment() instanceof MyNoticeFragment) {
            MyNoticeFragment noticeFragment = (MyNoticeFragment) newFragment.getParentFragment();
            // If the new list is at its top while the header is hidden, hideHeader brings the
            // header back.
            if (newFragment.isListAtTop() && !noticeFragment.headerVisible) {
                noticeFragment.hideHeader();
            }
        }
        // currentFragment is updated last, so the next switch deselects this one.
        currentFragment = newFragment;
    }

    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 根据消息决定是否显示已发送页
                case 10000:
                    // obj is the Boolean posted by the receiver or the load callback, and the list
                    // is rebuilt in tab order. True gives received, sent, collected; false gives
                    // received, collected. So tab position 1 maps to the sent list or the
                    // collected list.
                    boolean isAdd = (Boolean) msg.obj;
                    fragments.clear();

                    fragments.add(myReceivedFragment);
                    if (isAdd) {
                        fragments.add(mySentFragment);
                    }

                    fragments.add(myCollectedFragment);

                    // The sent tab panel is added or removed by its id to match the rebuilt list.
                    if (isAdd) {
                        tabLayout.addViewBatch(R.id.tv_sended_notice_panel);
                    } else {
                        tabLayout.removeViewBatch(R.id.tv_sended_notice_panel);
                    }
                    break;
                default:
                    break;
            }
        }
    };

}
