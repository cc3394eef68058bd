package com.prirarix.whistle.common.entity;

import com.google.gson.annotations.Expose;
import com.prirarix.whistle.common.manager.ReceiverSelectionManager;

import java.util.List;

/**
 * One receiver filter from getFilters, e.g. grade: the field it tests, how (opt) and the values to
 * pick from.
 */
public class SelectFilterBean {

    private String field;
    private String name;
    private String opt;
    /**
     * Has effect only when Gson is built with excludeFieldsWithoutExposeAnnotation. Then value is
     * read from JSON but never written.
     */
    @Expose(serialize = false)
    private List<FilterItemBean> value;

    public String getField() {
        return field;
    }

    public String getName() {
        return name;
    }

    public String getOpt() {
        return opt;
    }

    public List<FilterItemBean> getValue() {
        return value;
    }

    /**
     * One value of a filter; the same value from two replies is the same item.
     */
    public static class FilterItemBean {

        private String key;
        private String name;
        /**
         * Set by callers and left out of equals and hashCode.
         */
        private SelectFilterBean group;
        private boolean selected;
        private boolean selectChanged;

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        public SelectFilterBean getGroup() {
            return group;
        }

        public void setGroup(SelectFilterBean group) {
            this.group = group;
        }

        public boolean isSelected() {
            return selected;
        }

        /**
         * selectChanged flips on each real change. Selecting and then deselecting before save()
         * brings it back to false, so save() does nothing.
         */
        public void setSelected(boolean selected) {
            if (this.selected != selected) {
                this.selected = selected;
                selectChanged = !selectChanged;
            }
        }

        /**
         * Lets callers discard a pending change without going through save().
         */
        public void setSelectChanged(boolean selectChanged) {
            this.selectChanged = selectChanged;
        }

        /**
         * Puts a change made on the filter screen into the receiver selection.
         */
        public void save() {
            if (!selectChanged) {
                return;
            }
            if (selected) {
                ReceiverSelectionManager.addFilterItem(this);
            } else {
                ReceiverSelectionManager.removeFilterItem(this);
            }
            // Cleared after the push, so a second save() with no new change does nothing.
            selectChanged = false;
        }

        @Override
        public boolean equals(Object o) {
            // Equal by key only, ignoring name, group and selection; an item with a null key
            // equals no item.
            return o instanceof FilterItemBean && key != null && key.equals(((FilterItemBean) o).key);
        }

        @Override
        public int hashCode() {
            // Hashes the key alone, matching equals.
            return key == null ? 0 : key.hashCode();
        }
    }
}
