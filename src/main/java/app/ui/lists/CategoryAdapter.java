/*
 * Recycler adapter that shows categories as rows with an icon, a name, and either an item count or
 * a loading spinner. Tapping a row opens the streams screen or the movies screen for that
 * category.
 */
package app.ui.lists;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorsano.MoviesActivity;
import com.lorsano.R;
import com.lorsano.StreamsActivity;
import com.lorsano.model.Category;

import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter {
    /**
     * This must be set before the list is laid out, because getItemCount reads its size.
     */
    public List<Category> categories;
    /**
     * While this is false, every row shows a spinner instead of a count. After flipping it, the
     * caller has to notify the adapter so rows rebind.
     */
    public boolean showCounts = false;
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        CategoryViewHolder viewHolder = (CategoryViewHolder) holder;
        Category category = categories.get(position);

        // type 1 is a live TV category
        if (category.type == 1)
            viewHolder.icon.setImageResource(R.drawable.television);
        else
            viewHolder.icon.setImageResource(R.drawable.video);

        viewHolder.name.setText(category.name);
        // The holder keeps the bound category because the click listener, created once in the
        // constructor, has to open whichever category the row shows now.
        viewHolder.category = category;

        // Both branches set the visibility of both views. Holders are reused, so otherwise a
        // recycled row could show a count and a spinner together.
        if (showCounts) {
            viewHolder.loading.setVisibility(View.GONE);
            viewHolder.count.setText("" +category.length);
            viewHolder.count.setVisibility(View.VISIBLE);
        } else {
            viewHolder.count.setVisibility(View.GONE);
            viewHolder.loading.setVisibility(View.VISIBLE);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_item, parent, false);
        return new CategoryViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar loading;
        public TextView name, count;
        public ImageView icon;
        public Category category;
        public CategoryViewHolder(@NonNull View itemView) {
            super(itemView);
            this.icon = itemView.findViewById(R.id.icon);
            this.name = itemView.findViewById(R.id.name);
            this.count = itemView.findViewById(R.id.count);
            this.loading = itemView.findViewById(R.id.loading);

            itemView.setOnClickListener(v -> {
                Intent intent;
                // Type 1 opens StreamsActivity and any other type opens MoviesActivity. Category
                // goes in as an extra, so it must be Serializable or Parcelable.
                if (category.type == 1)
                    intent = new Intent(v.getContext(), StreamsActivity.class);
                else
                    intent = new Intent(v.getContext(), MoviesActivity.class);

                intent.putExtra("category", category);
                v.getContext().startActivity(intent);
            });
        }
    }
}
