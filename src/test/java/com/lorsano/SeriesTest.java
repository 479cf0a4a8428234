/*
 * Robolectric tests of the series screens against the server from Panel.start(): the series list
 * with its search, a series' detail page, and the episodes grouped by season. The server's data
 * gives two series and, for series 301, two seasons. Each check either waits for an adapter or
 * reads the Intent that a click starts. LiveTvTest supplies the helpers that fetch a bound row
 * from a RecyclerView. One test saves a wrong password and expects every list to stay without an
 * adapter.
 */
package com.lorsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.SeriesSearchCloseListener;
import app.ui.lists.SeasonAdapter;

import com.lorsano.model.Media;
import com.lorsano.model.Serie;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import panel.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SeriesTest {

    /**
     * Kept so that wrongAccountLeavesSeriesAndEpisodesEmpty can count the episodes request.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = Panel.start();
        Panel.saveAccount(Panel.USER, Panel.PASSWORD);
    }

    @Test
    public void seriesAreSearchedAndOpenTheirDetail() throws Exception {
        SeriesActivity activity = Robolectric.buildActivity(SeriesActivity.class).setup().get();
        // The adapter stays null until the series list arrives, so the test polls for it.
        assertTrue(Panel.waitUntil(() -> activity.seriesAdapter != null));
        assertEquals(2, activity.seriesAdapter.getItemCount());
        // The menu is built directly on a MenuBuilder, and onCreateOptionsMenu inflates the search
        // item into it.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Reflection reads the SearchView's private close listener to check that the shared
        // instance is attached.
        assertTrue(ReflectionHelpers.getField(search, "mOnCloseListener") == SeriesSearchCloseListener.INSTANCE);
        search.setIconified(false);
        // A query that is only typed, not submitted, already filters the list, and the match
        // ignores case.
        search.setQuery("detec", false);
        assertEquals("Detectives", activity.seriesAdapter.filteredSeries.get(0).name);
        // "AZUL" in capitals still leaves only "La Casa Azul", so filtering ignores case on submit
        // as well.
        search.setQuery("AZUL", true);
        assertEquals(1, activity.seriesAdapter.getItemCount());
        // Clearing the query brings back both series, and the search view ends up collapsed.
        search.setQuery("", false);
        assertEquals(2, activity.seriesAdapter.getItemCount());
        assertTrue(search.isIconified());
        // With the filter cleared, row 0 is series 301.
        LiveTvTest.row(activity.findViewById(R.id.list), 0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SerieActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(301, ((Serie) intent.getParcelableExtra("serie")).seriesId);
    }

    @Test
    public void searchBeforeTheListIsIgnoredAndARowWithoutCoverDropsTheLastOne() throws Exception {
        // create() alone does not start or resume the activity, so the query below is sent before
        // the adapter exists; it must be ignored without failing.
        SeriesActivity activity = Robolectric.buildActivity(SeriesActivity.class).create().get();
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        ((SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery("azul", true);
        assertTrue(Panel.waitUntil(() -> activity.seriesAdapter != null));
        // Uses the same check as in LiveTvTest, applied to the series adapter and list.
        LiveTvTest.rebindDropsTheImage(activity.seriesAdapter, activity.findViewById(R.id.list));
    }

    @Test
    public void wrongAccountLeavesSeriesAndEpisodesEmpty() throws Exception {
        // The wrong password is saved before either activity starts, so both of their requests use
        // it.
        Panel.saveAccount(Panel.USER, "wrong");
        SeriesActivity series = Robolectric.buildActivity(SeriesActivity.class).setup().get();
        Serie serie = new Serie();
        serie.seriesId = 301;
        serie.name = "La Casa Azul";
        EpisodesActivity episodes = Robolectric.buildActivity(EpisodesActivity.class, new Intent().putExtra("serie", serie)).setup().get();
        // The hidden progress bar shows that the series request has ended; the count shows that
        // the episodes request for 301 was sent.
        assertTrue(Panel.waitUntil(() -> series.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE
                && Panel.requests(server, "series_id=301") > 0));
        // The sleep and the idle let any response posted to the main looper run before the test
        // checks that nothing was set.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // A failed account leaves the adapters unset rather than set with empty lists.
        assertNull(series.seriesAdapter);
        assertNull(((RecyclerView) episodes.findViewById(R.id.list)).getAdapter());
    }

    @Test
    public void serieShowsItsDetailAndOpensItsEpisodes() throws Exception {
        Serie serie = new Serie();
        serie.seriesId = 301;
        serie.name = "La Casa Azul";
        serie.cover = "";
        serie.director = "Pablo Sanz";
        serie.releaseDate = "2020-01-15";
        serie.genre = "Drama";
        serie.plot = "Una familia y su casa.";
        SerieActivity activity = Robolectric.buildActivity(SerieActivity.class, new Intent().putExtra("serie", serie)).setup().get();
        // The activity title comes from the Serie's name.
        assertEquals("La Casa Azul", activity.getTitle().toString());
        assertEquals("Pablo Sanz", ((TextView) activity.findViewById(R.id.text_director)).getText().toString());
        assertEquals("2020-01-15", ((TextView) activity.findViewById(R.id.text_estreno)).getText().toString());
        assertEquals("Drama", ((TextView) activity.findViewById(R.id.text_genero)).getText().toString());
        assertEquals("Una familia y su casa.", ((TextView) activity.findViewById(R.id.text_sinopsis)).getText().toString());
        activity.findViewById(R.id.btn_episodes).performClick();
        Intent episodes = shadowOf(activity).getNextStartedActivity();
        assertEquals(EpisodesActivity.class.getName(), episodes.getComponent().getClassName());
        assertEquals(301, ((Serie) episodes.getParcelableExtra("serie")).seriesId);
        // The single click started only one activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void episodesAreGroupedBySeasonAndPlayByTheirId() throws Exception {
        Serie serie = new Serie();
        serie.seriesId = 301;
        serie.name = "La Casa Azul";
        EpisodesActivity activity = Robolectric.buildActivity(EpisodesActivity.class, new Intent().putExtra("serie", serie)).setup().get();
        RecyclerView list = activity.findViewById(R.id.list);
        assertTrue(Panel.waitUntil(() -> list.getAdapter() != null));
        SeasonAdapter seasons = (SeasonAdapter) list.getAdapter();
        // Two seasons; row 1 is the second one.
        assertEquals(2, seasons.getItemCount());
        TextView title = LiveTvTest.row(list, 1).findViewById(R.id.season_title);
        assertEquals("Temporada 2", title.getText().toString());
        RecyclerView episodes = LiveTvTest.row(list, 1).findViewById(R.id.episode_list);
        assertEquals(1, episodes.getAdapter().getItemCount());
        LiveTvTest.row(episodes, 0).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        // Episodes open Player2Activity, not PlayerActivity, and pass the episode as a Media with
        // its own id and container extension.
        assertEquals(Player2Activity.class.getName(), player.getComponent().getClassName());
        Media episode = player.getParcelableExtra("media");
        assertEquals(1003, episode.id);
        assertEquals("m3u8", episode.containerExtension);
    }
}
