/*
 * Shows one check box per recent receiver held by the application's user data manager, built
 * afresh by syncCheckBoxes, which the constructor also calls. Each box's click handler holds the
 * member beans of its receiver, so a click writes selected flags straight onto those shared beans
 * and then tells onContactsChangedListener.
 */
package com.prirarix.whistle.common.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.entity.BaseBean;
import com.prirarix.whistle.common.entity.ReceiverBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The receivers of the user's last notices, one check box each: checking one selects all its
 * orgs, users and custom groups for the notice being written, unchecking drops them again.
 */
public class RecentContactsView extends LinearLayout {
    /**
     * Optional; when null, a click still changes the selection but notifies no one.
     */
    public OnContactsChangedListener onContactsChangedListener;

    public RecentContactsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        syncCheckBoxes();
    }

    /**
     * Rebuilds the rows from the recent receivers; a row is checked when all its receivers are
     * selected.
     */
    public void syncCheckBoxes() {
        // Old rows go first, so calling this again replaces rather than adds boxes.
        removeAllViews();
        for (ReceiverBean receiver : WhistleApplication.getInstance2().userDataManagerRef.receivers) {
            final List<BaseBean> members = membersOf(receiver);
            // Receivers with no orgs, users or custom groups get no row.
            if (members.isEmpty()) {
                continue;
            }
            List<String> names = new ArrayList<>();
            boolean allSelected = true;
            for (BaseBean member : members) {
                names.add(member.getName());
                // One unselected member leaves the box unchecked: with member A selected and B
                // not, allSelected ends false.
                allSelected &= member.isSelected();
            }
            CheckBox box = new CheckBox(getContext());
            box.setText(TextUtils.join("、", names));
            box.setSingleLine(true);
            box.setEllipsize(TextUtils.TruncateAt.END);
            box.setChecked(allSelected);
            box.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The box has already toggled when onClick runs, so isChecked is the new
                    // state; only members whose flag differs are written.
                    boolean checked = ((CheckBox) v).isChecked();
                    for (BaseBean member : members) {
                        if (member.isSelected() != checked) {
                            member.setSelected(checked);
                        }
                    }
                    if (onContactsChangedListener != null) {
                        onContactsChangedListener.onContactsChanged();
                    }
                }
            });
            addView(box);
        }
    }

    /**
     * Collects orgs, then users, then custom groups into a new list, skipping null groups; the
     * list holds the receiver's own bean references.
     */
    private static List<BaseBean> membersOf(ReceiverBean receiver) {
        List<BaseBean> members = new ArrayList<>();
        if (receiver.getOrg() != null) {
            members.addAll(receiver.getOrg());
        }
        if (receiver.getUser() != null) {
            members.addAll(receiver.getUser());
        }
        if (receiver.getCustom() != null) {
            members.addAll(receiver.getCustom());
        }
        return members;
    }

    /**
     * Hears that a row changed the selection.
     */
    public interface OnContactsChangedListener {
        void onContactsChanged();
    }
}
