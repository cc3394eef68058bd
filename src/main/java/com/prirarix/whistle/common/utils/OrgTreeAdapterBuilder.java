/*
 * Turns one node of an organization tree into rows for a contacts list: one row per
 * sub-organization first, then one per user. Each row is a map whose keys in mFrom are bound,
 * position by position, to the view ids in mTo of a single row layout. buildAdapter refills the
 * shared mItems and wraps it in a MultiLayoutAdapter whose binder handles head images, the phone
 * button's enabled state and the teacher flag. buildItems can also be called alone with search
 * text to highlight names. The mode read from the fragment decides what tapping a user does and
 * whether the phone and message buttons appear.
 */
package com.prirarix.whistle.common.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hyphenate.chat.EMMessage;
import com.mikepenz.iconics.IconicsDrawable;
import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.widget.WhistleIconFont;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.entity.OrgInfoBean;
import com.prirarix.whistle.common.entity.OrgTreeBean;
import com.prirarix.whistle.common.entity.OrgUserBean;
import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.common.feedback.FeedbackConfig;
import com.prirarix.whistle.common.listener.CallClickListener;
import com.prirarix.whistle.common.listener.EaseLoginClickListener;
import com.prirarix.whistle.common.listener.UserCardClickListener;
import com.prirarix.whistle.common.utils.imageloader.ImageLoaderUtils;
import com.prirarix.whistle.common.widget.CustomHeadView;
import com.prirarix.whistle.common.widget.MultiLayoutAdapter;
import com.prirarix.whistle.module.contact.view.ContactsActivity;
import com.prirarix.whistle.module.contact.view.ContactsFragment;
import com.prirarix.whistle.module.contact.view.OrgListFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressLint({"UseSparseArrays"})
public final class OrgTreeAdapterBuilder {
    // A placeholder user given to organization rows as has_phone_number, so the phone binder still
    // receives an OrgUserBean.
    private OrgUserBean mEmptyUser = new OrgUserBean();
    ContactsFragment mFragment;
    // A public list that buildAdapter clears, refills and passes to the adapter it creates.
    public List<Map<String, Object>> mItems = new ArrayList();
    // buildItems copies the fragment's startFor into this field only when the activity is a
    // ContactsActivity; otherwise it keeps its last value, which starts at 0. Mode 2 returns a
    // chosen user to the caller, and mode 3 switches user rows to UserCardClickListener.
    int mode;
    // A shared no-op listener used for call and send_msg wherever those actions are off.
    private View.OnClickListener mOnEmptyClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };
    private boolean mShowUserOrg;
    Activity mTargetActivity;
    // The keys pair with mTo by position, and several keys can target one view. For example,
    // show_phone, call and has_phone_number all go to the phone icon, while name and isTeacher
    // both go to the name view.
    private String[] mFrom = new String[]{"name", "head", "isOrg", "onItemClick", "show_phone", "show_msg", "call", "has_phone_number", "send_msg", "showUserOrg", "userOrg", "isTeacher"};
    private int[] mTo = new int[]{R.id.tv_item_org_tree_name, R.id.iv_item_org_tree_head, R.id.iv_item_org_tree_arrow, R.id.ll_item_org_tree, R.id.iv_item_org_tree_phone, R.id.iv_item_org_tree_msg, R.id.iv_item_org_tree_phone, R.id.iv_item_org_tree_phone, R.id.iv_item_org_tree_msg, R.id.tv_item_user_desc, R.id.tv_item_user_desc, R.id.tv_item_org_tree_name};
    // There is only one row layout, used for both organizations and users.
    private int[] mViewIds = new int[]{R.layout.item_list_org_tree};

    public OrgTreeAdapterBuilder(ContactsFragment contactsFragment, Activity activity) {
        this.mFragment = contactsFragment;
        this.mTargetActivity = activity;
    }

    // Returns null and leaves mItems as it is when orgTreeBean is null. Otherwise it rebuilds
    // mItems without search highlighting and builds a new adapter over it.
    public final BaseAdapter buildAdapter(OrgTreeBean orgTreeBean, boolean showUserOrg) {
        this.mShowUserOrg = showUserOrg;
        MultiLayoutAdapter multiLayoutAdapter = null;
        if (orgTreeBean != null) {
            if (this.mItems.size() != 0) {
                this.mItems.clear();
            }
            this.mItems.addAll(buildItems(orgTreeBean, null));
            Map hashMap = new HashMap();
            hashMap.put(this.mViewIds[0], this.mFrom);
            Map hashMap2 = new HashMap();
            hashMap2.put(this.mViewIds[0], this.mTo);
            multiLayoutAdapter = new MultiLayoutAdapter(this.mTargetActivity, this.mItems, this.mViewIds, hashMap, hashMap2, ImageLoaderUtils.headOptions);
            multiLayoutAdapter.viewBinder = new MultiLayoutAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Object obj, Object obj2) {
                    // The head view gets a user or an organization depending on the row's head
                    // object. Any value the binder does not claim returns false and is left to the
                    // adapter's own binding.
                    if (view.getId() == R.id.iv_item_org_tree_head && (obj instanceof OrgUserBean)) {
                        ((CustomHeadView) view).setUser((UserBean) obj);
                        return true;
                    } else if (view.getId() == R.id.iv_item_org_tree_head && (obj instanceof OrgInfoBean)) {
                        ((CustomHeadView) view).setOrg((OrgInfoBean) obj);
                        return true;
                    } else if (view.getId() == R.id.iv_item_org_tree_phone && (obj instanceof OrgUserBean)) {
                        // The phone view is enabled when at least one of mobile, landline or short
                        // number is non-empty; for organization rows the value here is mEmptyUser.
                        view.setEnabled(!(TextUtils.isEmpty(((OrgUserBean) obj).getCelphone()) && TextUtils.isEmpty(((OrgUserBean) obj).getLandline()) && TextUtils.isEmpty(((OrgUserBean) obj).getPhone_cornet())));
                        return true;
                    } else if (view.getId() != R.id.tv_item_org_tree_name || !(obj instanceof Boolean)) {
                        return false;
                    } else {
                        setTeacherFlag((TextView) view, ((Boolean) obj).booleanValue());
                        return true;
                    }
                }
            };
        }
        return multiLayoutAdapter;
    }

    // Binds "isTeacher" on the name view of a list as the teacher flag, not as the name's visibility.
    public static MultiLayoutAdapter.ViewBinder teacherFlagBinder(final int nameViewId) {
        // For any other view or value type the binder returns false, so the adapter's default
        // binding applies.
        return new MultiLayoutAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, Object textRepresentation) {
                if (view.getId() == nameViewId && data instanceof Boolean) {
                    setTeacherFlag((TextView) view, (Boolean) data);
                    return true;
                }
                return false;
            }
        };
    }

    // The flag after a teacher's name on the name view; other names have none.
    public static void setTeacherFlag(TextView textView, boolean isTeacher) {
        if (isTeacher) {
            textView.setCompoundDrawablePadding((int) textView.getResources().getDimension(R.dimen.padding_flag_teacher));
            IconicsDrawable iconicsDrawable = new IconicsDrawable(textView.getContext(), WhistleIconFont.Icon.ico_flag_teacher).sizeDp(16).colorRes(R.color.app_theme_color);
            // setCompoundDrawables draws using the drawable's own bounds, so they are set to its
            // minimum size first; with empty bounds the icon would have no size.
            iconicsDrawable.setBounds(0, 0, iconicsDrawable.getMinimumWidth(), iconicsDrawable.getMinimumHeight());
            textView.setCompoundDrawables(null, null, iconicsDrawable, null);
        } else {
            // Clearing both the padding and the drawable means a row view that was bound earlier
            // for a teacher no longer shows the flag.
            textView.setCompoundDrawablePadding(0);
            textView.setCompoundDrawables(null, null, null, null);
        }
    }

    // Builds a fresh list and does not touch mItems. When searchText is non-null, each name is
    // passed through DisplayUtils.highlightText together with it.
    public final List<Map<String, Object>> buildItems(OrgTreeBean orgTreeBean, final String searchText) {
        if (this.mTargetActivity instanceof ContactsActivity) {
            this.mode = this.mFragment.startFor;
        }
        List<Map<String, Object>> arrayList = new ArrayList();
        List organization = orgTreeBean.getOrg();
        // Organization rows always hide the phone and message buttons, the user's organization and
        // the teacher flag. Tapping one pushes an OrgListFragment for that organization, with the
        // fragment's index as its auth type.
        if (organization != null && organization.size() != 0) {
            Iterator it = organization.iterator();
            while (it.hasNext()) {
                final OrgInfoBean orgInfoBean = (OrgInfoBean) it.next();
                Map hashMap = new HashMap();
                if (searchText == null) {
                    hashMap.put(this.mFrom[0], orgInfoBean.getName());
                } else {
                    String str = this.mFrom[0];
                    Activity activity = this.mTargetActivity;
                    String name = orgInfoBean.getName();
                    String str2 = searchText;
                    hashMap.put(str, DisplayUtils.highlightText(activity, name, str2));
                }
                hashMap.put(this.mFrom[1], orgInfoBean);
                hashMap.put(this.mFrom[2], Boolean.valueOf(true));
                hashMap.put(this.mFrom[3], new ContinuousClickListener(1000) {
                    @Override
                    public void onContinuousClick(View v) {
                        OrgListFragment orgListFragment = new OrgListFragment();
                        orgListFragment.orgId = orgInfoBean.getOrganization_id();
                        orgListFragment.authType = OrgTreeAdapterBuilder.this.mFragment.index;
                        OrgTreeAdapterBuilder.this.mFragment.pushFragment(orgInfoBean.getName(), orgListFragment);
                    }
                });
                hashMap.put(this.mFrom[4], Boolean.valueOf(false));
                hashMap.put(this.mFrom[5], Boolean.valueOf(false));
                hashMap.put(this.mFrom[6], this.mOnEmptyClick);
                hashMap.put(this.mFrom[7], this.mEmptyUser);
                hashMap.put(this.mFrom[8], this.mOnEmptyClick);
                hashMap.put(this.mFrom[9], Boolean.valueOf(false));
                hashMap.put(this.mFrom[10], "");
                hashMap.put(this.mFrom[11], Boolean.valueOf(false));
                arrayList.add(hashMap);
            }
        }
        List user = orgTreeBean.getUser();
        if (user != null && user.size() != 0) {
            // This is the message carried in the activity's intent under im_message, passed to
            // each UserCardClickListener in mode 3. It is null when the intent has no such extra.
            final EMMessage eMMessage = (EMMessage) this.mTargetActivity.getIntent().getParcelableExtra("im_message");
            boolean z = this.mode == 3;
            FeedbackConfig feedbackConfig = WhistleApplication.getInstance2().databaseHelperRef;
            FeedbackConfig.isCrashReportEnabled();
            Iterator it2 = user.iterator();
            while (it2.hasNext()) {
                boolean z2;
                final OrgUserBean orgUserBean = (OrgUserBean) it2.next();
                Map hashMap2 = new HashMap();
                if (searchText == null) {
                    hashMap2.put(this.mFrom[0], orgUserBean.getName());
                } else {
                    hashMap2.put(this.mFrom[0], DisplayUtils.highlightText(this.mTargetActivity, orgUserBean.getName(), searchText));
                }
                hashMap2.put(this.mFrom[1], orgUserBean);
                hashMap2.put(this.mFrom[2], Boolean.valueOf(false));
                // In mode 3 a tap goes to UserCardClickListener. In other modes a tap opens the
                // user's detail, except in mode 2, where it returns the user as JSON.
                hashMap2.put(this.mFrom[3], z ? new UserCardClickListener(this.mTargetActivity, orgUserBean, eMMessage) : new ContinuousClickListener(1000) {
                    @Override
                    public void onContinuousClick(View v) {
                        if (OrgTreeAdapterBuilder.this.mode == 2) {
                            String toJson;
                            try {
                                // If Gson fails, the error is logged and the intent is still
                                // returned with a null JSON extra and result -1 (RESULT_OK), and
                                // then the activity finishes.
                                toJson = WhistleUtils.gson.toJson(orgUserBean);
                            } catch (Exception e) {
                                AppLogger.error("ContactsAdapterUtils", "gson parser error ...");
                                toJson = null;
                            }
                            Intent intent = new Intent();
                            intent.putExtra("key_gift_detail_receiver", toJson);
                            OrgTreeAdapterBuilder.this.mTargetActivity.setResult(-1, intent);
                            OrgTreeAdapterBuilder.this.mTargetActivity.finish();
                            return;
                        }
                        WhistleUtils.openUserDetail(OrgTreeAdapterBuilder.this.mTargetActivity, orgUserBean);
                    }
                });
                // True when the user has any of mobile, landline or short number.
                boolean z3 = (TextUtils.isEmpty(orgUserBean.getCelphone()) && TextUtils.isEmpty(orgUserBean.getLandline()) && TextUtils.isEmpty(orgUserBean.getPhone_cornet())) ? false : true;
                // The phone icon shows only for other users, outside modes 2 and 3, who have a
                // number. The message icon needs the same conditions except the number.
                hashMap2.put(this.mFrom[4], Boolean.valueOf(!orgUserBean.isSelf() && this.mode != 2 && !z && z3));
                z2 = !orgUserBean.isSelf() && this.mode != 2 && !z;
                hashMap2.put(this.mFrom[5], Boolean.valueOf(z2));
                hashMap2.put(this.mFrom[6], z ? this.mOnEmptyClick : new CallClickListener(orgUserBean, this.mTargetActivity));
                hashMap2.put(this.mFrom[7], orgUserBean);
                hashMap2.put(this.mFrom[8], z ? this.mOnEmptyClick : new EaseLoginClickListener() {
                    @Override
                    public void onLoggedIn() {
                        String jid = orgUserBean.getJid();
                        if (TextUtils.isEmpty(jid)) {
                            // A user without a jid gets one built from the user id, an underscore
                            // and the school, so user 42 at school abc gives 42_abc.
                            jid = orgUserBean.getUser_id() + "_" + WhistleApplication.getInstance2().getSchool();
                        }
                        WhistleUtils.startSingleChat(OrgTreeAdapterBuilder.this.mTargetActivity, jid, orgUserBean.getName(), orgUserBean.getSex());
                    }
                });
                // showUserOrg comes from the last buildAdapter call and is false before any call.
                hashMap2.put(this.mFrom[9], Boolean.valueOf(this.mShowUserOrg));
                hashMap2.put(this.mFrom[10], orgUserBean.getOrg_name());
                // Only an identity of exactly "teacher" sets the flag; a null identity gives
                // false.
                hashMap2.put(this.mFrom[11], Boolean.valueOf("teacher".equals(orgUserBean.getIdentity())));
                arrayList.add(hashMap2);
            }
        }
        return arrayList;
    }
}
