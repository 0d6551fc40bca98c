package com.velnenor.wallpaper.liquid;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class Utils {

    /**
     * Static state shared by all callers. setAssetPath has to run before openFile, or before
     * loadTexture with isInAssetPath set, for those calls to use the CID directory.
     */
    private static boolean sHasLogo;
    private static String sAssetPath = "";

    public static boolean hasLogo() {
        return sHasLogo;
    }

    /**
     * <p>Set path for loading asset files.</p>
     * <p>If the resource "has_logo" is true, only the logo flag is set and the asset path is left unchanged.</p>
     * <p>Otherwise, loading assets will be done from the directory "cid<i>XXX</i>/" where <i>XXX</i> is the CID
     * int found in the system property "ro.sony.color_id" (falling back to cid) when useHwCid is set,
     * or cid itself when useHwCid is not set.</p>
     *
     * @param context  The context of the wallpaper
     * @param cid      The CID which may be overridden by "ro.sony.color_id"
     * @param useHwCid Set this to true to read the CID from "ro.sony.color_id"
     */
    public static void setAssetPath(final Context context, final int cid, final boolean useHwCid) {
        // On a logo build the CID lookup is skipped entirely and sAssetPath keeps whatever value
        // it had before.
        if (context.getResources().getBoolean(R.bool.has_logo)) {
            sHasLogo = true;
            return;
        }

        sHasLogo = false;
        final int id;
        if (useHwCid) {
            id = getCid(cid);
        } else {
            id = cid;
        }

        // For example, id 5 gives "cid5/". Locale.ROOT keeps the digits ASCII whatever the device
        // locale.
        sAssetPath = String.format(Locale.ROOT, "cid%d/", id);
    }

    /**
     * SystemProperties is reached through reflection. If the method is missing or a
     * RuntimeException is thrown, cid is returned; cid is also the default when the
     * property is unset.
     */
    private static int getCid(final int cid) {
        try {
            Method getInt = ReflectionUtils.getMethod("android.os.SystemProperties", "getInt", int.class, String.class, int.class);
            if (getInt != null) {
                return ReflectionUtils.invokeMethod(getInt, null, null, Integer.class, "ro.sony.color_id", cid);
            }
        } catch (RuntimeException ignored) {
        }
        return cid;
    }

    /**
     * Only negative values are rejected, so 0 passes as a valid handle.
     */
    public static int verifyHandle(final int handle, final String handleName) throws InvalidHandleException {
        if (handle < 0) {
            throw new InvalidHandleException(handleName);
        }
        return handle;
    }

    public static AssetFileDescriptor openFile(final AssetManager assets, final String fileName) throws IOException {
        return assets.openFd(sAssetPath + fileName);
    }

    /**
     * Loads a bitmap from the assets.
     *
     * @param assets        The assets to open the bitmap from
     * @param fileName      The file name of the bitmap file
     * @param isInAssetPath Whether the file lies in the current asset path
     * @return The bitmap, if it could be loaded
     * @throws BitmapNotLoadedException if the bitmap could not be loaded
     */
    public static Bitmap loadTexture(final AssetManager assets, final String fileName, final boolean isInAssetPath) throws BitmapNotLoadedException {
        // With isInAssetPath false the file is read from the assets root and the CID directory is
        // ignored.
        final String path = isInAssetPath ? sAssetPath + fileName : fileName;
        try (InputStream inputStream = assets.open(path)) {
            return BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
            throw new BitmapNotLoadedException("Could not load bitmap: " + fileName, e);
        }
    }

    /**
     * Reads the whole raw resource in 8 KB chunks and decodes it as UTF-8.
     */
    public static String loadStringFromRawResource(final Context context, final int resourceId) throws IOException {
        try (InputStream inputStream = context.getResources().openRawResource(resourceId)) {
            final byte[] buffer = new byte[8192];
            final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            return new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public static class InvalidHandleException extends Exception {

        public InvalidHandleException(final String handleName) {
            super(handleName);
        }
    }

    public static class BitmapNotLoadedException extends Exception {

        public BitmapNotLoadedException(final String message, final Exception cause) {
            super(message, cause);
        }
    }

}
