/*
 * Turns WeChat's answer into a broadcast. onCreate hands the starting intent to the Open SDK,
 * which calls back onReq or onResp. onResp copies the error code into the extras, plus the code
 * and state when the answer is a login. It then sends the broadcast and finishes the activity.
 */
package com.rcweixin.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.weixin.share.WeixinSharePlugin;

/**
 * WeChat starts this activity with its answer. The answer goes on to WxBroadcastReceiver as the
 * broadcast "com.tdf.wx.msg.action".
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String ACTION = "com.tdf.wx.msg.action";
    /**
     * These keys are package-visible so that WxBroadcastReceiver reads the same extras.
     */
    static final String ERR_CODE = "errCode";
    static final String CODE = "code";
    static final String STATE = "state";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IWXAPI api = WXAPIFactory.createWXAPI(this, WeixinSharePlugin.appId, false);
        // No callback will follow an intent that the SDK does not handle, so the activity has to
        // finish here.
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        Intent intent = new Intent(ACTION);
        intent.putExtra(ERR_CODE, resp.errCode);
        if (resp instanceof SendAuth.Resp) {
            intent.putExtra(CODE, ((SendAuth.Resp) resp).code);
            intent.putExtra(STATE, ((SendAuth.Resp) resp).state);
        }
        sendBroadcast(intent);
        finish();
    }
}
