package app.ui;

import com.lorsano.MoviesActivity;
import com.lorsano.model.Movie;

import d.c.b.c0.a;

import java.util.List;

/**
 * The constructor ignores its activity argument, so instances hold no state.
 */
public class MoviesLoader extends a<List<Movie>> {

    public MoviesLoader(MoviesActivity activity) {
    }

}
