/*
 * Recycler adapter with one row per season number. Each row holds a nested vertical list of that
 * season's episodes, taken from episodesBySeason.
 */
package app.ui.lists;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorsano.R;
import com.lorsano.model.Episode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SeasonAdapter extends RecyclerView.Adapter {
    public Map<Integer, List<Episode>> episodesBySeason;
    public List<Integer> seasons;

    public SeasonAdapter(List<Integer> seasons, Map<Integer, List<Episode>> episodesBySeason) {
        this.seasons = seasons;
        this.episodesBySeason = episodesBySeason;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.season_item, parent, false);
        return new SeasonViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        SeasonViewHolder viewHolder = (SeasonViewHolder) holder;
        int season = seasons.get(position);
        // The row label is "Temporada" followed by the season number.
        viewHolder.title.setText("Temporada " + season);
        // The lookup scans the map's entries and compares keys with equals, using the boxed int,
        // stopping at the first match. A season missing from the map gives an empty nested list.
        // Episodes are copied into a fresh list.
        List<Episode> items = new ArrayList<>();
        for (Map.Entry<Integer, List<Episode>> item : episodesBySeason.entrySet()) {
            if (item.getKey().equals(season)) {
                items.addAll(item.getValue());
                break;
            }
        }

        // Every bind creates a new nested adapter, which replaces the one left by the row's
        // previous season when the holder is reused.
        EpisodeAdapter episodeAdapter = new EpisodeAdapter(items);
        viewHolder.episodeList.setAdapter(episodeAdapter);
    }

    @Override
    public int getItemCount() {
        return seasons.size();
    }

    public class SeasonViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public RecyclerView episodeList;
        public SeasonViewHolder(@NonNull View itemView) {
            super(itemView);
            this.title = itemView.findViewById(R.id.season_title);
            this.episodeList = itemView.findViewById(R.id.episode_list);
            // The nested RecyclerView needs a layout manager before it can show rows, so each
            // holder sets one once here.
            this.episodeList.setLayoutManager(new LinearLayoutManager(itemView.getContext()));
        }
    }
}
