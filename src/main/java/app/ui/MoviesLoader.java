/*
 * Gson TypeToken subclass capturing List<Movie>, for parsing a JSON array of movies.
 */
package app.ui;

import com.lorsano.MoviesActivity;
import com.lorsano.model.Movie;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public class MoviesLoader extends TypeToken<List<Movie>> {

    public MoviesLoader(MoviesActivity activity) {
    }

}
