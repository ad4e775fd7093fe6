/*
 * Copies one asset into filePath/fileName in 1 KB chunks, overwriting any existing file. The
 * folder must already exist, and errors are thrown to the caller. setReadable(true) at the end
 * applies to the owner only.
 */
package com.valtaro.android.vlive.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOUtils {
    public static String TAG = "IOUtils";

    public static void copyAssetResource2File(Context context, String assetName, String filePath, String fileName) throws IOException {
        InputStream is = context.getAssets().open(assetName);
        File destFile = new File(filePath, fileName);
        FileOutputStream fos = new FileOutputStream(destFile);
        byte[] buffer = new byte[1024];
        int count = 0;
        while ((count = is.read(buffer)) != -1) {
            fos.write(buffer, 0, count);
        }
        fos.flush();
        is.close();
        fos.close();
        destFile.setReadable(true);
    }

}
