/*
 * Exercises the film screens against the server from Panel.start: categories with their counts,
 * the per-category list with search, and the detail screen with its poster and play button. It
 * also checks what each screen shows when the account is wrong. setUp keeps the server so that
 * Panel.requests can count the URLs it received. category() builds categories with type 2, the
 * type the category screen reports.
 */
package com.lorsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;

import com.lorsano.model.Category;
import com.lorsano.model.Media;
import com.lorsano.model.Movie;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.stream.Collectors;

import panel.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MoviesTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = Panel.start();
        Panel.saveAccount(Panel.USER, Panel.PASSWORD);
        // MoviesActivity.movies is static and outlives an activity, so a list from an earlier test
        // would otherwise be reused.
        MoviesActivity.movies = null;
    }

    private static Category category(int id, String name) {
        Category category = new Category();
        category.id = id;
        category.name = name;
        category.type = 2;
        return category;
    }

    @Test
    public void categoriesCountTheirMoviesAndHandTheListOn() throws Exception {
        MovieCategoriesActivity activity = Robolectric.buildActivity(MovieCategoriesActivity.class).setup().get();
        assertTrue(Panel.waitUntil(() -> activity.adapter != null && activity.adapter.showCounts));
        // Each entry reads name, type and count: Acción holds 2 films and Comedia 1, both of type
        // 2.
        assertEquals("Acción 2 2,Comedia 2 1", activity.adapter.categories.stream()
                .map(c -> c.name + " " + c.type + " " + c.length).collect(Collectors.joining(",")));
        LiveTvTest.row(activity.findViewById(R.id.list), 0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MoviesActivity.class.getName(), intent.getComponent().getClassName());
        // The request count is taken before the film list opens. If it is unchanged 200 ms later,
        // the list came from what the category screen already loaded and not from a new download.
        long downloads = Panel.requests(server, "action=get_vod_streams");
        MoviesActivity movies = Robolectric.buildActivity(MoviesActivity.class, intent).setup().get();
        assertEquals(" El Rescate, Ciudad en Llamas", movies.adapter.filteredMovies.stream()
                .map(m -> m.name).collect(Collectors.joining(",")));
        Thread.sleep(200);
        assertEquals(downloads, Panel.requests(server, "action=get_vod_streams"));
    }

    @Test
    public void moviesDownloadWhenMissingAndSearchRestoresOnEmptyQuery() throws Exception {
        MoviesActivity activity = Robolectric.buildActivity(MoviesActivity.class,
                new Intent().putExtra("category", category(5, "Acción"))).setup().get();
        assertTrue(Panel.waitUntil(() -> activity.adapter.getItemCount() == 2));
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // The search view is expanded first, so that clearing the query later can be seen to
        // collapse it again.
        search.setIconified(false);
        // Matching ignores case, so RESCATE and llamas each find one film. An empty query restores
        // both films and iconifies the view.
        search.setQuery("RESCATE", false);
        assertEquals(1, activity.adapter.getItemCount());
        search.setQuery("llamas", true);
        assertEquals(" Ciudad en Llamas", activity.adapter.filteredMovies.get(0).name);
        search.setQuery("", false);
        assertEquals(2, activity.adapter.getItemCount());
        assertTrue(search.isIconified());
    }

    @Test
    public void emptySharedListIsDownloadedAndNamesAreShortenedOnce() throws Exception {
        // the placeholder a screen leaves when it closes before its answer
        MoviesActivity.movies = new ArrayList<>();
        // Even with an empty static list, the screen downloads and reaches the two Acción films.
        Intent intent = new Intent().putExtra("category", category(5, "Acción"));
        MoviesActivity activity = Robolectric.buildActivity(MoviesActivity.class, intent).setup().get();
        assertTrue(Panel.waitUntil(() -> activity.adapter.getItemCount() == 2));
        Movie movie = new Movie();
        movie.name = "ES: Parte: Uno";
        movie.streamIcon = "";
        movie.categoryId = 5;
        // A film is added straight to the shared list. Opening the screen twice must show it as
        // Parte: Uno both times, with the ES: prefix removed only once.
        MoviesActivity.movies.add(movie);
        for (int visit = 0; visit < 2; visit++)
            assertEquals(" Parte: Uno", Robolectric.buildActivity(MoviesActivity.class, intent).setup().get().adapter.filteredMovies.get(2).name);
    }

    @Test
    public void wrongAccountLeavesTheMovieScreensEmpty() throws Exception {
        // All three screens are opened with a wrong password. The wait ends when both spinners are
        // INVISIBLE and the detail screen has asked for vod_id=201.
        Panel.saveAccount(Panel.USER, "wrong");
        MovieCategoriesActivity categories = Robolectric.buildActivity(MovieCategoriesActivity.class).setup().get();
        MoviesActivity movies = Robolectric.buildActivity(MoviesActivity.class,
                new Intent().putExtra("category", category(5, "Acción"))).setup().get();
        Movie movie = new Movie();
        movie.streamId = 201;
        movie.name = "El Rescate";
        movie.streamIcon = "";
        MovieActivity detail = Robolectric.buildActivity(MovieActivity.class, new Intent().putExtra("movie", movie)).setup().get();
        assertTrue(Panel.waitUntil(() -> categories.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE
                && movies.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE
                && Panel.requests(server, "vod_id=201") > 0));
        // The pause and the idle let any late answer reach the main thread before the empty
        // results are checked.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // After the failed loads, the category list and the shared film list are both expected to
        // be null, and the director field empty.
        assertNull(categories.adapter.categories);
        assertNull(MoviesActivity.movies);
        assertEquals("", ((TextView) detail.findViewById(R.id.text_director)).getText().toString());
    }

    /**
     * Poster width tells which image is shown: 32 for the downloaded poster and 64 for the
     * placeholder in these tests.
     */
    private static int posterWidth(MovieActivity activity) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.poster)).getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void movieShowsItsInfoAndPlays() throws Exception {
        Movie movie = new Movie();
        movie.streamId = 201;
        movie.name = " El Rescate";
        movie.streamIcon = "http://api.example:58000/images/movie.png";
        movie.containerExtension = "mp4";
        MovieActivity activity = Robolectric.buildActivity(MovieActivity.class, new Intent().putExtra("movie", movie)).setup().get();
        TextView director = activity.findViewById(R.id.text_director);
        // The details and the poster both arrive in the background, so the wait covers both of
        // them.
        assertTrue(Panel.waitUntil(() -> director.getText().length() > 0
                && ((ImageView) activity.findViewById(R.id.poster)).getDrawable() instanceof BitmapDrawable));
        assertEquals(" El Rescate", activity.getTitle().toString());
        assertEquals("Ana Ruiz", director.getText().toString());
        assertEquals("2019-05-10", ((TextView) activity.findViewById(R.id.text_estreno)).getText().toString());
        assertEquals("Acción", ((TextView) activity.findViewById(R.id.text_genero)).getText().toString());
        assertEquals("Un equipo de rescate en la montaña.", ((TextView) activity.findViewById(R.id.text_sinopsis)).getText().toString());
        assertEquals(32, posterWidth(activity));
        // Here btn_episodes plays the film, opening Player2Activity with stream 201.
        activity.findViewById(R.id.btn_episodes).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(Player2Activity.class.getName(), player.getComponent().getClassName());
        assertEquals(201, ((Media) player.getParcelableExtra("media")).streamId);
    }

    @Test
    public void missingOrBrokenPosterShowsThePlaceholder() throws Exception {
        // An empty icon and a URL with no image behind it must both end with the 64-pixel
        // placeholder.
        for (String icon : new String[]{"", "http://api.example:58000/images/missing.png"}) {
            Movie movie = new Movie();
            movie.streamId = 203;
            movie.name = "Risas";
            movie.streamIcon = icon;
            MovieActivity activity = Robolectric.buildActivity(MovieActivity.class, new Intent().putExtra("movie", movie)).setup().get();
            assertTrue(Panel.waitUntil(() -> ((ImageView) activity.findViewById(R.id.poster)).getDrawable() instanceof BitmapDrawable));
            assertEquals(64, posterWidth(activity));
        }
    }
}
