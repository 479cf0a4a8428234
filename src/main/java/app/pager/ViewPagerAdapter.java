package app.pager;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.ViewGroup;

/**
 * Base class for adapters that supply the pages of a pager.
 */
public abstract class ViewPagerAdapter {
    public final DataSetObservable dataSetObservable = new DataSetObservable();

    /**
     * Return the number of views available.
     */
    public abstract int getCount();

    /**
     * Called before the shown set of pages is changed.
     *
     * @param container The containing View which is displaying this adapter's
     *                  page views.
     */
    public abstract void startUpdate(ViewGroup container);

    /**
     * Remove a page for the given position.
     *
     * @param container The containing View from which the page will be removed.
     * @param position  The page position to be removed.
     * @param object    The object that stands for the page.
     */
    public abstract void destroyItem(ViewGroup container, int position, Object object);

    /**
     * Called after the shown set of pages has been changed.
     *
     * @param container The containing View which is displaying this adapter's
     *                  page views.
     */
    public abstract void finishUpdate(ViewGroup container);

    /**
     * Accepts an observer; the observer is not kept.
     *
     * @param observer The observer.
     */
    public void registerDataSetObserver(DataSetObserver observer) {
        synchronized (this) {
        }
    }

}
