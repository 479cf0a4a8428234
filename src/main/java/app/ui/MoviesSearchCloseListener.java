/*
 * Stateless shared listener that tells MoviesActivity when the search view closes.
 */
package app.ui;

import androidx.appcompat.widget.SearchView;

import com.lorsano.MoviesActivity;

public final class MoviesSearchCloseListener implements SearchView.OnCloseListener {

    public static final MoviesSearchCloseListener INSTANCE = new MoviesSearchCloseListener();

    private MoviesSearchCloseListener() {}

    @Override
    public final boolean onClose() {
        MoviesActivity.onSearchClose();
        // Returning false keeps the SearchView's default close handling.
        return false;
    }
}
