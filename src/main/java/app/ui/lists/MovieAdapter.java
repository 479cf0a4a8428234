/*
 * Recycler adapter for movies that displays filteredMovies, the subset of movies whose names match
 * the last filter text. Each row shows a name and a poster loaded with Picasso, falling back to a
 * placeholder image. Tapping a row opens the movie screen.
 */
package app.ui.lists;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorsano.MovieActivity;
import com.lorsano.R;
import com.lorsano.model.Movie;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class MovieAdapter extends RecyclerView.Adapter {
    public List<Movie> movies;
    /**
     * This list starts empty, so nothing shows until filter runs after movies is set. filter("")
     * fills it with every movie, because any name contains the empty string.
     */
    public List<Movie> filteredMovies = new ArrayList<Movie>();

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        MovieViewHolder viewHolder = (MovieViewHolder) holder;
        Movie movie = filteredMovies.get(position);
        // The holder keeps the movie for its click listener, which is created once and reused
        // across binds.
        viewHolder.movie = movie;
        viewHolder.name.setText(movie.name);
        // A null or empty icon loads the placeholder directly. Otherwise MovieImageCallback swaps
        // in the placeholder if the load fails.
        if (movie.streamIcon == null || movie.streamIcon.isEmpty()) {
            Picasso.get().load(R.drawable.sinimagen).into(viewHolder.logo, null);
        } else {
            Picasso.get().load(movie.streamIcon).into(viewHolder.logo, new MovieImageCallback(this, viewHolder));
        }

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.movie_item, parent, false);
        return new MovieViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return filteredMovies.size();
    }

    /**
     * Matching is a case-insensitive substring test using default-locale lowercasing; for example,
     * "star" matches "Star Wars". The result is rebuilt from the full movies list each time, and
     * all rows are then rebound.
     */
    public void filter(String text) {
        filteredMovies.clear();
        text = text.toLowerCase();

        for (Movie movie : movies) {
            if (movie.name.toLowerCase().contains(text)) {
                filteredMovies.add(movie);
            }
        }

        notifyDataSetChanged();
    }
    public class MovieViewHolder extends RecyclerView.ViewHolder {
        public ImageView logo;
        public TextView name;
        public Movie movie;

        public MovieViewHolder(@NonNull View itemView) {
            super(itemView);
            this.logo = itemView.findViewById(R.id.logo);
            this.name = itemView.findViewById(R.id.name);
            itemView.setOnClickListener(v->{
                MovieActivity.start(v.getContext(), movie);
            });
        }
    }
}
