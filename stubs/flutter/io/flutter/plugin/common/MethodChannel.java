// Stand-in for the Flutter engine's MethodChannel (io.flutter.plugin.common), which is not served
// by a Maven registry. Only the members that the plugin and the example call.
package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(@Nullable MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler);
    }

    /** Sends a call to the handler set on this channel's name; the reply comes to callback. */
    public void invokeMethod(@NonNull String method, @Nullable Object arguments, @NonNull Result callback) {
        messenger.send(name, new MethodCall(method, arguments), callback);
    }

    public interface MethodCallHandler {
        void onMethodCall(@NonNull MethodCall call, @NonNull Result result);
    }

    /**
     * Lacks the error(code, message, details) of Flutter's Result.
     */
    public interface Result {
        void success(@Nullable Object result);

        void notImplemented();
    }
}
