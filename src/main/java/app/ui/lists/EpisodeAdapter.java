/*
 * Recycler adapter that lists episodes by name; tapping a row starts the player with that row's
 * episode.
 */
package app.ui.lists;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorsano.Player2Activity;
import com.lorsano.R;
import com.lorsano.model.Episode;
import com.lorsano.model.Media;

import java.util.List;

public class EpisodeAdapter extends RecyclerView.Adapter  {
    public List<Episode> episodes;
    /**
     * The list is stored as given, not copied, so changes the caller makes show up after a notify.
     */
    public EpisodeAdapter(List<Episode> episodes) {
        this.episodes = episodes;

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.episode_item, parent, false);
        return new EpisodeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        EpisodeViewHolder viewHolder = (EpisodeViewHolder) holder;
        Episode episode = episodes.get(position);
        // The episode is stored as Media on the holder so the listener, set once in the
        // constructor, plays whatever episode the row currently shows.
        viewHolder.media = episode;
        viewHolder.title.setText(episode.name);
    }

    @Override
    public int getItemCount() {
        return episodes.size();
    }

    public class EpisodeViewHolder extends RecyclerView.ViewHolder
    {
        public Media media;
        public TextView title;
        public EpisodeViewHolder(@NonNull View itemView) {
            super(itemView);
            this.title = itemView.findViewById(R.id.title);

            itemView.setOnClickListener(v -> Player2Activity.start(v.getContext(), media));
        }
    }
}
