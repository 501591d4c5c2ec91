/*
 * Shows an artist's biography and picture, fetched through WebRepository using the artist name
 * passed to newInstance. ArtistInfoTask fetches and parses the JSON response off the main thread
 * and loads the artist image through Glide. It caches that image as a JPEG in the thumbnail
 * directory, named after the artist. On the main thread it then fills the bio text and hands the
 * image to setArtistArt, which puts a blurred, scaled-down copy and the full image into views
 * owned by the host activity. Any parse, storage or load failure replaces the bio with a fixed
 * message.
 */
package free.musicplayer.droidx.musicloops.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.wang.avi.AVLoadingIndicatorView;

import free.musicplayer.droidx.musicloops.R;
import free.musicplayer.droidx.musicloops.repositories.WebRepository;
import free.musicplayer.droidx.musicloops.utils.BitmapBlurHelper;
import free.musicplayer.droidx.musicloops.utils.StorageHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArtistBioFragment extends Fragment {

    private TextView artistBio;
    private String artistTitle;
    private AVLoadingIndicatorView avLoadingIndicatorView;

    public ArtistBioFragment() {
        // Required empty public constructor
    }

    /**
     * The name travels in the arguments bundle under "Artist_Name", so it survives recreation of
     * the fragment.
     */
    public static ArtistBioFragment newInstance(String artistTitle) {
        ArtistBioFragment fragment = new ArtistBioFragment();
        Bundle args = new Bundle();
        args.putString("Artist_Name", artistTitle);
        fragment.setArguments(args);
        return fragment;
    }

    private void setArtistArt(Bitmap bitmap) {
        // With no image, whatever BitmapBlurHelper returns for a null uri is used in its place.
        if(bitmap == null) {
            bitmap = BitmapBlurHelper.getBitmapFromUri(getContext(), null);
        }

        // Both image views are looked up in the host activity, so that activity's layout must
        // contain blurredImg and album_thumb.
        ImageView blurredImg = (ImageView) getActivity().findViewById(R.id.blurredImg);
        ImageView albumThumb = (ImageView) getActivity().findViewById(R.id.album_thumb);

        // Blurring a 100 by 100 copy with radius 15 costs far less than blurring the full image,
        // and the blurred view serves only as a soft background.
        Bitmap smallBitmap = Bitmap.createScaledBitmap(bitmap, 100, 100, false);
        Bitmap blurredBitmap = BitmapBlurHelper.blur(getContext(), smallBitmap, 15);
        blurredImg.setImageBitmap(blurredBitmap);
        albumThumb.setImageBitmap(bitmap);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        artistTitle = getArguments().getString("Artist_Name");
        // A missing or empty name starts no request.
        if(artistTitle != null && !artistTitle.isEmpty()) {
            new ArtistInfoTask().execute();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_artist_bio, container, false);
        artistBio = (TextView) view.findViewById(R.id.artist_bio_last_fm);
        avLoadingIndicatorView = (AVLoadingIndicatorView) view.findViewById(R.id.loader);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    private class ArtistInfoTask extends AsyncTask {

        /**
         * Written in doInBackground and read in onPostExecute; lastException decides whether the
         * result is shown.
         */
        StorageHelper storageHelper;
        Bitmap bitmap = null;
        Exception lastException = null;

        @Override
        protected Object doInBackground(Object[] objects) {

            HashMap<String, String> info = new HashMap<>();
            storageHelper = new StorageHelper(getContext());
            WebRepository webRepository = new WebRepository();

            // Calls the artist.getinfo method with the name as the artist parameter and returns
            // the raw response text.
            String data = webRepository.get("artist.getinfo", artistTitle, "artist");

            try {

                // The thumbnail directory is created first, so the cache check and the write below
                // use the same folder.
                File thumbDir = storageHelper.createSubDirectory(storageHelper.getThumbDirName(), false);

                JSONObject response = new JSONObject(data);
                JSONObject artistInfo = (JSONObject) response.get("artist");
                JSONArray images = (JSONArray) artistInfo.get("image");

                JSONObject biography = (JSONObject) artistInfo.get("bio");
                String bio = biography.getString("content");
                // The name from the response replaces the requested one, so the cache file is
                // named after it.
                artistTitle = artistInfo.getString("name");
                info.put("image", ((JSONObject) images.get(2)).getString("#text"));
                info.put("content", bio);

                // The fourth entry of the image array is the one that is downloaded and cached.
                String imgUrl = ((JSONObject) images.get(3)).getString("#text");

                try {

                    // A null context means the fragment is detached, so image loading is skipped
                    // and only the text result remains.
                    if(getContext() != null) {

                        if (storageHelper.isFileExists(artistTitle, thumbDir)) {
                            // get blocks this background thread until Glide has decoded the
                            // bitmap.
                            bitmap = Glide.with(getContext()).load(storageHelper.getArtistThumbPath(artistTitle))
                                    .asBitmap()
                                    .into(-1, -1).get();
                        } else {

                            bitmap = Glide.with(getContext()).load(imgUrl).asBitmap().into(-1, -1).get();

                            if (bitmap != null) {
                                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                                // Saved as JPEG at quality 80 under the artist name, so the next
                                // visit to the same artist reads the image from disk instead of
                                // the network.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
                                byte[] bytes = outputStream.toByteArray();
                                storageHelper.writeDataToFile(thumbDir, artistTitle, bytes);
                            }
                        }
                    }

                } catch (InterruptedException | ExecutionException e) {
                    lastException = e;
                }

            } catch (JSONException | StorageHelper.ExternalFileWriterException | NullPointerException e) {
                // NullPointerException is caught along with JSON and storage errors, so a missing
                // field in the response is treated like a parse failure.
                lastException = e;
            }
            // On failure the map may be only partly filled; onPostExecute ignores it whenever
            // lastException is set.
            return info;
        }

        @Override
        protected void onPostExecute(Object o) {

            // Skips all view work once the fragment is detached, since getString and the views
            // need an attached context.
            if(getContext() != null) {

                if (lastException == null) {
                    HashMap<String, String> info = (HashMap<String, String>) o;
                    if (info != null) {
                        String content = info.get("content");
                        // Missing or empty content falls back to the no-info message before HTML
                        // parsing.
                        if (content == null || content.isEmpty()) {
                            content = getString(R.string.no_artist_info);
                        }
                        // The overload that takes flags exists from API 24 on; older devices use
                        // the single-argument form.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            artistBio.setText(Html.fromHtml(content, Html.FROM_HTML_MODE_COMPACT));
                        } else {
                            artistBio.setText(Html.fromHtml(content));
                        }
                    }
                    setArtistArt(bitmap);
                } else {
                    artistBio.setText(getString(R.string.no_artist_info));
                }
                avLoadingIndicatorView.setVisibility(View.GONE);
            }
            super.onPostExecute(o);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so the loader is visible for the
            // whole fetch.
            avLoadingIndicatorView.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }
    }
}
