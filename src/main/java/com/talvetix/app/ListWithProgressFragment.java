package com.talvetix.app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.radio.station.WAVA.FM.R;

/**
 * A ListFragment with its own layout, which holds the ListView (android.R.id.list) and the empty text (R.id.empty)
 * in R.id.list_container, beside R.id.list_progress_container, shown instead of the list while it loads.
 */
public class ListWithProgressFragment extends ListFragment {

    public final int _layoutId;
    public ListView mList;
    public TextView _emptyText;
    public View _listContainer;
    public View _progressContainer;
    public boolean mListShown;
    /** The fragment holding this one, if any: it starts activities for a result on this one's behalf. */
    public Fragment mParentFragment;

    public ListWithProgressFragment(int layoutId) {
        _layoutId = layoutId;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mParentFragment = getParentFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(_layoutId, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ensureList();
    }

    @Override
    public void onDestroyView() {
        mList = null;
        _emptyText = null;
        _listContainer = null;
        _progressContainer = null;
        mListShown = false;
        super.onDestroyView();
    }

    /** Finds the list's views once the view is made; the list starts shown. Without a view (none made) nothing. */
    public void ensureList() {
        View root = getView();
        if (mList != null || root == null) {
            return;
        }
        mList = root.findViewById(android.R.id.list);
        _emptyText = root.findViewById(R.id.empty);
        _listContainer = root.findViewById(R.id.list_container);
        _progressContainer = root.findViewById(R.id.list_progress_container);
        mList.setEmptyView(_emptyText);
        _progressContainer.setVisibility(View.GONE);
        _listContainer.setVisibility(View.VISIBLE);
        mListShown = true;
    }

    /** Shows the list (shown) or the progress, with a fade when animate. */
    public void setListShown(boolean shown, boolean animate) {
        ensureList();
        if (mList == null || mListShown == shown) {
            return;
        }
        mListShown = shown;
        View in = shown ? _listContainer : _progressContainer;
        View out = shown ? _progressContainer : _listContainer;
        if (animate) {
            out.startAnimation(AnimationUtils.loadAnimation(requireContext(), android.R.anim.fade_out));
            in.startAnimation(AnimationUtils.loadAnimation(requireContext(), android.R.anim.fade_in));
        } else {
            out.clearAnimation();
            in.clearAnimation();
        }
        out.setVisibility(View.GONE);
        in.setVisibility(View.VISIBLE);
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        onListItemClick(position);
    }

    /** A tap on the list's item at position. */
    public void onListItemClick(int position) {
    }
}
