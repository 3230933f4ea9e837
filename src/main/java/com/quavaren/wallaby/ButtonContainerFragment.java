/*
 * Shows a container feature's child features as a scrolling list, a grid of tiles, or both, with
 * toggle buttons that flip between the two views using four animators. onAttach reads the feature
 * and its contents from the arguments, takes helpers from the host activity's interfaces and works
 * out sizes in pixels. onCreateView builds both views, with FeatureListAdapter backing the list
 * and ButtonGridAdapter backing the grid, and picks the starting view through toggleViews. Taps
 * from either view end in onItemClick(Feature), which logs the event and then either lets the
 * feature act on the activity or asks the host to show its content fragment. Animation end
 * callbacks post their view changes to a main-thread handler, and onDestroyView cancels the
 * animators, drops pending posts and releases the view references.
 */
package com.quavaren.wallaby;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.feature.ButtonContainer;
import com.quavaren.wallaby.feature.EmptyFeature;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.radio.station.WAVA.FM.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shows the contents of a button container feature as either a list or a grid of buttons.
 */
public class ButtonContainerFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Argument keys read in onAttach: the feature is a ButtonContainer parcelable, the contents
     * are a parcelable list of its child features, and the scroller flag is a boolean.
     */
    private static final String FEATURE = "com.quavaren.wallaby.FEATURE";
    private static final String CONTENTS = "com.quavaren.wallaby.CONTENTS";
    private static final String IN_SCROLLER = "com.quavaren.wallaby.IN_SCROLLER";

    /**
     * Tile size in pixels. It is computed in onCreateView before the grid adapter exists and is
     * applied to each grid cell when its holder is created.
     */
    public int tileHeight;
    public int tileWidth;

    /**
     * Bound to the main looper, so runnables posted from animation end callbacks run on the UI
     * thread, where views may be changed.
     */
    public final Handler _handler = new Handler(Looper.getMainLooper());
    public ImageLoader _imageLoader;
    public FeatureSupportInterface _featureSupport;
    public EventTrackerInterface _eventTracker;
    public ButtonContainer _feature;
    public List<Feature> _contents;
    public View _titleContainer;
    public TextView _title;
    public ImageButton _listButton;
    public ImageButton _tileButton;
    public ListView _listView;
    public RecyclerView _gridView;
    /**
     * Pixel values set in onAttach. imagePadding and horizontalPadding stay 0 unless the feature
     * asks for padded images, and at 0 every padding branch that tests imagePadding > 0 is
     * skipped.
     */
    public int _textMargin;
    public int _rowHeight;
    public int imagePadding;
    public int horizontalPadding;
    public int _gradientPadding;
    public int tileColumns;

    /**
     * Each animator has a fixed target. The left pair flips the list out and the grid in, and the
     * right pair flips the grid out and the list in.
     */
    public Animator _flipLeftIn;
    public Animator _flipLeftOut;
    public Animator _flipRightIn;
    public Animator _flipRightOut;
    /**
     * singleRow lays the grid out as one horizontal row. inScroller hides the title bar and makes
     * the grid the starting view.
     */
    public boolean singleRow;
    public boolean inScroller;

    @Override
    public final void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement all three interfaces. A failed cast is rethrown with a
        // message naming them, so attaching fails at once rather than at first use.
        try {
            _imageLoader = ((VolleyProvider) context).getImageLoader();
            _featureSupport = (FeatureSupportInterface) context;
            _eventTracker = (EventTrackerInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement FeatureSupportInterface, VolleyProvider, and EventTrackerInterface");
        }

        // Arguments are required. Contents may be absent, and then an empty list is used, so later
        // size checks and indexing need no null test.
        Bundle args = getArguments();
        if (args == null)
            throw new IllegalArgumentException("missing args");

        _feature = args.getParcelable(FEATURE);
        _contents = args.getParcelableArrayList(CONTENTS);
        if (_contents == null)
            _contents = Collections.emptyList();

        _textMargin = getResources().getDimensionPixelSize(R.dimen.feature_button_container_item_margin);
        // Converts the feature's row height from dp to pixels, rounding to the nearest pixel: at
        // density 1.5 a row height of 45 gives 67.5 + 0.5 = 68 px. A row height of 0 stays 0, and
        // later code treats 0 as no fixed row height.
        _rowHeight = (int) (getResources().getDisplayMetrics().density * _feature._rowHeight + 0.5);
        _gradientPadding = getResources().getDimensionPixelSize(R.dimen.feature_button_container_gradient_padding);
        if (_feature._imagePadded) {
            imagePadding = getResources().getDimensionPixelSize(R.dimen.feed_list_item_margin_v5);
            horizontalPadding = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        }
        int columns = _feature._tileViewNumberAcross;
        // A column count of zero or less falls back to 3 columns.
        tileColumns = columns <= 0 ? 3 : columns;
        // Bottom-nav features always use a single row, and so do features flagged for single-line
        // tiles.
        singleRow = _feature._displayType == Feature.DisplayType.BOTTOM_NAV || _feature._tileViewSingleLine;
        inScroller = args.getBoolean(IN_SCROLLER);
        Log.d("ButtonContainer", "onAttach contents " + _contents.size() + ", row height " + _rowHeight + ", columns " + tileColumns + ", singleRow " + singleRow);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_button_container, container, false);
        // Consume touches so they don't reach views underneath
        v.setOnTouchListener((touched, event) -> true);

        _titleContainer = v.findViewById(R.id.buttonContainerTitleContainer);
        _title = v.findViewById(R.id.buttonContainerTitle);
        _listButton = v.findViewById(R.id.buttonContainerListButton);
        _tileButton = v.findViewById(R.id.buttonContainerTileButton);
        _listView = v.findViewById(R.id.buttonContainerListView);
        _gridView = v.findViewById(R.id.buttonContainerGridView);

        FeatureColors colors = _feature._colors;
        v.setBackgroundColor(colors._background);

        // The toggle buttons are shown only when both the list and the tile view are configured;
        // otherwise they are hidden and the user cannot switch views.
        if (_feature._listViewSettings != null && _feature._tileViewSettings != null) {
            _listButton.setImageTintList(colors._buttonBackground);
            _tileButton.setImageTintList(colors._buttonBackground);
        } else {
            _listButton.setVisibility(View.GONE);
            _tileButton.setVisibility(View.GONE);
        }

        // Without a title, the title bar stays visible only when it still has to hold the toggle
        // buttons.
        if (_feature._showTitle) {
            _titleContainer.setBackgroundColor(colors._titleBackground);
            _title.setTextColor(colors._titleText);
            _title.setText(_feature._name);
            _title.setGravity(Gravity.BOTTOM | (_feature._titleAlignStart ? Gravity.START : Gravity.CENTER_HORIZONTAL));
        } else if (_listButton.getVisibility() == View.GONE) {
            _titleContainer.setVisibility(View.GONE);
        }

        // Do not show title for bottom nav or extra contents with single row or in scroller
        if (_feature._displayType == Feature.DisplayType.BOTTOM_NAV
                || (singleRow && _contents.size() > tileColumns) || inScroller) {
            Log.d("ButtonContainer", "onCreateView is bottom nav or extra contents with single row or in scroller");
            // This check runs after the title setup above, so it hides the bar even when a title
            // or toggles were configured. For example, a single row of 5 items in 3 columns hides
            // it.
            _titleContainer.setVisibility(View.GONE);
        }

        Resources resources = getResources();
        // The list adapter is filled from _contents in the same order, which lets
        // onItemClick(AdapterView...) use the list position directly as an index into _contents.
        if (_feature._listViewSettings != null) {
            Log.d("ButtonContainer", "hasListView");
            FeatureListAdapter adapter = new FeatureListAdapter();
            adapter.clear();
            List<Feature> items = _contents;
            if (items != null)
                adapter.addAll(items);
            _listView.setOnItemClickListener(this);
            _listView.setAdapter(adapter);

            ButtonContainer.ListViewSettings settings = _feature._listViewSettings;
            // Centered images get no divider. Otherwise a divider is drawn in the foreground
            // colour and shaped by FeatureColors for no image, a left image or a right image; any
            // position other than left counts as right.
            if (settings.hasImage && settings.imagePosition == ButtonContainer.Position.CENTER) {
                _listView.setDividerHeight(0);
            } else {
                FeatureColors.ImagePosition imagePosition = !settings.hasImage ? FeatureColors.ImagePosition.NONE :
                        settings.imagePosition == ButtonContainer.Position.LEFT ? FeatureColors.ImagePosition.LEFT : FeatureColors.ImagePosition.RIGHT;
                Drawable div = FeatureColors.createDividerDrawable(resources, colors._foreground, imagePosition);
                _listView.setDivider(div);
                _listView.setDividerHeight(resources.getDimensionPixelSize(R.dimen.list_divider_height));
            }
        }

        // The animators are built even when only one view is configured. toggleViews starts them
        // only when asked to animate, which happens only through the toggle buttons.
        _flipLeftIn = AnimatorInflater.loadAnimator(getActivity(), R.animator.flip_left_in);
        _flipLeftIn.setTarget(_gridView);
        _flipLeftIn.addListener(new FlipLeftInListener());

        _flipLeftOut = AnimatorInflater.loadAnimator(getActivity(), R.animator.flip_left_out);
        _flipLeftOut.setTarget(_listView);
        _flipLeftOut.addListener(new FlipLeftOutListener());

        _flipRightIn = AnimatorInflater.loadAnimator(getActivity(), R.animator.flip_right_in);
        _flipRightIn.setTarget(_listView);
        _flipRightIn.addListener(new FlipRightInListener());

        _flipRightOut = AnimatorInflater.loadAnimator(getActivity(), R.animator.flip_right_out);
        _flipRightOut.setTarget(_gridView);
        _flipRightOut.addListener(new FlipRightOutListener());

        // Tile width splits the container width evenly: 1080 px over 3 columns gives 360 px per
        // tile. If the container has not been laid out yet, its width is 0, so tileWidth is 0 and
        // the grid cells fall back to wrap_content width.
        tileWidth = container.getWidth() / tileColumns;
        // Height is chosen in this order: square tiles copy the width, then a positive row height
        // is used, then a text-size or image-size dimension depending on whether tiles show
        // images. For example, square tiles 360 px wide are also 360 px tall.
        tileHeight = _feature._tileViewSquare ? tileWidth :
                _rowHeight > 0 ? _rowHeight :
                        _feature._tileViewSettings != null && !_feature._tileViewSettings.hasImage ?
                                resources.getDimensionPixelSize(R.dimen.feature_button_container_text_size) :
                                resources.getDimensionPixelSize(R.dimen.feature_button_container_image_size);
        Log.d("ButtonContainer", "tile width = " + tileWidth + ", tile height = " + tileHeight
                + ", imagePadding = " + imagePadding + ", container width = " + container.getWidth()
                + ", columns = " + tileColumns);

        if (_feature._tileViewSettings != null) {
            Log.d("ButtonContainer", "hasTileView");
            RecyclerView.LayoutManager mLayoutManager;
            // A horizontal GridLayoutManager with a span of 1 puts every tile in one row that
            // scrolls sideways. Otherwise tiles wrap vertically into tileColumns columns.
            if (singleRow) {
                mLayoutManager = new GridLayoutManager(getContext(), 1, GridLayoutManager.HORIZONTAL, false);
            } else {
                mLayoutManager = new GridLayoutManager(getContext(), tileColumns);
            }
            _gridView.setLayoutManager(mLayoutManager);
            _gridView.setHasFixedSize(true);
            RecyclerView.Adapter adapter;
            // A bottom nav shows only as many buttons as there are columns: with 5 items and 4
            // columns, only the first 4 appear.
            if (_feature._displayType == Feature.DisplayType.BOTTOM_NAV && _contents.size() > tileColumns) {
                adapter = new ButtonGridAdapter(_contents.subList(0, tileColumns));
            } else
                adapter = new ButtonGridAdapter(_contents);
            _gridView.setAdapter(adapter);
        }

        // Starts without animation. The list is chosen only when the fragment is not in a scroller
        // and the feature defaults to the list; in every other case the grid is shown.
        toggleViews(!inScroller && _feature._isListViewDefault, false);

        _listButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleViews(true, true);
            }
        });
        _tileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleViews(false, true);
            }
        });

        return v;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Cancelling first means that any end callback fired by a cancel posts its runnable before
        // the handler queue is cleared below. As a result, no queued handler runs against the view
        // fields that are nulled afterwards.
        _flipLeftIn.cancel();
        _flipLeftOut.cancel();
        _flipRightIn.cancel();
        _flipRightOut.cancel();
        _handler.removeCallbacksAndMessages(null);
        // The views are released so the fragment does not keep the destroyed hierarchy.
        // toggleViews and the flip handlers depend on these fields, so they must not run after
        // this point.
        _titleContainer = null;
        _title = null;
        _listButton = null;
        _tileButton = null;
        _listView = null;
        _gridView = null;
    }

    /**
     * Marks the matching toggle button as selected, then either swaps visibility at once or starts
     * an out/in animator pair. When animating, visibility and mirroring change later, in the flip
     * handlers, as each animator ends.
     */
    public final void toggleViews(boolean isListView, boolean animate) {
        if (isListView) {
            _listButton.setSelected(true);
            _tileButton.setSelected(false);
            if (animate && _flipRightOut != null) {
                _flipRightOut.start();
                _flipRightIn.start();
            } else {
                _listView.setVisibility(View.VISIBLE);
                _gridView.setVisibility(View.INVISIBLE);
            }
        } else {
            _listButton.setSelected(false);
            _tileButton.setSelected(true);

            if (animate && _flipRightOut != null) {
                _flipLeftOut.start();
                _flipLeftIn.start();
            } else {
                _listView.setVisibility(View.INVISIBLE);
                _gridView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Runs after the grid has flipped in: it restores the grid's normal horizontal scale and
     * detaches the animator from the grid.
     */
    private void handleFlipLeftIn() {
        _gridView.setScaleX(1);
        _flipLeftIn.setTarget(null);
    }

    /**
     * Runs after the list has flipped out: it unmirrors the list, mirrors the grid with scaleX -1
     * and makes the grid the visible view.
     */
    private void handleFlipLeftOut() {
        _listView.setScaleX(1);
        _gridView.setScaleX(-1);
        _flipLeftOut.setTarget(null);

        _gridView.setVisibility(View.VISIBLE);
        _listView.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs after the list has flipped in: it restores the list's normal horizontal scale and
     * detaches the animator from the list.
     */
    private void handleFlipRightIn() {
        _listView.setScaleX(1);
        _flipRightIn.setTarget(null);
    }

    /**
     * Runs after the grid has flipped out: it unmirrors the grid, mirrors the list with scaleX -1
     * and makes the list the visible view.
     */
    private void handleFlipRightOut() {
        _gridView.setScaleX(1);
        _listView.setScaleX(-1);
        _flipRightOut.setTarget(null);

        _gridView.setVisibility(View.INVISIBLE);
        _listView.setVisibility(View.VISIBLE);
    }

    /**
     * List positions map one-to-one onto _contents, because the list adapter was filled from that
     * list in order.
     */
    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onItemClick(_contents.get(position));
    }

    /**
     * Every tap is logged by feature name first. External features and empty features handle their
     * own selection against the activity. Any other feature supplies a content fragment, which the
     * host shows using this fragment and the feature's detail display type.
     */
    public final void onItemClick(Feature feature) {
        _eventTracker.logEvent(EventTrackerInterface.EventType.BUTTON_CLICK, feature._name);

        Feature.DetailDisplayType displayType = feature._detailDisplayType;
        if (displayType == Feature.DetailDisplayType.EXTERNAL || feature instanceof EmptyFeature) {
            feature.onSelected(getActivity(), _featureSupport);
        } else {
            _featureSupport.showFeatureContentFragment(this, displayType, feature.fragmentForContainer(_featureSupport, false));
        }
    }

    /**
     * The four listeners differ only in which handler they post. Posting moves the view changes to
     * a later pass of the main loop instead of running them inside the animator's end callback.
     */
    private class FlipLeftInListener extends AnimatorListenerAdapter {

        @Override
        public void onAnimationEnd(Animator animation) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    handleFlipLeftIn();
                }
            });
        }
    }

    private class FlipLeftOutListener extends AnimatorListenerAdapter {
        @Override
        public void onAnimationEnd(Animator animation) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    handleFlipLeftOut();
                }
            });
        }
    }

    private class FlipRightInListener extends AnimatorListenerAdapter {

        @Override
        public void onAnimationEnd(Animator animation) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    handleFlipRightIn();
                }
            });
        }
    }

    private class FlipRightOutListener extends AnimatorListenerAdapter {
        @Override
        public void onAnimationEnd(Animator animation) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    handleFlipRightOut();
                }
            });
        }
    }

    /**
     * Copies the items it is given, so later changes to that list, or to the list behind a subList
     * view, do not change the grid. Tile settings are read from the feature, and onCreateView
     * builds this adapter only when those settings exist.
     */
    public class ButtonGridAdapter extends RecyclerView.Adapter implements GridItemClickListener {

        public final List<Feature> items;
        public final ButtonContainer.TileViewSettings settings;

        public ButtonGridAdapter(List<Feature> items) {
            this.items = (items != null ? new ArrayList<>(items) : Collections.emptyList());
            settings = _feature._tileViewSettings;
        }

        @Override
        public final void onGridItemClick(int position) {
            onItemClick(items.get(position));
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.button_grid_item, parent, false);
            ButtonContainer feature = _feature;

            GridHolder2 holder = new GridHolder2(v);
            NetworkImageView image = holder.image = v.findViewById(R.id.buttonItemImage);
            TextView text = holder.text = v.findViewById(R.id.buttonItemText);
            TextView gridText = holder.gridText = v.findViewById(R.id.buttonGridItemText);

            v.setOnClickListener(new GridHolderClickListener(holder, this));

            // Sizes each cell to the tile dimensions. When tileWidth is 0, the cell keeps the
            // layout's own width, or wrap_content when it had no params; the height is always set
            // to tileHeight.
            ViewGroup.LayoutParams params = v.getLayoutParams();
            if (params == null) {
                Log.d("ButtonContainer", "holder set width null layout params: " + tileWidth + " x " + tileHeight);
                v.setLayoutParams(new ViewGroup.LayoutParams(tileWidth > 0 ? tileWidth : ViewGroup.LayoutParams.WRAP_CONTENT, tileHeight));
            } else {
                Log.d("ButtonContainer", "holder set width had layout params: " + tileWidth + " x " + tileHeight);
                if (tileWidth > 0)
                    params.width = tileWidth;
                params.height = tileHeight;
                v.setLayoutParams(params);
            }

            FeatureColors colors = feature._colors;
            @ColorInt final int textColor = colors._foreground;
            gridText.setTextColor(textColor);

            ViewGroup.MarginLayoutParams imageParams = (ViewGroup.MarginLayoutParams) image.getLayoutParams();
            // Centered text is centered horizontally, and any other position except left is
            // aligned to the end. Left-positioned text keeps the gravity from the layout.
            int gravity = Gravity.CENTER_VERTICAL | (feature._tileViewSettings.textPosition == ButtonContainer.Position.CENTER ?
                    Gravity.CENTER_HORIZONTAL : Gravity.END);
            ButtonContainer.TileViewSettings settings = feature._tileViewSettings;
            if (settings.hasImage) {
                // Clear all image margins
                imageParams.setMargins(0, 0 , 0, 0);
                imageParams.setMarginEnd(0);
                imageParams.setMarginStart(0);

                boolean hasText = settings.hasText;
                // With text below the image, the image gets half the top padding and none at the
                // bottom, so a padding of 16 gives 16, 8, 16, 0. Without text, it gets 16 on every
                // side.
                if (imagePadding > 0) {
                    if (hasText) {
                        image.setPadding(imagePadding, imagePadding / 2, imagePadding, 0);
                    } else {
                        image.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
                    }
                }
                if (!hasText) {
                    text.setVisibility(View.GONE);
                    gridText.setGravity(Gravity.CENTER);
                } else {
                    // Image and text
                    text.setTextColor(textColor);
                    if (settings.textPosition != ButtonContainer.Position.LEFT)
                        text.setGravity(gravity);
                }

                //noinspection ConstantConditions
                image.setScaleType(settings.isScaleFill ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
            } else {
                text.setVisibility(View.GONE);
                // Bottom-nav tiles are text-only buttons in a bold font that auto-sizes to fit.
                // Other text-only tiles show a default square drawable tinted with the foreground
                // colour.
                if (feature._displayType == Feature.DisplayType.BOTTOM_NAV) {
                    image.setImageDrawable(null);
                    Context ctx = v.getContext();
                    Typeface buttonFont = ResourcesCompat.getFont(ctx, R.font.kanit);
                    gridText.setTypeface(buttonFont, Typeface.BOLD);
                    TextViewCompat.setAutoSizeTextTypeWithDefaults(gridText, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                    imageParams.setMargins(0, 0 , 0, 0);
                } else {
                    image.setDefaultImageResId(R.drawable.square);
                    image.setColorFilter(colors._foreground, PorterDuff.Mode.MULTIPLY);
                    // Copies the top margin to the bottom, giving the image equal top and bottom
                    // margins.
                    imageParams.bottomMargin = imageParams.topMargin;
                }
                if (settings.textPosition != ButtonContainer.Position.LEFT)
                    gridText.setGravity(gravity);
            }
            // Writes the margin changes back to the image view.
            image.setLayoutParams(imageParams);
            return holder;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder input, int position) {
            GridHolder2 holder = (GridHolder2) input;
            Feature item = items.get(position);

            String text = item._name;
            boolean hasImage = settings.hasImage;
            boolean hasText = settings.hasText;
            Log.d("ButtonContainer", "onBindViewHolder " + text + ", hasImage " + hasImage + ", hasText " + hasText);

            if (!settings.hasImage) {
                holder.gridText.setText(text);
            } else {
                String url = item._image;
                if (hasText) {
                    holder.text.setText(text);
                    holder.gridText.setText(null);
                } else if (TextUtils.isEmpty(url)) {
                    holder.text.setText(null);
                    holder.gridText.setText(text);
                } else {
                    holder.text.setText(null);
                    holder.gridText.setText(null);
                }
                // An empty URL clears the image, so a recycled cell does not keep the previous
                // item's picture.
                if (TextUtils.isEmpty(url)) {
                    holder.image.setImageDrawable(null);
                } else {
                    holder.image.setImageUrl(url, _imageLoader);
                }
            }
        }

        @Override
        public final int getItemCount() {
            return items.size();
        }
    }

    /**
     * Holds the three views found once in onCreateViewHolder, so binding needs no view lookups.
     */
    public static class GridHolder2 extends RecyclerView.ViewHolder {
        public NetworkImageView image;
        public TextView text;
        public TextView gridText;

        public GridHolder2(View view) {
            super(view);
        }
    }

    /**
     * Implemented by ButtonGridAdapter, so grid cell clicks are routed back through onItemClick.
     */
    public interface GridItemClickListener {
        void onGridItemClick(int position);
    }

    /**
     * The row layout and whether images load are fixed for the whole adapter by the list settings:
     * a centered, right or left image layout, or the left layout with images off.
     */
    public class FeatureListAdapter extends ArrayAdapter<Feature> {
        public final int _layoutResourceId;
        public final LayoutInflater _inflater;
        public final boolean _loadImages;

        public FeatureListAdapter() {
            // Passes 0 as the layout id because getView always inflates its own row layout.
            // requireContext means the fragment must be attached when this runs.
            super(requireContext(), 0);
            _inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            //noinspection ConstantConditions
            ButtonContainer.ListViewSettings settings = _feature._listViewSettings;
            if (settings.hasImage) {
                _loadImages = true;
                @SuppressWarnings("ConstantConditions")
                ButtonContainer.Position position = settings.imagePosition;
                if (position == ButtonContainer.Position.CENTER) {
                    _layoutResourceId = R.layout.button_center_list_item;
                } else if (position == ButtonContainer.Position.RIGHT) {
                    _layoutResourceId = R.layout.button_right_list_item;
                } else {
                    _layoutResourceId = R.layout.button_left_list_item;
                }
            } else {
                _loadImages = false;
                _layoutResourceId = R.layout.button_left_list_item;
            }
        }

        @NonNull
        @Override
        public final View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = _inflater.inflate(_layoutResourceId, parent, false);
            }
            ListHolder holder;
            // A row without a ListHolder tag is new, so it is styled once here and then tagged.
            // Recycled rows skip straight to binding.
            if (!(view.getTag() instanceof ListHolder)) {
                holder = new ListHolder();
                holder.image = view.findViewById(R.id.buttonItemImage);
                TextView text = holder.text = view.findViewById(R.id.buttonItemText);

                ButtonContainer feature = _feature;
                FeatureColors colors = feature._colors;

                ButtonContainer.ListViewSettings settings = feature._listViewSettings;
                if (!settings.hasText) {
                    text.setVisibility(View.GONE);
                } else {
                    text.setTextColor(FeatureColors.createColorStateList(colors._buttonNormal, colors._buttonNormal, colors._buttonPressed, colors._buttonSelected));
                    if (settings.textPosition != ButtonContainer.Position.LEFT)
                        text.setGravity(Gravity.CENTER_VERTICAL | (settings.textPosition == ButtonContainer.Position.CENTER ? Gravity.CENTER_HORIZONTAL : Gravity.END));
                    else
                        text.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
                    // A fixed row height also sets the minimum height of the text, so short labels
                    // still fill the row.
                    if (_rowHeight != 0) {
                        text.setMinimumHeight(_rowHeight);
                    }
                }

                ImageView image = holder.image;
                if (_loadImages) {
                    if (imagePadding > 0) {
                        // Padding is chosen by the declaration order of the image position in
                        // ButtonContainer.Position. Each case mixes imagePadding with
                        // horizontalPadding on different sides, and any other ordinal gets no
                        // padding.
                        switch (settings.imagePosition.ordinal()) {
                            case 0:
                                image.setPaddingRelative(horizontalPadding, imagePadding, imagePadding, imagePadding);
                                break;
                            case 1:
                                image.setPaddingRelative(horizontalPadding, imagePadding, horizontalPadding, imagePadding);
                                break;
                            case 2:
                                image.setPaddingRelative(imagePadding, imagePadding, horizontalPadding, imagePadding);
                                break;
                        }
                    }

                    //noinspection ConstantConditions
                    image.setScaleType(settings.isScaleFill ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
                    // Only a text background that comes from the layout is tinted. With
                    // softenOverlay, it is first replaced by the gradient drawable and the text's
                    // top padding is raised to _gradientPadding. In both cases the background is
                    // multiplied by the feature's background colour.
                    Drawable overlay = text.getBackground();
                    if (overlay != null) {
                        if (feature._softenOverlay) {
                            text.setBackgroundResource(R.drawable.background_overlay_gradient);
                            overlay = text.getBackground();

                            text.setPadding(text.getPaddingLeft(), _gradientPadding, text.getPaddingRight(), text.getPaddingBottom());
                        }
                        overlay.setColorFilter(colors._background, PorterDuff.Mode.MULTIPLY);
                    }

                    // A fixed row height sets the image height. When the image sits in a
                    // LinearLayout it also sets the width, making the image square, for example 68
                    // by 68 px.
                    if (_rowHeight != 0) {
                        ViewGroup.LayoutParams params = image.getLayoutParams();
                        params.height = _rowHeight;
                        if (params instanceof LinearLayout.LayoutParams) {
                            //  Force square images.
                            params.width = _rowHeight;
                        }
                        image.setLayoutParams(params);
                    }
                } else {
                    image.setVisibility(View.GONE);

                    //  Add left margin for the text
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) text.getLayoutParams();
                    params.leftMargin = _textMargin;
                    text.setLayoutParams(params);
                }
                // Applied to the whole row, so a row keeps the fixed height even when its text or
                // image is smaller.
                if (_rowHeight != 0) {
                    view.setMinimumHeight(_rowHeight);
                }

                view.setTag(holder);
            } else {
                holder = (ListHolder) view.getTag();
            }

            // This part binds data only. A null item leaves the row's previous content in place.
            // When images are off, any image is cleared on every bind.
            Feature item = getItem(position);
            if (item != null) {
                if (_loadImages) {
                    holder.image.setImageUrl(item._image, _imageLoader);
                } else {
                    // Clear any leftover image
                    holder.image.setImageDrawable(null);
                }
                holder.text.setText(item._name);
            }

            return view;
        }
    }

    /**
     * Stored as the row view's tag, so a recycled row can be recognised and skip styling.
     */
    public static class ListHolder {
        public NetworkImageView image;
        public TextView text;
    }

    private static class GridHolderClickListener implements View.OnClickListener {

        final GridHolder2 holder;
        final GridItemClickListener listener;

        private GridHolderClickListener(GridHolder2 holder, GridItemClickListener listener) {
            this.holder = holder;
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            // Reads the position at click time, because a recycled holder may show a different
            // item than when this listener was attached.
            int position = holder.getAdapterPosition();
            listener.onGridItemClick(position);
        }
    }
}
