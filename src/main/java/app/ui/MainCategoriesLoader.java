package app.ui;

import com.lorsano.MainActivity;
import com.lorsano.model.Category;

import d.c.b.c0.a;

import java.util.List;

/**
 * The constructor ignores its activity argument, so instances hold no state.
 */
public class MainCategoriesLoader extends a<List<Category>> {

    public MainCategoriesLoader(MainActivity activity) {
    }

}
