package free.musicplayer.droidx.musicloops.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import free.musicplayer.droidx.musicloops.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads cover bitmaps from content uris (no_cover when there is none) and blurs them.
 */
public class BitmapBlurHelper {

    /**
     * The image the uri opens; for a null uri, or one that opens no image, the no_cover bitmap.
     * Never null.
     */
    public static Bitmap getBitmapFromUri(Context context, Uri uri) {
        Bitmap bitmap = null;
        if (uri != null) {
            try {
                InputStream in = context.getContentResolver().openInputStream(uri);
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (IOException e) {
                bitmap = null;
            }
        }
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_cover);
        }
        return bitmap;
    }

    /**
     * Whether the uri opens an image (only its size is decoded).
     */
    public static boolean isBitmapExist(Context context, Uri uri) {
        if (uri == null) {
            return false;
        }
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            return options.outWidth > 0;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A blurred copy of the bitmap. The blur is a box blur computed over the pixels in Java (a
     * horizontal then a vertical pass), so it works where RenderScript does nothing.
     */
    public static Bitmap blur(Context context, Bitmap bitmap, int radius) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        int[] pass = new int[width * height];
        boxBlur(pixels, pass, width, height, radius, 1, width);
        boxBlur(pass, pixels, height, width, radius, width, 1);

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        output.setPixels(pixels, 0, width, 0, 0, width, height);
        return output;
    }

    /**
     * Averages each pixel with its neighbours up to radius away along one axis. A line has length
     * pixels lying step apart; successive lines start lineStep apart.
     */
    private static void boxBlur(int[] in, int[] out, int length, int lines, int radius, int step,
                                int lineStep) {
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                int from = Math.max(0, i - radius);
                int to = Math.min(length - 1, i + radius);
                for (int j = from; j <= to; j++) {
                    int color = in[start + j * step];
                    a += (color >>> 24) & 0xff;
                    r += (color >> 16) & 0xff;
                    g += (color >> 8) & 0xff;
                    b += color & 0xff;
                    count++;
                }
                out[start + i * step] = ((a / count) << 24) | ((r / count) << 16)
                        | ((g / count) << 8) | (b / count);
            }
        }
    }
}
