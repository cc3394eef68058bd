/*
 * Shows a set of file paths as one sorted, divider-free list, optionally keeping only the
 * extensions given in filterExtensions. The paths come from the constructor's set when the view is
 * created, and later from Set messages posted to handler. Each path becomes a FileItem through
 * FileUtils.toFileItem, and paths that yield null are dropped.
 */
package com.prirarix.fileselector.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.prirarix.fileselector.R;
import com.prirarix.fileselector.adapter.FileSelectorAdapter;
import com.prirarix.fileselector.bean.FileItem;
import com.prirarix.fileselector.util.FileItemComparator;
import com.prirarix.fileselector.util.FileUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 文件筛选界面
 */
public final class FilteredFileFragment extends ChildFragment {
    private String TAG = "CustomSelectorActivity";

    private View rootView;
    private FileSelectorAdapter adapter;
    private ListView listView;
    private View backButton;
    private ArrayList<FileItem> files;

    private String title;

    /**
     * Initial paths to display. The no-argument constructor leaves this empty, so the empty view
     * shows.
     */
    private Set<String> selectedFiles;
    private String filterExtensions;

    private TextView titleView;

    public FilteredFileFragment() {
        this.selectedFiles = new HashSet<>();
    }

    public FilteredFileFragment(Set<String> selectedFiles, String title, String filterExtensions) {
        this.selectedFiles = selectedFiles;
        this.title = title;
        this.filterExtensions = filterExtensions;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = contentView;

        // 先隐藏从目录选择按钮
        fromDirButton.setVisibility(View.GONE);

        // 找到ListView
        listView = (ListView) rootView.findViewById(R.id.lv);
        // 找到返回按钮
        backButton = rootView.findViewById(R.id.iv_back);

        // 隐藏菜单按钮
        menuButton.setVisibility(View.GONE);

        // 显示标题
        titleView = getTitleView();
        titleView.setText(title);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 点击从Title栏的返回按钮
                host.goBack();
            }
        });

        files = new ArrayList<>();
        // The list was just created, so it is empty here and the empty view shows until
        // refreshList fills it.
        if (files.size() <= 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }

        adapter = fileAdapter;
        // A single flat list, so no divider position.
        adapter.dividerPosition = 0;
        listView.setAdapter(adapter);

        refreshList(selectedFiles, false);

        return rootView;
    }

    public boolean handleBack() {
        // 交由上层返回
        host.goBack();
        return true;
    }

    /**
     * Converts, filters and sorts the paths, then pushes them to the adapter. The early return
     * tests the selectedFiles field, not the files argument. isAllSelected is passed through to
     * the adapter: false on first display, true for handler updates.
     */
    private void refreshList(Set<String> files, boolean isAllSelected) {

        if (selectedFiles.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            return;
        }

        // 过滤
        List<String> filtedExt = FileUtils.parseExtensions(filterExtensions);
        List<FileItem> filtedFiles = new ArrayList<>();
        if (filtedExt != null) {
            // 传递了可筛选文件类型字符串，则进行筛选
            for (String filter : files
            ) {
                FileItem fi = FileUtils.toFileItem(filter);

                // 大小写一致
                if (fi != null && filtedExt.contains(fi.extension.toLowerCase()))
                    filtedFiles.add(fi);
            }
        } else {
            for (String filter : files
            ) {
                FileItem fi = FileUtils.toFileItem(filter);

                if (fi != null) {
                    filtedFiles.add(fi);
                }
            }
        }

        Collections.sort(filtedFiles, new FileItemComparator());

        this.files.clear();
        this.files.addAll(filtedFiles);

        // The adapter is refreshed only when at least one item survives; otherwise just the empty
        // view is shown.
        if (this.files.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);

            // 刷新UI
            adapter.refreshItems(this.files, isAllSelected);
        }
    }

    /**
     * Runs on the thread whose Looper this fragment is created on. Message 1388 carries a Set of
     * paths in obj, which is copied under its lock. Returning false leaves the message open to the
     * Handler's own handleMessage.
     */
    public Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 1388:
                    // 复制一份，避免原Set被清空时影响此处的元素。
                    Set<String> files;
                    synchronized (message.obj) {
                        files = new HashSet<>((Set<String>) message.obj);
                    }
                    Log.d(TAG, "received files update & size is: " + files.size());
                    refreshList(files, true);
                    break;
            }
            return false;
        }
    });
}
