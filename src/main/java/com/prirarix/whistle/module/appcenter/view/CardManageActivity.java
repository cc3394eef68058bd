/*
 * Hosts the home-card management screen: a CardManageFragment declared in the layout, plus a
 * search fragment added into its own container at creation. The editing flag is set and cleared by
 * the search fragment's open and cancel listeners. Back reads that flag to end a running search
 * instead of leaving. The title bar's right button opens CardSortActivity with the fragment's
 * addedApps; the button is created disabled, and its state and visibility change through the two
 * public setters.
 */
package com.prirarix.whistle.module.appcenter.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.widget.WhistleLoadingView;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.SwipeBackActivity;
import com.prirarix.whistle.common.utils.StatisticsUtils;
import com.prirarix.whistle.common.widget.SearchEditText;

import java.io.Serializable;

public class CardManageActivity extends SwipeBackActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragments are made again below, so restored ones are not kept.
        super.onCreate(null);
        try {
            setContentView(R.layout.activity_card_manage_layout);
            // The manage fragment comes from the layout, not from a transaction; if setContentView
            // or the lookup throws, the exception is swallowed and manageFragment keeps its
            // previous value.
            manageFragment = (CardManageFragment) getSupportFragmentManager().findFragmentById(R.id.card_manage_container);
        } catch (Exception e) {}
        setIphoneTitle("首页卡片管理");
        hideTitleDivider();
        setLoadingViewListener(new WhistleLoadingView.ActionListener() {
            @Override
            public void onEmptyClick(View v) {
            }

            @Override
            public void onRetryClick() {
                // Retry hands the reload to the manage fragment, passing true to loadCards.
                manageFragment.loadCards(true);
            }
        });
        
        setHideIMEWithoutEt(true);
        
        // 搜索
        FrameLayout fl = (FrameLayout) findViewById(R.id.app_center_fl_search);
        searchFragment = new CardManageSearchFragment();
        // The search fragment gets, as its result container, the same FrameLayout it is added into
        // below.
        searchFragment.resultContainer = fl;
        searchFragment.openListener = new SearchEditText.OnSearchStartListener() {
            @Override
            public void onSearchStart() {
                editing = true;
            }
        };
        searchFragment.closeListener = new SearchEditText.OnSearchCancelListener() {
            @Override
            public void onSearchCancel() {
                editing = false;
            }
        };
        
        getSupportFragmentManager().beginTransaction().add(R.id.app_center_fl_search, searchFragment).commit();
    }

    private CardManageSearchFragment searchFragment;
    
    @Override
    public void onBackPressed() {
        // A Back press during search only calls setSearching(false); editing is cleared only by
        // the cancel listener, and only then does Back leave the screen.
        if (editing) {// 处于搜索状态
            searchFragment.searchEditText.setSearching(false);
        } else {// 单纯返回
            super.onBackPressed();
        }
    }
    
    private View rightView;
    @Override
    protected View createLeftView() {
        return generateDefaultLeftView();
    }
    @Override
    protected View createRightView() {
        rightView = generateTextRightView("排序");
        // Starts disabled and stays so until setRightViewEnable(true) is called.
        rightView.setEnabled(false);
        rightView.setOnClickListener(new ContinuousClickListener(500) {
            @Override
            public void onContinuousClick(View v) {
                Intent intent = new Intent(CardManageActivity.this, CardSortActivity.class);
                Bundle bundle = new Bundle();
                // addedApps is cast to Serializable to travel under "list" inside the
                // "list_bundle" extra; a count event "076" is logged after the launch.
                bundle.putSerializable("list", (Serializable) manageFragment.addedApps);
                intent.putExtra("list_bundle", bundle);
                startActivity(intent);

                StatisticsUtils.onCountEvent(CardManageActivity.this, "076", StatisticsUtils.buildDomainParams());
            }
        });
        return rightView;
    }
    /**
     * rightView is assigned only in createRightView, so both setters need that method to have run
     * first; INVISIBLE hides the button but keeps its space in the title bar.
     */
    public final void setRightViewVisible(boolean show) {
        rightView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }
    @Override
    public void setRightViewEnable(boolean enabled) {
        rightView.setEnabled(enabled);
    }
    
    boolean editing = false;
    @Override
    protected void onResume() {
        super.onResume();
    }

    CardManageFragment manageFragment;
}
