/*
 * Runs the plugin end to end under Robolectric and prints each reply. It wires a
 * FlutterPluginBinding and a MethodChannel to one BinaryMessenger, which hands each call to the
 * handler set for the channel's name in the calling thread. The calls run in a fixed order:
 * setAppId first, then isWXAppInstalled before and after a WeChatApp is installed, then the login,
 * payment, launch and share calls. Each call that reaches WeChat is followed by answerNext, which
 * takes the request WeChat was started with, answers it and runs the app's entry activity, so the
 * pending reply can come back.
 */
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import app.weixin.share.ImageServer;
import app.weixin.share.WeixinSharePlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import wechat.WeChatApp;

/**
 * The example: does the Flutter app's part under Robolectric. It attaches the plugin as the engine
 * does, sends method calls over the channel "rcweixin" and prints each reply; the WeChat stand-in
 * (stubs/wechat) answers in place of the WeChat app. Started with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private MethodChannel channel;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Calls sent here reach only handlers set on this same instance, so the binding and the
        // channel must share it.
        BinaryMessenger messenger = new BinaryMessenger();
        FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(app, messenger);
        WeixinSharePlugin plugin = new WeixinSharePlugin();
        plugin.onAttachedToEngine(binding);
        channel = new MethodChannel(messenger, "rcweixin");

        call("setAppId", args("appid", "wx0123456789abcdef", "appSecret", "secret"));
        // No WeChat package is installed yet, so this reply differs from the one after the next
        // line.
        call("isWXAppInstalled", null);
        WeChatApp weChat = new WeChatApp(0x27000D00);
        call("isWXAppInstalled", null);
        call("getUserInfo", null);

        call("weixinLogin", null);
        weChat.answerNext();
        call("wxPay", args("appid", "wx0123456789abcdef", "partnerid", "1900000109", "prepayid", "wx2017",
                "package", "Sign=WXPay", "noncestr", "5K8264ILTKCH16CQ", "timestamp", "1412000000", "sign", "C380BEC2"));
        weChat.answerNext();
        // The launch reaches the installed WeChat's provider as a query rather than as a started
        // activity; asked returns that query's selection arguments.
        call("launchMiniProgram", args("miniProgramId", "gh_d43f693ca31f", "path", "pages/index", "miniProgramType", 0));
        System.out.println("  WeChat was asked to launch " + Arrays.toString(weChat.asked("launchWXMiniprogram")));
        weChat.answerNext();

        byte[] logo;
        // The binding maps a Flutter asset name to a path under flutter_assets/ in the APK's
        // assets, which is where this logo is read from.
        try (InputStream in = app.getAssets().open("flutter_assets/assets/logo.png")) {
            logo = in.readAllBytes();
        }
        File file = new File(app.getCacheDir(), "logo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(logo);
        }
        // answerNext stays inside the block because the thumbnail is fetched from the server's
        // URL, and close stops the server.
        try (ImageServer server = new ImageServer(logo)) {
            call("shareUrl", args("webUrl", "https://example.com/news", "title", "News", "desc", "Today",
                    "imgUrl", server.url()));
            weChat.answerNext();
        }
        call("shareImage", args("filePath", file.getPath(), "isSceneSession", true));
        weChat.answerNext();
        call("shareImageByBuffer", args("imgsBuffer", logo, "isSceneSession", false));
        weChat.answerNext();
        call("shareMiniProgram", args("title", "Card", "desc", "Open", "webUrl", "https://example.com/m",
                "imgUrl", "assets/logo.png", "imgsBuffer", null, "type", 0, "miniprogramId", "gh_d43f693ca31f",
                "path", "pages/index", "isFromLocal", true));
        weChat.answerNext();

        plugin.onDetachedFromEngine(binding);
    }

    private void call(String method, Object arguments) {
        System.out.println("call " + method);
        channel.invokeMethod(method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println("  " + method + " replied " + result);
            }

            @Override
            public void notImplemented() {
                System.out.println("  " + method + " is not implemented");
            }
        });
    }

    /**
     * Arguments alternate keys and values. An odd count throws ArrayIndexOutOfBoundsException, a
     * non-String key throws ClassCastException, and a repeated key keeps its last value.
     */
    private static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return args;
    }
}
