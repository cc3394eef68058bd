/*
 * Previews a local file, named by the "filePath" intent extra, inside a TbsReaderView. Extensions
 * found in previewTypes are opened in the reader; any other file, or a file with no extension, is
 * passed to FileUtils.openFile and the activity finishes. Each launch first broadcasts a
 * stop-download action carrying "notifyId" and cancels that notification. onNewIntent stops the
 * current reader and previews the new intent, onDestroy stops the reader, and the title bar's
 * right button opens the file in another app.
 */
package com.prirarix.whistle.module.browser.view;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.widget.IphoneTitleBar;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.baselib.widget.WhistleIconFont;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.IphoneTitleBarActivity;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.baselib.util.UiUtils;
import com.prirarix.whistle.common.utils.FileUtils;
import com.tencent.smtt.sdk.TbsReaderView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OpenFileActivity extends IphoneTitleBarActivity implements TbsReaderView.ReaderCallback
{
    /**
     * Upper-case extensions the reader can show; the suffix is upper-cased before the lookup, so
     * "report.pdf" matches "PDF".
     */
    private static List previewTypes = new ArrayList();
    private String filePath;
    private String fileSuffix;
    private TbsReaderView readerView;
    static 
    {
        previewTypes.add("DOCX");
        previewTypes.add("PPTX");
        previewTypes.add("XLSX");
        previewTypes.add("DOC");
        previewTypes.add("PPT");
        previewTypes.add("XLS");
        previewTypes.add("PDF");
        previewTypes.add("TXT");
    }
    
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setIphoneTitle("文件预览");
        setContentView(R.layout.activity_open_file);
        previewFile();
        return;
    }

    protected View createRightView()
    {
        // A menu icon of size 20 with 16 dp of horizontal padding on each side.
        View rightView = IphoneTitleBar.createIconButton(this, WhistleIconFont.Icon.ico_menu_more_big, 20, R.color.select_gray_to_theme);
        rightView.setPadding(UiUtils.dpToPx(this, 16.0F), 0, UiUtils.dpToPx(this, 16.0F), 0);
        rightView.setOnClickListener(new ContinuousClickListener(500)
        {
            public final void onContinuousClick(View v ) {
                // Does nothing when no path was given.
                if (!TextUtils.isEmpty(OpenFileActivity.this.filePath))
                    FileUtils.openFile(OpenFileActivity.this, new File(OpenFileActivity.this.filePath));
            }
        });
        return rightView;
    }

    private void previewFile()
    {
        // -1 means the launching intent named no notification.
        int notifyId = getIntent().getIntExtra("notifyId", -1);
        Bundle bundle = new Bundle();
        bundle.putInt("notifyId", notifyId);
        // Sent on every preview, even when notifyId is -1.
        BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_stop_download_service", bundle);
        if (notifyId != -1)
            ((NotificationManager)getSystemService("notification")).cancel(notifyId);
        filePath = getIntent().getStringExtra("filePath");
        boolean fileExists;
        String s;
        if ((!TextUtils.isEmpty(filePath)) && new File(filePath).exists())
            fileExists = true;
        else
            fileExists = false;
        // A missing extra or a path that does not exist closes the activity after a toast.
        if (!fileExists)
        {
            ToastUtils.show("文件不存在");
            finish();
            return;
        }
        //取文件后缀名
        s = "";
        if (TextUtils.isEmpty(filePath))
        {
            AppLogger.debug("OpenFileActivity", "paramString---->null");
        }
        else
        {
            AppLogger.debug("OpenFileActivity", "paramString:" + filePath);
            // Takes the text after the last dot, so "a.tar.gz" gives "gz"; with no dot the suffix
            // stays empty.
            int dotIndex = filePath.lastIndexOf('.');
            if (dotIndex < 0)
            {
                AppLogger.debug("OpenFileActivity", "i <= -1");
            }
            else
            {
                s = filePath.substring(dotIndex + 1);
                AppLogger.debug("OpenFileActivity", "paramString.substring(i + 1)------>" + s);
            }
        }
        fileSuffix =  s;
        // Unsupported or empty suffix: a toast, then the file is handed to FileUtils.openFile and
        // the activity closes.
        if ((  s).isEmpty() || !previewTypes.contains(  s.toUpperCase()))
        {
            ToastUtils.show("暂不支持预览此格式文件");
            FileUtils.openFile(this, new File(filePath));
            finish();
            return;
        }
        FrameLayout rootView = (FrameLayout)findViewById(R.id.root_view);
        readerView = new TbsReaderView(this, this);
        // -1 is MATCH_PARENT for both width and height.
        rootView.addView( readerView, -1, -1);
        Bundle bs = new Bundle();
        bs.putString("filePath", filePath);
        // The external storage root is passed to the reader as its temp path.
        bs.putString("tempPath", Environment.getExternalStorageDirectory().getPath());
        boolean isCanOpen = readerView.preOpen(fileSuffix, false);
        // The file is opened only if preOpen accepts the suffix; otherwise the reader view stays
        // empty.
        if (isCanOpen)
        {
            readerView.openFile(bs);
        }

    }

    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Stops the current reader before the intent is swapped and the new file is previewed.
        stopReader();
        setIntent(intent);
        previewFile();
    }

    protected View createLeftView()
    {
        return generateDefaultLeftView();
    }

    protected void onDestroy()
    {
        stopReader();
        super.onDestroy();
    }

    private void stopReader()
    {
        if (readerView != null)
            readerView.onStop();
    }

    public void onCallBackAction(Integer integer, Object o, Object o1)
    {
        // Logs each reader callback with its action code and both arguments.
        AppLogger.debug("tbsTest", (new StringBuilder("int --> ")).append(integer).append(o).append(o1).toString());
    }
}
