package app.ui;

import com.lorsano.EpisodesActivity;
import com.lorsano.model.Serie;

import d.c.b.c0.a;

import java.util.List;

/**
 * The constructor ignores its activity argument, so instances hold no state.
 */
public class EpisodesLoader extends a<List<Serie>> {

    public EpisodesLoader(EpisodesActivity activity) {
    }

}
