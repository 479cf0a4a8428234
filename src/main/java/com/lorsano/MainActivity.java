package com.lorsano;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.lorsano.model.Category;
import com.lorsano.model.Stream;

import app.ui.MainCategoriesLoader;
import app.ui.MainStreamsLoader;
import app.ui.lists.CategoryAdapter;
import app.net.HttpClient;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Lists the live TV categories together with the number of streams in each.
 */
public class MainActivity extends AppCompatActivity {
    public CategoryAdapter categoryAdapter;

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
        setContentView(R.layout.activity_main);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }
        setTitle("TV en vivo");
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);

        RecyclerView recyclerView = findViewById(R.id.list);
        // Two columns in landscape and one in portrait, chosen once when the activity is created.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        }
        else {
            recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        }

        final ProgressBar progressBar = findViewById(R.id.progressBar);
        SharedPreferences prefs = this.getSharedPreferences("", Context.MODE_PRIVATE);
        final String username = prefs.getString("username", "");
        final String password = prefs.getString("password", "");
        String params = "username=" + Uri.encode(username) + "&password=" + Uri.encode(password) + "&action=get_live_categories";
        String url = HttpClient.baseUrl + "player_api.php?" + params;
        // The streams request starts only from this callback, so counts are applied to categories
        // that are already listed; if the categories parse to null, no streams are requested.
        HttpClient.HttpTask categoriesTask = new HttpClient.HttpTask(url, (responseCode, body) ->  {
                progressBar.setVisibility(View.INVISIBLE);
                GsonBuilder builder = new GsonBuilder();
                builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
                Gson gson = builder.create();
                MainCategoriesLoader categoriesType = new MainCategoriesLoader(MainActivity.this);
                categoryAdapter = new CategoryAdapter();
                // With underscore naming the JSON keys map to camel-case fields. The list type
                // comes from MainCategoriesLoader.
                final List<Category> categories = gson.fromJson(body, categoriesType.getType());
                // An error status comes with an empty body, which parses to null.
                if (categories == null)
                    return;
                Category category = new Category();
                category.id = 0;
                category.name = "Todos";
                category.length = 0;
                categories.add(0, category);
                categoryAdapter.categories = categories;
                // The adapter is attached before any counts exist; showCounts is switched on only
                // after the streams arrive.
                recyclerView.setAdapter(categoryAdapter);
                String streamsUrl = HttpClient.baseUrl + "player_api.php?username="+Uri.encode(username)+"&password="+Uri.encode(password)+"&action=get_live_streams";

                HttpClient.HttpTask streamsTask = new HttpClient.HttpTask(streamsUrl, (streamsCode, streamsBody) ->  {
                    MainStreamsLoader streamsType = new MainStreamsLoader(MainActivity.this);
                    // gson is reused from the categories callback with the same underscore naming,
                    // so category_id fills categoryId.
                    List<Stream> allStreams = gson.fromJson(streamsBody, streamsType.getType());
                    if (allStreams == null)
                        return;
                    // Stored in StreamsActivity's static field, which replaces any previous list.
                    StreamsActivity.streams = allStreams;
                    // number of streams per category id
                    Map streamCounts = new HashMap<>();
                    // Example: streams with category ids 3, 3 and 5 give the counts {3=2, 5=1}.
                    Iterator streamIterator = allStreams.iterator();
                    while(streamIterator.hasNext()) {
                        Stream stream = (Stream)streamIterator.next();
                        if(streamCounts.containsKey(stream.categoryId)) {
                            int i = (Integer)streamCounts.get(stream.categoryId);
                            streamCounts.put(stream.categoryId, i + 1);
                        } else {
                            streamCounts.put(stream.categoryId, 1);
                        }
                    } 

                    Category category1;
                    // The update clause writes each visited object back with listIterator.set. A
                    // category without streams gets 0, so category 3 gets 2 and a category 7 gets
                    // 0.
                    for(ListIterator listIterator = categories.listIterator(); listIterator.hasNext(); listIterator.set(category1)) {
                        category1 = (Category)listIterator.next();
                        category1.length = streamCounts.containsKey(category1.id)?((Integer)streamCounts.get(category1.id)).intValue():0;
                    }

                    // set the amount of all streams
                    categories.get(0).length = allStreams.size();
                    categoryAdapter.showCounts = true;
                    categoryAdapter.notifyDataSetChanged();
                });
                streamsTask.execute();
        });
        categoriesTask.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.epg, menu);
        // Returning true shows the menu inflated from R.menu.epg.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.epg) {
            Intent epgIntent = new Intent(this, EpgActivity.class);
            startActivity(epgIntent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
