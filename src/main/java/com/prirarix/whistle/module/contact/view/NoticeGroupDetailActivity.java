/*
 * Shows a notice group's detail screen. It reads the group from a JSON intent extra and fills a
 * grid with the group's labels, ad hoc groups, organizations and users fetched from the server.
 * From this screen the user can rename the group, delete it, open the member list, or publish a
 * notice to it. loadMembers rebuilds the shared memberItems list that the MultiLayoutAdapter
 * renders, and appends the add and delete tiles last. It runs on create, on retry, and when the
 * member list returns result code 10. A rename sets dataChanged so that finish() returns result
 * 12, while a delete returns result 11 with the group id.
 */
package com.prirarix.whistle.module.contact.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.widget.IphoneTitleBar;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.baselib.widget.WhistleIconFont;
import com.prirarix.baselib.widget.WhistleLoadingView;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.SwipeBackActivity;
import com.prirarix.whistle.common.entity.AuthAdhocBean;
import com.prirarix.whistle.common.entity.AuthLabelBean;
import com.prirarix.whistle.common.entity.CustomOrgListBean;
import com.prirarix.whistle.common.entity.OrgInfoBean;
import com.prirarix.whistle.common.entity.OrgTreeBean;
import com.prirarix.whistle.common.entity.OrgUserBean;
import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.DeleteGroupResultType;
import com.prirarix.whistle.common.http.GroupDeleteCallback;
import com.prirarix.whistle.common.http.HttpDispatcher;
import com.prirarix.whistle.common.http.HttpRequest;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.baselib.util.UiUtils;
import com.prirarix.whistle.common.utils.StatisticsUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.utils.imageloader.ImageLoaderUtils;
import com.prirarix.whistle.common.widget.MultiLayoutAdapter;
import com.prirarix.whistle.common.widget.WholeHeightGridView;
import com.prirarix.whistle.module.input.InputDialog;
import com.prirarix.whistle.module.notice.view.NoticePublishActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoticeGroupDetailActivity extends SwipeBackActivity {
    public static final String TAG = NoticeGroupDetailActivity.class.getSimpleName();
    private TextView groupNameText;

    private View rightView;
    private View allMemberLayout;
    private TextView allMemberText;

    private WholeHeightGridView memberGrid;
    private MultiLayoutAdapter memberAdapter;
    /**
     * A single grid item layout, so every entry in memberItems uses the same three keys and views.
     */
    private int[] itemLayout = {R.layout.item_gridview_custom_org_detail};
    /**
     * Each key at index i is bound to the view id at the same index in itemViewIds: name to the
     * text view, head to the image view, onclick to the item root.
     */
    private String[] itemKeys = {"name", "head", "onclick"};
    private int[] itemViewIds = {R.id.tv_item_gv_name, R.id.iv_item_gv_head, R.id.rl_item};
    /**
     * Shared with memberAdapter by reference. loadMembers clears and refills it in place, then
     * calls notifyDataSetChanged, so the adapter never needs a new list.
     */
    private List<Map<String, Object>> memberItems = new ArrayList<Map<String,Object>>();

    /**
     * Set only by a successful rename and read in finish(). deleteGroup clears it so its own
     * result code is not overwritten.
     */
    private boolean dataChanged;
    /**
     * Stays null when the extra is missing or fails to parse. In that case onCreate finishes
     * early, because every handler and request below reads its group id.
     */
    CustomOrgListBean.GroupInfo groupInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_group_detail);

        setIphoneTitle(R.string.custom_org_detail_title);

        // The group arrives as a JSON string under "notice_group_json". A parse error is logged
        // and leaves groupInfo null instead of crashing.
        String data = getIntent().getStringExtra("notice_group_json");
        if (!TextUtils.isEmpty(data)) {
            try {
                groupInfo = WhistleUtils.gson.fromJson(data, CustomOrgListBean.GroupInfo.class);
            } catch (Exception e) {
                e.printStackTrace();
                AppLogger.error(TAG, "notice group json parser error : " + data);
            }
        }

        // Without a group nothing is bound. The screen shows a data-failure toast and closes.
        if (groupInfo == null) {
            ToastUtils.show(context, R.string.network_data_get_failed);
            finish();
        } else {
            groupNameText = (TextView) findViewById(R.id.tv_chat_group_name);
            groupNameText.setText(groupInfo.getGroup_name());

            allMemberText = (TextView) findViewById(R.id.notice_group_detail_tv_all);
            // The first count comes from the totals in the intent, e.g. 2 orgs + 5 users + 1 ad
            // hoc + 0 labels shows 8. loadMembers replaces it with the server's totals.
            allMemberText.setText(getString(R.string.all_member_with_count, (groupInfo.getOrg_count()+groupInfo.getUser_count()+groupInfo.getAdhoc_count()+groupInfo.getLabel_count())));

            memberGrid = (WholeHeightGridView) findViewById(R.id.act_user_group_detail_gv);
            allMemberLayout = findViewById(R.id.notice_group_detail_ll_all_member);
            allMemberLayout.setOnClickListener(actionClickListener);

            findViewById(R.id.ll_chat_group_name).setOnClickListener(actionClickListener);
            findViewById(R.id.act_notice_group_detail_btn_notice).setOnClickListener(actionClickListener);

            // The adapter looks up keys and view ids per layout id, so both maps are keyed by the
            // one layout.
            Map<Integer, String[]> keysMap = new HashMap<Integer, String[]>();
            keysMap.put(itemLayout[0], itemKeys);
            Map<Integer, int[]> idsMap = new HashMap<Integer, int[]>();
            idsMap.put(itemLayout[0], itemViewIds);

            memberAdapter = new MultiLayoutAdapter(this, memberItems, itemLayout, keysMap, idsMap, ImageLoaderUtils.defaultOptions);
            memberAdapter.itemCallback = new MultiLayoutAdapter.ItemCallback() {

                @Override
                public void setExtraData(List<Map<String, Object>> dataCollection,
                                         MultiLayoutAdapter adapter) {

                }

                @Override
                public void setExtraView(String key, Object value, View produceContent,
                                         MultiLayoutAdapter adapter, int position) {
                    // Only the head key needs custom binding. The value's runtime type picks the
                    // icon: a fixed drawable for labels, ad hoc groups and orgs, or a loaded image
                    // for users.
                    if (key.endsWith(itemKeys[1])) {
                        ImageView head = (ImageView) produceContent;
                        if (value instanceof AuthLabelBean) {
                            head.setBackgroundResource(R.drawable.icon_label_notice);
                        } else if (value instanceof AuthAdhocBean) {
                            head.setBackgroundResource(R.drawable.icon_adhoc);
                        } else if (value instanceof OrgInfoBean) {
                            head.setBackgroundResource(R.drawable.icon_class);
                        } else if (value instanceof OrgUserBean) {
                            String url = ((OrgUserBean) value).getHead();
                            // The user icon address from the server is passed as is, so it is
                            // fetched as a remote URL.
                            ImageLoader.getInstance().displayImage(url, head, ImageLoaderUtils.defaultOptions);
                        } else {
                            // Any other value is the Integer drawable id put there by the add or
                            // delete tile. A value of any other type would fail this cast.
                            head.setBackgroundResource(((Integer) value).intValue());
                        }
                    }
                }
            };
            memberGrid.setAdapter(memberAdapter);

            // The first load happens only if the network check passes. Otherwise the loading
            // view's retry button calls loadMembers later.
            if (WhistleUtils.checkNetworkQuietly(this, getAnanLoadingView())) {
                loadMembers();
            }
            setLoadingViewListener(new WhistleLoadingView.ActionListener() {

                @Override
                public void onRetryClick() {
                    if (WhistleUtils.checkNetwork(NoticeGroupDetailActivity.this, getAnanLoadingView())) {
                        loadMembers();
                    }
                }

                @Override
                public void onEmptyClick(View emptyView) {
                    // Tapping the empty view reloads without a network check, unlike retry.
                    loadMembers();
                }
            });
        }
    }

    private void loadMembers() {
        // Puts the loading view into its loading state. Success dismisses it at the end of
        // onSuccess.
        setLoadingViewState(1);
        DefaultResponseListener listener = new DefaultResponseListener(actLoadingView) {

            @Override
            public void onSuccess(HttpResponse2 httpResponse2) {
                DataObject data = (DataObject) httpResponse2.data;
                // The response payload is unwrapped as an OrgTreeBean that holds the four member
                // lists and their counts.
                OrgTreeBean organization =(OrgTreeBean) data.getData();
                // Cleared first so that a reload after a member change does not append duplicates.
                memberItems.clear();

                // Tiles are added in a fixed order: labels, ad hoc groups, orgs, users, then add,
                // then delete. Null or empty lists are skipped.
                List<AuthLabelBean>  labels = organization.getLabel();
                if(labels != null && labels.size() != 0 ) {
                    for (AuthLabelBean  authLabelBeans : labels) {
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put(itemKeys[0], authLabelBeans.getName());
                        map.put(itemKeys[1], authLabelBeans);
                        // Non-user tiles get the no-op listener, so tapping them does nothing.
                        map.put(itemKeys[2], emptyClickListener);
                        memberItems.add(map);
                    }
                }

                List<AuthAdhocBean> adhocs = organization.getAdhoc();
                if(adhocs != null&& adhocs.size() != 0) {
                    for (AuthAdhocBean adHocBean : adhocs) {
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put(itemKeys[0], adHocBean.getName());
                        map.put(itemKeys[1], adHocBean);
                        map.put(itemKeys[2], emptyClickListener);
                        memberItems.add(map);
                    }
                }

                List<OrgInfoBean> orgs = organization.getOrg();
                if(orgs != null&& orgs.size() != 0) {
                    for (OrgInfoBean orgInfoBean : orgs) {
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put(itemKeys[0], orgInfoBean.getName());
                        map.put(itemKeys[1], orgInfoBean);
                        map.put(itemKeys[2], emptyClickListener);
                        memberItems.add(map);
                    }
                }

                List<OrgUserBean> users = organization.getUser();
                if(users != null&& users.size() != 0) {
                    for (OrgUserBean orgUserBean : users) {
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put(itemKeys[0], orgUserBean.getName());
                        map.put(itemKeys[1], orgUserBean);
                        // Only user tiles open a detail screen, through a listener that captures
                        // that user.
                        map.put(itemKeys[2], new UserCardClickListener(NoticeGroupDetailActivity.this, orgUserBean));
                        memberItems.add(map);
                    }
                }

                // The add tile is always present, even for an empty group, so members can be added
                // from nothing.
                Map<String, Object> map = new HashMap<String, Object>();
                map.put(itemKeys[0], getString(R.string.add));
                map.put(itemKeys[1], R.drawable.icon_custom_add);
                map.put(itemKeys[2], new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        Intent intent = new Intent(NoticeGroupDetailActivity.this, NoticeGroupListActivity.class);
                        // Both the add and delete tiles start the list screen with request code 1.
                        // Delete also passes 3001 (delete mode). Results come back through
                        // onActivityResult, which keys on the result code only.
                        intent.putExtra("notice_group_id", groupInfo.getGroup_id());
                        startActivityForResult(intent, 1);
                    }
                });
                memberItems.add(map);

                // More than one item means at least one member besides the add tile. An empty
                // group gets the add tile only, so there is nothing to delete.
                if (memberItems.size() > 1) {
                    Map<String, Object> deleteMap = new HashMap<String, Object>();
                    deleteMap.put(itemKeys[0], getString(R.string.delete));
                    deleteMap.put(itemKeys[1], R.drawable.icon_custom_remove);
                    deleteMap.put(itemKeys[2], new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(NoticeGroupDetailActivity.this, NoticeGroupListActivity.class);
                            intent.putExtra("notice_group_id", groupInfo.getGroup_id());
                            intent.putExtra("notice_group_is_del_mode", 3001);
                            startActivityForResult(intent, 1);
                        }
                    });
                    memberItems.add(deleteMap);
                }

                // The label and the enabled state use the server's totals, not the number of tiles
                // built.
                allMemberText.setText(getString(R.string.all_member_with_count, organization.getOrgCount()+organization.getUserCount()+organization.getAdhocCount()+organization.getLabelCount()));
                int memberCount = organization.getOrgCount()+organization.getUserCount()+organization.getAdhocCount()+organization.getLabelCount();
                // With zero members the all-member row is disabled, so the list screen cannot be
                // opened empty from here.
                allMemberLayout.setEnabled(memberCount != 0);
                memberAdapter.notifyDataSetChanged();

                dismissLoadingView();
            }
        };
        // The loading state set above is cleared only by onSuccess here. Error handling is left to
        // DefaultResponseListener.
        WhistleHttpApi.getInstance().getAuthCustomGroupInfoLimit(groupInfo.getGroup_id(), 18, listener);
    }

    @Override
    protected View createLeftView() {
        return generateDefaultLeftView();
    }

    @Override
    protected View createRightView() {
        // Title-bar overflow button that opens a small menu whose one action is deleting the
        // group.
        rightView = IphoneTitleBar.createIconButton(this, WhistleIconFont.Icon.ico_menu_more_big, 20, R.color.select_gray_to_theme);
        // Adds 16dp of horizontal padding on both sides to enlarge the touch target.
        rightView.setPadding(UiUtils.dpToPx(this, 16.0F), 0, UiUtils.dpToPx(this, 16.0F), 0);
        rightView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                View contentView = LayoutInflater.from(NoticeGroupDetailActivity.this).inflate(R.layout.popup_custom_group_more, null);
                // The popup is focusable, and together with the background drawable set next, a
                // tap outside dismisses it.
                final PopupWindow popupWnd = new PopupWindow(contentView,
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
                // A non-null background is what lets an outside touch close a PopupWindow on older
                // Android releases.
                popupWnd.setBackgroundDrawable(new BitmapDrawable());
                contentView.findViewById(R.id.delete_group).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // 弹出删除确认框
                        View contentView = LayoutInflater.from(NoticeGroupDetailActivity.this).inflate(R.layout.popup_custom_org_detail, null);
                        // A full-screen confirmation sheet with a translucent dark backdrop, shown
                        // at the bottom of the window.
                        final PopupWindow popupWindow = new PopupWindow(contentView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        popupWindow.setBackgroundDrawable(new ColorDrawable(0x8c000000));
                        popupWindow.setAnimationStyle(R.style.popwin_anim_style);
                        popupWindow.setOutsideTouchable(true);
                        popupWindow.setFocusable(true);

                        contentView.findViewById(R.id.del).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // The sheet closes before the request starts, so the loading view
                                // is not covered.
                                popupWindow.dismiss();
                                deleteGroup();
                            }
                        });
                        contentView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                popupWindow.dismiss();
                            }
                        });
                        popupWindow.showAtLocation(NoticeGroupDetailActivity.this.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
                        popupWindow.update();
                        // The overflow menu is closed only after the confirmation sheet is shown.
                        popupWnd.dismiss();
                    }
                });
                // Drops down from the title bar, shifted right by the bar's width.
                popupWnd.showAsDropDown(titleContainer, titleContainer.getWidth(), 0);
            }
        });
        return rightView;
    }

    /**
     * Builds the delete request by hand: group_id as a GET parameter, a GroupDeleteCallback
     * wrapping the listener, and the result type taken from DeleteGroupResultType. It then hands
     * the request to HttpDispatcher.
     */
    protected final void deleteGroup() {
        DefaultResponseListener listener = new DefaultResponseListener(actLoadingView) {

            @Override
            public void onSuccess(HttpResponse2 httpResponse2) {
                dismissLoadingView();
                ToastUtils.makeText(NoticeGroupDetailActivity.this, R.string.del_success, Toast.LENGTH_SHORT).show();
                Intent data = new Intent();
                data.putExtra("groupId", groupInfo.getGroup_id());
                // Result 11 with the group id lets the caller drop the deleted group. The rename
                // flag is cleared so that finish() below keeps this result.
                dataChanged = false;
                setResult(11, data);
                finish();
            }
        };
        // Unlike loadMembers, a failed delete hides the loading view and reports the failure with
        // the del_fail message.
        listener.hideLoadingOnError = true;
        listener.setErrorMessageRes(R.string.del_fail);

        // The loading view is shown before dispatch, and onSuccess dismisses it before finishing.
        setLoadingViewState(1);
        WhistleHttpApi api = WhistleHttpApi.getInstance();
        String groupId = groupInfo.getGroup_id();
        GroupDeleteCallback callback = new GroupDeleteCallback(api, listener);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("group_id", groupId);
        Type type = new DeleteGroupResultType().getType();
        HttpDispatcher.dispatch(new HttpResponse2(100011, "m=orginfo&a=delCustomGroupInfo", params, callback, type, HttpRequest.HttpMethod.GET));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 10 is handled. It reloads just when the list screen reports that
        // members changed, and every other code falls through to the default.
        switch (resultCode) {
            case 10:
                if (data.getExtras().getBoolean("isMemberChanged")) {
                    loadMembers();
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private View.OnClickListener emptyClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

        }
    };

    /**
     * One listener serves the all-member row, the name row and the publish button, and branches on
     * the clicked view's id.
     */
    private View.OnClickListener actionClickListener = new ContinuousClickListener(1000) {
        @Override
        public void onContinuousClick(View v) {
            switch (v.getId()) {
                case R.id.notice_group_detail_ll_all_member:
                    Intent intent = new Intent(NoticeGroupDetailActivity.this, NoticeGroupListActivity.class);
                    intent.putExtra("notice_group_id", groupInfo.getGroup_id());
                    // The all-member row opens the same list screen as the grid tiles with mode
                    // 3002. The delete tile passes 3001 and the add tile passes no mode.
                    intent.putExtra("notice_group_is_del_mode", 3002);
                    startActivityForResult(intent, 1);
                    break;
                case R.id.ll_chat_group_name:
                    // The rename dialog starts with the current name, limits input to 24
                    // characters, and returns its result to GroupNameResultListener instead of
                    // onActivityResult.
                    InputDialog dialog = new InputDialog(NoticeGroupDetailActivity.this);
                    dialog.title = "组名称";
                    dialog.hint = getString(R.string.custom_group_name_hint);
                    dialog.confirmText = getString(R.string.finish);
                    dialog.groupId = groupInfo.getGroup_id();
                    dialog.maxLength = 24;
                    dialog.initialText = groupNameText.getText().toString();
                    dialog.requestCode = 1014;
                    dialog.inputType = 1;
                    dialog.resultListener = new GroupNameResultListener();
                    dialog.buildDialog().show();
                    break;
                case R.id.act_notice_group_detail_btn_notice:
                    // Publishing opens the notice composer aimed at this group and records a count
                    // event. It passes the raw group name, while the title shows getGroup_name().
                    Intent intent1 = new Intent(NoticeGroupDetailActivity.this, NoticePublishActivity.class);
                    intent1.putExtra("FROM_CUSTOM_ORG", true);
                    intent1.putExtra("groupId", groupInfo.getGroup_id());
                    intent1.putExtra("groupName", groupInfo.getRawGroup_name());
                    startActivity(intent1);
                    StatisticsUtils.onCountEvent(NoticeGroupDetailActivity.this, "039", StatisticsUtils.buildDomainParams());
                default:
                    break;
            }
        }
    };

    /**
     * Keeps the user and context of one grid tile so a tap opens that user's detail screen.
     */
    private final class UserCardClickListener implements View.OnClickListener {

        private UserBean user;
        private Context context;

        public UserCardClickListener(Context context, UserBean user) {
            this.user = user;
            this.context = context;
        }

        @Override
        public void onClick(View v) {
            WhistleUtils.openUserDetail(context, user);
        }
    }

    /**
     * Receives the rename dialog's result and, on RESULT_OK, applies the returned name.
     */
    private final class GroupNameResultListener implements PreferenceManager.OnActivityResultListener {

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            if (resultCode == RESULT_OK) {
                // The new name is read from the "key_result_input" extra and also stored in
                // groupInfo, so later actions use it.
                groupInfo.setGroup_name(data.getExtras().getString("key_result_input"));
                groupNameText.setText(groupInfo.getGroup_name());
                // Marks the rename so finish() reports it to the caller.
                dataChanged = true;
            }
            return false;
        }
    }

    @Override
    public void finish() {
        // A renamed group finishes with result 12. After a delete, dataChanged is false, so result
        // 11 from deleteGroup stays in place.
        if (dataChanged) {
            setResult(12);
        }
        super.finish();
    }
}
