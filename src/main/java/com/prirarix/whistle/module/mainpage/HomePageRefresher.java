package com.prirarix.whistle.module.mainpage;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;

import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.entity.CheckHomeNewResult;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpDispatcher;
import com.prirarix.whistle.common.http.HttpRequest;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.http.CheckHomeNewTypeToken23;
import com.prirarix.whistle.common.manager.sync.OnCloudConfigLoadedListener;
import com.prirarix.whistle.common.utils.ListUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.module.mainpage.view.MainPageView;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

/**
 * Pull-to-refresh handler for the home page. Instead of reloading everything, it asks the server
 * which sections changed and reloads only those.
 */
public final class HomePageRefresher implements SwipeRefreshLayout.OnRefreshListener {

    private MainPageView view;
    private SwipeRefreshLayout refreshLayout;
    private Context context;

    public HomePageRefresher(Context context, MainPageView mainPageView, SwipeRefreshLayout refreshLayout) {
        view = mainPageView;
        this.refreshLayout = refreshLayout;
        this.context = context;
    }

    @Override
    public final void onRefresh() {
        WhistleHttpApi api = WhistleHttpApi.getInstance();
        DefaultResponseListener listener = new DefaultResponseListener() {
            @Override
            public void onSuccess(HttpResponse2 response) {
                // The cast assumes the response data was parsed with the type built from
                // CheckHomeNewTypeToken23 below, so the type token and this cast must stay in step.
                List<String> needChangeList = ((DataObject<CheckHomeNewResult>)response.data)
                        .getData().getChangeArr();
                // A null or empty change list means nothing changed, so no section is reloaded.
                if (!ListUtils.isEmpty(needChangeList)) {
                    // Each key is checked on its own, so several sections can reload from one
                    // response; unknown keys are ignored.
                    if (needChangeList.contains("list")) {
                        view.loadFavoriteApps(true);
                    }
                    if (needChangeList.contains("collectCard")) {
                        view.loadHomeCards();
                    }
                    if (needChangeList.contains("getGallery")) {
                        view.loadCarouselGallery();
                    }
                    if (needChangeList.contains("reSendMsgInfo")) {
                        // The counter is bumped before the resend call starts; the listener
                        // counts it down when the resend is done.
                        view.pendingRequests++;
                        WhistleUtils.resendMsgInfo(WhistleApplication.getInstance2()
                                .getDeviceToken(), new OnCloudConfigLoadedListener() {
                            @Override
                            public void onLoaded() {
                                view.onRequestDone();
                            }
                        });
                    }
                    if (needChangeList.contains("getUserAuthority")) {
                        view.refreshAuthority();
                    }
                    if (needChangeList.contains("getUserInfo")) {
                        view.refreshUserInfo();
                    }
                }
            }

            @Override
            public void onFinish(HttpResponse2 response) {
                // When no section reloads (nothing changed, or the check failed) no request is
                // left to stop the spinner, so it is stopped here.
                if (view.pendingRequests == 0) {
                    refreshLayout.setRefreshing(false);
                }
            }
        };
        // asks the server which parts of the home page have changed
        HashMap<String, String> params = new HashMap<>();
        // The generic type token is taken from the api instance so the response is parsed as a
        // DataObject of CheckHomeNewResult.
        Type type = new CheckHomeNewTypeToken23().getType();
        // The request is sent with an empty parameter map; 400018 is passed as given.
        HttpDispatcher.dispatch(new HttpResponse2(400018, "m=optimization&a=homePageOptimiz", params, listener, type,
                HttpRequest.HttpMethod.GET));
    }
}
