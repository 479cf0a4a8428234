/*
 * Fetches the series catalog from the player API with the stored credentials, parses the JSON into
 * Serie objects and shows them in a grid. The grid has 3 columns in portrait and 4 in landscape,
 * decided when the response arrives. The action-bar SearchView filters the adapter, and clearing
 * the text refills the full list and collapses the search view. The adapter only exists once the
 * response has been parsed, and the search callbacks ignore input before then.
 */
package com.lorsano;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.lorsano.model.Serie;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import app.ui.SeriesLoader;
import app.ui.lists.SerieAdapter;
import app.ui.SeriesSearchCloseListener;
import app.net.HttpClient;

import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SeriesActivity extends AppCompatActivity {

    public SerieAdapter seriesAdapter;

    public static boolean onSearchClose() {
        return false;
    }

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_series);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }

        setTitle("Series");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);// para mostrar flecha como back
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        ProgressBar progressBar = this.findViewById(R.id.progressBar);

        SharedPreferences prefs = getSharedPreferences("", Context.MODE_PRIVATE);
        String username = prefs.getString("username", "");
        String password = prefs.getString("password", "");

        // Uri.encode escapes the query values, so a password such as "a&b" is sent as "a%26b" and
        // cannot split the query string. The callback receives the status code and the body.
        HttpClient.HttpTask task = new HttpClient.HttpTask(
                HttpClient.baseUrl + "player_api.php?username=" + Uri.encode(username) + "&password=" +
                        Uri.encode(password) + "&action=get_series",
                (statusCode, content) -> {
                    // The spinner is hidden before parsing, so it also disappears when the
                    // response is empty.
                    progressBar.setVisibility(View.INVISIBLE);

                    GsonBuilder gsonBuilder = new GsonBuilder();
                    // Maps Java field names to snake_case JSON keys, so releaseDate is read from
                    // "release_date".
                    gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);

                    List<Serie> items = gsonBuilder.create().fromJson(
                            content,
                            new SeriesLoader(SeriesActivity.this).getType()
                    );
                    // An error status comes with an empty body, which parses to null.
                    if (items == null)
                        return;

                    RecyclerView recyclerView = findViewById(R.id.list);

                    if (getResources().getConfiguration().orientation
                            == Configuration.ORIENTATION_PORTRAIT) {
                        recyclerView.setLayoutManager(new GridLayoutManager(SeriesActivity.this, 3));
                    } else {
                        recyclerView.setLayoutManager(new GridLayoutManager(SeriesActivity.this, 4));
                    }

                    // seriesAdapter stays null until this runs, and the search listener below
                    // ignores the text until then.
                    seriesAdapter = new SerieAdapter();
                    // series keeps the complete list. filteredSeries must already be non-null and
                    // receives its own copy of every item, so filtering can clear it without
                    // losing the full list.
                    seriesAdapter.series = items;
                    seriesAdapter.filteredSeries.addAll(items);
                    recyclerView.setAdapter(seriesAdapter);
                }
        );

        // The request runs asynchronously, so onCreate returns with an empty list and the grid is
        // filled only in the callback.
        task.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Reuses the movies menu, which must contain action_search with a SearchView as its action
        // view.
        getMenuInflater().inflate(R.menu.movies, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint("Buscar");

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {
                if (seriesAdapter == null)
                    return true;
                if (newText.equals("")) {
                    // restore the full list
                    SerieAdapter adapter = seriesAdapter;
                    // An empty full list skips the refill, but the search view is still collapsed.
                    if (adapter.series.size() > 0) {
                        adapter.filteredSeries.clear();
                        adapter.filteredSeries.addAll(adapter.series);
                        adapter.notifyDataSetChanged();
                    }
                    searchView.setIconified(true);
                } else {
                    // Any non-empty text, typed or submitted, is handed to the adapter's own
                    // filter.
                    seriesAdapter.filter(newText);
                }

                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                if (seriesAdapter == null)
                    return true;
                seriesAdapter.filter(query);
                return true;
            }
        });

        // The close listener is a shared singleton, not bound to this activity.
        searchView.setOnCloseListener(SeriesSearchCloseListener.INSTANCE);

        return true;
    }
}
