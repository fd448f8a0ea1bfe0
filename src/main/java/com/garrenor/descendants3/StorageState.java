/*
 * A single static check that the external storage holding the cache directory is mounted.
 */
package com.garrenor.descendants3;

import android.os.Environment;

public class StorageState {
    /**
     * True while external storage, where the cached files live, is mounted.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
