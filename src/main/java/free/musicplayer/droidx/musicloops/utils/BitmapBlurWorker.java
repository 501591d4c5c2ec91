package free.musicplayer.droidx.musicloops.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

/**
 * Loads the cover of a uri (no_cover without one), blurs a small copy off the main thread and shows
 * it in an ImageView.
 */
public class BitmapBlurWorker extends AsyncTask<Uri, Void, Bitmap> {

    private Context context;
    private ImageView imageView;

    public BitmapBlurWorker(Context context, ImageView imageView) {
        this.context = context;
        this.imageView = imageView;
    }

    /**
     * Takes the first uri; execute() with none, or a null one, blurs no_cover.
     */
    @Override
    protected Bitmap doInBackground(Uri... uris) {
        Uri uri = uris.length > 0 ? uris[0] : null;
        Bitmap bitmap = BitmapBlurHelper.getBitmapFromUri(context, uri);
        return BitmapBlurHelper.blur(context,
                Bitmap.createScaledBitmap(bitmap, 100, 100, false), 15);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }
}
