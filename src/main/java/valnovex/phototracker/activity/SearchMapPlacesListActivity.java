/*
 * Takes a search text through newIntent and hands it to the SearchMapPlacesListFragment that
 * createFragment builds. The chosen place goes back to the caller as this activity's result.
 */
package valnovex.phototracker.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import valnovex.phototracker.fragment.SearchMapPlacesListFragment;

/**
 * Single-fragment host for SearchMapPlacesListFragment, started with the text to search for. The
 * fragment returns the chosen place (EXTRA_POS_TRACK_LOCATION / EXTRA_ROUTE_TO_TRACK_LOCATION).
 */
public class SearchMapPlacesListActivity extends SingleFragmentActivity {

    private static final String TAG = "SearchMapPlacesList";

    /**
     * The key is private to this class, so newIntent is the only way to set the search text.
     */
    private static final String EXTRA_SEARCH_STRING = "SearchMapPlacesListActivity.search_string";

    public static Intent newIntent(String searchString, Context packageContext) {
        Intent intent = new Intent(packageContext, SearchMapPlacesListActivity.class);
        intent.putExtra(EXTRA_SEARCH_STRING, searchString);
        return intent;
    }

    @Override
    protected Fragment createFragment() {
        // The text is read from the intent each time a fragment is created. A missing extra is
        // passed on as null.
        return SearchMapPlacesListFragment.newInstance(getIntent().getStringExtra(EXTRA_SEARCH_STRING));
    }
}
