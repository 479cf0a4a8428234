/*
 * Gson TypeToken subclass capturing List<Category>, used to parse a JSON array into categories.
 */
package app.ui;

import com.lorsano.MainActivity;
import com.lorsano.model.Category;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public class MainCategoriesLoader extends TypeToken<List<Category>> {

    public MainCategoriesLoader(MainActivity activity) {
    }

}
