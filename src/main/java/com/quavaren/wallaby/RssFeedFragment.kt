/*
 * Shows an RSS feed feature as a list, either as a full screen with a title,
 * All/Favorites/Downloads buttons and pull-to-refresh, or, when hosted in a scroller, with no view
 * of its own and an ArrayAdapter handed to a ready listener. Item lists reach onResponse from
 * several sources: a Volley request built by the feature, the feature's cached list, the favorites
 * manager, or the downloads property. onResponse pushes the same list into both adapters.
 * FeedListAdapter wraps items in ItemWrapper, inserts child features every few items, and records
 * their adapter positions in childPositions. adapterToItemPosition uses those positions to map
 * clicks and download tags back to item indexes. onAttach must run before onCreate, because the
 * adapters built there read the feature and context that onAttach sets up.
 */
package com.quavaren.wallaby

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.util.ArraySet
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import androidx.fragment.app.FragmentTransaction
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewbinding.ViewBindings

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.NetworkImageView
import com.quavaren.view.ColorableImageButton
import com.quavaren.view.ProgressRingController
import com.quavaren.volley.VolleyErrorWithCachedResponse
import com.quavaren.volley.VolleyProvider
import com.quavaren.wallaby.data.FeedItem
import com.quavaren.wallaby.databinding.FragmentRssFeedBinding
import com.quavaren.wallaby.ext.FullLinesLayoutListener
import com.quavaren.wallaby.feature.DateAdapterInterface
import com.quavaren.wallaby.feature.Feature
import com.quavaren.wallaby.feature.FeatureSupportInterface
import com.quavaren.wallaby.feature.ListFeatureInterface
import com.quavaren.wallaby.feature.RssFeed
import com.quavaren.wallaby.feature.XmlTagSettings
import com.talvetix.util.RichTextUtils
import com.talvetix.view.AlertDialogFragment
import com.radio.station.WAVA.FM.R

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import java.util.stream.Collectors

import kotlin.math.abs

/**
 * This one fragment fills every listener role: Volley success and error listener for feed
 * requests, swipe refresh listener, and the click listener that Holder and ItemViewHolder attach
 * to the favorite, download and share buttons.
 */
open class RssFeedFragment : Fragment(),
    ListFeatureInterface,
    SwipeRefreshLayout.OnRefreshListener,
    View.OnClickListener,
    ProgressRingController.OnClickListener,
    Response.Listener<List<FeedItem>>,
    Response.ErrorListener {

    /**
     * Bound in onCreateView and cleared in onDestroyView. It stays null when the fragment sits in
     * a scroller, which is why the binding!! uses below are reached only after an _isInScroller
     * check.
     */
    var binding: FragmentRssFeedBinding? = null
    /**
     * These three are cast from the host context in onAttach, which throws unless that context
     * implements all three interfaces.
     */
    var _shareProvider: ShareProvider? = null
    var _volleyProvider: VolleyProvider? = null
    var _featureSupport: FeatureSupportInterface? = null
    /**
     * The Volley request in flight. update queues a new one only when this is null or has already
     * delivered, and onStop and onErrorResponse clear it.
     */
    var _feedRequest: Request<*>? = null
    /**
     * Wraps the inflated layout and is the view this fragment actually returns. It is disabled
     * while a spinner load runs, and onResponse re-enables it only while the All list is selected.
     */
    var _swipeRefreshLayout: SwipeRefreshLayout? = null
    /**
     * Told about the ArrayAdapter after every response, but only in scroller mode.
     */
    var _readyListener: ListFeatureInterface.OnListFeatureReadyListener? = null
    /**
     * Feed configuration read from the arguments in onAttach. Most methods dereference it with !!,
     * so it must be set before onCreate builds the adapters.
     */
    var _feature: RssFeed? = null
    /**
     * _adapter is the ArrayAdapter given to the ready listener in scroller mode, and
     * feedListAdapter drives the RecyclerView; onResponse always fills both with the same list.
     */
    var _adapter: FeedAdapter? = null
    var feedListAdapter: FeedListAdapter? = null
    /**
     * Copy of the last delivered list. onFeedItemClick indexes it by item position, so adapter
     * positions must be converted first.
     */
    var _items: ArrayList<FeedItem>? = ArrayList(0)
    /**
     * Starts true to match the layout's initial state; setListShown compares against it to skip
     * repeated calls.
     */
    var _listShown = true
    var _isInScroller = false
    /**
     * True only in a scroller with a negative feature limit. Then each adapter keeps just the
     * first item and a tap opens the whole feature. For example, a limit of -5 still requests 5
     * items, because update passes the absolute value.
     */
    var _isSingleViewMode = false
    /**
     * Pixel values resolved once in onAttach: the overlay top margin used by the holders, and the
     * text sizes applied by spans when rows are bound.
     */
    var _gradientMargin = 0
    var _title: TextView? = null
    var _titleImage: NetworkImageView? = null
    /**
     * The button that stands for favorites. Every branch of the button setup in onCreateView
     * assigns it, even where it is hidden, so the isSelected checks in update and onClick find a
     * button once the view exists.
     */
    var _favoritesButton: Button? = null
    var _favoriteManager: FavoriteManager? = null
    var _titleSize = 0
    var _subtitleSize = 0
    /**
     * Feature row height converted to pixels. A value of 0 or less makes each adapter fall back to
     * a dimension resource for its layout.
     */
    var _rowHeight = 0

    /**
     * Inline child features shown between feed rows. onAttach fills this only for a full-screen
     * list, and its filter guarantees every entry has a positive show_before setting, which
     * FeedListAdapter.setData uses as a divisor.
     */
    var childFeatures: List<Feature> = ArrayList()

    /**
     * Adapter positions currently occupied by child features. FeedListAdapter.setData rebuilds it
     * on every update, and adapterToItemPosition and getItemViewType read it.
     */
    val childPositions = ArraySet<Int>()

    /**
     * Registered in onStart for this feature's favorites broadcast. It redraws the ArrayAdapter
     * rows so favorite buttons refresh, and while the Favorites list is showing it reloads that
     * list so added or removed favorites appear.
     */
    val _favoritesChangedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (_adapter != null) {
                _adapter!!.notifyDataSetChanged()
            }
            if (_favoritesButton?.isSelected == true) {
                onResponse(_favoriteManager!!.favorites)
            }
        }
    }

    // Converts a list adapter position to a feed item position
    fun adapterToItemPosition(position: Int): Int {
        return position - childPositions.stream().filter { it < position }.count().toInt()
    }

    /**
     * Turns an item position into an adapter position by trying offsets until one maps back to the
     * item. Example: with childPositions {3}, item 5 fails at offset 0 (position 5 maps to 4) and
     * matches at offset 1, so adapter row 6 is refreshed. The loop never tries more offsets than
     * there are child rows.
     */
    fun notifyPositionChanged(position: Int) {
        val adapter = feedListAdapter
        if (adapter != null) {
            var offset = 0
            while (offset < childPositions.size && adapterToItemPosition(position + offset) != position) {
                offset++
            }
            adapter.notifyItemChanged(position + offset)
        }
    }

    /**
     * Validates the host, reads the arguments, and precomputes everything the adapters need. It
     * therefore has to finish before onCreate calls createAdapter.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            _shareProvider = context as ShareProvider
            _volleyProvider = context as VolleyProvider
            _featureSupport = context as FeatureSupportInterface
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement ShareProvider, VolleyProvider, and FeatureSupportInterface")
        }
        val args = arguments
        // Arguments are mandatory. Both the FEATURE parcelable and the IS_IN_SCROLLER flag come
        // from them, and a missing bundle fails fast here instead of in later !! dereferences.
        require(args != null) { "missing args" }
        _isInScroller = args.getBoolean("com.quavaren.wallaby.IS_IN_SCROLLER")
        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE")
        checkNotNull(_feature) { "Missing required argument com.quavaren.wallaby.FEATURE" }
        // The favorites store is keyed by the feature id, so each feed keeps its own favorites.
        _favoriteManager = FavoriteManager.getInstance(context, _feature!!._id, false)
        _isSingleViewMode = _isInScroller && _feature!!._limit < 0

        _gradientMargin = resources.getDimensionPixelSize(R.dimen.feature_rss_feed_item_gradient_margin)
        _titleSize = resources.getDimensionPixelSize(R.dimen.feed_list_item_text_title)
        _subtitleSize = resources.getDimensionPixelSize(R.dimen.feed_list_item_text_subtitle)
        val d = resources.displayMetrics.density
        // Converts dp to pixels, rounding to the nearest pixel by adding 0.5 before truncating.
        // Example: 81 dp at density 2.625 gives 212.625 + 0.5 = 213.125, which becomes 213 px.
        _rowHeight = (_feature!!._rowHeight * d + 0.5).toInt()

        // Child features are only interleaved in the full-screen list. Scroller and single-view
        // modes keep childFeatures empty, so setData inserts no child rows there.
        if (!_isInScroller && !_isSingleViewMode) {
            childFeatures = _featureSupport!!.getFeaturesWithParent(_feature!!._id)
                .stream().filter { it._displayType == Feature.DisplayType.INLINE_REPEATING && Feature.getSettingInt(it._settings, "show_before") > 0 }
                .collect(Collectors.toList())
        }

        Log.d(TAG, "onAttach: isInScroller $_isInScroller, isSingleViewMode $_isSingleViewMode, childFeatures ${childFeatures.size}")

    }

    /**
     * Taps on a download progress ring reach this fragment but cause no action here.
     */
    override fun onClick(controller: ProgressRingController) {
    }

    /**
     * Both adapters are created here because they read the feature, the resources and the context
     * that onAttach provided.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _adapter = createAdapter()
        feedListAdapter = FeedListAdapter()
    }

    /**
     * In scroller mode no view is created and loading starts at once, so the results reach the
     * ready listener instead of a list. Otherwise the feed layout is inflated, styled from the
     * feature, and wrapped in a SwipeRefreshLayout, which becomes the fragment's view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (_isInScroller) {
            doInitialLoad()
            return null
        }
        val v = inflater.inflate(R.layout.fragment_rss_feed, container, false) ?: return null

        // Returning true consumes touches that reach the root, so they do not fall through to
        // views behind this fragment.
        v.setOnTouchListener { _, _ -> true }

        binding = FragmentRssFeedBinding.bind(v)

        val colors = _feature!!._colors
        val titleImageSrc = _feature!!._titleImage
        val hasTitleImage = titleImageSrc != null && !titleImageSrc.isEmpty()
                && _feature!!._showTitle && v is ViewGroup
        // A title image replaces the plain title only when the feature shows a title and has a
        // non-empty image source. One of three title layouts is then swapped in as the root's
        // first child.
        if (hasTitleImage) {
            val root = v as ViewGroup
            // "center" and "right" pick their own layouts; any other placement value falls back to
            // the start layout.
            val imageTitleView: View = if ("center" == _feature!!._titleImagePlace) {
                val titleView = inflater.inflate(R.layout.feed_title_image_center, root, false)
                val titleText = ViewBindings.findChildViewById<TextView>(titleView, R.id.rssFeedTitle)
                    ?: throw NullPointerException("Missing required view with ID: " + titleView.resources.getResourceName(R.id.rssFeedTitle))
                val titleImage = ViewBindings.findChildViewById<NetworkImageView>(titleView, R.id.rssFeedTitleImage)
                    ?: throw NullPointerException("Missing required view with ID: " + titleView.resources.getResourceName(R.id.rssFeedTitleImage))
                _title = titleText
                _titleImage = titleImage
                titleView as ConstraintLayout
            } else if ("right" == _feature!!._titleImagePlace) {
                val titleView = inflater.inflate(R.layout.feed_title_image_end, root, false)
                val titleText = ViewBindings.findChildViewById<TextView>(titleView, R.id.rssFeedTitle)
                    ?: throw NullPointerException("Missing required view with ID: " + titleView.resources.getResourceName(R.id.rssFeedTitle))
                val titleImage = ViewBindings.findChildViewById<NetworkImageView>(titleView, R.id.rssFeedTitleImage)
                    ?: throw NullPointerException("Missing required view with ID: " + titleView.resources.getResourceName(R.id.rssFeedTitleImage))
                _title = titleText
                _titleImage = titleImage
                titleView as ConstraintLayout
            } else {
                val titleView = inflater.inflate(R.layout.feed_title_image_start, root, false)
                val titleText = ViewBindings.findChildViewById<TextView>(titleView, R.id.rssFeedTitle)
                    ?: throw NullPointerException("Missing required view with ID: " + titleView.resources.getResourceName(R.id.rssFeedTitle))
                val titleImage = ViewBindings.findChildViewById<NetworkImageView>(titleView, R.id.rssFeedTitleImage)
                    ?: throw NullPointerException("Missing required view with ID: " + titleView.resources.getResourceName(R.id.rssFeedTitleImage))
                _title = titleText
                _titleImage = titleImage
                titleView as ConstraintLayout
            }

            // Padding is applied to the whole swapped-in title block: horizontal margins at the
            // sides and the image title padding at top and bottom.
            if (_feature!!._isTitleImagePadded) {
                val pH = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)
                val pV = resources.getDimensionPixelSize(R.dimen.feature_rss_feed_image_title_padding)
                imageTitleView.setPaddingRelative(pH, pV, pH, pV)
            }

            imageTitleView.setBackgroundColor(colors._titleBackground)
            // Assumes the inflated root's first child is the plain title view, which the image
            // title block takes the place of at index 0.
            root.removeViewAt(0)
            root.addView(imageTitleView, 0)
        } else {
            _title = v.findViewById(R.id.rssFeedTitle)
        }
        val fgColor = _feature!!._foregroundColor
        val feedBgColor = _feature!!._backgroundColor

        // With an image title, the text is vertically centred beside the image. Without one, the
        // title view itself gets the title background and its text sits at the bottom. In both
        // cases the text is centred horizontally unless the feature asks to align it at the start.
        if (_feature!!._showTitle && _title != null) {
            _title!!.setTextColor(colors._titleText)
            _title!!.text = _feature!!._name
            if (hasTitleImage && _titleImage != null) {
                var ti = Gravity.CENTER_HORIZONTAL
                if (_feature!!._titleAlignStart) {
                    ti = Gravity.START
                }
                _title!!.gravity = ti or Gravity.CENTER_VERTICAL

                _titleImage!!.scaleType = if (_feature!!._isTitleImageScaleFill) ImageView.ScaleType.CENTER_CROP
                else ImageView.ScaleType.FIT_CENTER

                _titleImage!!.setImageUrl(titleImageSrc, _volleyProvider!!.imageLoader)
            } else {
                _title!!.setBackgroundColor(colors._titleBackground)
                var ti = Gravity.CENTER_HORIZONTAL
                if (_feature!!._titleAlignStart) {
                    ti = Gravity.START
                }
                _title!!.gravity = ti or Gravity.BOTTOM
            }
        } else if (_title != null) {
            _title!!.visibility = View.GONE
        }
        // All starts selected, so the first update loads the network feed.
        binding!!.rssFeedAllButton.isSelected = true

        // Button layout depends on the feature. With favorites and downloads, button 2 is
        // Favorites and button 3 is Downloads. With favorites only, button 2 is hidden and button
        // 3 is Favorites. With downloads only, button 3 is Downloads and the hidden button 2 stays
        // as _favoritesButton, so it is never selected. With neither, the whole button row is
        // hidden.
        if (_feature!!._hasFavorite && _feature!!._hasDownload) {
            binding!!.rssFeedAllButton.setTextColor(_feature!!.inverseColorStateList)
            // MULTIPLY tints the existing button background with the feature's foreground colour
            // instead of replacing it.
            binding!!.rssFeedAllButton.background.setColorFilter(fgColor, PorterDuff.Mode.MULTIPLY)
            binding!!.rssFeedButton2.setTextColor(_feature!!.inverseColorStateList)
            binding!!.rssFeedButton2.background.setColorFilter(fgColor, PorterDuff.Mode.MULTIPLY)
            binding!!.rssFeedButton2.setText(R.string.feature_feed_favorites)
            _favoritesButton = binding!!.rssFeedButton2
            binding!!.rssFeedButton2.setOnClickListener { onListButtonClick(it) }
            binding!!.rssFeedButton3.setTextColor(_feature!!.inverseColorStateList)
            binding!!.rssFeedButton3.background.setColorFilter(fgColor, PorterDuff.Mode.MULTIPLY)
            binding!!.rssFeedButton3.setText(R.string.feature_feed_downloads)
            binding!!.rssFeedButton3.setOnClickListener { onListButtonClick(it) }
        } else if (_feature!!._hasFavorite) {
            binding!!.rssFeedAllButton.setTextColor(_feature!!.inverseColorStateList)
            binding!!.rssFeedAllButton.background.setColorFilter(fgColor, PorterDuff.Mode.MULTIPLY)
            binding!!.rssFeedButton2.visibility = View.GONE
            _favoritesButton = binding!!.rssFeedButton3
            binding!!.rssFeedButton3.setTextColor(_feature!!.inverseColorStateList)
            binding!!.rssFeedButton3.background.setColorFilter(fgColor, PorterDuff.Mode.MULTIPLY)
            binding!!.rssFeedButton3.setText(R.string.feature_feed_favorites)
            binding!!.rssFeedButton3.setOnClickListener { onListButtonClick(it) }
        } else if (_feature!!._hasDownload) {
            binding!!.rssFeedAllButton.setTextColor(_feature!!.inverseColorStateList)
            binding!!.rssFeedAllButton.background.setColorFilter(fgColor, PorterDuff.Mode.MULTIPLY)
            _favoritesButton = binding!!.rssFeedButton2
            _favoritesButton!!.visibility = View.GONE
            binding!!.rssFeedButton3.setTextColor(_feature!!.inverseColorStateList)
            binding!!.rssFeedButton3.background.setColorFilter(fgColor, PorterDuff.Mode.MULTIPLY)
            binding!!.rssFeedButton3.setText(R.string.feature_feed_downloads)
            binding!!.rssFeedButton3.setOnClickListener { onListButtonClick(it) }
        } else {
            _favoritesButton = binding!!.rssFeedButton2
            binding!!.rssFeedButtonContainer.visibility = View.GONE
        }
        binding!!.rssFeedButtonContainer.postDelayed({ v.requestLayout() }, 5000L)
        binding!!.list.setHasFixedSize(true)
        binding!!.list.layoutManager = LinearLayoutManager(requireContext())

        // Separator colour: if the list background matches the title background, the foreground
        // colour is used with a fixed alpha of 51 out of 255 so the line stays visible; otherwise
        // the title background colour is used.
        if (!_feature!!._isSeparatorHidden) {
            var separatorColor = colors._background
            if (separatorColor == colors._titleBackground) {
                val tc = colors._foreground
                separatorColor = Color.argb(
                    51,
                    Color.red(tc),
                    Color.green(tc),
                    Color.blue(tc)
                )
            } else {
                separatorColor = colors._titleBackground
            }
            // A ColorDrawable has no size of its own, so it is wrapped in a LayerDrawable to give
            // the divider an explicit height.
            val separator = LayerDrawable(arrayOf<Drawable>(ColorDrawable(separatorColor)))
            separator.setLayerHeight(0, resources.getDimensionPixelSize(R.dimen.feature_app_settings_divider_height))
            val dividerItemDecoration = DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL)
            dividerItemDecoration.setDrawable(separator)
            binding!!.list.addItemDecoration(dividerItemDecoration)
        }

        binding!!.rssFeedAllButton.setOnClickListener { onListButtonClick(it) }

        // The SwipeRefreshLayout is created in code around the inflated view and fills the
        // container. Its refresh callback is onRefresh, which reloads without the full-screen
        // spinner.
        _swipeRefreshLayout = SwipeRefreshLayout(container!!.context)
        _swipeRefreshLayout!!.addView(v, -1, -1)
        _swipeRefreshLayout!!.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        _swipeRefreshLayout!!.setOnRefreshListener(this)
        _swipeRefreshLayout!!.setBackgroundColor(feedBgColor)
        // The refresh spinner cycles through the header colour, the button selected and pressed
        // setting colours (white and grey when unset), and the foreground colour.
        _swipeRefreshLayout!!.setColorSchemeColors(
            _feature!!._headerColor, _feature!!.getSettingColor(
                Color.WHITE, "button_selected"
            ), _feature!!.getSettingColor(
                Color.GRAY, "button_pressed"
            ), fgColor
        )
        return _swipeRefreshLayout
    }

    /** Shows the list that a button (all, favorites or downloads) stands for. */
    fun onListButtonClick(button: View) {
        val binding = binding ?: return
        // Exactly one button ends up selected; update then reads those flags to decide where the
        // list comes from.
        for (b in arrayOf<View>(binding.rssFeedAllButton, binding.rssFeedButton2, binding.rssFeedButton3)) {
            b.isSelected = b === button
        }
        update(true)
    }

    /**
     * Shows the feature's cached list at once when it exists and the network list is the one
     * wanted (always in a scroller, otherwise only while All is selected). Otherwise it falls
     * through to a full update with the spinner.
     */
    fun doInitialLoad() {
        val items = _feature!!.getCachedList(true)
        if (items != null && (_isInScroller || binding!!.rssFeedAllButton.isSelected)) {
            onResponse(items)
        } else {
            update(true)
        }
    }


    /**
     * Drops every reference into the destroyed view hierarchy; the adapters and item data survive
     * until the fragment itself goes.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
        _title = null
        _titleImage = null
        _favoritesButton = null
    }

    /**
     * Always ends in onResponse, so the spinner and refresh indicator stop even when loading
     * fails. A failure with a cached response is shown as if it had succeeded, and anything else
     * produces an empty list.
     */
    override fun onErrorResponse(error: VolleyError) {
        _feedRequest = null
        var cause: VolleyError? = error
        if (error is VolleyErrorWithCachedResponse) {
            try {
                // Because of type erasure, the cast only checks that the cached response is a
                // List. A non-list triggers the catch, which logs and falls back to the wrapped
                // cause.
                @Suppress("UNCHECKED_CAST") val items =
                    error.response as List<FeedItem>
                onResponse(items)
                return
            } catch (e: ClassCastException) {
                Log.e(TAG, "Cached data was not of correct type: " + e.message, e)
                cause = error.cause as VolleyError?
            }
        }
        if (cause != null) {
            Log.e(TAG, "Error loading feed: " + cause.message, cause)
        }
        onResponse(ArrayList(0))
    }

    /**
     * Source for the Downloads button. It is empty here, so that list shows whatever an overriding
     * subclass returns.
     */
    open val downloads: ArrayList<FeedItem>
        get() = ArrayList(0)

    /**
     * Takes an item position, not an adapter position. In single-view mode a tap opens the whole
     * feature. Otherwise the item's link is opened according to the feature's content display
     * type.
     */
    open fun onFeedItemClick(position: Int) {
        if (_isSingleViewMode) {
            _feature!!.onSelected(activity, _featureSupport)
        } else {
            val info = _items!![position] ?: return
            val displayType = _feature!!._contentDisplayType
            val client = _featureSupport!!.registrationClient
            // When a registration client exists it rewrites the link before it is opened.
            val link = if (client != null) client.processWebLink(info.getLink()) else info.getLink()
            // External display hands the link to another app. If no activity can handle it, an
            // alert is shown in this fragment's child fragment manager.
            if (displayType == Feature.DetailDisplayType.EXTERNAL) {
                if (context != null) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        val dialog = AlertDialogFragment.newInstance(
                            0,
                            R.string.feature_feed_no_activity, false
                        )
                        dialog.show(childFragmentManager, "alert")
                    }
                }
            } else {
                val contentTag = _feature!!._contentTag
                // When the feature's content tag says content is shown in-app, a pager-style
                // container fragment gets the feature, the tapped position and whether it came
                // from the Favorites list, so it can work from the same list. Otherwise the item's
                // link is loaded in a web link fragment using the feature colours.
                if (contentTag != null && contentTag.isInContent) {
                    val featureSupport = _featureSupport
                    val fromFavorites = _favoritesButton != null && _favoritesButton!!.isSelected
                    val fragment: Fragment = RssFeedContainerFragment().apply {
                        arguments = Bundle(3).apply {
                            putParcelable("com.quavaren.wallaby.FEATURE", this@RssFeedFragment._feature)
                            putInt("com.quavaren.wallaby.INITIAL_POSITION", position)
                            putBoolean("com.quavaren.wallaby.FROM_FAVORITES", fromFavorites)
                        }
                    }
                    featureSupport!!.showFeatureContentFragment(this, displayType, fragment)
                } else {
                    val fragment = WebLinkFragment.newInstance(
                        _feature!!._backgroundColor,
                        _feature!!._foregroundColor,
                        link
                    )
                    _featureSupport!!.showFeatureContentFragment(this, displayType, fragment)
                }
            }
        }
    }

    /**
     * Called with an item position and the download button's selected state; it does nothing here.
     */
    open fun onDownloadClick(position: Int, selected: Boolean) {
    }

    override fun onListItemClick(position: Int) {
        onFeedItemClick(position)
    }

    /**
     * Runs after FeedListAdapter's list diff has been committed; it does nothing here.
     */
    open fun onListUpdated() {
    }

    /**
     * Passes false so the list stays visible under the pull-to-refresh indicator instead of
     * switching to the progress view.
     */
    override fun onRefresh() {
        Log.d(TAG, "onRefresh")
        update(false)
    }

    /**
     * Favorite change broadcasts are only listened for when the feature supports favorites, and
     * only while the fragment is started.
     */
    override fun onStart() {
        super.onStart()
        if (_feature!!._hasFavorite) {
            LocalBroadcastManager.getInstance(requireContext())
                .registerReceiver(_favoritesChangedReceiver, IntentFilter(FavoriteManager.getIntentActionForId(_feature!!._id)))
        }
    }

    /**
     * Cancelling the pending request means its listeners are not called after stop. The next
     * update then sees a null request and queues a fresh one.
     */
    override fun onStop() {
        super.onStop()
        if (_feedRequest != null) {
            _feedRequest!!.cancel()
            _feedRequest = null
        }

        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(_favoritesChangedReceiver)
    }

    /**
     * The adapter is attached and the empty text coloured before doInitialLoad, because that load
     * may deliver a cached list synchronously.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding!!.list.adapter = feedListAdapter

        binding!!.empty.text = RichTextUtils.stringWithColor(_feature!!._foregroundColor, getString(R.string.feature_feed_empty))
        doInitialLoad()
    }

    /**
     * Control whether the list is being displayed.  While it is not displayed, the progress
     * indicator is shown instead.  If animate is true, an animation will be used to transition
     * to the new state.
     *
     * @param shown   If true, the list is shown; if false, the progress indicator.  The
     * initial value is true.
     * @param animate If true, an animation will be used to transition to the new state.
     */
    fun setListShown(shown: Boolean, animate: Boolean) {
        // Repeated calls with the same state return here, so fade animations are not restarted.
        if (_listShown == shown) {
            return
        }
        _listShown = shown
        if (shown) {
            if (animate) {
                binding!!.listProgressContainer.startAnimation(AnimationUtils.loadAnimation(requireContext(), android.R.anim.fade_out))
                binding!!.listContainer.startAnimation(AnimationUtils.loadAnimation(requireContext(), android.R.anim.fade_in))
            } else {
                binding!!.listProgressContainer.clearAnimation()
                binding!!.listContainer.clearAnimation()
            }
            binding!!.listProgressContainer.visibility = View.GONE
            binding!!.listContainer.visibility = View.VISIBLE
        } else {
            if (animate) {
                binding!!.listProgressContainer.startAnimation(AnimationUtils.loadAnimation(requireContext(), android.R.anim.fade_in))
                binding!!.listContainer.startAnimation(AnimationUtils.loadAnimation(requireContext(), android.R.anim.fade_out))
            } else {
                binding!!.listProgressContainer.clearAnimation()
                binding!!.listContainer.clearAnimation()
            }
            binding!!.listProgressContainer.visibility = View.VISIBLE
            binding!!.listContainer.visibility = View.GONE
        }
    }

    override fun setOnListFeatureReadyListener(listener: ListFeatureInterface.OnListFeatureReadyListener) {
        _readyListener = listener
    }

    /**
     * Reloads the list for the selected source. Only All (or scroller mode) goes to the network;
     * Favorites and Downloads are delivered synchronously through onResponse.
     */
    fun update(showIndeterminate: Boolean) {
        // The spinner swap and disabled swipe apply only when a view exists and the caller wants
        // them; onResponse undoes both.
        if (!_isInScroller && showIndeterminate) {
            setListShown(false, isResumed)
            _swipeRefreshLayout!!.isEnabled = false
        }
        if (_isInScroller || binding!!.rssFeedAllButton.isSelected) {
            // A request that is still waiting is reused rather than duplicated. The limit is
            // passed as an absolute value because a negative limit only marks single-view mode.
            if (_feedRequest == null || _feedRequest!!.hasHadResponseDelivered()) {
                _feedRequest = _feature!!.getFeedRequest(abs(_feature!!._limit), this, this)
                _volleyProvider!!.requestQueue.add(_feedRequest)
            }
        } else if (_favoritesButton!!.isSelected) {
            onResponse(_favoriteManager!!.favorites)
        } else {
            onResponse(downloads)
        }

    }

    /**
     * Dispatches the row buttons by view id. Favorite and share buttons carry their FeedItem in
     * the tag; the download button carries the item position.
     */
    override fun onClick(view: View) {
        val id = view.id
        if (id == R.id.feedItemFavoriteButton) {
            if (view.isSelected) {
                _favoriteManager!!.removeFavorite(view.tag as FeedItem)
                view.isSelected = false
                // Unfavoriting while the Favorites list is showing removes the row straight away,
                // then reloads the list from the favorites store.
                if (!_isInScroller && _favoritesButton!!.isSelected) {
                    _adapter!!.remove(view.tag as FeedItem)
                    onResponse(_favoriteManager!!.favorites)
                }
            } else {
                _favoriteManager!!.addFavorite(view.tag as FeedItem)
                view.isSelected = true
            }
        } else if (id == R.id.feedItemDownloadButton) {
            onDownloadClick(view.tag as Int, view.isSelected)
        } else if (id == R.id.feedItemShareButton) {
            val info = view.tag as FeedItem
            _shareProvider!!.shareItem(info)
        }
    }

    /**
     * Single sink for every list source. It stores a copy, fills both adapters, and then either
     * updates the full-screen view state or notifies the ready listener in scroller mode.
     */
    override fun onResponse(items: List<FeedItem>) {
        Log.d(TAG, "onResponse: " + items.size)
        _items = ArrayList(items)
        _adapter!!.setData(items)
        feedListAdapter!!.setData(items)
        if (!_isInScroller) {
            _swipeRefreshLayout!!.isRefreshing = false
            // Pull-to-refresh is only offered for the network list, since Favorites and Downloads
            // are local.
            _swipeRefreshLayout!!.isEnabled = binding!!.rssFeedAllButton.isSelected
            // An empty list hides the RecyclerView and shows the empty message instead.
            binding!!.list.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
            binding!!.empty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
            setListShown(true, isResumed)
        } else if (_readyListener != null) {
            _readyListener!!.onListFeatureReady(this, _feature!!, _adapter!!)
        }
    }

    /**
     * Hook called while binding an ArrayAdapter row that has downloads, with the item position; it
     * does nothing here.
     */
    open fun updateAdapterViewForDownload(position: Int, holder: Holder) {
    }

    /**
     * Same hook for RecyclerView rows, called with the item position rather than the adapter
     * position; it does nothing here.
     */
    open fun updateAdapterViewForDownload(position: Int, holder: ItemViewHolder) {
    }

    /**
     * Called from onCreate, so an override must not rely on the view existing yet.
     */
    open fun createAdapter(): FeedAdapter {
        return FeedAdapter()
    }

    /**
     * ArrayAdapter version of the row binding, used for scroller mode, where it is handed to the
     * ready listener. It picks its layout, row height and text options from the feature once, in
     * init, the same way FeedListAdapter does.
     */
    open inner class FeedAdapter : ArrayAdapter<FeedItem>(
        requireContext(), 0
    ), DateAdapterInterface {
        val _inflater: LayoutInflater = context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
        ) as LayoutInflater
        val _layoutResourceId: Int
        val _rowHeight: Int
        val _loadImages: Boolean
        val _defaultImageLink: String?
        val _dateFormat: SimpleDateFormat?
        val _isTitleHtml: Boolean
        val includeTitle: Boolean
        val _isSubtitleHtml: Boolean
        val includeSubtitle: Boolean
        val _isAuthorHtml: Boolean
        val includeAuthor: Boolean

        override fun getViewTypeCount(): Int =
            // 2 view types for the alternating half layout, otherwise 1
            if (_layoutResourceId == R.layout.feed_image_half_start_list_item_v5) 2 else 1

        override fun getItemViewType(position: Int): Int =
            // In the half layout 0 is the start variant and 1 the end variant
            if (_layoutResourceId == R.layout.feed_image_half_start_list_item_v5) adapterToItemPosition(position) % 2 else 0

        /**
         * Falls back to the current time when there is no item at the position.
         */
        override fun getDateForItem(position: Int): Date {
            val item = getItem(position)
            return if (item != null) item._date else Date()
        }

        /**
         * Reuses convertView when given. A new view is inflated with the chosen layout, and in the
         * half layout the start or end variant alternates by the parity of the position. The row
         * height is forced when one was resolved.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val v: View = convertView ?: when (_layoutResourceId) {
                R.layout.feed_image_half_start_list_item_v5 -> {
                    _inflater.inflate(
                        if (abs(position % 2) == 0) R.layout.feed_image_half_start_list_item_v5
                        else R.layout.feed_image_half_end_list_item_v5, parent, false
                    )
                }
                else -> {
                    _inflater.inflate(_layoutResourceId, parent, false)
                }
            }.also {
                if (_rowHeight > 0) {
                    val layoutParams = it.layoutParams
                    if (layoutParams == null) {
                        it.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, _rowHeight)
                    } else {
                        layoutParams.height = _rowHeight
                        it.layoutParams = layoutParams
                    }
                }
            }

            // Holder's constructor stores itself in the view tag, so recycled views skip this
            // setup. The half-layout side is fixed by the position at creation time.
            val holder = v.tag as? Holder ?: Holder(v, _feature!!, _gradientMargin, _isSingleViewMode,
                abs(position % 2) == 0, this@RssFeedFragment, this@RssFeedFragment)

            val item = getItem(position)

            if (item != null) {
                if (_loadImages && holder.image != null)
                    holder.image.setImageUrl(
                        if (TextUtils.isEmpty(item._imageLink)) _defaultImageLink else item._imageLink,
                        _volleyProvider!!.imageLoader
                    )

                // Title, subtitle and author are stacked in one TextView, each non-empty part on
                // its own line. The title uses the title text size and the other two use the
                // subtitle size.
                val tb = SpannableStringBuilder()
                if (includeTitle) {
                    val raw = item._title
                    if (raw != null && !raw.isEmpty()) {
                        val t = if (_isTitleHtml) HtmlCompat.fromHtml(raw, HtmlCompat.FROM_HTML_MODE_COMPACT) else raw
                        tb.append(t).setSpan(AbsoluteSizeSpan(_titleSize), 0, tb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
                var current = tb.length
                if (includeSubtitle) {
                    val raw = item._subtitle
                    if (raw != null && !raw.isEmpty()) {
                        // Each span starts at the length before the newline, so it also covers the
                        // separator. Example: title "A" and author "B" give "A\nB", with the title
                        // span over 0..1 and the author span over 1..3.
                        if (current > 0) tb.append('\n')
                        val t = if (_isSubtitleHtml) HtmlCompat.fromHtml(raw, HtmlCompat.FROM_HTML_MODE_COMPACT) else raw
                        tb.append(t).setSpan(AbsoluteSizeSpan(_subtitleSize), current, tb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
                current = tb.length
                if (includeAuthor) {
                    val raw = item._author
                    if (raw != null && !raw.isEmpty()) {
                        if (current > 0) tb.append('\n')
                        val t = if (_isAuthorHtml) HtmlCompat.fromHtml(raw, HtmlCompat.FROM_HTML_MODE_COMPACT) else raw
                        tb.append(t).setSpan(AbsoluteSizeSpan(_subtitleSize), current, tb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }

                holder.title.text = tb

                if (_dateFormat != null)
                    holder.date.text = item.getDateString(_dateFormat)

                // Buttons hidden by Holder are skipped, so their tags and states are never
                // touched.
                if (holder.favoriteButton.visibility == View.VISIBLE) {
                    holder.favoriteButton.tag = item
                    holder.favoriteButton.isSelected = _favoriteManager!!.isFavorite(item)
                }

                // The download button and progress ring are tagged with the row position. onClick
                // reads that tag back as an Int.
                if (holder.hasDownloads) {
                    holder.downloadButton.tag = position
                    holder.downloadProgressController!!._tag = position
                    updateAdapterViewForDownload(position, holder)
                }

                if (holder.shareButton.visibility == View.VISIBLE) {
                    holder.shareButton.tag = item
                }
            }

            return v
        }

        /**
         * Layout choice: no image type, no image tag, or an image tag not shown in the list gives
         * the plain layout without images. Image type 1 gives the small image layout, type 3 the
         * alternating half layout, and any other value the full image layout. The feature row
         * height wins over each layout's default dimension.
         */
        init {
            val imageType = _feature!!._imageType
            val imageTag = _feature!!._imageTag
            if (imageType == 0 || imageTag == null || !imageTag.isInList) {
                _layoutResourceId = R.layout.feed_list_item_v5
                _loadImages = false
                if (this@RssFeedFragment._rowHeight > 0) {
                    _rowHeight = this@RssFeedFragment._rowHeight
                } else _rowHeight = resources.getDimensionPixelSize(R.dimen.feed_small_feed_height)

            } else {
                when (imageType) {
                    1 -> {
                        _layoutResourceId = R.layout.feed_image_small_list_item_v5
                        if (this@RssFeedFragment._rowHeight > 0) {
                            _rowHeight = this@RssFeedFragment._rowHeight
                        } else _rowHeight = resources.getDimensionPixelSize(R.dimen.feed_small_image_height)
                    }
                    3 -> {
                        _layoutResourceId = R.layout.feed_image_half_start_list_item_v5
                        if (this@RssFeedFragment._rowHeight > 0) {
                            _rowHeight = this@RssFeedFragment._rowHeight
                        } else _rowHeight = resources.getDimensionPixelSize(R.dimen.feed_full_image_height)
                    }
                    else -> {
                        _layoutResourceId = R.layout.feed_image_full_list_item_v5
                        if (this@RssFeedFragment._rowHeight > 0) {
                            _rowHeight = this@RssFeedFragment._rowHeight
                        } else _rowHeight = resources.getDimensionPixelSize(R.dimen.feed_full_image_height)
                    }
                }
                _loadImages = true
            }
            _defaultImageLink = _feature!!._defaultImage

            val dateTag = _feature!!._dateTag
            // A date format exists only when the date tag is shown in the list; otherwise bound
            // rows keep their date text unchanged.
            _dateFormat = if (dateTag == null || !dateTag.isInList) null else SimpleDateFormat(dateTag.outputFormat, Locale.getDefault())

            // A missing tag means that part is neither shown nor treated as HTML.
            val titleTag: XmlTagSettings? = _feature!!._titleTag
            if (titleTag != null) {
                _isTitleHtml = titleTag.isHtml
                includeTitle = titleTag.isInList
            } else {
                includeTitle = false
                _isTitleHtml = false
            }
            val subtitleTag: XmlTagSettings? = _feature!!._subtitleTag
            if (subtitleTag != null) {
                _isSubtitleHtml = subtitleTag.isHtml
                includeSubtitle = subtitleTag.isInList
            } else {
                includeSubtitle = false
                _isSubtitleHtml = false
            }
            val authorTag: XmlTagSettings? = _feature!!._authorTag
            if (authorTag != null) {
                _isAuthorHtml = authorTag.isHtml
                includeAuthor = authorTag.isInList
            } else {
                includeAuthor = false
                _isAuthorHtml = false
            }
        }

        /**
         * Replaces the contents. Null gives an empty adapter, and single-view mode keeps only the
         * first item.
         */
        open fun setData(data: List<FeedItem>?) {
            Log.d(TAG, "setData: " + (data?.size ?: "null"))
            clear()
            if (data != null) {
                if (_isSingleViewMode) {
                    if (!data.isEmpty()) {
                        add(data[0])
                    }
                } else {
                    addAll(data)
                }
            }
        }
    }

    /**
     * Finds and styles one ArrayAdapter row's views from the feature and stores itself in the
     * row's tag. Every row view looked up with !! must exist in all the item layouts; the image,
     * overlay and progress container may be missing.
     */
    open class Holder(v: View,
                      feature: RssFeed,
                      gradientMargin: Int,
                      isSingleViewMode: Boolean,
                      isFirstHalf: Boolean,
                      clickListener: RssFeedFragment,
                      progressClickListener: RssFeedFragment) {
        @JvmField val image = if (v.findViewById<View?>(R.id.feedItemImage) == null) null else v.findViewById<NetworkImageView>(R.id.feedItemImage)
        @JvmField val title = v.findViewById<TextView>(R.id.feedItemTitle)!!
        @JvmField val date = v.findViewById<TextView>(R.id.feedItemDate)!!
        @JvmField val favoriteButton = v.findViewById<ColorableImageButton>(R.id.feedItemFavoriteButton)!!
        @JvmField val downloadButton = v.findViewById<ColorableImageButton>(R.id.feedItemDownloadButton)!!
        @JvmField val shareButton = v.findViewById<ColorableImageButton>(R.id.feedItemShareButton)!!
        @JvmField val downloadProgressContainer = v.findViewById<View>(R.id.feedItemDownloadProgressContainer)
        @JvmField val hasDownloads: Boolean
        @JvmField val downloadProgressController: ProgressRingController?

        init {
            val colors = feature._colors
            val backgroundColor = colors._background
            val foregroundColor = colors._foreground

            val overlayView = v.findViewById<ImageView>(R.id.feedItemOverlay)
            val featureTitle = v.findViewById<TextView>(R.id.feedItemFeatureTitle)!!

            // An overlay, when the layout has one, is tinted with the background colour. The
            // softened variant first swaps in a gradient image pushed down by the gradient margin.
            if (overlayView != null) {
                if (feature._softenOverlay) {
                    overlayView.setImageResource(R.drawable.background_overlay_gradient)

                    val layoutParams = overlayView.layoutParams as ViewGroup.MarginLayoutParams
                    layoutParams.topMargin = gradientMargin
                    overlayView.layoutParams = layoutParams
                }
                overlayView.drawable.setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY)
            }
            // The feature-name label only appears in single-view mode, where a single row stands
            // for the whole feature.
            if (isSingleViewMode) {
                val featureTitleBackground = featureTitle.background
                if (featureTitleBackground != null) {
                    featureTitleBackground.setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY)
                }
                featureTitle.setTextColor(foregroundColor)
                featureTitle.text = feature._name
            } else {
                featureTitle.visibility = View.GONE
            }

            val titleTag = feature._titleTag
            val subtitleTag = feature._subtitleTag
            val authorTag = feature._authorTag

            // The shared title text view is shown whenever any of title, subtitle or author is
            // listed, since the adapters write all three into it.
            if ((titleTag != null && titleTag.isInList) || (subtitleTag != null && subtitleTag.isInList) || (authorTag != null && authorTag.isInList)) {
                title.visibility = View.VISIBLE
                title.setTextColor(foregroundColor)
                val lines = AtomicReference<Int?>(0)
                title.addOnLayoutChangeListener(FullLinesLayoutListener(title, lines))
            } else {
                title.visibility = View.GONE
            }
            val dateTag = feature._dateTag
            // INVISIBLE rather than GONE keeps the date's space in the layout.
            if (dateTag == null || !dateTag.isInList) {
                date.visibility = View.INVISIBLE
            } else {
                date.setTextColor(foregroundColor)
            }

            if (image != null) {
                image.scaleType = if (feature._isImageScaleFill) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
                val isImagePadded = feature._isImagePadded

                // Only image types 1 and 3 adjust the image layout params; other types keep the
                // layout's own.
                with(feature._imageType) {
                    when (this) {
                        1 -> {
                            val lp = image.layoutParams as ConstraintLayout.LayoutParams
                            if (!feature._isImageSquare) {
                                // Small images get a 1.25:1 ratio unless the feature asks for
                                // square images.
                                lp.dimensionRatio = "1.25:1"
                            }
                            if (isImagePadded) {
                                val margin = v.context.resources
                                    .getDimensionPixelSize(R.dimen.feed_list_item_margin_v5)
                                lp.goneTopMargin = margin
                                lp.bottomMargin = margin
                                lp.marginStart = v.context.resources
                                    .getDimensionPixelSize(R.dimen.activity_horizontal_margin)
                            }
                            image.layoutParams = lp
                        }
                        3 -> {
                            val lp = image.layoutParams as ConstraintLayout.LayoutParams
                            if (isImagePadded) {
                                val margin = v.context.resources
                                    .getDimensionPixelSize(R.dimen.feed_list_item_margin_v5)
                                lp.goneTopMargin = margin
                                lp.bottomMargin = margin
                                // In the half layout the horizontal margin goes on the outer side:
                                // start for the first-half variant, end for the other.
                                if (isFirstHalf) {
                                    lp.marginStart = v.context.resources
                                        .getDimensionPixelSize(R.dimen.activity_horizontal_margin)
                                } else {
                                    lp.marginEnd = v.context.resources
                                        .getDimensionPixelSize(R.dimen.activity_horizontal_margin)
                                }
                            }
                            image.layoutParams = lp
                        }
                    }
                }
            }

            // Favorite, download and share buttons only appear outside single-view mode and when
            // the feature enables them. They all report clicks to the fragment's onClick.
            if (!isSingleViewMode && feature._hasFavorite) {
                favoriteButton.setColors(colors)
                favoriteButton.setOnClickListener(clickListener)
            } else {
                favoriteButton.visibility = View.GONE
            }
            // The buttons never take focus, so a list row can still receive focus and clicks as a
            // whole.
            favoriteButton.isFocusable = false
            favoriteButton.isFocusableInTouchMode = false

            if (!isSingleViewMode && feature._hasDownload) {
                hasDownloads = true
                downloadButton.setColors(colors)
                downloadButton.setOnClickListener(clickListener)
                val controller = ProgressRingController(downloadProgressContainer,
                    R.id.feedItemDownloadProgress, R.id.feedItemDownloadProgressLabel)
                downloadProgressController = controller
                // Progress is shown on a 0 to 100 scale, and ring taps go to the fragment's
                // onClick(ProgressRingController).
                controller._progressBar.max = 100
                controller._label.setTextColor(colors._foreground)
                controller.setProgressColors(colors._buttonNormal, colors._buttonDisabled)
                controller._onClickListener = progressClickListener
            } else {
                hasDownloads = false
                downloadButton.visibility = View.GONE
                downloadProgressController = null
            }
            downloadButton.isFocusable = false
            downloadButton.isFocusableInTouchMode = false

            if (!isSingleViewMode && feature._hasShare) {
                shareButton.setColors(colors)
                shareButton.setOnClickListener(clickListener)
            } else {
                shareButton.visibility = View.GONE
            }
            shareButton.isFocusable = false
            shareButton.isFocusableInTouchMode = false

            v.tag = this
        }
    }

    /**
     * RecyclerView adapter for the full-screen list. It mixes feed rows with inline child feature
     * rows, which live in fragment containers, and diffs updates with ItemWrapper.DIFF_CALLBACK.
     */
    open inner class FeedListAdapter : ListAdapter<ItemWrapper, RecyclerView.ViewHolder>(ItemWrapper.DIFF_CALLBACK) {
        val layoutInflater: LayoutInflater = this@RssFeedFragment.layoutInflater
        val _layoutResourceId: Int
        val _rowHeight: Int
        val _loadImages: Boolean
        val _defaultImageLink: String?
        val _dateFormat: SimpleDateFormat?
        val _isTitleHtml: Boolean
        val includeTitle: Boolean
        val _isSubtitleHtml: Boolean
        val includeSubtitle: Boolean
        val _isAuthorHtml: Boolean
        val includeAuthor: Boolean

        /**
         * View type 0 marks a child feature row. Feed rows use their layout resource id as the
         * view type, which onCreateViewHolder inflates directly; resource ids are non-zero, so
         * they cannot clash with 0. In the half layout, start and end alternate by item position,
         * so child rows do not break the pattern.
         */
        override fun getItemViewType(position: Int): Int = if (childPositions.contains(position)) 0
        else if (_layoutResourceId == R.layout.feed_image_half_start_list_item_v5)
            if (adapterToItemPosition(position) % 2 == 0) R.layout.feed_image_half_start_list_item_v5
            else R.layout.feed_image_half_end_list_item_v5
        else _layoutResourceId

        /**
         * Feed rows are bound like the ArrayAdapter rows. Download tags and the download hook use
         * the item position derived from the adapter position.
         */
        override fun onBindViewHolder(holder1: RecyclerView.ViewHolder, position: Int) {

            val itemWrapper = getItem(position)

            if (holder1 is ItemViewHolder) {
                val holder = holder1
                val realPosition = adapterToItemPosition(position)

                val item = itemWrapper.item!!

                if (_loadImages && holder.image != null)
                    holder.image.setImageUrl(
                        if (TextUtils.isEmpty(item._imageLink)) _defaultImageLink else item._imageLink,
                        _volleyProvider!!.imageLoader
                    )

                val tb = SpannableStringBuilder()
                val raw = item._title
                if (includeTitle && raw != null && !raw.isEmpty()) {
                    val t = if (_isTitleHtml) HtmlCompat.fromHtml(raw, HtmlCompat.FROM_HTML_MODE_COMPACT) else raw
                    tb.append(t).setSpan(AbsoluteSizeSpan(_titleSize), 0, tb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                var current = tb.length
                if (includeSubtitle) {
                    val s = item._subtitle
                    if (s != null && !s.isEmpty()) {
                        if (current > 0) tb.append('\n')
                        val v = if (_isSubtitleHtml) HtmlCompat.fromHtml(s, HtmlCompat.FROM_HTML_MODE_COMPACT) else s
                        tb.append(v).setSpan(AbsoluteSizeSpan(_subtitleSize), current, tb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
                current = tb.length
                if (includeAuthor) {
                    val a = item._author
                    if (a != null && !a.isEmpty()) {
                        if (current > 0) tb.append('\n')
                        val v = if (_isAuthorHtml) HtmlCompat.fromHtml(a, HtmlCompat.FROM_HTML_MODE_COMPACT) else a
                        tb.append(v).setSpan(AbsoluteSizeSpan(_subtitleSize), current, tb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }

                holder.title.text = tb

                if (_dateFormat != null)
                    holder.date.text = item.getDateString(_dateFormat)

                if (holder.favoriteButton.visibility == View.VISIBLE) {
                    holder.favoriteButton.tag = itemWrapper.item
                    holder.favoriteButton.isSelected = _favoriteManager!!.isFavorite(item)
                }

                if (holder.hasDownloads) {
                    holder.downloadButton.tag = realPosition
                    holder.downloadProgressController!!._tag = realPosition
                    updateAdapterViewForDownload(realPosition, holder)
                }

                if (holder.shareButton.visibility == View.VISIBLE) {
                    holder.shareButton.tag = item
                }
            } else if (holder1 is ChildViewHolder) {
                val holder = holder1
                val fcv = holder.fragmentContainerView
                val fragment = fcv.getFragment<Fragment>()
                val feature = itemWrapper.childFeature!!
                // The transaction runs on the child fragment manager, so child feature fragments
                // follow this fragment's lifecycle. Reordering is allowed so the remove and add
                // are applied together.
                val transaction: FragmentTransaction = this@RssFeedFragment.childFragmentManager.beginTransaction()
                transaction.setReorderingAllowed(true)
                if (fragment != null) {
                    transaction.remove(fragment)
                }
                requireContext()
                val newFragment = feature.fragmentForContainer(_featureSupport, true)
                transaction.add(fcv.id, newFragment, null)
                transaction.commit()
            }
        }

        /**
         * Child rows get a FragmentContainerView with a freshly generated id, since the fragment
         * transaction in onBindViewHolder finds its container by that id. Feed rows inflate the
         * layout id carried in viewType.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == 0) {
                val id = View.generateViewId()
                Log.d(TAG, "create child feature holder $id")
                val fcv = FragmentContainerView(requireContext()).apply {
                    this.id = id
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                }
                return ChildViewHolder(fcv)
            } else {
                val v = layoutInflater.inflate(viewType, parent, false)
                if (_rowHeight > 0) {
                    val layoutParams = v.layoutParams
                    if (layoutParams == null) {
                        v.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, _rowHeight)
                    } else {
                        layoutParams.height = _rowHeight
                        v.layoutParams = layoutParams
                    }
                }

                // isFirstHalf is true only for the start variant of the half layout, which decides
                // which side gets the image margin.
                val holder = ItemViewHolder(v, _feature!!, _gradientMargin, _isSingleViewMode,
                    viewType == R.layout.feed_image_half_start_list_item_v5,
                    this@RssFeedFragment, this@RssFeedFragment)

                return holder
            }
        }

        /**
         * Builds the wrapped list with child features inserted and records their adapter
         * positions. Example: one child with show_before 3 and 8 items gives items 0 to 2, the
         * child at position 3, items 3 to 5, the child at position 7, and then items 6 and 7. With
         * show_once set, only the first insertion happens.
         */
        fun setData(items: List<FeedItem>) {
            Log.d(TAG, "setData: ${items.size}")
            // Child positions are cleared before the rebuild because adapterToItemPosition reads
            // them while the new list is bound.
            childPositions.clear()
            val dataList: MutableList<ItemWrapper> = ArrayList()
            if (_isSingleViewMode) {
                if (!items.isEmpty()) {
                    dataList.add(ItemWrapper(items[0]))
                }
            } else {
                var adapterPosition = 0
                for (i in items.indices) {
                    if (i > 0) {
                        for (childFeature in childFeatures) {
                            val showBefore = if (childFeature._displayType == Feature.DisplayType.INLINE_REPEATING)
                                Feature.getSettingInt(childFeature._settings, "show_before")
                            else 0
                            // Children are checked before each item after the first, so a child
                            // never leads the list. Several children due at the same index appear
                            // in childFeatures order.
                            if (i % showBefore == 0 &&
                                (childFeature._displayType != Feature.DisplayType.INLINE_REPEATING
                                        || !childFeature.getSettingBoolean("show_once") || i == showBefore)) {
                                dataList.add(ItemWrapper(childFeature))
                                childPositions.add(adapterPosition)
                                adapterPosition++
                            }
                        }
                    }

                    dataList.add(ItemWrapper(items[i]))
                    adapterPosition++
                }
            }
            // submitList diffs on a background thread, and onListUpdated runs once the new list
            // has been committed.
            submitList(dataList) { onListUpdated() }
        }

        /**
         * Uses the same layout and text rules as FeedAdapter's init, so both adapters render rows
         * alike.
         */
        init {
            val imageType = _feature!!._imageType
            val imageTag = _feature!!._imageTag
            if (imageType == 0 || imageTag == null || !imageTag.isInList) {
                _layoutResourceId = R.layout.feed_list_item_v5
                _loadImages = false
                if (this@RssFeedFragment._rowHeight > 0) {
                    _rowHeight = this@RssFeedFragment._rowHeight
                } else _rowHeight = resources.getDimensionPixelSize(R.dimen.feed_small_feed_height)

            } else {
                when (imageType) {
                    1 -> {
                        _layoutResourceId = R.layout.feed_image_small_list_item_v5
                        if (this@RssFeedFragment._rowHeight > 0) {
                            _rowHeight = this@RssFeedFragment._rowHeight
                        } else _rowHeight = resources.getDimensionPixelSize(R.dimen.feed_small_image_height)
                    }
                    3 -> {
                        _layoutResourceId = R.layout.feed_image_half_start_list_item_v5
                        if (this@RssFeedFragment._rowHeight > 0) {
                            _rowHeight = this@RssFeedFragment._rowHeight
                        } else _rowHeight = resources.getDimensionPixelSize(R.dimen.feed_full_image_height)
                    }
                    else -> {
                        _layoutResourceId = R.layout.feed_image_full_list_item_v5
                        if (this@RssFeedFragment._rowHeight > 0) {
                            _rowHeight = this@RssFeedFragment._rowHeight
                        } else _rowHeight = resources.getDimensionPixelSize(R.dimen.feed_full_image_height)
                    }
                }
                _loadImages = true
            }
            _defaultImageLink = _feature!!._defaultImage

            val dateTag = _feature!!._dateTag
            _dateFormat = if (dateTag == null || !dateTag.isInList) null else SimpleDateFormat(dateTag.outputFormat, Locale.getDefault())

            val titleTag: XmlTagSettings? = _feature!!._titleTag
            if (titleTag != null) {
                _isTitleHtml = titleTag.isHtml
                includeTitle = titleTag.isInList
            } else {
                includeTitle = false
                _isTitleHtml = false
            }
            val subtitleTag: XmlTagSettings? = _feature!!._subtitleTag
            if (subtitleTag != null) {
                _isSubtitleHtml = subtitleTag.isHtml
                includeSubtitle = subtitleTag.isInList
            } else {
                includeSubtitle = false
                _isSubtitleHtml = false
            }
            val authorTag: XmlTagSettings? = _feature!!._authorTag
            if (authorTag != null) {
                _isAuthorHtml = authorTag.isHtml
                includeAuthor = authorTag.isInList
            } else {
                includeAuthor = false
                _isAuthorHtml = false
            }

        }
    }

    /**
     * RecyclerView counterpart of Holder, with the same view setup. Its row click turns the
     * binding position into an item position before calling onFeedItemClick.
     */
    inner class ItemViewHolder(
        v: View,
        feature: RssFeed,
        gradientMargin: Int,
        isSingleViewMode: Boolean,
        isFirstHalf: Boolean,
        clickListener: RssFeedFragment,
        progressClickListener: RssFeedFragment
    ) : RecyclerView.ViewHolder(v) {
        val image = if (v.findViewById<View?>(R.id.feedItemImage) == null) null else v.findViewById<NetworkImageView>(R.id.feedItemImage)
        val title = v.findViewById<TextView>(R.id.feedItemTitle)!!
        val date = v.findViewById<TextView>(R.id.feedItemDate)!!
        val favoriteButton = v.findViewById<ColorableImageButton>(R.id.feedItemFavoriteButton)!!
        val downloadButton = v.findViewById<ColorableImageButton>(R.id.feedItemDownloadButton)!!
        val shareButton = v.findViewById<ColorableImageButton>(R.id.feedItemShareButton)!!
        val downloadProgressContainer = v.findViewById<View>(R.id.feedItemDownloadProgressContainer)
        val hasDownloads: Boolean
        val downloadProgressController: ProgressRingController?

        init {
            // Clicks that arrive while the row has no binding position (during removal or layout
            // changes) are ignored.
            v.setOnClickListener {
                if (bindingAdapterPosition != RecyclerView.NO_POSITION) onFeedItemClick(adapterToItemPosition(bindingAdapterPosition))
            }

            val colors = feature._colors
            val backgroundColor = colors._background
            val foregroundColor = colors._foreground

            val overlayView = v.findViewById<ImageView>(R.id.feedItemOverlay)
            val featureTitle = v.findViewById<TextView>(R.id.feedItemFeatureTitle)!!

            if (overlayView != null) {
                if (feature._softenOverlay) {
                    overlayView.setImageResource(R.drawable.background_overlay_gradient)

                    val layoutParams = overlayView.layoutParams as ViewGroup.MarginLayoutParams
                    layoutParams.topMargin = gradientMargin
                    overlayView.layoutParams = layoutParams
                }
                overlayView.drawable.setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY)
            }
            if (isSingleViewMode) {
                val featureTitleBackground = featureTitle.background
                if (featureTitleBackground != null) {
                    featureTitleBackground.setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY)
                }
                featureTitle.setTextColor(foregroundColor)
                featureTitle.text = feature._name
            } else {
                featureTitle.visibility = View.GONE
            }

            val titleTag = feature._titleTag
            val subtitleTag = feature._subtitleTag
            val authorTag = feature._authorTag

            if ((titleTag != null && titleTag.isInList) || (subtitleTag != null && subtitleTag.isInList) || (authorTag != null && authorTag.isInList)) {
                title.visibility = View.VISIBLE
                title.setTextColor(foregroundColor)
                val lines = AtomicReference<Int?>(0)
                title.addOnLayoutChangeListener(FullLinesLayoutListener(title, lines))
            } else {
                title.visibility = View.GONE
            }
            val dateTag = feature._dateTag
            if (dateTag == null || !dateTag.isInList) {
                date.visibility = View.INVISIBLE
            } else {
                date.setTextColor(foregroundColor)
            }

            if (image != null) {
                image.scaleType = if (feature._isImageScaleFill) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
                val isImagePadded = feature._isImagePadded

                with(feature._imageType) {
                    when (this) {
                        1 -> {
                            val lp = image.layoutParams as ConstraintLayout.LayoutParams
                            if (!feature._isImageSquare) {
                                lp.dimensionRatio = "1.25:1"
                            }
                            if (isImagePadded) {
                                val margin = v.context.resources
                                    .getDimensionPixelSize(R.dimen.feed_list_item_margin_v5)
                                lp.goneTopMargin = margin
                                lp.bottomMargin = margin
                                lp.marginStart = v.context.resources
                                    .getDimensionPixelSize(R.dimen.activity_horizontal_margin)
                            }
                            image.layoutParams = lp
                        }
                        3 -> {
                            val lp = image.layoutParams as ConstraintLayout.LayoutParams
                            if (isImagePadded) {
                                val margin = v.context.resources
                                    .getDimensionPixelSize(R.dimen.feed_list_item_margin_v5)
                                lp.goneTopMargin = margin
                                lp.bottomMargin = margin
                                if (isFirstHalf) {
                                    lp.marginStart = v.context.resources
                                        .getDimensionPixelSize(R.dimen.activity_horizontal_margin)
                                } else {
                                    lp.marginEnd = v.context.resources
                                        .getDimensionPixelSize(R.dimen.activity_horizontal_margin)
                                }
                            }
                            image.layoutParams = lp
                        }
                    }
                }
            }

            if (!isSingleViewMode && feature._hasFavorite) {
                favoriteButton.setColors(colors)
                favoriteButton.setOnClickListener(clickListener)
            } else {
                favoriteButton.visibility = View.GONE
            }
            favoriteButton.isFocusable = false
            favoriteButton.isFocusableInTouchMode = false

            if (!isSingleViewMode && feature._hasDownload) {
                hasDownloads = true
                downloadButton.setColors(colors)
                downloadButton.setOnClickListener(clickListener)
                val controller = ProgressRingController(downloadProgressContainer,
                    R.id.feedItemDownloadProgress, R.id.feedItemDownloadProgressLabel)
                downloadProgressController = controller
                controller._progressBar.max = 100
                controller._label.setTextColor(colors._foreground)
                controller.setProgressColors(colors._buttonNormal, colors._buttonDisabled)
                controller._onClickListener = progressClickListener
            } else {
                hasDownloads = false
                downloadButton.visibility = View.GONE
                downloadProgressController = null
            }
            downloadButton.isFocusable = false
            downloadButton.isFocusableInTouchMode = false

            if (!isSingleViewMode && feature._hasShare) {
                shareButton.setColors(colors)
                shareButton.setOnClickListener(clickListener)
            } else {
                shareButton.visibility = View.GONE
            }
            shareButton.isFocusable = false
            shareButton.isFocusableInTouchMode = false

        }
    }

    /**
     * Holds the container view that a child feature's fragment is placed into.
     */
    open class ChildViewHolder(val fragmentContainerView: FragmentContainerView) : RecyclerView.ViewHolder(fragmentContainerView)

    /**
     * One list entry, either a feed item or a child feature; isItem tells which constructor built
     * it, and exactly one of item and childFeature is non-null.
     */
    class ItemWrapper {
        val isItem: Boolean
        val item: FeedItem?
        val childFeature: Feature?

        constructor(item: FeedItem) {
            isItem = true
            this.item = item
            childFeature = null
        }

        constructor(childFeature: Feature) {
            isItem = false
            item = null
            this.childFeature = childFeature
        }

        companion object {
            val DIFF_CALLBACK: DiffUtil.ItemCallback<ItemWrapper> = object : DiffUtil.ItemCallback<ItemWrapper>() {
                // Feed items match only when both have the same non-null _id, so items without an
                // id are always treated as new. Child features match by feature _id, and the two
                // kinds never match each other.
                override fun areItemsTheSame(oldItem: ItemWrapper, newItem: ItemWrapper): Boolean {
                    return if (oldItem.isItem && oldItem.item != null) {
                        newItem.isItem && newItem.item != null && oldItem.item._id != null && oldItem.item._id == newItem.item._id
                    } else if (oldItem.isItem) {
                        false
                    } else if (oldItem.childFeature != null) {
                        !newItem.isItem && newItem.childFeature != null && oldItem.childFeature._id == newItem.childFeature._id
                    } else {
                        false
                    }
                }

                // Contents compare with equals on whichever object the old wrapper holds.
                override fun areContentsTheSame(oldItem: ItemWrapper, newItem: ItemWrapper): Boolean {
                    return (oldItem.isItem && oldItem.item != null && oldItem.item == newItem.item)
                            || (!oldItem.isItem && oldItem.childFeature != null && oldItem.childFeature == newItem.childFeature)
                }
            }
        }

    }

    companion object {
        private const val TAG = "RssFeedFragment"
    }
}
