/*
 * Bridges a Flutter method channel named rcweixin to the WX open SDK on Android. onMethodCall
 * sends each method name to a branch that builds an SDK request (login, payment, launching or
 * sharing a mini program, sharing a web page or an image) and passes it to api.sendReq. The
 * channel and a broadcast receiver are set up in onAttachedToEngine, but api only exists after a
 * setAppId call, so that call must come first. Most branches hand the channel result to wxReceiver
 * instead of answering it here. Image branches share helpers that decode, scale and cap JPEG size,
 * some of them on new background threads.
 */
package app.weixin.share;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.rcweixin.wxapi.WxBroadcastReceiver;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Per-engine state comes from onAttachedToEngine and setAppId. appId and appSecret are static, so
 * every instance in the process shares them.
 */
public class WeixinSharePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    private MethodChannel channel;
    /**
     * Written by setAppId and read again by launchMiniProgram, which builds its own API instance
     * from it.
     */
    public static String appId;
    public static String appSecret;
    private final int thumbSize = 150; //微信分享略缩图
    private final int miniProgramThumbSize = 300;//微信推荐小程序略缩图
    /**
     * thumbMaxBytes caps each thumbnail's JPEG output at 32768 bytes, and imageMaxBytes caps the
     * full image built by sendImageBytes at 1048576 bytes.
     */
    private final int thumbMaxBytes = 32 * 1024;//微信分享image大小
    private final int imageMaxBytes = 1024 * 1024;
    
    /**
     * Created in onAttachedToEngine. Branches give it their channel result with setResult before
     * sending a request.
     */
    WxBroadcastReceiver wxReceiver;
    /**
     * Null until setAppId runs. Every branch and helper that calls it depends on that order.
     */
    IWXAPI api;
    private FlutterPluginBinding pluginBinding;
    private Context context;
    
  
 //分享图片
    private void sendImageFile(String filePath, boolean isSceneSession) {
        //打开压缩图片
        File file = new File(filePath);
        // The decode is sampled against 1000 and 1600, so the bitmap is only a source for the
        // thumbnail. The full file is shared by content URI or path below.
        Bitmap b = decodeSampledBitmap(file, 1000, 1600);
        //初始化 WXImageObject 和 WXMediaMessage 对象
        WXImageObject imgObj = new WXImageObject();
        //添加发送图片的uri
        if(isFileShareSupported(context) && isNougatOrLater()){
           // The content URI route needs both Android 7.0 or later and a client whose support
           // level passes isFileShareSupported. getFileUri returns null if the file does not
           // exist.
           imgObj.imagePath = getFileUri(context,file);
       }else {
           // Older systems, or clients below the support threshold, get the plain path string.
           imgObj.imagePath = filePath;
       }

        final WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        // A file that does not decode is shared without a thumbnail.
        if (b != null) {
            //设置略缩图
            Bitmap thumbBmp = scaleBitmap(b, thumbSize);
            // The sampled source can be recycled at once, because scaleBitmap always returns a
            // bitmap distinct from its input, so thumbBmp stays valid.
            b.recycle();

            int quality = 100;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            thumbBmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            // First pass is at quality 100. Each loop pass resets, recompresses at the current
            // quality, then subtracts 10. The passes run at 100, 100, 90 and so on down to 20.
            // After the quality-20 pass, quality reads 10 and the loop stops even if the output is
            // still over 32 KB.
            while (baos.toByteArray().length > thumbMaxBytes && quality != 10) {
                // 循环判断如果压缩后图片是否大于32kb,大于继续压缩
                baos.reset();// 重置baos即清空baos
                thumbBmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                quality -= 10;// 每次都减少10
            }

            // Whatever the loop ended with becomes the thumbnail, whether or not it got under
            // thumbMaxBytes.
            msg.thumbData = baos.toByteArray();
            try {
                baos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            thumbBmp.recycle();
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Gives an id such as img followed by the current millisecond count, so the request can be
        // told apart from the others.
        req.transaction = buildTransactionId("img");
        req.message = msg;
        // true posts to a chat session, false to the timeline.
        req.scene = isSceneSession ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        api.sendReq(req);
    }

    /**
     * Shares an encoded image held in memory. It decodes the bytes, re-encodes the whole bitmap as
     * JPEG under imageMaxBytes and embeds those bytes in the WXImageObject. It then builds a
     * thumbnail 150 pixels wide under thumbMaxBytes, the same way sendImageFile does. b has to
     * stay unrecycled until the thumbnail has been scaled from it.
     */
    private void sendImageBytes(byte[] bytes, boolean isSceneSession) {
        Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        int quality = 100;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        // Same stepping as the thumbnail loop, but against 1 MB. The image is recompressed at 100,
        // 90 and lower, down to a last pass at 20, stopping as soon as the bytes fit.
        while (baos.toByteArray().length > imageMaxBytes && quality != 10) {
            // 循环判断如果压缩后图片是否大于1MB,大于继续压缩
            baos.reset();// 重置baos即清空baos
            b.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            quality -= 10;// 每次都减少10
        }
        //初始化 WXImageObject 和 WXMediaMessage 对象
        WXImageObject imgObj = new WXImageObject(baos.toByteArray());
        try {
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        final WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        //设置略缩图
        Bitmap thumbBmp = scaleBitmap(b, thumbSize);
        // Recycled only once both the full JPEG and the scaled thumbnail have been taken from it.
        b.recycle();

        // quality and baos start over, because the thumbnail gets its own loop from quality 100
        // against the smaller 32 KB cap.
        quality = 100;
        baos = new ByteArrayOutputStream();
        thumbBmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        while (baos.toByteArray().length > thumbMaxBytes && quality != 10) {
            // 循环判断如果压缩后图片是否大于32kb,大于继续压缩
            baos.reset();// 重置baos即清空baos
            thumbBmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            quality -= 10;// 每次都减少10
        }

        msg.thumbData = baos.toByteArray();
        try {
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        thumbBmp.recycle();

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransactionId("img");
        req.message = msg;
        // true selects a chat session, false the timeline, as in sendImageFile.
        if (isSceneSession) {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        } else {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        }
        api.sendReq(req);

    }


    /**
     * Each branch reads call.arguments as a map with its own keys. Branches that decode files or
     * download images start a new Thread so that work leaves the thread delivering channel calls.
     */
    @Override
    public void onMethodCall(@NonNull final MethodCall call, @NonNull final MethodChannel.Result result) {
        switch (call.method) {
            case "isWXAppInstalled":
                // Answers from the SDK straight away, which needs api from setAppId.
                result.success(api.isWXAppInstalled());
                break;
            case "setAppId":
                // Creates and registers the API instance under the given appid. Both values go
                // into the static fields, and appSecret is kept there.
                Map<String, String> args = (Map<String, String>) call.arguments;
                appId = args.get("appid");
                appSecret = args.get("appSecret");
                api = WXAPIFactory.createWXAPI(context, appId, true);
                api.registerApp(appId);
                result.success(null);


                break;
            case "weixinLogin":
                // The result goes to wxReceiver and is not answered in this branch. The scope asks
                // for user info, and state is a fixed string sent with the request.
                wxReceiver.setResult(result);
                final SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "wechat_sdk_tdf";
                api.sendReq(req);
                break;
            case "launchMiniProgram":
                Map<String, Object> map = (Map<String, Object>) call.arguments;
                String miniProgramId = (String) map.get("miniProgramId");
                String path = (String) map.get("path");
                // The cast unboxes the argument, so miniProgramType must arrive as an integer. 0
                // selects release, 1 test, and any other value preview.
                int miniProgramType = (int) map.get("miniProgramType");
                // This request goes through a separate API instance built from the static appId,
                // created without the true flag that setAppId passes.
                IWXAPI miniProgramApi = WXAPIFactory.createWXAPI(context, WeixinSharePlugin.appId);
                WXLaunchMiniProgram.Req launchMiniProgramReq = new WXLaunchMiniProgram.Req();
                launchMiniProgramReq.userName = miniProgramId;  // 填小程序原始id
                launchMiniProgramReq.path = path;                  //拉起小程序页面的可带参路径
                if (miniProgramType == 0) {
                    launchMiniProgramReq.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
                } else if (miniProgramType == 1) {
                    launchMiniProgramReq.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_TEST;
                } else {
                    launchMiniProgramReq.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW;
                }
                // Result handling is left to wxReceiver, as in the other request branches.
                wxReceiver.setResult(result);
                miniProgramApi.sendReq(launchMiniProgramReq);
                break;

            case "shareUrl":
                final Map<String, String> urlMap = (Map<String, String>) call.arguments;
                // Reads the four string keys webUrl, title, desc and imgUrl. imgUrl is only used
                // for the downloaded thumbnail.
                String webUrl= urlMap.get("webUrl");
                String title = urlMap.get("title");
                String desc = urlMap.get("desc");
                String imgUrl = urlMap.get("imgUrl");

                // The result is registered before the thread starts, so it is in place before the
                // request can be sent.
                wxReceiver.setResult(result);
                final WXWebpageObject webPage = new WXWebpageObject();
                webPage.webpageUrl = webUrl;
                final WXMediaMessage message = new WXMediaMessage(webPage);
                message.title = title;
                message.description = desc;
                // The thumbnail download is network I/O, so it runs on a new thread. The request
                // is sent from that thread after the download, without a thumbnail if
                // downloadBitmap returns null.
                new Thread(new Runnable() {
                    public void run() {
                        Bitmap bmp = downloadBitmap(imgUrl);
                        if (bmp != null) {
                            Bitmap thumbBmp = scaleBitmap(bmp, thumbSize);
                            message.setThumbImage(thumbBmp);
                            thumbBmp.recycle();
                            bmp.recycle();
                        }
                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        req.transaction = buildTransactionId("webpage");
                        req.message = message;
                        // Web pages always go to a chat session, because this branch has no scene
                        // argument.
                        req.scene = SendMessageToWX.Req.WXSceneSession;
                        api.sendReq(req);
                    }
                }).start();
                break;
            case "wxPay":
                // Each PayReq field is copied unchanged from the argument map. The keys are
                // lower-case, and the key package fills packageValue.
                Map<String, String> orderMap = (Map<String, String>) call.arguments;
                String appid = orderMap.get("appid");
                String partnerid = orderMap.get("partnerid");
                String prepayid = orderMap.get("prepayid");
                String pack = orderMap.get("package");
                String nonceStr = orderMap.get("noncestr");
                String timeStamp = orderMap.get("timestamp");
                String sign = orderMap.get("sign");

                // The result waits on wxReceiver, which is registered before sendReq.
                wxReceiver.setResult(result);
                final PayReq payReq = new PayReq();
                payReq.appId = appid;
                payReq.partnerId = partnerid;
                payReq.prepayId = prepayid; //预支付交易会话ID
                payReq.packageValue = pack;
                payReq.nonceStr = nonceStr;
                payReq.timeStamp = timeStamp;
                payReq.sign = sign;
                api.sendReq(payReq);
                break;

            case "shareImage":
                final Map<String, Object> shareImageMap = (Map<String, Object>) call.arguments;
                wxReceiver.setResult(result);
                // File reading and compression run off the calling thread. The arguments are read
                // inside run from the captured map.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String filePath = (String) shareImageMap.get("filePath");
                        boolean isSceneSession = (boolean) shareImageMap.get("isSceneSession");
                        sendImageFile(filePath, isSceneSession);

                    }
                }).start();
                break;
            case "shareImageByBuffer":
                final Map<String, Object> shareImageByBufferMap = (Map<String, Object>) call.arguments;
                wxReceiver.setResult(result);
                // The byte buffer is decoded and recompressed on this thread, because the full
                // image can be large.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean isSceneSession = (boolean) shareImageByBufferMap.get("isSceneSession");
                        byte[] buffers = (byte[]) shareImageByBufferMap.get("imgsBuffer");
                        sendImageBytes(buffers, isSceneSession);
                    }
                }).start();
                break;

            case "shareMiniProgram":
                // Registered before any thumbnail work, so each of the three send paths below
                // finds the result in place.
                wxReceiver.setResult(result);

                final Map<String, Object> shareMiniProgramMap = (Map<String, Object>) call.arguments;
                final String title_share = (String) shareMiniProgramMap.get("title");
                final String desc_share = (String) shareMiniProgramMap.get("desc");
                final String webUrl_share = (String) shareMiniProgramMap.get("webUrl");
                final String imgUrl_share = (String) shareMiniProgramMap.get("imgUrl");
                final byte[] imgsBuffer = (byte[]) shareMiniProgramMap.get("imgsBuffer");
                // type 1 selects test, 2 preview, and anything else release. This numbering
                // differs from launchMiniProgram's miniProgramType.
                final int type = (int) shareMiniProgramMap.get("type");
                final String miniprogramId = (String) shareMiniProgramMap.get("miniprogramId");
                final String path_share = (String) shareMiniProgramMap.get("path");
                // Unboxed from Boolean. It only matters when imgsBuffer is absent or empty.
                final boolean isfromLocal = (Boolean) shareMiniProgramMap.get("isFromLocal");

                WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
                miniProgramObj.webpageUrl = webUrl_share;
                //小程序id类型
                if (type == 1) {
                    miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPROGRAM_TYPE_TEST;
                } else if (type == 2) {
                    miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPROGRAM_TYPE_PREVIEW;
                } else {
                    miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;

                }
                miniProgramObj.userName = miniprogramId; // 小程序原始id
                miniProgramObj.path = path_share; //小程序页面路径
                final WXMediaMessage miniProgramMsg = new WXMediaMessage(miniProgramObj);
                miniProgramMsg.title = title_share;
                miniProgramMsg.description = desc_share;

                // Thumbnail sources come in priority order. A non-empty imgsBuffer comes first;
                // next, imgUrl_share fetched over the network when isFromLocal is false; otherwise
                // imgUrl_share read as a Flutter asset name. Only the network case leaves this
                // thread. Buffer and asset decoding run inline before the request is sent.
                if (imgsBuffer != null && imgsBuffer.length > 0) {
                    Bitmap bmp = BitmapFactory.decodeByteArray(imgsBuffer, 0, imgsBuffer.length);
                    if (bmp != null) {
                        // Mini program thumbnails are scaled to 300 pixels wide but still held to
                        // the 32 KB cap by compressThumbnail.
                        Bitmap thumbBmp = scaleBitmap(bmp, miniProgramThumbSize);
                        miniProgramMsg.thumbData = compressThumbnail(thumbBmp);
                        thumbBmp.recycle();
                        bmp.recycle();
                    }

                    SendMessageToWX.Req miniProgramReq = new SendMessageToWX.Req();
                    miniProgramReq.transaction = buildTransactionId("miniProgram");
                    miniProgramReq.message = miniProgramMsg;
                    miniProgramReq.scene = SendMessageToWX.Req.WXSceneSession;
                    api.sendReq(miniProgramReq);
                } else {
                    // A remote URL is downloaded on a new thread, which then sends the request
                    // itself.
                    if (!isfromLocal) {
                        new Thread(new Runnable() {
                            public void run() {
                                Bitmap bmp = downloadBitmap(imgUrl_share);
                                if (bmp != null) {
                                    Bitmap thumbBmp = scaleBitmap(bmp, miniProgramThumbSize);
                                    miniProgramMsg.thumbData = compressThumbnail(thumbBmp);
                                    thumbBmp.recycle();
                                    bmp.recycle();
                                }
                                SendMessageToWX.Req miniProgramReq = new SendMessageToWX.Req();
                                miniProgramReq.transaction = buildTransactionId("miniProgram");
                                miniProgramReq.message = miniProgramMsg;
                                miniProgramReq.scene = SendMessageToWX.Req.WXSceneSession;
                                api.sendReq(miniProgramReq);
                            }
                        }).start();
                    } else {
                        // 读取本地 asset 图片
                        Bitmap bmp = loadAssetBitmap(imgUrl_share);
                        // A missing or unreadable asset yields null, and the card is sent without
                        // thumbData.
                        if (bmp != null) {
                            Bitmap thumbBmp = scaleBitmap(bmp, miniProgramThumbSize);
                            miniProgramMsg.thumbData = compressThumbnail(thumbBmp);
                            thumbBmp.recycle();
                            bmp.recycle();
                        }
                        SendMessageToWX.Req miniProgramReq = new SendMessageToWX.Req();
                        miniProgramReq.transaction = buildTransactionId("miniProgram");
                        miniProgramReq.message = miniProgramMsg;
                        miniProgramReq.scene = SendMessageToWX.Req.WXSceneSession;
                        api.sendReq(miniProgramReq);
                    }
                }
                break;

            default:
                // Any other method name gets notImplemented, which is the only reply sent here
                // without the SDK.
                result.notImplemented();
                break;
        }

    }


    /**
     * Keeps the binding for loadAssetBitmap's asset lookup, and stores the application context
     * that setAppId, getFileUri and the helpers use.
     */
    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        pluginBinding = binding;
        channel = new MethodChannel(binding.getBinaryMessenger(), "rcweixin");
        channel.setMethodCallHandler(this);
        context = binding.getApplicationContext();
        wxReceiver = new WxBroadcastReceiver();
        // wxReceiver only hears broadcasts with this exact action string.
        IntentFilter intentFilter = new IntentFilter("com.tdf.wx.msg.action");
        // Registered on the application context, which is the same context used to unregister in
        // onDetachedFromEngine. Not exported, so only this app's own broadcasts reach it.
        ContextCompat.registerReceiver(context, wxReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

    }

    /*
   兼容7.0版本的源文件uri
    */
    public boolean isNougatOrLater() {
        // Android 7.0 (API 24) is the level at which sendImageFile switches to a content URI.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Mirrors the registration in onAttachedToEngine, so each attach must be matched by one
        // detach.
        binding.getApplicationContext().unregisterReceiver(wxReceiver);

    }

    /**
     * Builds the transaction string as the type prefix followed by System.currentTimeMillis. With
     * a null or empty type only the digits remain. Two calls with the same type in the same
     * millisecond give equal ids.
     */
    private String buildTransactionId(String type) {
        if (TextUtils.isEmpty(type)) {
            return String.valueOf(System.currentTimeMillis());
        } else {
            return type + System.currentTimeMillis();
        }
    }

    //检查微信 user sdk是否支持 AndroidN 文件分享
    public boolean isFileShareSupported(Context context) {
        // Compares the installed client's reported support level with a fixed threshold. It reads
        // api, so setAppId must have run.
        return api.getWXAppSupportAPI() >= 0x27000D00;
    }

    /**
     * Decodes in two passes. A bounds-only pass fills outWidth and outHeight, calculateSampleSize
     * picks inSampleSize, and a second pass decodes at that reduced size. Returns null for a null
     * or missing file or a failed decode. A non-positive reqWidth or reqHeight leaves opts null
     * and decodes at full size.
     */
    public Bitmap decodeSampledBitmap(File bitmapFile, int reqWidth, int reqHeight) {
        if (bitmapFile == null || !bitmapFile.exists()) {
            return null;
        }
        BitmapFactory.Options opts = null;
        if (reqWidth > 0 && reqHeight > 0) {
            opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            // 设置inJustDecodeBounds为true后，decodeFile并不分配空间，但可计算出原始图片的长度和宽度，即opts.width和opts.height。
            BitmapFactory.decodeFile(bitmapFile.getPath(), opts);
            // 利用计算的比例值获取压缩后的图片对象
            opts.inSampleSize = calculateSampleSize(opts, Math.min(reqWidth, reqHeight), reqWidth * reqHeight);
            // Must be cleared before the second decode, because with it set decodeFile returns no
            // bitmap.
            opts.inJustDecodeBounds = false;
            opts.inInputShareable = true;
            opts.inPurgeable = true;
        }
        try {
            return BitmapFactory.decodeFile(bitmapFile.getPath(), opts);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the content URI string for file from the FileProvider whose authority is the package
     * name plus .WxShareFileProvider, and grants the package com.tencent.mm read access to it.
     * Returns null when file is null or missing. getUriForFile throws if no provider with that
     * authority covers the file's directory.
     */
    public String getFileUri(Context context, File file) {
        String strUri = null;
        if (file != null && file.exists()) {
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".WxShareFileProvider", file);
            context.grantUriPermission("com.tencent.mm", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            strUri = uri.toString();
        }
        return strUri;
    }


    //计算压缩尺寸，不大于8时取2的幂，否则取8的倍数
    public static int calculateSampleSize(BitmapFactory.Options opts, int minSideLength, int maxNumOfPixels) {
        // computeSampleSize gives a raw factor. This rounds it up to a power of two when it is at
        // most 8, otherwise up to a multiple of 8. For example, 3 becomes 4, 5 becomes 8 and 10
        // becomes 16.
        int initialSize = computeSampleSize(opts, minSideLength, maxNumOfPixels);
        int size;
        if (initialSize <= 8) {
            size = 1;
            while (size < initialSize) {
                size <<= 1;
            }
        } else {
            // Integer division truncates, so adding 7 first rounds up. For example, 10 gives 17 /
            // 8 = 2, times 8 is 16.
            size = (initialSize + 7) / 8 * 8;
        }
        return size;

    }

    /**
     * Finds the factor from two limits, where -1 turns a limit off. lowerBound is the smallest
     * factor that keeps the pixel count under maxNumOfPixels. upperBound is the largest that keeps
     * both sides at least minSideLength. For example, with 4000x3000 and sendImageFile's 1000 and
     * 1600, maxNumOfPixels is 1600000. lowerBound is then ceil(sqrt(7.5)) = 3 and upperBound is
     * min(4, 3) = 3. It returns 3, which calculateSampleSize rounds to 4, giving a 1000x750
     * decode.
     */
    private static int computeSampleSize(BitmapFactory.Options opts, int minSideLength, int maxNumOfPixels) {
        double width = opts.outWidth;
        double height = opts.outHeight;
        int lowerBound;

        if (maxNumOfPixels == -1) {
            lowerBound = 1;
        } else {
            lowerBound = (int) Math.ceil(Math.sqrt(width * height / maxNumOfPixels));
        }

        int upperBound;
        if (minSideLength == -1) {
            upperBound = 128;
        } else {
            upperBound = (int) Math.min(Math.floor(width / minSideLength), Math.floor(height / minSideLength));
        }

        // When the side limit allows less shrinking than the pixel limit needs, the pixel limit
        // wins.
        if (upperBound < lowerBound) {
            return lowerBound;
        }

        if (maxNumOfPixels == -1 && minSideLength == -1) {
            return 1;
        } else if (minSideLength == -1) {
            return lowerBound;
        } else {
            // When both limits are set and compatible, the side-based factor is used.
            return upperBound;
        }
    }

    /**
     * Opens url, connects and decodes the stream. Any exception, such as a bad URL or an I/O
     * error, yields null, as does a stream that is not a decodable image. Callers then send
     * without a thumbnail. Each caller here runs it on a background thread.
     */
    private Bitmap downloadBitmap(String url) {
        Bitmap bmp = null;
        try {
            URL aURL = new URL(url);
            URLConnection conn = aURL.openConnection();
            conn.connect();
            InputStream is = conn.getInputStream();
            bmp = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {

        }
        return bmp;
    }

    /**
     * 读取asset文件。
     */
    private Bitmap loadAssetBitmap(String assetName) {
        // Resolves the Flutter asset name to its path inside the app's assets, then decodes it.
        // Any failure leaves null.
        Bitmap bmp = null;
        try {
            InputStream is = context.getAssets().open(pluginBinding.getFlutterAssets().getAssetFilePathByName(assetName));
            bmp = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {

        }
        return bmp;
    }

    /**
     * Shrinks origin to newWidth pixels wide and keeps the aspect ratio, but never enlarges it.
     * For example, 600x400 with newWidth 150 gives factors 0.25 and 0.25, so the result is
     * 150x100. A bitmap 120 pixels wide keeps a factor of 1.
     */
    private Bitmap scaleBitmap(Bitmap origin, int newWidth) {
        int height = origin.getHeight();
        int width = origin.getWidth();
        float scaleWidth = 1f;
        float scaleHeight = 1f;
        // scaleHeight works out to the same ratio as scaleWidth, because height cancels:
        // (h*150/600)/h = 0.25.
        if (width > newWidth) {
            scaleWidth = newWidth * 1f / width;
            scaleHeight = (height * (float) newWidth / width) / height;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap scaled = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, false);
        // At 1x createBitmap hands back an immutable origin itself, which the caller recycles.
        return scaled == origin ? origin.copy(origin.getConfig(), false) : scaled;
    }

    /**
     * Shared by the mini program branches, and uses the same quality steps as sendImageFile's
     * thumbnail loop. It returns the JPEG bytes once they fit thumbMaxBytes, or the quality-20
     * result if they never fit.
     */
    private byte[] compressThumbnail(Bitmap bmp) {
        int quality = 100;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        while (baos.toByteArray().length > thumbMaxBytes && quality != 10) {
            // 循环判断如果压缩后图片是否大于32kb,大于继续压缩
            baos.reset();// 重置baos即清空baos
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            quality -= 10;// 每次都减少10
        }

        // The bytes are copied out before the stream is closed, so the returned array does not
        // depend on baos.
        byte[] bytes = baos.toByteArray();
        try {
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }
}
