package app.ui;

import com.lorsano.MovieCategoriesActivity;
import com.lorsano.model.Category;

import d.c.b.c0.a;

import java.util.List;

/**
 * The constructor ignores its activity argument, so instances hold no state.
 */
public class MovieCategoriesLoader extends a<List<Category>> {

    public MovieCategoriesLoader(MovieCategoriesActivity activity) {
    }

}
