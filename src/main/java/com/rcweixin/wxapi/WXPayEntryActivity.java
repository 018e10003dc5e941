package com.rcweixin.wxapi;

/** WeChat answers a payment here; the answer goes on as in WXEntryActivity. */
public class WXPayEntryActivity extends WXEntryActivity {
}
