/*
 * Shows the device's albums in a grid whose column count comes from the screen width, and opens
 * AlbumActivity when a card is tapped. Loading runs in AlbumsDataTask, which queries
 * MusicRepository with the application's sort type off the main thread and then hands the list and
 * the adapter to the RecyclerView on the main thread. Taps are caught by
 * RecyclerCardTouchListener, which turns raw touch events into click and long-click callbacks
 * carrying the position of the card under the finger. The fragment listens on EventBus from
 * onResume until onDestroy. It reloads the grid when track data or sorting changes, and posts a
 * play-track message when AlbumActivity returns with ALBUM_PLAYED_OK.
 */
package free.musicplayer.droidx.musicloops.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import free.musicplayer.droidx.musicloops.MusicApplication;
import free.musicplayer.droidx.musicloops.MusicLoopService;
import free.musicplayer.droidx.musicloops.R;
import free.musicplayer.droidx.musicloops.activities.AlbumActivity;
import free.musicplayer.droidx.musicloops.adapter.AlbumsAdapter;
import free.musicplayer.droidx.musicloops.model.Album;
import free.musicplayer.droidx.musicloops.model.MessageEvent;
import free.musicplayer.droidx.musicloops.repositories.Constant;
import free.musicplayer.droidx.musicloops.repositories.MusicRepository;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AlbumsFragment extends Fragment {

    /**
     * Request code for AlbumActivity, matched in onActivityResult together with the result code
     * below.
     */
    private final int PLAY_ALBUM_REQUEST = 101;
    private final int ALBUM_PLAYED_OK = 102;

    private RecyclerView recyclerView;
    private AlbumsAdapter adapter;
    private AlbumsDataTask albumsDataTask;
    /**
     * Stays null until the first load finishes, then is replaced together with the adapter so that
     * grid positions index this list.
     */
    private List<Album> albumList;

    public interface ClickListener {
        void onClick(View view, int position);
        void onLongClick(View view, int position);
    }

    /**
     * A GestureDetector tells a tap from a long press here, so no handlers are needed on each
     * card.
     */
    public static class RecyclerCardTouchListener implements RecyclerView.OnItemTouchListener {

        private GestureDetector gestureDetector;
        private ClickListener clickListener;

        public RecyclerCardTouchListener(Context context, final RecyclerView recyclerView, final ClickListener listener) {
            clickListener = listener;
            gestureDetector = new GestureDetector(context,
                    new GestureDetector.SimpleOnGestureListener() {
                // Returning true makes gestureDetector.onTouchEvent report true on the finger-up
                // of a single tap, and that is what triggers onClick in onInterceptTouchEvent.
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // Finds the card under the press point; a press over empty space yields null
                    // and is ignored.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if(child != null && listener != null) {
                        listener.onLongClick(child, recyclerView.getChildPosition(child));
                    }
                }
                });
        }

        /**
         * Every event is fed to the detector so it can follow the whole gesture, but onClick fires
         * only when the detector recognises a tap over a card.
         */
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            if(child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onClick(child, rv.getChildPosition(child));
            }
            // Returning false never takes over the event stream, so the RecyclerView still scrolls
            // and its children still get their touches.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }

    public AlbumsFragment() {
    }

    /**
     * Gives one column per 180 dp of screen width, rounded down, and raises a single column to
     * two. Example: 1080 px at density 3 is 360 dp, and 360 / 180 = 2.0 gives 2 columns; 300 dp
     * gives 1.67, which truncates to 1 and is raised to 2.
     */
    private int calculateNoOfColumns(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float dpWidth = dm.widthPixels / dm.density;
        float cardSize = dpWidth / 180;
        int columns = (int)cardSize;
        if(columns == 1) {
            columns += 1;
        }
        return columns;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getView is available here because onCreateView has already returned the inflated layout.
        recyclerView = (RecyclerView) getView().findViewById(R.id.album_recycler_view);
        GridLayoutManager manager = new GridLayoutManager(getContext(), calculateNoOfColumns(getContext()));

        recyclerView.setLayoutManager(manager);
        recyclerView.addOnItemTouchListener(new RecyclerCardTouchListener(getActivity(), recyclerView, new ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // Until the first load finishes the grid has no adapter and no cards, so the touch
                // listener finds no child and this lookup is never reached.
                Album album = albumList.get(position);
                Intent intent = new Intent(getActivity(), AlbumActivity.class);
                intent.putExtra("Album_Id", album.getAlbumId());
                // The result comes back to onActivityResult under PLAY_ALBUM_REQUEST.
                startActivityForResult(intent, PLAY_ALBUM_REQUEST);
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        albumsDataTask = new AlbumsDataTask(getContext());
        albumsDataTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request or result codes, including a plain back press, are ignored.
        if(requestCode == PLAY_ALBUM_REQUEST && resultCode == ALBUM_PLAYED_OK) {
            EventBus.getDefault().post(new MessageEvent(MusicLoopService.ACTION_PLAY_TRACK));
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
        return inflater.inflate(R.layout.fragment_albums, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onResume, so events keep arriving while the fragment is
        // paused or stopped.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * ThreadMode.MAIN delivers on the main thread, where the task is started. A new AsyncTask is
     * created each time because one instance can run only once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if(event.message.equals(MusicRepository.TRACKS_DATA_CHANGED) || event.message.equals(Constant.SORTING_CHANGED)) {
            albumsDataTask = new AlbumsDataTask(getContext());
            albumsDataTask.execute();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The isRegistered check prevents a second registration on later resumes, since EventBus
        // does not accept the same subscriber twice.
        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    /**
     * The repository and the activity are taken in the constructor, on the calling thread, so a
     * detach while the query runs leaves them usable. The repository is closed in onPostExecute
     * once the background query has finished.
     */
    private class AlbumsDataTask extends AsyncTask {

        private MusicRepository musicRepository;
        private Activity activity = getActivity();
        private List<Album> albums;

        public AlbumsDataTask(Context context) {
            this.musicRepository = new MusicRepository();
            musicRepository.open(context);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Sort type and font are read from the application on every run, so each reload picks
            // up the current settings.
            musicRepository.setOrderBy(((MusicApplication)activity.getApplication()).getSortType());
            albums = musicRepository.findAllAlbums(activity);
            adapter = new AlbumsAdapter(activity, albums);
            adapter.setActiveFont(((MusicApplication)activity.getApplication()).getActiveFont());
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            musicRepository.close();
            // The list and the adapter built in the background are taken together here, on the
            // main thread, so a tap indexes the list of the grid it shows.
            albumList = albums;
            recyclerView.setAdapter(adapter);
            super.onPostExecute(o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

}
