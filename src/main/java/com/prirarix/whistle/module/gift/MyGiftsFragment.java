/*
 * Shows one paged list of the user's gifts, either received or sent, chosen by the received flag
 * given at construction. createContentView builds the list view and a MultiLayoutAdapter over the
 * shared gifts list of row maps, starts the first load, and wires load-more to loadGifts and retry
 * to refresh. loadGifts requests 45 rows starting at the current list size, turns each bean into a
 * row map, and sets hasMore from whether the page was full. A broadcast receiver, registered in
 * createContentView and unregistered in onDestroy, marks a received row as read when its id is
 * broadcast.
 */
package com.prirarix.whistle.module.gift;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.baselib.widget.WhistleLoadingView;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.BaseFragment;
import com.prirarix.whistle.common.entity.ReceiveGiftList;
import com.prirarix.whistle.common.entity.SendGiftList;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.HttpCallback;
import com.prirarix.whistle.common.http.HttpDispatcher;
import com.prirarix.whistle.common.http.HttpRequest;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.ReceiveGiftListTypeToken76;
import com.prirarix.whistle.common.http.SendGiftListTypeToken77;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.utils.DateFormatUtils;
import com.prirarix.baselib.util.UiUtils;
import com.prirarix.whistle.common.utils.ListUtils;
import com.prirarix.whistle.common.utils.ListViewFactory;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.widget.FanrRefreshListView;
import com.prirarix.whistle.common.widget.MultiLayoutAdapter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MyGiftsFragment extends BaseFragment {
    private MultiLayoutAdapter adapter;
    MyGiftsActivity activity;
    /**
     * Row maps backing the adapter. The adapter is given this same list object, so it is cleared
     * and appended in place and never replaced, and notifyDataSetChanged follows each change.
     * Besides the bound keys, each row carries its bean under "bean" and a "divider_padding"
     * value.
     */
    private List<Map<String, Object>> gifts;
    private FanrRefreshListView listView;
    /**
     * Page size for both requests. The callbacks compare against the literal 45 and the params
     * send the string "45", so all three must change together.
     */
    private final int pageSize = 45;
    /**
     * Chooses the received-gifts request when true and the sent-gifts request otherwise; the
     * no-argument constructor leaves it false.
     */
    boolean received = false;
    /**
     * True only when the last page came back full, since a shorter page means the server has
     * nothing after it.
     */
    private boolean hasMore = false;
    /**
     * The code writes row values by index, such as keys[5] for the read flag that drives
     * icon_gift_new, so reordering this array changes which value each index writes. It is
     * registered with viewIds for the same row layout.
     */
    private String[] keys = {"icon", "name", "user", "time", "item_click", "is_new"};
    private int[] viewIds = {R.id.icon_gift, R.id.gift_name, R.id.gift_user, R.id.gift_time, R.id.container, R.id.icon_gift_new};
    BroadcastReceiver giftReadReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Marks as read the row whose bean has the broadcast recv_gift_id. An empty or missing
            // id is ignored. Each row's bean is cast to ReceiveGiftBean, the type both request
            // callbacks store.
            if ("com.prirarix.whistle.action_receive_new_gift_read".equals(intent.getAction())) {
                String data = intent.getStringExtra("data");
                if (!TextUtils.isEmpty(data)) {
                    for (Map<String, Object> gift : MyGiftsFragment.this.gifts) {
                        if (((ReceiveGiftList.ReceiveGiftBean) gift.get("bean")).getRecv_gift_id().equals(data)) {
                            // Setting is_new to true hides the new-gift badge through the view
                            // binder.
                            gift.put(MyGiftsFragment.this.keys[5], true);
                            MyGiftsFragment.this.adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    };

    /**
     * Takes the list kind. The no-argument constructor below keeps the sent-gifts default.
     */
    public MyGiftsFragment(boolean received) {
        this.received = received;
    }

    public MyGiftsFragment() {
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stores the host as MyGiftsActivity; attaching to any other activity type throws
        // ClassCastException here.
        this.activity = (MyGiftsActivity) activity;
    }

    @Override
    public final View createContentView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        // The list view is built for the activity stored in onAttach, so onAttach must have run
        // before this.
        this.listView = ListViewFactory.createRefreshListView((Activity) this.activity);
        HashMap hashMap = new HashMap();
        hashMap.put(Integer.valueOf(R.layout.item_list_receive_sent_gifts), this.keys);
        HashMap hashMap2 = new HashMap();
        hashMap2.put(Integer.valueOf(R.layout.item_list_receive_sent_gifts), this.viewIds);
        this.gifts = new ArrayList();
        // One row layout is registered, with keys and viewIds both mapped to it.
        this.adapter = new MultiLayoutAdapter((Context) this.activity, this.gifts, new int[]{R.layout.item_list_receive_sent_gifts}, (Map<Integer, String[]>) hashMap, (Map<Integer, int[]>) hashMap2, 0, 0);
        this.adapter.viewBinder = new MultiLayoutAdapter.ViewBinder() {
            @Override
            public final boolean setViewValue(View view, Object value, Object item) {
                // Only the badge is bound by hand. A true value, meaning read, sets it GONE (8),
                // false sets it VISIBLE (0), and returning false leaves every other view to the
                // adapter's default binding.
                if (view.getId() == R.id.icon_gift_new) {
                    view.setVisibility(((Boolean) value).booleanValue() ? 8 : 0);
                    return true;
                }
                return false;
            }
        };
        // The first page is requested before the adapter is attached; its rows arrive later
        // through the callback.
        loadGifts();
        this.listView.setAdapter(this.adapter);
        this.listView.setLoadMoreListener(new FanrRefreshListView.LoadMoreListener() {
            @Override
            public final void onLoadMore() {
                // Load-more sends a request only while hasMore is true; otherwise it just puts the
                // list into its no-more state.
                if (MyGiftsFragment.this.hasMore) {
                    MyGiftsFragment.this.loadGifts();
                } else {
                    MyGiftsFragment.this.listView.setNoMore(FanrRefreshListView.NoMoreHandler.NO_MORE_LOAD_SHOW_FOOTER_VIEW);
                }
            }
        });
        // Registered here and unregistered in onDestroy, so the receiver works from view creation
        // until the fragment is destroyed.
        BroadcastUtils.registerReceiver(this.giftReadReceiver, "com.prirarix.whistle.action_receive_new_gift_read");
        this.loadingView.listener = new WhistleLoadingView.ActionListener() {
            @Override
            public final void onRetryClick() {
                // Retry goes through refresh with showMsg true, so retrying without network shows
                // a toast and keeps the current rows.
                MyGiftsFragment.this.refresh(true);
            }

            @Override
            public final void onEmptyClick(View view) {
            }
        };
        return this.listView;
    }

    /**
     * Reloads from the first page. Without network it leaves the rows as they are and only shows a
     * toast when showMsg is set. With network it clears the rows so the next request's offset is
     * 0, and the list shows empty while that page loads.
     */
    public final void refresh(boolean showMsg) {
        if (!WhistleUtils.isNetworkAvailable((Context) this.activity)) {
            if (showMsg) {
                ToastUtils.show((Context) this.activity, (int) R.string.network_Unavailable);
            }
            return;
        }
        this.gifts.clear();
        this.adapter.notifyDataSetChanged();
        loadGifts();
    }

    /**
     * Requests the next page at offset gifts.size(); for example, after one full page the next
     * call asks for offset 45. Only one of the two requests is sent, chosen by received, and each
     * has its own callback that appends to the same gifts list.
     */
    private void loadGifts() {
        HttpCallback callback;
        HashMap<String, String> params;
        String str;
        WhistleHttpApi api;
        Type type;
        if (!WhistleUtils.isNetworkAvailable((Context) this.activity)) {
            // Without network, an empty list puts the loading view in state 4. A list that already
            // has rows keeps them, shows a toast and ends the pending load-more.
            if (ListUtils.isEmpty(this.gifts)) {
                this.loadingView.setState(4);
            } else {
                ToastUtils.show((Context) this.activity, (int) R.string.network_Unavailable);
                this.listView.loadMoreComplete();
            }
        } else {
            // Every request, load-more included, puts the loading view in state 1; each callback
            // hides it before anything else.
            this.loadingView.setState(1);
            if (this.received) {
                api = WhistleHttpApi.getInstance();
                str = "m=gift&a=getUserRecvGift";
                type = new ReceiveGiftListTypeToken76().getType();
                params = new HashMap<>();
                int mSize = this.gifts.size();
                params.put("offset", String.valueOf(mSize));
                params.put("limit", "45");
                callback = new HttpCallback() {
                    @Override
                    public final void onResponse(HttpResponse2 response) {
                        MyGiftsFragment.this.loadingView.hide();
                        DataObject dataObject = (DataObject) response.data;
                        if (dataObject.isOk()) {
                            List<ReceiveGiftList.ReceiveGiftBean> recv_gifts = ((ReceiveGiftList) dataObject.getData()).getRecv_list();
                            // Rows are appended when this page has gifts or earlier rows exist, so
                            // only a first page with no gifts shows the empty state.
                            if (!ListUtils.isEmpty(recv_gifts) || !ListUtils.isEmpty(MyGiftsFragment.this.gifts)) {
                                // A full page of 45 means another page may exist. For example, 45
                                // rows sets hasMore and 30 clears it.
                                MyGiftsFragment.this.hasMore = recv_gifts.size() == 45;
                                // Before this page is appended, the current last row gets the
                                // normal 16dp divider padding, because it will no longer be last.
                                if (MyGiftsFragment.this.gifts.size() > 0) {
                                    ((Map) MyGiftsFragment.this.gifts.get(MyGiftsFragment.this.gifts.size() - 1)).put("divider_padding", Integer.valueOf(UiUtils.dpToPx(MyGiftsFragment.this.activity, 16.0f)));
                                }
                                for (ReceiveGiftList.ReceiveGiftBean bean : recv_gifts) {
                                    Map<String, Object> item = new HashMap<>();
                                    item.put(MyGiftsFragment.this.keys[0], bean.getImage());
                                    item.put(MyGiftsFragment.this.keys[1], bean.getName());
                                    // create_time is multiplied by 1000 before formatting, so the
                                    // server value is treated as seconds and formatted as
                                    // milliseconds.
                                    item.put(MyGiftsFragment.this.keys[3], DateFormatUtils.formatTime(bean.getCreate_time() * 1000L));
                                    // Each row gets its own click listener, built from this
                                    // fragment and the row's bean.
                                    item.put(MyGiftsFragment.this.keys[4], new GiftItemClickListener(MyGiftsFragment.this, bean));
                                    // The received branch stores the server's read flag. The sent
                                    // branch stores true, so a sent row's badge is hidden by the
                                    // binder.
                                    if (MyGiftsFragment.this.received) {
                                        item.put(MyGiftsFragment.this.keys[2], "" + bean.getSu_info().getName());
                                        item.put(MyGiftsFragment.this.keys[5], Boolean.valueOf(bean.isReaded()));
                                    } else {
                                        item.put(MyGiftsFragment.this.keys[2], "" + bean.getSu_info().getName());
                                        item.put(MyGiftsFragment.this.keys[5], true);
                                    }
                                    // The last bean of this page gets padding 0 and every other
                                    // row 16dp, decided by comparing object identity with the
                                    // page's final element. With the step above, only the final
                                    // row of the whole list ends with no padding.
                                    item.put("divider_padding", Integer.valueOf(recv_gifts.get(recv_gifts.size() - 1) == bean ? 0 : UiUtils.dpToPx(MyGiftsFragment.this.activity, 16.0f)));
                                    // The bean stays on the row so the read receiver can match it
                                    // by recv_gift_id.
                                    item.put("bean", bean);
                                    MyGiftsFragment.this.gifts.add(item);
                                }
                                MyGiftsFragment.this.adapter.notifyDataSetChanged();
                            } else {
                                // On an empty first page, hasMore is cleared and the loading view
                                // shows the no-received-gifts title and icon in state 0.
                                MyGiftsFragment.this.hasMore = false;
                                MyGiftsFragment.this.loadingView.setEmptyTitle(R.string.do_not_have_any_received_gifts);
                                MyGiftsFragment.this.loadingView.setEmptyIcon(R.drawable.icon_app_or_file_empty);
                                MyGiftsFragment.this.loadingView.setState(0);
                            }
                            // The load-more ends either way: marked complete while more pages may
                            // exist, otherwise replaced by the no-more footer.
                            if (MyGiftsFragment.this.hasMore) {
                                MyGiftsFragment.this.listView.loadMoreComplete();
                            } else {
                                MyGiftsFragment.this.listView.setNoMore(FanrRefreshListView.NoMoreHandler.NO_MORE_LOAD_SHOW_FOOTER_VIEW);
                            }
                        } else {
                            ToastUtils.show("");
                            // When the status is not ok, load-more is ended only if rows already
                            // exist; with no rows, the loading view was already hidden above.
                            if (!ListUtils.isEmpty(MyGiftsFragment.this.gifts)) {
                                MyGiftsFragment.this.listView.loadMoreComplete();
                            }
                        }
                    }
                };
                HttpDispatcher.dispatch(new HttpResponse2(100055, str, params, callback, type, HttpRequest.HttpMethod.GET));
                return;
            }
            // Sent-gifts request: the same paging and row building as above, but with its own
            // action, type token and empty-state text, and the page is read through getSend_list.
            api = WhistleHttpApi.getInstance();
            str = "m=gift&a=getUserSendGift";
            type = new SendGiftListTypeToken77().getType();
            params = new HashMap<>();
            int mSize2 = this.gifts.size();
            params.put("offset", String.valueOf(mSize2));
            params.put("limit", "45");
            callback = new HttpCallback() {
                @Override
                public final void onResponse(HttpResponse2 response) {
                    MyGiftsFragment.this.loadingView.hide();
                    DataObject dataObject = (DataObject) response.data;
                    if (dataObject.isOk()) {
                        List<ReceiveGiftList.ReceiveGiftBean> send_gifts = ((SendGiftList) dataObject.getData()).getSend_list();
                        // The same append rule as the received callback: only an empty first page
                        // falls through to the empty state.
                        if (!ListUtils.isEmpty(send_gifts) || !ListUtils.isEmpty(MyGiftsFragment.this.gifts)) {
                            MyGiftsFragment.this.hasMore = send_gifts.size() == 45;
                            if (MyGiftsFragment.this.gifts.size() > 0) {
                                ((Map) MyGiftsFragment.this.gifts.get(MyGiftsFragment.this.gifts.size() - 1)).put("divider_padding", Integer.valueOf(UiUtils.dpToPx(MyGiftsFragment.this.activity, 16.0f)));
                            }
                            for (ReceiveGiftList.ReceiveGiftBean bean : send_gifts) {
                                Map<String, Object> item = new HashMap<>();
                                item.put(MyGiftsFragment.this.keys[0], bean.getImage());
                                item.put(MyGiftsFragment.this.keys[1], bean.getName());
                                item.put(MyGiftsFragment.this.keys[3], DateFormatUtils.formatTime(bean.getCreate_time() * 1000L));
                                item.put(MyGiftsFragment.this.keys[4], new GiftItemClickListener(MyGiftsFragment.this, bean));
                                if (MyGiftsFragment.this.received) {
                                    item.put(MyGiftsFragment.this.keys[2], "" + bean.getSu_info().getName());
                                    item.put(MyGiftsFragment.this.keys[5], Boolean.valueOf(bean.isReaded()));
                                } else {
                                    item.put(MyGiftsFragment.this.keys[2], "" + bean.getSu_info().getName());
                                    item.put(MyGiftsFragment.this.keys[5], true);
                                }
                                // The same divider rule: 0 for this page's last row and 16dp for
                                // the others.
                                item.put("divider_padding", Integer.valueOf(send_gifts.get(send_gifts.size() - 1) == bean ? 0 : UiUtils.dpToPx(MyGiftsFragment.this.activity, 16.0f)));
                                item.put("bean", bean);
                                MyGiftsFragment.this.gifts.add(item);
                            }
                            MyGiftsFragment.this.adapter.notifyDataSetChanged();
                        } else {
                            MyGiftsFragment.this.hasMore = false;
                            MyGiftsFragment.this.loadingView.setEmptyTitle(R.string.do_not_have_any_sent_gifts);
                            MyGiftsFragment.this.loadingView.setEmptyIcon(R.drawable.icon_app_or_file_empty);
                            MyGiftsFragment.this.loadingView.setState(0);
                        }
                        if (MyGiftsFragment.this.hasMore) {
                            MyGiftsFragment.this.listView.loadMoreComplete();
                        } else {
                            MyGiftsFragment.this.listView.setNoMore(FanrRefreshListView.NoMoreHandler.NO_MORE_LOAD_SHOW_FOOTER_VIEW);
                        }
                    } else {
                        ToastUtils.show("");
                        if (!ListUtils.isEmpty(MyGiftsFragment.this.gifts)) {
                            MyGiftsFragment.this.listView.loadMoreComplete();
                        }
                    }
                }
            };
            // Both requests are GETs with the same offset and limit params. They differ in request
            // id, action and the type token that parses the response.
            HttpDispatcher.dispatch(new HttpResponse2(100056, str, params, callback, type, HttpRequest.HttpMethod.GET));
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in createContentView so broadcasts stop reaching
        // this fragment.
        BroadcastUtils.unregisterReceiver(this.giftReadReceiver);
    }
}
