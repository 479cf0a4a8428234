/*
 * Recycler adapter for live streams, used either as a list screen or inside the player, with
 * isPlayer choosing the row layout. Rows show a name and a logo. Tapping a row starts the player
 * with that stream, passes along the full list when it has fewer than 500 streams, records the row
 * position, and finishes the host activity if one is set.
 */
package app.ui.lists;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorsano.Player2Activity;
import com.lorsano.R;
import com.lorsano.model.Media;
import com.lorsano.model.Stream;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class StreamAdapter extends RecyclerView.Adapter  {
    public List<Stream> streams;
    /**
     * These are the displayed rows. addStreams appends to them, and nothing here filters them.
     */
    public List<Stream> filteredStreams = new ArrayList<>();
    public Activity activity;
    public boolean isPlayer = false;
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        StreamViewHolder viewHolder = (StreamViewHolder) holder;
        Stream stream = filteredStreams.get(position);
        viewHolder.stream = stream;
        viewHolder.name.setText(stream.name);
        // streamIcon must not be null. An empty one cancels the row's pending load and clears the
        // logo it showed for an earlier stream.
        if (!stream.streamIcon.isEmpty())
            Picasso.get().load(stream.streamIcon).into(viewHolder.logo, null);
        else {
            Picasso.get().cancelRequest(viewHolder.logo);
            viewHolder.logo.setImageDrawable(null);
        }
        // The position is captured at bind time. It goes stale if items shift without the row
        // being rebound.
        viewHolder.position = position;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // isPlayer has to be set before rows are created, because holders that already exist keep
        // the layout they were inflated with.
        if (isPlayer)
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.stream_player_item, parent, false);
        else
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.stream_item, parent, false);
        return new StreamViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return filteredStreams.size();
    }

    /**
     * The displayed list is appended to without being cleared, so two calls show both batches
     * while streams holds only the latest. No notify happens here.
     */
    public void addStreams(List<Stream> streams) {
        this.streams = streams;
        this.filteredStreams.addAll(streams);
    }
    public class StreamViewHolder extends RecyclerView.ViewHolder {
        public ImageView logo;
        public TextView name;
        public Media stream;
        public int position;
        public StreamViewHolder(@NonNull View itemView) {
            super(itemView);
            this.logo = itemView.findViewById(R.id.logo);
            this.name = itemView.findViewById(R.id.name);
            itemView.setOnClickListener(v -> {
                ArrayList<Stream> items = new ArrayList<>();
                // With 500 or more streams, the player receives an empty list instead of the full
                // one.
                if (streams.size() < 500)
                    items.addAll(streams);

                Player2Activity.startWithList(v.getContext(), stream, items);
                // The position is stored in a static field after the player has been started.
                Player2Activity.lastChannelPosition = position;
                // When an activity is set, it is closed so the player replaces it rather than
                // stacking on top of it.
                if (activity != null)
                    activity.finish();
            });
        }
    }
}
