/*
 * Turns a picked image into Base64 for the composer: pick opens the system picker, and encode
 * takes the returned Uri, reads and processes the bytes on a background task, then posts ok or err
 * to the main thread through MAIN. GIFs are checked against byte and pixel caps and passed through
 * unchanged. Other images are sampled down, rotated by their EXIF orientation and re-encoded as
 * JPEG by fit until the Base64 length fits MAX_BASE64.
 */
package com.elberia.app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.elberia.app.App;
import com.elberia.app.net.Async;
import com.elberia.app.net.Cb;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Pick a photo (jpg/png) or GIF in the composer and turn it into Base64.
 * All work is off the main thread (callback on main).
 *
 * Images: decode bounded, EXIF-rotate, downscale to <= ~1400px, re-encode JPEG,
 * and shrink until the Base64 fits {@link #MAX_BASE64}. GIFs: encoded
 * as-is (so animation survives) but size-capped.
 */
public final class PostImage {
    private PostImage() {}

    /**
     * Passed to startActivityForResult; the activity's onActivityResult must match it to pick out
     * the picker's reply.
     */
    public static final int REQUEST_CODE = 1953;

    private static final int MAX_FILE_BYTES = 20 * 1024 * 1024;
    /**
     * Limit on Base64 characters, checked through B64.encodedLength; 520,000 characters allows at
     * most 390,000 JPEG bytes.
     */
    private static final int MAX_BASE64    = 520_000;
    private static final int MAX_GIF_BYTES = 600_000;               // embedded as-is
    private static final int MAX_GIF_PIXELS = 1600;
    private static final int MAX_DIMENSION = 1400;

    /**
     * Main-looper handler; okLater and errLater both post through it, so cb always runs on the
     * main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Receives the Uri of a chosen image. */
    public interface Target {
        void onImageChosen(Uri uri);
    }

    /** Launch the system image picker (result comes back via onActivityResult). */
    public static void pick(Activity activity) {
        try {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("image/*");
            i.addCategory(Intent.CATEGORY_OPENABLE);
            activity.startActivityForResult(i, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            // A device without a picker gets a toast instead of a crash, unless App.instance is
            // null.
            if (App.instance != null) Toast.makeText(App.instance,
                    "No picture picker found on this device.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Encode a picked image to Base64. Callback runs on the main
     * thread with either ok(base64) or err(friendlyError).
     */
    public static void encode(final Activity activity, final Uri uri, final Cb<String> cb) {
        Async.bg(new Runnable() {
            @Override public void run() {
                try {
                    InputStream in = activity.getContentResolver().openInputStream(uri);
                    if (in == null) throw new IOException("Couldn't read that picture. Use a normal JPG or PNG.");
                    byte[] raw = readAll(in, MAX_FILE_BYTES);

                    // GIFs skip decoding so their frames survive; sendGif posts the result itself,
                    // which is why the method returns here.
                    if (isGif(raw)) {
                        sendGif(raw, cb);
                        return;
                    }

                    // Bounded decode.
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    // This header-only pass reads the dimensions without allocating pixels;
                    // non-positive sizes mean BitmapFactory could not parse the data.
                    o.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(raw, 0, raw.length, o);
                    if (o.outWidth <= 0 || o.outHeight <= 0)
                        throw new IOException("Couldn't read that picture. Use a normal JPG or PNG.");
                    // Doubles sample while one more halving would still leave a side at or above
                    // MAX_DIMENSION. For 4000x3000, 4000/2 = 2000 continues the loop, then 4000/4
                    // = 1000 and 3000/4 = 750 stop it, so sample is 2 and the decode gives about
                    // 2000x1500.
                    int sample = 1, w = o.outWidth, h = o.outHeight;
                    while (w / (sample * 2) >= MAX_DIMENSION || h / (sample * 2) >= MAX_DIMENSION) sample *= 2;
                    BitmapFactory.Options d = new BitmapFactory.Options();
                    d.inSampleSize = sample;
                    d.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap bmp = BitmapFactory.decodeByteArray(raw, 0, raw.length, d);
                    if (bmp == null) throw new IOException("Couldn't read that picture. Use a normal JPG or PNG.");

                    // Rotation runs on the already-sampled bitmap and returns it unchanged if
                    // anything fails.
                    bmp = rotateFromExif(activity, uri, raw, bmp);

                    byte[] jpeg = fit(bmp);
                    if (B64.encodedLength(jpeg.length) > MAX_BASE64)
                        throw new IOException("That picture is too big even after shrinking. Try a smaller one.");
                    okLater(cb, B64.encode(jpeg));
                } catch (OutOfMemoryError oom) {
                    errLater(cb, "That picture is too big even after shrinking. Try a smaller one.");
                } catch (Exception e) {
                    // Exception messages are shown to the user as they are, which is why each
                    // IOException above carries friendly text.
                    errLater(cb, e.getMessage() != null ? e.getMessage()
                            : "Couldn't read that picture. Use a normal JPG or PNG.");
                }
            }
        });
    }

    /**
     * Only reached after isGif, which guarantees at least ten bytes, so indexes 6 to 9 are in
     * range.
     */
    private static void sendGif(byte[] raw, Cb<String> cb) throws IOException {
        if (raw.length > MAX_GIF_BYTES)
            throw new IOException("That GIF is too big (max 600 KB). Try compressing or shrinking it first.");
        // GIF87a/89a logical screen width/height are in bytes 6..9, little-endian shorts.
        int w = (raw[6] & 0xFF) | ((raw[7] & 0xFF) << 8);
        int h = (raw[8] & 0xFF) | ((raw[9] & 0xFF) << 8);
        // For example, bytes 0x20 0x03 read little-endian give 0x0320 = 800 pixels, within the
        // cap.
        if (w > MAX_GIF_PIXELS || h > MAX_GIF_PIXELS)
            throw new IOException("That GIF is too large in pixels (max 1600 x 1600).");
        okLater(cb, B64.encode(raw));
    }

    /** Re-encode as JPEG, shrinking until the Base64 fits the budget. */
    private static byte[] fit(Bitmap bmp) throws IOException {
        // Up to six tries: quality runs 85, 78, 71, 64, 57, 50, and each miss also scales the
        // bitmap by 0.8, so the last try is about a third of the starting size per side.
        int quality = 85;
        for (int attempt = 0; attempt < 6; attempt++) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, bo);
            byte[] bytes = bo.toByteArray();
            if (B64.encodedLength(bytes.length) <= MAX_BASE64) return bytes;
            quality = Math.max(30, quality - 7);
            // also scale down a bit to cut further.
            bmp = scaleBy(bmp, 0.8f);
        }
        throw new IOException("That picture is too big even after shrinking. Try a smaller one.");
    }

    private static Bitmap scaleBy(Bitmap b, float f) {
        // The truncating casts are floored at 1 so no side becomes zero; for example, a height of
        // 3 at 0.8 becomes 2.
        int nw = Math.max(1, (int) (b.getWidth() * f));
        int nh = Math.max(1, (int) (b.getHeight() * f));
        return Bitmap.createScaledBitmap(b, nw, nh, true);
    }

    /** Honor EXIF orientation by writing to a temp file the ExifInterface can read by path. */
    private static Bitmap rotateFromExif(Activity activity, Uri uri, byte[] raw, Bitmap bmp) {
        try {
            // ExifInterface is built from a path here, so the raw bytes go to a cache file first,
            // and the finally deletes it whether or not reading works.
            File tmp = new File(activity.getCacheDir(), "tz_exif.jpg");
            int orientation;
            try {
                FileOutputStream fos = new FileOutputStream(tmp);
                try { fos.write(raw); } finally { fos.close(); }
                orientation = new ExifInterface(tmp.getPath())
                        .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            } finally {
                tmp.delete();
            }
            int rot = 0;
            // Only the three plain rotations map to an angle; any other orientation leaves rot at
            // 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: rot = 90; break;
                case ExifInterface.ORIENTATION_ROTATE_180: rot = 180; break;
                case ExifInterface.ORIENTATION_ROTATE_270: rot = 270; break;
            }
            if (rot == 0) return bmp;
            Matrix m = new Matrix();
            m.postRotate(rot);
            return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
        } catch (Throwable ignored) {
            return bmp;
        }
    }

    /** The first ten bytes hold the signature and the screen size that sendGif reads. */
    private static boolean isGif(byte[] b) {
        // Accepts the GIF87a or GIF89a signature; the length check also guards sendGif's header
        // reads.
        return b != null && b.length >= 10 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F' && b[3] == '8'
                && (b[4] == '7' || b[4] == '9') && b[5] == 'a';
    }

    /**
     * Reads 8 KiB chunks and throws once the running total passes max, before that chunk is
     * buffered; the stream is closed on every path.
     */
    private static byte[] readAll(InputStream in, int max) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        int total = 0;
        try {
            while ((n = in.read(buf)) != -1) {
                total += n;
                if (total > max) throw new IOException("That picture is too large (max 20 MB).");
                bo.write(buf, 0, n);
            }
        } finally {
            try { in.close(); } catch (IOException ignored) {}
        }
        return bo.toByteArray();
    }

    private static void okLater(final Cb<String> cb, final String v) {
        MAIN.post(new Runnable() { @Override public void run() { cb.ok(v); } });
    }

    private static void errLater(final Cb<String> cb, final String m) {
        MAIN.post(new Runnable() { @Override public void run() { cb.err(m); } });
    }
}
