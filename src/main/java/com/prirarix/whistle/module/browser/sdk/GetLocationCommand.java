/*
 * Gets a single location fix from the AMap location client and reports coordinates, speed,
 * accuracy and address fields to the page. The constructor creates the client, execute reads
 * needAddress and asks for fine location permission, and only after permission is granted is the
 * listener attached, the options set and the fix started. The first listener callback stops and
 * destroys the client, which nothing here recreates, so each command object serves one location
 * request.
 */
package com.prirarix.whistle.module.browser.sdk;

import android.Manifest;
import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.prirarix.baselib.permission.PermissionActivity;
import com.prirarix.baselib.util.JsonHelper;

import java.util.List;

import org.json.JSONObject;

/**
 * 获取地理位置
 */
public class GetLocationCommand extends BrowserCommand {
    //声明AMapLocationClient类对象
    public AMapLocationClient mLocationClient = null;
    //声明定位回调监听器
    public AMapLocationListener mLocationListener = null;
    //声明AMapLocationClientOption对象
    public AMapLocationClientOption mLocationOption = null;
    /**
     * Set from the page's needAddress before permission is requested and read later, when the
     * options are built in onGranted.
     */
    private boolean needAddress = false;

    public GetLocationCommand(BrowserProxy browserProxy, String actionId, String callBackId) {
        super(browserProxy, actionId, callBackId);
        //初始化定位
        mLocationClient = new AMapLocationClient(browserProxy.getBrowser().getApplicationContext());
    }

    @Override
    public void execute(JSONObject arg) {
        try {
            // getInt throws when the key is missing or not numeric; the catch then leaves
            // needAddress false, so no address lookup is requested.
            needAddress = arg.getInt("needAddress") == 1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        proxy.getBrowser().requestPermission(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new PermissionActivity.PermissionHandler() {
                    @Override
                    public void onGranted() {
                        //设置定位回调监听
                        mLocationListener = new AMapLocationListener() {
                            @Override
                            public void onLocationChanged(AMapLocation amapLocation) {
                                // A null location sends no result at all, but the client is still
                                // shut down below.
                                if (amapLocation != null) {
                                    // Error code 0 means a good fix; numeric values are turned
                                    // into strings by concatenation, so a latitude of 30.5 is sent
                                    // as "30.5".
                                    if (amapLocation.getErrorCode() == 0) {
                                        //解析定位结果
                                        JSONObject result = new JSONObject();
                                        JsonHelper.putString(result, "latitude", amapLocation.getLatitude() + "");                // 纬度
                                        JsonHelper.putString(result, "longitude", amapLocation.getLongitude() + "");               // 经度
                                        JsonHelper.putString(result, "speed", amapLocation.getSpeed() + "");                   // 速度 m/s
                                        JsonHelper.putString(result, "accuracy", amapLocation.getAccuracy() + "");               // 精确度 m
                                        JsonHelper.putString(result, "address", amapLocation.getAddress());                    // 地址
                                        JsonHelper.putString(result, "province", amapLocation.getProvince());                  // 省信息
                                        JsonHelper.putString(result, "city", amapLocation.getCity());                       // 城市信息
                                        JsonHelper.putString(result, "district", amapLocation.getDistrict());                  // 区信息
                                        JsonHelper.putString(result, "street", amapLocation.getStreet());                     // 街道信息
                                        JsonHelper.putString(result, "streetNum", amapLocation.getStreetNum());                 // 街道门牌号信息
                                        JsonHelper.putString(result, "cityCode", amapLocation.getCityCode());                  // 城市编码
                                        JsonHelper.putString(result, "adCode", amapLocation.getAdCode());                    // 地区编码
                                        sendSucceedResult(result);

                                    } else {
                                        //显示错误信息
                                        sendFailedResult(amapLocation.getErrorCode()
                                                + "), " + amapLocation.getErrorInfo());
                                    }
                                }
                                // Runs after a success, an error code or a null location, so the
                                // client is released after its first callback in every case.
                                clearLocationListener();
                            }
                        };
                        //设置定位回调监听
                        mLocationClient.setLocationListener(mLocationListener);
                        //初始化AMapLocationClientOption对象
                        mLocationOption = new AMapLocationClientOption();
                        //设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
                        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
                        // Address lookup is requested only when the page asked for it with
                        // needAddress equal to 1.
                        mLocationOption.setNeedAddress(needAddress);
                        // A one-time fix; the listener also stops the client after its first
                        // callback, so the 5000 ms interval below never yields a second result.
                        mLocationOption.setOnceLocation(true);
                        mLocationOption.setWifiActiveScan(true);

                        // 设置是否允许模拟位置
                        mLocationOption.setMockEnable(false);

                        // 设置定位间隔,单位毫秒
                        mLocationOption.setInterval(5000);

                        //给定位客户端对象设置定位参数
                        mLocationClient.setLocationOption(mLocationOption);
                        //启动定位
                        mLocationClient.startLocation();

                    }

                    @Override
                    public void onDenied(Context context, List<String> permissions) {
                        // super.onDenied runs the permission helper's default handling before the
                        // page is told that location permission was refused.
                        super.onDenied(context, permissions);
                        sendFailedResult("未获取到定位权限");
                    }
                });

    }

    /**
     * Stops updates and destroys the client; the constructor is the only place a client is
     * created, so this instance cannot locate again afterwards.
     */
    private void clearLocationListener() {
        mLocationClient.stopLocation();
        mLocationClient.onDestroy();
    }
}
