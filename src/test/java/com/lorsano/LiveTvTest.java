/*
 * Exercises live TV against the server from Panel.start: the category screen with its counts, the
 * channel list with search and its hand-off to the player, and the programme guide. It also calls
 * the XMLTV programme parser directly. Screens load in the background, so checks wait through
 * Panel.waitUntil. row lays a RecyclerView out at a fixed size so that a row exists to click, and
 * getNextStartedActivity reads the intent the click started.
 */
package com.lorsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import app.channel.model.Channel;
import app.channel.model.Program;
import app.epg.EpgXmltvParser;
import app.ui.lists.StreamAdapter;

import com.lorsano.epg.EPG;
import com.lorsano.model.Category;
import com.lorsano.model.Media;
import com.lorsano.model.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class LiveTvTest {

    @Before
    public void setUp() throws Exception {
        Panel.start();
        Panel.saveAccount(Panel.USER, Panel.PASSWORD);
        // StreamsActivity.streams is static and outlives each activity. Clearing it makes each
        // test either load channels from the server or set them itself, instead of reusing a list
        // from an earlier test.
        StreamsActivity.streams = null;
    }

    /**
     * A RecyclerView creates no view holders until it is measured and laid out. The 1080 by 4000
     * pixel bounds give room for the first rows, and a position still outside them has no holder,
     * so the itemView call then throws.
     */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private MainActivity openCategories() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the adapter to exist and to show counts, the state the count checks below rely
        // on.
        assertTrue(Panel.waitUntil(() -> activity.categoryAdapter != null && activity.categoryAdapter.showCounts));
        return activity;
    }

    @Test
    public void categoriesShowTheirCountsAndOpenTheirChannels() throws Exception {
        MainActivity activity = openCategories();
        List<Category> categories = activity.categoryAdapter.categories;
        assertEquals("Todos,Noticias,Deportes,Infantil", categories.stream().map(c -> c.name).collect(Collectors.joining(",")));
        assertEquals("6,2,4,0", categories.stream().map(c -> "" + c.length).collect(Collectors.joining(",")));
        // Row 1 is Noticias, so the started StreamsActivity carries the category with id 1.
        row(activity.findViewById(R.id.list), 1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(StreamsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, ((Category) intent.getParcelableExtra("category")).id);
        shadowOf(activity).clickMenuItem(R.id.epg);
        assertEquals(EpgActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void channelsAreSearchedAndOpenThePlayerWithTheList() throws Exception {
        openCategories();
        Category all = new Category();
        all.name = "Todos";
        StreamsActivity activity = Robolectric.buildActivity(StreamsActivity.class,
                new Intent().putExtra("category", all)).setup().get();
        StreamAdapter adapter = activity.adapter;
        assertEquals(6, adapter.getItemCount());
        assertEquals(" Canal 24", adapter.filteredStreams.get(0).name);

        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        SearchView search = (SearchView) menu.findItem(R.id.search).getActionView();
        // Search ignores case: GOL finds Gol TV alone, and an empty query brings back all six.
        search.setQuery("GOL", false);
        assertEquals(1, adapter.getItemCount());
        assertEquals(" Gol TV", adapter.filteredStreams.get(0).name);
        search.setQuery("", false);
        assertEquals(6, adapter.getItemCount());

        // Clicking row 2 opens the player with that channel (stream 103), the whole six-channel
        // list and lastChannelPosition set to 2.
        row(activity.findViewById(R.id.list), 2).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(Player2Activity.class.getName(), player.getComponent().getClassName());
        assertEquals(103, ((Media) player.getParcelableExtra("media")).streamId);
        assertEquals(6, player.getParcelableArrayListExtra("list").size());
        assertEquals(2, Player2Activity.lastChannelPosition);
        shadowOf(activity).clickMenuItem(R.id.epg);
        assertEquals(EpgActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void categoryShowsOnlyItsChannelsAndLongListsAreNotHandedOn() throws Exception {
        List<Stream> streams = new ArrayList<>();
        // The 500 channels alternate between category 4 (even i) and category 9 (odd i), so
        // category 4 holds 250, starting with Canal 0.
        for (int i = 0; i < 500; i++) {
            Stream stream = new Stream();
            stream.name = "ES:Canal " + i + ": HD";
            stream.streamIcon = "";
            stream.categoryId = i % 2 == 0 ? 4 : 9;
            streams.add(stream);
        }
        // Placing the list in the static field gives the activity these channels rather than the
        // server's, as the count of 250 shows.
        StreamsActivity.streams = streams;
        Category category = new Category();
        category.id = 4;
        category.name = "Pares";
        Intent intent = new Intent().putExtra("category", category);
        StreamsActivity activity = Robolectric.buildActivity(StreamsActivity.class, intent).setup().get();
        assertEquals(250, activity.adapter.getItemCount());
        // The ES: prefix is cut once, leaving Canal 0: HD, and the later colon stays.
        assertEquals("Canal 0: HD", activity.adapter.filteredStreams.get(0).name);
        // the shared names are shortened once, not again on the next visit
        assertEquals("Canal 0: HD", Robolectric.buildActivity(StreamsActivity.class, intent).setup().get().adapter.filteredStreams.get(0).name);
        // With the whole 500-entry list in the adapter, a click hands the player an empty list
        // rather than the long one.
        StreamsActivity.streams = streams;
        activity.adapter.addStreams(streams);
        row(activity.findViewById(R.id.list), 0).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertTrue(player.getParcelableArrayListExtra("list").isEmpty());
    }

    @Test
    public void guideShowsChannelsWithProgrammesAndTheirLogos() throws Exception {
        EpgActivity activity = Robolectric.buildActivity(EpgActivity.class).setup().get();
        EPG epg = activity.findViewById(R.id.epg);
        // The guide is ready once its data is set and no logo load is still pending.
        assertTrue(Panel.waitUntil(() -> epg.data != null && epg.pendingLogoLoads.isEmpty()));
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals("Canal 24,Noticias Uno,Gol TV", epg.data.channels.stream().map(c -> c.name).collect(Collectors.joining(",")));
        List<Program> canal24 = epg.data.programs.get(0);
        assertEquals("Noticias de la mañana,Economía hoy,El tiempo", canal24.stream().map(p -> p.title).collect(Collectors.joining(",")));
        // The first Canal 24 programme lasts one hour: 60 × 60 × 1000 = 3,600,000 ms between its
        // start and end.
        assertEquals(60 * 60 * 1000L, canal24.get(0).endMillis - canal24.get(0).startMillis);
        assertEquals(3, epg.channelLogos.size());
        assertNotNull(epg.channelLogos.get("canal24"));
        assertNotNull(epg.clickListener);
    }

    /**
     * Declares one channel with key c, the channel every programme built by programme() refers to.
     */
    private static final String CHANNEL = "<channel id=\"c\"><display-name>C</display-name></channel>";

    /**
     * Parses one XMLTV document with fresh maps and a date format matching programme() times such
     * as 20260101100000 +0000. Every result handed to the callback is collected; only the first is
     * returned, or null when none came.
     */
    private static LinkedHashMap<Channel, List<Program>> parse(String programmes) {
        List<LinkedHashMap<Channel, List<Program>>> parsed = new ArrayList<>();
        EpgXmltvParser.parseProgrammes(new SimpleDateFormat("yyyyMMddHHmmss Z"), new LinkedHashMap(), new LinkedHashMap(),
                new LinkedHashMap(), new LinkedHashMap(), parsed::add, 200, "<tv>" + CHANNEL + programmes + "</tv>");
        return parsed.isEmpty() ? null : parsed.get(0);
    }

    /**
     * A +0000 offset makes each time read as UTC. The title is raw XML placed inside the element,
     * so an empty string gives a programme with no title element.
     */
    private static String programme(String start, String stop, String title) {
        return "<programme start=\"" + start + " +0000\" stop=\"" + stop + " +0000\" channel=\"c\">" + title + "</programme>";
    }

    @Test
    public void parserReplacesAnEqualStartAndStopsOnAMissingTitle() {
        // A and B both start at 10:00, so B takes A's place, and C follows at 10:30, which leaves
        // B,C.
        LinkedHashMap<Channel, List<Program>> map = parse(programme("20260101100000", "20260101110000", "<title>A</title>")
                + programme("20260101100000", "20260101103000", "<title>B</title>")
                + programme("20260101103000", "20260101110000", "<title>C</title>"));
        List<Program> programs = map.values().iterator().next();
        assertEquals("B,C", programs.stream().map(p -> p.title).collect(Collectors.joining(",")));
        // A programme without a title still delivers a result, but an empty one with no channel in
        // it.
        assertTrue(parse(programme("20260101100000", "20260101110000", "")).isEmpty());
    }

    @Test
    public void laterCallAddsNewChannelsOnceEachByTheirId() {
        // The same four maps go to both calls, carrying what the first parse recorded into the
        // second.
        LinkedHashMap titles = new LinkedHashMap(), lists = new LinkedHashMap(), starts = new LinkedHashMap(), channels = new LinkedHashMap();
        List<LinkedHashMap<Channel, List<Program>>> parsed = new ArrayList<>();
        String a = programme("20260101100000", "20260101110000", "<title>A</title>");
        String d = "<channel id=\"d\"><display-name>D</display-name></channel>" + a.replace("\"c\"", "\"d\"");
        // The first run sees only channel c. The second adds channel d with a copy of programme A,
        // and its result is expected to list c then d, once each.
        for (String more : new String[]{"", d})
            EpgXmltvParser.parseProgrammes(new SimpleDateFormat("yyyyMMddHHmmss Z"), titles, lists, starts, channels,
                    parsed::add, 200, "<tv>" + CHANNEL + a + more + "</tv>");
        assertEquals("c,d", parsed.get(1).keySet().stream().map(c -> c.key).collect(Collectors.joining(",")));
    }

    @Test
    public void rowWithoutIconDropsTheLogoOfItsLastStream() throws Exception {
        StreamAdapter adapter = new StreamAdapter();
        adapter.addStreams(List.of(Player2Test.channel(101, "Canal 24"), Player2Test.channel(104, "Deporte Total")));
        // Only the first row gets an icon URL; the second keeps the empty icon that channel()
        // gives.
        adapter.streams.get(0).streamIcon = "http://api.example:58000/images/live.png";
        rebindDropsTheImage(adapter, new FrameLayout(RuntimeEnvironment.getApplication()));
    }

    /** Binds a row to the first item, whose image loads, then to the second, which has none. */
    static void rebindDropsTheImage(RecyclerView.Adapter adapter, ViewGroup parent) throws InterruptedException {
        RecyclerView.ViewHolder holder = adapter.createViewHolder(parent, 0);
        ImageView image = holder.itemView.findViewById(R.id.logo);
        adapter.bindViewHolder(holder, 0);
        assertTrue(Panel.waitUntil(() -> image.getDrawable() != null));
        // The same holder is rebound to an item without an icon, and its drawable must be cleared,
        // otherwise the previous channel's logo would stay on the recycled row.
        adapter.bindViewHolder(holder, 1);
        assertNull(image.getDrawable());
    }

    @Test
    public void wrongAccountLeavesTheCategoriesEmpty() throws Exception {
        // With a wrong password, the spinner is expected to end up INVISIBLE and the list to get
        // no adapter at all.
        Panel.saveAccount(Panel.USER, "wrong");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Panel.waitUntil(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE));
        assertNull(((RecyclerView) activity.findViewById(R.id.list)).getAdapter());
    }
}
