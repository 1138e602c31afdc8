/*
 * Receives WeChat SDK callbacks, turns each response into a broadcast within this app, and then
 * closes. The app id comes from the manifest meta-data "WeixinAppId" and also forms the broadcast
 * action, so a receiver listens on "<package>.<appId>".
 */
package com.garvalio.fm.plugins.weixin;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信回调
 *  appId存于meta-data，name为WeixinAppId
 */
public final class WXEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {

    private String appId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // handleIntent reads the launching intent and calls onReq or onResp on this activity.
        IWXAPI api = WXAPIFactory.createWXAPI(this, getAppId());
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
        // Every request falls to default and is ignored.
        switch (req.getType()){
            default:

                break;
        }
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Log.d("","onPayFinish, errCode = " + baseResp.errCode);
        // For example, package com.example with app id wx123 gives the action "com.example.wx123";
        // setPackage keeps the broadcast inside this app.
        Intent intent = new Intent(getPackageName() + "." + getAppId());
        intent.setPackage(getPackageName());
        // errCode is sent as a string, and login responses also carry the auth code under "code".
        intent.putExtra("errCode",""+ baseResp.errCode);
        if (baseResp instanceof SendAuth.Resp) {
            intent.putExtra("code", ((SendAuth.Resp) baseResp).code);
        }
        sendBroadcast(intent);
        finish();
    }

    private String getAppId(){
        // The id is cached after the first successful lookup; if the lookup fails, appId stays
        // null and is looked up again on the next call.
        if (appId == null) {
            PackageManager packageManager = getPackageManager();
            try {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo
                        (getPackageName(), PackageManager.GET_META_DATA);
                appId = applicationInfo.metaData.getString("WeixinAppId");
            } catch (Throwable e) {
            }
        }
        return appId;
    }
}
