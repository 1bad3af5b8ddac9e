/*
 * Runs a title search when the keyboard's search action fires: the typed text is encoded onto the
 * opensearch query and sent through the shared Volley queue. The answer replaces the adapter's
 * titles and the urls list together, index for index. A row tap reads both lists at the tapped
 * position to pass the listener its title and URL. The host must implement
 * OnWikiArticleSelectedListener and must also be a MainActivity.
 */
package com.cyvinix.starbound.guide;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the wiki's titles (MediaWiki opensearch) and lists the matches; a tap reports the
 * title and the article's URL to the host.
 */
public class WikiSearchFragment extends ListFragment implements TextView.OnEditorActionListener {

    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * The search term is appended directly after search=, so it has to be encoded before it is
     * added.
     */
    private static final String SEARCH_URL =
            "http://starbounder.org/mediawiki/api.php?action=opensearch&format=json&search=";

    private OnWikiArticleSelectedListener mListener;
    private ArrayAdapter<String> adapter;
    // The article URLs, in the order of the titles in the adapter.
    private final List<String> urls = new ArrayList<>();

    /**
     * The section number is stored in the arguments and reported to MainActivity on attach; 2
     * selects the wiki title.
     */
    public static WikiSearchFragment newInstance(int sectionNumber) {
        WikiSearchFragment fragment = new WikiSearchFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast assumes an AppCompatActivity host; if there is no action bar, the title is
        // simply left as it is.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.title_wiki));
        }
        // The list starts empty; only a search response fills it.
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        setListAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_wiki_search, container, false);
        ((EditText) rootView.findViewById(R.id.wiki_search_field)).setOnEditorActionListener(this);
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without the listener interface fails here with a message naming the missing
            // interface.
            mListener = (OnWikiArticleSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnWikiArticleSelectedListener");
        }
        ((MainActivity) activity).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that taps arriving after detach are ignored instead of reaching the old
        // activity.
        mListener = null;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any other action returns false, so it stays unhandled by this fragment.
        if (actionId != EditorInfo.IME_ACTION_SEARCH) {
            return false;
        }
        // Uri.encode turns "copper bar" into "copper%20bar" before it is appended to the query.
        JsonArrayRequest request = new JsonArrayRequest(SEARCH_URL + Uri.encode(v.getText().toString()),
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // The answer is [query, [titles], [descriptions], [urls]].
                        JSONArray titles = response.optJSONArray(1);
                        // optJSONArray returns null for a missing or non-array entry, and the loop
                        // condition below checks for that.
                        JSONArray links = response.optJSONArray(3);
                        // Both lists are cleared together so their indexes stay aligned; an answer
                        // without title or link arrays still empties the list.
                        adapter.clear();
                        urls.clear();
                        // The titles array sets the count. If links is shorter, optString returns
                        // an empty string for the missing indexes.
                        for (int i = 0; titles != null && links != null && i < titles.length(); i++) {
                            adapter.add(titles.optString(i));
                            urls.add(links.optString(i));
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed search leaves the list as it is.
                    }
                });
        // Volley delivers responses on the main thread, so the adapter can be changed directly in
        // onResponse.
        RequestQueueSingleton.getInstance(getActivity()).getRequestQueue().add(request);
        return true;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        if (mListener != null) {
            // The same position indexes both the adapter and urls, which onResponse keeps in step.
            mListener.onWikiArticleSelected(adapter.getItem(position), urls.get(position));
        }
    }

    public interface OnWikiArticleSelectedListener {
        void onWikiArticleSelected(String title, String url);
    }
}
