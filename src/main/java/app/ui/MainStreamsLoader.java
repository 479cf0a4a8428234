/*
 * Gson TypeToken subclass capturing List<Stream>, used to parse a JSON array into streams.
 */
package app.ui;

import com.lorsano.MainActivity;
import com.lorsano.model.Stream;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public class MainStreamsLoader extends TypeToken<List<Stream>> {

    public MainStreamsLoader(MainActivity activity) {
    }

}
