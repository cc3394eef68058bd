/*
 * Shows a school picker: the list is fetched from the server, its pinyin is normalised and sorted,
 * and it is laid out as lettered sections behind a location header row and an optional
 * nearby-schools block. refreshList rebuilds the shared section structures (sectionData,
 * sectionTitles, sectionItems, sectionPositions, sectionIndexMap) from schoolList and
 * aroundSchools each time the location state changes, and the pinned-header adapter and letter bar
 * read those structures. Locating starts only after the list has loaded, through locate, which
 * checks network and permission before startAmapLocation fills aroundSchools. Typing in the search
 * box filters schoolList into a separate adapter. Tapping any school row fetches that school's
 * cloud config, stores it and closes the screen with RESULT_OK.
 */
package com.fenvolix.school.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.prirarix.baselib.permission.PermissionActivity;
import com.prirarix.baselib.permission.PermissionUtils;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.baselib.widget.WhistleLoadingView;
import com.prirarix.whistle.common.app.IphoneTitleBarActivity;
import com.prirarix.whistle.common.entity.CloudConfig;
import com.prirarix.whistle.common.entity.GetSchoolCloudConfigResultBean;
import com.prirarix.whistle.common.entity.GetSchoolListResultBean;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.SchoolListCallback;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.common.utils.DisplayUtils;
import com.prirarix.whistle.common.utils.ListUtils;
import com.prirarix.whistle.common.utils.StatisticsUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.widget.BladeView;
import com.prirarix.whistle.common.widget.MultiLayoutAdapter;
import com.prirarix.whistle.common.widget.PinnedHeaderAdapter;
import com.prirarix.whistle.common.widget.PinnedHeaderListView;
import com.prirarix.whistle.common.widget.SearchEditText;
import com.prirarix.whistle.module.login.view.LoginActivity;
import com.fenvolix.school.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Fields below are filled in onCreate and shared by the list, search and location callbacks.
 */
public class SelectSchoolActivity extends IphoneTitleBarActivity {
    /**
     * Main lettered list; the letter bar jumps it with setSelection to start positions held in
     * sectionIndexMap.
     */
    PinnedHeaderListView pinnedListView;
    /**
     * Maps a section title to its flat start position, rebuilt in refreshList; for example, titles
     * #place_holder (1 item), A (3) and B (2) give 0, 1 and 4.
     */
    Map<String, Integer> sectionIndexMap;
    View searchPanel;
    View listPanel;
    ListView searchResultList;
    MultiLayoutAdapter searchAdapter;
    /**
     * True while the search panel covers the list; onBackPressed uses it to close search before
     * leaving the screen.
     */
    boolean inSearch = false;
    /**
     * 第一级的列表数据源.
     */
    private List<Map<String, Object>> sectionData;
    /**
     * 分类的标题.
     */
    private List<String> sectionTitles;
    /**
     * 分类中包含的项目，以分类名为key.
     */
    private Map<String, List<String>> sectionItems;
    /**
     * 各个分类起始位置.
     */
    private List<Integer> sectionPositions;
    private PinnedHeaderAdapter schoolAdapter;
    private BladeView letterBladeView;
    List<Map<String, Object>> searchData = new ArrayList<>();
    /**
     * Map keys for a school row, paired by index with itemViewIds: the name text, the
     * header-letter flag and the click listener.
     */
    private String[] itemKeys = { "name", "letter", "bodyclick" };
    int[] itemViewIds = { R.id.friends_item, R.id.friends_item_header_text, R.id.friends_item };
    /**
     * Map keys for the location header row, paired by index with stateViewIds; both the text and
     * the drawable target locate_state.
     */
    private String[] stateKeys = { "stateText", "stateClick", "drawableLeft"};
    private int[] stateViewIds = {R.id.locate_state, R.id.locate_panel, R.id.locate_state};
    /**
     * Full list from the server, with pinyin normalised and sorted in loadSchoolList; it stays
     * empty until that succeeds, which onResume checks before locating.
     */
    List<GetSchoolListResultBean.SchoolItemInfo> schoolList = new ArrayList<>();
    /**
     * Schools near the last successful fix, nearest first; cleared and refilled on each successful
     * location.
     */
    private List<GetSchoolListResultBean.SchoolItemInfo> aroundSchools = new ArrayList<>();
    /**
     * Reused buffer of search matches, cleared on every text change.
     */
    List<GetSchoolListResultBean.SchoolItemInfo> searchResults = new ArrayList<>();
    /**
     * Default locale, captured once and used for the case-insensitive pinyin comparison in search.
     */
    Locale locale = Locale.getDefault();
    private EditText searchInput;
    /**
     * Read from the from_login extra; decides whether picking a school opens LoginActivity and
     * which exit animation runs.
     */
    private boolean fromLogin = false;
    /**
     * Header row states: LOCATING shows a row that does nothing on click, SUCCEED and FAILED offer
     * another attempt, and REJECT asks for the permission again.
     */
    enum LocateState {
        REJECT,
        LOCATING,
        SUCCEED,
        FAILED

    }
    /**
     * Set only in the never-ask branch of the permission request, just before the settings dialog
     * is shown.
     */
    private boolean locateOnResume = false;
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHideIMEWithoutEt(true);
        // Defaults the result to cancelled, so leaving without a pick reports RESULT_CANCELED;
        // only a stored cloud config switches it to RESULT_OK.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.school_list_layout);
        setIphoneTitle(R.string.choose_school);
        hideTitleDivider();
        fromLogin = getIntent().getBooleanExtra("from_login", false);

        sectionData = new ArrayList<>();
        sectionTitles = new ArrayList<>();
        sectionItems = new HashMap<>();
        sectionPositions = new ArrayList<>();
        sectionIndexMap = new HashMap<>();

        pinnedListView = (PinnedHeaderListView) findViewById(R.id.friends_display);
        letterBladeView = (BladeView) findViewById(R.id.friends_myletterlistview);
        // Letters match the uppercased first pinyin characters that refreshList uses as section
        // titles.
        letterBladeView.letters = new String[] { "#", "A", "B", "C", "D", "E", "F",
                "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U",
                "V", "W", "X", "Y", "Z" };
        // 添加右部幻灯片的监听
        letterBladeView.onItemClickListener = new BladeView.OnItemClickListener() {
            @Override
            public void onItemClick(String key) {
                // A letter with no section, such as one that no school's pinyin starts with, is
                // ignored.
                if (sectionIndexMap.containsKey(key)) {
                    int index = sectionIndexMap.get(key);
                    pinnedListView.setSelection(index);
                }
            }
        };

        // Index 0 is the school row layout and index 1 the location header layout; the header map
        // carries itemType 1, while school rows carry no itemType.
        int[] layoutId = new int[] { R.layout.cloud_config_listview_item, R.layout.header_select_school_locate };
        Map<Integer, String[]> layoutKeyMap = new HashMap<Integer, String[]>();
        layoutKeyMap.put(layoutId[0], itemKeys);
        layoutKeyMap.put(layoutId[1], stateKeys);
        Map<Integer, int[]> layoutResourceMap = new HashMap<Integer, int[]>();
        layoutResourceMap.put(layoutId[0], itemViewIds);
        layoutResourceMap.put(layoutId[1], stateViewIds);
        schoolAdapter = new PinnedHeaderAdapter(SelectSchoolActivity.this, sectionData,
                sectionTitles, sectionPositions, layoutId, layoutKeyMap,
                layoutResourceMap);
        // Hides the letter bar on the adapter's start index state and shows it on the end state;
        // other index values leave it unchanged.
        schoolAdapter.indexChangedListener = new PinnedHeaderAdapter.IndexChangedListener() {
            @Override
            public void onIndexChanged(int index) {
                if(PinnedHeaderAdapter.IndexChangedListener.INDEX_STATE_START == index) {
                    letterBladeView.setVisibility(View.GONE);
                }else if(PinnedHeaderAdapter.IndexChangedListener.INDEX_STATE_END == index){
                    letterBladeView.setVisibility(View.VISIBLE);
                }
            }
        };
        pinnedListView.setAdapter(schoolAdapter);
        pinnedListView.setOnScrollListener(schoolAdapter);

        View headView = LayoutInflater.from(SelectSchoolActivity.this).inflate(R.layout.divider_list_title, pinnedListView, false);
        pinnedListView.setPinnedHeaderView(headView);

        searchPanel = findViewById(R.id.search_panel);
        listPanel = findViewById(R.id.list_panel);
        searchResultList = (ListView) searchPanel.findViewById(R.id.search_result_list);
        SearchEditText searchBox = (SearchEditText) findViewById(R.id.search_fake_button);
        searchInput = searchBox.editText;

        searchData = new ArrayList<>();
        Map<Integer, String[]> searchLayoutKeyMap = new HashMap<>();
        searchLayoutKeyMap.put(R.layout.cloud_config_listview_item, itemKeys);
        Map<Integer, int[]> searchLayoutResourceMap = new HashMap<>();
        searchLayoutResourceMap.put(R.layout.cloud_config_listview_item, itemViewIds);
        // The search list uses only the school row layout with the same key and view mappings, so
        // output from buildSchoolItems fits both adapters.
        searchAdapter = new MultiLayoutAdapter(this, searchData, new int[] { R.layout.cloud_config_listview_item },
                searchLayoutKeyMap, searchLayoutResourceMap, 0, 0);
        searchAdapter.dataUpdateListener = new MultiLayoutAdapter.OnDataUpdateListener() {
            @Override
            public void onDataUpdate() {

            }
        };
        WhistleUtils.setSearchEmptyView(searchResultList);
        searchResultList.setAdapter(searchAdapter);
        searchBox.startListener = new SearchEditText.OnSearchStartListener() {
            @Override
            public void onSearchStart() {
                inSearch = true;
                searchPanel.setVisibility(View.VISIBLE);
                listPanel.setVisibility(View.INVISIBLE);
                // The empty view is hidden when search opens, so no no-result message shows before
                // anything is typed.
                View emptyView = searchResultList.getEmptyView();
                if (null != emptyView) {
                    emptyView.setVisibility(View.GONE);
                }
            }
        };
        searchBox.cancelListener = new SearchEditText.OnSearchCancelListener() {
            @Override
            public void onSearchCancel() {
                hideSearchResults();
            }
        };
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // With non-empty text, a school matches when its name contains the text as typed
                // or its pinyin contains it ignoring case; for example, typing "bei" matches the
                // pinyin BEIJINGDAXUE through its lowercased form.
                if (s.length() > 0) {
                    // Restores the empty view that is removed when the text is cleared.
                    if (null == searchResultList.getEmptyView()) {
                        WhistleUtils.setSearchEmptyView(SelectSchoolActivity.this.searchResultList);
                    }
                    if (null == searchResults) {
                        searchResults = new ArrayList<>();
                    } else {
                        searchResults.clear();
                    }
                    for (GetSchoolListResultBean.SchoolItemInfo item : schoolList) {
                        if (item.getName().contains(s)
                                || item.getPinyin().toLowerCase(locale).contains(String.valueOf(s).toLowerCase(locale))) {
                            searchResults.add(item);
                        }
                    }
                    // The keyword is passed so that the matched text is highlighted in each name.
                    List<Map<String, Object>> data = buildSchoolItems(searchResults, s.toString());
                    searchData.clear();
                    searchData.addAll(data);
                    searchAdapter.notifyDataSetChanged();
                } else {
                    // With empty text, the empty view is dropped so a cleared box shows a blank
                    // list rather than a no-result message, and the results are emptied.
                    searchResultList.setEmptyView(null);
                    searchResults.clear();
                    List<Map<String, Object>> data = buildSchoolItems(searchResults, s.toString());
                    searchData.clear();
                    searchData.addAll(data);
                    searchAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                AppLogger.info("SchoolListActivity", "beforeTextChanged " + s + " " + start + " " + count + " " +  after);
            }

            @Override
            public void afterTextChanged(Editable s) {
                AppLogger.info("SchoolListActivity", "afterTextChanged " + s.toString());
            }
        });

        // Locating is not started here; it follows a successful list load.
        loadSchoolList();

        setLoadingViewListener(new WhistleLoadingView.ActionListener() {
            @Override
            public void onEmptyClick(View view) {
            }

            @Override
            public void onRetryClick() {
                // Retry reloads only when the network check passes; that check shows its own toast
                // otherwise.
                if (WhistleUtils.checkNetworkWithToast(SelectSchoolActivity.this)) {
                    loadSchoolList();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes locating only when the settings dialog asked for it and the
        // school list has already loaded; the flag is cleared first so one return from settings
        // triggers just one attempt.
        if (!ListUtils.isEmpty(schoolList) && locateOnResume) {
            locateOnResume = false;
            refreshList(LocateState.LOCATING);
            locate();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void beforeSetContentView() {
        smoothSwitchScreen();
    }

    @Override
    protected boolean shouldRunAfterRosterFected() {
        return false;
    }

    /**
     * Requests the school list through getSystemConfig wrapped in SchoolListCallback. On a
     * non-empty result it normalises each pinyin, sorts the list, draws it with a locating header
     * and starts locating. Request errors are reported through the listener's errorMessage.
     */
    private void loadSchoolList() {
        setLoadingViewState(1);
        DefaultResponseListener listResultListener = new DefaultResponseListener(actLoadingView) {
            @Override
            public void onSuccess(HttpResponse2 response) {

                GetSchoolListResultBean items = (GetSchoolListResultBean) ((DataObject) response.data).getData();

                // An empty list leaves schoolList untouched, so onResume will not start locating.
                if (items.getItems().size() <= 0) {
                    ToastUtils.makeText("学校列表为空", Toast.LENGTH_SHORT).show();
                    setLoadingViewState(0);
                } else {
                    dismissLoadingView();
                    schoolList = items.getItems();
                    for (GetSchoolListResultBean.SchoolItemInfo item : schoolList) {
                        // Pinyin is uppercased and trimmed so that its first character can serve
                        // as the section letter.
                        String tag = item.getPinyin().toUpperCase().trim();
                        // 判断是否为空白,重置为a
                        if (tag.isEmpty()) {
                            tag = "a";
                        }
                        // 去掉开头的数字
                        while (true) {
                            if (tag.isEmpty()) {
                                tag = "a";
                            }
                            String firstName = tag.substring(0, 1);
                            try {
                                // parseInt throws on any non-digit, which is how the loop tells
                                // that the first character is not a digit.
                                Integer.parseInt(firstName);
                                tag = tag.substring(1);
                            } catch (Exception e) {
                                item.setPinyin(tag.toUpperCase().trim());
                                // 不是数字
                                break;
                            }
                        }
                    }
                    // Uses the natural ordering of SchoolItemInfo; refreshList walks the list in
                    // this order when grouping schools by letter.
                    Collections.sort(schoolList);


                    // The header shows the locating row before locate runs, so the list is visible
                    // while the fix is pending.
                    refreshList(LocateState.LOCATING);
                    locate();
                }

            }
        };
        listResultListener.errorMessage = "学校列表获取失败";
        WhistleHttpApi httpApi = WhistleHttpApi.getInstance();
        httpApi.getSystemConfig(new SchoolListCallback(httpApi, listResultListener));
    }

    /**
     * Clears and rebuilds every section structure, then notifies the adapter. Rows are added in
     * this order: one header row, the nearby schools, then all schools. Titles follow the same
     * order: #place_holder first, then the nearby section when aroundSchools is non-empty, then
     * one title per first letter.
     */
    private void refreshList(LocateState state) {

        sectionData.clear();
        sectionItems.clear();
        sectionTitles.clear();
        sectionIndexMap.clear();
        sectionPositions.clear();
        String stateText = null;
        int drawable = 0;
        View.OnClickListener click = null;
        // Each state sets the header text, an icon and the click action; the drawable stays 0 for
        // LOCATING.
        switch (state) {

            case LOCATING:
                stateText = "定位中...";
                // The row keeps a listener that does nothing, so a tap while locating starts no
                // other attempt.
                click = new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {

                    }
                };
                break;
            case SUCCEED:
            case FAILED:
                // SUCCEED and FAILED share one row, so even a successful fix can be refreshed by
                // tapping it.
                stateText = "点击定位当前位置";
                drawable = R.drawable.icon_start_locate;
                click = new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        locate();
                    }
                };
                break;
            case REJECT:
                stateText = "点击开启定位服务";
                drawable = R.drawable.icon_allow_locate;
                click = new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        // Asks for the permission again; on never-ask the handler opens the
                        // settings dialog and locating restarts in onResume.
                        locate();
                    }
                };
                break;
        }
        // Header row map; its itemType 1 sets it apart from school rows, which carry none.
        Map<String, Object> map = new HashMap<>();
        map.put(stateKeys[0], stateText);
        map.put(stateKeys[1], click);
        map.put(stateKeys[2], drawable);
        map.put("itemType", 1);
        sectionData.add(map);
        // The placeholder title gives the header row its own one-item section, so the next section
        // starts at position 1.
        sectionTitles.add("#place_holder");
        List<String> placeholder = new ArrayList<>();
        placeholder.add("#place_holder");
        sectionItems.put("#place_holder", placeholder);
        // One nearby-section entry is counted for each nearby school, so that section's size
        // equals aroundSchools.size().
        for(int i = 0; i < aroundSchools.size(); i++) {
            GetSchoolListResultBean.SchoolItemInfo info = schoolList.get(i);
            String pinyin = info.getPinyin();
            if(null == pinyin) {
                pinyin = "#";
            }
            if (sectionTitles.contains("附近的大学")) {
                sectionItems.get("附近的大学").add(pinyin);
            } else {
                List<String> nameList = new ArrayList<>();
                nameList.add(pinyin);
                sectionTitles.add("附近的大学");
                sectionItems.put("附近的大学", nameList);
            }
        }
        // Nearby rows get no highlight keyword and use the same click action as the letter rows.
        List<Map<String, Object>> data = buildSchoolItems(aroundSchools, null);
        sectionData.addAll(data);
        // 按首字母分组
        for (int i = 0; i < schoolList.size(); i++) {
            GetSchoolListResultBean.SchoolItemInfo info = schoolList.get(i);
            String pinyin = info.getPinyin();
            // 取字母
            String tag = pinyin.substring(0, 1);
            // Only schools whose first pinyin character passes this pattern add to a section
            // count; rows for all schools are still built below.
            if (tag.matches("^[a-z,A-Z].*$")) {
                if (sectionTitles.contains(tag)) {
                    sectionItems.get(tag).add(pinyin);
                } else {
                    sectionTitles.add(tag);
                    List<String> nameList = new ArrayList<>();
                    nameList.add(pinyin);
                    sectionItems.put(tag, nameList);
                }
            }
        }
        // A running sum of section sizes gives each title's start; for example, sizes 1, 2 and 3
        // give starts 0, 1 and 3.
        int section = 0;
        for (int i = 0; i < sectionTitles.size(); i++) {
            sectionIndexMap.put(sectionTitles.get(i), section);
            sectionPositions.add(section);
            section += sectionItems.get(sectionTitles.get(i)).size();
        }
        data = buildSchoolItems(schoolList, null);
        sectionData.addAll(data);
        schoolAdapter.notifyDataSetChanged();
    }

    /**
     * Checks run in order. With no network the header shows FAILED at once; with the fine-location
     * permission it locates; otherwise it asks for the permission. Denial shows REJECT. Never-ask
     * also shows REJECT, opens the settings dialog and sets locateOnResume so that onResume
     * retries once the user returns.
     */
    void locate() {
            if(!WhistleUtils.checkNetworkWithToast(this)) {
                refreshList(LocateState.FAILED);
            } else if (PermissionUtils.hasPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION})) {
                startAmapLocation();
            }
            else {
                requestPermission(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new PermissionActivity.PermissionHandler(false) {
                    @Override
                    public void onGranted() {
                        StatisticsUtils.onCountEvent(SelectSchoolActivity.this, "071");
                        startAmapLocation();
                    }

                    @Override
                    public void onDenied(Context context, List<String> deniedPermissions) {
                        super.onDenied(context, deniedPermissions);
                        StatisticsUtils.onCountEvent(SelectSchoolActivity.this, "070");
                        refreshList(LocateState.REJECT);
                    }

                    @Override
                    public boolean onNeverAsk(List<String> permissions) {
                        StatisticsUtils.onCountEvent(SelectSchoolActivity.this, "070");
                        refreshList(LocateState.REJECT);
                        locateOnResume = true;
                        PermissionUtils.buildSettingsDialog(SelectSchoolActivity.this, permissions).show();
                        return true;
                    }
                });
            }
    }

    /**
     * Creates a new one-shot client on every call; the listener stops it on the first callback,
     * whatever the outcome.
     */
    private void startAmapLocation() {
        AMapLocationClient mLocationClient = new AMapLocationClient(getApplicationContext());
        mLocationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                mLocationClient.stopLocation();
                // Error code 0 is the location library's success case; any other code shows the
                // no-school toast and the FAILED row.
                if (aMapLocation.getErrorCode() == 0) {
                    double longitude = aMapLocation.getLongitude();
                    double latitude = aMapLocation.getLatitude();
                    AppLogger.debug("SchoolListActivity",
                            "on locate result --> longitude = " + longitude + ", latitude = " + latitude + "; errorInfo-->" + aMapLocation.getErrorInfo());
                    aroundSchools.clear();
                    for (GetSchoolListResultBean.SchoolItemInfo item : schoolList) {
                        // isAround decides for each school whether it counts as nearby for this
                        // fix.
                        if (item.isAround(longitude, latitude)) {
                            aroundSchools.add(item);
                        }
                    }
                    // Finding no nearby school still ends in SUCCEED, so the header offers another
                    // attempt.
                    if (aroundSchools.isEmpty()) {
                        showToast(R.string.locate_no_school_around);
                    } else {
                        // Sorts ascending by getDistance, nearest first; equal distances compare
                        // as 0.
                        Collections.sort(aroundSchools, new Comparator() {
                            @Override
                            public int compare(Object lhs, Object rhs) {
                                return ((GetSchoolListResultBean.SchoolItemInfo) lhs).getDistance() > ((GetSchoolListResultBean.SchoolItemInfo) rhs).getDistance() ? 1 : ((GetSchoolListResultBean.SchoolItemInfo) lhs).getDistance() < ((GetSchoolListResultBean.SchoolItemInfo) rhs).getDistance() ? -1 : 0;
                            }
                        });
                    }
                    refreshList(LocateState.SUCCEED);
                } else {
                    showToast(R.string.locate_no_school_around);
                    refreshList(SelectSchoolActivity.LocateState.FAILED);
                }
            }
        });
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        option.setNeedAddress(false);
        // A single fix is requested, and mock locations are disabled.
        option.setOnceLocation(true);
        option.setWifiActiveScan(true);
        option.setMockEnable(false);
        option.setInterval(5000);
        mLocationClient.setLocationOption(option);
        mLocationClient.startLocation();
        // The header shows the locating row once the request has been started.
        refreshList(LocateState.LOCATING);
    }

    /**
     * Turns schools into row maps for both adapters. A null keyword shows plain names; otherwise
     * the name is highlighted for the keyword. The letter flag is always false, and each row's
     * click fetches that school's cloud config by its domain.
     */
    List<Map<String, Object>> buildSchoolItems(final List<GetSchoolListResultBean.SchoolItemInfo> items, String keyword) {
        List<Map<String, Object>> data = new ArrayList<>();
        for(int i = 0; i < items.size(); i++) {
            final GetSchoolListResultBean.SchoolItemInfo info = items.get(i);
            Map<String, Object> map = new HashMap<>();
            if (null == keyword) {
                map.put(itemKeys[0], info.getName());
            } else {
                map.put(itemKeys[0], DisplayUtils.highlightText(this, info.getName(), keyword));
            }
            map.put(itemKeys[1], false);
            map.put(itemKeys[2], new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setLoadingViewState(1);
                    DefaultResponseListener cloudConfigListener = new DefaultResponseListener(SelectSchoolActivity.this.actLoadingView) {
                        @Override
                        public void onSuccess(HttpResponse2 response) {
                            super.onSuccess(response);
                            GetSchoolCloudConfigResultBean getSchoolCloudConfigResult = (GetSchoolCloudConfigResultBean) ((DataObject) response.data).getData();

                            // An empty config list keeps the screen open with a toast, and the
                            // result stays cancelled.
                            if (getSchoolCloudConfigResult.getItems().size() <= 0) {
                                com.prirarix.baselib.widget.ToastUtils.makeText("获取配置失败，请重试！", Toast.LENGTH_SHORT).show();
                            } else {
                                // 这里就保存，然后使用了
                                CloudConfig cfg = (CloudConfig) getSchoolCloudConfigResult.getItems().get(0);
                                // Only the first config item is used, and it is saved through the
                                // application before the result is set.
                                SelectSchoolActivity.this.application.setCloudConfig(cfg);
                                SelectSchoolActivity.this.application.saveConfig(true);
                                SelectSchoolActivity.this.setResult(RESULT_OK);
                                SelectSchoolActivity.this.finish();
                                // When opened from login, the finish returns control to the
                                // caller; otherwise a new LoginActivity is started with
                                // from_select_school set.
                                if(!fromLogin) {
                                    Intent intent = new Intent(SelectSchoolActivity.this, LoginActivity.class);
                                    intent.putExtra("from_select_school", true);
                                    startActivity(intent);
                                }
                            }
                        }
                    };
                    cloudConfigListener.errorMessage = "获取配置失败，请重试！";
                    cloudConfigListener.hideLoadingOnError = true;
                    WhistleHttpApi.getInstance().getSchoolCloudConfig(info.getDomain(), cloudConfigListener);
                }
            });
            data.add(map);
        }
        return data;
    }

    /**
     * Only swaps panel visibility; the search text and results are left as they are.
     */
    void hideSearchResults() {
        inSearch = false;
        searchPanel.setVisibility(View.INVISIBLE);
        listPanel.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // While searching, back clears the query, which empties the results through the text
        // watcher, and closes the panel instead of leaving the screen.
        if (inSearch) {
            searchInput.setText("");
            hideSearchResults();
        } else {
            WhistleUtils.resetIfLastActivity(this);
            finish();
        }
    }

    @Override
    protected void showEnterAnimation() {
    }

    @Override
    protected void showExitAnimation() {
        // When opened from login the screen slides out downward; otherwise it fades.
        if(fromLogin) {
            overridePendingTransition(0, R.anim.act_bottom_out);
        } else {
            overridePendingTransition(R.anim.act_alpha_in, R.anim.act_alpha_out);
        }
    }
}
