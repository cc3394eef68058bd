/*
 * Shows the members of one class, decoded from the JSON "classInfo" extra, and lets the viewer
 * open a member's detail, start a chat or call, or pick a member when "start_for" is 2. onCreate
 * builds a MultiLayoutAdapter over dataList and starts loadClassMembers, which fetches the class's
 * teachers, students and parents. The response handler merges duplicate teacher records, places
 * each student before the matching parents, and passes both lists to bindUsers, which turns every
 * user into one row map. In picking mode a row click broadcasts the chosen user as JSON and closes
 * the screen, and MyClassListActivity listens for the same action.
 */
package com.prirarix.whistle.module.contact.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.baselib.widget.WhistleLoadingView;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.SwipeBackActivity;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.entity.ClassMemberListBean;
import com.prirarix.whistle.common.entity.OrgInfoBean;
import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.HttpCallback;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.listener.CallClickListener;
import com.prirarix.whistle.common.listener.EaseLoginClickListener;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.utils.imageloader.ImageLoaderUtils;
import com.prirarix.whistle.common.widget.CustomHeadView;
import com.prirarix.whistle.common.widget.MultiLayoutAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 班级列表-查看教师看班级列表
 */
@SuppressWarnings("deprecation")
public class ClassListActivity extends SwipeBackActivity {

    /**
     * Tag for the gson error logged when a picked user cannot be serialized.
     */
    private static final String TAG = ClassListActivity.class.getSimpleName();

    /**
     * The only row layout; its resource id is also the key under which itemKeys and itemViewIds
     * are registered with the adapter.
     */
    private int[] itemLayout = { R.layout.item_list_org_tree };
    /**
     * Row map keys, parallel by index to itemViewIds; bindUsers fills every key for each user.
     */
    private String[] itemKeys = { "head", "name", "showDesc", "desc",
            "cellphone", "chat", "showChat", "itemClick", "showArrow" };
    /**
     * View ids in the same order as itemKeys; desc and showDesc share the description text, and
     * chat and showChat share the message icon, so those views each get two keys.
     */
    private int[] itemViewIds = { R.id.iv_item_org_tree_head,
            R.id.tv_item_org_tree_name, R.id.tv_item_user_desc,
            R.id.tv_item_user_desc, R.id.iv_item_org_tree_phone,
            R.id.iv_item_org_tree_msg, R.id.iv_item_org_tree_msg,
            R.id.ll_item_org_tree, R.id.iv_item_org_tree_arrow };
    /**
     * Row maps shown by the adapter; cleared and refilled on each successful load before
     * notifyDataSetChanged.
     */
    private List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
    private ListView listView;
    private OrgInfoBean orgInfo;
    private ClassMemberListBean memberList;
    private MultiLayoutAdapter adapter;
    /**
     * Mode given by the caller through "start_for", -1 when absent; 2 hides the phone and chat
     * buttons and turns a row click into a selection.
     */
    int startFor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The class arrives as JSON; gson yields null for a null string, which the check below
        // catches.
        String classInfo = intent.getStringExtra("classInfo");
        startFor = intent.getIntExtra("start_for", -1);
        orgInfo = WhistleUtils.gson.fromJson(classInfo, OrgInfoBean.class);
        // Without an organization id nothing can be loaded, so a toast is shown and onCreate
        // returns before setContentView and before the adapter or first request are set up.
        if (orgInfo == null || TextUtils.isEmpty(orgInfo.getOrganization_id())) {
            ToastUtils.show("");
            return;
        }
        // Falls back to the generic class list title when the class has no name.
        String title = TextUtils.isEmpty(orgInfo.getName()) ? getResources()
                .getString(R.string.whistle_class_list) : orgInfo.getName();
        setIphoneTitle(title);
        setContentView(R.layout.fragment_list);

        listView = (ListView) findViewById(R.id.lv_list);
        // The adapter looks up keys and view ids per layout id, so both arrays are registered
        // under the single layout.
        Map<Integer, String[]> mapItemKeys = new HashMap<Integer, String[]>();
        mapItemKeys.put(itemLayout[0], itemKeys);
        Map<Integer, int[]> mapItemViewIds = new HashMap<Integer, int[]>();
        mapItemViewIds.put(itemLayout[0], itemViewIds);
        adapter = new MultiLayoutAdapter(this, dataList, itemLayout,
                mapItemKeys, mapItemViewIds, ImageLoaderUtils.defaultOptions);

        // Hand binding for the two views whose keys carry a UserBean rather than a plain value; it
        // returns true only for the head and phone views and false for every other id.
        adapter.viewBinder = new MultiLayoutAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, Object tag) {
                int id = view.getId();
                if (id == R.id.iv_item_org_tree_head && data instanceof UserBean) {
                    CustomHeadView iv = (CustomHeadView) view;
                    iv.setUser((UserBean) data);
                    return true;
                } else if (id == R.id.iv_item_org_tree_phone
                        && data instanceof UserBean) {
                    // The phone button appears only when the viewer is a teacher, the row is
                    // someone else, and the screen is not in picking mode.
                    if (!application.getCurrentUser().isTeacher()
                            || ((UserBean) data).isSelf() || startFor == 2) {
                        view.setVisibility(View.GONE);
                    } else {
                        view.setVisibility(View.VISIBLE);
                        // With neither a cell nor a landline number the button stays visible but
                        // disabled, and its listener is cleared so a listener from an earlier
                        // binding of this view does not remain.
                        if (TextUtils.isEmpty((((UserBean) data).getCelphone()))
                                && TextUtils.isEmpty((((UserBean) data)
                                        .getLandline()))) {
                            view.setEnabled(false);
                            view.setOnClickListener(null);
                        } else {
                            view.setEnabled(true);
                            view.setOnClickListener(new CallClickListener(
                                    (UserBean) data, ClassListActivity.this));
                        }
                    }

                    return true;
                } else {
                    return false;
                }
            }
        };
        listView.setAdapter(adapter);
        // First load; the loading view's retry button runs the same request again.
        loadClassMembers();

        setLoadingViewListener(new WhistleLoadingView.ActionListener() {

            @Override
            public void onRetryClick() {
                loadClassMembers();
            }

            @Override
            public void onEmptyClick(View v) {
            }
        });
    }

    private void loadClassMembers() {
        // When checkNetwork fails, the method returns before any request and before the loading
        // state is changed.
        if (!WhistleUtils.checkNetwork(this, getAnanLoadingView())) {
            return;
        }

        // States used in this class: 1 loading, 2 failed, 0 empty.
        setLoadingViewState(1); // 加载中
        final WhistleHttpApi whistleHttpApi = WhistleHttpApi.getInstance();
        // Members are requested by the class organization id and the current user's identity; the
        // callback below performs the whole merge and rebuild.
        whistleHttpApi.getClassMembers(orgInfo.getOrganization_id(),
                application.getCurrentUser().getIdentity(),
                new HttpCallback() {
                    @Override
                    public void onResponse(HttpResponse2 httpResponse) {
                        DataObject dataObject = (DataObject<ClassMemberListBean>) httpResponse.data;
                        // A business failure shows the failed state and logs status and message,
                        // leaving dataList as it was.
                        if (!dataObject.isOk()) { // 业务错误
                            setLoadingViewState(2); // 加载失败
                            AppLogger.error("callback error",
                                    "http request callback error ---- error code : "
                                            + dataObject.getStatus()
                                            + " --- error msg : "
                                            + dataObject.getMsg());
                            return;
                        }

                        memberList = (ClassMemberListBean) dataObject.getData();
                        // Since && binds tighter than ||, this reads as a null response or all
                        // three lists empty; the three lists are expected to be non-null.
                        if (memberList == null
                                || memberList.getTeach().size() <= 0
                                && memberList.getStudent().size() <= 0
                                && memberList.getParent().size() <= 0) {
                            setLoadingViewState(0); // 无数据
                            return;
                        }
                        dismissLoadingView();
                        // 处理老师
                        dataList.clear();
                        // A teacher can appear once per course; this loop folds duplicates into
                        // one entry whose course_name lists all courses separated by spaces.
                        ArrayList<UserBean> teachList = memberList.getTeach();
                        if (teachList.size() > 0) {
                            ArrayList<UserBean> uniTeachList = new ArrayList<UserBean>();
                            for (int i = 0; i < teachList.size(); i++) {
                                UserBean userBean = teachList.get(i);
                                UserBean existBean = findUserInList(
                                        userBean.getId(), uniTeachList);
                                // For a teacher not yet seen, a record with an empty course name
                                // goes to the front and any other to the end.
                                if (existBean == null) {
                                    int pos = "".equals(userBean
                                            .getCourse_name()) ? 0
                                            : uniTeachList.size();
                                    if (!"".equals(userBean.getCourse_name())) {
                                        userBean.setCourse_name(userBean
                                                .getCourse_name() + "");
                                    }
                                    uniTeachList.add(pos, userBean);
                                } else {
                                    // When the repeated record has an empty course, the new bean
                                    // takes the joined name and replaces the existing entry at the
                                    // front; for example an existing "Math" followed by an
                                    // empty-course record gives " Math" at index 0.
                                    if ("".equals(userBean.getCourse_name())) {
                                        userBean.setCourse_name(userBean
                                                .getCourse_name()
                                                + " "
                                                + existBean.getCourse_name());
                                        uniTeachList.remove(existBean);
                                        uniTeachList.add(0, userBean);
                                    } else {
                                        // Otherwise the existing entry keeps its place and gains
                                        // the course; for example "Math" then "Physics" for the
                                        // same teacher gives "Math Physics".
                                        existBean.setCourse_name(existBean
                                                .getCourse_name()
                                                + " "
                                                + userBean.getCourse_name()
                                                + "");
                                    }
                                }
                            }
                            // Teachers are added to dataList before students, so they head the
                            // list.
                            bindUsers(uniTeachList);
                        }
                        // 处理学生家长
                        List<UserBean> students = memberList.getStudent();
                        List<UserBean> parents = memberList.getParent();
                        // Parents are only listed under a student here, so a parent with no
                        // matching student, or any parent when there are no students, gets no row.
                        if (students.size() > 0) {
                            ArrayList<UserBean> orderedList = new ArrayList<UserBean>();
                            for (int i = 0; i < students.size(); i++) {
                                UserBean student = students.get(i);
                                orderedList.add(student);
                                // Every parent whose student_number equals this student's
                                // non-empty number follows the student; a student with an empty
                                // number gets no parents.
                                for (UserBean parent : parents) {
                                    if (!TextUtils.isEmpty(student
                                            .getStudent_number())
                                            && student
                                                    .getStudent_number()
                                                    .equals(parent
                                                            .getStudent_number())) {
                                        // The parent row shows the parent title in place of the
                                        // name, or an empty string when there is none, and this
                                        // overwrites the name on the bean itself.
                                        parent.setName(parent
                                                .getParent_title() == null ? ""
                                                : parent.getParent_title());
                                        orderedList.add(parent);
                                    }
                                }
                            }
                            bindUsers(orderedList);
                        }
                        // A single refresh after both groups have been appended.
                        adapter.notifyDataSetChanged();
                    }
                });

    }

    /**
     * Linear search comparing each entry's getUser_id with the given id; returns the first match
     * or null. The caller passes the teacher's getId value.
     */
    private static UserBean findUserInList(String userId,
            List<UserBean> userBeans) {
        for (UserBean userBean : userBeans) {
            if (userBean.getUser_id().equals(userId)) {
                return userBean;
            }
        }
        return null;
    }

    /**
     * Appends one row map per user in list order without clearing; the caller clears dataList
     * first.
     */
    private void bindUsers(List<UserBean> users) {
        for (final UserBean user : users) {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put(itemKeys[0], user);
            item.put(itemKeys[1], user.getName());
            // The description is always shown; its text is the course list for teachers and empty
            // for everyone else.
            item.put(itemKeys[2], true);
            String desc = "";
            if (user.isTeacher()) {
                desc = user.getCourse_name();
            } else if (user.isStudent()) {
                desc = "";
            } else {
                desc = "";
            }
            item.put(itemKeys[3], desc);
            // The phone key carries the user so the view binder can decide visibility and the call
            // target.
            item.put(itemKeys[4], user);
            // The chat target is the user's jid, or user_id + "_" + the current school when the
            // jid is empty.
            item.put(itemKeys[5], new EaseLoginClickListener() {

                @Override
                public void onLoggedIn() {
                    String toChatUsername = user.getJid();
                    if (TextUtils.isEmpty(toChatUsername)) {
                        toChatUsername = user.getUser_id()
                                + "_"
                                + WhistleApplication.getInstance2()
                                        .getSchool();
                    }
                    WhistleUtils.startSingleChat(ClassListActivity.this,
                            toChatUsername, user.getName(), user.getSex());
                }
            });
            // The chat icon is hidden on the viewer's own row and in picking mode, the same rule
            // as the phone button minus the teacher check.
            item.put(itemKeys[6], !user.isSelf() && startFor != 2);
            item.put(itemKeys[7], new ContinuousClickListener(1000) {

                @Override
                public void onContinuousClick(View v) {
                    // 从班级选择用户
                    if (startFor == 2) {
                        // In picking mode the user is sent as JSON under
                        // "key_gift_detail_receiver"; if serialization throws, json stays null and
                        // the broadcast is still sent.
                        String json = null;
                        try {
                            json = WhistleUtils.gson.toJson(user);
                        } catch (Exception e) {
                            AppLogger.error(TAG, "gson parser error ...");
                        }
                        Bundle bundle = new Bundle();
                        bundle.putString("key_gift_detail_receiver", json);
                        // MyClassListActivity in picking mode receives this action and finishes
                        // too, so a selection closes both screens.
                        BroadcastUtils.sendBroadcast(
                                "com.prirarix.whistle.select_user_from_class",
                                bundle);
                        finish();
                    } else {
                        WhistleUtils.openUserDetail(ClassListActivity.this,
                                user);
                    }
                }
            });
            // The arrow is never shown on these rows.
            item.put(itemKeys[8], false);
            dataList.add(item);
        }
    }

    @Override
    protected View createLeftView() {
        return generateDefaultLeftView();
    }
}
