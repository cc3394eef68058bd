/*
 * Takes the host adapter's own selection list as checkedFiles and snapshots it into allFiles, then
 * lists allFiles through that shared adapter. Because checkedFiles is the adapter's live list,
 * clearing and refilling it changes the selection everywhere the adapter is shown. The host's
 * count is updated to match.
 */
package com.prirarix.fileselector.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.prirarix.fileselector.R;
import com.prirarix.fileselector.bean.FileItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The files selected so far. Unchecking a row takes it out of the selection; the box in the title
 * bar checks or unchecks them all.
 */
public final class SelectedPanelFragment extends ChildFragment {
    /**
     * The files selected when the panel opened, which stay listed when unchecked.
     */
    public List<FileItem> allFiles;
    /**
     * The selection itself, the adapter's list.
     */
    public List<FileItem> checkedFiles;
    public CheckBox selectAllBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The same list object, not a copy: every change below lands in the adapter's selection.
        checkedFiles = fileAdapter.selectedFiles;
        allFiles = new ArrayList<>(checkedFiles);

        getTitleView().setText("已选文档");
        getBackView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });

        selectAllBox = (CheckBox) contentView.findViewById(R.id.cb_select_all);
        selectAllBox.setVisibility(View.VISIBLE);
        // Starts ticked, since every listed file is selected when the panel opens.
        selectAllBox.setChecked(true);
        selectAllBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean all = selectAllBox.isChecked();
                // Rebuilt from allFiles, so files unchecked earlier come back on select-all. With
                // three files listed and one unchecked, select-all gives three and unselect-all
                // gives zero.
                checkedFiles.clear();
                for (FileItem item : allFiles) {
                    item.selected = all;
                    if (all) {
                        checkedFiles.add(item);
                    }
                }
                host.updateCounts(checkedFiles.size());
                fileAdapter.notifyDataSetChanged();
            }
        });

        emptyView.setVisibility(allFiles.isEmpty() ? View.VISIBLE : View.GONE);
        fileAdapter.dividerPosition = 0;
        fileListView.setAdapter(fileAdapter);
        fileAdapter.refreshItems(allFiles, false);
        return contentView;
    }

    public boolean handleBack() {
        host.removeFragment(this);
        return true;
    }
}
