/*
 * Lets the user browse device storage folder by folder and return the folder they confirm to the
 * host activity as a result. navigateTo lists one directory as sorted folders, then a blank
 * divider item, then sorted files, and adds a breadcrumb for it. With two or more storage roots, a
 * "root" level lists the first two roots instead (showStorageRoots). The breadcrumb lists
 * crumbViews and crumbPaths are kept index-aligned, and clicking a crumb or going up truncates
 * both before re-navigating. The crumb paths are copied into the host's savedCrumbPaths when the
 * view is destroyed and replayed by restoreCrumbs when it is recreated.
 */
package com.prirarix.fileselector.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirarix.baselib.util.UiUtils;
import com.prirarix.fileselector.R;
import com.prirarix.fileselector.adapter.FileSelectorAdapter;
import com.prirarix.fileselector.bean.FileItem;
import com.prirarix.fileselector.util.FileItemComparator;
import com.prirarix.fileselector.util.FileSelectorConstants;
import com.prirarix.fileselector.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The host, activity, fileAdapter, fileListView, emptyView, confirmButton and contentView used
 * below all come from ChildFragment and are available once super.onCreateView has run.
 */
public final class DirectoryBrowserFragment extends ChildFragment {

    private View rootView;
    private List<TextView> crumbViews;
    private List<String> crumbPaths;
    /**
     * Shared with the host, so the breadcrumb trail outlives this view; it is cleared for good
     * only in onDestroy.
     */
    private List<String> savedCrumbPaths;
    /**
     * Absolute path of the listed directory, or FileSelectorConstants.ROOT while the storage-root
     * level is shown.
     */
    private String currentPath;
    private ArrayList<String> storageRoots;
    LinearLayout pathLayout;
    HorizontalScrollView pathScroll;
    private FileSelectorAdapter adapter;
    /**
     * Tag and crumbPaths marker for the storage-root crumb; clicks and navigateUp test for it to
     * call showStorageRoots instead of navigateTo.
     */
    private final String ROOT_TAG = "rootPath";

    public DirectoryBrowserFragment() {
    }

    List<FileItem> entries = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        crumbViews= new ArrayList<>();

        crumbPaths= new ArrayList<>();

        // Must be read before the restore check at the end of this method, since that decides
        // between a fresh start and restoreCrumbs.
        savedCrumbPaths=host.savedCrumbPaths;

        currentPath = Environment.getExternalStorageDirectory().getAbsolutePath();

        adapter= fileAdapter;

        // 默认Title
        getTitleView().setText(FileUtils.formatName("从目录选择"));

        if (!(new File(currentPath).isDirectory())) {
            // 获取失败直接退出
            Intent resultIntent = new Intent(activity, host.getResultClass());
            activity.setResult(Activity.RESULT_OK, resultIntent);
            activity.finish();
        }

        // 返回
        getBackView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the activity only when the host reports it has gone back to the
                // select-from-directory level.
                if (host.goBack() == FileSelectorConstants.TOSELECTFROMDIR)
                    activity.finish();
            }
        });

        // 确认选择
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ROOT is not a real directory, so confirming at the root level returns
                // FileUtils.getRootPath() instead.
                if (currentPath.equals(FileSelectorConstants.ROOT))
                    // 当前为Root目录，应该变为从手机存储。
                    currentPath = FileUtils.getRootPath();

                // 选择结果返回
                Intent resultIntent = new Intent(activity, host.getResultClass());
                Bundle resultBundle = new Bundle();
                // listPosition is echoed back so the receiver can tell which entry the chosen
                // folder belongs to.
                resultBundle.putInt(FileSelectorConstants.LIST_POS, host.listPosition);
                resultBundle.putString(FileSelectorConstants.SELECTED_PATH, currentPath);
                resultIntent.putExtras(resultBundle);
                activity.setResult(Activity.RESULT_OK, resultIntent);
                activity.finish();
            }
        });

        rootView = contentView;

        pathLayout = (LinearLayout) contentView
                .findViewById(R.id.layout_path);
        pathScroll = (HorizontalScrollView) contentView
                .findViewById(R.id.hsv);
        // Runs after every layout pass, so each crumb add or remove scrolls the bar to its right
        // end and the newest crumb stays visible.
        pathLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        pathScroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                    }
                });

        fileListView.setAdapter(adapter);

        // 版本判断。当手机为android 6.0以上的时，申请权限
        if(Build.VERSION.SDK_INT>22) {
            FileUtils.requestStoragePermission(this);
        }

        storageRoots= host.storageRoots;

        // An empty saved trail means a fresh start: one root is listed directly, two or more get
        // the root chooser.
        if(savedCrumbPaths.isEmpty()) {
            if (storageRoots.size()<2) {
                // 只有手机存储，直接列出
                navigateTo(FileUtils.getRootPath());
            } else {
                showStorageRoots();
            }
        } else {
            // 恢复之前保存的路径
            restoreCrumbs();
        }

        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only results for request code 1633 are handled; on a grant the external storage
        // directory is listed straight away.
        if (requestCode == 1633) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 在完成权限选择时，直接进入
                navigateTo(Environment.getExternalStorageDirectory().getAbsolutePath());
            }
        }
    }

    @Override
    public void onDestroyView() {
        // 保存目录
        savedCrumbPaths.clear();
        // Copies the live trail into the host's list so the next onCreateView can rebuild it with
        // restoreCrumbs.
        savedCrumbPaths.addAll(crumbPaths);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        savedCrumbPaths.clear();
        super.onDestroy();
    }

    /**
     * Lists one directory and makes it current. If listFiles returns null (not a directory, or
     * unreadable), nothing changes: no crumb is added and currentPath and the list stay as they
     * were.
     */
    public void navigateTo(String path) {
        // 显示当前目录
        File file = new File(path);
        File[] files = file.listFiles();
        if (files != null) {

            // 添加面包屑
            addCrumb(file);
            currentPath = file.getAbsolutePath();

            // 遍历
            // 分为两类，文件和文件夹
            entries = new ArrayList<>();
            List<FileItem> dirs=new ArrayList<>();
            List<FileItem> realFiles=new ArrayList<>();

            for (int i = 0; i <files.length; i++) {
                File f = files[i];
                if (files == null) break;

                FileItem item=new FileItem();
                item.selected=false;

                // Hidden entries are skipped entirely.
                if(!f.isHidden()) {
                    item.path = f.getPath();
                    item.name = f.getName();

                    if (f.isDirectory()) {
                        item.isDirectory = true;
                        item.isFile = false;
                        item.iconResId = R.drawable.icon_folder;
                    }
                    else if (f.isFile()) {
                        String ext=com.prirarix.whistle.common.utils.FileUtils.getFileExtension(item.name);
                        item.isDirectory = false;
                        item.isFile = true;
                        item.size = f.length();
                        item.extension=ext;
                        FileUtils.applyFileType(item, ext);
                    }

                    if(item.isDirectory) {
                        dirs.add(item);
                    } else {
                        realFiles.add(item);
                    }
                }
            }

            // 排序
            Collections.sort(dirs, new FileItemComparator());
            Collections.sort(realFiles, new FileItemComparator());

            // 显示在同一级,使用adapter显示
            if (dirs.isEmpty()||realFiles.isEmpty()){
                adapter.dividerPosition=0;
            } else
                adapter.dividerPosition=dirs.size();

            entries.addAll(dirs);
            // 文件夹与文件之间插入分隔项
            if (!dirs.isEmpty()&&!realFiles.isEmpty())
                entries.add(new FileItem());

            entries.addAll(realFiles);

            if (entries.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }

            adapter.refreshItems(entries, false);

            // Scrolls back to the top so a new directory is not shown at the previous scroll
            // offset.
            fileListView.setSelection(0);
        }
    }

    /**
     * Appends a crumb labelled by the folder name, except that known storage roots get a fixed
     * storage label. styleCrumb disables the new crumb, and the loop below re-enables all older
     * ones, so only the current location is unclickable.
     */
    private void addCrumb(File file) {
        String filepath = file.getAbsolutePath();

        TextView textView = new TextView(activity);
        textView.setTag(filepath);

        if (storageRoots.size()>1) {
            // 有两个SD卡
            if(filepath.equals(storageRoots.get(0))) {
                textView.setText(FileUtils.formatName("内置SD卡"));
            } else if(filepath.equals(storageRoots.get(1))) {
                textView.setText(FileUtils.formatName("外置SD卡"));
            } else {
                textView.setText(FileUtils.formatName(file.getName()));

            }
        } else {
            // 单SD卡
            if(filepath.equals(FileUtils.getRootPath())) {
                textView.setText(FileUtils.formatName("手机SD卡"));
            } else {
                textView.setText(FileUtils.formatName(file.getName()));
            }
        }

        styleCrumb(textView);

        crumbViews.add(textView);

        pathLayout.addView(textView);

        crumbPaths.add(filepath);

        for (TextView t : crumbViews) {
            if (t != textView)
                t.setEnabled(true);
        }
        // The listener keeps the crumb's index at creation time; this is valid because crumbs are
        // only ever removed from the end.
        textView.setOnClickListener(new CrumbClickListener(crumbViews.size() - 1));
    }

    // 点击监听
    private final class CrumbClickListener implements View.OnClickListener {
        private int position;

        public CrumbClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (null == crumbViews || 0 == crumbViews.size()) {
                return;
            }
            String path = (String) crumbViews.get(position).getTag();

            // Walks from the end so that remove(i) does not shift indices still to be visited.
            for (int i = crumbViews.size() - 1; i >= 0; i--) {
                if (i >= position) {
                    pathLayout.removeView(crumbViews.get(i));
                    crumbViews.remove(i);
                    crumbPaths.remove(i);
                }
            }

            if (path.equals(ROOT_TAG)) {
                showStorageRoots();
            } else {
                navigateTo(path);
            }
        }
    }

    /**
     * Goes up one level by removing both the current and parent crumbs, since navigateTo or
     * showStorageRoots re-adds the parent's crumb. With a single crumb it removes that crumb and
     * hands control to host.goBack(). Always returns true.
     */
    public boolean navigateUp() {
        // 返回上一级

        String parentPath = "";
        if (crumbViews != null && crumbViews.size() >= 2) {
            // 处于二级目录
            TextView tocurrentDir = crumbViews.get(crumbViews.size() - 1);
            TextView toParent = crumbViews.get(crumbViews.size() - 2);

            parentPath = (String) toParent.getTag();

            pathLayout.removeView(tocurrentDir);
            pathLayout.removeView(toParent);

            crumbViews.remove(crumbViews.size()-1);
            crumbViews.remove(crumbViews.size()-1);

            crumbPaths.remove(crumbPaths.size()-1);
            crumbPaths.remove(crumbPaths.size()-1);

            if(parentPath.equals(ROOT_TAG))
                showStorageRoots();
            else
                navigateTo(parentPath);
        } else {
            if (crumbViews != null && crumbViews.size() > 0) {
                // 处于一级目录
                TextView tocurrentDir = crumbViews.get(crumbViews.size() - 1);
                pathLayout.removeView(tocurrentDir);

                crumbViews.remove(crumbViews.size() - 1);
                crumbPaths.remove(crumbPaths.size() - 1);
            }
            // 无父目录，为Root,退出
            host.goBack();
        }

        return true;
    }

    /**
     * Shows the first two storage roots as folders under a root crumb. storageRoots must hold at
     * least two paths, or get(1) throws.
     */
    private void showStorageRoots() {
        // 列出内置和外置SD卡
        String name1 = "内置SD卡";
        String path1;
        String name2 = "外置SD卡";
        String path2;

        path1 = storageRoots.get(0);
        path2 = storageRoots.get(1);

        FileItem item1 = new FileItem();
        FileItem item2 = new FileItem();

        item1.isDirectory = true;
        item1.isFile = false;
        item1.name = name1;
        item1.path = path1;
        item1.iconResId = R.drawable.icon_folder;

        item2.isDirectory = true;
        item2.isFile = false;
        item2.name = name2;
        item2.path = path2;
        item2.iconResId = R.drawable.icon_folder;

        // 显示在单独的一级中
        entries = new ArrayList<>();
        // 显示SD卡目录
        entries.add(item1);
        entries.add(item2);

        // 添加根目录面包屑
        addRootCrumb();
        // Marks the root level so the confirm button substitutes a real path.
        currentPath = FileSelectorConstants.ROOT;

        emptyView.setVisibility(View.GONE);

        // 已显示在单独一级中，不用分隔栏
        adapter.dividerPosition = 0;
        adapter.refreshItems(entries, false);
    }

    /**
     * Adds the root-level crumb and resets crumbPaths to just ROOT_TAG, so this crumb is expected
     * to be first in the trail.
     */
    private void addRootCrumb() {
        // 添加根目录面包屑
        TextView textView = new TextView(activity);
        textView.setTag(ROOT_TAG);
        textView.setText(FileUtils.formatName("手机SD卡"));

        styleCrumb(textView);

        crumbViews.add(textView);

        pathLayout.addView(textView);

        crumbPaths.clear();
        crumbPaths.add(ROOT_TAG);

        // 使能
        for (TextView t : crumbViews) {
            if (t != textView)
                t.setEnabled(true);
        }
        textView.setOnClickListener(new CrumbClickListener(crumbViews.size() - 1));
    }

    /**
     * Every crumb starts disabled. The selector drawable and color state list give disabled and
     * enabled crumbs different looks.
     */
    private void styleCrumb(TextView textView) {
        // 设置所有crumb文本样式
        textView.setGravity(Gravity.CENTER);
        textView.setEnabled(false);
        textView.setBackgroundResource(R.drawable.selector_breadcrumbnavigation_bg);
        textView.setMaxLines(8);
        textView.setSingleLine(true);
        textView.setTextColor(activity.getBaseContext().getResources().getColorStateList(R.color.selector_breadcrumbnavigation_text_color));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, UiUtils.dpToPx((Context) activity, 4), 0);
        textView.setLayoutParams(lp);
    }

    /**
     * Rebuilds the trail from savedCrumbPaths, which must be non-empty. Every entry except the
     * last gets only a crumb. The last one is then listed for real, and that call adds its own
     * crumb. Example: saved [rootPath, /s/0, /s/0/DCIM] adds the root and /s/0 crumbs, then
     * navigateTo(/s/0/DCIM).
     */
    private void restoreCrumbs() {
        // 从savedPaths中恢复显示面包屑
        crumbPaths.clear();
        if (savedCrumbPaths.size()>1){
            // 除开最后显示前的全添加
            for (int i = 0; i < savedCrumbPaths.size() - 1; i++) {
                String dir=savedCrumbPaths.get(i);

                File file = new File(dir);

                if (dir.equals(ROOT_TAG)){
                    addRootCrumb();
                } else
                    addCrumb(file);
            }
        }

        // 处理最后一个路径
        if(savedCrumbPaths.get(savedCrumbPaths.size()-1).equals(ROOT_TAG))
            showStorageRoots();
        else
            navigateTo(savedCrumbPaths.get(savedCrumbPaths.size()-1));
    }
}
