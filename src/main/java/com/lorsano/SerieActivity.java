/*
 * Shows the details of one series taken from the "serie" intent extra: cover, director, release
 * date, genre and plot. A button opens EpisodesActivity for the same series, and the up arrow
 * behaves like back. start is the entry point that packs the series under the key that onCreate
 * reads.
 */
package com.lorsano;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.lorsano.model.Serie;

import com.squareup.picasso.Picasso;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SerieActivity extends AppCompatActivity {

    /**
     * Wraps the base context with Calligraphy before any view is inflated, so its font handling
     * applies to this screen's layout.
     */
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
        setContentView(R.layout.activity_serie);

        // The window bar color setters exist only from API 21, so older devices keep their default
        // colors.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }

        // The extra must be present and non-null, since every field access below depends on it.
        Serie serie = getIntent().getExtras().getParcelable("serie");
        setTitle(serie.name);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        ImageView poster = this.findViewById(R.id.poster);

        TextView director = this.findViewById(R.id.text_director);
        TextView estreno = this.findViewById(R.id.text_estreno);
        TextView genero = this.findViewById(R.id.text_genero);
        TextView sinopsis = this.findViewById(R.id.text_sinopsis);

        Button episodes = this.findViewById(R.id.btn_episodes);

        // cover must be non-null. When it is empty, no image load is started.
        if (!serie.cover.isEmpty()) {
            Picasso.get()
                    .load(serie.cover)
                    .into(poster, null);
        }
        director.setText(serie.director);
        estreno.setText(serie.releaseDate);
        genero.setText(serie.genre);
        sinopsis.setText(serie.plot);

        episodes.setOnClickListener(v -> {
            EpisodesActivity.start(SerieActivity.this, serie);
        });
    }

    public static void start(Context context, Serie serie) {
        Intent intent = new Intent(context, SerieActivity.class);
        intent.putExtra("serie", serie);
        context.startActivity(intent);
    }
}
