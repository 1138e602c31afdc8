package com.garvalio.fm.plugins.qq;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

/**
 * Runs a QQ login or share for QQApi: the extra "args" bundle names it by "shareType". A completed
 * login or share sets RESULT_OK with the SDK's answer as text in the extra "args".
 */
public class QQEntryActivity extends Activity implements IUiListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getIntent().getBundleExtra("args");
        switch (args.getInt("shareType")) {
            case QQApi.TYPE_LOGIN:
                QQApi.tencent.login(this, "all", this);
                break;
            case QQApi.TYPE_SHARE_TO_QQ:
                QQApi.tencent.shareToQQ(this, args, this);
                break;
            case QQApi.TYPE_SHARE_TO_ZONE:
                QQApi.tencent.shareToQzone(this, args, this);
                break;
            default:
                finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Tencent.onActivityResultData(requestCode, resultCode, data, this);
    }

    @Override
    public void onComplete(Object response) {
        setResult(RESULT_OK, new Intent().putExtra("args", String.valueOf(response)));
        finish();
    }

    @Override
    public void onError(UiError error) {
        finish();
    }

    @Override
    public void onCancel() {
        finish();
    }
}
