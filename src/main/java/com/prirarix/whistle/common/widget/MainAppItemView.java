package com.prirarix.whistle.common.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.prirarix.whistle.R;
import com.prirarix.whistle.module.appcenter.view.MyAppManageActivity;

/**
 * One row of up to four app entries on the main page, the entries being the views of itemIds; a
 * long press on an entry opens the management of the user's apps.
 */
public class MainAppItemView extends LinearLayout {

    /**
     * Ids of the four entry views in view_main_app_item.
     */
    public static final int[] itemIds = { R.id.rl_main_app_1, R.id.rl_main_app_2, R.id.rl_main_app_3,
            R.id.rl_main_app_4 };
    public final Context context;
    /**
     * One listener is shared by all entries. Returning true consumes the long press, so no click
     * follows it.
     */
    public final OnLongClickListener longPressListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            context.startActivity(new Intent(context, MyAppManageActivity.class));
            return true;
        }
    };

    public MainAppItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.view_main_app_item, this, true);
    }
}
