/*
 * Shows the members of one custom notice group in a swipe list and lets the user remove or add
 * members, depending on the mode passed in the intent. loadOrgTree fetches the group and flattens
 * its labels, adhoc groups, orgs and users, in that order, into row maps in items.
 * MultiLayoutAdapter binds each map to the row views through the parallel itemKeys and itemViewIds
 * arrays. A delete, from the swipe menu in edit mode or the title Delete button in delete mode,
 * gathers rows in selectedItems, serialises them with buildSelectedJson and posts them. A
 * successful delete sets memberChanged, which finish returns to the caller with result code 10;
 * Add opens SelectUserActivity and reloads when that screen reports a change.
 */
package com.prirarix.whistle.module.contact.view;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.prirarix.baselib.widget.WhistleLoadingView;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.SwipeBackActivity;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.entity.AuthAdhocBean;
import com.prirarix.whistle.common.entity.AuthLabelBean;
import com.prirarix.whistle.common.entity.OrgInfoBean;
import com.prirarix.whistle.common.entity.OrgTreeBean;
import com.prirarix.whistle.common.entity.OrgUserBean;
import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.listener.CallClickListener;
import com.prirarix.whistle.common.listener.EaseLoginClickListener;
import com.prirarix.baselib.util.UiUtils;
import com.prirarix.whistle.common.utils.OrgTreeAdapterBuilder;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.utils.imageloader.ImageLoaderUtils;
import com.prirarix.whistle.common.widget.MultiLayoutAdapter;
import com.prirarix.baselib.widget.swipemenu.MenuCreator;
import com.prirarix.baselib.widget.swipemenu.SwipeMenu;
import com.prirarix.baselib.widget.swipemenu.SwipeMenuItem;
import com.prirarix.baselib.widget.swipemenu.SwipeMenuListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeGroupListActivity extends SwipeBackActivity implements AdapterView.OnItemClickListener {

    /**
     * Rows shared by the adapter, loadOrgTree and both delete paths; each map is keyed by itemKeys
     * and stores the source bean under "head", which buildSelectedJson and onItemClick read back.
     */
    List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
    MultiLayoutAdapter adapter;
    @Override
    protected int getAnimType() {
        return 1;
    }
    private int[] itemLayouts = {R.layout.item_list_org_tree};
    /**
     * Parallel to itemViewIds: itemKeys[i] is bound to itemViewIds[i], so both arrays must keep
     * the same order and length (13).
     */
    private String[] itemKeys = {"showCB"
            , "isChecked"
            , "name"
            , "head"
            , "showArrow"
            , "show_phone"
            , "show_msg"
            , "call"
            , "has_phone_number"
            , "send_msg", "showParentOrg", "parentOrg", "isTeacher"};
    /**
     * Several keys share one view: "showCB" and "isChecked" both target the check box,
     * "show_phone", "call" and "has_phone_number" the phone icon, and "isTeacher" the name text;
     * the viewBinder tells them apart by value type.
     */
    private int[] itemViewIds = {R.id.cb_item_org_tree
            , R.id.cb_item_org_tree
            , R.id.tv_item_org_tree_name
            , R.id.iv_item_org_tree_head
            , R.id.iv_item_org_tree_arrow
            , R.id.iv_item_org_tree_phone
            , R.id.iv_item_org_tree_msg
            , R.id.iv_item_org_tree_phone

            , R.id.iv_item_org_tree_phone
            , R.id.iv_item_org_tree_msg
            , R.id.tv_item_user_desc, R.id.tv_item_user_desc, R.id.tv_item_org_tree_name};

    /**
     * Puts the screen in loading state and, if the network is available, requests the whole group;
     * the listener rebuilds items from the response or shows the empty state.
     */
    void loadOrgTree() {
        setLoadingViewState(1);
        if (WhistleUtils.checkNetworkQuietly(this, getAnanLoadingView())) {
            application.getCurrentUser().getUser_id();
            DefaultResponseListener<DataObject<OrgTreeBean>> listener = new DefaultResponseListener<DataObject<OrgTreeBean>>(actLoadingView){
                @Override
                public void onSuccess(
                        HttpResponse2<DataObject<OrgTreeBean>> response) {
                    OrgTreeBean body = response.data.getData();
                    // Empty means a null body or all four lists null or empty; then state 0 is
                    // shown and the old rows are left as they are.
                    if(body==null || ((body.getOrg()==null||body.getOrg().size()==0)
                            &&(body.getUser()==null||body.getUser().size()==0) && (body.getAdhoc() == null || body.getAdhoc().size() == 0) && (body.getLabel() == null || body.getLabel().size() == 0))){
                        setLoadingViewState(0);
                    }else{
                        // Cleared before rebuilding, so a reload after SelectUserActivity returns
                        // does not duplicate rows.
                        items.clear();
                        List<AuthLabelBean> authLabels = body.getLabel();
                        if(authLabels!=null && authLabels.size()>0){
                            for(AuthLabelBean o:authLabels){
                                Map<String, Object> map = new HashMap<String, Object>();
                                // The String value is what the viewBinder uses to toggle check box
                                // visibility; a Boolean on the same view goes to default binding.
                                map.put(itemKeys[0], "show_check_box");
                                map.put(itemKeys[1], selectedItems.contains(map));
                                map.put(itemKeys[2], o.getName());
                                map.put(itemKeys[3], o);
                                map.put(itemKeys[4], false);
                                map.put(itemKeys[5],false);
                                map.put(itemKeys[6], false);
                                // Non-user rows get no-op listeners and the placeholder
                                // defaultUser, so every row map has the same 13 keys.
                                map.put(itemKeys[7], emptyClickListener);
                                map.put(itemKeys[8], defaultUser);
                                map.put(itemKeys[9], emptyClickListener);
                                map.put(itemKeys[10], false);
                                map.put(itemKeys[11], "");
                                map.put(itemKeys[12], false);
                                items.add(map);
                            }
                        }
                        List<AuthAdhocBean> authAdhocs = body.getAdhoc();
                        if(authAdhocs!=null && authAdhocs.size()>0){
                            for(AuthAdhocBean o:authAdhocs){
                                Map<String, Object> map = new HashMap<String, Object>();
                                map.put(itemKeys[0], "show_check_box");
                                map.put(itemKeys[1], selectedItems.contains(map));
                                map.put(itemKeys[2], o.getName());
                                map.put(itemKeys[3], o);
                                map.put(itemKeys[4], false);
                                map.put(itemKeys[5],false);
                                map.put(itemKeys[6], false);
                                map.put(itemKeys[7], emptyClickListener);
                                map.put(itemKeys[8], defaultUser);
                                map.put(itemKeys[9], emptyClickListener);
                                map.put(itemKeys[10], false);
                                map.put(itemKeys[11], "");
                                map.put(itemKeys[12], false);
                                items.add(map);
                            }
                        }
                        List<OrgInfoBean> org = body.getOrg();
                        if(org!=null && org.size()>0){
                            for(OrgInfoBean o:org){
                                Map<String, Object> map = new HashMap<String, Object>();
                                map.put(itemKeys[0], "show_check_box");
                                map.put(itemKeys[1], selectedItems.contains(map));
                                map.put(itemKeys[2], o.getName());
                                map.put(itemKeys[3], o);
                                map.put(itemKeys[4], false);
                                map.put(itemKeys[5],false);
                                map.put(itemKeys[6], false);
                                map.put(itemKeys[7], emptyClickListener);
                                map.put(itemKeys[8], defaultUser);
                                map.put(itemKeys[9], emptyClickListener);
                                // For an org the parent is the second-to-last path entry: a path
                                // [school, dept, class] gives "dept", while a path of 0 or 1
                                // entries leaves "" and key 10 false, which hides the description.
                                String parentOrg = "";
                                List<OrgInfoBean> orgPath = o.getOrgPath();
                                if(orgPath!=null && orgPath.size()>1){
                                    parentOrg = orgPath.get(orgPath.size()-2).getName();
                                }
                                map.put(itemKeys[10], !TextUtils.isEmpty(parentOrg));
                                map.put(itemKeys[11], parentOrg);
                                map.put(itemKeys[12], false);
                                items.add(map);
                            }
                        }
                        List<OrgUserBean> users = body.getUser();
                        if(users!=null && users.size()!=0){

                            // o is final because the message listener below reads it after the
                            // loop has moved on.
                            for(final OrgUserBean o:users){
                                Map<String, Object> map = new HashMap<String, Object>();
                                map.put(itemKeys[0], "show_check_box");
                                map.put(itemKeys[1], selectedItems.contains(map));
                                map.put(itemKeys[2], o.getName());
                                map.put(itemKeys[3], o);
                                map.put(itemKeys[4], false);
                                WhistleApplication.getInstance2().getSessionId().equals(o.getUser_id());
                                map.put(itemKeys[5],false);
                                map.put(itemKeys[6], false);
                                // User rows get working call and message listeners and pass the
                                // user itself as the phone-number value.
                                map.put(itemKeys[7], new CallClickListener(o, NoticeGroupListActivity.this));
                                map.put(itemKeys[8], o);
                                map.put(itemKeys[9],  new EaseLoginClickListener() {
                                    @Override
                                    public void onLoggedIn() {
                                        // Falls back to "<user_id>_<school>" when the user has no
                                        // jid, e.g. user "42" in school "s1" gives "42_s1".
                                        String jid = o.getJid();
                                        if(TextUtils.isEmpty(jid)){
                                            jid = o.getUser_id()+"_"+WhistleApplication.getInstance2().getSchool();
                                        }
                                        WhistleUtils.startSingleChat(NoticeGroupListActivity.this, jid, o.getName(), o.getSex());
                                    }
                                });
                                // For a user the parent is the last path entry, unlike orgs, which
                                // skip their own entry; an empty path gives "" and hides the
                                // description.
                                String parentOrg = "";
                                final List<OrgInfoBean> orgPath = o.getOrgPath();
                                if(orgPath!=null && orgPath.size()>0){
                                    parentOrg = orgPath.get(orgPath.size()-1).getName();
                                }
                                map.put(itemKeys[10], !TextUtils.isEmpty(parentOrg));
                                map.put(itemKeys[11], parentOrg);
                                map.put(itemKeys[12], o.isTeacher());
                                items.add(map);
                            }
                        }
                        adapter.notifyDataSetChanged();
                        dismissLoadingView();
                    }
                    // The title count comes from the server totals, not items.size(): 3 orgs + 10
                    // users + 1 adhoc + 2 labels shows 16. Delete mode keeps the title set in
                    // onCreate.
                    if(!delMode && body != null){
                        int total = body.getOrgCount() + body.getUserCount() + body.getAdhocCount();
                        int labelCount = body.getLabelCount();
                        int count = total + labelCount;
                        setIphoneTitle(getString(R.string.group_user) + "（" + count + "）");
                    }
                }
            };
            // Integer.MAX_VALUE is passed as the limit, so the whole group is requested in one
            // call.
            WhistleHttpApi.getInstance().getAuthCustomGroupInfoLimit(groupId, Integer.MAX_VALUE, listener);
        }
    }

    /**
     * Builds the delete payload as a JSON object with "org", "adhoc", "label" and "user" arrays
     * from the "head" bean of each selected row. Org entries are objects with org, auth_id and
     * auth, and the other types are bare ids; any payload that is not an org, adhoc or label bean
     * is cast to OrgUserBean.
     */
    private String buildSelectedJson() {
        JSONArray arrOrg = new JSONArray();
        JSONArray arrAdhoc = new JSONArray();
        JSONArray arrLabel = new JSONArray();
        JSONArray arrUser = new JSONArray();
        for(Map<String, Object> entry:selectedItems){
            Object o = entry.get(itemKeys[3]);
            if(o instanceof OrgInfoBean){
                OrgInfoBean org = (OrgInfoBean)o;
                JSONObject jo = new JSONObject();
                try {
                    jo.put("org", org.getOrganization_id());
                    jo.put("auth_id", org.getAuthority_id());
                    jo.put("auth", org.getRecv_user_lable());
                } catch (JSONException e) {
                    // On a JSONException the partly filled object is still appended below.
                    e.printStackTrace();
                }
                arrOrg.put(jo);
            }else if(o instanceof AuthAdhocBean){
                arrAdhoc.put(((AuthAdhocBean) o).getId());
            }else if(o instanceof AuthLabelBean){
                arrAdhoc.put(((AuthLabelBean) o).getId());
            }else {
                arrUser.put(((OrgUserBean)o).getUser_id());
            }
        }
        JSONObject json = new JSONObject();
        try {
            json.put("org", arrOrg);
            json.put("adhoc", arrAdhoc);
            json.put("label", arrLabel);
            json.put("user", arrUser);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * One of the mode values read from the intent; defaults to MODE_GROUP_EDIT when the extra is
     * absent.
     */
    private int mode;
    public static final String NOTICE_GROUP_IS_DEL_MODE = "notice_group_is_del_mode";
    public static final int  MODE_GROUP_EDIT = 3002;
    public static final int  MODE_GROUP_DETAIL = 3003;

    private String groupId;
    public static final String NOTICE_GROUP_ID = "notice_group_id";

    @Override
    protected void onCreate(Bundle arg0) {
        Intent intent = getIntent();
        mode = intent.getIntExtra(NOTICE_GROUP_IS_DEL_MODE, MODE_GROUP_EDIT);
        // delMode is true only for the value 3001, which has no named constant here; edit and
        // detail modes leave it false.
        delMode = mode == 3001;
        groupId = intent.getStringExtra(NOTICE_GROUP_ID);
        super.onCreate(arg0);
        setContentView(R.layout.common_layout_swipe_list);
        setIphoneTitle(delMode?R.string.del_group_user:R.string.group_user);

        SwipeMenuListView lv = (SwipeMenuListView) findViewById(R.id.common_swipe_list_lv);
        // The adapter has one layout, so each map holds a single entry keyed by that layout id.
        Map<Integer, String[]> itemKeysLayertoItemKey = new HashMap<Integer, String[]>();
        itemKeysLayertoItemKey.put(itemLayouts[0], itemKeys);
        Map<Integer, int[]> mViewIdsLayerToViewId = new HashMap<Integer, int[]>();
        mViewIdsLayerToViewId.put(itemLayouts[0], itemViewIds);
        adapter = new MultiLayoutAdapter(this, items, itemLayouts, itemKeysLayertoItemKey, mViewIdsLayerToViewId, ImageLoaderUtils.headOptions);
        // Returning true marks a view as handled; false leaves default binding. The name view
        // receives both the name String (default) and the isTeacher Boolean (teacher flag).
        adapter.viewBinder = new MultiLayoutAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, Object textRepresentation) {
                // the check box is only shown in delete mode
                if (view.getId() == R.id.cb_item_org_tree && data instanceof String) {
                    view.setVisibility(delMode ? View.VISIBLE : View.GONE);
                    return true;
                } else if (view.getId() == R.id.tv_item_org_tree_name && data instanceof Boolean) {
                    OrgTreeAdapterBuilder.setTeacherFlag((TextView) view, (Boolean) data);
                    return true;
                }
                return false;
            }
        };
        lv.setAdapter(adapter);
        // Only edit mode gets the swipe delete menu; detail and delete mode get none.
        if(mode==MODE_GROUP_EDIT){
            lv.setMenuCreator(new MenuCreator() {
                @Override
                public void create(SwipeMenu menu) {
                    SwipeMenuItem deleteItem = new SwipeMenuItem(NoticeGroupListActivity.this);
                    deleteItem.setBackground(R.drawable.delete_item_bg);
                    deleteItem.width = UiUtils.dpToPx(NoticeGroupListActivity.this, 90f);;
                    deleteItem.titleSize = 16;
                    deleteItem.titleColor = Color.WHITE;
                    deleteItem.title = "删除";
                    deleteItem.id = R.id.swipe_delete;
                    menu.addMenuItem(deleteItem);
                }
            });
            // Swipe deletes go through swipeDeleteListener, which posts the swiped row on its own.
            lv.setOnMenuItemClickListener(swipeDeleteListener);
        }
        lv.setOnItemClickListener(this);
        // Retry reloads only after a fresh network check; taps on the empty state do nothing.
        setLoadingViewListener(new WhistleLoadingView.ActionListener() {
            @Override
            public void onRetryClick() {
                if(WhistleUtils.checkNetwork(NoticeGroupListActivity.this, getAnanLoadingView())) {
                    loadOrgTree();
                }
            }

            @Override
            public void onEmptyClick(View view) {
            }
        });
        loadOrgTree();
    }

    boolean delMode;
    List<Map<String, Object>> selectedItems = new ArrayList<Map<String, Object>>();
    /**
     * Deletes one swiped row at once, with no selection step.
     */
    private SwipeMenuListView.MenuItemClickListener swipeDeleteListener = new SwipeMenuListView.MenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(int position, SwipeMenuItem item) {
            // selectedItems is cleared first, so each swipe sends only the swiped row.
            selectedItems.clear();
            selectedItems.add(items.get(position));
            if(WhistleUtils.checkNetworkWithToast(NoticeGroupListActivity.this)) {
                setLoadingViewState(1);
                DefaultResponseListener<DataObject<OrgTreeBean>> listener = new DefaultResponseListener<DataObject<OrgTreeBean>>(actLoadingView){
                    @Override
                    public void onSuccess(
                            HttpResponse2<DataObject<OrgTreeBean>> response) {
                        super.onSuccess(response);
                        // Recorded so finish tells the caller the group changed.
                        memberChanged = true;
                        if(delMode){
                        	finish();
                        }else{
                            // Removes the deleted row locally instead of reloading; removeAll
                            // matches by map equality.
                            items.removeAll(selectedItems);
                            adapter.notifyDataSetChanged();
                        }
                    }
                };
                // On failure the loading view is hidden and the del_fail message is used.
                listener.hideLoadingOnError = true;
                listener.setErrorMessageRes(R.string.del_fail);
                String jo = buildSelectedJson();
                WhistleHttpApi.getInstance().optCustomAuthorityGroupInfo(groupId, null, jo, 1, listener);
            }
            return false;
        }
    };


    /**
     * Keeps selectedItems and the row's "isChecked" value in step with a check box. The Delete
     * button is enabled only while at least one row is selected. A row tap in delete mode
     * reports through it.
     */
    final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener{

        /**
         * The row map whose selection this listener tracks; the same map object is added to and
         * removed from selectedItems.
         */
        private Map<String, Object> item;

        public CheckChangeListener(Map<String, Object> item) {
            this.item = item;
        }

        @Override
        public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
            if(arg1){
                // Adding twice would make the list hold the map twice; remove below takes out only
                // the first equal entry.
                selectedItems.add(item);
            }else{
                selectedItems.remove(item);
            }
            // Keeps "isChecked" in step, which is bound to the check box, so a redrawn row shows
            // the same state.
            item.put(itemKeys[1], arg1);
            // rightView is the Delete button only in delete mode; it is enabled while the
            // selection is not empty.
            rightView.setEnabled(selectedItems.size()>0);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        // In delete mode a row tap flips the check box and calls CheckChangeListener directly with
        // the new state, instead of going through a listener on the box.
        if(delMode){
            CheckBox cb = (CheckBox) arg1.findViewById(R.id.cb_item_org_tree);
            cb.setChecked(!cb.isChecked());
            new CheckChangeListener(items.get(arg2)).onCheckedChanged(cb, cb.isChecked());
        }else if(mode == MODE_GROUP_EDIT){
            Map<String, Object> item = items.get(arg2);
            Object data = item.get(itemKeys[3]);
            if(data instanceof UserBean){
                WhistleUtils.openUserDetail(this, (UserBean)data);
            }
        }
    }

    /**
     * Placeholder bound as the phone-number value of rows that are not users.
     */
    OrgUserBean defaultUser = new OrgUserBean();
    private View.OnClickListener emptyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    private View rightView;
    @Override
    protected View createLeftView() {
        // In delete mode the left button is Cancel and closes the screen; finish still reports
        // memberChanged.
        if(delMode){
            View tv = generateTextLeftView(R.string.cancel);
            tv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            return tv;
        }else{
            return generateDefaultLeftView();
        }
    }

    @Override
    protected View createRightView() {
        // A text button is used on the right as well; in delete mode it starts disabled until
        // CheckChangeListener sees a selection.
        rightView = generateTextLeftView(delMode?R.string.delete:R.string.add);
        if(delMode){
            rightView.setEnabled(false);
            ((TextView)rightView).setTextColor(getResources().getColorStateList(R.color.title_bar_delete_text_color_sel));
        }
        rightView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Delete mode posts every checked row, then finishes on success with memberChanged
                // true.
                if(delMode){
                    if(WhistleUtils.checkNetworkWithToast(NoticeGroupListActivity.this)) {
                        setLoadingViewState(1);
                        DefaultResponseListener<DataObject<OrgTreeBean>> listener = new DefaultResponseListener<DataObject<OrgTreeBean>>(actLoadingView){
                            @Override
                            public void onSuccess(
                                    HttpResponse2<DataObject<OrgTreeBean>> response) {
                                super.onSuccess(response);
                                memberChanged = true;
                                if(delMode){
                                	finish();
                                }else{
                                    items.removeAll(selectedItems);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        };
                        listener.hideLoadingOnError = true;
                        listener.setErrorMessageRes(R.string.del_fail);
                        String jo = buildSelectedJson();
                        WhistleHttpApi.getInstance().optCustomAuthorityGroupInfo(groupId, null, jo, 1, listener);
                    }
                }else{
                    // Add opens the user picker for this group with request code 1;
                    // onActivityResult reloads when it reports a change.
                    Intent intent = new Intent(NoticeGroupListActivity.this, SelectUserActivity.class);
                    intent.putExtra("groupId", groupId);
                    intent.putExtra("JUMP_TO_SELECT_USER", 3);
                    startActivityForResult(intent, 1);
                }
            }
        });
        // Detail mode shows no right-hand button.
        if(mode == MODE_GROUP_DETAIL){
            rightView.setVisibility(View.GONE);
        }
        return rightView;
    }
    /**
     * Set after a successful delete or from a child screen's result, and returned by finish.
     */
    boolean memberChanged;

@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only result code 10, the code finish also uses, is handled; the list is reloaded only when
    // the child reports a change.
    switch (resultCode) {
        case 10:
            memberChanged = data.getExtras().getBoolean("isMemberChanged");
            if(memberChanged){
                loadOrgTree();
            }
            break;

        default:
            break;
    }
    super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void finish() {
		// Always returns result code 10 with isMemberChanged, so the caller can tell whether to
		// refresh.
		Intent intent = new Intent();
		intent.putExtra("isMemberChanged", memberChanged);
		setResult(10, intent);
		super.finish();
	}
	
}
