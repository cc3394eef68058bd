/*
 * Shows a user's profile card from a serialized UserBean passed as the user extra. It binds that
 * user at once; then, unless the user has no id or forSchoolCard is set, it fetches fresh details
 * from the server and binds again. bindUserInfo fills the header, the title rows, the sex icon,
 * the teacher badge, the action button and the contact rows. It clears the title container and the
 * info panel first, so a second call replaces rows rather than duplicating them. Without a user
 * extra the layout stays unfilled.
 */
package com.prirarix.whistle.module.contact.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mikepenz.iconics.IconicsDrawable;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.baselib.widget.WhistleIconFont;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.SwipeBackActivity;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.common.entity.UserLoginResult;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.utils.CommonUtils;
import com.prirarix.baselib.util.UiUtils;
import com.prirarix.whistle.common.utils.ListUtils;
import com.prirarix.whistle.common.utils.PhoneUtils;
import com.prirarix.whistle.common.utils.StatisticsUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.widget.CustomHeadView;
import com.prirarix.whistle.module.myinfo.view.UserInfoEditActivity;
import com.prirarix.whistle.module.preview.view.HeadPreviewActivity;

import java.util.List;

public class UserDetailInfoActivity extends SwipeBackActivity {
    /**
     * The same object as this activity, set in onCreate and used by the click listeners and icon
     * builders in bindUserInfo.
     */
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setIphoneTitle("个人名片");
        this.context = this;
        View contentView = LayoutInflater.from(this).inflate(
                R.layout.layout_user_detail_activity, null, false);
        setContentView(contentView);
        UserBean user = (UserBean) getIntent().getSerializableExtra("user");
        boolean forSchoolCard = getIntent().getBooleanExtra("forSchoolCard", false);
        if (user != null) {
            bindUserInfo(user, contentView);
            // The card from the intent is shown either way; only a card that has a user id and was
            // not opened for the school card is refreshed over the network.
            if (TextUtils.isEmpty(user.getUser_id()) || forSchoolCard) {
                return;
            }
            String userId = user.getUser_id();
            WhistleHttpApi.getInstance().getUserInfo(userId, new DefaultResponseListener() {
                @Override
                public final void onSuccess(HttpResponse2 response) {
                    // The refreshed user is the my_info part of the response data; binding it
                    // overwrites the card built from the intent extra.
                    UserBean newUser = ((DataObject<UserLoginResult>) response.data).getData().getMy_info();
                    bindUserInfo(newUser, contentView);
                }

                @Override
                public final void onFailure(HttpResponse2 response) {
                    // On failure the card from the intent stays on screen and only a toast
                    // appears.
                    ToastUtils.show(UserDetailInfoActivity.this, "邮箱电话更新失败，请重试");
                }
            });
        }
    }

    @Override
    protected View createLeftView() {
        return generateDefaultLeftView();
    }

    /**
     * Can run twice on the same view, once with the extra and once with fetched data. Every part
     * it sets is therefore fully reset: containers are cleared, and the badge and the button are
     * overwritten.
     */
    final void bindUserInfo(final UserBean user, View contentView) {
        String name = user.getName();
        // A missing sex counts as boy; any value other than boy shows the girl icon.
        String sex = user.getSex() == null ? "boy" : user.getSex();
        ImageView imageViewSex = (ImageView) contentView.findViewById(R.id.card_personal_sex);
        CustomHeadView approveHeader = (CustomHeadView) contentView.findViewById(R.id.card_personal_head);
        TextView userName = (TextView) contentView.findViewById(R.id.card_personal_name);
        LinearLayout titleContainer = (LinearLayout) contentView.findViewById(R.id.title_org_container);
        LinearLayout infoPanel = (LinearLayout) contentView.findViewById(R.id.card_personal_info_panel);
        TextView edit = (TextView) contentView.findViewById(R.id.card_personal_edit);
        userName.setSelected(true);
        approveHeader.setUser(user);
        titleContainer.removeAllViews();
        List<String> titles = CommonUtils.getTitleNames(user, true);
        if (!ListUtils.isEmpty(titles)) {
            for (String title : titles) {
                View titleView = LayoutInflater.from(this).inflate(R.layout.item_user_detail_org_title_layout, null);
                ((TextView) titleView.findViewById(R.id.card_personal_org_title)).setText(title);
                titleContainer.addView(titleView);
            }
        }
        approveHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Intent intent = new Intent(context, HeadPreviewActivity.class);
                intent.putExtra("user_info", user);
                context.startActivity(intent);
                // The statistics event counts only when the previewed user is not the signed-in
                // user.
                if (!WhistleApplication.getInstance2().getCurrentUser().getUser_id().equals(user.getUser_id())) {
                    StatisticsUtils.onCountEvent(context, "069", StatisticsUtils.buildDomainParams());
                }
            }
        });
        userName.setText(name);
        if ("boy".equals(sex)) {
            imageViewSex.setImageResource(R.drawable.icon_sex_boy);
        } else {
            imageViewSex.setImageResource(R.drawable.icon_sex_girl);
        }
        if (user.isTeacher()) {
            userName.setCompoundDrawablePadding(UiUtils.dpToPx(context, 4.0f));
            IconicsDrawable iconDrawable = new IconicsDrawable(context, WhistleIconFont.Icon.ico_flag_teacher).sizeDp(18).colorRes(R.color.WhiteColor);
            // setCompoundDrawables draws nothing without bounds, so they come from the icon's
            // minimum size.
            iconDrawable.setBounds(0, 0, iconDrawable.getMinimumWidth(), iconDrawable.getMinimumHeight());
            userName.setCompoundDrawables(null, null, iconDrawable, null);
        } else {
            // Cleared explicitly so that a rebind for a non-teacher removes a badge left from an
            // earlier bind.
            userName.setCompoundDrawablePadding(0);
            userName.setCompoundDrawables(null, null, null, null);
        }
        // The user's own card offers profile editing; any other user gets a chat button.
        if (user.isSelf()) {
            edit.setText("修改个人资料");
            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    UserDetailInfoActivity.this.startActivity(new Intent(UserDetailInfoActivity.this.context, UserInfoEditActivity.class));
                }
            });
        } else {
            edit.setText("聊天");
            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // A chat starts only when the user id is non-empty, and it is addressed by
                    // jid.
                    if (!TextUtils.isEmpty(user.getUser_id())) {
                        WhistleUtils.startSingleChat(UserDetailInfoActivity.this.context, user.getJid(), user.getName(), user.getSex());
                    }
                }
            });
        }
        // false on the user's own card; the same flag is passed to every contact row.
        boolean appearPhone = !user.isSelf();
        String email = user.getEmail();
        infoPanel.removeAllViews();
        // The panel is hidden when there is neither a phone list nor an email; below, each row
        // still checks its own text.
        if (ListUtils.isEmpty(user.getPhoneList()) && TextUtils.isEmpty(email)) {
            infoPanel.setVisibility(8);
            return;
        }
        infoPanel.setVisibility(0);
        // Rows are added in a fixed order: landline, up to three mobile numbers, then email. Each
        // appears only when its text is non-empty.
        if (!TextUtils.isEmpty(user.getLandlineText())) {
            IconicsDrawable iconDrawable2 = new IconicsDrawable(context, WhistleIconFont.Icon.ico_person_landline).color(context.getResources().getColorStateList(R.color.app_theme_color));
            View ll = WhistleUtils.createContactItem(context, iconDrawable2, user.getLandlineText(), "landline", appearPhone);
            infoPanel.addView(ll);
        }
        if (!TextUtils.isEmpty(user.getPhoneText1())) {
            // The icon comes from getCelphone while the row text comes from getPhoneText1; the
            // second and third rows pair their getters the same way.
            IconicsDrawable iconDrawable3 = PhoneUtils.getPhoneIcon(context, user.getCelphone());
            View ll2 = WhistleUtils.createContactItem(context, iconDrawable3, user.getPhoneText1(), "celphone", appearPhone);
            infoPanel.addView(ll2);
        }
        if (!TextUtils.isEmpty(user.getPhoneText2())) {
            IconicsDrawable iconDrawable4 = PhoneUtils.getPhoneIcon(context, user.getCelphone_two());
            View ll3 = WhistleUtils.createContactItem(context, iconDrawable4, user.getPhoneText2(), "celphone", appearPhone);
            infoPanel.addView(ll3);
        }
        if (!TextUtils.isEmpty(user.getPhoneText3())) {
            IconicsDrawable iconDrawable5 = PhoneUtils.getPhoneIcon(context, user.getCelphone_three());
            View ll4 = WhistleUtils.createContactItem(context, iconDrawable5, user.getPhoneText3(), "celphone", appearPhone);
            infoPanel.addView(ll4);
        }
        if (!TextUtils.isEmpty(email)) {
            IconicsDrawable iconDrawable6 = new IconicsDrawable(context, WhistleIconFont.Icon.ico_person_email).color(context.getResources().getColorStateList(R.color.app_theme_color));
            View ll5 = WhistleUtils.createContactItem(context, iconDrawable6, email, "email", appearPhone);
            infoPanel.addView(ll5);
        }
    }
}
