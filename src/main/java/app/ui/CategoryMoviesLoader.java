package app.ui;

import com.lorsano.MovieCategoriesActivity;
import com.lorsano.model.Movie;

import d.c.b.c0.a;

import java.util.List;

/**
 * The constructor ignores its activity argument, so instances hold no state.
 */
public class CategoryMoviesLoader extends a<List<Movie>> {

    public CategoryMoviesLoader(MovieCategoriesActivity activity) {
    }

}
