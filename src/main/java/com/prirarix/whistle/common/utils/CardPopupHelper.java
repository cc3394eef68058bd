/*
 * Shows two full-window popups for an app card: a preview whose button adds or removes the card
 * through the HTTP API, and a menu placed next to a card that hides it or opens card management.
 * Results leave this class only as broadcasts, which carry the AppBean, its app id or nothing, for
 * other screens to react to. The preview keeps its latest window in the static previewPopup so
 * that listeners created later, such as the disabled-app confirmation, can dismiss it. The menu
 * window is held only by its own listeners.
 */
package com.prirarix.whistle.common.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.util.UiUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.entity.AppBean;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.widget.CardView.CardView;
import com.prirarix.whistle.module.appcenter.view.CardManageActivity;

public final class CardPopupHelper {
    /**
     * Holds the most recently shown preview. Each showCardPreview call overwrites it, so the
     * confirmation handlers below dismiss whichever preview was shown last.
     */
    static PopupWindow previewPopup = null;

    public static void showCardPreview(final Context context, final AppBean bean, final int position) {
        final View view = LayoutInflater.from(context).inflate(R.layout.popup_card_preview, null);
        // Width and height of -1 are MATCH_PARENT, so the popup fills the window and the root
        // behind the card works as a tap-to-close backdrop. The last argument makes the popup
        // focusable.
        previewPopup = new PopupWindow(view, -1, -1, true);
        previewPopup.setTouchable(true);
        previewPopup.setAnimationStyle(R.style.popwin_anim_style);
        // This local copy keeps every close listener bound to this preview's window, even after a
        // later call replaces previewPopup.
        final PopupWindow popupWindow = previewPopup;
        View rl_card_pre_root = view.findViewById(R.id.rl_card_pre_root);
        rl_card_pre_root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        // An empty listener makes the card background clickable. When the background sits inside
        // the root, a tap on it stops there and does not reach the root's dismiss listener.
        view.findViewById(R.id.iv_card_pre_bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        CardView cv_popup_card_pre = (CardView) view.findViewById(R.id.cv_popup_card_pre);
        cv_popup_card_pre.bindApp(bean);
        cv_popup_card_pre.touchable = false;
        view.findViewById(R.id.iv_card_pre_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        final Button button = (Button) view.findViewById(R.id.btn_card_pre_add);
        // The text and selected state match bean.isAddCard() when the preview opens; after that,
        // the request callbacks keep the button, the bean and the receivers in step.
        button.setText(bean.isAddCard() ? R.string.app_card_already_add : R.string.app_card_add);
        button.setSelected(bean.isAddCard());
        button.setOnClickListener(new ContinuousClickListener(500) {
            @Override
            public void onContinuousClick(View v) {
                // With no network the tap does nothing here; the loading dialog and the request
                // start only when a network is available.
                if (WhistleUtils.isNetworkAvailable(context)) {
                    // Both the success callback and the failure callback dismiss this dialog
                    // before doing anything else.
                    final Dialog dialog = WhistleUtils.showLoadingDialog(context, "", Boolean.valueOf(false));
                    // A card that is already added is removed with delCard; otherwise the code
                    // after the return adds it.
                    if (bean.isAddCard()) {
                        DefaultResponseListener defaultResponseListener = new DefaultResponseListener() {
                            @Override
                            public void onSuccess(HttpResponse2 httpResponse2) {
                                super.onSuccess(httpResponse2);
                                dialog.dismiss();
                                button.setText(R.string.app_card_add);
                                button.setSelected(false);
                                // The bean is flipped before the broadcast, so receivers that read
                                // it see the new state.
                                bean.setIsAddCard(false);
                                BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_card_add_state_changed", bean);
                            }

                            @Override
                            public void onFailure(HttpResponse2 dataObjectHttpResponse2) {
                                dialog.dismiss();
                                // Status 60082 gets a confirmation from DisplayUtils instead of
                                // the default failure handling. The confirmation's listener
                                // broadcasts the change without a bean and closes the current
                                // preview.
                                if (((DataObject) dataObjectHttpResponse2.data).getStatus() == 60082) {
                                    DisplayUtils.confirmAppDisable(context, bean.getApp_id(), new ContinuousClickListener() {
                                        @Override
                                        public void onContinuousClick(View v) {
                                            BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_card_add_state_changed");
                                            if (previewPopup != null) {
                                                previewPopup.dismiss();
                                            }
                                        }
                                    });
                                } else {
                                    super.onFailure(dataObjectHttpResponse2);
                                }
                            }
                        };
                        // The message is set before the request starts, so the listener already
                        // holds it when any callback runs.
                        defaultResponseListener.errorMessage = "取消添加失败！";
                        WhistleHttpApi.getInstance().delCard(bean.getApp_id(), defaultResponseListener);
                        // The return keeps the add branch below from running after a removal
                        // request.
                        return;
                    }
                    // The statistics event is counted when the add request starts, whether or not
                    // the request succeeds.
                    StatisticsUtils.onCountEvent(context, "081", StatisticsUtils.buildAppParams(bean.getApp_name()));
                    DefaultResponseListener defaultResponseListener = new DefaultResponseListener() {
                        @Override
                        public void onSuccess(HttpResponse2 httpResponse2) {
                            super.onSuccess(httpResponse2);
                            dialog.dismiss();
                            button.setText(R.string.app_card_already_add);
                            button.setSelected(true);
                            bean.setIsAddCard(true);
                            BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_card_add_state_changed", bean);
                        }

                        @Override
                        public void onFailure(HttpResponse2 httpResponse2) {
                            dialog.dismiss();
                            if (((DataObject) httpResponse2.data).getStatus() == 60082) {
                                DisplayUtils.confirmAppDisable(context, bean.getApp_id(), new ContinuousClickListener() {
                                    @Override
                                    public void onContinuousClick(View v) {
                                        BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_card_add_state_changed");
                                        if (previewPopup != null) {
                                            previewPopup.dismiss();
                                        }
                                    }
                                });
                            } else {
                                super.onFailure(httpResponse2);
                            }
                        }
                    };
                    defaultResponseListener.errorMessage = "添加失败！";
                    WhistleHttpApi.getInstance().addCard(bean.getApp_id(), position, defaultResponseListener);
                }
            }
        });
        // A new, unattached View is used only as the anchor argument; the full-size window covers
        // the screen anyway.
        previewPopup.showAsDropDown(new View(context));
    }

    /**
     * Opens a full-window menu for cardView, placed against view. Type 1 switches the menu to its
     * recommendation form: it relabels the hide entry, hides the manage entry and makes hide
     * broadcast without an app id. Any other type hides that specific card by its app id.
     */
    public static void showCardMenu(final Context context, View view, final CardView cardView, int type) {
        View content = LayoutInflater.from(context).inflate(R.layout.popup_card_menu, null);
        PopupWindow menu = new PopupWindow(content, -1, -1, true);
        menu.setTouchable(true);
        menu.setAnimationStyle(R.style.popwin_anim_style);
        final PopupWindow popupWindow = menu;
        content.findViewById(R.id.ll_card_menu_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        LinearLayout ll_card_menu_content = (LinearLayout) content.findViewById(R.id.ll_card_menu_content);
        TextView tv_card_menu_hide = (TextView) content.findViewById(R.id.tv_card_menu_hide);
        TextView tv_card_menu_manager = (TextView) content.findViewById(R.id.tv_card_menu_manager);
        if (type == 1) {
            tv_card_menu_hide.setText("暂时隐藏（当有新推荐时将再次显示）");
            tv_card_menu_manager.setVisibility(View.GONE);
        }
        // Subtracting the status bar height below moves the card's screen Y into the popup's
        // coordinates.
        final int statusBarHeight = DisplayUtils.getStatusBarHeight(view.getContext());
        int screenHeight = UiUtils.getScreenPixelSize(context)[1];
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        float viewY = (float) location[1];
        // screenHeight / 2 is integer division done before the cast, so a height of 1921 gives a
        // half of 960.
        float half = (float) (screenHeight / 2);
        // Show the menu above the card when it sits in the lower half of the screen, below it otherwise
        if (viewY > half) {
            int[] dimensions = new int[2];
            // The content has not been laid out yet, so it is measured with UNSPECIFIED specs to
            // learn the height it wants, and its bottom is then placed at the card's top. Example:
            // viewY 1200, status bar 60 and menu height 300 give Y = 840.
            ll_card_menu_content.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            dimensions[0] = ll_card_menu_content.getMeasuredWidth();
            dimensions[1] = ll_card_menu_content.getMeasuredHeight();
            int menuContentHeight = dimensions[1];
            ll_card_menu_content.setBackgroundResource(R.drawable.bg_card_menu_up);
            ll_card_menu_content.setY((viewY - ((float) statusBarHeight)) - ((float) menuContentHeight));
        } else {
            // Here the menu's top goes at the card's bottom. Example: viewY 400, status bar 60 and
            // card height 250 give Y = 590.
            int viewHeight = view.getMeasuredHeight();
            ll_card_menu_content.setBackgroundResource(R.drawable.bg_card_menu_down);
            ll_card_menu_content.setY((viewY - ((float) statusBarHeight)) + ((float) viewHeight));
        }
        ll_card_menu_content.requestLayout();
        final PopupWindow popupWindow2 = menu;
        tv_card_menu_hide.setOnClickListener(type == 1 ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_receive_hide_recommend_app");
                popupWindow2.dismiss();
            }
        } : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The app is read from cardView at the moment of the tap, not when the menu
                // opened.
                AppBean appBean = cardView.appBean;
                BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_receive_hide_card", appBean.getApp_id());
                StatisticsUtils.onCountEvent(context, "073", StatisticsUtils.buildAppParams(appBean.getApp_name()));
                popupWindow2.dismiss();
            }
        });
        final Context context2 = context;
        tv_card_menu_manager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context2.startActivity(new Intent(context2, CardManageActivity.class));
                popupWindow2.dismiss();
                StatisticsUtils.onCountEvent(context2, "074", StatisticsUtils.buildDomainParams());
            }
        });
        // This is the same unattached anchor as in the preview; the content Y set above decides
        // where the menu appears.
        menu.showAsDropDown(new View(context));
    }

    /**
     * This is the default form: type 0 makes hide remove this card and keeps the manage entry.
     */
    public static void showCardMenu(Context context, View view, CardView cardView) {
        showCardMenu(context, view, cardView, 0);
    }
}
