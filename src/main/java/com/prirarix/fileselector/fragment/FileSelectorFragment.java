/*
 * Hosts a document picker: it reads its options from the host activity's intent, lists the
 * device's storage roots, and then either opens a directory browser at once (single type mode) or
 * scans the roots for documents in the background. The top level of each root is read on the
 * calling thread. Each subdirectory found there becomes a ScanTask, and the tasks run batch by
 * batch on the AsyncTask pool, all merging into one shared set of known document paths. That set
 * is copied into savedPaths and SharedPreferences, pushed to an open type list, and counted per
 * document type for the labels. Type lists, the directory browser and the selected-files panel are
 * child fragments shown in one container, and the picked paths go back to the caller as an
 * activity result.
 */
package com.prirarix.fileselector.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.storage.StorageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.prirarix.baselib.util.FileLogger;
import com.prirarix.fileselector.R;
import com.prirarix.fileselector.adapter.FileSelectorAdapter;
import com.prirarix.fileselector.bean.FileItem;
import com.prirarix.fileselector.util.FileSelectorConstants;
import com.prirarix.fileselector.util.FileUtils;
import com.prirarix.whistle.common.utils.ListUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FileSelectorFragment extends Fragment implements View.OnClickListener {
    private final String tag = getClass().getSimpleName();
    /**
     * Read from the intent extra EXTRA_SIZE_LIMIT, defaulting to 0.
     */
    public int fileType;
    public DirectoryBrowserFragment directFragment; // 目录选择Fragment
    public SelectedPanelFragment selectedPanel; // 已选择文档列表Fragment
    protected FileSelectorAdapter fileAdapter;
    protected Class<?> resultClass;
    /**
     * Storage volume paths whose listing succeeded, filled by loadStorageRoots; it is never empty
     * afterwards, since the phone's root path is added when no volume qualifies.
     */
    ArrayList<String> storageRoots = new ArrayList<>();
    int listPosition;
    // The directory browser's path bar, kept here while the browser's view is rebuilt.
    List<String> savedCrumbPaths = new ArrayList<>();
    /**
     * When true, leaving through the close button or an idle back press asks for confirmation in a
     * dialog instead of finishing at once.
     */
    public boolean finishPending = false;
    List<String> selectedPaths;
    /**
     * Set from the intent; when true the directory browser opens right away, no scan starts, and
     * back presses finish the activity.
     */
    private boolean singleTypeMode = false;
    public boolean multiSelect = false;
    /**
     * Replaced in onCreateView by the EXTRA_TYPE_LIMIT list from the intent, which is null when
     * that extra is absent.
     */
    public ArrayList<String> excludedPaths = new ArrayList<>();
    // 扫描任务列表
    private List<ScanTask> scanTasks;
    // 正在执行的扫描任务
    private List<ScanTask> currentTasks;
    private View rootView;
    private ViewGroup fragmentContainer;
    private View selectedCountClickPanel;
    private Context context;
    private View closeButton;
    private ArrayList<String> initialPaths;
    private FragmentManager fragmentManager;
    private View selectedCountPanel;
    private TextView docCountView;
    private View confirmButton;
    private TextView wordCountView;
    private TextView excelCountView;
    private TextView pptCountView;
    private TextView pdfCountView;
    private TextView zipCountView;
    /**
     * Subdirectories found directly under the scanned roots; each one becomes a ScanTask.
     */
    private List<String> directories;
    /**
     * Files found directly under the scanned roots, merged into the known paths before any task
     * starts.
     */
    private Set<String> files;
    /**
     * Document paths from earlier scans, loaded from SharedPreferences and rewritten by
     * saveSelectedPaths from worker threads, so saveSelectedPaths and openTypeList take its lock.
     */
    private Set<String> savedPaths;
    private SharedPreferences prefs;
    private Activity activity;
    private SharedPreferences.Editor prefsEditor;
    private FilteredFileFragment typeFragment;
    private Handler handler;
    /**
     * Tasks split into batches; only the batch at index 0 runs, and it is removed once all of its
     * tasks finish.
     */
    private List<List<ScanTask>> taskBatches = new ArrayList<>();
    private View loadingView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * super.onAttach(Context) calls this overload when the host is an activity, so activity is set
     * before onCreateView reads the intent from it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the container's layout params are not applied to the root
        // view.
        rootView = inflater.inflate(R.layout.activity_type_select, null);
        singleTypeMode = activity.getIntent().getBooleanExtra(FileSelectorConstants.EXTRA_SINGLE_TYPE_MODE, false);
        multiSelect = activity.getIntent().getBooleanExtra(FileSelectorConstants.EXTRA_MULTI_MODE, false);
        fileType = activity.getIntent().getIntExtra(FileSelectorConstants.EXTRA_SIZE_LIMIT, 0);
        excludedPaths = activity.getIntent().getStringArrayListExtra(FileSelectorConstants.EXTRA_TYPE_LIMIT);
        listPosition = activity.getIntent().getIntExtra(FileSelectorConstants.LIST_POS, 0);
        wordCountView = rootView.findViewById(R.id.word_count);
        excelCountView = rootView.findViewById(R.id.excel_count);
        pptCountView = rootView.findViewById(R.id.ppt_count);
        pdfCountView = rootView.findViewById(R.id.pdf_count);
        zipCountView = rootView.findViewById(R.id.zip_count);
        loadingView = rootView.findViewById(R.id.loading_view);
        fragmentContainer = rootView.findViewById(R.id.fragment_container);
        // The child container stays hidden until a type list, the browser or the selected panel is
        // added to it.
        fragmentContainer.setVisibility(View.GONE);

        rootView.findViewById(R.id.select_direct).setOnClickListener(this);
        rootView.findViewById(R.id.select_pdf).setOnClickListener(this);
        rootView.findViewById(R.id.select_word).setOnClickListener(this);
        rootView.findViewById(R.id.select_ppt).setOnClickListener(this);
        rootView.findViewById(R.id.select_excel).setOnClickListener(this);
        rootView.findViewById(R.id.select_zip).setOnClickListener(this);
        closeButton = rootView.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(this);

        fragmentManager = getChildFragmentManager();
        docCountView = rootView.findViewById(R.id.tv_doc_count);

        selectedCountClickPanel = rootView.findViewById(R.id.selected_count_click_panel);
        selectedCountClickPanel.setOnClickListener(this);

        selectedCountPanel = rootView.findViewById(R.id.selected_count_panel);
        confirmButton = rootView.findViewById(R.id.confirm_btn);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSelection();
            }
        });

        // Confirm and the count panel stay disabled until updateCounts sees at least one
        // selection.
        confirmButton.setEnabled(false);
        selectedCountClickPanel.setEnabled(false);
        selectedPaths = Collections.synchronizedList(new ArrayList<String>());
        initData();
        return rootView;
    }

    private void initData() {
        fileAdapter = new FileSelectorAdapter(activity, this);
        initialPaths = new ArrayList<String>();
        // Paths the caller already chose are marked selected in the adapter, so confirmSelection
        // returns them while their selected flag stays true.
        if (activity.getIntent().getStringArrayListExtra(FileSelectorConstants.EXTRA_SELECTED_PATHS) != null) {
            initialPaths.addAll(activity.getIntent().getStringArrayListExtra(FileSelectorConstants.EXTRA_SELECTED_PATHS));
        }
        boolean multipleSelect = activity.getIntent().getBooleanExtra(FileSelectorConstants.EXTRA_SINGLE_CHOICE, false);
        fileAdapter.multiSelect = multipleSelect;
        // When the EXTRA_SINGLE_CHOICE flag is true, the adapter runs with multiSelect set and the
        // selected-count panel is hidden.
        selectedCountPanel.setVisibility(multipleSelect ? View.GONE : View.VISIBLE);
        resultClass = FileUtils.getClassByName(activity.getIntent().getStringExtra(FileSelectorConstants.EXTRA_SOURCE_CLASS));
        updateCounts(initialPaths.size());
        if (initialPaths.size() > 0) {
            for (String path : initialPaths) {
                FileItem f = FileUtils.toFileItem(path);
                f.selected = true;
                fileAdapter.selectedFiles.add(f);
            }
        }
        prefs = activity.getSharedPreferences("fileListStorage_5320", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // getStringSet returns null when nothing is stored yet, so an empty synchronized set is
        // made; otherwise the stored set is wrapped so worker threads can share it.
        savedPaths = prefs.getStringSet("path_key", null);
        if (savedPaths == null) {
            savedPaths = Collections.synchronizedSet(new HashSet<String>());
        } else {
            savedPaths = Collections.synchronizedSet(savedPaths);
        }
        // The loading view is shown only when a scan will run and there are no cached paths to
        // show. It is posted to the main thread queue, and hideLoading hides it once scanning
        // ends.
        if (!singleTypeMode && (savedPaths == null || savedPaths.size() == 0)) {
            handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loadingView.setVisibility(View.VISIBLE);
                }
            });
        }
        // Counts from the cached paths fill the labels before the new scan reports.
        updateCountLabels(savedPaths);
        directories = new ArrayList<>();
        files = new HashSet<>();
        // Runtime storage permission applies from API 23; onRequestPermissionsResult runs
        // scanRoots again once the request is granted.
        if (Build.VERSION.SDK_INT > 22) {
            FileUtils.requestStoragePermission(this);
        }
        loadStorageRoots();
        // In single type mode the browser is the whole UI and no background scan is started.
        if (singleTypeMode) {
            directFragment = new DirectoryBrowserFragment();
            fragmentManager.beginTransaction().add(R.id.fragment_container, directFragment).commit();
            fragmentContainer.setVisibility(View.VISIBLE);
        } else {
            scanRoots();
        }
    }

    @Override
    public void onClick(View v) {
        // The browser is added without a back stack entry; each type button opens a list with its
        // own title and type key.
        if (v.getId() == R.id.select_direct) {
            directFragment = new DirectoryBrowserFragment();
            fragmentManager.beginTransaction().add(R.id.fragment_container, directFragment).commit();
            fragmentContainer.setVisibility(View.VISIBLE);
        } else {
            if (v.getId() == R.id.select_zip) {
                openTypeList("压缩文档", "zip");
            } else if (v.getId() == R.id.select_word) {
                openTypeList("Word文档", "word");
            } else if (v.getId() == R.id.select_ppt) {
                openTypeList("PPT文档", "ppt");
            } else if (v.getId() == R.id.select_excel) {
                openTypeList("Excel文档", "excel");
            } else if (v.getId() == R.id.select_pdf) {
                openTypeList("PDF文档", "pdf");
            } else if (v.getId() == R.id.selected_count_click_panel) {
                // 跳转到显示被选中文件的界面
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Only one selected panel opens at a time. It goes on the back stack so
                // removeFragment can pop it, and the count label stays disabled until it closes.
                if (this.selectedPanel == null) {
                    selectedPanel = new SelectedPanelFragment();
                    fragmentTransaction.replace(R.id.fragment_container, selectedPanel);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    docCountView.setEnabled(false);
                    fragmentContainer.setVisibility(View.VISIBLE);
                }
            } else if (v.getId() == R.id.btn_close) {
                // 关闭界面，必要时弹出退出提示框
                this.handleBack();
            }
        }
    }

    protected void handleBack() {
        // While the dialog is up the close button is disabled, so a second dialog cannot open;
        // cancelling the dialog enables it again.
        if (finishPending) {
            closeButton.setEnabled(false);
            showExitDialog();
        } else {
            activity.finish();
        }
    }

    private void loadStorageRoots() {
        try {
            StorageManager sm = (StorageManager) activity.getSystemService(Activity.STORAGE_SERVICE);
            Class<?> stoargeManager = (Class<?>) sm.getClass();
            // getVolumePaths is called by reflection. Any failure is only logged; the phone's own
            // storage is used when no volume was found.
            Method getVolumePaths = stoargeManager.getMethod("getVolumePaths");
            String[] sdPaths = (String[]) getVolumePaths.invoke(sm);
            for (int i = 0; i < sdPaths.length; i++) {
                // A volume is kept only if it can be listed; listFiles returns null for missing or
                // unreadable paths.
                if (new File(sdPaths[i]).listFiles() != null) {
                    storageRoots.add(sdPaths[i]);
                }
                Log.i("SDCard", "--------SDCARD COUNTS-" + sdPaths.length + "-----PATH--" + sdPaths[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.error(tag, "crash -- " + e.getMessage());
        }
        if (storageRoots.isEmpty()) {
            storageRoots.add(FileUtils.getRootPath());
        }
    }

    /**
     * Scans only the first two entries of storageRoots: the first is always read, the second only
     * when present.
     */
    private void scanRoots() {
        File f;
        File addStorage;
        f = new File(storageRoots.get(0));
        addStorage = null;
        if (storageRoots.size() > 1) {
            addStorage = new File(storageRoots.get(1));
        }
        // Both roots fill directories and files on this thread, and only then are the
        // per-directory tasks made from directories.
        scanDirectory(f);
        if (addStorage != null) {
            scanDirectory(addStorage);
        }
        scanPaths(directories);
    }

    public final Class<?> getResultClass() {
        return this.resultClass;
    }

    /**
     * Closes the open type list or directory browser. When the browser is all the selector shows,
     * it stays and TOSELECTFROMDIR tells the caller to leave the selector instead.
     */
    public final int goBack() {
        if (singleTypeMode) {
            return FileSelectorConstants.TOSELECTFROMDIR;
        }
        clearFragments();
        return 0;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Rescans only when the first requested permission was granted; a refusal leaves the lists
        // as they are.
        if (requestCode == 1633) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                scanRoots();
            }
        }
    }

    private void scanDirectory(File f) {
        // Only entries passing DOCUMENT_FILTER are seen. Directories that isIgnoredDirectory
        // accepts are skipped, other directories go to directories, and non-directories go to
        // files. A null listing adds nothing.
        File[] fs = f.listFiles(FileUtils.DOCUMENT_FILTER);
        if (fs != null) {
            for (File file : fs) {
                if (file.isDirectory()) {
                    if (!FileUtils.isIgnoredDirectory(file.getName()))
                        directories.add(file.getPath());
                } else {
                    files.add(file.getPath());
                }
            }
        }
    }

    /**
     * 更新被选中的文档数量显示
     */
    public final void updateCounts(int size) {
        // For example, size 3 shows "3个文档" and enables both controls, while 0 clears the text and
        // disables them.
        if (size > 0) {
            docCountView.setText(size + "个文档");
        } else {
            docCountView.setText("");
        }
        confirmButton.setEnabled(size > 0);
        selectedCountClickPanel.setEnabled(size > 0);
    }

    private void showExitDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        View contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_confirm_center, null);
        Button ok = (Button) contentView.findViewById(R.id.ok);
        Button cancel = (Button) contentView.findViewById(R.id.cancel);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileSelectorFragment.this.activity.finish();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel enables the close button again, which handleBack and finishIfIdle
                // disabled before opening the dialog.
                if (dialog != null && !activity.isFinishing()) {
                    dialog.dismiss();
                    closeButton.setEnabled(true);
                }
            }
        });
        // Back presses and outside touches cannot dismiss the dialog, so only its two buttons
        // close it.
        dialog.setCancelable(false);
        dialog.show();

        // The custom view is set after show(), because AlertDialog builds its own content when
        // first shown and would replace a view set earlier.
        dialog.setContentView(contentView);

    }

    @SuppressLint("RestrictedApi")
    public final void clearFragments() {
        // All child fragments are removed in a single transaction and every child reference is
        // cleared, so handleBackPress falls through to finishIfIdle next time.
        if (fragmentManager.getFragments() != null) {
            List<Fragment> fragments = fragmentManager.getFragments();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            for (int i = 0; i < fragments.size(); i++) {
                Fragment fragment = fragments.get(i);
                if (fragment != null)
                    fragmentTransaction.remove(fragment);
            }
            fragmentTransaction.commit();
        }
        selectedPanel = null;
        typeFragment = null;
        directFragment = null;
        fragmentContainer.setVisibility(View.GONE);
    }

    public final void removeFragment(ChildFragment fragment) {
        // popBackStack undoes the selected panel's transaction, which was committed with
        // addToBackStack. The fragment is also removed directly, which covers a child added
        // without a back stack entry.
        fragmentManager.popBackStack();
        fragmentManager.beginTransaction().remove(fragment).commit();
        selectedPanel = null;
        // The container stays visible while the browser or a type list is still open beneath.
        if (directFragment == null && typeFragment == null) {
            fragmentContainer.setVisibility(View.GONE);
        }
        docCountView.setEnabled(true);
    }

    /**
     * 打开某个类型列表界面
     */
    private void openTypeList(String title, String type) {
        HashSet<String> filePaths;
        // The list gets its own copy, taken under the set's lock because worker threads may be
        // rewriting savedPaths.
        synchronized (savedPaths) {
            filePaths = new HashSet<>(savedPaths);
        }
        typeFragment = new FilteredFileFragment(filePaths, title, type);
        fragmentManager.beginTransaction().add(R.id.fragment_container, typeFragment).commit();
        fragmentContainer.setVisibility(View.VISIBLE);
    }

    /**
     * 为每个目录创建扫描任务并开始扫描
     *
     * @param paths 目录
     */
    private void scanPaths(List<String> paths) {
        // One synchronized set, seeded from the cache, is shared by every task as knownPaths. The
        // top-level files are merged into it first, and the cache is saved when mergePaths reports
        // a change.
        Set<String> filePaths = Collections.synchronizedSet(new HashSet<String>());
        filePaths.addAll(savedPaths);
        boolean update = FileUtils.mergePaths(files, filePaths, FileUtils.getRootPath());

        if (update) {
            saveSelectedPaths(filePaths);
        }
        scanTasks = new ArrayList<>();
        for (String path : paths) {
            scanTasks.add(new ScanTask(path, filePaths));
        }
        startScanTasks();
    }

    /**
     * 开始扫描任务
     */
    private void startScanTasks() {
        // With no subdirectories there is nothing to wait for, so the loading view is hidden from
        // a posted runnable.
        if (scanTasks == null || scanTasks.isEmpty()) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    hideLoading();
                }
            });
            return;
        }
        taskBatches = FileUtils.splitIntoBatches(scanTasks);
        if (ListUtils.isEmpty(taskBatches)) {
            return;
        }
        // Only the first batch starts here; ScanTask.onPostExecute starts each later batch after
        // the one before it has fully finished.
        currentTasks = taskBatches.get(0);
        for (ScanTask task : currentTasks) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * 保存扫描到的文档路径
     */
    private void saveSelectedPaths(Set<String> filePaths) {
        // savedPaths is cleared and refilled under its lock, so other holders of that lock never
        // see it half filled. filePaths is locked too while it is copied, because other tasks may
        // be adding to it.
        synchronized (savedPaths) {
            savedPaths.clear();
            synchronized (filePaths) {
                savedPaths.addAll(filePaths);
            }
        }
        // An open type list gets the new set through its handler, which delivers it on that
        // handler's thread even when this method runs on a worker.
        if (typeFragment != null) {
            Message message = new Message();
            message.obj = filePaths;
            message.what = 1388;
            typeFragment.handler.sendMessage(message);
        }
        // 将文档路径存储到SharedPreferences中
        synchronized (this) {
            prefsEditor.clear();
            synchronized (filePaths) {
                prefsEditor.putStringSet("path_key", filePaths);
            }
            prefsEditor.apply();
        }
    }

    public boolean handleBackPress() {
        // In single type mode a back press finishes the activity outright. Otherwise the first
        // open child, checked in the order selected panel, browser, type list, handles it and its
        // result is returned.
        if (singleTypeMode) {
            activity.finish();
            return true;
        }
        if (selectedPanel != null) {
            return selectedPanel.handleBack();
        }
        if (directFragment != null) {
            return directFragment.navigateUp();
        }
        if (typeFragment != null) {
            return typeFragment.handleBack();
        }
        // With no child open, the activity finishes or asks first, and false is returned either
        // way.
        this.finishIfIdle();
        return false;
    }

    protected void finishIfIdle() {
        // Does nothing while any child fragment is open.
        if (this.selectedPanel == null && this.typeFragment == null && this.directFragment == null) {
            if (this.finishPending) {
                closeButton.setEnabled(false);
                showExitDialog();
            } else {
                activity.finish();
            }
        }
    }

    /**
     * 确定按钮，将选择的获取返回上个界面
     */
    public void confirmSelection() {
        // resultClass comes from EXTRA_SOURCE_CLASS. The intent carries only the paths whose item
        // is still marked selected, in adapter order.
        Intent intent = new Intent(activity, resultClass);
        ArrayList<String> paths = new ArrayList<String>();
        List<FileItem> list = fileAdapter.selectedFiles;
        for (int i = 0; list != null && i < list.size(); i++) {
            if (list.get(i).selected) {
                paths.add(list.get(i).path);
            }
        }
        intent.putStringArrayListExtra(FileSelectorConstants.EXTRA_RESULT_PATHS, paths);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    /**
     * 更新各个类型文档页面显示的文档数量
     */
    private void updateCountLabels(Set<String> filePaths) {
        synchronized (filePaths) {
            int wordFileCount = 0;
            int excelFileCount = 0;
            int pptFileCount = 0;
            int pdfFileCount = 0;
            int zipFileCount = 0;

            for (String path : filePaths) {
                String type = null;
                try {
                    // The type is the text after the last dot, e.g. "/sdcard/a.docx" gives "docx".
                    // With no dot, lastIndexOf gives -1 and the whole path is used.
                    type = path.substring(path.lastIndexOf(".") + 1, path.length());
                } catch (Exception e) {
                    FileLogger.error(tag, "crash -- " + e.getMessage());
                    continue;
                }
                // The five checks are independent, so an extension listed under more than one type
                // counts for each of them.
                if (FileSelectorConstants.WORD_TYPES.contains(type)) {
                    wordFileCount++;
                }
                if (FileSelectorConstants.EXCEL_TYPES.contains(type)) {
                    excelFileCount++;
                }
                if (FileSelectorConstants.PPT_TYPES.contains(type)) {
                    pptFileCount++;
                }
                if (FileSelectorConstants.PDF_TYPES.contains(type)) {
                    pdfFileCount++;
                }
                if (FileSelectorConstants.ZIP_TYPES.contains(type)) {
                    zipFileCount++;
                }
            }
            wordCountView.setText(String.valueOf(wordFileCount));
            excelCountView.setText(String.valueOf(excelFileCount));
            pptCountView.setText(String.valueOf(pptFileCount));
            pdfCountView.setText(String.valueOf(pdfFileCount));
            zipCountView.setText(String.valueOf(zipFileCount));
        }
    }

    private void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unfinished tasks are cancelled with interruption allowed. Cancelled tasks do not reach
        // onPostExecute, so the batch chain stops there.
        if (!ListUtils.isEmpty(scanTasks) && !ListUtils.isEmpty(taskBatches)) {
            for (ScanTask scanTask : scanTasks) {
                // 取消在执行的任务
                if (scanTask != null && scanTask.getStatus() != AsyncTask.Status.FINISHED) {
                    scanTask.cancel(true);
                }
            }
        }
        hideLoading();
    }

    /**
     * Scans one subdirectory on the AsyncTask pool and merges what it finds into the set it shares
     * with every other task.
     */
    final class ScanTask extends AsyncTask<Void, Void, Set<String>> {
        private String path;
        private Set<String> knownPaths;

        public ScanTask(String path, Set<String> knownPaths) {
            this.path = path;
            this.knownPaths = knownPaths;
        }

        @Override
        protected final Set<String> doInBackground(Void... params) {
            // Runs on a worker thread, so the save may happen while other tasks still run. The
            // result is always null, since all output goes through knownPaths.
            Set<String> foundPaths = new HashSet<String>();
            FileUtils.collectFiles(path, foundPaths);
            boolean update = FileUtils.mergePaths(foundPaths, knownPaths, path);
            if (update && !foundPaths.isEmpty()) {
                saveSelectedPaths(knownPaths);
            }
            return null;
        }

        @Override
        protected final void onPostExecute(Set<String> folders) {
            super.onPostExecute(folders);
            // Runs on the main thread, so currentTasks and taskBatches change here without
            // locking. The next batch starts only when the last task of the current one reports.
            currentTasks.remove(this);
            if (currentTasks.size() > 0) return;
            taskBatches.remove(0);
            if (taskBatches.size() > 0) {
                // 当前批次任务执行完毕，开始执行下一批任务
                currentTasks = taskBatches.get(0);
                for (ScanTask task : currentTasks) {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } else {
                // After the final batch the full set is saved once more, the type counts are
                // redrawn from it, and the loading view is hidden.
                saveSelectedPaths(knownPaths);
                updateCountLabels(knownPaths);
                hideLoading();
            }
        }
    }
}
