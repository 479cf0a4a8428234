/*
 * Gson TypeToken subclass capturing List<Serie>, for parsing a JSON array of series.
 */
package app.ui;

import com.lorsano.SeriesActivity;
import com.lorsano.model.Serie;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public class SeriesLoader extends TypeToken<List<Serie>> {

    public SeriesLoader(SeriesActivity activity) {
    }

}
