/*
 * Gson TypeToken subclass that captures List<Serie>, for parsing a JSON array of Serie objects.
 */
package app.ui;

import com.lorsano.EpisodesActivity;
import com.lorsano.model.Serie;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public class EpisodesLoader extends TypeToken<List<Serie>> {

    public EpisodesLoader(EpisodesActivity activity) {
    }

}
