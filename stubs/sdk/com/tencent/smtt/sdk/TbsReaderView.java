// Stand-in for the Tencent TBS browser engine SDK: written for this project, not the vendor's code.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Document reader view. The stand-in has no office or PDF engine: it shows plain text files only,
 * in a scrolling text view, and raises no reader events.
 */
public class TbsReaderView extends FrameLayout {

    /**
     * Told of reader events such as page changes.
     */
    public interface ReaderCallback {

        void onCallBackAction(Integer actionType, Object args, Object result);
    }

    public TbsReaderView(Context context, ReaderCallback callback) {
        super(context);
    }

    /**
     * @return whether files with this extension can be shown
     */
    public boolean preOpen(String fileExtension, boolean download) {
        return "txt".equalsIgnoreCase(fileExtension);
    }

    /**
     * Shows the file named by the bundle's "filePath".
     */
    public void openFile(Bundle bundle) {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(bundle.getString("filePath")), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        TextView textView = new TextView(getContext());
        textView.setText(text);
        ScrollView scrollView = new ScrollView(getContext());
        scrollView.addView(textView);
        addView(scrollView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void onStop() {
        removeAllViews();
    }
}
