/*
 * Builds a tabbed dialog for choosing ExoPlayer audio, video and text tracks. newInstance reads
 * the selector's mapped track info and parameters, creates one TrackSelectionFragment for each
 * renderer that has tracks of a supported type, and stores a positive listener. On OK, that
 * listener rebuilds the parameters from every renderer's tab state and pushes them back into the
 * selector. The view pairs a ViewPager with a TabLayout over tabFragments, and each fragment
 * records user edits from its TrackSelectionView, so nothing reaches the selector until OK is
 * pressed.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.TrackSelectionView;
import com.google.android.material.tabs.TabLayout;
import com.lorsano.R;

import com.google.android.exoplayer2.util.Assertions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TrackSelectionDialog extends DialogFragment {

    /**
     * Tab fragments keyed by renderer index, with no entry for renderers that have no tab.
     * SparseArray keeps the keys ascending, so valueAt(position) walks the tabs in renderer order.
     */
    public final SparseArray<TrackSelectionFragment> tabFragments;
    /**
     * Track type of each tab, in the same order as the values of tabFragments, used only for page
     * titles.
     */
    public final ArrayList<Integer> tabTypes;

    /**
     * These three are set by newInstance and are used without null checks by onCreateDialog, the
     * OK button and onDismiss, so they must be set before the dialog is shown.
     */
    public int titleRes;
    public DialogInterface.OnClickListener positiveListener;
    public DialogInterface.OnDismissListener dismissListener;

    public TrackSelectionDialog() {
        tabFragments = new SparseArray<>();
        tabTypes = new ArrayList<>();
        // Retaining the instance keeps these fields, which are not saved to a Bundle, across
        // configuration changes such as rotation.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialogView = inflater.inflate(R.layout.track_selection_dialog, container, false);
        TabLayout tabLayout = dialogView.findViewById(R.id.track_selection_dialog_tab_layout);
        ViewPager viewPager = dialogView.findViewById(R.id.track_selection_dialog_view_pager);
        Button cancelButton = dialogView.findViewById(R.id.track_selection_dialog_cancel_button);
        Button okButton = dialogView.findViewById(R.id.track_selection_dialog_ok_button);
        // The child fragment manager is used because the pages are fragments nested inside this
        // dialog fragment.
        viewPager.setAdapter(new TrackPagerAdapter(getChildFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);
        // With one tab or none, the tab strip is hidden and the single page shows alone.
        tabLayout.setVisibility(tabFragments.size() > 1 ? View.VISIBLE : View.GONE);
        cancelButton.setOnClickListener((v) -> dismiss());
        // OK applies the tab states through positiveListener and then dismisses; cancel only
        // dismisses, so edits made in the tabs are dropped.
        okButton.setOnClickListener((v) -> {
            positiveListener.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
            dismiss();
        });
        return dialogView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Supplies the styled dialog shell and title; the content comes from onCreateView.
        AppCompatDialog dialog = new AppCompatDialog(getActivity(), R.style.MyAlertDialogStyle);
        dialog.setTitle(titleRes);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // The superclass runs first, then the caller's listener hears about every dismissal,
        // whether it came from OK, cancel or another route.
        super.onDismiss(dialogInterface);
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
        // Mapped track info is present only once the selector has mapped tracks for the current
        // media, and checkNotNull rejects the null case, so call this only after tracks are known.
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        Assertions.checkNotNull(mappedTrackInfo);
        TrackSelectionDialog trackSelectionDialog = new TrackSelectionDialog();
        // This snapshot is the base that the OK listener builds on, so the values applied are
        // taken from the parameters as they were when the dialog was created.
        DefaultTrackSelector.Parameters parameters = trackSelector.getParameters();
        // Runs on OK for every renderer, including those without a tab: it clears the renderer's
        // overrides, syncs its disabled flag with the tab, and reapplies the tab's first override.
        DialogInterface.OnClickListener trackSelectionListener = (dialog, which) -> {
            DefaultTrackSelector.ParametersBuilder parametersBuilder = parameters.buildUpon();
            for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
                // Drop the overrides stored for this renderer.
                parametersBuilder.clearSelectionOverrides(i);
                TrackSelectionFragment trackSelectionFragment = trackSelectionDialog.tabFragments.get(i);
                // Mark the renderer as disabled only when its tab says so.
                boolean disabled = trackSelectionFragment != null && trackSelectionFragment.isDisabled;
                // For example, a renderer that was disabled but has no tab gets disabled = false
                // and is enabled again, while a tab switched off gets true and is disabled; an
                // unchanged flag is left alone.
                if (parameters.getRendererDisabled(i) != disabled) {
                    parametersBuilder.setRendererDisabled(i, disabled);
                }
                // Renderers without a tab get an empty list, so they keep no override after the
                // clear above and their tracks are left to the selector.
                swapOverrides(parametersBuilder, trackSelectionFragment == null ? Collections.emptyList() : trackSelectionFragment.getOverrides(), mappedTrackInfo, i);
            }
            // Every renderer's change goes to the selector together in one setParameters call.
            trackSelector.setParameters(parametersBuilder.build());
        };
        trackSelectionDialog.titleRes = R.string.track_selection_title;
        trackSelectionDialog.positiveListener = trackSelectionListener;
        trackSelectionDialog.dismissListener = onDismissListener;
        // A renderer gets a tab only if it has at least one track group and is audio, video or
        // text. For example, renderers 0 (video) and 1 (audio) with groups plus 2 (text) with none
        // give two tabs, keyed 0 and 1.
        for (int i = 0; i < mappedTrackInfo.getRendererCount(); ++i)
            if (mappedTrackInfo.getTrackGroups(i).length != 0 && isSupportedTrackType(mappedTrackInfo.getRendererType(i))) {
                int rendererType = mappedTrackInfo.getRendererType(i);
                TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(i);
                TrackSelectionFragment trackSelectionFragment = new TrackSelectionFragment();
                boolean isDisabled = parameters.getRendererDisabled(i);
                // An override is found only for this renderer's current track groups; when none is
                // found the tab starts with no override.
                DefaultTrackSelector.SelectionOverride override = parameters.getSelectionOverride(i, trackGroups);
                // Adaptive selections are allowed and multiple overrides are not, so each tab
                // yields at most one override.
                trackSelectionFragment.init(mappedTrackInfo, i, isDisabled, override == null ? Collections.emptyList() : Collections.singletonList(override), true, false);
                // Both collections grow together here, in ascending renderer order, which keeps
                // tabFragments.valueAt(n) and tabTypes.get(n) describing the same tab.
                trackSelectionDialog.tabFragments.put(i, trackSelectionFragment);
                trackSelectionDialog.tabTypes.add(rendererType);
            }
        return trackSelectionDialog;
    }

    // Renderer track types that get a tab in the dialog.
    private static boolean isSupportedTrackType(int trackType) {
        switch (trackType) {
            case C.TRACK_TYPE_AUDIO:
            case C.TRACK_TYPE_VIDEO:
            case C.TRACK_TYPE_TEXT:
                return true;
            default:
                return false;
        }
    }

    private static void swapOverrides(DefaultTrackSelector.ParametersBuilder builder, List<DefaultTrackSelector.SelectionOverride> trackSelectionOverrides, MappingTrackSelector.MappedTrackInfo mappedTrackInfo, int rendererIndex) {
        // An empty list means no override was chosen or the renderer has no tab, so the cleared
        // state stands.
        if (trackSelectionOverrides.isEmpty())
            return;
        TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
        // Only the first entry is used; with multiple overrides off the list holds at most one.
        DefaultTrackSelector.SelectionOverride override = trackSelectionOverrides.get(0);
        // the builder stores it only when it differs from the one it holds
        builder.setSelectionOverride(rendererIndex, trackGroups, override);
    }

    /**
     * Pages over the tab fragments in SparseArray order; as an inner class it reads the dialog's
     * tabFragments and tabTypes directly.
     */
    public final class TrackPagerAdapter extends FragmentPagerAdapter {

        public TrackPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabFragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            // valueAt takes a tab position, not a renderer index. For example, with tabs for
            // renderers 0 and 2, position 1 returns renderer 2's fragment.
            return tabFragments.valueAt(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Any type other than audio or video is titled as text, since text is the only other
            // type that gets a tab.
            switch (tabTypes.get(position)) {
                case C.TRACK_TYPE_AUDIO:
                    return "Audio";
                case C.TRACK_TYPE_VIDEO:
                    return "Video";
                default:
                    return "Texto";
            }
        }

    }

    /** Fragment to show a track selection in tab of the track selection dialog. */
    public static final class TrackSelectionFragment extends Fragment implements TrackSelectionView.TrackSelectionListener {

        /**
         * The tab's current selection: it starts from init, is replaced by
         * onTrackSelectionChanged, and is read by the OK listener through getOverrides.
         */
        public List<DefaultTrackSelector.SelectionOverride> overrides;
        public boolean isDisabled;

        /**
         * The remaining fields are set by init and passed to TrackSelectionView in onCreateView.
         */
        public int rendererIndex;
        public MappingTrackSelector.MappedTrackInfo mappedTrackInfo;
        public boolean allowAdaptiveSelections;
        public boolean allowMultipleOverrides;

        public TrackSelectionFragment() {
            // Retained like the dialog so that state set by init, which is not saved to a Bundle,
            // survives configuration changes.
            setRetainInstance(true);
        }

        /** Keeps the view's choice, which OK applies. */
        @Override
        public void onTrackSelectionChanged(boolean isDisabled, List<DefaultTrackSelector.SelectionOverride> overrides) {
            this.isDisabled = isDisabled;
            this.overrides = overrides;
        }

        public List<DefaultTrackSelector.SelectionOverride> getOverrides() {
            return overrides;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.exo_track_selection_dialog, container, false);
            TrackSelectionView selectionView = rootView.findViewById(R.id.exo_track_selection_view);
            // The disable option lets the user switch off the whole renderer, which comes back as
            // isDisabled.
            selectionView.setShowDisableOption(true);
            selectionView.setAllowMultipleOverrides(allowMultipleOverrides);
            selectionView.setAllowAdaptiveSelections(allowAdaptiveSelections);
            // Only the first override is kept unless the view allows several.
            selectionView.init(mappedTrackInfo, rendererIndex, isDisabled, overrides, null, this);
            return rootView;
        }

        /**
         * Called only from newInstance, before the fragment is attached, and it must run before
         * onCreateView because the view reads these fields.
         */
        private void init(MappingTrackSelector.MappedTrackInfo mappedTrackInfo, int rendererIndex, boolean isDisabled, List<DefaultTrackSelector.SelectionOverride> overrides, boolean allowAdaptiveSelections, boolean allowMultipleOverrides) {
            this.mappedTrackInfo = mappedTrackInfo;
            this.rendererIndex = rendererIndex;
            this.isDisabled = isDisabled;
            this.overrides = overrides;
            this.allowAdaptiveSelections = allowAdaptiveSelections;
            this.allowMultipleOverrides = allowMultipleOverrides;
        }

    }

}
