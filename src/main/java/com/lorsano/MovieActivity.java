/*
 * Shows the detail screen for one movie passed in the launching intent under "movie". It sets the
 * title and the poster right away. It also sends a get_vod_info request with the saved credentials
 * and fills the director, release date, genre and synopsis from the "info" object of the answer.
 * The poster falls back to a bundled image when the movie has no icon URL or the download fails,
 * and the button hands the same movie to Player2Activity.
 */
package com.lorsano;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.net.HttpClient;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorsano.model.Movie;
import com.lorsano.model.MovieInfo;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MovieActivity extends AppCompatActivity {

    @Override
    public void attachBaseContext(Context newBase) {
        // Wrapping the base context with Calligraphy lets its font settings reach every view this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The Up arrow acts like Back, and returning true tells the framework the navigation was
        // handled.
        onBackPressed();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie);

        // Bar colours can only be set from API 21 on, so older devices keep the default bars.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }

        // Precondition: the intent must carry a Movie under "movie", as start puts it, because
        // getExtras returns null when there are no extras and this line then throws.
        final Movie movie = getIntent().getExtras().getParcelable("movie");

        // Informacion adicional de la pelicula
        String streamId = String.valueOf(movie.streamId);
        // The credentials come from the preference file the other screens read, with "" when none
        // were saved. Uri.encode keeps characters such as & from splitting the query, so a
        // password "a&b" is sent as "a%26b".
        SharedPreferences settings = getSharedPreferences("", MODE_PRIVATE);    // Restore preferences
        final String username = settings.getString("username", "");
        final String password = settings.getString("password", "");
        final String url = HttpClient.baseUrl + "player_api.php?username=" + Uri.encode(username) + "&password=" + Uri.encode(password)
                + "&action=get_vod_info&vod_id=" + streamId;

        // resultCode is not checked, so only whether the body parses to an "info" object decides
        // if the fields get filled.
        HttpClient.HttpTask loader = new HttpClient.HttpTask(url, (resultCode, response) -> {
            final GsonBuilder gsonBuilder = new GsonBuilder();
            // With this policy Gson reads a field named fooBar from the JSON key foo_bar.
            gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
            final Gson gson = gsonBuilder.create();

            // Llenado de informacion adicional
            final TextView directorTextView = findViewById(R.id.text_director);
            final TextView estrenoTextView = findViewById(R.id.text_estreno);
            final TextView generoTextView = findViewById(R.id.text_genero);
            final TextView sinopsisTextView = findViewById(R.id.text_sinopsis);

            // Parsing to a JsonObject first lets the code take just the "info" node, and an empty
            // body parses to null.
            JsonObject vodInfo = gson.fromJson(response, JsonObject.class);
            // Nodo "info" dentro de la respuesta
            JsonElement infoNode = vodInfo != null ? vodInfo.get("info") : null;
            JsonObject info = infoNode != null ? infoNode.getAsJsonObject() : null;
            MovieInfo movieInfo = info != null
                    ? gson.fromJson(info, MovieInfo.class)
                    : null;
            // An answer with no "info" object, or none at all, leaves the fields empty.
            if (movieInfo == null)
                return;

            directorTextView.setText(movieInfo.director);
            estrenoTextView.setText(movieInfo.releasedate);
            generoTextView.setText(movieInfo.genre);
            sinopsisTextView.setText(movieInfo.description);
        });

        // Ejecuta la peticion
        loader.execute();

        // Controles
        setTitle(movie.name);
        // Shows the Up arrow, which onSupportNavigateUp turns into Back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        final ImageView poster = findViewById(R.id.poster);
        final Button btnEpisodios = findViewById(R.id.btn_episodes);

        // Carga poster
        if (movie.streamIcon == null || movie.streamIcon.isEmpty()) {
            Picasso.get().load(R.drawable.sinimagen).into(poster, null);
        } else {
            // onSuccess has nothing to do because the image is already shown, and only a failure
            // needs handling.
            Picasso.get().load(movie.streamIcon).into(poster, new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(Exception exception) {
                    // A bad URL or network error swaps in the bundled placeholder, the same image
                    // used when there is no icon.
                    Picasso.get().load(R.drawable.sinimagen).into(poster, null);
                }
            });
        }

        // Eventos del boton principal
        btnEpisodios.setOnClickListener(v -> Player2Activity.start(this, movie));
    }

    /**
     * Puts the movie under the "movie" key, the same key onCreate reads back.
     */
    public static void start(Context context, Movie movie) {
        Intent myIntent = new Intent(context, MovieActivity.class);
        myIntent.putExtra("movie", movie);
        context.startActivity(myIntent);
    }
}
