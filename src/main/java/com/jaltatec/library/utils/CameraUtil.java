package com.jaltatec.library.utils;

import android.os.Environment;

import com.jaltatec.library.utils.zhy.L;

import java.io.File;

public class CameraUtil {

    private CameraUtil() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    /**
     * The file fileName in the shared Pictures directory, which is created if needed. The file
     * itself is not created; an existing one of that name gets overwritten by the caller.
     */
    public static File newImageInMediaStore(String fileName) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!dir.exists() && !dir.mkdirs()) {
            L.w("newImageInMediaStore: cannot create %s", dir.getPath());
        }
        return new File(dir, fileName);
    }
}
