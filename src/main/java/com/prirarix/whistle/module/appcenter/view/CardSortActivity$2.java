package com.prirarix.whistle.module.appcenter.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.prirarix.whistle.R;
import com.prirarix.whistle.common.entity.AppBean;
import com.prirarix.whistle.common.utils.recycler.RecyclerViewHolder;
import com.prirarix.whistle.common.utils.recycler.adapter.BaseRecyclerAdapter;

import java.util.List;

final class CardSortActivity$2 extends BaseRecyclerAdapter {
    final CardSortActivity activity;
    CardSortActivity$2(CardSortActivity cardSortActivity, Context context, int i, List list) {
        super(context, i, list);
        activity = cardSortActivity;
    }

    @Override
    protected final void bindItem(final RecyclerViewHolder holder, Object obj, int i) {
        AppBean appBean = (AppBean) obj;
        // Rows can be dragged, but a drag starts only from the handle view.
        holder.draggable = true;
        holder.setImage(R.id.card_icon, appBean.getIcon());
        holder.setText(R.id.card_name, appBean.getApp_name());
        holder.getView(R.id.btn_drag_three).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public final boolean onTouch(View view, MotionEvent motionEvent) {
                // 0 is MotionEvent.ACTION_DOWN. Returning false keeps the touch going to the
                // normal handlers.
                switch (motionEvent.getAction()) {
                    case 0:
                        activity.touchHelper.startDrag(holder);
                        break;
                }
                return false;
            }
        });

    }
}
