/*
 * Static file and media helpers for the recorder: resolving output and temp directories, copying
 * streams, assets and files, compressing bitmaps, grabbing scaled video frames, hashing strings
 * and checking storage. The static block runs on first use of the class and needs
 * AppUtils.getApplication() to be non-null. Copies that replace a destination go through
 * safeCopyToFile, which writes a sibling temp file and renames it over the target. Many helpers
 * swallow errors and report failure as false, null or an empty string.
 */
package com.valtaro.android.vlive.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileUtils {
    private static final String TAG = "FileUtils";
    public static final String EMOJI = "emoji";
    private static final String SDCARD = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static String MEDIA_DIR;
    public static String MEDIA_TMP_DIR;

    static {
        // Prefers the public DCIM/Camera folder for finished media; the path under external
        // storage is used only when the DCIM lookup returns null.
        File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        if (dcimDir != null) {
            MEDIA_DIR = dcimDir.getAbsolutePath() + File.separator + "Camera";
        } else {
            MEDIA_DIR = SDCARD + File.separator + "ExampleShop" + File.separator + EMOJI;
        }
        // Temp media goes in an emoji subfolder of the external cache when that exists, otherwise
        // of the internal cache; neither folder is created here.
        File externalCacheDir = AppUtils.getApplication().getExternalCacheDir();
        if (externalCacheDir != null && externalCacheDir.exists()) {
            MEDIA_TMP_DIR = externalCacheDir.getAbsolutePath() + File.separator + EMOJI;
        } else {
            MEDIA_TMP_DIR = AppUtils.getApplication().getCacheDir().getAbsolutePath() + File.separator + EMOJI;
        }
    }

    /**
     * 将文件添加到图库
     *
     * @param context   context
     * @param videoPath 文件路径
     */
    public static void addToGallery(Context context, String videoPath) {
        // Sends a broadcast asking the media scanner to index the file so it appears in gallery
        // apps; the path is not checked first.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File recordingFile = new File(videoPath);
        Uri contentUri = Uri.fromFile(recordingFile);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    public static boolean checkBitmap(Bitmap source) {
        if (source == null || source.isRecycled()) {
            return false;
        }

        return true;
    }

    public static void closeQuietly(InputStream in) {
        // The cast selects the Closeable overload; without it this method would call itself.
        closeQuietly((Closeable) in);
    }

    public static void closeQuietly(OutputStream out) {
        closeQuietly((Closeable) out);
    }


    /**
     * Ignores null and swallows an IOException from close, while other exceptions still propagate.
     */
    public static void closeQuietly(Closeable closeable) {
        if (null != closeable) {
            try {
                closeable.close();
            } catch (IOException ignore) {
            }
        }
    }



    /**
     * A bitmap with an alpha channel is written as PNG to keep transparency, and others as JPEG at
     * quality 80. A null or recycled bitmap gives false, and the stream is closed in every case,
     * so callers must not reuse it.
     */
    public static boolean compressBitmap(Bitmap source, OutputStream out) {
        boolean result = false;
        try {
            if (checkBitmap(source)) {
                if (source.hasAlpha()) {
                    result = source.compress(Bitmap.CompressFormat.PNG, 100, out);
                } else {
                    result = source.compress(Bitmap.CompressFormat.JPEG, 80, out);
                }
            }

        } catch (Exception e) {
        } finally {
            closeQuietly(out);
        }

        return result;
    }

    /**
     * 将assets中的文件或目录递归复制到指定路径，已存在的文件不覆盖
     *
     * @param context    context
     * @param assetsPath assets中的路径
     * @param savePath   目标路径
     */
    public static void copyFilesFromAssets(Context context, String assetsPath, String savePath) {
        // An empty listing is treated as a file, which is copied unless savePath already exists.
        // Otherwise the path is a folder that is created and walked, mapping a/b.txt to
        // save/b.txt. Each recursive call catches its own failure, so one bad entry does not stop
        // its siblings.
        try {
            String[] fileNames = context.getAssets().list(assetsPath);
            if (fileNames.length <= 0) {
                File file = new File(savePath);
                if (file.exists()) {
                    return;
                }
                InputStream is = context.getAssets().open(assetsPath);
                FileOutputStream fos = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int count;
                while ((count = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, count);
                }
                fos.flush();
                is.close();
                fos.close();
                return;
            }
            new File(savePath).mkdirs();
            for (String fileName : fileNames) {
                copyFilesFromAssets(context, assetsPath + "/" + fileName, savePath + "/" + fileName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes an existing plain file, then streams in 4 KB chunks until read returns -1, leaving
     * the input open. Any IOException, including a failed delete or close, returns false.
     */
    public static boolean copyToFile(InputStream in, File fullName) {
        try {
            deleteFile(fullName);
            FileOutputStream out = new FileOutputStream(fullName);
            try {
                byte[] buf = new byte[4096];
                int len;
                while ((len = in.read(buf)) >= 0) {
                    out.write(buf, 0, len);
                }
                return true;
            } finally {
                out.flush();
                out.close();
            }
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * Catches Throwable, so any failure, even opening src, gives false; the input stream is closed
     * after the copy.
     */
    public static boolean cpFile(File src, File dst) {
        boolean ret = false;
        try {
            InputStream is = new FileInputStream(src);
            try {
                ret = FileUtils.safeCopyToFile(is, dst);
            } finally {
                is.close();
            }
        } catch (Throwable e) {
            ret = false;
        }
        return ret;
    }


    /**
     * The temp name is the target path plus a nanoTime suffix, so the later rename stays in the
     * same folder; parent folders are created only when that name is new.
     */
    private static File createTmpFile(File dst) throws IOException {

        File tempFile = new File(dst.getAbsolutePath() + "." + System.nanoTime());
        if (tempFile.exists()) {
            boolean deleted = tempFile.delete();
            if (!deleted) {
                throw new IOException("delete tmp file error!!!");
            }
        } else {
            tempFile.getParentFile().mkdirs();
        }
        tempFile.createNewFile();
        return tempFile;
    }

    /**
     * Leaves folders and missing paths alone; only a plain file that cannot be deleted raises.
     */
    private static void deleteFile(File f) throws IOException {
        if (f.exists() && f.isFile() && (!f.delete())) {
            throw new IOException("delete dstFile failed!!");
        }
    }

    /**
     * Takes the frame closest to timeUs, in microseconds, and scales it so the longer side is at
     * most 960 with the aspect ratio kept, so 1920x1080 uses scale 0.5 and becomes 960x540. Any
     * failure returns null, and the retriever is always released.
     */
    public static Bitmap getVideoFrame(String path, long timeUs) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            Bitmap bitmap;
            bitmap = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST);

            if (bitmap != null) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int max = Math.max(width, height);
                if (max > 960) {
                    float scale = 960f / max;
                    int w = Math.round(scale * width);
                    int h = Math.round(scale * height);
                    bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
                }

                return bitmap;
            }
        } catch (IllegalArgumentException e) {
        } catch (Exception e) {
        } finally {
            try {
                retriever.release();
            } catch (RuntimeException | java.io.IOException e) {
            }
        }

        return null;
    }


    /**
     * 判断sdcard上的空间
     *
     * @param fileSize 需要的字节数
     * @return boolean sdcard可用空间是否大于fileSize
     */
    public static boolean isSDcardAvailableSpace(long fileSize) {
        if (!sdcardAvailable()) {
            return false;
        }
        File file = Environment.getExternalStorageDirectory();
        String path = file.getPath();
        File base = new File(path);
        StatFs stat = new StatFs(base.getPath());
        long blockSize = stat.getBlockSize();
        // Keeps 4 blocks in reserve: with 4096-byte blocks and 1000 free, the limit is 996*4096 =
        // 4,079,616 bytes, and fileSize must be strictly smaller.
        long availableBlocks = stat.getAvailableBlocks() - 4L;
        return fileSize < availableBlocks * blockSize;
    }

    /**
     * Hashes the string's default-charset bytes and writes each byte masked to 0-255 and
     * zero-padded, so 0x0a becomes 0a and the 16-byte digest gives 32 characters. An empty string
     * is returned if MD5 is unavailable.
     */
    public static String md5(String string) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(string.getBytes());
            byte[] digest = md.digest();
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                String hexByte = Integer.toHexString(b & 0xff);
                while (hexByte.length() < 2) {
                    hexByte = "0" + hexByte;
                }
                hex.append(hexByte);
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Deletes depth-first, removing the contents before the folder itself, because File.delete
     * cannot remove a non-empty folder; failed deletes are ignored.
     */
    public static void removeDir(File anchorFile) {
        File[] files = anchorFile.listFiles();
        // null for a missing path, a plain file or an unreadable directory: nothing to walk.
        for (File temp : files == null ? new File[0] : files) {
            if (temp.isDirectory()) {
                removeDir(temp);
            } else {
                temp.delete();
            }
        }
        anchorFile.delete();
    }

    public static void reverseBuf(ByteBuffer buf, int w, int h) {
        // Treats each row as w*4 bytes and works on the buffer's backing array, so it needs an
        // array-backed ByteBuffer; the buffer is rewound at the end.
        int stride = w * 4;
        byte[] row = new byte[stride];
        for (int i = 0; i < h / 2; i++) {
            buf.get(row);
            System.arraycopy(buf.array(), buf.limit() - buf.position(), buf.array(), buf.position() - stride, stride);
            System.arraycopy(row, 0, buf.array(), buf.limit() - buf.position(), stride);
        }
        ((Buffer) buf).rewind();
    }

    public static boolean safeCopyToFile(InputStream in, File fullName) throws IOException {

        // Returns false for a null target. The target is deleted up front and again just before
        // the rename, so the temp file can take its name.
        if (fullName == null) {
            return false;
        }

        deleteFile(fullName);
        File tempFile = createTmpFile(fullName);
        boolean successful = FileUtils.copyToFile(in, tempFile);
        if (successful) {
            FileUtils.deleteFile(fullName);
            successful = tempFile.renameTo(fullName);
        }
        return successful;
    }


    /**
     * Returns true only in the read-write mounted state; a read-only mount or any exception counts
     * as unavailable.
     */
    public static boolean sdcardAvailable() {
        try {
            return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        } catch (Exception e) {
            return false;
        }
    }

}
