/*
 * Recycler adapter for series that displays filteredSeries, the subset of series whose names match
 * the last filter text. Each row shows a name and a cover loaded with Picasso, and tapping a row
 * opens the series screen. Rows reuse the movie row layout.
 */
package app.ui.lists;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorsano.R;
import com.lorsano.SerieActivity;
import com.lorsano.model.Serie;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class SerieAdapter extends RecyclerView.Adapter {

    public List<Serie> series;
    /**
     * This list starts empty, so rows appear only after filter runs once series is set.
     */
    public List<Serie> filteredSeries = new ArrayList<>();

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        SerieViewHolder viewHolder = (SerieViewHolder) holder;
        Serie serie = filteredSeries.get(position);
        viewHolder.serie = serie;
        viewHolder.name.setText(serie.name);
        // cover must not be null. When it is empty, no load starts, and the row's pending load
        // and the image of the serie it showed before are cleared.
        if (!serie.cover.isEmpty())
            Picasso.get().load(serie.cover).into(viewHolder.cover, null);
        else {
            Picasso.get().cancelRequest(viewHolder.cover);
            viewHolder.cover.setImageDrawable(null);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The movie row layout is reused, which is why the cover view is found under the logo id
        // below.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.movie_item, parent, false);
        return new SerieViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return filteredSeries.size();
    }

    /**
     * Matching is a case-insensitive substring test on names, rebuilt from the full series list
     * each time. For example, "breaking" matches "Breaking Bad", and "" keeps every series.
     */
    public void filter(String text) {
        filteredSeries.clear();
        text = text.toLowerCase();

        for (Serie serie : series) {
            if (serie.name.toLowerCase().contains(text)) {
                filteredSeries.add(serie);
            }
        }

        notifyDataSetChanged();
    }

    public class SerieViewHolder extends RecyclerView.ViewHolder {

        public ImageView cover;
        public TextView name;
        public Serie serie;

        public SerieViewHolder(@NonNull View itemView) {
            super(itemView);

            this.cover = itemView.findViewById(R.id.logo);
            this.name = itemView.findViewById(R.id.name);

            // The listener reads the holder's serie field at click time, so it opens whichever
            // series was bound last.
            itemView.setOnClickListener(v -> {
                SerieActivity.start(v.getContext(), serie);
            });
        }
    }
}
