/*
 * Lists the movie categories in a grid and then counts how many movies each one holds. The two
 * requests run in order. The get_vod_categories answer builds the adapter, sets every category's
 * type to 2 and shows the list, and only then is get_vod_streams sent. That answer is stored in
 * the static MoviesActivity.movies, so the per-category screen can reuse it. The movies are
 * tallied by categoryId, each category's length is set from that tally, and the adapter is
 * switched to showing counts.
 */
package com.lorsano;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.ui.CategoryMoviesLoader;
import app.ui.MovieCategoriesLoader;
import app.ui.lists.CategoryAdapter;
import app.net.HttpClient;

import com.lorsano.model.Category;
import com.lorsano.model.Movie;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MovieCategoriesActivity extends AppCompatActivity {

    /**
     * Replaced by each category answer, and read again by the movie callback, which turns on its
     * counts.
     */
    public CategoryAdapter adapter;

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
        setContentView(R.layout.activity_movie_categories);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }

        setTitle("Peliculas");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        final RecyclerView view = findViewById(R.id.list);
        // Landscape gets two columns, and any other orientation gets one.
        int orientation = this.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            view.setLayoutManager(new GridLayoutManager(this, 2));
        } else { // In portrait
            view.setLayoutManager(new GridLayoutManager(this, 1));
        }

        final ProgressBar progressBar = findViewById(R.id.progressBar);

        // Same preference file and "" defaults as the other screens, encoded the same way into the
        // query.
        SharedPreferences settings = getSharedPreferences("", MODE_PRIVATE);    // Restore preferences
        final String username = settings.getString("username", "");
        final String password = settings.getString("password", "");
        // Recupera la lista de categorias disponibles
        final String url = HttpClient.baseUrl + "player_api.php?username=" + Uri.encode(username) + "&password=" + Uri.encode(password)
                + "&action=get_vod_categories";

        HttpClient.HttpTask loader = new HttpClient.HttpTask(url, (resultCode, response) -> {
            // The spinner is hidden as soon as any answer arrives, even an empty one, so it does
            // not spin forever on failure.
            progressBar.setVisibility(View.INVISIBLE);

            final GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
            final Gson gson = gsonBuilder.create();

            final MovieCategoriesLoader categoriesLoader = new MovieCategoriesLoader(this);

            adapter = new CategoryAdapter();
            // getType supplies the generic List<Category> type that Gson cannot infer from a class
            // literal because of erasure.
            List<Category> categories = gson.fromJson(response, categoriesLoader.getType());
            // An error status comes with an empty body, which parses to null.
            if (categories == null)
                return;
            for (Category category : categories) {
                category.type = 2;
            }
            adapter.categories = categories;
            // Categories are shown before any counts exist, and the second request fills those in
            // later.
            view.setAdapter(adapter);

            // Peliculas existentes
            // Trata de cargar todas las peliculas
            final String urlMovies = HttpClient.baseUrl + "player_api.php?username=" + Uri.encode(username) + "&password=" + Uri.encode(password)
                    + "&action=get_vod_streams";
            // Nested in the category callback so the counting loop always has a parsed list to
            // write into. When the categories parse to null, this request is never sent.
            HttpClient.HttpTask moviesTask = new HttpClient.HttpTask(urlMovies, (moviesCode, moviesResponse) -> {
                // Guarda todas las peliculas disponibles
                CategoryMoviesLoader moviesLoader = new CategoryMoviesLoader(this);
                // Filling the static list here primes MoviesActivity, which downloads again only
                // when the list is null or empty.
                MoviesActivity.movies = gson.fromJson(moviesResponse, moviesLoader.getType());
                if (MoviesActivity.movies == null)
                    return;

                // For example, movies in categories 5, 5 and 7 give {5=2, 7=1}.
                Map<Integer, Integer> counts = new HashMap<>();
                for (Movie movie : MoviesActivity.movies) {
                    if (counts.containsKey(movie.categoryId)) {
                        int occurrences = counts.get(movie.categoryId);
                        counts.put(movie.categoryId, occurrences + 1);
                    } else {
                        counts.put(movie.categoryId, 1);
                    }
                }

                // Asigna el numero de peliculas existentes
                for (ListIterator<Category> iterator = categories.listIterator(); iterator.hasNext(); ) {
                    Category category = iterator.next();

                    // A category with no movies gets 0, while movies whose categoryId matches no
                    // listed category are counted but never shown.
                    category.length = counts.containsKey(category.id)
                            ? counts.get(category.id)
                            : 0;
                    iterator.set(category);
                }
                adapter.showCounts = true;
                // A full refresh redraws every row, so the new lengths appear together with the
                // count labels.
                adapter.notifyDataSetChanged();
            });
            moviesTask.execute();
        });

        // Ejecuta la peticion
        loader.execute();
    }
}
