package com.prirarix.whistle.common.entity;

import com.google.gson.annotations.Expose;
import com.prirarix.whistle.common.manager.ReceiverSelectionManager;

import java.io.Serializable;

/**
 * Base of every receiver that can be picked when publishing a notice (custom group, organization,
 * user, ad-hoc group, label, authority). A node is identified in the selection by its key and by
 * the path of parents it was reached through.
 */
public abstract class BaseBean implements Serializable {

    /**
     * The node this one was reached from; null at the top of a tree. Left out of the serialized
     * selection, which names each receiver on its own.
     */
    @Expose(serialize = false)
    protected BaseOrgBean selectParent;

    public abstract String getId();

    public abstract String getName();

    /**
     * 0 custom group, 1 organization, 2 user, 3 ad-hoc group, 4 label, 5 authority.
     */
    public abstract int getReceiverType();

    /**
     * Changing the parent changes getSelectPath, never getSelectKey.
     */
    public void setSelectParent(BaseOrgBean selectParent) {
        this.selectParent = selectParent;
    }

    /**
     * The same receiver has the same key wherever it appears in the tree.
     */
    public String getSelectKey() {
        // E.g. an organization with id 34 gives "1-34" under any parent, and a user with id 34
        // gives "2-34", so types never clash.
        return getReceiverType() + "-" + getId();
    }

    /**
     * The chain of parents this node was reached through, e.g. "-org_tree-12-34"; "" at the top.
     */
    public String getSelectPath() {
        if (selectParent == null) {
            return "";
        }
        // Recurses up the parents, so selectParent links must not form a cycle. A node under 34,
        // whose parent 12 is at the top, gives "-12-34".
        return selectParent.getSelectPath() + "-" + selectParent.getId();
    }

    public boolean isSelected() {
        // The state is kept by ReceiverSelectionManager; this object holds no flag of its own.
        return ReceiverSelectionManager.getInstance().isSelected(this);
    }

    public void setSelected(boolean selected) {
        ReceiverSelectionManager.getInstance().updateSelection(selected, this);
    }
}
