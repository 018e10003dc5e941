// Stand-in for the Flutter engine's plugin API (io.flutter.embedding.engine.plugins.FlutterPlugin),
// which is not served by a Maven registry. Only the members that the plugin and the example call.
package io.flutter.embedding.engine.plugins;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.File;

import io.flutter.plugin.common.BinaryMessenger;

public interface FlutterPlugin {

    void onAttachedToEngine(@NonNull FlutterPluginBinding binding);

    void onDetachedFromEngine(@NonNull FlutterPluginBinding binding);

    /** What the engine hands a plugin: the application context, the messenger and the assets. */
    class FlutterPluginBinding {
        private final Context applicationContext;
        private final BinaryMessenger binaryMessenger;
        private final FlutterAssets flutterAssets;

        /**
         * Two arguments here; the engine's binding also takes the engine, registries and assets.
         */
        public FlutterPluginBinding(Context applicationContext, BinaryMessenger binaryMessenger) {
            this.applicationContext = applicationContext;
            this.binaryMessenger = binaryMessenger;
            // A Flutter app's assets lie in the APK's assets under flutter_assets/.
            this.flutterAssets = assetName -> "flutter_assets" + File.separator + assetName;
        }

        public Context getApplicationContext() {
            return applicationContext;
        }

        public BinaryMessenger getBinaryMessenger() {
            return binaryMessenger;
        }

        public FlutterAssets getFlutterAssets() {
            return flutterAssets;
        }
    }

    interface FlutterAssets {
        /** The path of a Flutter asset inside the APK's assets. */
        String getAssetFilePathByName(@NonNull String assetFileName);
    }
}
