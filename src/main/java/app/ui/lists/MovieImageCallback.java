/*
 * Picasso callback that puts the placeholder image into the row's poster when loading fails; a
 * successful load needs nothing more.
 */
package app.ui.lists;

import com.lorsano.R;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class MovieImageCallback implements Callback {
    public final MovieAdapter.MovieViewHolder holder;
    public MovieImageCallback(MovieAdapter adapter, MovieAdapter.MovieViewHolder holder) {

        this.holder = holder;
    }
    @Override
    public void onSuccess() {

    }

    @Override
    public void onError(Exception e) {
        Picasso.get().load(R.drawable.sinimagen).into(holder.logo, null);
    }
}
