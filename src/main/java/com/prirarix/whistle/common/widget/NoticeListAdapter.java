package com.prirarix.whistle.common.widget;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prirarix.whistle.R;
import com.prirarix.whistle.common.entity.NoticeBean;
import com.prirarix.whistle.common.utils.DateFormatUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.module.notice.view.NoticeDetailActivity;

import java.util.List;

/**
 * Rows of notices, each with its title, send time and an unread mark; a tap opens the notice.
 */
public class NoticeListAdapter extends RecyclerView.Adapter<NoticeListAdapter.NoticeHolder> {

    private final Context context;
    private final List<NoticeBean> notices;

    public NoticeListAdapter(Context context, List<NoticeBean> notices) {
        this.context = context;
        this.notices = notices;
    }

    @Override
    public NoticeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new NoticeHolder(LayoutInflater.from(context).inflate(R.layout.item_notice_list, parent, false));
    }

    @Override
    public void onBindViewHolder(NoticeHolder holder, int position) {
        final NoticeBean notice = notices.get(position);
        holder.titleText.setText(notice.getTitle());
        holder.timeText.setText(DateFormatUtils.formatTime(notice.getSend_time()));
        holder.unreadView.setVisibility(notice.isRead() ? View.GONE : View.VISIBLE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, NoticeDetailActivity.class);
                intent.putExtra("message", WhistleUtils.gson.toJson(notice));
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return notices.size();
    }

    static final class NoticeHolder extends RecyclerView.ViewHolder {
        final TextView titleText;
        final TextView timeText;
        final View unreadView;

        NoticeHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.tv_notice_title);
            timeText = (TextView) itemView.findViewById(R.id.tv_notice_time);
            unreadView = itemView.findViewById(R.id.v_notice_unread);
        }
    }
}
