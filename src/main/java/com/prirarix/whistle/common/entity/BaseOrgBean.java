/*
 * Models one selectable node of an organization tree: an organization, user, ad-hoc group or
 * label. Whether a node is selected is kept in the ReceiverSelectionManager, not in the bean. Each
 * node also keeps per-type counts of selected descendants and pushes changes to its ancestors
 * through selectParent. setSelected first adjusts the ancestors' counts and then clears selections
 * below the node. It then records the new state in the manager and either turns a deselection
 * under a selected ancestor into selecting the siblings, or lets the parent select itself once all
 * its direct children are selected. Child lists are looked up in the manager's OrgTreeMap.
 */
package com.prirarix.whistle.common.entity;

import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.manager.ReceiverSelectionManager;
import com.prirarix.whistle.common.utils.AppLogger;

import java.util.List;

public abstract class BaseOrgBean extends BaseBean{
    protected String lable_name;//标签名称
    protected String name;//名称
    protected String organization_id;//组织Id
    protected String recv_user_lable;//标签
    protected String type;//标签类型

    /**
     * When a parent's flag is false, isParentSelected stops climbing there and returns false, and
     * setSelected does not ask that parent to check its children.
     */
    protected boolean canChecked = true;

    /**
     * Obtained from the application when the bean is constructed; being transient, it is left out
     * of Java serialization.
     */
    protected transient ReceiverSelectionManager selectedManager = WhistleApplication.getInstance2().getPersonalManager();

    public String getLable_name() {
        return lable_name;
    }

    public void setLable_name(String lable_name) {
        this.lable_name = lable_name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOrganization_id() {
        return organization_id;
    }

    public void setOrganization_id(String organization_id) {
        this.organization_id = organization_id;
    }

    public String getRecv_user_lable() {
        return recv_user_lable;
    }

    public void setRecv_user_lable(String recv_user_lable) {
        this.recv_user_lable = recv_user_lable;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String getId() {
        return organization_id;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isCanChecked() {
        return canChecked;
    }

    public void setCanChecked(boolean canChecked) {
        this.canChecked = canChecked;
    }

    public boolean isSelected(){
        // The answer comes from the manager, so two bean objects that the manager treats as the
        // same item report the same state.
        return selectedManager.isSelected(this);
    }

    public void setSelected(boolean selected) {
        // The one-argument form always notifies the parent.
        setSelected(selected, true);
    }

    /**
     *
     * @param selected
     * @param notifyParent 是否通知父节点，进行选中数量的增减
     */
    public void setSelected(boolean selected, boolean notifyParent) {
        // 如果往上没有父节点或者父节点的祖先为选中的情况，则不允许向上传递
        if (notifyParent && selectParent != null && !isParentSelected()) {
            // 清除父节点们对自己的“同步”，避免在removeSelectedChild()时重复数数，保证removeSelectedChild()之后的数量不变
            selectParent.onChildSelectChanged(false, selectChildUserCount, 2);
            // Ancestors lose this node's selected-descendant counts for all four types (codes 2
            // user, 1 org, 3 ad-hoc, 4 label). With 3 users and 1 org selected below, every
            // ancestor up to the root drops 3 users and 1 org. It then gains or loses one entry of
            // this node's receiver type.
            selectParent.onChildSelectChanged(false, selectChildOrgCount, 1);
            selectParent.onChildSelectChanged(false, selectChildAdhocCount, 3);
            selectParent.onChildSelectChanged(false, selectChildLabelCount, 4);
            // 同时“同步”自己的选中状态，且保证子节点选中数量一致
            selectParent.onChildSelectChanged(selected,getReceiverType());
        }

        // Runs for both selecting and deselecting, so a node and the selected items beneath it are
        // never kept together. Children are cleared with notifyParent false, so ancestors are not
        // changed a second time.
        removeSelectedChild();
        selectedManager.updateSelection(selected,this);

        // Under a selected ancestor, deselecting this node alone is replaced by deselecting the
        // parent and selecting each sibling.
        if (!selected && isParentSelected()) {//如果父节点被选中则更改剩下的选中项（取消一个，其他几个手动选上）
            setOtherItemSelect();
        }
        //如果自己选中了才进行判断是否父节点全部选中
        if (selected && selectParent != null && selectParent.isCanChecked()) {
            // This can cascade. If the parent then finds every direct child selected, it calls
            // setSelected(true) on itself, which checks its own parent in turn.
            selectParent.checkIsAllChildSelect();
        }
    }

    /// 去除子项已经选中的项
    protected void removeSelectedChild(){
        // The key is the select path, a hyphen and the id; a path "a" and id "7" give "a-7".
        // checkIsAllChildSelect uses the same key.
        OrgTreeBean bean = selectedManager.getOrgTreeMap().get(getSelectPath() + "-" + getId());
        // With no subtree loaded there is nothing to clear, and the counts are left as they are.
        if (bean == null) {
            return;
        }

        for (OrgUserBean temp : bean.getUser()) {
            if (temp.isSelected()) {
                temp.setSelected(false,false);
            }
        }

        // A selected child is simply deselected, since its own setSelected clears what lies
        // beneath it. An unselected child with selected descendants is cleared recursively
        // instead.
        for (OrgInfoBean temp : bean.getOrg()) {
            if (temp.isSelected()) {
                temp.setSelected(false,false);
            }else{
                if (temp.getSelectChildTotalCount() > 0) {
                    temp.removeSelectedChild();
                }
            }
        }

        for (AuthAdhocBean temp : bean.getAdhoc()) {
            if (temp.isSelected()) {
                temp.setSelected(false,false);
            } else {
                if (temp.getSelectChildTotalCount() > 0) {
                    temp.removeSelectedChild();
                }
            }
        }
        for (AuthLabelBean temp : bean.getLabel()) {
            if (temp.isSelected()) {
                temp.setSelected(false,false);
            } else {
                if (temp.getSelectChildTotalCount() > 0) {
                    temp.removeSelectedChild();
                }
            }
        }

        // The children were deselected without notifying this node, so the counts are zeroed here
        // to match.
        selectChildLabelCount = 0;
        selectChildAdhocCount = 0;
        selectChildOrgCount = 0;
        selectChildUserCount = 0;


    }

    public void onChildSelectChanged(boolean selected, int count){
       // The second argument is passed on as the type, with a count of 1; setSelected uses it with
       // getReceiverType().
       onChildSelectChanged(selected, 1, count);
    }
    /**
     * 点击选中时，子节点改变调用，方便刷新UI
     * @param selected 增加子节点还是降低子节点
     * @param count 变化的数量
     * @param type 子节点的类型（1组织 2用户 3讨论组 4标签）
     */
    public void onChildSelectChanged(boolean selected, int count, int type){
        // A count of zero or less changes nothing and is not propagated. An org whose 2 users are
        // selected adds 2 to the user count at every ancestor up to the root.
        if(count > 0){
            switch (type) {
                case 1:
                    selectChildOrgCount = selected ? selectChildOrgCount + count : selectChildOrgCount -count;
                    break;
                case 2:
                    selectChildUserCount = selected ? selectChildUserCount + count : selectChildUserCount - count;
                    break;
                case 3:
                    selectChildAdhocCount = selected ? selectChildAdhocCount + count : selectChildAdhocCount - count;
                    break;
                case 4:
                    selectChildLabelCount = selected ? selectChildLabelCount + count : selectChildLabelCount - count;;
                    break;
                // An unknown type changes no count here but is still forwarded upward.
                default:
                    break;
            }
            if (selectParent != null) {
                //逐级向上传递到根结点
                selectParent.onChildSelectChanged(selected, count, type);
            }
        }
    }

    /** 设置其他节点被选中 */
    private void setOtherItemSelect() {
        // Deselecting the parent below re-enters setSelected. If the selected ancestor is higher
        // up, every level up to it is deselected and its other children are selected in the same
        // way.
        if (selectParent == null) {
            return;
        }
        // 如果父节点被选中，则选中所有兄弟节点
        selectParent.setSelected(false);
        // The lookup uses this node's path alone, whereas this node's own children are keyed by
        // path plus id.
        OrgTreeBean bean = selectedManager.getOrgTreeMap().get(getSelectPath());
        if (bean == null) {
            return;
        }
        for (OrgUserBean temp : bean.getUser()) {
                // Each sibling is selected with parent notification, so the ancestors' counts are
                // updated.
                temp.setSelected(true);
        }
        for (OrgInfoBean temp : bean.getOrg()) {
            // The exclusion compares both the receiver type and the id, so a sibling of another
            // type with the same id is still selected.
            if (getReceiverType() == 1 && temp.getId().equals(getId())) {
                // 排除自己
                continue;
            }
            temp.setSelected(true);
        }

        for (AuthAdhocBean temp : bean.getAdhoc()) {
            if (getReceiverType() == 3 && temp.getId().equals(getId())) {
                // 排除自己
                continue;
            }
            temp.setSelected(true);
        }

        for(AuthLabelBean temp : bean.getLabel()){
            if (getReceiverType() == 4 && temp.getId().equals(getId())) {
                // 排除自己
                continue;
            }
            temp.setSelected(true);
        }


    }

    /**
     * 检查是否子节点都已经选中<br/>
     * 注意，只统计直接子节点中已选中的项，部分选中的子节点不算作选中
     */
    public void checkIsAllChildSelect() {

        int allCount = 0 ;
        int selectedCount = 0;

        OrgTreeBean bean = selectedManager.getOrgTreeMap().get(getSelectPath()+"-"+getId());
        if(bean == null){
            // An absent subtree counts as no children, so the method returns without
            // auto-selecting.
            allCount = 0;
        }else{
            // Example: 2 orgs, 3 users, 0 ad-hoc groups and 1 label give 6; the node selects
            // itself only when all 6 direct children are selected.
            allCount = bean.getOrg().size() + bean.getUser().size()+ bean.getAdhoc().size() + bean.getLabel().size();
            for (OrgUserBean temp : bean.getUser()) {
                if (temp.isSelected()) selectedCount++;
            }
            for (OrgInfoBean temp : bean.getOrg()) {
                if (temp.isSelected()) selectedCount++;
            }
            for (AuthAdhocBean temp : bean.getAdhoc()) {
                if (temp.isSelected()) selectedCount++;
            }
            for (AuthLabelBean temp : bean.getLabel()) {
                if (temp.isSelected()) selectedCount++;
            }
        }
        if ( allCount == 0) {
            return;
        }
        AppLogger.debug(BaseOrgBean.class.getSimpleName(), getName() + " total : " + allCount);
        AppLogger.debug(BaseOrgBean.class.getSimpleName(), getName() + " : " + selectChildUserCount + " - " + selectChildOrgCount + " - "+ selectChildAdhocCount + " - " + selectChildLabelCount);
        if (allCount == selectedCount) {
            // Selecting with notification updates the ancestors' counts and may make the parent
            // check its own children next.
            setSelected(true);
            return;
        }
    }

    public boolean isParentSelected(){
        boolean flag = false;
        // The climb continues only while each parent is checkable, and stops with true at the
        // first selected ancestor.
        if (selectParent != null && selectParent.isCanChecked()) {
            flag = selectParent.isSelected();
            if (!flag) {
                flag = selectParent.isParentSelected();
            }
        }
        return flag;
    }

    public int getSelectChildTotalCount(){
        // removeSelectedChild uses a positive total to decide whether an unselected child's
        // subtree needs clearing.
        return selectChildUserCount + selectChildOrgCount + selectChildAdhocCount + selectChildLabelCount;
    }

    protected int selectChildOrgCount;
    protected int selectChildUserCount;
    protected int selectChildAdhocCount;
    protected int selectChildLabelCount;

    public abstract boolean isSelectedFrom(AuthorityBean authority);

    public abstract void setSelectedFrom(AuthorityBean authority,boolean selected);


    public abstract boolean isParentSelectedFrom(AuthorityBean authority);


    public abstract int getSelectedChildCount(String path);

    public abstract void removeSelectedFrom(AuthorityBean authority);


    /**
     * Only one snapshot is kept, so a second backup overwrites the first.
     */
    protected int tempSelectChildOrgCount,tempSelectChildUserCount,tempSelectChildAdhocCount,tempSelectChildLabelCount;

    public void backupSelectChildCount(){
        tempSelectChildUserCount = selectChildUserCount;
        tempSelectChildOrgCount = selectChildOrgCount;
        tempSelectChildAdhocCount = selectChildAdhocCount;
        tempSelectChildLabelCount = selectChildLabelCount;
    }
    /**
     * Restores exactly the values saved by the last backupSelectChildCount, or zeros if it never
     * ran.
     */
    public void recoverySelectChildCount(){
        selectChildUserCount = tempSelectChildUserCount;
        selectChildOrgCount = tempSelectChildOrgCount;
        selectChildAdhocCount = tempSelectChildAdhocCount;
        selectChildLabelCount = tempSelectChildLabelCount;
    }

    /**
     * Each subclass chooses which list of the OrgTreeBean holds nodes of its kind.
     */
    public abstract List<? extends BaseOrgBean> getTreeList(OrgTreeBean bean);

    /**
     * 重建父节点的树，用自己替换bean中的对应项，并且递归重建父亲的树
     */
    public void rebuildParentTree(){
        OrgTreeBean bean = selectedManager.getOrgTreeMap().get(getSelectPath());
        if (bean != null) {
            List<? extends BaseOrgBean> list = getTreeList(bean);
            int index = -1;
            for (int i = 0 ; i < list.size(); i ++) {
                BaseOrgBean tmp = list.get(i);
                // Entries are matched by getSelectKey, not by object identity.
                if (tmp.getSelectKey().equals(getSelectKey())) {
                    index = i;
                    break;
                }
            }
            // A List<? extends BaseOrgBean> rejects set, so the raw cast below bypasses the
            // generic check. The replacement climbs to the root, but stops at the first level
            // where this node is not found.
            if (index != -1) {
                // 用自己替换旧项
                ((List) list).set(index, this);
                if (selectParent != null) {
                    selectParent.rebuildParentTree();
                }
            }
        }
    }

}
