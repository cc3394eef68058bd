/*
 * Binds each AppBean to a list row: a rank badge, the name, a popularity or date line, a category
 * label, an icon and a collect toggle. Each bind reads sortType, dateFormat, context, appManager
 * and activity straight from the owning AppCenterListFragment, so rows follow the fragment's state
 * at the moment they are bound. The collect button uses an AppCollectClickListener subclass that
 * shows the activity's loading view during the call and reports the outcome in a toast.
 */
package com.prirarix.whistle.module.appcenter.view;

import android.content.Context;
import android.support.annotation.StringRes;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.entity.AppBean;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.listener.AppCollectClickListener;
import com.prirarix.whistle.common.utils.Constants;
import com.prirarix.whistle.common.utils.DisplayUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.utils.adapter.ItemViewHolder;
import com.prirarix.whistle.common.utils.adapter.base.BaseRecyclerAdapter;

import java.util.List;

final class AppItemAdapter extends BaseRecyclerAdapter {
    final AppCenterListFragment fragment;
    final int[] iconIds;

    AppItemAdapter(AppCenterListFragment fragment, Context context, int layoutId, List datas, int[] ids) {
        super(context, layoutId, datas);
        this.fragment = fragment;
        iconIds = ids;
    }

    @Override
    protected final void convert(ItemViewHolder holder, Object item, int pos) {
        final AppBean appBean = (AppBean) item;
        // Positions 0 to 2 show image badges from iconIds, so the array needs at least three
        // entries.
        if (pos < 3) {
            holder.setVisible(R.id.iv_top, true);
            ((ImageView) holder.getView(R.id.iv_top)).setImageResource(this.iconIds[pos]);
            holder.setVisible(R.id.tv_top, false);
        } else {
            // Later rows show the 1-based rank as text, in dp (unit 1 is
            // TypedValue.COMPLEX_UNIT_DIP). For example, position 98 shows "99" at 16 and position
            // 99 shows "100" at 12, which leaves room for three digits.
            holder.setVisible(R.id.iv_top, false);
            holder.setVisible(R.id.tv_top, true);
            holder.setText(R.id.tv_top, "" + (pos + 1));
            ((TextView) holder.getView(R.id.tv_top)).setTextSize(1, pos > 98? 12:16);
        }
        holder.setText(R.id.app_name, appBean.getApp_name());
        String describe;
        // cs_mtime is multiplied by 1000 to give the milliseconds that SimpleDateFormat expects
        // for a number.
        if(fragment.sortType.equals("popularity"))
            describe = "人气 " + appBean.getAppPopularity();
        else
            describe = fragment.dateFormat.format(appBean.getCs_mtime() * 1000L);
        holder.setText(R.id.app_describe, describe);

        String categoryName;
        // Categories without an entry in Constants.categoryNames are labelled "其它".
        if(Constants.categoryNames.containsKey(appBean.getCategory()))
            categoryName = Constants.categoryNames.get(appBean.getCategory());
        else
            categoryName = "其它";
        holder.setText(R.id.app_category, categoryName);
        holder.setImageUrl(R.id.app_icon, appBean.getIcon());
        // The new-app marker is updated only when the list is sorted by time.
        if(fragment.sortType.equals("time")) {
            holder.setVisible(R.id.app_new_tip_bg, appBean.isNewApp());
        }
        holder.setSelected(R.id.app_add_icon, appBean.isCollection());
        holder.setOnClickListener(R.id.container, WhistleUtils.createAppDetailClickListener(fragment.context, appBean));
        holder.setOnClickListener(R.id.app_add_icon, new AppCollectClickListener(appBean, fragment.context, fragment.appManager) {
            @Override
            public void showLoadingDialog() {
                // The loading view is shown only when the network check passes.
                if (WhistleUtils.checkNetworkWithToast(fragment.context)) {
                    fragment.activity.setLoadingViewState(1);
                }
            }
            @Override
            public void updateCollectionState() {
                // After the base class updates the state, the button's selected look follows the
                // bean, and the toast reports either an add or a removal.
                super.updateCollectionState();
                clickedView.setSelected(appBean.isCollection());

                @StringRes int messageIds = appBean.isCollection() ? R.string.add_succeed : R.string.cancel_succeed;
                ToastUtils.makeText(fragment.context, messageIds, Toast.LENGTH_SHORT).show();

                fragment.activity.dismissLoadingView();
            }

            @Override
            public void onCollectFailed(DataObject<Object> resultObj) {
                super.onCollectFailed(resultObj);
                // Status 60082 opens the app-disable confirmation; any other failure shows the
                // server message.
                if (resultObj.getStatus() == 60082) {
                    DisplayUtils.confirmAppDisable(fragment.context, appBean.getApp_id(), null);
                } else {
                    ToastUtils.makeText(resultObj.getMsg(), Toast.LENGTH_SHORT).show();
                }
                fragment.activity.dismissLoadingView();
            }
        });
    }
}
