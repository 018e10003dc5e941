package com.rcweixin.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.MethodChannel;

/**
 * Holds the pending Flutter result until WeChat's answer comes back from WXEntryActivity as the
 * broadcast "com.tdf.wx.msg.action", then answers it once.
 */
public class WxBroadcastReceiver extends BroadcastReceiver {
    private MethodChannel.Result result;

    /**
     * Holds one result. Setting another before an answer replaces the first, which then never gets
     * a reply.
     */
    public void setResult(MethodChannel.Result result) {
        this.result = result;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (result == null) {
            return;
        }
        Map<String, Object> resp = new HashMap<>();
        // An answer without errCode reads as 0.
        resp.put(WXEntryActivity.ERR_CODE, intent.getIntExtra(WXEntryActivity.ERR_CODE, 0));
        if (intent.hasExtra(WXEntryActivity.CODE)) {
            //登录返回的 code 和 state
            resp.put(WXEntryActivity.CODE, intent.getStringExtra(WXEntryActivity.CODE));
            resp.put(WXEntryActivity.STATE, intent.getStringExtra(WXEntryActivity.STATE));
        }
        // Cleared before replying, so a repeated broadcast finds no result and is dropped.
        MethodChannel.Result pending = result;
        result = null;
        pending.success(resp);
    }
}
