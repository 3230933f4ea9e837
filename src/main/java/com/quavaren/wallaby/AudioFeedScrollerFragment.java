/*
 * Shows the player's episodes as a horizontal RecyclerView whose cells EpisodeAdapter builds in
 * code, with previous and next buttons that page the strip. The player pushes in the episode list
 * and the playing index, and the strip rebinds only the rows whose highlight changes. A tapped
 * episode goes to the linked player's selectItem, or is simply marked when no player is linked.
 * updateButtons runs after every scroll, list change and the first layout, enabling each button
 * from the fully visible positions. The adapter is a final field that outlives each view, so
 * onDestroyView detaches it from the RecyclerView.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.FeatureColors;
import com.radio.station.WAVA.FM.R;

import java.util.ArrayList;

/**
 * The episode strip under AudioFeedActivity's full screen player: the episodes side by side, the one playing
 * marked; choosing one has the player play it. Arguments: "com.quavaren.wallaby.Colors" (the podcast's
 * FeatureColors) and "com.quavaren.wallaby.DefaultImage" (the image of episodes without one).
 * The activity links it with its player ({@link #_playerFragment}); the player reports its items and selection
 * through {@link #onItemsChanged} and {@link #onSelectedItemChanged}.
 */
public class AudioFeedScrollerFragment extends Fragment {

    public static final String TAG = "AudioFeedScrollerFragment";

    public static final String ARG_COLORS = "com.quavaren.wallaby.Colors";
    public static final String ARG_DEFAULT_IMAGE = "com.quavaren.wallaby.DefaultImage";

    /** Width of an episode in the strip, in dp */
    public static final int ITEM_WIDTH_DP = 112;

    public AudioFeedPlayerFragment _playerFragment;
    public FeatureColors _colors;
    public String _defaultImage;
    /**
     * Null when the host is not a VolleyProvider; then no episode image is requested.
     */
    public ImageLoader _imageLoader;

    /**
     * The list passed to onItemsChanged is kept as it is, and the adapter reads it directly.
     */
    public ArrayList<FeedItem> _items = new ArrayList<>(0);
    /**
     * -1 means no episode is highlighted.
     */
    public int _selectedIndex = -1;

    public RecyclerView _scroller;
    public LinearLayoutManager _layoutManager;
    public ColorableImageButton _previousButton;
    public ColorableImageButton _nextButton;
    public final EpisodeAdapter _adapter = new EpisodeAdapter();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof VolleyProvider) {
            _imageLoader = ((VolleyProvider) context).getImageLoader();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            args.setClassLoader(FeatureColors.class.getClassLoader());
            _colors = args.getParcelable(ARG_COLORS);
            _defaultImage = args.getString(ARG_DEFAULT_IMAGE);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audio_feed_scroller, container, false);
        _scroller = view.findViewById(R.id.audio_full_scroller);
        _previousButton = view.findViewById(R.id.audio_feed_scroller_previous_button);
        _nextButton = view.findViewById(R.id.audio_feed_scroller_next_button);

        _layoutManager = new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false);
        _scroller.setLayoutManager(_layoutManager);
        _scroller.setAdapter(_adapter);
        _scroller.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                updateButtons();
            }
        });

        _previousButton.setImageResource(android.R.drawable.ic_media_previous);
        _nextButton.setImageResource(android.R.drawable.ic_media_next);
        if (_colors != null) {
            _previousButton.setColors(_colors);
            _nextButton.setColors(_colors);
        }
        // Each button scrolls the strip by the episodes in view
        _previousButton.setOnClickListener(v -> {
            int first = _layoutManager.findFirstVisibleItemPosition();
            int last = _layoutManager.findLastVisibleItemPosition();
            if (first != RecyclerView.NO_POSITION) {
                _scroller.smoothScrollToPosition(Math.max(0, first - Math.max(1, last - first + 1)));
            }
        });
        _nextButton.setOnClickListener(v -> {
            int first = _layoutManager.findFirstVisibleItemPosition();
            int last = _layoutManager.findLastVisibleItemPosition();
            if (last != RecyclerView.NO_POSITION) {
                // With 0 to 2 visible out of 10 items, the target is 2 + 3 = 5; near the end it is
                // clamped to the last index.
                _scroller.smoothScrollToPosition(Math.min(_items.size() - 1, last + Math.max(1, last - first + 1)));
            }
        });

        // Brings the playing episode into view when the view is created again.
        if (_selectedIndex >= 0 && _selectedIndex < _items.size()) {
            _scroller.scrollToPosition(_selectedIndex);
        }
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Posted so it runs after the first layout, when the layout manager can report visible
        // positions.
        view.post(this::updateButtons);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (_scroller != null) {
            // Detaching lets the RecyclerView stop observing the adapter, which lives on with the
            // fragment.
            _scroller.setAdapter(null);
        }
        _scroller = null;
        _layoutManager = null;
        _previousButton = null;
        _nextButton = null;
    }

    /** The player's episodes changed. */
    public void onItemsChanged(ArrayList<FeedItem> items) {
        Log.d(TAG, "onItemsChanged: " + (items == null ? "none" : items.size()));
        _items = items != null ? items : new ArrayList<>(0);
        // A selection past the new end is cleared; one that still fits is kept as a position, even
        // if a different episode now sits there.
        if (_selectedIndex >= _items.size()) {
            _selectedIndex = -1;
        }
        _adapter.notifyDataSetChanged();
        updateButtons();
    }

    /** The player selected another episode. */
    public void onSelectedItemChanged(int position) {
        // The old and new rows are both rebound so the highlight moves. A position out of range,
        // such as -1, clears the highlight without scrolling.
        int previous = _selectedIndex;
        _selectedIndex = position;
        if (previous >= 0 && previous < _items.size()) {
            _adapter.notifyItemChanged(previous);
        }
        if (position >= 0 && position < _items.size()) {
            _adapter.notifyItemChanged(position);
            if (_scroller != null) {
                _scroller.smoothScrollToPosition(position);
            }
        }
    }

    public void onEpisodeClick(int position) {
        if (position < 0 || position >= _items.size()) {
            return;
        }
        if (_playerFragment != null) {
            // When linked, the player handles the choice; otherwise only the strip's highlight
            // changes.
            _playerFragment.selectItem(position, true);
        } else {
            onSelectedItemChanged(position);
        }
    }

    public void updateButtons() {
        if (_layoutManager == null || _previousButton == null || _nextButton == null) {
            return;
        }
        int count = _items.size();
        // Uses fully visible positions, which are -1 when none is. Previous is enabled only while
        // the first episode is not fully in view, and next only while the last is not. For
        // example, 10 items with 3 to 5 fully visible enable both.
        int first = _layoutManager.findFirstCompletelyVisibleItemPosition();
        int last = _layoutManager.findLastCompletelyVisibleItemPosition();
        _previousButton.setEnabled(count > 0 && first > 0);
        _nextButton.setEnabled(count > 0 && last != RecyclerView.NO_POSITION && last < count - 1);
    }

    public static class EpisodeViewHolder extends RecyclerView.ViewHolder {
        public final NetworkImageView _image;
        public final TextView _title;

        public EpisodeViewHolder(LinearLayout itemView, NetworkImageView image, TextView title) {
            super(itemView);
            _image = image;
            _title = title;
        }
    }

    public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeViewHolder> {

        @NonNull
        @Override
        public EpisodeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            // Converts 112 dp to pixels: at density 2.0, the cell is 224 px wide, the padding is
            // 14 px and the image is a 196 px square.
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ITEM_WIDTH_DP,
                    context.getResources().getDisplayMetrics());
            int padding = width / 16;

            LinearLayout item = new LinearLayout(context);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setPadding(padding, padding, padding, padding);
            item.setLayoutParams(new RecyclerView.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));

            NetworkImageView image = new NetworkImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            item.addView(image, new LinearLayout.LayoutParams(width - 2 * padding, width - 2 * padding));

            TextView title = new TextView(context);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setGravity(Gravity.CENTER_HORIZONTAL);
            // Titles use the podcast's foreground color, else black.
            Integer foreground = _colors != null ? _colors._foreground : null;
            title.setTextColor(foreground != null ? foreground : Color.BLACK);
            item.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            EpisodeViewHolder holder = new EpisodeViewHolder(item, image, title);
            // The position is read at click time because holders are reused; a holder with no
            // position reports -1, which onEpisodeClick ignores.
            item.setOnClickListener(v -> onEpisodeClick(holder.getBindingAdapterPosition()));
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull EpisodeViewHolder holder, int position) {
            FeedItem item = _items.get(position);
            String title = item._title;
            // Titles may carry HTML, which is reduced to plain text.
            holder._title.setText(title == null ? "" : HtmlCompat.fromHtml(title, HtmlCompat.FROM_HTML_MODE_COMPACT).toString());
            // Episodes without an image link fall back to the podcast's default image.
            String image = TextUtils.isEmpty(item._imageLink) ? _defaultImage : item._imageLink;
            if (_imageLoader != null) {
                holder._image.setImageUrl(image, _imageLoader);
            }

            boolean selected = position == _selectedIndex;
            holder.itemView.setSelected(selected);
            // The highlight uses the highlight color, else the selected button color. With
            // neither, the selected cell stays transparent and is marked only through setSelected.
            Integer highlight = _colors == null ? null
                    : _colors._highlight != null ? _colors._highlight : _colors._buttonSelected;
            holder.itemView.setBackgroundColor(selected && highlight != null ? highlight : Color.TRANSPARENT);
        }

        @Override
        public int getItemCount() {
            return _items.size();
        }
    }
}
