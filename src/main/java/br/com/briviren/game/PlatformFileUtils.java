/*
 * Declares native calls that hand the engine an AssetManager and the external storage path.
 */
package br.com.briviren.game;

import android.content.res.AssetManager;

public class PlatformFileUtils {
    public static native void init_asset_manager(AssetManager assetManager);

    public static native void set_external_storage_path(String path);
}
