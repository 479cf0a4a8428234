package com.lorsano;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.ui.MoviesLoader;
import app.ui.lists.MovieAdapter;
import app.net.HttpClient;

import com.lorsano.model.Category;
import com.lorsano.model.Movie;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Grid of the movies in one category, taken from the shared static list.
 */
public class MoviesActivity extends AppCompatActivity {
    public Category category;
    public MovieAdapter adapter;
    /**
     * Shared across screens for the life of the process. Null means nothing has been downloaded
     * yet. It is filled here or by MovieCategoriesActivity.
     */
    public static List<Movie> movies;

    /** Called when the search view closes; like SeriesActivity.onSearchClose, it answers false. */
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

    /**
     * Rebuilds the layout and adapter from movies on every call. onCreate calls it once, and the
     * download callback calls it again when the list arrives.
     */
    public void populateAdapter() {
        final RecyclerView view = findViewById(R.id.list);
        int orientation = this.getResources().getConfiguration().orientation;
        // Three columns in portrait. In landscape, five on television or leanback devices and four
        // otherwise.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            view.setLayoutManager(new GridLayoutManager(this, 3));
        } else { // In landscape
            // Television o Android TV
            if (getPackageManager().hasSystemFeature("android.hardware.type.television")
                    || getPackageManager().hasSystemFeature("android.software.leanback")) {
                view.setLayoutManager(new GridLayoutManager(this, 5));
            } else {
                view.setLayoutManager(new GridLayoutManager(this, 4));
            }
        }

        // Popula peliculas
        List<Movie> categoryMovies = new ArrayList<>();
        adapter = new MovieAdapter();
        for (Movie movie : movies) {
            // De esta categoria
            if (movie.categoryId == category.id) {
                // Drops everything up to the first ':'. For example, "ES: Title" becomes " Title"
                // with the space kept. Names with no ':' or starting with ':' stay as they are. The
                // movies are shared, so the prefix is dropped once and a later visit keeps the name.
                int index = movie.name.indexOf(":");
                // Quita el prefijo antes de ':'
                if (index > 0 && !movie.prefixDropped) {
                    movie.name = movie.name.substring(index + 1);
                    movie.prefixDropped = true;
                }

                categoryMovies.add(movie);
            }
        }
        adapter.movies = categoryMovies;
        // The filtered list starts as a full copy. Search narrows it from there.
        adapter.filteredMovies.addAll(categoryMovies);
        view.setAdapter(adapter);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movies);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }

        if (getIntent().getExtras() != null) {
            category = getIntent().getExtras().getParcelable("category");
        }

        setTitle(category.name);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        final ProgressBar progressBar = findViewById(R.id.progressBar);
        // An empty list is set first so populateAdapter below can run at once and show an empty
        // grid until the response arrives.
        // A screen built again before that, while the list is still empty, downloads it as well.
        if (movies == null || movies.isEmpty()) {
            movies = new ArrayList<>();

            SharedPreferences settings = getSharedPreferences("", MODE_PRIVATE);    // Restore preferences
            final String username = settings.getString("username", "");
            final String password = settings.getString("password", "");
            // Recupera la lista de peliculas disponibles
            final String urlMovies = HttpClient.baseUrl + "player_api.php?username=" + Uri.encode(username) + "&password=" + Uri.encode(password)
                    + "&action=get_vod_streams";

            HttpClient.HttpTask loader = new HttpClient.HttpTask(urlMovies, (resultCode, response) -> {
                progressBar.setVisibility(View.INVISIBLE);

                final GsonBuilder gsonBuilder = new GsonBuilder();
                gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
                final Gson gson = gsonBuilder.create();

                final MoviesLoader moviesLoader = new MoviesLoader(this);
                // This replaces the empty placeholder, and the grid is rebuilt from the new list.
                movies = gson.fromJson(response, moviesLoader.getType());
                // An error status comes with an empty body, which parses to null.
                if (movies == null)
                    return;
                populateAdapter();
            });

            loader.execute();
        } else {
            progressBar.setVisibility(View.INVISIBLE);
        }

        // Runs in both branches. With a cached list the grid fills at once; otherwise it shows the
        // empty placeholder.
        populateAdapter();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.movies, menu);

        MenuItem mSearch = menu.findItem(R.id.action_search);

        final SearchView searchView = (SearchView) mSearch.getActionView();
        searchView.setQueryHint("Buscar");
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                adapter.filter(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Clearing the query restores the whole category and collapses the search view.
                // Any other text filters as it is typed.
                if (query.equals("")) {
                    // Restaura la lista completa
                    if (adapter.movies.size() > 0) {
                        adapter.filteredMovies.clear();
                        adapter.filteredMovies.addAll(adapter.movies);
                        adapter.notifyDataSetChanged();
                    }
                    searchView.setIconified(true);
                } else {
                    adapter.filter(query);
                }
                return true;
            }
        });

        // Deja que el SearchView se cierre normalmente
        searchView.setOnCloseListener(() -> false);

        return true;
    }
}
