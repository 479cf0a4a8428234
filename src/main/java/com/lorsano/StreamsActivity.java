/*
 * Shows a grid of the streams in one category, taken from the static shared stream list, with a
 * search box and a menu entry that opens the EPG screen. onCreate reads the category from the
 * launching intent, picks the column count from orientation and TV features, selects and renames
 * the matching streams, and hands them to the adapter. Later, each search text change refilters
 * the adapter's own lists. The static list must be filled before this screen starts, or the grid
 * stays empty.
 */
package com.lorsano;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.lorsano.model.Category;
import com.lorsano.model.Stream;

import app.ui.lists.StreamAdapter;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class StreamsActivity extends AppCompatActivity {
	
	/**
	 * Shared by every instance and filled elsewhere; onCreate only replaces null with an empty
	 * list.
	 */
	public static List<Stream> streams;
	
	public Category category;
	public List<Stream> filteredStreams;
	
	public StreamAdapter adapter;
	
	
	/**
	 * Wraps the base context with Calligraphy so its font settings apply to views this activity
	 * inflates.
	 */
	@Override
	public void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_streams);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
			getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
		}
		
		if (getIntent().getExtras() != null) {
			// The "category" extra must be present, because the following lines read its name and
			// id.
			category = getIntent().getExtras().getParcelable("category");
		}
		
		setTitle(category.name);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
        
        if (streams == null) {
			streams = new ArrayList<>();
		}
		
		RecyclerView view = findViewById(R.id.list);
        
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			view.setLayoutManager(new GridLayoutManager(this, 3));
		} else {
			view.setLayoutManager(new GridLayoutManager(this, 2));
		}

		// This check replaces the layout manager set just above, so the final count is 2 columns
		// in portrait and otherwise 4, or 5 on television or leanback devices; a landscape phone
		// first gets 3, then 4.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			view.setLayoutManager(new GridLayoutManager(this, 2));
		} else {
			// TV devices get more columns outside portrait mode
			boolean isTelevision = false;

			if (this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEVISION) || this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
				isTelevision = true;
			}

			if (isTelevision) {
				view.setLayoutManager(new GridLayoutManager(this, 5));
			} else {
				view.setLayoutManager(new GridLayoutManager(this, 4));
			}
		}
		
		filteredStreams = new ArrayList<>();
		adapter = new StreamAdapter();
		
		// Names are shortened in place on the shared static Stream objects, once each: text up to
		// the first colon is dropped the first time this screen shows the stream. For example,
		// "A:B:C" becomes "B:C", and stays so on the next visit. A colon at index 0 is left alone.
		for (Stream stream : streams) {
			// A category id of 0 selects every stream regardless of its own category.
			if (stream.categoryId == category.id || category.id == 0) {
				int index = stream.name.indexOf(":");

				if (index > 0 && !stream.prefixDropped) {
					stream.name = stream.name.substring(index + 1);
					stream.prefixDropped = true;
				}

				filteredStreams.add(stream);
			}
		}
		
		// The adapter receives the selected list once here; later searches work only on the
		// adapter's lists.
		adapter.addStreams(filteredStreams);
		view.setAdapter(adapter);
    }
	
	
	@Override
	public boolean onSupportNavigateUp() {
		// The up arrow acts like the back button, so it returns to whichever screen started this
		// one.
		onBackPressed();
		return true;
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.streams, menu);
		SearchView searchView = (SearchView)menu.findItem(R.id.search).getActionView();
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String search) {
				// Case-insensitive filter of the adapter's streams by name
				StreamAdapter adapter = StreamsActivity.this.adapter;
				// The filter rebuilds filteredStreams from streams on each call, so an empty query
				// shows every stream again.
				adapter.filteredStreams.clear();
				String query = search.toLowerCase();
				for (Stream stream : adapter.streams) {
					if (stream.name.toLowerCase().contains(query)) {
						adapter.filteredStreams.add(stream);
					}
				}
				adapter.notifyDataSetChanged();
				// Returning false from both callbacks leaves the SearchView's default handling in
				// place.
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String s) {
				return false;
			}
		});

		return true;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.epg) {
			// The EPG screen is started with no extras; any other item goes to the superclass.
			startActivity(new Intent(this, EpgActivity.class));
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
}
