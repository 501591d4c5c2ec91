/*
 * Searches the web for open directory listings of MP3 files and turns the links on those pages
 * into a stream list that can be played. search() loads a results query in the WebView, and every
 * finished page goes through onPageFinished. A results page is mined for up to three result links,
 * which go into sites, and any other page is mined for .mp3 links. FetchMusicInfo parses those
 * links into stream Songs, appends them to streamList, rebuilds the adapter and loads the next
 * queued site, hiding the WebView when none are left. Row clicks hand streamList to the service
 * and play the clicked entry.
 */
package free.musicplayer.droidx.musicloops.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import free.musicplayer.droidx.musicloops.DividerItemDecoration;
import free.musicplayer.droidx.musicloops.MainActivity;
import free.musicplayer.droidx.musicloops.MusicApplication;
import free.musicplayer.droidx.musicloops.MusicLoopService;
import free.musicplayer.droidx.musicloops.R;
import free.musicplayer.droidx.musicloops.adapter.TrackListAdapter;
import free.musicplayer.droidx.musicloops.model.Song;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IntitleSearchFragment extends Fragment implements View.OnClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private EditText searchText;
    private Button searchBtn, fetchBtn;
    private WebView webView;
    private TrackListAdapter streamListAdapter;
    /**
     * This list grows across every scraped page for the life of the fragment, because search()
     * resets sites but not this list.
     */
    private List<Song> streamList;
    private RecyclerView recyclerView;
    private MusicLoopService musicLoopService;
    /**
     * Queue of result pages still to visit. search() replaces it and scrapeResultLinks fills it.
     */
    private List<String> sites;

    public IntitleSearchFragment() {
        // Required empty public constructor
    }

    // Collects the .mp3 links of the loaded page, keyed by absolute URL with the link text as value
    private void scrapeMp3Links() {
        // Below KitKat nothing is scraped and no further site loads.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
            // The script's object reaches the callback as a JSON string. Keys are the links'
            // absolute URLs as the page resolves them, so page o/music/ and href song.mp3 give
            // o/music/song.mp3.
            webView.evaluateJavascript("(function() {var a = document.getElementsByTagName('a'); var obj = {}; Array.prototype.slice.call(a).map(function(d){ var key = d.href;if(key.indexOf('.mp3') > -1){obj[key] = d.innerHTML;} }); return obj; })();", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    // The JSON string goes to a background task. A page with no .mp3 links gives
                    // "{}" and adds no songs.
                    new FetchMusicInfo().execute(value);
                }
            });
        }
    }

    // Reads the result links of the search page and opens the first of up to three of them
    private void scrapeResultLinks() {
            // Only anchors inside the first element of class main are kept, and only those whose
            // href contains http.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript("(function(){ var g= document.getElementsByClassName('main')[0].getElementsByTagName('a'); return Array.prototype.slice.call(g).filter(function(d){var hr = d.getAttribute('href'); return hr != null && hr.indexOf('http') > -1;}).map(function(d){return d.getAttribute('href')});})()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        try {
                            JSONArray array = new JSONArray(value);
                            // The i <= 2 check caps the take at three links: five results add
                            // indices 0, 1 and 2.
                            for (int i = 0; i < array.length() && i <= 2; i++) {
                                sites.add(array.getString(i));
                            }
                            if (!sites.isEmpty()) {
                                // The first link is removed from the queue and loaded. Its
                                // onPageFinished runs scrapeMp3Links, and FetchMusicInfo loads the
                                // remaining links one at a time.
                                webView.loadUrl(sites.remove(0));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
    }

    /**
     * Parses the link map in the background and returns the songs found. On the main thread it
     * then adds them to the list and moves on to the next site.
     */
    private class FetchMusicInfo extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            List<Song> found = new ArrayList<>();
            if (params.length > 0) {
                // params[0] is the string from evaluateJavascript. String.valueOf turns a null
                // into "null", which JSONObject rejects, so the list comes back empty.
                String resultantValue = String.valueOf(params[0]);
                try {
                    JSONObject musicElements = new JSONObject(resultantValue);
                    Iterator<?> keys = musicElements.keys();
                    while (keys.hasNext()) {
                        String key = keys.next().toString();
                        Song song = new Song();
                        // The link text may contain markup, so fromHtml reduces it to plain text:
                        // <b>Song</b> becomes Song.
                        song.setTitle(Html.fromHtml(musicElements.getString(key)).toString());
                        // The absolute link becomes the song's URI, and setStream flags the song
                        // as a stream.
                        song.setUri(key);
                        song.setStream(true);
                        // Collected here and added to streamList in onPostExecute, on the main
                        // thread that shows and plays it.
                        found.add(song);
                    }

                } catch (JSONException e) {
                    // On a parse error the returned list holds only the songs added before the
                    // error.
                    e.printStackTrace();
                }
            }
            return found;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // After a detach there is no screen to fill and no next page to load.
            if (!isAdded()) {
                return;
            }
            // The cast holds because doInBackground returns a List<Song> on every path.
            streamList.addAll((List<Song>) o);
            // A new adapter is made over the whole list each time, so rows from earlier sites stay
            // visible.
            streamListAdapter = new TrackListAdapter(getContext(), streamList);
            streamListAdapter.setActiveFont(((MusicApplication) getActivity().getApplication()).getActiveFont());
            // Loading the next site triggers scrapeMp3Links again through onPageFinished. When the queue
            // is empty, the WebView is hidden and the list stays.
            if (sites.size() > 0) {
                webView.loadUrl(sites.remove(0));
            }else {
                webView.setVisibility(View.GONE);
            }
            // The per-row setting control is hidden for these stream rows.
            streamListAdapter.setSettingVisibility(View.GONE);
            recyclerView.setAdapter(streamListAdapter);
            streamListAdapter.setOnTrackRowClickListener(new TrackListAdapter.TrackRowClickListener() {
                @Override
                public void onRowClicked(View v, int position) {
                    streamListAdapter.clearSelections();
                    // The check compares references. The queue is replaced only when the service
                    // does not already hold this exact list object, so later clicks reuse the same
                    // queue.
                    if (streamList != musicLoopService.getQueuedTracks()) {
                        musicLoopService.setQueuedTracks((ArrayList<Song>) streamList);
                    }
                    streamListAdapter.clearSelections();
                    streamListAdapter.toggleSelection(position);
                    // position indexes streamList, which is the service's queue after the check
                    // above.
                    musicLoopService.setSongPosition(position);
                    musicLoopService.play();
                }

                @Override
                public void onRowLongClicked(View v, int position) {

                }
            });
        }
    }

    private void search() {
        // A fresh list is needed because scrapeResultLinks appends to it. Any sites left from an
        // earlier search are dropped.
        sites = new ArrayList<>();
        if (webView.getVisibility() == View.GONE) {
            webView.setVisibility(View.VISIBLE);
        }
        String searchInput = searchText.getText().toString();
        // The query limits results to titles containing "index of". Input "a b" is encoded as
        // a%20b, so the query ends in intitle:index%20of a%20b mp3.
        String searchUrl= "https://www.google.co.in/search?q=intitle:index%20of " + Uri.encode(searchInput) + " mp3";
        webView.loadUrl(searchUrl);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Casting to MainActivity means the fragment works only when that activity hosts it.
        musicLoopService = ((MainActivity) getActivity()).getMusicSrv();
        streamList = new ArrayList<>();
        recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_to_download);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), R.drawable.divider));
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        webView = (WebView) getView().findViewById(R.id.webview);
        searchText = (EditText) getView().findViewById(R.id.edit_search);
        searchBtn = (Button) getView().findViewById(R.id.btn_search);
        fetchBtn = (Button) getView().findViewById(R.id.btn_fetch);
        fetchBtn.setOnClickListener(this);
        searchBtn.setOnClickListener(this);
        // Both scrapes run through evaluateJavascript, which needs JavaScript enabled.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Any URL containing .google. is treated as a results page. Every other page is
                // scanned for .mp3 links, which then feed FetchMusicInfo.
                if (url.contains(".google.")) {
                    scrapeResultLinks();
                } else {
                    scrapeMp3Links();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                 // Keeps link navigation inside this WebView, so each page that loads also reaches
                 // onPageFinished.
                 view.loadUrl(url);
                return true;
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_search:
                search();
                break;
            
            case R.id.btn_fetch:
                // This needs a prior search, which creates the sites list that scrapeResultLinks() fills.
                scrapeResultLinks();
                break;
           
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_intitle_search, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
