/*
 * Lists score records in a paged list, either income from tasks or payments for gifts, chosen by
 * isIncome. loadRecords requests the next page using the current item count as its offset. It
 * turns each record into a map keyed by itemKeys and appends it to items, which MultiLayoutAdapter
 * binds to the views in itemViewIds. The hasMore flag, set from each response, decides whether
 * reaching the end of the list loads again or shows the no-more footer. The host must be
 * MyScoreActivity, and createContentView builds items and the adapter before the first load so
 * both exist when a response arrives.
 */
package com.prirarix.whistle.module.gift;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.baselib.widget.WhistleLoadingView;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.BaseFragment;
import com.prirarix.whistle.common.entity.ReceiveGiftList;
import com.prirarix.whistle.common.entity.ScoreList;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.HttpCallback;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.utils.DateFormatUtils;
import com.prirarix.baselib.util.UiUtils;
import com.prirarix.whistle.common.utils.ListUtils;
import com.prirarix.whistle.common.utils.ListViewFactory;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.widget.FanrRefreshListView;
import com.prirarix.whistle.common.widget.MultiLayoutAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ScoreListFragment extends BaseFragment {
    private FanrRefreshListView listView;
    private List<Map<String, Object>> items;
    private MultiLayoutAdapter adapter;

    /**
     * A page holding exactly this many records means another may follow; 45 records keep loading
     * on, 30 end it.
     */
    private final int pageSize = 45;
    private boolean isIncome = false;
    /**
     * False until a response sets it, so load-more before the first page arrives only shows the
     * footer.
     */
    private Boolean hasMore = false;
    /**
     * Paired by index with itemViewIds; both the amount text and the Boolean sign go to the
     * task_in_out view, and the view binder below handles the Boolean.
     */
    private String[] itemKeys = {"task_name", "task_time", "in_out_text", "in_out"};
    private int[] itemViewIds = {R.id.task_name, R.id.task_time, R.id.task_in_out, R.id.task_in_out};
    private MyScoreActivity activity;

    /**
     * The framework needs a public no-argument constructor to re-create a fragment; that path
     * leaves isIncome false.
     */
    public ScoreListFragment() {}

    public ScoreListFragment(boolean isIncome) {
        this.isIncome = isIncome;
    }

    @Override
    public final void onAttach(Activity context) {
        super.onAttach(context);
        // The cast throws ClassCastException for any other host activity.
        activity = (MyScoreActivity) context;
    }

    @Override
    public final View createContentView(LayoutInflater inflater, ViewGroup container) {
        listView = ListViewFactory.createRefreshListView(activity);
        Map<Integer, String[]> keyMap = new HashMap<>();
        keyMap.put(R.layout.item_list_score, itemKeys);
        Map<Integer, int[]> idMap = new HashMap<>();
        idMap.put(R.layout.item_list_score, itemViewIds);
        items = new ArrayList<>();
        adapter = new MultiLayoutAdapter(activity, items, new int[] { R.layout.item_list_score }, keyMap, idMap, 0, 0);
        adapter.viewBinder = new MultiLayoutAdapter.ViewBinder() {
            @SuppressWarnings("deprecation")
            @Override
            public final boolean setViewValue(View view, Object data, Object textRepresentation) {
                // Handles only the Boolean value on the amount view: income gets the first colour
                // and a coin icon on the left, payment gets the other colour and no icon;
                // returning true marks the value as handled, and anything else returns false.
                if (view.getId() == R.id.task_in_out && data instanceof Boolean) {
                    boolean isIn = (Boolean) data;
                    TextView num = (TextView) view;
                    num.setTextColor(isIn ? getResources().getColorStateList(R.color.text_color_ffb80c) : getResources().getColorStateList(R.color.text_color_88));
                    if (isIn) {
                        Drawable drawableleft = getResources().getDrawable( R.drawable.gold_coins);
                        // setCompoundDrawables draws with the drawable's own bounds, so they must
                        // be set first.
                        drawableleft.setBounds(0, 0, drawableleft.getMinimumWidth(), drawableleft.getMinimumHeight());
                        num.setCompoundDrawables(drawableleft, null, null, null);
                    } else {
                        num.setCompoundDrawables(null, null, null, null);
                    }
                    return true;
                }
                return false;
            }
        };

        // Runs before setAdapter; the response arrives later through the callback, which notifies
        // the adapter.
        loadRecords();

        listView.setAdapter(adapter);
        listView.setLoadMoreListener(new FanrRefreshListView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                // After a short last page, reaching the end only shows the no-more footer.
                if (hasMore) {
                    loadRecords();
                } else {
                    listView.setNoMore(FanrRefreshListView.NoMoreHandler.NO_MORE_LOAD_SHOW_FOOTER_VIEW);
                }
            }
        });
        loadingView.listener = new WhistleLoadingView.ActionListener() {
            @Override
            public void onEmptyClick(View v) {}

            @Override
            public void onRetryClick() {
                // Clearing items makes the retried request start again at offset 0 instead of
                // appending to the rows already shown.
                if (!WhistleUtils.isNetworkAvailable(activity)) {
                    ToastUtils.show(activity, R.string.network_Unavailable);
                } else {
                    items.clear();
                    loadRecords();
                }
            }
        };

        return listView;
    }

    private void loadRecords() {
        // Without a network no request is sent: an empty list gets the loading view's failure
        // state, while a filled list keeps its rows, shows a toast and ends the load-more.
        if (!WhistleUtils.isNetworkAvailable(activity)) {
            if (ListUtils.isEmpty(items)) {
                loadingView.setState(4);
            } else {
                ToastUtils.show(activity, R.string.network_Unavailable);
                listView.loadMoreComplete();
            }
            return;
        }

        // loadingView.hide() at the top of each callback undoes this on every response.
        loadingView.setState(1);

        if (isIncome) {
            // Income is requested with an empty type argument and payments below with "out"; the
            // offset is the number of rows already listed.
            WhistleHttpApi.getInstance().getScoreList("", items.size(), new HttpCallback() {
                @Override
                public final void onResponse(HttpResponse2 httpResponse2) {
                    loadingView.hide();

                    DataObject data = (DataObject) httpResponse2.data;
                    if (data.isOk()) {
                        List<ScoreList.TaskListBean> records = ((ScoreList) data.getData()).getTask_list();

                        // The empty state shows only when both this page and the list are empty;
                        // an empty later page goes to the else branch, adds nothing and sets
                        // hasMore to false.
                        if (ListUtils.isEmpty(records) && ListUtils.isEmpty(items)) {
                            hasMore = false;
                            loadingView.setEmptyIcon(R.drawable.icon_app_or_file_empty);
                            loadingView.setEmptyTitle(R.string.do_not_have_any_income);
                            loadingView.setState(0);
                        } else {
                            hasMore = records.size() == pageSize;
                            if (items.size() > 0) {
                                // Only the final row carries a padding of 0, so the old last row
                                // is switched to 16dp first; with 45 rows and 10 new ones, row 44
                                // becomes 16dp and new row 54 gets 0.
                                items.get(items.size()-1).put("divider_padding", UiUtils.dpToPx(activity, 16.0F));
                            }
                            for (ScoreList.TaskListBean gift : records) {
                                Map item = new HashMap<>();
                                // The task type arrives as a number in text and is mapped to a
                                // display name through TaskType.
                                item.put(itemKeys[0], TaskType.getTaskName(Integer.valueOf(gift.getTask_type())));
                                // Create time is in seconds; the long literal makes the product a
                                // long, so 2,000,000,000 seconds becomes 2,000,000,000,000 ms
                                // without int overflow.
                                item.put(itemKeys[1], DateFormatUtils.formatTime(gift.getCreate_time() * 1000L));
                                item.put(itemKeys[2], "+" + gift.getScore());
                                item.put(itemKeys[3], true);
                                // The last record is found by identity against the page's final
                                // element.
                                item.put("divider_padding", records.get(records.size()-1) == gift ? 0 : UiUtils.dpToPx(activity, 16.0F));
                                items.add(item);
                            }
                            adapter.notifyDataSetChanged();
                        }

                        // Either re-arms load-more or shows the footer, also after the empty
                        // state.
                        if (hasMore) {
                            listView.loadMoreComplete();
                        } else {
                            listView.setNoMore(FanrRefreshListView.NoMoreHandler.NO_MORE_LOAD_SHOW_FOOTER_VIEW);
                        }
                    } else {
                        MyScoreActivity hostActivity = activity;
                        ToastUtils.show("");
                        // An unsuccessful response adds nothing; a filled list only ends its
                        // load-more so it can be tried again.
                        if (!ListUtils.isEmpty(items)) {
                            listView.loadMoreComplete();
                        }
                    }
                }
            });
        } else {
            WhistleHttpApi.getInstance().getScoreList("out", items.size(), new HttpCallback() {
                @Override
                public final void onResponse(HttpResponse2 httpResponse2) {
                    loadingView.hide();

                    DataObject data = (DataObject) httpResponse2.data;
                    if (data.isOk()) {
                        List<ReceiveGiftList.ReceiveGiftBean> receiveGiftBeans = ((ScoreList) data.getData()).getSend_list();

                        if (ListUtils.isEmpty(receiveGiftBeans) && ListUtils.isEmpty(items)) {
                            hasMore = false;
                            loadingView.setEmptyIcon(R.drawable.icon_app_or_file_empty);
                            loadingView.setEmptyTitle(R.string.do_not_have_any_payment);
                            loadingView.setState(0);
                        } else {
                            // Same paging and divider rules as the income branch, applied to
                            // sent-gift records.
                            hasMore = receiveGiftBeans.size() == pageSize;
                            if (items.size() > 0) {
                                items.get(items.size()-1).put("divider_padding", UiUtils.dpToPx(activity, 16.0F));
                            }
                            for (ReceiveGiftList.ReceiveGiftBean gift : receiveGiftBeans) {
                                Map item = new HashMap<>();
                                item.put(itemKeys[0], "" + gift.getName() + ")");
                                item.put(itemKeys[1], DateFormatUtils.formatTime(gift.getCreate_time() * 1000L));
                                // Amounts get a minus sign and are flagged false, so the binder
                                // shows them without the coin icon.
                                item.put(itemKeys[2], "-" + gift.getPrice());
                                item.put(itemKeys[3], false);
                                item.put("divider_padding", receiveGiftBeans.get(receiveGiftBeans.size()-1) == gift ? 0 : UiUtils.dpToPx(activity, 16.0F));
                                items.add(item);
                            }
                            adapter.notifyDataSetChanged();
                        }

                        if (hasMore) {
                            listView.loadMoreComplete();
                        } else {
                            listView.setNoMore(FanrRefreshListView.NoMoreHandler.NO_MORE_LOAD_SHOW_FOOTER_VIEW);
                        }
                    } else {
                        MyScoreActivity hostActivity = activity;
                        ToastUtils.show("");
                        if (!ListUtils.isEmpty(items)) {
                            listView.loadMoreComplete();
                        }
                    }
                }
            });
        }
    }

    /**
     * Maps numeric task types to display names; getTaskName scans values() in declaration order
     * and returns the first match.
     */
    enum TaskType {
        LOGIN(1, ""),
        OPENAPP(2, "\u6bcf\u65e5\u4f7f\u7528\u8f7b\u5e94\u7528"),
        CHAT(3, "");

        int type;
        String taskName;

        TaskType(int type, String taskName) {
            this.type = type;
            this.taskName = taskName;
        }

        static String getTaskName(int type) {
            for (TaskType taskType : values()) {
                if (taskType.type == type) return taskType.taskName;
            }
            // Types not declared above, such as 4, fall through to this default.
            return "";
        }
    }
}
