/*
 * Backs a list of directories and files for picking attachments, keeps the picks in selectedFiles
 * and reports to the owning FileSelectorFragment. refreshItems loads a new listing and marks items
 * whose path matches a pick; getView inflates a fresh row per call, with a divider layout at
 * dividerPosition. Row taps go to ItemClickListener: with a fragment set, directories navigate
 * through its directFragment, while files pass extension and size checks and are then either added
 * and confirmed at once or toggled under a cap of five. Each change ends in updateItem, which
 * redraws the list.
 */
package com.prirarix.fileselector.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.fileselector.R;
import com.prirarix.fileselector.bean.FileItem;
import com.prirarix.fileselector.util.FileUtils;
import com.prirarix.fileselector.fragment.FileSelectorFragment;
import com.prirarix.fileselector.fragment.SelectedPanelFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class FileSelectorAdapter extends BaseAdapter {
    private FileSelectorFragment selectorConfig;
    /**
     * Position of the row drawn as the directory/file divider; zero or below means no divider, so
     * position 0 can never hold one.
     */
    public int dividerPosition = 0;
    /**
     * When true, a tapped file that passes the checks is added and confirmed at once instead of
     * toggled; this is separate from the fragment's own multiSelect field, which gates the
     * extension and size checks.
     */
    public boolean multiSelect = false;
    private List<FileItem> items;
    /**
     * Picks are compared with listed items by path rather than by object, so entries from an
     * earlier listing still match the items of a new one.
     */
    public List<FileItem> selectedFiles;
    private Context context;

    public FileSelectorAdapter(Context context, FileSelectorFragment selectorConfig) {
        this.items = new ArrayList<>();
        this.selectedFiles = new ArrayList<>();
        this.context = context;
        this.selectorConfig = selectorConfig;
    }

    /**
     * Replaces the item at pos, sets the fragment's finishPending to whether anything is picked,
     * then redraws; pos must be a valid index or List.set throws.
     */
    public final void updateItem(FileItem item, int pos) {
        items.set(pos, item);
        if (selectorConfig != null) {
            selectorConfig.finishPending = selectedFiles != null && selectedFiles.size() > 0;
        }
        notifyDataSetChanged();
    }

    public final void refreshItems(List<FileItem> list, boolean keepSelection) {
        // With keepSelection, picks whose path is absent from the new list are dropped and the
        // rest are replaced by the new list's items. E.g. picks a and b with a new list holding
        // only b leave selectedFiles as the new b alone; a path listed twice is added twice.
        if (keepSelection && !selectedFiles.isEmpty()) {
            ArrayList<FileItem> result = new ArrayList<>();

            for (FileItem selected : selectedFiles) {
                for (FileItem item : list) {
                    if (selected.path.equals(item.path)) {
                        item.selected = true;
                        result.add(item);
                    }
                }
            }

            selectedFiles.clear();
            selectedFiles.addAll(result);
        }

        // Runs in both modes: without keepSelection old picks stay in selectedFiles even when
        // absent from the list, and every listed item sharing a path with a pick is marked
        // selected.
        if (!selectedFiles.isEmpty()) {
            for (FileItem selected : selectedFiles) {
                for (FileItem item : list) {
                    if (selected.path.equals(item.path)) {
                        item.selected = true;
                    }
                }
            }
        }

        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    public final int getCount() {
        return this.items == null ? 0 : this.items.size();
    }

    public final Object getItem(int pos) {
        return this.items == null ? null : this.items.get(pos);
    }

    public final long getItemId(int pos) {
        return pos;
    }

    /**
     * Inflates a new row on every call instead of reusing the recycled view, so each row is bound
     * from scratch; the recycled view is returned only when there are no items.
     */
    public final View getView(int position, View view, ViewGroup parent) {
        int pos = position;
        FileSelectorAdapter myAdapter = this;
        View itemView;
        if (myAdapter.items != null && myAdapter.items.size() > 0) {
            // The divider row takes the place of the item at dividerPosition, so that item's data
            // is not drawn there.
            if (myAdapter.dividerPosition > 0 && position == myAdapter.dividerPosition) {
                itemView = LayoutInflater.from(myAdapter.context).inflate(R.layout.item_directory_and_file_divider, parent, false);
            } else {
                FileItem fileItem = myAdapter.items.get(pos);

                ViewHolder viewHolder = new ViewHolder();

                if (fileItem.isDirectory) {
                    itemView = LayoutInflater.from(myAdapter.context).inflate(R.layout.item_directory_selector, parent, false);
                } else {
                    // Only file rows look up the checkbox and size views.
                    itemView = LayoutInflater.from(myAdapter.context).inflate(R.layout.item_file_selector, parent, false);
                    viewHolder.checkBox = (CheckBox) itemView.findViewById(R.id.iv_editor);
                    viewHolder.sizeView = (TextView) itemView.findViewById(R.id.tv_size);
                    viewHolder.sizeView.setText(com.prirarix.whistle.common.utils.FileUtils.formatFileSize(fileItem.size));
                }

                viewHolder.nameView = (TextView) itemView.findViewById(R.id.tv);
                viewHolder.logoView = (ImageView) itemView.findViewById(R.id.iv_file_logo);
                viewHolder.bodyView = itemView.findViewById(R.id.layout_body);
                viewHolder.dividerView = itemView.findViewById(R.id.bottom_divider_line);
                itemView.setTag(viewHolder);
                viewHolder.nameView.setText(fileItem.name);

                // The bottom line is hidden on the row just above the divider and on the last row,
                // so no line doubles the divider or trails the list.
                if (myAdapter.dividerPosition > 0 && position == myAdapter.dividerPosition - 1) {
                    viewHolder.dividerView.setVisibility(View.GONE);
                }

                if (pos == myAdapter.items.size() - 1) {
                    viewHolder.dividerView.setVisibility(View.GONE);
                }

                viewHolder.bodyView.setClickable(true);
                // The listener keeps the row position and reads whatever item sits there at tap
                // time.
                viewHolder.bodyView.setOnClickListener(new ItemClickListener(pos));
                viewHolder.logoView.setImageResource(fileItem.iconResId);

                // Only selectable rows get a checkbox state, copied from fileItem.selected;
                // selection itself changes in the click handler, not through the checkbox.
                if (fileItem.selectable) {
                    viewHolder.checkBox.setTag(fileItem.path);
                    if (((String) viewHolder.checkBox.getTag()).equalsIgnoreCase(fileItem.path)) {
                        viewHolder.checkBox.setChecked(fileItem.selected);
                    }
                }
            }
        } else {
            itemView = view;
        }

        return itemView;
    }

    /**
     * Handles taps on a row body; position is fixed when the row is built.
     */
    private final class ItemClickListener implements View.OnClickListener {
        private int position;

        public ItemClickListener(int position) {
            this.position = position;
        }

        public final void onClick(View view) {
            FileItem clickedItem = FileSelectorAdapter.this.items.get(this.position);
            if (R.id.layout_body == view.getId()) {
                // With a fragment set, directories navigate through its directFragment and never
                // enter selection; without a directFragment the tap does nothing.
                if (clickedItem.isDirectory && FileSelectorAdapter.this.selectorConfig != null) {
                    FileSelectorFragment fragment = FileSelectorAdapter.this.selectorConfig;
                    String path = clickedItem.path;
                    if (fragment.directFragment != null) {
                        fragment.directFragment.navigateTo(path);
                    }

                } else if (FileSelectorAdapter.this.multiSelect) {
                    if (!FileSelectorAdapter.this.selectorConfig.multiSelect) {
                        // With the fragment's multiSelect off, an extension is refused when
                        // excludedPaths is non-empty and lacks it, and also when it is not among
                        // FileUtils' supported extensions; a null or empty excludedPaths skips
                        // only the first test.
                        if (FileSelectorAdapter.this.selectorConfig.excludedPaths != null && !FileSelectorAdapter.this.selectorConfig.excludedPaths.isEmpty() && !FileSelectorAdapter.this.selectorConfig.excludedPaths.contains(clickedItem.extension)) {
                            ToastUtils.show(FileSelectorAdapter.this.context, R.string.attachment_type_beyond_our_support);
                            return;
                        }

                        if (!FileUtils.getSupportedExtensions().contains(clickedItem.extension)) {
                            ToastUtils.show(FileSelectorAdapter.this.context, R.string.attachment_type_beyond_our_support);
                            return;
                        }
                    }

                    // fileType is read as a megabyte limit: fileType 10 allows up to 10 * 1024 *
                    // 1024 = 10485760 bytes, so a 10485761-byte file shows the limit message
                    // instead of being picked.
                    if (!FileSelectorAdapter.this.selectorConfig.multiSelect && FileSelectorAdapter.this.selectorConfig.fileType > 0 && clickedItem.size > FileSelectorAdapter.this.selectorConfig.fileType * 1024 * 1024) {
                        ToastUtils.show(FileSelectorAdapter.this.context, FileSelectorAdapter.this.selectorConfig.getResources().getString(R.string.attachment_limit_M, FileSelectorAdapter.this.selectorConfig.fileType));
                    } else {
                        clickedItem.selected = true;
                        // Added with no duplicate check, unlike the toggle path below.
                        FileSelectorAdapter.this.selectedFiles.add(clickedItem);
                        FileSelectorAdapter.this.updateItem(clickedItem, this.position);
                        FileSelectorAdapter.this.selectorConfig.confirmSelection();
                    }
                } else if (!clickedItem.selected && FileSelectorAdapter.this.selectedFiles.size() >= 5) {
                    ToastUtils.show(FileSelectorAdapter.this.context, R.string.attachment_counts_limit_5);
                } else if (FileSelectorAdapter.this.selectorConfig != null) {
                    if (!FileSelectorAdapter.this.selectorConfig.multiSelect) {
                        if (FileSelectorAdapter.this.selectorConfig.excludedPaths != null && !FileSelectorAdapter.this.selectorConfig.excludedPaths.isEmpty() && !FileSelectorAdapter.this.selectorConfig.excludedPaths.contains(clickedItem.extension)) {
                            ToastUtils.show(FileSelectorAdapter.this.context, R.string.attachment_type_beyond_our_support);
                            return;
                        }

                        if (!FileUtils.getSupportedExtensions().contains(clickedItem.extension)) {
                            ToastUtils.show(FileSelectorAdapter.this.context, R.string.attachment_type_beyond_our_support);
                            return;
                        }
                    }

                    // As in the single-pick branch, a fileType of zero or below means no limit.
                    if (!FileSelectorAdapter.this.selectorConfig.multiSelect && FileSelectorAdapter.this.selectorConfig.fileType > 0 && clickedItem.size > FileSelectorAdapter.this.selectorConfig.fileType * 1024 * 1024) {
                        ToastUtils.show(FileSelectorAdapter.this.context, FileSelectorAdapter.this.selectorConfig.getResources().getString(R.string.attachment_limit_M, FileSelectorAdapter.this.selectorConfig.fileType));
                    } else {
                        // selected is flipped first, and the two blocks below read the new value:
                        // when now selected the item is added only if its path is absent, and when
                        // now deselected the entry with a matching path is removed.
                        clickedItem.selected = !clickedItem.selected;

                        FileItem matched;
                        boolean flag;
                        Iterator iterator;
                        if (clickedItem.selected) {
                            flag = false;
                            iterator = FileSelectorAdapter.this.selectedFiles.iterator();

                            while (iterator.hasNext()) {
                                matched = (FileItem) iterator.next();
                                if (matched.path.equals(clickedItem.path)) {
                                    flag = true;
                                }
                            }

                            if (!flag) {
                                FileSelectorAdapter.this.selectedFiles.add(clickedItem);
                            }
                        }

                        if (!clickedItem.selected) {
                            matched = null;
                            iterator = FileSelectorAdapter.this.selectedFiles.iterator();

                            // Matching by path removes the stored entry even when it is a
                            // different FileItem object from the tapped one; if several match, the
                            // last one found is removed.
                            while (iterator.hasNext()) {
                                FileItem selected = (FileItem) iterator.next();
                                if (selected.path.equals(clickedItem.path)) {
                                    matched = selected;
                                }
                            }

                            if (matched != null) {
                                FileSelectorAdapter.this.selectedFiles.remove(matched);
                            }
                        }

                        if (FileSelectorAdapter.this.selectorConfig != null) {
                            FileSelectorAdapter.this.selectorConfig.updateCounts(FileSelectorAdapter.this.selectedFiles.size());
                            // Set true regardless of count, but updateItem below recomputes it
                            // from whether any file is picked.
                            FileSelectorAdapter.this.selectorConfig.finishPending = true;
                        }

                        SelectedPanelFragment panel = FileSelectorAdapter.this.selectorConfig.selectedPanel;
                        flag = true;
                        // The panel's select-all box is ticked only when its checkedFiles and
                        // allFiles lists have the same size, e.g. 3 of 3; 2 of 3 clears it.
                        if (panel != null) {
                            if (panel.checkedFiles.size() != panel.allFiles.size()) {
                                flag = false;
                            }

                            SelectedPanelFragment target = panel;
                            target.selectAllBox.setChecked(flag);
                        }

                        FileSelectorAdapter.this.updateItem(clickedItem, this.position);
                    }
                }
            }
        }
    }

    private final class ViewHolder {
        CheckBox checkBox;
        TextView nameView;
        TextView sizeView;
        ImageView logoView;
        View bodyView;
        View dividerView;

        private ViewHolder() {
        }
    }
}
