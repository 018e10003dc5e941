// Stand-in for the WeChat app on the device, under Robolectric (no WeChat app is on these
// machines). It installs the package com.tencent.mm where the WeChat Open SDK looks for it, takes
// the requests that the SDK starts WeChat with, and answers each through the SDK's own channel, as
// WeChat would: a login with a generated auth code, a share or a mini program launch with success,
// a payment unpaid (user cancelled) unless the caller's own setPaid says paid.
package wechat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class WeChatApp {
    public static final String PACKAGE = "com.tencent.mm";
    private static final String PAY_ENTRY = PACKAGE + ".PayEntryActivity";
    private static final long WAIT_MILLIS = 10_000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Provider provider;
    private boolean paid;
    private String authCode;

    /** Installs WeChat reporting openSdkVersion as its com.tencent.mm.BuildInfo.OPEN_SDK_VERSION. */
    public WeChatApp(int openSdkVersion) throws ReflectiveOperationException {
        // The SDK checks WeChat's signing certificate against a constant of its own.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
                .getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.signatures = new Signature[]{new Signature((String) signature.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", openSdkVersion);
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", PAY_ENTRY);
        shadowOf(app.getPackageManager()).installPackage(info);
        provider = Robolectric.setupContentProvider(Provider.class, "com.tencent.mm.sdk.comm.provider");
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    /** The auth code of the last login answered. */
    public String authCode() {
        return authCode;
    }

    /** The selection arguments of the last query to the provider's path, e.g. launchWXMiniprogram. */
    public String[] asked(String path) {
        return provider.asked.get(path);
    }

    /**
     * Waits for the next request started for WeChat, or asked of its provider to launch a mini
     * program, answers it, starts the app's entry activity with the answer and runs the main
     * looper. Returns the request's extras.
     */
    public Bundle answerNext() throws ReflectiveOperationException {
        Intent request = nextStarted(PACKAGE);
        Bundle req = request != null ? request.getExtras() : launchRequest(provider.launches.poll());
        BaseReq asked;
        BaseResp resp;
        String entry = null;
        switch (req.getInt("_wxapi_command_type")) {
            case ConstantsAPI.COMMAND_SENDAUTH:
                SendAuth.Req authReq = new SendAuth.Req(req);
                SendAuth.Resp auth = new SendAuth.Resp();
                auth.code = authCode = UUID.randomUUID().toString().replace("-", "");
                auth.state = authReq.state;
                asked = authReq;
                resp = auth;
                break;
            case ConstantsAPI.COMMAND_PAY_BY_WX:
                PayReq payReq = new PayReq();
                payReq.fromBundle(req);
                PayResp pay = new PayResp();
                pay.prepayId = payReq.prepayId;
                pay.errCode = paid ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL;
                asked = payReq;
                resp = pay;
                entry = req.getString(ConstantsAPI.APP_PACKAGE) + ".wxapi.WXPayEntryActivity";
                break;
            case ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM:
                asked = new WXLaunchMiniProgram.Req();
                asked.fromBundle(req);
                resp = new WXLaunchMiniProgram.Resp();
                break;
            default:
                asked = new SendMessageToWX.Req(req);
                resp = new SendMessageToWX.Resp();
        }
        resp.transaction = asked.transaction;

        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = req.getString(ConstantsAPI.APP_PACKAGE);
        args.targetClassName = entry;
        args.content = req.getString(ConstantsAPI.CONTENT);
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.send(app, args);

        Intent answer = nextStarted(app.getPackageName());
        Robolectric.buildActivity(Class.forName(answer.getComponent().getClassName()).asSubclass(Activity.class), answer)
                .setup();
        shadowOf(Looper.getMainLooper()).idle();
        return req;
    }

    /** The launch as a request bundle; the provider is asked by the app, so the app is the caller. */
    private Bundle launchRequest(String[] args) {
        WXLaunchMiniProgram.Req launch = new WXLaunchMiniProgram.Req();
        launch.userName = args[1];
        launch.path = args[2];
        launch.miniprogramType = Integer.parseInt(args[3]);
        launch.extData = args[4];
        Bundle req = new Bundle();
        launch.toBundle(req);
        req.putString(ConstantsAPI.APP_PACKAGE, app.getPackageName());
        return req;
    }

    /** The next activity started for packageName; null for WeChat when a launch was asked first. */
    private Intent nextStarted(String packageName) {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null
                    && packageName.equals(intent.getComponent().getPackageName())) {
                return intent;
            }
            if (intent == null) {
                if (PACKAGE.equals(packageName) && !provider.launches.isEmpty()) {
                    return null;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("nothing was started for " + packageName);
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** WeChat's provider com.tencent.mm.sdk.comm.provider: it keeps what it was asked. */
    public static class Provider extends ContentProvider {
        final Map<String, String[]> asked = Collections.synchronizedMap(new HashMap<>());
        final Queue<String[]> launches = new ConcurrentLinkedQueue<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            asked.put(uri.getLastPathSegment(), selectionArgs);
            if ("launchWXMiniprogram".equals(uri.getLastPathSegment())) {
                launches.add(selectionArgs);
            }
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
