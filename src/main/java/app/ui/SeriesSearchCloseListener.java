/*
 * Stateless shared listener that tells SeriesActivity when the search view closes.
 */
package app.ui;

import androidx.appcompat.widget.SearchView;

import com.lorsano.SeriesActivity;

public final class SeriesSearchCloseListener implements SearchView.OnCloseListener {

    public static final SeriesSearchCloseListener INSTANCE = new SeriesSearchCloseListener();

    private SeriesSearchCloseListener() {}

    @Override
    public final boolean onClose() {
        SeriesActivity.onSearchClose();
        // Returning false keeps the SearchView's default close handling.
        return false;
    }
}
