/*
 * Handles a tap on the select-all checkbox of a ContactSelectFragment page. If the page's parent
 * node can be checked, only the parent's own flag is set, and children render as checked through
 * their parent. Otherwise each org, user, ad hoc group and label in the loaded tree is set to
 * match the box. Either way the list is redrawn, the fragment's counters are reset to full or
 * zero, and a broadcast tells listeners the selection changed.
 */
package com.prirarix.whistle.module.contact.view;

import android.view.View;
import android.widget.CheckBox;

import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.whistle.common.entity.AuthAdhocBean;
import com.prirarix.whistle.common.entity.AuthLabelBean;
import com.prirarix.whistle.common.entity.OrgInfoBean;
import com.prirarix.whistle.common.entity.OrgUserBean;
import com.prirarix.whistle.common.utils.AppLogger;

/**
 * Reads and writes the fragment's package-visible fields directly, so parentOrg, orgTree,
 * selectionManager, adapter and the four item lists must already be set by createContentView and
 * showList.
 */
final class CheckAllClickListener implements View.OnClickListener {
    final ContactSelectFragment fragment;

    CheckAllClickListener(ContactSelectFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // The CheckBox has already toggled when onClick runs, so this is the new state the user
        // asked for.
        boolean isCheck = ((CheckBox) view).isChecked();
        if (fragment.parentOrg != null && fragment.parentOrg.isCanChecked()) {
            //可选，直接操作父级对象
            fragment.parentOrg.setSelected(isCheck);
            AppLogger.debug(ContactSelectFragment.class.getSimpleName(), "check all selectParent : --- " + fragment.parentOrg.getName() + " --- hashcode :  --- " + fragment.parentOrg.hashCode());
        } else if (fragment.orgTree != null && (fragment.orgTree.getOrg().size() > 0 || fragment.orgTree.getUser().size() > 0
                || fragment.orgTree.getAdhoc().size() > 0 || fragment.orgTree.getLabel().size() > 0)) {
            //父级对象不可选，设置全部内容
            for (OrgInfoBean orgInfo : fragment.orgTree.getOrg()) {
                // An item is only set when the selection manager's view of it differs from the
                // box; with isCheck true, an org already registered as selected is left alone.
                if(fragment.selectionManager.isSelected(orgInfo) != isCheck) {
                    orgInfo.setSelected(isCheck);
                }
            }
            for (OrgUserBean userInfo : fragment.orgTree.getUser()) {
                if (fragment.selectionManager.isSelected(userInfo)!= isCheck) {
                    userInfo.setSelected(isCheck);
                }
            }
            for (AuthAdhocBean authAdhoc : fragment.orgTree.getAdhoc()) {
                if (fragment.selectionManager.isSelected(authAdhoc) != isCheck) {
                    authAdhoc.setSelected(isCheck);
                }
            }
            for (AuthLabelBean authLabel : fragment.orgTree.getLabel()) {
                if (fragment.selectionManager.isSelected(authLabel) != isCheck) {
                    authLabel.setSelected(isCheck);
                }
            }
        }
        fragment.adapter.notifyDataSetChanged();

        // The counts assume every row now matches the box. With 3 orgs, 1 ad hoc group, 2 labels
        // and 5 users, checking gives 6 and 5, and unchecking gives 0 and 0.
        fragment.selectedOrgCount = isCheck ? (fragment.orgInfos.size() + fragment.authAdhocs.size() + fragment.authLabels.size()) : 0;
        fragment.selectedUserCount = isCheck ? fragment.orgUsers.size() : 0;
        BroadcastUtils.sendBroadcast("com.prirarix.whistle.update_selected_user");
    }
}
