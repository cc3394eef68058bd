/*
 * Handles the response to a head-image upload for MyHeadPreviewActivity. On success it shows a
 * toast and sets headUrl as the current user's head before passing the user to updateUserInfo. It
 * then shows the local file in the activity's headImage and saves the loaded bitmap to
 * ImageLoader's disk cache under headUrl. Last, it broadcasts the updated user as JSON along with
 * the local path. onFinish dismisses the activity's upload dialog, so uploadDialog must already be
 * set when a response arrives.
 */
package com.prirarix.whistle.module.preview.view;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.utils.imageloader.ImageLoaderUtils;

import java.io.IOException;

/**
 * <strong>修改头像的逻辑处理</strong> <li>1.更新用户头像url</li> <li>
 * 2.加载本地头像文件显示，并以头像url为key存入磁盘缓存</li> <li>
 * 3.把用户最新的信息以通知的方式进行更新首页的通知</li>
 */
final class MyHeadPreviewActivity$2 extends DefaultResponseListener {



	/**
	 * Holds three values: the activity whose package-visible fields the callbacks use, the new
	 * head URL (both the user's head and the cache key), and the local file path that is shown and
	 * broadcast.
	 */
	MyHeadPreviewActivity$2(MyHeadPreviewActivity param_1, String param_2, String param_3) {
		activity = param_1;
		headUrl = param_2;
		localPath = param_3;
	}



	@Override
	public final void onSuccess(HttpResponse2 response) {
		ToastUtils.makeText(activity.context, R.string.change_head_sucess, 1).show();
		//更新用户头像信息
	    UserBean userInCache = activity.application.getCurrentUser();
	    userInCache.setHead(headUrl);
	    activity.application.updateUserInfo(userInCache);
	    //更新头像文件
	    ImageLoaderUtils.displayImage(activity.headImage, ImageDownloader.Scheme.FILE.wrap(localPath), ImageLoaderUtils.localHeadOptions, new ImageLoadingListener() {

            @Override
		    public void onLoadingStarted(String imageUri, View view) {

		    }

            @Override
		    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

		    }

            @Override
		    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		        activity.headImage.setImageBitmap(loadedImage);
		        try {
		            // Keyed by headUrl so that a later ImageLoader request for that URL can be
		            // served from disk instead of downloading the image that was just uploaded.
		            ImageLoader.getInstance().getDiskCache().save(headUrl, loadedImage);
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
		    }
		    @Override
		    public void onLoadingCancelled(String imageUri, View view) {

		    }
		});

	    //封装消息体通知主界面头像的更新
	    Bundle bundle = new Bundle();
        // Read after updateUserInfo so the JSON carries the new head URL.
        bundle.putString("my_info", WhistleUtils.gson.toJson(activity.application.getCurrentUser()));
        if (localPath != null) {
            bundle.putString("head_local_path", localPath);
        }
        BroadcastUtils.sendBroadcast("com.prirarix.my_info_changed", bundle);
	}

	@Override
	public final void onFinish(HttpResponse2 response) {
		// activity.uploadDialog must be non-null here, because the activity creates it before
		// starting an upload.
		super.onFinish(response);
        activity.uploadDialog.dismiss();
	}

	private MyHeadPreviewActivity activity;
    private String headUrl;
    private String localPath;
}
