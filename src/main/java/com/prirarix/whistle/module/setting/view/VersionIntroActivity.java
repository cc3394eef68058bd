/*
 * Shows release notes read from the bundled asset version_intro.json. loadVersionIntro reads the
 * whole file into a string and parses it with Gson into a VersionBean. onCreate then reverses the
 * entries and turns each one into a row map for MultiLayoutAdapter. Each row holds "V" plus the
 * version, the feature lines joined as dash-prefixed text, and a divider padding.
 */
package com.prirarix.whistle.module.setting.view;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.prirarix.baselib.swipeback.SwipeBackPresenter;
import com.prirarix.baselib.swipeback.SwipeBackView;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.SwipeBackActivity;
import com.prirarix.whistle.common.entity.VersionBean;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.baselib.util.UiUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.widget.MultiLayoutAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VersionIntroActivity extends SwipeBackActivity<SwipeBackView, SwipeBackPresenter<SwipeBackView>> {
    private static final String TAG = VersionIntroActivity.class.getSimpleName();

    private ListView listView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version_intro);
        setIphoneTitle(R.string.version_intro);

        listView = (ListView) $(R.id.lv);

        VersionBean versionBean = loadVersionIntro();

        List<Map<String, Object>> items = new ArrayList<>();

        // These keys must match the ones put into each row map below; "fucntion" is used on both
        // sides, so the two agree.
        String[] froms = {"version", "fucntion"};
        int[] to = {R.id.version, R.id.func};
        Map<Integer, String[]> layoutMapping = new HashMap<Integer, String[]>();
        Map<Integer, int[]> viewIDMapping = new HashMap<Integer, int[]>();
        layoutMapping.put(R.layout.item_verision_intro, froms);
        viewIDMapping.put(R.layout.item_verision_intro, to);

        // The items list is still empty here; rows are added to it in the loop below, before
        // setAdapter is called.
        MultiLayoutAdapter versionAdapter = new MultiLayoutAdapter(this, items, new int[]{R.layout.item_verision_intro}, layoutMapping, viewIDMapping, 0, 0);
        List<VersionBean.SchoolBean> schoolList = versionBean.getSchool();
        // Reverses the parsed list in place, so the last entry in the JSON is shown first.
        Collections.reverse(schoolList);
        for (VersionBean.SchoolBean schoolBean : schoolList) {
            Map<String, Object> item = new HashMap<>();
            item.put(froms[0], "V" + schoolBean.getVersion());
            String str = "";
            // Example: func ["a","b"] gives "- a\n- b", with no trailing newline. A null or empty
            // list leaves the text as "".
            if (schoolBean.getFunc() != null && schoolBean.getFunc().size() > 0) {
                for (int i = 0; i < schoolBean.getFunc().size(); i++) {
                    str += "- " + schoolBean.getFunc().get(i);

                    if (i != schoolBean.getFunc().size() - 1) {
                        str += "\n";
                    }
                }
            }
            item.put(froms[1], str);
            // Compared by reference, so only the final row, which was the first JSON entry, gets 0
            // padding; every other row gets 16dp converted to pixels.
            item.put("divider_padding", schoolList.get(schoolList.size() - 1) == schoolBean ? 0 : UiUtils.dpToPx(this, 16.0F));
            items.add(item);
        }
        listView.setAdapter(versionAdapter);

    }

    /**
     * Returns null if the asset cannot be opened or the JSON fails to parse, after printing the
     * exception.
     */
    private VersionBean loadVersionIntro() {
        BufferedReader reader = null;
        VersionBean versionBean = null;
        try {
            reader = new BufferedReader(new InputStreamReader(getResources().getAssets().open("version_intro.json")));
            String str = "";
            String outString = "";
            while ((str = reader.readLine()) != null) {
                // A newline is appended after every line, so the text passed to Gson keeps the
                // file's line breaks plus one trailing newline.
                outString += str + "\n";
            }
            AppLogger.debug(TAG, "version intro : " + outString);
            versionBean = WhistleUtils.gson.fromJson(outString, VersionBean.class);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs in finally, so the reader is closed even when reading or parsing throws.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        return versionBean;
    }

    @Override
    protected View createLeftView() {
        return super.generateDefaultLeftView();
    }
}
