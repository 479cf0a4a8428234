package app.ui;

import com.lorsano.MainActivity;
import com.lorsano.model.Stream;

import d.c.b.c0.a;

import java.util.List;

/**
 * The constructor ignores its activity argument, so instances hold no state.
 */
public class MainStreamsLoader extends a<List<Stream>> {

    public MainStreamsLoader(MainActivity activity) {
    }

}
