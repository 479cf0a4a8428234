/*
 * Subclass of Gson's TypeToken that captures List<Movie>, so a JSON array can be parsed into
 * movies.
 */
package app.ui;

import com.lorsano.MovieCategoriesActivity;
import com.lorsano.model.Movie;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public class CategoryMoviesLoader extends TypeToken<List<Movie>> {

    public CategoryMoviesLoader(MovieCategoriesActivity activity) {
    }

}
