/*
 * Holds one shared receiver selection: selectedKeyPaths maps each select key to the select paths
 * chosen under it, and five per-kind maps (departments, users, adhoc, labels, groups) map the same
 * key to the beans chosen there, with filter items kept per field. updateSelection keeps
 * selectedKeyPaths and the per-kind list maps in step, while isSelected and findSelected read them
 * back. The load methods replace a map's contents from JSON through a shared Gson whose
 * BaseOrgBean adapter picks the concrete class from receiverType. buildSelectionJson and
 * toSerializedJson write the selection out using the first bean under each key, getEncodedFilters
 * writes the filters as URL-encoded JSON, and clearAll empties everything.
 */
package com.prirarix.whistle.common.manager;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.entity.AuthAdhocBean;
import com.prirarix.whistle.common.entity.AuthLabelBean;
import com.prirarix.whistle.common.entity.AuthorityBean;
import com.prirarix.whistle.common.entity.BaseBean;
import com.prirarix.whistle.common.entity.BaseOrgBean;
import com.prirarix.whistle.common.entity.CustomOrgListBean;
import com.prirarix.whistle.common.entity.OrgInfoBean;
import com.prirarix.whistle.common.entity.OrgTreeBean;
import com.prirarix.whistle.common.entity.OrgUserBean;
import com.prirarix.whistle.common.entity.ReceiverBean;
import com.prirarix.whistle.common.entity.SelectFilterBean;
import com.prirarix.whistle.common.utils.AppLogger;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceiverSelectionManager {
	/**
	 * Log tag, used when toSerializedJson fails to serialize.
	 */
	private static final String TAG = ReceiverSelectionManager.class.getSimpleName();
	
	/**
	 * 实例对象
	 *
	 */
	private static ReceiverSelectionManager instance;
	/**
	 * Built on the first getGson call and reused by every load method afterwards.
	 */
	private static Gson gson;

	// 完全体的org tree树
	public Map<String, OrgTreeBean> orgTreeMap = null;
	/**
	 * Single-bean lookup maps, each created empty by its getter on first use; the list maps below
	 * hold the actual selection.
	 */
	private Map<String,OrgInfoBean> orgInfoMap = null;
	private Map<String, OrgUserBean> orgUserMap = null;
	private Map<String, CustomOrgListBean.GroupInfo> groupInfoMap = null;

	private Map<String, AuthAdhocBean> authAdhocMap = null;
	private Map<String, AuthLabelBean> authLabelMap = null;
	/**
	 * Select key to every OrgInfoBean selected with that key; created in getInstance, so it is
	 * never null once the instance exists.
	 */
	public Map<String, List<OrgInfoBean>> orgInfoListMap = null;

	/**
	 * Same layout as orgInfoListMap, for selected users.
	 */
	public Map<String, List<OrgUserBean>> orgUserListMap = null;

	/**
	 * Same layout, for selected custom groups.
	 */
	public Map<String, List<CustomOrgListBean.GroupInfo>> groupInfoListMap = null;
	/**
	 * Same layout, for selected adhoc and label beans.
	 */
	public Map<String, List<AuthAdhocBean>> authAdhocListMap = null;
	public Map<String, List<AuthLabelBean>> authLabelListMap = null;
	/**
	 * 当前已选的key集合
	 */
	public Map<String, List<String>> selectedKeyPaths = new HashMap<>();
	// filter 数据
	public Map<String, List<SelectFilterBean.FilterItemBean>> filterItemMap = null;


	/**
	 * Private, so the only instance comes from getInstance, which is also what creates the list
	 * maps.
	 */
	private ReceiverSelectionManager() {
	}

	/**
	 * 获取实例对象
	 */
	public  static ReceiverSelectionManager getInstance() {
		// Double-checked creation under the WhistleApplication class lock; the five list maps are
		// created here, before instance is returned, which is why later methods use them without
		// null checks.
		if (instance == null) {
			synchronized (WhistleApplication.class) {
				if (instance == null) {
					instance = new ReceiverSelectionManager();

					instance.orgInfoListMap = new HashMap<String, List<OrgInfoBean>>();
					instance.orgUserListMap = new HashMap<String, List<OrgUserBean>>();
					instance. groupInfoListMap = new HashMap<String,  List<CustomOrgListBean.GroupInfo>>();
					instance. authAdhocListMap= new HashMap<String,  List<AuthAdhocBean>>();
					instance.authLabelListMap = new HashMap<String,  List<AuthLabelBean>>();
				}
			}
		}
		return instance;
	}

	/**
	 * Created lazily under the same lock as getInstance, so clearAll has to check for null before
	 * clearing.
	 */
	public final Map<String, OrgTreeBean> getOrgTreeMap() {
		if (orgTreeMap == null) {
			synchronized (WhistleApplication.class) {
				if (orgTreeMap == null) {
					orgTreeMap = new HashMap<>();
				}
			}
		}
		return orgTreeMap;
	}

	public final Map<String, OrgInfoBean> getOrgInfoMap() {
		if (orgInfoMap == null) {
			synchronized (WhistleApplication.class) {
				if (orgInfoMap == null) {
					orgInfoMap = new HashMap<>();
				}
			}
		}
		return orgInfoMap;
	}

	public final Map<String, OrgUserBean> getOrgUserMap() {
		if (orgUserMap == null) {
			synchronized (WhistleApplication.class) {
				if (orgUserMap == null) {
					orgUserMap = new HashMap<>();
				}
			}
		}
		return orgUserMap;
	}

	public final Map<String, CustomOrgListBean.GroupInfo> getGroupInfoMap() {
		if (groupInfoMap == null) {
			synchronized (WhistleApplication.class) {
				if (groupInfoMap == null) {
					groupInfoMap = new HashMap<>();
				}
			}
		}
		return groupInfoMap;
	}

	public final Map<String, AuthAdhocBean> getAuthAdhocMap() {
		if (authAdhocMap == null) {
			synchronized (WhistleApplication.class) {
				if (authAdhocMap == null) {
					authAdhocMap = new HashMap<>();
				}
			}
		}
		return authAdhocMap;
	}

	public final Map<String, AuthLabelBean> getAuthLabelMap() {
		if (authLabelMap == null) {
			synchronized (WhistleApplication.class) {
				if (authLabelMap == null) {
					authLabelMap = new HashMap<>();
				}
			}
		}
		return authLabelMap;
	}

	/**
	 * The load, add, remove and encode methods for filters all go through this getter, because
	 * filterItemMap starts out null.
	 */
	public final Map<String, List<SelectFilterBean.FilterItemBean>> getFilterItemMap() {
		if (filterItemMap == null) {
			synchronized (WhistleApplication.class) {
				if (filterItemMap == null) {
					filterItemMap = new HashMap<>();
				}
			}
		}
		return filterItemMap;
	}
	
	/**
	 * The adapter is registered for the exact type BaseOrgBean, so it runs wherever a field or
	 * element is declared as BaseOrgBean.
	 */
	public static Gson getGson(){
		if(gson != null) {
			return gson;
		}
		gson = new GsonBuilder()
		// 扩展类的解析事件，系统目前只支持BaseOrgBean的子类
		.registerTypeAdapter(BaseOrgBean.class, new JsonDeserializer<BaseBean>() {
			@Override
			public BaseBean deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
					throws JsonParseException {
				// An object without receiverType decodes to null.
				BaseBean bean = null;
				JsonObject jsonObject = json.getAsJsonObject();
				
				if (jsonObject.has("receiverType")) {
					// For example {"receiverType":2,...} is decoded as an OrgUserBean; any value
					// outside 0 to 5 gives null.
					int type = jsonObject.get("receiverType").getAsInt();
					// Logs every decoded item with its full JSON at error level.
					AppLogger.error("GsonDeserializer", "receiverType : " + type + " -- " + json.toString());
					switch (type){
					case 0:
						// Each case parses again with a concrete class, and since the adapter
						// matches only BaseOrgBean itself, this second parse does not come back
						// into the adapter.
						bean = getGson().fromJson(json.toString(), CustomOrgListBean.GroupInfo.class);
						break;
					case 1://部门
						bean = getGson().fromJson(json.toString(), OrgInfoBean.class);
						break;
					case 2://个人
						bean = getGson().fromJson(json.toString(), OrgUserBean.class);
						break;
					case 3://adhoc:
						bean = getGson().fromJson(json.toString(), AuthAdhocBean.class);
						break;
					case 4://权限组:
						bean = getGson().fromJson(json.toString(), AuthLabelBean.class);
						break;
					case 5://权限:
						bean = getGson().fromJson(json.toString(), AuthorityBean.class);
						break;
					default:
						bean = null;
						break;
					}
					
				}
				return bean;
			}
        })
		.create();

		return gson;
	}
	
	/**
	 * clear runs before parsing, so if parsing or putAll throws, the tree is left empty rather
	 * than holding the old data.
	 */
	public final void loadOrgTree(String json){
		getInstance().getOrgTreeMap().clear();
		Type type = new TypeToken<Map<String, OrgTreeBean>>(){}.getType();
		getInstance().getOrgTreeMap().putAll((Map<String, OrgTreeBean>)getGson().fromJson(json, type));
	}
	//自定义小组
	public final void loadGroupInfoList(String json){
		// getInstance returns this same object, so this matches the other loaders that use the
		// fields directly.
		getInstance().groupInfoListMap.clear();
		Type type = new TypeToken<Map<String, List<CustomOrgListBean.GroupInfo> >>(){}.getType();
		getInstance().groupInfoListMap.putAll((Map<String, List<CustomOrgListBean.GroupInfo> >)getGson().fromJson(json, type));
	}
	public final void loadOrgInfoList(String json){
		orgInfoListMap.clear();
		Type type = new TypeToken<Map<String, List<OrgInfoBean>>>(){}.getType();
		orgInfoListMap.putAll((Map<String, List<OrgInfoBean>>)getGson().fromJson(json, type));
	}
	
	public final void loadOrgUserList(String json){
		orgUserListMap.clear();
		Type type = new TypeToken<Map<String, List<OrgUserBean>>>(){}.getType();
		orgUserListMap.putAll((Map<String, List<OrgUserBean>>)getGson().fromJson(json, type));
	}


	/**
	 * Restores selectedKeyPaths from JSON shaped like {"key":["path1","path2"]}; the bean lists
	 * are loaded separately by the loaders above.
	 */
	public final void loadKeyPaths(String json){
		selectedKeyPaths.clear();
		Type type = new TypeToken<Map<String, List<String>>>(){}.getType();
		selectedKeyPaths.putAll((Map<String, List<String>>)getGson().fromJson(json, type));
	}

	public final void loadAdhocList(String json){
		authAdhocListMap.clear();
		Type type = new TypeToken<Map<String, List<AuthAdhocBean>>>(){}.getType();
		authAdhocListMap.putAll((Map<String, List<AuthAdhocBean>>)getGson().fromJson(json, type));
	}

	public final void loadLabelList(String json){
		authLabelListMap.clear();
		Type type = new TypeToken<Map<String, List<AuthLabelBean>>>(){}.getType();
		authLabelListMap.putAll((Map<String, List<AuthLabelBean>>)getGson().fromJson(json, type));
	}

	/**
	 * Goes through the getter because filterItemMap may still be null here.
	 */
	public final void loadFilterItem(String json){
		getFilterItemMap().clear();
		Type type = new TypeToken<Map<String, List<SelectFilterBean.FilterItemBean>>>(){}.getType();
		getFilterItemMap().putAll((Map<String, List<SelectFilterBean.FilterItemBean>>)getGson().fromJson(json, type));
	}	
	/**
	 * Clears the selection and filters but leaves orgInfoMap, orgUserMap, groupInfoMap,
	 * authAdhocMap and authLabelMap as they are.
	 */
	public final void clearAll() {
		if (selectedKeyPaths != null) {
			selectedKeyPaths.clear();
		}
		if (orgTreeMap != null) {
			orgTreeMap.clear();
		}
		if (orgInfoListMap != null) {
			orgInfoListMap.clear();
		}
		if (orgUserListMap != null) {
			orgUserListMap.clear();
		}
		if (authAdhocListMap != null) {
			authAdhocListMap.clear();
		}
		if (authLabelListMap != null) {
			authLabelListMap.clear();
		}
		if (groupInfoListMap != null) {
			groupInfoListMap.clear();
		}

		if (filterItemMap != null) {
			filterItemMap.clear();
		}
	}

	/**
	 * 构建部门key
	 * @param orgBean 部门bean
	 * @param authBean 权限bean
	 */
	public static String buildOrgKey(BaseOrgBean orgBean, AuthorityBean authBean) {
		// For example, organization id 12 and authority id 7 give the key "12_7".
		return orgBean.getOrganization_id() + "_" + authBean.getAuthority_id();
	}
	
	/**
	 * 构建部门key
	 * @param orgInfoBean 部门bean
	 * @param authBean 权限bean
	 */
	public static String buildOrgLabelKey(OrgInfoBean orgInfoBean, AuthorityBean authBean) {

		// Uses the authority's label unless it is empty, then falls back to the department's own
		// label; with authority label "" and department label "mgr", department 12 gives "12_mgr".
		String auth = TextUtils.isEmpty(authBean.getRecv_user_lable()) ? orgInfoBean.getRecv_user_lable() : authBean.getRecv_user_lable();
		return orgInfoBean.getOrganization_id() + "_" + auth;
	}

	/**
	 * 转化成请求参数的json
	 */
	public final String buildSelectionJson() {
		// Each converter returns null for an empty map, and org.json drops a key put with a null
		// value, so kinds with nothing selected are left out of the result.
		JSONArray jsonOrg = orgInfoToJsonArray(orgInfoListMap);

		JSONArray jsonUser = null;
		Map<String, List<OrgUserBean>> map = orgUserListMap;
		if(map != null && map.size() > 0) {
			jsonUser = new JSONArray();
			for (Map.Entry<String, List<OrgUserBean>> entry : map.entrySet()) {
				List<OrgUserBean> beans = entry.getValue();
				// Only the first bean under each key is written, so the array has one user id per
				// select key.
				jsonUser.put(beans.get(0).getUser_id());
			}
		}

		JSONArray jsonAdhoc = authAdhocToJsonArray(authAdhocListMap);
		
		JSONArray jsonLabel = authLabelToJsonArray(authLabelListMap);
		
		JSONArray jsonGroupInfo = groupInfoToJsonArray(groupInfoListMap);
		
		
		JSONObject resultJson = new JSONObject();
		// A failing put is only printed, and whatever was already added is still returned.
		try {
			resultJson.put("org", jsonOrg);
			resultJson.put("user", jsonUser);
			resultJson.put("adhoc", jsonAdhoc);
			resultJson.put("label", jsonLabel);
			resultJson.put("group", jsonGroupInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return resultJson.toString();
	}
	
	/**
	 * Writes one {"org":id,"auth":label} object per select key, taken from the first bean in its
	 * list.
	 */
	private static JSONArray orgInfoToJsonArray(Map<String, List<OrgInfoBean>> infoListMap) {
		JSONArray arr = null;
		if(infoListMap != null && infoListMap.size() > 0) {
			arr = new JSONArray();
			for (Map.Entry<String, List<OrgInfoBean>> entry : infoListMap.entrySet()) {
				JSONObject auth = new JSONObject();
				List<OrgInfoBean> infos = entry.getValue();
				OrgInfoBean info = infos.get(0);
				try {
					auth.put("org", info.getOrganization_id());
					auth.put("auth", info.getRecv_user_lable());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			
				arr.put(auth);
			}
		}
		return arr;
	}

	/**
	 * One id per select key, from the first bean; null when nothing is selected.
	 */
	private static JSONArray authAdhocToJsonArray(Map<String, List<AuthAdhocBean>> authAdhocMap) {
		JSONArray arr = null;
		if(authAdhocMap != null && authAdhocMap.size() > 0) {
			arr = new JSONArray();
			for (Map.Entry<String, List<AuthAdhocBean>> entry : authAdhocMap.entrySet()) {
				List<AuthAdhocBean> beans = entry.getValue();
				arr.put(beans.get(0).getId());
			}
		}
		return arr;
	}

	private static JSONArray authLabelToJsonArray(Map<String, List<AuthLabelBean>> authLabelListMap) {
		JSONArray arr = null;
		if(authLabelListMap != null && authLabelListMap.size() > 0) {
			arr = new JSONArray();
			for (Map.Entry<String, List<AuthLabelBean>> entry : authLabelListMap.entrySet()) {
				List<AuthLabelBean> beans = entry.getValue();
				arr.put(beans.get(0).getId());
			}
		}
		return arr;
	}
	/**
	 * Same pattern, writing group ids.
	 */
	private static JSONArray groupInfoToJsonArray(Map<String, List<CustomOrgListBean.GroupInfo>> groupInfoListMap) {
		JSONArray arr = null;
		if(groupInfoListMap != null && groupInfoListMap.size() > 0) {
			arr = new JSONArray();
			for (Map.Entry<String, List<CustomOrgListBean.GroupInfo>> entry : groupInfoListMap.entrySet()) {
				List<CustomOrgListBean.GroupInfo> beans = entry.getValue();
				arr.put(beans.get(0).getGroup_id());
			}
		}
		return arr;
	}
	/**
	 * Unlike buildSelectionJson, this writes whole beans, again only the first under each key, and
	 * an empty kind becomes an empty list instead of being left out.
	 */
	public final String toSerializedJson() {
		Map<String, List<OrgInfoBean>> orgInfoLists = orgInfoListMap;
		List<OrgInfoBean> orgInfoBeans = new ArrayList<>();
		for (Map.Entry<String, List<OrgInfoBean>> entry : orgInfoLists.entrySet()) {
			List<OrgInfoBean> beans = entry.getValue();
			orgInfoBeans.add(beans.get(0));
		}
		
		Map<String, List<AuthAdhocBean>> adhocBeans = authAdhocListMap;
		List<AuthAdhocBean> adhocBeanList = new ArrayList<>();
		for (Map.Entry<String, List<AuthAdhocBean>> entry : adhocBeans.entrySet()) {
			List<AuthAdhocBean> beans = entry.getValue();
			adhocBeanList.add(beans.get(0));
		}
		
		Map<String, List<AuthLabelBean>> labelBeans = authLabelListMap;
		List<AuthLabelBean> labelBeanList = new ArrayList<>();
		for (Map.Entry<String, List<AuthLabelBean>> entry : labelBeans.entrySet()) {
			List<AuthLabelBean> beans = entry.getValue();
			labelBeanList.add(beans.get(0));
		}
		
		Map<String, List<OrgUserBean>> userBeans = orgUserListMap;
		List<OrgUserBean> userBeanList = new ArrayList<>();
		for (Map.Entry<String, List<OrgUserBean>> entry : userBeans.entrySet()) {
			List<OrgUserBean> beans = entry.getValue();
			userBeanList.add(beans.get(0));
		}
		
		Map<String, List<CustomOrgListBean.GroupInfo>> CustomBeans = groupInfoListMap;
		List<CustomOrgListBean.GroupInfo> CustomList = new ArrayList<>();
		for (Map.Entry<String,  List<CustomOrgListBean.GroupInfo> > entry : CustomBeans.entrySet()) {
			List<CustomOrgListBean.GroupInfo>  beans = entry.getValue();
			 CustomList.add(beans.get(0));
		}
		// The groups go into the custom field of ReceiverBean.
		ReceiverBean receiverBean = new ReceiverBean();
		receiverBean.setOrg(orgInfoBeans);
		receiverBean.setAdhoc(adhocBeanList);
		receiverBean.setLabel(labelBeanList);
		receiverBean.setUser(userBeanList);
		receiverBean.setCustom(CustomList);
		
		
		// A separate Gson per call, which leaves out whatever FilterExclusionStrategy excludes; it
		// does not use the shared one from getGson.
		Gson gson = new GsonBuilder().setExclusionStrategies(new FilterExclusionStrategy()).create();
		// On a serialization error the method returns this empty string.
		String json = "";
		try {
			json = gson.toJson(receiverBean);
		} catch (Exception e1) {
			e1.printStackTrace();
			AppLogger.error(TAG, "getSerializeJson gson parse error :" + e1.toString());
		}
		return json;
	}
	
	/**
	 * After a draft's selection is loaded, puts each selected bean, with its chain of parents, back
	 * into the loaded org tree in place of the tree's own copy, so the tree shows the selection and
	 * the parents' counts of selected children again.
	 */
	public final void rebuildParentCheck() {
		// Department, adhoc and label lists are walked through one BaseOrgBean view; users are
		// walked in their own loop below, and groups are not walked at all.
		List<List<? extends BaseOrgBean>> lists = new ArrayList<>();
		lists.addAll(orgInfoListMap.values());
		lists.addAll(authAdhocListMap.values());
		lists.addAll(authLabelListMap.values());
		for (List<? extends BaseOrgBean> list : lists) {
			for (BaseOrgBean bean : list) {
				bean.rebuildParentTree();
			}
		}
		for (List<OrgUserBean> users : orgUserListMap.values()) {
			for (OrgUserBean user : users) {
				user.rebuildParentTree();
			}
		}
	}

	/**
	 * updateSelection removes a key when its last path goes, so through that method this means at
	 * least one path is selected.
	 */
	public final boolean hasSelectedKeys() {
		return selectedKeyPaths.size() > 0;
	}
	
	/**
	 * Items are grouped by their group's field; adding the same item again adds a second entry.
	 */
	public static void addFilterItem(SelectFilterBean.FilterItemBean filterItem) {
		Map<String, List<SelectFilterBean.FilterItemBean>> filterItemBeanMap = getInstance().getFilterItemMap();
		List<SelectFilterBean.FilterItemBean> existsValues = filterItemBeanMap.get(filterItem.getGroup().getField());
		if(existsValues == null) {
			existsValues = new ArrayList<>();
		}
		existsValues.add(filterItem);
		filterItemBeanMap.put(filterItem.getGroup().getField(), existsValues);
	}
	
	/**
	 * Removal matches by equals, and the field is dropped once its list is empty, which
	 * getEncodedFilters depends on because it reads the first item of each list.
	 */
	public static void removeFilterItem(SelectFilterBean.FilterItemBean filterItem) {
		Map<String, List<SelectFilterBean.FilterItemBean>> filterItemBeanMap = getInstance().getFilterItemMap();
		List<SelectFilterBean.FilterItemBean> existsValues = filterItemBeanMap.get(filterItem.getGroup().getField());
		if(existsValues != null) {
			existsValues.remove(filterItem);
			if(existsValues.size() == 0) {
				filterItemBeanMap.remove(filterItem.getGroup().getField());
			} else {
				filterItemBeanMap.put(filterItem.getGroup().getField(), existsValues);
			}
			
		}
	}

	/**
	 * 转换为json,map->list->json
	 */
	public static String getEncodedFilters() {
		// For example, field "dept" holding items with keys a and b and opt "in" gives
		// [{"field":"dept","opt":"in","value":["a","b"]}] before encoding.
		JSONArray filters = new JSONArray();
		Iterator<Map.Entry<String, List<SelectFilterBean.FilterItemBean>>> it = getInstance().getFilterItemMap().entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<String, List<SelectFilterBean.FilterItemBean>> entry = it.next();
			String key = entry.getKey();
			List<SelectFilterBean.FilterItemBean> value = entry.getValue();
			JSONObject head = new JSONObject();

			try {
				head.put("field", key);
				// The opt comes from the first item only, so every item under a field is taken to
				// share its group's opt.
				head.put("opt", value.get(0).getGroup().getOpt());
				JSONArray body = new JSONArray();
				for(int i = 0; i < value.size(); i++) {
					body.put(value.get(i).getKey());
				}
				head.put("value", body);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			filters.put(head);
		}
		// The one-argument URLEncoder.encode uses the platform default charset.
		return URLEncoder.encode(filters.toString());
	}
	
	/**
	 * 更新选择状态
	 * @param isSelected
	 * @param baseBean
	 */
	public final void updateSelection(boolean isSelected, BaseBean baseBean) {

		// Selecting appends the path under the bean's key and adds the bean to the list map for
		// its kind; nothing checks for a path already present, so selecting twice records it
		// twice.
		if(isSelected) {// 如果是已选状态
			List<String> values = null;
			String key = baseBean.getSelectKey();
			if(!selectedKeyPaths.containsKey(key)) {
				values = new  ArrayList<String> ();
				selectedKeyPaths.put(key, values);
			} else {
				values = selectedKeyPaths.get(key);
			}
			values.add(baseBean.getSelectPath());
			
			
			// A bean of any other type is recorded only in selectedKeyPaths.
			if(baseBean instanceof OrgUserBean) {
				List<OrgUserBean> list = orgUserListMap.get(baseBean.getSelectKey());
				
				if(list == null ) {
					list = new ArrayList<>();
				}
				list.add((OrgUserBean) baseBean);
				orgUserListMap.put(baseBean.getSelectKey(), list);
			} else if(baseBean instanceof OrgInfoBean) {
				List<OrgInfoBean> list = orgInfoListMap.get(baseBean.getSelectKey());
				if(list == null ) {
					list = new ArrayList<>();
				}
				list.add((OrgInfoBean) baseBean);
				orgInfoListMap.put(baseBean.getSelectKey(), list);
			} else if(baseBean instanceof AuthAdhocBean) {
				List<AuthAdhocBean> list = authAdhocListMap.get(baseBean.getSelectKey());
				if(list == null ) {
					list = new ArrayList<>();
				}
				list.add((AuthAdhocBean) baseBean);
				authAdhocListMap.put(baseBean.getSelectKey(), list);
			} else if(baseBean instanceof AuthLabelBean) {
				List<AuthLabelBean> list = authLabelListMap.get(baseBean.getSelectKey());
				if(list == null ) {
					list = new ArrayList<>();
				}
				list.add((AuthLabelBean) baseBean);
				authLabelListMap.put(baseBean.getSelectKey(), list);
			} else if(baseBean instanceof  CustomOrgListBean.GroupInfo) {
				List<CustomOrgListBean.GroupInfo> list = groupInfoListMap.get(baseBean.getSelectKey());
				if(list == null ) {
					list = new ArrayList<>();
				}
				list.add((CustomOrgListBean.GroupInfo) baseBean);
				groupInfoListMap.put(baseBean.getSelectKey(), list);
			}
		} else {// 如果是未选中，且存在
			// Removes one occurrence of the path and drops the key when no path is left.
			String key = baseBean.getSelectKey();
			if(selectedKeyPaths.containsKey(key)) {
				List<String> values = selectedKeyPaths.get(key);
				values.remove(baseBean.getSelectPath());
				if(values.size() == 0) {
					selectedKeyPaths.remove(key);
				}
			}
			
			// List.remove goes by equals, so the bean passed in must equal the stored one for it
			// to be taken out.
			if(baseBean instanceof OrgUserBean) {
				List<OrgUserBean> list = orgUserListMap.get(baseBean.getSelectKey());
				if(list != null ) {
					list.remove(baseBean);
				}
				// The key is also dropped when no list existed, which keeps empty lists out of the
				// map.
				if(list == null || list.size() == 0) {
					orgUserListMap.remove(baseBean.getSelectKey());
				}
			} else if(baseBean instanceof OrgInfoBean) {
				List<OrgInfoBean> list = orgInfoListMap.get(baseBean.getSelectKey());
				if(list != null ) {
					list.remove(baseBean);
				}
				if(list == null || list.size() == 0) {
					orgInfoListMap.remove(baseBean.getSelectKey());
				}
			} else if(baseBean instanceof AuthAdhocBean) {
				List<AuthAdhocBean> list = authAdhocListMap.get(baseBean.getSelectKey());
				if(list != null ) {
					list.remove(baseBean);
				}
				if(list == null || list.size() == 0) {
					authAdhocListMap.remove(baseBean.getSelectKey());
				}
			} else if(baseBean instanceof AuthLabelBean) {
				List<AuthLabelBean> list = authLabelListMap.get(baseBean.getSelectKey());
				if(list != null ) {
					list.remove(baseBean);
				}
				if(list == null || list.size() == 0) {
					authLabelListMap.remove(baseBean.getSelectKey());
				}
			} else if(baseBean instanceof CustomOrgListBean.GroupInfo) {
				List<CustomOrgListBean.GroupInfo> list = groupInfoListMap.get(baseBean.getSelectKey());
				if(list != null ) {
					list.remove(baseBean);
				}
				if(list == null || list.size() == 0) {
					groupInfoListMap.remove(baseBean.getSelectKey());
				}
			}
		}
	}

	/**
	 * True only when the key is present and one of its paths equals this bean's path; a known key
	 * with a different path gives false.
	 */
	public final boolean isSelected(BaseBean baseBean) {
		String key = baseBean.getSelectKey();
		if(selectedKeyPaths.containsKey(key)) {
			List<String> values = selectedKeyPaths.get(key);
			boolean match = false;
			for(String value: values) {
				if(value.equals(baseBean.getSelectPath())) {
					match = true;
					break;
				}
			}
			return match;
		}

		return false;
	}
	
	/**
	 * Returns the stored instance that matches both key and path, so callers get the object held
	 * in the selection rather than their own copy.
	 */
	public final BaseBean findSelected(BaseBean baseBean) {
		if(baseBean instanceof OrgUserBean) {
			List<OrgUserBean> list = orgUserListMap.get(baseBean.getSelectKey());
			// With no list for the key, the result is null, not the argument.
			if(list == null ) {
				return null;
			}

			for(OrgUserBean orgUserBean : list) {
				if(orgUserBean.getSelectPath().equals(baseBean.getSelectPath())) {
					return orgUserBean;
				}
			}

		} else if(baseBean instanceof OrgInfoBean) {
			List<OrgInfoBean> list = orgInfoListMap.get(baseBean.getSelectKey());
			if(list == null ) {
				return null;
			}

			for(OrgInfoBean orgInfoBean : list) {
				if(orgInfoBean.getSelectPath().equals(baseBean.getSelectPath())) {
					return orgInfoBean;
				}
			}
		} else if(baseBean instanceof AuthAdhocBean) {
			List<AuthAdhocBean> list = authAdhocListMap.get(baseBean.getSelectKey());
			if(list == null ) {
				return null;
			}

			for(AuthAdhocBean authAdhocBean: list) {
				if(authAdhocBean.getSelectPath().equals(baseBean.getSelectPath())) {
					return authAdhocBean;
				}
			}
		} else if(baseBean instanceof AuthLabelBean) {
			List<AuthLabelBean> list = authLabelListMap.get(baseBean.getSelectKey());
			if(list == null ) {
				return null;
			}

			for(AuthLabelBean authLabelBean : list) {
				if(authLabelBean.getSelectPath().equals(baseBean.getSelectPath())) {
					return authLabelBean;
				}

			}
		} else if(baseBean instanceof CustomOrgListBean.GroupInfo ) {
			List<CustomOrgListBean.GroupInfo> list = groupInfoListMap.get(baseBean.getSelectKey());
			if(list == null ) {
				return null;
			}

			for(CustomOrgListBean.GroupInfo bean : list) {
				if(bean.getSelectPath().equals(baseBean.getSelectPath())) {
					return bean;
				}
			}
		}

		// Reached when a list exists but no path matches, or the bean is none of the five kinds;
		// the argument itself is returned.
		return baseBean;
	}
}
