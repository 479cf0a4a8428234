/*
 * Gson TypeToken subclass capturing List<Category>, for parsing category JSON on the movie
 * categories screen.
 */
package app.ui;

import com.lorsano.MovieCategoriesActivity;
import com.lorsano.model.Category;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public class MovieCategoriesLoader extends TypeToken<List<Category>> {

    public MovieCategoriesLoader(MovieCategoriesActivity activity) {
    }

}
