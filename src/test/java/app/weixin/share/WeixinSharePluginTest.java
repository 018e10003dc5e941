/*
 * Checks the plugin through its method channel. The plugin is attached before each test, and calls
 * go over a MethodChannel on the same messenger; result() collects each reply into a list.
 * weChat() installs a WeChatApp and then calls setAppId. After each call that reaches WeChat,
 * answerNext answers the request and returns its extras. The tests decode those extras with the
 * SDK's request classes to check what the plugin sent. image() builds test pictures, and width()
 * decodes thumbnails to check their size.
 */
package app.weixin.share;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;

import com.rcweixin.wxapi.WxBroadcastReceiver;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import wechat.WeChatApp;

@RunWith(RobolectricTestRunner.class)
public class WeixinSharePluginTest {
    private static final String APP_ID = "wx0123456789abcdef";
    /**
     * result() records this marker for a notImplemented reply, so that reply can be compared like
     * any other.
     */
    private static final String NOT_IMPLEMENTED = "notImplemented";
    /**
     * This is the OPEN_SDK_VERSION the installed WeChat reports. At this value shareImage sends a
     * content URI, and at one less it sends the plain file path.
     */
    private static final int FILE_SHARE_VERSION = 0x27000D00;

    /**
     * JUnit creates a new instance for each test, so every test gets a fresh messenger, binding,
     * plugin and channel.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final BinaryMessenger messenger = new BinaryMessenger();
    private final FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(app, messenger);
    private final WeixinSharePlugin plugin = new WeixinSharePlugin();
    private final MethodChannel channel = new MethodChannel(messenger, "rcweixin");

    @Before
    public void attach() {
        plugin.onAttachedToEngine(binding);
    }

    @Test
    public void attachRegistersTheReceiverForThisAppOnlyAndDetachUnregistersIt() {
        // Masking the flags checks that the RECEIVER_NOT_EXPORTED bit is set, whatever other bits
        // the registration carries.
        assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver().flags & Context.RECEIVER_NOT_EXPORTED);
        plugin.onDetachedFromEngine(binding);
        // receiver() returns null once no registered receiver has the action, so this shows that
        // detaching unregistered it.
        assertNull(receiver());
    }

    @Test
    public void setAppIdRepliesNullAndIsWXAppInstalledAsksWeChat() throws Exception {
        assertEquals(singletonList(null), call("setAppId", args("appid", APP_ID, "appSecret", "secret")));
        // No WeChat package has been installed in this test yet, so the plugin reports false.
        assertEquals(singletonList(false), call("isWXAppInstalled", null));
        new WeChatApp(FILE_SHARE_VERSION);
        assertEquals(singletonList(true), call("isWXAppInstalled", null));
    }

    @Test
    public void anUnknownMethodIsNotImplemented() {
        // The plugin has no handler for this method name.
        assertEquals(singletonList(NOT_IMPLEMENTED), call("shareVideo", null));
    }

    @Test
    public void theReceiverAnswersAPendingResultOnce() {
        WxBroadcastReceiver receiver = new WxBroadcastReceiver();
        Intent answer = new Intent("com.tdf.wx.msg.action").putExtra("errCode", -2);
        // No result is pending yet, so this broadcast is dropped without a reply.
        receiver.onReceive(app, answer);
        List<Object> replies = new ArrayList<>();
        receiver.setResult(result(replies));
        receiver.onReceive(app, answer);
        // The first broadcast cleared the pending result, so this one adds nothing and replies
        // stays at one entry.
        receiver.onReceive(app, answer);
        assertEquals(1, replies.size());
        assertEquals(-2, ((Map<?, ?>) replies.get(0)).get("errCode"));
    }

    @Test
    public void weixinLoginRepliesWeChatsAuthCode() throws Exception {
        WeChatApp weChat = weChat(FILE_SHARE_VERSION);
        List<Object> reply = call("weixinLogin", null);
        // answerNext returns the extras WeChat was started with, which SendAuth.Req parses back to
        // check the requested scope.
        assertEquals("snsapi_userinfo", new SendAuth.Req(weChat.answerNext()).scope);
        Map<?, ?> resp = (Map<?, ?>) reply.get(0);
        assertEquals(0, resp.get("errCode"));
        assertEquals(weChat.authCode(), resp.get("code"));
        // The state WeChat echoes back is the one the plugin put in its request.
        assertEquals("wechat_sdk_tdf", resp.get("state"));
    }

    @Test
    public void wxPaySendsTheOrderAndRepliesWeChatsAnswer() throws Exception {
        WeChatApp weChat = weChat(FILE_SHARE_VERSION);
        Map<String, Object> order = args("appid", APP_ID, "partnerid", "1900000109", "prepayid", "wx2017",
                "package", "Sign=WXPay", "noncestr", "5K8264ILTKCH16CQ", "timestamp", "1412000000", "sign", "C380BEC2");
        List<Object> reply = call("wxPay", order);
        PayReq sent = new PayReq();
        sent.fromBundle(weChat.answerNext());
        assertArrayEquals(new String[]{APP_ID, "1900000109", "wx2017", "Sign=WXPay", "5K8264ILTKCH16CQ", "1412000000", "C380BEC2"},
                new String[]{sent.appId, sent.partnerId, sent.prepayId, sent.packageValue, sent.nonceStr, sent.timeStamp, sent.sign});
        // setPaid has not been called, so WeChat answers unpaid and the reply carries errCode -2.
        assertEquals(-2, ((Map<?, ?>) reply.get(0)).get("errCode"));

        // With paid set, the same order gets errCode 0.
        weChat.setPaid(true);
        reply = call("wxPay", order);
        weChat.answerNext();
        assertEquals(0, ((Map<?, ?>) reply.get(0)).get("errCode"));
    }

    @Test
    public void launchMiniProgramSendsTypeZeroOrOneAsGivenElseTwoAndRepliesWeChatsAnswer() throws Exception {
        WeChatApp weChat = weChat(FILE_SHARE_VERSION);
        // Each pair is the type given and the type expected: 0 and 1 pass through, and 5 becomes
        // 2.
        int[][] types = {{0, 0}, {1, 1}, {5, 2}};
        for (int[] type : types) {
            List<Object> reply = call("launchMiniProgram", args("miniProgramId", "gh_d43f693ca31f", "path", "pages/index", "miniProgramType", type[0]));
            // Only the first four selection arguments are compared: app id, mini program id, path
            // and type. Later ones such as extData are left out.
            assertArrayEquals(new String[]{APP_ID, "gh_d43f693ca31f", "pages/index", String.valueOf(type[1])},
                    Arrays.copyOf(weChat.asked("launchWXMiniprogram"), 4));
            weChat.answerNext();
            assertEquals(0, ((Map<?, ?>) reply.get(0)).get("errCode"));
        }
    }

    @Test
    public void shareUrlSendsTheWebPageWithADownloadedThumbnail() throws Exception {
        WeChatApp weChat = weChat(FILE_SHARE_VERSION);
        // A 600-pixel-wide PNG is served, and the plugin's thumbnail of it is expected to be 150
        // wide.
        try (ImageServer server = new ImageServer(image(600, 400, Bitmap.CompressFormat.PNG))) {
            List<Object> reply = call("shareUrl", args("webUrl", "https://example.com/news", "title", "News",
                    "desc", "Today", "imgUrl", server.url()));
            SendMessageToWX.Req sent = new SendMessageToWX.Req(weChat.answerNext());
            assertEquals("https://example.com/news", ((WXWebpageObject) sent.message.mediaObject).webpageUrl);
            assertEquals("News", sent.message.title);
            assertEquals("Today", sent.message.description);
            assertEquals(150, width(sent.message.thumbData));
            assertEquals(0, ((Map<?, ?>) reply.get(0)).get("errCode"));
        }
        // The imgUrl here is not a URL, yet the share still goes out, only without thumbData.
        call("shareUrl", args("webUrl", "https://example.com/news", "title", "News", "desc", "Today", "imgUrl", "no image"));
        assertNull(new SendMessageToWX.Req(weChat.answerNext()).message.thumbData);
    }

    @Test
    public void shareImageSendsAContentUriWhenWeChatSupportsIt() throws Exception {
        WeChatApp weChat = weChat(FILE_SHARE_VERSION);
        // A 2400 by 1800 JPEG must become a thumbnail 150 wide that fits in 32 KiB.
        File file = file("large.jpg", image(2400, 1800, Bitmap.CompressFormat.JPEG));
        List<Object> reply = call("shareImage", args("filePath", file.getPath(), "isSceneSession", true));
        SendMessageToWX.Req sent = new SendMessageToWX.Req(weChat.answerNext());
        // The path goes out as a content URI under this provider authority rather than as the
        // cache file path.
        assertTrue(((WXImageObject) sent.message.mediaObject).imagePath.startsWith("content://com.rcweixin.WxShareFileProvider/"));
        assertEquals(SendMessageToWX.Req.WXSceneSession, sent.scene);
        assertEquals(150, width(sent.message.thumbData));
        assertTrue(sent.message.thumbData.length <= 32 * 1024);
        assertEquals(0, ((Map<?, ?>) reply.get(0)).get("errCode"));

        // A file that does not decode goes without a thumbnail.
        file = file("broken.jpg", "not an image".getBytes());
        reply = call("shareImage", args("filePath", file.getPath(), "isSceneSession", true));
        assertNull(new SendMessageToWX.Req(weChat.answerNext()).message.thumbData);
        assertEquals(0, ((Map<?, ?>) reply.get(0)).get("errCode"));
    }

    @Test
    public void shareImageSendsThePathToAnOlderWeChat() throws Exception {
        // One version below FILE_SHARE_VERSION makes the plugin send the raw path instead of a
        // content URI.
        WeChatApp weChat = weChat(FILE_SHARE_VERSION - 1);
        File file = file("small.png", image(120, 90, Bitmap.CompressFormat.PNG));
        List<Object> reply = call("shareImage", args("filePath", file.getPath(), "isSceneSession", false));
        SendMessageToWX.Req sent = new SendMessageToWX.Req(weChat.answerNext());
        assertEquals(file.getPath(), ((WXImageObject) sent.message.mediaObject).imagePath);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, sent.scene);
        // An image narrower than 150 keeps its width of 120, so thumbnails are not scaled up.
        assertEquals(120, width(sent.message.thumbData));
        assertEquals(0, ((Map<?, ?>) reply.get(0)).get("errCode"));
    }

    @Test
    public void shareImageByBufferSendsTheJpegAndAThumbnail() throws Exception {
        WeChatApp weChat = weChat(FILE_SHARE_VERSION);
        List<Object> reply = call("shareImageByBuffer", args("imgsBuffer", image(800, 600, Bitmap.CompressFormat.PNG),
                "isSceneSession", false));
        SendMessageToWX.Req sent = new SendMessageToWX.Req(weChat.answerNext());
        // The media object carries the image at its full 800 width, while only the thumbnail is
        // shrunk to 150.
        assertEquals(800, width(((WXImageObject) sent.message.mediaObject).imageData));
        assertEquals(150, width(sent.message.thumbData));
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, sent.scene);
        assertEquals(0, ((Map<?, ?>) reply.get(0)).get("errCode"));

        // As in shareImage, a 120-wide image keeps its width in the thumbnail.
        reply = call("shareImageByBuffer", args("imgsBuffer", image(120, 90, Bitmap.CompressFormat.PNG), "isSceneSession", true));
        assertEquals(120, width(new SendMessageToWX.Req(weChat.answerNext()).message.thumbData));
        assertEquals(0, ((Map<?, ?>) reply.get(0)).get("errCode"));
    }

    @Test
    public void shareMiniProgramSendsTheCardWithTypeOneOrTwoAsGivenElseZero() throws Exception {
        WeChatApp weChat = weChat(FILE_SHARE_VERSION);
        // Each pair is the type given and the type expected: 1 and 2 pass through, and 7 becomes
        // 0.
        int[][] types = {{1, 1}, {2, 2}, {7, 0}};
        for (int[] type : types) {
            // Here the thumbnail comes from the buffer, since imgUrl is empty and isFromLocal is
            // false; 600 by 600 becomes 300 wide.
            List<Object> reply = call("shareMiniProgram", miniProgram(type[0], image(600, 600, Bitmap.CompressFormat.PNG), "", false));
            SendMessageToWX.Req sent = new SendMessageToWX.Req(weChat.answerNext());
            WXMiniProgramObject card = (WXMiniProgramObject) sent.message.mediaObject;
            // The SDK marks the id and the page path before they reach WeChat.
            assertArrayEquals(new Object[]{"gh_d43f693ca31f@app", "pages/index.html", type[1], "https://example.com/m", "Card", "Open"},
                    new Object[]{card.userName, card.path, card.miniprogramType, card.webpageUrl, sent.message.title, sent.message.description});
            assertEquals(300, width(sent.message.thumbData));
            assertEquals(0, ((Map<?, ?>) reply.get(0)).get("errCode"));
        }
    }

    @Test
    public void shareMiniProgramDownloadsTheThumbnailOrReadsTheFlutterAsset() throws Exception {
        WeChatApp weChat = weChat(FILE_SHARE_VERSION);
        try (ImageServer server = new ImageServer(image(500, 500, Bitmap.CompressFormat.PNG))) {
            // With no buffer and isFromLocal false, the thumbnail is downloaded from imgUrl, and
            // 500 wide becomes 300.
            call("shareMiniProgram", miniProgram(0, null, server.url(), false));
            assertEquals(300, width(new SendMessageToWX.Req(weChat.answerNext()).message.thumbData));
        }
        // An empty buffer with isFromLocal true makes the plugin read assets/logo.png from the
        // Flutter assets; that thumbnail is 300 wide as well.
        List<Object> reply = call("shareMiniProgram", miniProgram(0, new byte[0], "assets/logo.png", true));
        assertEquals(300, width(new SendMessageToWX.Req(weChat.answerNext()).message.thumbData));
        assertEquals(0, ((Map<?, ?>) reply.get(0)).get("errCode"));
    }

    @Test
    public void calculateSampleSizeRoundsToAPowerOfTwoUpToEightThenToMultiplesOfEight() {
        // An 800 by 600 image already under the 1000 side limit keeps sample size 1.
        assertEquals(1, sampleSize(800, 600, 1000, -1));
        // A 4000 by 3000 image with a cap of 1,600,000 pixels gets 4, which decodes 1000 by 750,
        // or 750,000 pixels.
        assertEquals(4, sampleSize(4000, 3000, 1000, 1600000));
        // 5000 by 5000 gets 8, the top of the power-of-two range.
        assertEquals(8, sampleSize(5000, 5000, 1000, -1));
        assertEquals(16, sampleSize(10000, 10000, 1000, -1));
        // Above eight, steps are multiples of eight, so 17000 by 17000 gets 24 rather than a power
        // of two.
        assertEquals(24, sampleSize(17000, 17000, 1000, -1));
    }

    /**
     * WeChat is installed before setAppId, so every call after this goes to an installed WeChat
     * under APP_ID.
     */
    private WeChatApp weChat(int openSdkVersion) throws Exception {
        WeChatApp weChat = new WeChatApp(openSdkVersion);
        call("setAppId", args("appid", APP_ID, "appSecret", "secret"));
        return weChat;
    }

    /**
     * The list stays empty until the result is answered, so tests that reach WeChat read it only
     * after answerNext.
     */
    private List<Object> call(String method, Object arguments) {
        List<Object> replies = new ArrayList<>();
        channel.invokeMethod(method, arguments, result(replies));
        return replies;
    }

    private static MethodChannel.Result result(List<Object> replies) {
        return new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                replies.add(result);
            }

            @Override
            public void notImplemented() {
                replies.add(NOT_IMPLEMENTED);
            }
        };
    }

    private static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return args;
    }

    /**
     * The card's title, text, web URL, id and path are fixed; only the type, buffer, imgUrl and
     * isFromLocal vary between tests.
     */
    private static Map<String, Object> miniProgram(int type, byte[] imgsBuffer, String imgUrl, boolean isFromLocal) {
        return args("title", "Card", "desc", "Open", "webUrl", "https://example.com/m", "imgUrl", imgUrl,
                "imgsBuffer", imgsBuffer, "type", type, "miniprogramId", "gh_d43f693ca31f", "path", "pages/index",
                "isFromLocal", isFromLocal);
    }

    /**
     * Searches Robolectric's list of registered receivers for the plugin's broadcast action, and
     * returns null when none has it.
     */
    private ShadowApplication.Wrapper receiver() {
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.intentFilter.hasAction("com.tdf.wx.msg.action")) {
                return wrapper;
            }
        }
        return null;
    }

    /**
     * Writes the content into the app's cache directory, replacing any file of the same name.
     */
    private File file(String name, byte[] content) throws Exception {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }

    /**
     * Fills the bitmap with one solid colour and compresses it at quality 90; PNG output ignores
     * the quality value.
     */
    private static byte[] image(int width, int height, Bitmap.CompressFormat format) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 120, 200));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 90, out);
        return out.toByteArray();
    }

    /**
     * decodeByteArray returns null for bytes that do not decode, so getWidth then throws and fails
     * the test.
     */
    private static int width(byte[] image) {
        return BitmapFactory.decodeByteArray(image, 0, image.length).getWidth();
    }

    /**
     * Only outWidth and outHeight are set before calling the plugin's package-visible
     * calculateSampleSize, since that is all these cases need.
     */
    private static int sampleSize(int width, int height, int minSide, int pixels) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.outWidth = width;
        opts.outHeight = height;
        return WeixinSharePlugin.calculateSampleSize(opts, minSide, pixels);
    }
}
