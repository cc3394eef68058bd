/*
 * Shows the current user's profile (head photo, phone numbers, landline, email, name, student
 * number, id and organisation titles) and lets the user replace the head photo or open the contact
 * editor. Every onResume reads the user again from the app and rebinds all views, so changes made
 * on other pages appear on return. A head-panel tap shows a transparent mask, opens an image-only
 * picker and sends the first chosen image to HeadPhotoActivity under request code 10000. The
 * returned file is uploaded, and the resulting URL is sent to the server as the new head; on
 * success the user is stored in the app and a change broadcast carries it as JSON. The contact
 * button starts EditContactActivity under request code 1017, and ContactEditResultListener rebinds
 * and broadcasts on RESULT_OK. Both results reach listeners passed to a startActivityForResult
 * overload that takes a listener.
 */
package com.prirarix.whistle.module.myinfo.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.util.JsonHelper;
import com.prirarix.baselib.view.BaseActivity;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.SwipeBackActivity;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.entity.FileResponseBean;
import com.prirarix.whistle.common.entity.LocalImageInfo;
import com.prirarix.whistle.common.entity.OrgInfoBean;
import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.FileUploadTask;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.HttpCallback;
import com.prirarix.whistle.common.http.ServerUrls;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.manager.MediaPickerManager;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.common.utils.CommonUtils;
import com.prirarix.whistle.common.utils.ListUtils;
import com.prirarix.whistle.common.utils.PhoneUtils;
import com.prirarix.whistle.common.utils.StatisticsUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.utils.imageloader.ImageLoaderUtils;
import com.prirarix.whistle.common.widget.CustomHeadView;
import com.prirarix.whistle.common.widget.PreferenceRightDetailView;
import com.prirarix.whistle.module.preview.view.HeadPhotoActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as its own click listener for the head panel and the edit-contact button; onClick tells
 * them apart by view id.
 */
public class UserInfoEditActivity extends SwipeBackActivity implements View.OnClickListener {

    public static final String  TAG                = UserInfoEditActivity.class.getSimpleName();

    private View                headPanel          = null;
    private PreferenceRightDetailView landlineView;
    private PreferenceRightDetailView nameView;
    private PreferenceRightDetailView studentNumberView;
    private PreferenceRightDetailView phoneView1;
    private PreferenceRightDetailView phoneView2;
    private PreferenceRightDetailView phoneView3;
    private PreferenceRightDetailView emailView;
    private PreferenceRightDetailView whistleIdView;

    private LinearLayout        orgContainer;
    /**
     * Shown from the head-panel tap until the picker returns nothing or the crop page returns any
     * result. It has its own click listener, which makes it clickable, so taps on it are consumed
     * and don't reach the rows underneath while the flow runs.
     */
    private View                maskLayer; // 透明蒙层
    private View                editContactButton;
    
    UserBean                    user               = null;

    CustomHeadView              headView           = null;

    Dialog                      loadingDialog      = null;

    Context                     context            = null;

    /**
     * Time in milliseconds of the previous ACTION_DOWN on whistleIdView; the next press is
     * measured against it to decide whether it counts as a quick repeat.
     */
    long                        lastTouchTime      = 0;

    /**
     * Number of consecutive presses that each came within 300 ms of the one before. A slower press
     * resets it to 0.
     */
    int                         tapCount           = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_info_edit_layout);
        setIphoneTitle(getString(R.string.user_personal_info));
        context = this;
        headPanel = findViewById(R.id.head_panel);
        headView = (CustomHeadView) findViewById(R.id.user_head);
        landlineView = (PreferenceRightDetailView) findViewById(R.id.friend_info_landline); // 固话
        phoneView1 = (PreferenceRightDetailView) findViewById(R.id.friend_info_phone_1); // 手机
        phoneView2 = (PreferenceRightDetailView) findViewById(R.id.friend_info_phone_2); // 手机2
        phoneView3 = (PreferenceRightDetailView) findViewById(R.id.friend_info_phone_3); // 手机3
        emailView = (PreferenceRightDetailView) findViewById(R.id.friend_info_email); // 邮箱
        this.orgContainer = (LinearLayout) findViewById(R.id.org_title_container);

        nameView = (PreferenceRightDetailView) findViewById(R.id.friend_info_name);
        // 学号
        studentNumberView = (PreferenceRightDetailView) findViewById(R.id.friend_info_student_number);
        whistleIdView = (PreferenceRightDetailView) findViewById(R.id.friend_info_whistle_id);
        maskLayer = findViewById(R.id.mask_layer);
        // A do-nothing listener whose only effect is to make the mask clickable, so it swallows
        // taps instead of passing them through.
        maskLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.debug(TAG, "mask layer clicked, this is a transparent view!");
            }
        });
        editContactButton = findViewById(R.id.btn_edit_contact);
        editContactButton.setOnClickListener(this);
        headPanel.setOnClickListener(this);
        // 快速连续点击10次显示设备信息
        whistleIdView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AppLogger.debug("mqtouch", "touch event : " + event.getAction());
                // Only presses count, so move and up events in the same gesture neither advance
                // nor reset the tap count.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Example: after an idle pause the first press resets the count to 0. Ten more
                    // presses, each under 300 ms apart, raise it to 1 through 10, so the text
                    // appears on the eleventh quick press.
                    if (System.currentTimeMillis() - lastTouchTime < 300) {
                        tapCount++;
                        // Tests for exactly 10, so further quick presses push the count past 10
                        // and the toast isn't shown again until a slow press resets it.
                        if (tapCount == 10) {
                            // The text joins the device token with the app's cloud config
                            // serialised by Gson, separated by a newline. The same text is shown
                            // in a long toast and logged.
                            String token = "device_token:" + app.getDeviceToken();
                            token += "\nconfig:" + WhistleUtils.gson.toJson(app.cloudConfig);
                            ToastUtils.makeText(token,
                                    Toast.LENGTH_LONG).show();
                            AppLogger.debug(TAG, token);
                        }
                    } else {
                        tapCount = 0;
                    }
                    // Updated on every press, counted or not, so the gap is always measured from
                    // the press just before.
                    lastTouchTime = System.currentTimeMillis();
                }
                // Returning false leaves the event unconsumed, so the view's own touch handling
                // (press state, clicks) still runs.
                return false;
            }
        });
    }

    /**
     * Handles the result of the contact editor. It returns true only when request 1017 comes back
     * with RESULT_OK and returns false otherwise, so other results are left to other handlers.
     */
    final class ContactEditResultListener implements PreferenceManager.OnActivityResultListener {

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            boolean handle = false;
            if (resultCode == RESULT_OK) {
                switch (requestCode) {
                    case 1017:
                        // Refreshes the field from the app before binding and serialising, so the
                        // views, the broadcast JSON and the stored user all come from one object.
                        user = app.getCurrentUser();
                        bindUserInfo();
                        Bundle bundle = new Bundle();
                        // Receivers of the change broadcast get the whole user as Gson JSON under
                        // the "my_info" key.
                        bundle.putString("my_info",
                                WhistleUtils.gson.toJson(user));
                        // Stores the user back in the app before announcing the change, so a
                        // receiver that reads the app's current user sees the same data as the
                        // bundle.
                        app.updateUserInfo(user);
                        BroadcastUtils.sendBroadcast("com.prirarix.my_info_changed", bundle);
                        handle = true;
                        break;
                }
            }
            return handle;
        }

    }

    /**
     * Rebuilds the whole screen from the app's current user. Repeated calls are consistent because
     * each optional row has its visibility set again and the organisation rows are cleared before
     * being added.
     */
    private void bindUserInfo() {
        // 头像
        user = app.getCurrentUser();
        // Passes the whole user to the head view, which draws the photo from it.
        this.headView.setUser(this.user);
        // 固定电话
        String landlineText = user.getLandlineText();
        // Landline, second phone, third phone and email all follow this rule: the row is hidden
        // when its text is empty and shown otherwise.
        this.landlineView.setVisibility(TextUtils.isEmpty(landlineText) ? View.GONE : View.VISIBLE);
        this.landlineView.setContent(landlineText); // 固定电话
        this.landlineView.setContentIcon(R.drawable.icon_landline);
        // 电话
        String phone1 = user.getPhoneText1();
        String phone2 = user.getPhoneText2();
        String phone3 = user.getPhoneText3();
        
        // The first phone row stays visible even with no number, because its click opens the
        // bind-phone page.
        phoneView1.setVisibility(View.VISIBLE); // 手机号码1始终显示
        // The title becomes the plain phone label only when the second and third numbers are both
        // empty. Otherwise it is left as the layout or an earlier call set it.
        if (TextUtils.isEmpty(phone2) && TextUtils.isEmpty(phone3)) {
            phoneView1.setTitle("手机"); // 没有设置第2张、第3张手机名片的时候，标题写"手机"
        }
        
        // An empty first phone shows a bind prompt in a lighter text colour and hides the bind
        // flag; a number is shown with an icon chosen from getCelphone(), darker text and a
        // visible flag.
        if (TextUtils.isEmpty(phone1)) {
            phoneView1.setContent("绑定手机");
            phoneView1.setContentColor(0xffb6b6b6);
            phoneView1.setFlagVisibility(View.GONE);
        } else {
            phoneView1.setContent(phone1); // 手机1
            phoneView1.setContentIcon(PhoneUtils.getPhoneIconRes(user.getCelphone()));
            phoneView1.setContentColor(0xff505050);
            phoneView1.setFlagVisibility(View.VISIBLE);
        }
        
        // The arrow is always visible, in both the empty and filled cases, as the row always leads
        // to the bind page.
        phoneView1.arrowView.setVisibility(View.VISIBLE);

        // 绑定状态
        if (user.hasBindPhone()) { // 手机号已经绑定
            phoneView1.flagView.setBackgroundResource(R.drawable.shape_flag_bind_ed_bg);
            phoneView1.flagView.setTextColor(0xffa1a1a1);
            phoneView1.flagView.setText("已绑定");
        } else {
            phoneView1.flagView.setBackgroundResource(R.drawable.shape_flag_un_bind_bg);
            phoneView1.flagView.setTextColor(0xfffe9835);
            phoneView1.flagView.setText("未绑定");
        }

        // A new listener is set on each bind and replaces the previous one, so repeated resumes
        // don't stack handlers.
        phoneView1.setOnClickListener(new ContinuousClickListener() {
            
            @Override
            public void onContinuousClick(View v) {
                WhistleUtils.openBindPhonePage(UserInfoEditActivity.this, false);
            }
        });
        
        // 手机2
        phoneView2.setVisibility(TextUtils.isEmpty(phone2) ? View.GONE : View.VISIBLE);
        phoneView2.setContent(phone2);
        // Each extra phone row takes its text from the getPhoneTextN getter but its icon from the
        // matching raw getter, as the first row does.
        phoneView2.setContentIcon(PhoneUtils.getPhoneIconRes(user.getCelphone_two()));
        // 手机3
        phoneView3.setVisibility(TextUtils.isEmpty(phone3) ? View.GONE : View.VISIBLE);
        phoneView3.setContent(phone3);
        phoneView3.setContentIcon(PhoneUtils.getPhoneIconRes(user.getCelphone_three()));
        
        // 邮箱
        emailView.setVisibility(TextUtils.isEmpty(user.getEmail()) ? View.GONE : View.VISIBLE);
        emailView.setContent(user.getEmail()); // 邮箱
        emailView.setContentIcon(R.drawable.icon_card_email);
        nameView.setContent(user.getName()); // 姓名
        studentNumberView.setContent(user.getStudent_number()); // 学号
        // This row shows the value from getJid(); it is also the row that carries the tap-count
        // touch listener.
        whistleIdView.setContent(user.getJid()); // jid

        // 全部organize_title的name
        this.orgContainer.removeAllViews();
        // Each title name gets its own labelled row below.
        List<String> titleList = CommonUtils.getTitleNames(user);
        if (!ListUtils.isEmpty(titleList)) { // 遍历用户的全部职务名字
            for (int i = 0; i < titleList.size(); i++) { // 创建组织标题条目布局,包括名称和组织栏
                String orgTitleName = titleList.get(i);
                // Example: a single title gives one row labelled "组织（职务）"; three titles give rows
                // numbered from 1, "组织1（职务）", "组织2（职务）" and "组织3（职务）".
                if (i == 0 && titleList.size() <= 1) {
                    this.orgContainer.addView(createOrgItemView(
                            "组织（职务）", orgTitleName));
                } else {
                    this.orgContainer.addView(createOrgItemView(
                            "组织" + (i + 1) + "（职务）", orgTitleName));
                }
            }
        }

        // 拼接组织名称
        String orgTitle = "";
        // getOrg() must return a non-null list, since the loop iterates it directly.
        List<OrgInfoBean> listBean = user.getOrg();
        for (OrgInfoBean bean : listBean) {
            if (!TextUtils.isEmpty(bean.getName())) {
                // Joins the non-empty names with ", ": names "A", "" and "B" give "A, B", and a
                // list with no names leaves it empty.
                if (!TextUtils.isEmpty(orgTitle)) {
                    orgTitle += ", ";
                }
                orgTitle += bean.getName();
            }
        }

    }
    
    @Override
    protected View createLeftView() {
        // Uses the base class's default back view in the title bar.
        return generateDefaultLeftView();
    }

    /**
     * Builds one organisation row with a label on the left and the title name on the right. It is
     * inflated without a parent; bindUserInfo adds it to orgContainer, which supplies its layout
     * params.
     */
    private View createOrgItemView(String leftTitle, String rightText) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_user_info_title_org_layout, null);
        TextView leftTextView = (TextView) itemView.findViewById(R.id.title);
        TextView rightTextView = (TextView) itemView.findViewById(R.id.content);
        leftTextView.setText(leftTitle);
        rightTextView.setText(rightText);
        return itemView;
    }

    /**
     * Static helper that builds an address object whose levels nest: city is written only when
     * province is set, and district, which holds the county value, only when city is set too.
     */
    public static JSONObject buildAddressJson(String province, String city, String county) {
        JSONObject addressJson = new JSONObject();
        // Example: ("P", "", "X") gives {"province":"P"}, because the empty city stops the county
        // from being written; an empty province gives {}.
        if (!TextUtils.isEmpty(province)) {
            JsonHelper.putString(addressJson, "province", province);
            if (!TextUtils.isEmpty(city)) {
                JsonHelper.putString(addressJson, "city", city);
                if (!TextUtils.isEmpty(county)) {
                    JsonHelper.putString(addressJson, "district", county);
                }
            }
        }
        return addressJson;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Rebinding here refreshes the screen after returning from any page, including the bind-phone
     * page, which has no result listener of its own here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        bindUserInfo();
    }

    @Override
    public void onClick(View v) {
        // Only the head panel and the edit-contact button are registered with this listener; any
        // other id falls through and nothing happens.
        switch (v.getId()) {
            case R.id.head_panel:
                // Records a statistics event with domain parameters before the picker opens.
                StatisticsUtils.onCountEvent(this, "057", StatisticsUtils.buildDomainParams());
                AppLogger.debug(TAG, "showMaskLayer");
                // Covers the screen before the source dialog opens. Each path that ends the flow
                // hides it again: an empty selection, a cancelled crop, or any returned crop
                // result.
                maskLayer.setVisibility(View.VISIBLE);

                // 设定基本功能和参数
                WhistleApplication.getInstance2().appStateManagerRef.mediaMode = "mode_only_image";

                // The media mode on the app's shared state manager is set just before this call
                // and cleared by resetState() in the callback, so the image-only mode applies to
                // this one picker session.
                WhistleApplication.getInstance2().appStateManagerRef.showSourceDialog(this, 1,
                        new MediaPickerManager.AlbumSelectCallback() {

                            @Override
                            public void onAlbumSelected(String type, ArrayList<LocalImageInfo> localImages) {
                                // A null or empty selection means the user backed out: the mask is
                                // hidden and no crop page opens.
                                if (localImages == null || localImages.isEmpty()) {
                                    AppLogger.debug(TAG, "hideMaskLayer");
                                    maskLayer.setVisibility(View.GONE);
                                } else {
                                    // Only the first selected image is used. Its path, the source
                                    // type and a ratio of 1.0 go to the crop page as extras.
                                    Intent intent = new Intent(context, HeadPhotoActivity.class);
                                    intent.putExtra("BITMATSRC",
                                            localImages.get(0).getImagePath());
                                    intent.putExtra("OBTAINTYPE", type);
                                    intent.putExtra("RATIO", 1.0);

                                    // Claims every result for request 10000, handled or not, and
                                    // leaves other request codes to other listeners.
                                    final PreferenceManager.OnActivityResultListener resultListener = new PreferenceManager.OnActivityResultListener() {

                                        @Override
                                        public boolean onActivityResult(int requestCode,
                                                int resultCode, Intent data) {
                                            boolean handle = false;
                                            if (requestCode == 10000) {
                                                handle = true;
                                                if (resultCode == RESULT_OK) {
                                                    // The crop page returns the file to upload under the
                                                    // same "BITMATSRC" key used to send the source path
                                                    // in.
                                                    final String tmpFilePath = data
                                                            .getStringExtra("BITMATSRC");
                                                    AppLogger.debug(TAG, "hideMaskLayer");
                                                    maskLayer.setVisibility(View.GONE);
                                                    // An empty path ends the flow with the mask already
                                                    // hidden and nothing uploaded.
                                                    if (!TextUtils.isEmpty(tmpFilePath)) {
                                                        // Checks the network before the loading dialog
                                                        // appears, so an offline device only sees a toast
                                                        // and no dialog is left open.
                                                        if (!WhistleUtils.isNetworkAvailable(context)) {
                                                            ToastUtils.makeText(context,
                                                                    R.string.network_Unavailable,
                                                                    Toast.LENGTH_SHORT).show();
                                                            return true;
                                                        }
                                                        // Kept in a field so each branch of the upload
                                                        // callback can dismiss it: parsed response, parse
                                                        // failure or empty data.
                                                        loadingDialog = WhistleUtils.showLoadingDialog(
                                                                context,
                                                                getString(R.string.uploading),
                                                                false);
                                                        // Receives the upload reply. On success it makes a
                                                        // second request that sets the uploaded URL as the
                                                        // user's head.
                                                        HttpCallback listener = new HttpCallback() {

                                                            @Override
                                                            public void onResponse(
                                                                    HttpResponse2 response) {
                                                                // The data is cast to String and parsed as
                                                                // FileResponseBean JSON; a failed cast or parse
                                                                // falls into the catch below.
                                                                if (response.data != null) {
                                                                    try {
                                                                        FileResponseBean responseBean = WhistleUtils.gson
                                                                                .fromJson(
                                                                                        (String) response.data,
                                                                                        FileResponseBean.class);
                                                                        // Example: a download base of "B" and a returned uri
                                                                        // of "u" give a head URL of "Bu", which is kept
                                                                        // final for the nested callbacks.
                                                                        final String headUrl = ServerUrls
                                                                                .getDownloadUrl()
                                                                                + responseBean
                                                                                        .getUri();
                                                                        // The server request carries a single field,
                                                                        // "photo_live", set to the new URL.
                                                                        Map<String, String> map = new HashMap<String, String>();
                                                                        map.put("photo_live",
                                                                                headUrl);

                                                                        // onResponse runs the parent handling first and then
                                                                        // dismisses the loading dialog; onSuccess applies
                                                                        // the new head locally.
                                                                        DefaultResponseListener defaultListener = new DefaultResponseListener() {

                                                                            @Override
                                                                            public void onResponse(
                                                                                    HttpResponse2 response) {
                                                                                super.onResponse(
                                                                                        response);

                                                                                loadingDialog.dismiss();
                                                                            }

                                                                            @Override
                                                                            public void onSuccess(
                                                                                    HttpResponse2 response) {
                                                                                ToastUtils
                                                                                        .makeText(
                                                                                                context,
                                                                                                R.string.change_head_sucess,
                                                                                                Toast.LENGTH_LONG)
                                                                                        .show();
                                                                                // This local user is the fresh app copy that gets
                                                                                // the new head URL. The activity's field of the same
                                                                                // name becomes that copy too.
                                                                                UserBean user = UserInfoEditActivity.this.user = app
                                                                                        .getCurrentUser();
                                                                                // Changes the head on the fresh copy from the app
                                                                                // and stores it, so later getCurrentUser() calls
                                                                                // return the new URL.
                                                                                user.setHead(headUrl);
                                                                                app.updateUserInfo(user);
                                                                                // Shows the local cropped file, wrapped as a file
                                                                                // URI, not the new remote URL, so the head updates
                                                                                // without a download.
                                                                                ImageLoaderUtils
                                                                                        .displayImage(headView.headImage,
                                                                                                ImageDownloader.Scheme.FILE.wrap(
                                                                                                        tmpFilePath),
                                                                                                ImageLoaderUtils.headOptions,
                                                                                                new ImageLoadingListener() {

                                                                                                    @Override
                                                                                                    public void onLoadingStarted(
                                                                                                            String arg0,
                                                                                                            View arg1) {

                                                                                                    }

                                                                                                    @Override
                                                                                                    public void onLoadingFailed(
                                                                                                            String arg0,
                                                                                                            View arg1,
                                                                                                            FailReason arg2) {

                                                                                                    }

                                                                                                    @Override
                                                                                                    public void onLoadingComplete(
                                                                                                            String arg0,
                                                                                                            View arg1,
                                                                                                            Bitmap arg2) {
                                                                                                        // Clears the head view's name text once the new
                                                                                                        // image has loaded; the other loading callbacks do
                                                                                                        // nothing.
                                                                                                        headView.nameText.setText("");
                                                                                                    }

                                                                                                    @Override
                                                                                                    public void onLoadingCancelled(
                                                                                                            String arg0,
                                                                                                            View arg1) {

                                                                                                    }
                                                                                                });
                                                                                // This bundle serializes the activity's own user
                                                                                // field, the updated copy above.
                                                                                Bundle bundle = new Bundle();
                                                                                bundle.putString(
                                                                                        "my_info",
                                                                                        WhistleUtils.gson
                                                                                                .toJson(UserInfoEditActivity.this.user));
                                                                                app.updateUserInfo(
                                                                                        UserInfoEditActivity.this.user);
                                                                                // Receivers get the local cropped file path along
                                                                                // with the user JSON.
                                                                                if (tmpFilePath != null) {
                                                                                    bundle.putString(
                                                                                            "head_local_path",
                                                                                            tmpFilePath);
                                                                                }
                                                                                BroadcastUtils
                                                                                        .sendBroadcast(
                                                                                                "com.prirarix.my_info_changed",
                                                                                                bundle);
                                                                            }
                                                                        };
                                                                        // Registers the failed-head message with the
                                                                        // listener, which otherwise handles failures with
                                                                        // its own defaults.
                                                                        defaultListener
                                                                                .setErrorMessageRes(R.string.change_head_failed);
                                                                        WhistleHttpApi
                                                                                .getInstance(
                                                                                        context)
                                                                                .setUserInfo(
                                                                                        map,
                                                                                        defaultListener);
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                        loadingDialog.dismiss();
                                                                        ToastUtils
                                                                                .makeText(
                                                                                        context.getString(
                                                                                                R.string.network_Unavailable),
                                                                                        Toast.LENGTH_SHORT)
                                                                                .show();
                                                                    }
                                                                } else {
                                                                    // An upload reply with no data counts as a failed
                                                                    // head change.
                                                                    loadingDialog.dismiss();
                                                                    ToastUtils.makeText(context,
                                                                            R.string.change_head_failed,
                                                                            Toast.LENGTH_SHORT).show();
                                                                }
                                                            }
                                                        };
                                                        // Wraps the upload URL, the cropped file path and
                                                        // the callback in one HttpResponse2, passed with
                                                        // this activity to the task.
                                                        FileUploadTask task = new FileUploadTask(
                                                                new HttpResponse2(
                                                                        200000,
                                                                        ServerUrls.getUploadUrl(),
                                                                        tmpFilePath, listener),
                                                                UserInfoEditActivity.this);
                                                        // Starts the upload; the callback above receives the
                                                        // reply.
                                                        task.execute();
                                                    }
                                                } else {
                                                    AppLogger.debug(TAG, "hideMaskLayer");
                                                    maskLayer.setVisibility(View.GONE);
                                                }
                                            }
                                            return handle;
                                        }
                                    };
                                    ((BaseActivity) UserInfoEditActivity.this.context)
                                            .startActivityForResult(intent, 10000,
                                                    resultListener);
                                }

                                // Runs as soon as the selection is handled, whether or not an
                                // image was picked, and so before the crop result arrives; the
                                // result listener does not need the picker state.
                                WhistleApplication.getInstance2().appStateManagerRef.resetState();
                            }
                        });

                break;
            case R.id.btn_edit_contact:
                Intent intent = new Intent(UserInfoEditActivity.this, EditContactActivity.class); // 联系方式的编辑
                // The code 1017 must match the case in ContactEditResultListener, or a successful
                // edit won't be applied or broadcast.
                startActivityForResult(intent, 1017, new ContactEditResultListener());
                break;
        }

    }
}
