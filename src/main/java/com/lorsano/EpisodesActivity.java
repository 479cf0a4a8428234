/*
 * Shows the seasons of one series. start() puts the Serie into the intent as a parcelable extra.
 * onCreate reads it back, requests get_series_info for its seriesId with the saved credentials,
 * and parses the JSON into SerieInfo. The season numbers and the episodes map then go to a
 * SeasonAdapter in a one-column grid.
 */
package com.lorsano;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.ui.EpisodesLoader;
import app.ui.lists.SeasonAdapter;
import app.net.HttpClient;

import com.lorsano.model.Serie;
import com.lorsano.model.SerieInfo;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Map;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class EpisodesActivity extends AppCompatActivity {

    public Serie serie;

    /**
     * Callers must use this method, or the same "serie" extra key, because onCreate reads the
     * series only from that key.
     */
    public static void start(Context context, Serie serie) {
        Intent starter = new Intent(context, EpisodesActivity.class);
        starter.putExtra("serie", serie);
        context.startActivity(starter);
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
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_episodes);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }

        Bundle extras = getIntent().getExtras();
        // Without extras the screen keeps its empty layout: there is no title, no up button and no
        // request.
        if (extras == null) {
            return;
        }

        serie = extras.getParcelable("serie");
        setTitle(serie.name);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        SharedPreferences prefs = this.getSharedPreferences("", Context.MODE_PRIVATE);
        String username = prefs.getString("username", "");
        String password = prefs.getString("password", "");

        // With seriesId 42 the query ends "&action=get_series_info&series_id=42". Only the
        // credentials are URI-encoded.
        String params = "username=" + Uri.encode(username) + "&password=" + Uri.encode(password) + "&action=get_series_info&series_id=" + serie.seriesId;
        String url = HttpClient.baseUrl + "player_api.php?" + params;
        HttpClient.HttpTask seriesInfoTask = new HttpClient.HttpTask(url, (responseCode, body) -> {
            GsonBuilder builder = new GsonBuilder();
            // Maps JSON keys with underscores to camel-case fields; for example, series_id fills a
            // field named seriesId.
            builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
            Gson gson = builder.create();
            new EpisodesLoader(EpisodesActivity.this);
            SerieInfo serieInfo = gson.fromJson(body, SerieInfo.class);
            // An error status (empty body) or an answer without episodes shows no seasons.
            if (serieInfo == null || serieInfo.episodes == null)
                return;
            ArrayList<Integer> seasons = new ArrayList<Integer>();
            // Season numbers come in the episodes map's own iteration order. The same map goes to
            // the adapter, so each listed key can be looked up in it.
            for (Map.Entry<Integer, ?> entry : serieInfo.episodes.entrySet()) {
                Integer key = entry.getKey();
                seasons.add(key);
            }
            RecyclerView recyclerView = findViewById(R.id.list);
            recyclerView.setLayoutManager(new GridLayoutManager(EpisodesActivity.this, 1));
            recyclerView.setAdapter(new SeasonAdapter(seasons, serieInfo.episodes));
        });
        seriesInfoTask.execute();
    }
}
