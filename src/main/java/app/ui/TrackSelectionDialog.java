package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import c.b.k.q;
import c.l.a.i;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.TrackSelectionView;
import com.google.android.material.tabs.TabLayout;
import com.lorsano.R;

import d.c.a.a.b1.e_2;
import d.c.a.a.e1.a0;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Dialog with one tab per renderer that has track groups of a supported type. The tabs are built
 * by newInstance, which must be used to create it.
 */
public final class TrackSelectionDialog extends c.l.a.b_2 {

    /**
     * Keyed by renderer index, not tab position. tabTypes is filled in the same ascending renderer
     * order.
     */
    public final SparseArray<TrackSelectionFragment> tabFragments;
    public final ArrayList<Integer> tabTypes;

    public int titleRes;
    public DialogInterface.OnClickListener positiveListener;
    public DialogInterface.OnDismissListener dismissListener;

    public TrackSelectionDialog() {
        tabFragments = new SparseArray<>();
        tabTypes = new ArrayList<>();
        c(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialogView = inflater.inflate(R.layout.track_selection_dialog, container, false);
        TabLayout tabLayout = dialogView.findViewById(R.id.track_selection_dialog_tab_layout);
        ViewPager viewPager = dialogView.findViewById(R.id.track_selection_dialog_view_pager);
        Button cancelButton = dialogView.findViewById(R.id.track_selection_dialog_cancel_button);
        Button okButton = dialogView.findViewById(R.id.track_selection_dialog_ok_button);
        viewPager.setAdapter(new TrackPagerAdapter(j()));
        tabLayout.setupWithViewPager(viewPager);
        // The tab strip is only shown when there are at least two tabs.
        tabLayout.setVisibility(tabFragments.size() > 1 ? View.VISIBLE : View.GONE);
        cancelButton.setOnClickListener((v) -> a(false, false));
        // OK applies the selection before dismissing. positiveListener has no null check, so it
        // must be set, as newInstance does.
        okButton.setOnClickListener((v) -> {
            positiveListener.onClick(e0, DialogInterface.BUTTON_POSITIVE);
            a(false, false);
        });
        return dialogView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        q dialog = new q(g(), R.style.MyAlertDialogStyle);
        dialog.setTitle(titleRes);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        // Called without a null check, so a dismiss listener must always be supplied.
        dismissListener.onDismiss(dialogInterface);
    }

    /**
     * Creates a dialog for a given {@link DefaultTrackSelector}, with a tab for each renderer
     * that has tracks of a supported type.
     *
     * @param trackSelector      A {@link DefaultTrackSelector} which defines tracks for the dialog.
     * @param onDismissListener  A {@link DialogInterface.OnDismissListener} to call when dismissed.
     * @return An instance of {@link TrackSelectionDialog}.
     */
    public static TrackSelectionDialog newInstance(DefaultTrackSelector trackSelector, DialogInterface.OnDismissListener onDismissListener) {
        e_2.a mappedTrackInfo = trackSelector.c;
        d.c.a.a.e1.e_2.a(mappedTrackInfo);
        TrackSelectionDialog trackSelectionDialog = new TrackSelectionDialog();
        // This snapshot is read once. The OK listener builds on it, not on whatever parameters the
        // selector holds when OK is pressed.
        DefaultTrackSelector.Parameters parameters = trackSelector.e.get();
        DialogInterface.OnClickListener trackSelectionListener = (dialog, which) -> {
            DefaultTrackSelector.c_2 parametersBuilder = new DefaultTrackSelector.c_2(parameters);
            // Every renderer is visited, including those without a tab. For those the fragment is
            // null, so existing overrides are dropped, the disabled flag is cleared and nothing is
            // added back.
            for (int i = 0; i < mappedTrackInfo.a; i++) {
                // Drop the overrides stored for this renderer.
                Map<TrackGroupArray, DefaultTrackSelector.SelectionOverride> rendererOverrides = parametersBuilder.z.get(i);
                if (rendererOverrides != null && !rendererOverrides.isEmpty()) {
                    parametersBuilder.z.remove(i);
                }
                TrackSelectionFragment trackSelectionFragment = trackSelectionDialog.tabFragments.get(i);
                // Mark the renderer as disabled only when its tab says so.
                boolean disabled = trackSelectionFragment != null && trackSelectionFragment.isDisabled;
                // The flag is only written when it differs. Disabled stores true, while enabled
                // removes the entry instead of storing false.
                if (parametersBuilder.A.get(i) != disabled) {
                    if (disabled) {
                        parametersBuilder.A.put(i, true);
                    } else {
                        parametersBuilder.A.delete(i);
                    }
                }
                // Overrides were cleared above, so this re-adds at most the tab's first override.
                swapOverrides(parametersBuilder, trackSelectionFragment == null ? Collections.emptyList() : trackSelectionFragment.getOverrides(), mappedTrackInfo, i);
            }
            trackSelector.a(parametersBuilder.a());
        };
        trackSelectionDialog.titleRes = R.string.track_selection_title;
        trackSelectionDialog.positiveListener = trackSelectionListener;
        trackSelectionDialog.dismissListener = onDismissListener;
        // Renderers with no track groups or an unsupported type get no tab, so tab keys can skip
        // indices.
        for (int i = 0; i < mappedTrackInfo.a; ++i)
            if (mappedTrackInfo.c[i].b != 0 && isSupportedTrackType(mappedTrackInfo.b[i])) {
                int rendererType = mappedTrackInfo.b[i];
                TrackGroupArray trackGroups = mappedTrackInfo.c[i];
                TrackSelectionFragment trackSelectionFragment = new TrackSelectionFragment();
                boolean isDisabled = parameters.a(i);
                DefaultTrackSelector.SelectionOverride override = parameters.a(i, trackGroups);
                // Adaptive selections are allowed and multiple overrides are not. At most one
                // existing override is passed in.
                trackSelectionFragment.init(mappedTrackInfo, i, isDisabled, override == null ? Collections.emptyList() : Collections.singletonList(override), true, false);
                trackSelectionDialog.tabFragments.put(i, trackSelectionFragment);
                trackSelectionDialog.tabTypes.add(rendererType);
            }
        return trackSelectionDialog;
    }

    // Renderer track types that get a tab in the dialog.
    private static boolean isSupportedTrackType(int trackType) {
        switch (trackType) {
            case 1:
            case 2:
            case 3:
                return true;
            default:
                return false;
        }
    }

    /**
     * Stores only the first override, under this renderer's track groups. An empty list leaves the
     * builder unchanged. The renderer's map is created on demand.
     */
    private static void swapOverrides(DefaultTrackSelector.c_2 builder, List<DefaultTrackSelector.SelectionOverride> trackSelectionOverrides, e_2.a mappedTrackInfo, int rendererIndex) {
        if (trackSelectionOverrides.isEmpty())
            return;
        TrackGroupArray trackGroups = mappedTrackInfo.c[rendererIndex];
        DefaultTrackSelector.SelectionOverride override = trackSelectionOverrides.get(0);
        Map<TrackGroupArray, DefaultTrackSelector.SelectionOverride> overrides = builder.z.get(rendererIndex);
        if (overrides == null) {
            overrides = new HashMap<>();
            builder.z.put(rendererIndex, overrides);
        }
        if (!overrides.containsKey(trackGroups) || !a0.a(overrides.get(trackGroups), override))
            overrides.put(trackGroups, override);
    }

    /**
     * The page count equals the number of tabs, so the pager stays in step with tabFragments.
     */
    public final class TrackPagerAdapter extends c.l.a.o {

        public TrackPagerAdapter(i fm) {
            super(fm);
        }

        @Override
        public int a() {
            return tabFragments.size();
        }

    }

    /** Fragment to show a track selection in tab of the track selection dialog. */
    public static final class TrackSelectionFragment extends Fragment implements TrackSelectionView.c_2 {

        public List<DefaultTrackSelector.SelectionOverride> overrides;
        public boolean isDisabled;

        public int rendererIndex;
        public e_2.a mappedTrackInfo;
        public boolean allowAdaptiveSelections;
        public boolean allowMultipleOverrides;

        public TrackSelectionFragment() {
            c(true);
        }

        /**
         * Returns the list given to init as is. When it comes from newInstance it is immutable.
         */
        public List<DefaultTrackSelector.SelectionOverride> getOverrides() {
            return overrides;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.exo_track_selection_dialog, container, false);
            TrackSelectionView selectionView = rootView.findViewById(R.id.exo_track_selection_view);
            selectionView.setShowDisableOption(true);
            selectionView.setAllowMultipleOverrides(allowMultipleOverrides);
            selectionView.setAllowAdaptiveSelections(allowAdaptiveSelections);
            selectionView.l_2 = mappedTrackInfo;
            selectionView.m = rendererIndex;
            selectionView.o = isDisabled;
            selectionView.p = this;
            // Only the first override is kept unless the view allows several.
            int overrideCount = selectionView.i ? overrides.size() : Math.min(overrides.size(), 1);
            for (int i = 0; i < overrideCount; i++) {
                DefaultTrackSelector.SelectionOverride override = overrides.get(i);
                selectionView.g.put(override.b, override);
            }
            selectionView.b();
            return rootView;
        }

        /**
         * Must run before the view is created: onCreateView reads every field set here and needs
         * overrides to be non-null.
         */
        private void init(e_2.a mappedTrackInfo, int rendererIndex, boolean isDisabled, List<DefaultTrackSelector.SelectionOverride> overrides, boolean allowAdaptiveSelections, boolean allowMultipleOverrides) {
            this.mappedTrackInfo = mappedTrackInfo;
            this.rendererIndex = rendererIndex;
            this.isDisabled = isDisabled;
            this.overrides = overrides;
            this.allowAdaptiveSelections = allowAdaptiveSelections;
            this.allowMultipleOverrides = allowMultipleOverrides;
        }

    }

}
