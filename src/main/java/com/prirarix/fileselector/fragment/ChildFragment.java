package com.prirarix.fileselector.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.prirarix.fileselector.R;
import com.prirarix.fileselector.adapter.FileSelectorAdapter;

/**
 * Base of the lists opened over the selector (a kind of document, a folder, the selected files):
 * a title bar and a list. They all show the selector's own adapter, so a file checked in one list
 * is checked in the others.
 */
public class ChildFragment extends Fragment {
    protected Activity activity;
    protected FileSelectorFragment host;
    protected FileSelectorAdapter fileAdapter;
    protected View contentView;
    protected View fromDirButton;
    protected View menuButton;
    protected View confirmButton;
    protected View emptyView;
    protected ListView fileListView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = getActivity();
        // The parent must be a FileSelectorFragment. Placed anywhere else, this cast throws, or
        // host stays null and the next line throws.
        host = (FileSelectorFragment) getParentFragment();
        // This can still be null after a restore. onCreateView reads it again before the list
        // needs it.
        fileAdapter = host.fileAdapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Taken again here: a restored child is attached before the host has made its adapter.
        fileAdapter = host.fileAdapter;
        // The view ids looked up below must all exist in fragment_file_list. Subclasses use these
        // fields only after this method has returned.
        contentView = inflater.inflate(R.layout.fragment_file_list, container, false);
        fromDirButton = contentView.findViewById(R.id.btn_from_dir);
        menuButton = contentView.findViewById(R.id.btn_menu);
        confirmButton = contentView.findViewById(R.id.btn_confirm);
        emptyView = contentView.findViewById(R.id.empty_view);
        fileListView = (ListView) contentView.findViewById(R.id.lv);
        return contentView;
    }

    /**
     * Title and back are looked up on every call, so they only work after onCreateView has set
     * contentView.
     */
    protected TextView getTitleView() {
        return (TextView) contentView.findViewById(R.id.tv_title);
    }

    protected View getBackView() {
        return contentView.findViewById(R.id.iv_back);
    }
}
