package app.ui;

import com.lorsano.SeriesActivity;
import com.lorsano.model.Serie;

import d.c.b.c0.a;

import java.util.List;

/**
 * The constructor ignores its activity argument, so instances hold no state.
 */
public class SeriesLoader extends a<List<Serie>> {

    public SeriesLoader(SeriesActivity activity) {
    }

}
