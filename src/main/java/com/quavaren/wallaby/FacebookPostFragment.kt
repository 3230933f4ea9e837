/*
 * Shows one Facebook post passed in through the arguments: its author picture, title, date,
 * message, attached content, like and share counts and comments. It also lets the user like the
 * post, comment on it, delete their own comments, share it and open its links. onCreateView reads
 * the feature colors and the post, fills the views and wires the click listeners.
 * onActivityCreated then settles the user's id, and setUserFacebookId reloads the comments through
 * the Graph API and redraws the like state. The like, comment and delete actions all pass through
 * runWithPublishPermission, which may first fetch /me or start a login asking for publish_actions.
 * While that login runs, the action waits in _onLoginRunnable until onSuccess runs it.
 */
package com.quavaren.wallaby

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.net.MailTo
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.android.volley.toolbox.NetworkImageView
import com.facebook.AccessToken
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.HttpMethod
import com.facebook.internal.CallbackManagerImpl
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.quavaren.view.ColorableImageButton
import com.quavaren.volley.VolleyProvider
import com.quavaren.wallaby.data.FacebookPost
import com.quavaren.wallaby.feature.FacebookPosts
import com.quavaren.wallaby.feature.FeatureColors
import com.talvetix.activity.VideoPlayerActivity
import com.talvetix.util.RichTextUtils
import com.talvetix.view.AlertDialogFragment
import com.radio.station.WAVA.FM.R

import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as its own content click listener, as the listener for links inside the message, and as the
 * LoginManager callback for the publish-permission login.
 */
class FacebookPostFragment : Fragment(), View.OnClickListener,
    RichTextUtils.CustomUrlSpan.OnCustomUrlSpanClickListener, FacebookCallback<LoginResult> {

    /**
     * Assigned in onAttach by casting the host context; its image loader serves every
     * NetworkImageView here, including the comment avatars.
     */
    lateinit var _volleyProvider: VolleyProvider
    lateinit var _feature: FacebookPosts
    lateinit var _post: FacebookPost
    /**
     * Null until the user's id is known. It changes only in setUserFacebookId, where a new id
     * triggers a comment reload, and it survives recreation through onSaveInstanceState.
     */
    var _userFacebookId: String? = null
    /**
     * Holds either the user's own token, when current and unexpired, or the app-level
     * "applicationId|clientToken" string. It is filled into every avatar URL and is replaced by
     * the new token after a successful login.
     */
    var _accessTokenString: String? = null
    /**
     * Starts as the post's comment list from the arguments. reloadComments clears and refills this
     * same list in place before addCommentViews redraws it.
     */
    lateinit var _comments: MutableList<FacebookPost.Comment>

    /**
     * Full-size photo URL returned by the photo-object lookup in onCreateView. Once it is set,
     * tapping the content opens it directly instead of sending another request.
     */
    var _pictureSource: String? = null

    /**
     * Read in onCreateView and filled with a user id and a token string under Locale.US.
     * addCommentViews relies on it, so it must be set before comments are drawn.
     */
    lateinit var _userImageUrlFormat: String
    lateinit var _userImage: NetworkImageView
    lateinit var _title: TextView
    lateinit var _date: TextView
    lateinit var _message: TextView
    lateinit var _contentImage: NetworkImageView
    lateinit var _caption: TextView
    lateinit var _contentContainer: View
    lateinit var _contentText: TextView
    lateinit var _contentInfoButton: TextView
    lateinit var _likes: TextView
    lateinit var _shares: TextView
    lateinit var _likeButton: Button
    lateinit var _commentButton: Button
    lateinit var _shareButton: Button
    lateinit var _commentContainer: ViewGroup
    lateinit var _commentField: EditText
    lateinit var _postButton: Button

    /**
     * Created once and registered with LoginManager, with this fragment as the callback.
     * onActivityResult forwards to it with !!, so that path relies on onCreateView having run
     * first.
     */
    var _facebookCallbackManager: CallbackManagerImpl? = null
    /**
     * At most one action waits here for a publish login. A later request overwrites an earlier
     * one; onSuccess runs it once and clears it, while onCancel and onError only clear it.
     */
    var _onLoginRunnable: Runnable? = null

    /**
     * Shared by a comment's avatar and name. It asks the Graph API for the author's link, and
     * CommentUserCallback opens the result.
     */
    inner class CommentClickHandler(val _comment: FacebookPost.Comment) :
        View.OnClickListener {
        override fun onClick(view: View?) {
            // The Bundle is sized for its single parameter; asking only for "link" limits the
            // reply to what CommentUserCallback reads.
            val parameters = Bundle(1)
            parameters.putString("fields", "link")
            val request = GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/" + _comment.getUserId(),
                parameters,
                null,
                CommentUserCallback(this@FacebookPostFragment)
            )
            request.executeAsync()
        }
    }

    /**
     * The host activity must implement VolleyProvider. A failed cast is rethrown with a message
     * naming the host, so the fragment never runs without an image loader.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            _volleyProvider = context as VolleyProvider
        } catch (e: ClassCastException) {
            throw ClassCastException(
                context.toString() +
                        " must implement VolleyProvider and FeatureSupportInterface"
            )
        }

    }

    /**
     * The id comes from the first source available, in this order: the field itself, then the
     * saved state, then a /me request when a token exists. With no token none of these runs, so
     * the comments from the arguments stay and the like line keeps what onCreateView set.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (_userFacebookId != null) {
            // Passing the id the field already holds does not reload comments, because
            // setUserFacebookId reloads only on a change. It still redraws the like button and
            // count.
            setUserFacebookId(_userFacebookId)
        } else if (savedInstanceState != null && savedInstanceState.containsKey(KEY_USER_ID)) {
            setUserFacebookId(savedInstanceState.getString(KEY_USER_ID))
        } else {
            val token = AccessToken.getCurrentAccessToken()
            if (token != null) {
                // The callback arrives asynchronously, after the views from onCreateView exist,
                // and setUserFacebookId writes to those views.
                GraphRequest.newMeRequest(token, object : GraphRequest.GraphJSONObjectCallback {
                    override fun onCompleted(json: JSONObject?, response: GraphResponse?) {
                        val error = response!!.error
                        if (error != null) {
                            Log.e(TAG, "Error getting user info: " + error.errorMessage)
                        } else {
                            // optString yields an empty string rather than null when "id" is
                            // absent.
                            val userId = json!!.optString("id")
                            setUserFacebookId(userId)
                        }
                    }
                }).executeAsync()
            }
        }
    }

    /**
     * Only a known id is saved; onActivityCreated restores it through its second branch.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        if (_userFacebookId != null) {
            outState.putString(KEY_USER_ID, _userFacebookId)
        }
    }

    /**
     * Forwarding the result lets the login flow reach onSuccess, onCancel or onError after the
     * login screen returns.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        _facebookCallbackManager!!.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val scrollView = inflater.inflate(R.layout.fragment_facebook_post, container, false) as ScrollView
        // The listener sits on the scroll view's only child, so any touch on the post can drop
        // focus from the comment field.
        scrollView.getChildAt(0).setOnTouchListener(ScrollTouchListener())
        _userImage = scrollView.findViewById<View>(R.id.facebookPostUserImage) as NetworkImageView
        _title = scrollView.findViewById<View>(R.id.facebookPostTitle) as TextView
        _date = scrollView.findViewById<View>(R.id.facebookPostDate) as TextView
        _message = scrollView.findViewById<View>(R.id.facebookPostMessage) as TextView
        _contentImage = scrollView.findViewById<View>(R.id.facebookPostContentImage) as NetworkImageView
        _caption = scrollView.findViewById<View>(R.id.facebookPostCaption) as TextView
        _contentContainer = scrollView.findViewById<View>(R.id.facebookPostContentContainer)!!
        _contentText = scrollView.findViewById<View>(R.id.facebookPostContentText) as TextView
        _contentInfoButton = scrollView.findViewById<View>(R.id.facebookPostContentLink) as TextView
        _likes = scrollView.findViewById<View>(R.id.facebookPostPeopleLikes) as TextView
        _shares = scrollView.findViewById<View>(R.id.facebookPostPeopleShares) as TextView
        _likeButton = scrollView.findViewById<View>(R.id.facebookPostLikeButton) as Button
        _commentButton = scrollView.findViewById<View>(R.id.facebookPostCommentButton) as Button
        _shareButton = scrollView.findViewById<View>(R.id.facebookPostShareButton) as Button
        _commentContainer = scrollView.findViewById<View>(R.id.facebookPostCommentContainer) as ViewGroup
        _commentField = scrollView.findViewById<View>(R.id.facebookPostCommentField) as EditText
        _postButton = scrollView.findViewById<View>(R.id.facebookPostPostButton) as Button

        _contentImage.setOnClickListener(this)
        _caption.setOnClickListener(this)
        _contentText.setOnClickListener(this)
        _contentInfoButton.setOnClickListener(this)
        _likeButton.setOnClickListener(LikeClickListener(this))
        _commentButton.setOnClickListener(CommentButtonClickListener(this))
        _shareButton.setOnClickListener(ShareClickListener(this))
        _postButton.setOnClickListener(PostClickListener(this))

        // Both the feature and the post parcelables are required; a missing one fails here rather
        // than later in view setup.
        val args = arguments ?: throw IllegalArgumentException("Missing arguments")
        _feature = args.getParcelable<FacebookPosts>(KEY_FEATURE)!!
        val post: FacebookPost? = args.getParcelable(KEY_POST)
        _post = post!!
        _comments = if (post != null) post.getComments() else mutableListOf()

        val colors = _feature._colors
        scrollView.setBackgroundColor(colors._background)
        val foreground = colors._foreground

        for (textView in arrayOf(_title, _date, _message, _caption, _contentText, _contentInfoButton, _likes, _shares, _commentField)) {
            textView.setTextColor(foreground)
        }

        val buttons = arrayOf(_likeButton, _commentButton, _shareButton, _postButton)
        val buttonTextColors = colors._buttonText
        // Buttons are restyled only when the feature supplies button text colors; otherwise they
        // keep the layout's look.
        if (buttonTextColors != null) {
            for (button in buttons) {
                button.setTextColor(buttonTextColors)
                button.setBackground(colors.getButtonBackgroundDrawable())
            }
        }

        // The field belongs to the fragment instance, so recreating the view does not register a
        // second callback.
        if (_facebookCallbackManager == null) {
            _facebookCallbackManager = CallbackManagerImpl()
            LoginManager.getInstance().registerCallback(_facebookCallbackManager, this)
        }

        // accessToken stays non-null only for a valid user token. The photo-object request below
        // therefore goes out without a user token when there is none.
        var accessToken = AccessToken.getCurrentAccessToken()
        if (accessToken != null && !accessToken.isExpired) {
            _accessTokenString = accessToken.token
        } else {
            // Without a user token, the app id and client token joined by "|" form an app-level
            // token for public reads such as avatar images.
            _accessTokenString = FacebookSdk.getApplicationId() + "|" +
                    FacebookSdk.getClientToken()
            accessToken = null
        }
        _userImageUrlFormat = getString(R.string.facebook_user_image_url_format)
        // The URL format is filled with the poster's id and the token string chosen above; comment
        // avatars use the same format with each commenter's id.
        _userImage.setImageUrl(
            String.format(
                Locale.US,
                _userImageUrlFormat,
                _post.getUserId(),
                _accessTokenString
            ), _volleyProvider.imageLoader
        )

        // The title is the story text with each story tag's range set in bold, or the poster's
        // name in bold when there is no story. A tag whose offset plus length runs past the
        // story's length makes setSpan throw.
        val storyString = _post.getJsonObject().optString("story")
        var story: SpannableString
        if (!TextUtils.isEmpty(storyString)) {
            story = SpannableString(storyString)
            for (tag in _post.getStoryTags()) {
                story.setSpan(
                    StyleSpan(Typeface.BOLD),
                    tag.getOffset(),
                    tag.getOffset() + tag.getLength(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        } else {
            story = SpannableString(_post.getUserName())
            story.setSpan(StyleSpan(Typeface.BOLD), 0, story.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        _title.text = story

        // Posts less than 60000 ms (one minute) old show the "just now" string. For example, 45000
        // ms gives "just now" and 90000 ms gives the formatted date; a date in the future also
        // gives "just now".
        if (System.currentTimeMillis() - _post.getDate().time < 60000) {
            _date.setText(R.string.facebook_just_now)
        } else {
            _date.text = DATE_FORMAT.format(_post.getDate())
        }

        // The message is shown only when it differs from the title text. TextUtils.equals compares
        // the characters, so an equal message leaves the layout's own text in place.
        if (!TextUtils.equals(story, _post.getMessage())) {
            _message.text = _post.getMessage()
            val text = _message.text
            // Only Spanned text can carry URLSpans. A plain String message keeps default link
            // handling and skips this conversion.
            if (text is Spanned) {
                // Replace plain URL spans with clickable custom spans
                val converter = RichTextUtils.CustomUrlSpanConverter(this)
                val spannable = SpannableString(text)
                // Each URLSpan is swapped for a converted custom span over the same start, end and
                // flags. A tap on the link then reaches onClick(url) and goes through openUrl.
                for (span in spannable.getSpans(0, spannable.length, URLSpan::class.java)) {
                    val spanStart = spannable.getSpanStart(span)
                    val spanEnd = spannable.getSpanEnd(span)
                    val spanFlags = spannable.getSpanFlags(span)
                    spannable.removeSpan(span)
                    spannable.setSpan(converter.convert(span), spanStart, spanEnd, spanFlags)
                }
                _message.text = spannable
            }
        }

        // The content box's background is darkened by multiplying it with a border color derived
        // from the foreground, so it matches the feature colors.
        val contentBackground = _contentContainer.background
        val overlayColor = FeatureColors.createBorderColor(_feature._colors._foreground)
        contentBackground.setColorFilter(overlayColor, PorterDuff.Mode.MULTIPLY)

        // There are three layouts. A picture shows the image, any caption, and hides the text and
        // info button. An event shows only its name. Any other post shows only its caption.
        val pictureUrl = _post.getPicture()

        if (!TextUtils.isEmpty(pictureUrl)) {
            // The full-size picture wins over the thumbnail when both are present.
            var imageUrl = _post.getFullPicture()
            if (!TextUtils.isEmpty(imageUrl)) {
                _contentImage.setImageUrl(imageUrl, _volleyProvider.imageLoader)
            } else {
                _contentImage.setImageUrl(pictureUrl, _volleyProvider.imageLoader)
            }

            val captionString = _post.getJsonObject().optString("caption")
            if (TextUtils.isEmpty(captionString)) {
                _caption.visibility = View.GONE
            } else {
                _caption.text = captionString
            }

            _contentText.visibility = View.GONE
            _contentInfoButton.visibility = View.GONE

            // For photos, the photo object is fetched to get its original "source". The result is
            // applied only while the fragment is resumed, and it is kept in _pictureSource for tap
            // handling.
            if ("photo" == _post.getType()) {
                val objectId = _post.getJsonObject().optString("object_id")
                if (!TextUtils.isEmpty(objectId)) {
                    val request = GraphRequest(
                        accessToken,
                        "/$objectId",
                        null,
                        null,
                        object : GraphRequest.Callback {
                            override fun onCompleted(response: GraphResponse) {
                                val error = response.error
                                if (error != null) {
                                    Log.e(TAG, "Error getting photo object: " + error.errorMessage)
                                } else if (isResumed()) {
                                    // This pictureUrl shadows the outer one and holds the "source"
                                    // from the response, not the post's thumbnail.
                                    val pictureUrl = response.getJSONObject()!!.optString("source")
                                    if (!TextUtils.isEmpty(pictureUrl)) {
                                        _contentImage.setImageUrl(pictureUrl, _volleyProvider.imageLoader)
                                        _pictureSource = pictureUrl
                                    }
                                }
                            }
                        })
                    request.executeAsync()
                }
            }
        } else {
            if ("event" == _post.getType()) {
                val nameString = _post.getJsonObject().optString("name")
                if (TextUtils.isEmpty(nameString)) {
                    _contentText.visibility = View.GONE
                } else {
                    _contentText.text = nameString
                }
                _contentImage.visibility = View.GONE
                _caption.visibility = View.GONE
            } else {
                val captionString = _post.getJsonObject().optString("caption")
                if (TextUtils.isEmpty(captionString)) {
                    _caption.visibility = View.GONE
                    // With no picture and no caption, the whole content box becomes INVISIBLE
                    // rather than GONE, so it still takes its layout space.
                    _contentContainer.visibility = View.INVISIBLE
                } else {
                    _caption.text = captionString
                }
                _contentImage.visibility = View.GONE
                _contentText.visibility = View.GONE
                _contentInfoButton.visibility = View.GONE
            }
        }

        val res = resources
        // These counts are provisional; setUserFacebookId later rewrites the like line to account
        // for the user's own like.
        var count = _post.getNumLikes()
        if (count > 0) {
            // The count is both the plural selector and the format argument. Html.fromHtml lets
            // the resource string carry markup such as bold.
            val formatted = res.getQuantityString(R.plurals.facebook_people_likes, count, count)
            //noinspection deprecation
            _likes.text = Html.fromHtml(formatted)
        } else {
            _likes.visibility = View.GONE
        }

        count = _post.getNumShares()
        if (count > 0) {
            val formatted = res.getQuantityString(R.plurals.facebook_people_shares, count, count)
            //noinspection deprecation
            _shares.text = Html.fromHtml(formatted)
        } else {
            _shares.visibility = View.GONE
        }

        // The first comment draw uses the list from the arguments; reloadComments redraws it later
        // once the user id is known.
        addCommentViews(inflater, container, _accessTokenString)

        return scrollView
    }

    fun addCommentViews(inflater: LayoutInflater, container: ViewGroup?, accessToken: String?) {
        val colors = _feature._colors
        val foreground = colors._foreground

        // If there are any comments, add them
        if (_comments.size > 0) {
            val dividerColor = FeatureColors.createBorderColor(foreground)
            _commentContainer.removeAllViews()
            val imageLoader = _volleyProvider.imageLoader
            val commentParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            for (comment in _comments) {
                // One handler per comment is shared by its avatar and its name.
                val clickHandler = CommentClickHandler(
                    comment)

                // The parent is passed only for layout inflation and the row is not attached; it
                // is added below with MATCH_PARENT width and WRAP_CONTENT height.
                val commentView = inflater.inflate(R.layout.facebook_comment_list_item, container, false)

                val divider = commentView.findViewById<View>(R.id.facebookCommentDivider)!!
                divider.setBackgroundColor(dividerColor)

                val userImage = commentView.findViewById<NetworkImageView>(R.id.facebookCommentUserImage)!!
                userImage.setImageUrl(
                    String.format(Locale.US, _userImageUrlFormat, comment.getUserId(), accessToken),
                    imageLoader
                )
                userImage.setOnClickListener(clickHandler)

                val removeButton = commentView.findViewById<ColorableImageButton>(R.id.facebookCommentRemoveButton)!!
                // The remove button is shown only for comments the API marks as removable (the
                // can_remove field requested in reloadComments).
                if (comment.canRemove()) {
                    removeButton.setColors(colors)
                    removeButton.setOnClickListener(CommentRemoveClickHandler(comment))
                } else {
                    removeButton.visibility = View.GONE
                }

                val userName = commentView.findViewById<TextView>(R.id.facebookCommentUserName)!!
                userName.setTextColor(foreground)
                userName.text = comment.getUserName()
                userName.setOnClickListener(clickHandler)

                val message = commentView.findViewById<TextView>(R.id.facebookCommentText)!!
                message.setTextColor(foreground)
                message.text = comment.getMessage()

                val date = commentView.findViewById<TextView>(R.id.facebookCommentDate)!!
                date.setTextColor(foreground)
                date.text = DATE_FORMAT.format(comment.getDate())

                _commentContainer.addView(commentView, commentParams)
            }
        } else {
            // With no comments, a lone TextView child is kept and only recolored. Any other
            // content, such as rows from an earlier load, is removed.
            if (_commentContainer.childCount == 1 && _commentContainer.getChildAt(0) is TextView) {
                // Just set the color
                (_commentContainer.getChildAt(0) as TextView).setTextColor(foreground)
            } else {
                _commentContainer.removeAllViews()
            }
        }
    }

    /**
     * Video posts play their "source" in the in-app player, or open their link when there is no
     * source. Photos open the cached source, or look up the photo object first. All other types
     * open their link.
     */
    override fun onClick(v: View) {
        if ("video" == _post.getType()) {
            val videoUrl = _post.getJsonObject().optString("source")
            if (TextUtils.isEmpty(videoUrl)) {
                openUrl(_post.getLink())
            } else {
                val intent = Intent(activity, VideoPlayerActivity::class.java)
                intent.data = Uri.parse(videoUrl)
                startActivity(intent)
            }
        } else if ("photo" == _post.getType()) {
            if (!TextUtils.isEmpty(_pictureSource)) {
                showPicture(_pictureSource)
            } else {
                val objectId = _post.getJsonObject().optString("object_id")
                if (!TextUtils.isEmpty(objectId)) {
                    val request = GraphRequest(
                        AccessToken.getCurrentAccessToken(),
                        "/$objectId",
                        null,
                        null,
                        object : GraphRequest.Callback {
                            override fun onCompleted(response: GraphResponse) {
                                val error = response.error
                                if (error != null) {
                                    Log.w(TAG, "Error getting photo object: " + error.errorMessage)
                                    if (isResumed()) {
                                        // The fallback picture is full_picture unless it is null
                                        // or empty, and otherwise the thumbnail "picture".
                                        showPicture(_post.getFullPicture().takeUnless { it.isNullOrEmpty() } ?: _post.getPicture())
                                    }
                                } else if (isResumed()) {
                                    val pictureUrl = response.getJSONObject()!!.optString("source")
                                    if (TextUtils.isEmpty(pictureUrl)) {
                                        showPicture(_post.getFullPicture().takeUnless { it.isNullOrEmpty() } ?: _post.getPicture())
                                    } else {
                                        showPicture(pictureUrl)
                                    }
                                }
                            }
                        })
                    request.executeAsync()
                } else {
                    // Without an object id no request is made, and the same fallback picture opens
                    // at once.
                    showPicture(_post.getFullPicture().takeUnless { it.isNullOrEmpty() } ?: _post.getPicture())
                }
            }
        } else {
            openUrl(_post.getLink())
        }
    }

    fun showPicture(imageUrl: String?) {
        val intent = ImageViewerFragment.createFullscreenIntent(activity, Uri.parse(imageUrl))
        startActivity(intent)
    }

    /**
     * Links are dispatched in order. Empty input does nothing. A leading "/" is prefixed with the
     * Facebook site root. mailto opens a mail composer and tel: the dialer. Video and audio files
     * play. Everything else opens in the in-app web view.
     */
    fun openUrl(urlString: String?) {
        var urlString = urlString
        if (TextUtils.isEmpty(urlString)) {
            return
        } else if (urlString!!.startsWith("/")) {
            // Relative path, assume facebook.com
            urlString = "https://www.facebook.com" + urlString
        }
        // EXTRA_EMAIL and EXTRA_CC take String arrays, hence the single-element arrays. The
        // "message/rfc822" type narrows the handlers to mail apps, and a missing handler is
        // silently ignored.
        if (MailTo.isMailTo(urlString)) {
            val mailTo = MailTo.parse(urlString)
            val intent = Intent(Intent.ACTION_SEND)
            if (mailTo.to != null) {
                intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(mailTo.to))
            }
            intent.putExtra(Intent.EXTRA_TEXT, mailTo.body)
            intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.subject)
            if (mailTo.cc != null) {
                intent.putExtra(Intent.EXTRA_CC, arrayOf(mailTo.cc))
            }
            intent.type = "message/rfc822"
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                //No activity can handle this
            }

            return
        }

        // tel: links open the dialer with the number filled in rather than placing a call; no
        // dialer means nothing happens.
        if (urlString.startsWith("tel:")) {
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse(urlString))
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                //Again nothing can handle this
            }

            return
        }

        // See if the URL is a file
        val extension = MimeTypeMap.getFileExtensionFromUrl(urlString)
        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        if (type != null) {
            if (type.startsWith("video/")) {
                val intent = Intent(activity, VideoPlayerActivity::class.java)
                intent.data = Uri.parse(urlString)
                startActivity(intent)
                return
            } else if (type.startsWith("audio/")) {
                val intent = Intent(Intent.ACTION_VIEW)
                // normalizeMimeType lowercases the type and strips any parameters before it is
                // matched against handlers.
                intent.setDataAndType(Uri.parse(urlString), Intent.normalizeMimeType(type))
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    //No activity can handle this
                }

                return
            }
        }

        // Unhandled URLs open in WebLinkFragment inside FragmentContainerActivity, drawn in the
        // feature's background and foreground colors.
        val colors = _feature._colors
        val intent = FragmentContainerActivity.createIntent(
            activity, WebLinkFragment::class.java.name, WebLinkFragment.createArguments(
                colors._background, colors._foreground, urlString
            )
        )
        startActivity(intent)
    }

    /**
     * Only asks for confirmation; the deletion itself happens in CommentDeleteListener once the
     * user agrees.
     */
    inner class CommentRemoveClickHandler(val _comment: FacebookPost.Comment) :
        View.OnClickListener {
        override fun onClick(view: View?) {
            val dialog = AlertDialogFragment.newInstance(0, R.string.facebook_confirm_delete_comment, true)
            dialog.setListener(CommentDeleteListener(this@FacebookPostFragment, _comment))
            // The child fragment manager ties the dialog to this fragment rather than to the
            // activity.
            dialog.show(childFragmentManager, "dialog")
        }
    }

    /**
     * Fetches the post's comments with the author, text, time and removability, replaces _comments
     * and redraws them. Any error is logged and leaves the shown comments as they were.
     */
    fun reloadComments() {
        val parameters = Bundle(1)
        parameters.putString("fields", "from,message,created_time,can_remove")
        val request = GraphRequest(
            AccessToken.getCurrentAccessToken(),
            "/" + _post.getId() + "/comments",
            parameters,
            HttpMethod.GET,
            object : GraphRequest.Callback {
                override fun onCompleted(response: GraphResponse) {
                    val error = response.error
                    if (error != null) {
                        Log.e(TAG, "Error loading comments: " + error.errorMessage)
                    } else {
                        try {
                            // getJSONArray throws when "data" is missing. This happens before the
                            // clear, so the list stays intact in that case.
                            val data = response.getJSONObject()!!.getJSONArray("data")
                            // If a later entry fails to parse, the list keeps only the entries
                            // added so far and the views are not rebuilt.
                            _comments.clear()
                            run {
                                var i = 0
                                val length = data.length()
                                while (i < length) {
                                    _comments.add(FacebookPost.Comment(data.getJSONObject(i)))
                                    ++i
                                }
                            }

                            // A detached fragment has no activity, so the redraw is skipped even
                            // though _comments was already replaced.
                            val inflater = (activity ?: return).getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                            addCommentViews(inflater, _commentContainer, _accessTokenString)
                        } catch (e: JSONException) {
                            Log.e(TAG, "Error parsing comments: " + e.message, e)
                        }

                    }
                }
            })
        request.executeAsync()
    }

    /**
     * Comments reload only for a new non-null id, but the like button and like line are redrawn on
     * every call.
     */
    fun setUserFacebookId(userId: String?) {
        if (userId != null && userId != _userFacebookId) {
            _userFacebookId = userId
            reloadComments()
        }

        // The user's own like is taken out of the count. For example, 5 likes including the user
        // selects the button, shows the unlike text and the "people and you" plural with 4. 1 like
        // that is the user's shows the "you like" string. 0 likes without the user hides the line.
        val userLikes = if (_post.hasUserLiked(userId)) 1 else 0
        var likeCount = _post.getNumLikes()
        if (userLikes != 0) {
            _likeButton.isSelected = true
            _likeButton.setText(R.string.facebook_unlike)
            _likes.visibility = View.VISIBLE
            likeCount--
            if (likeCount == 0) {
                _likes.setText(R.string.facebook_you_like)
            } else {
                val formatted = resources.getQuantityString(
                    R.plurals.facebook_people_and_you_likes, likeCount, likeCount
                )
                //noinspection deprecation
                _likes.text = Html.fromHtml(formatted)
            }
        } else {
            _likeButton.isSelected = false
            _likeButton.setText(R.string.facebook_like)
            if (likeCount > 0) {
                _likes.visibility = View.VISIBLE
                val formatted = resources.getQuantityString(
                    R.plurals.facebook_people_likes, likeCount, likeCount
                )
                //noinspection deprecation
                _likes.text = Html.fromHtml(formatted)
            } else {
                _likes.visibility = View.GONE
            }
        }
    }

    /**
     * With a valid token but no known id, /me is fetched first and PublishUserInfoCallback calls
     * back into this method. A valid token that already holds publish_actions runs the action at
     * once. Anything else parks the action and starts a login.
     */
    fun runWithPublishPermission(runnable: Runnable) {
        val token = AccessToken.getCurrentAccessToken()
        if (token != null && !token.isExpired) {
            if (_userFacebookId == null) {
                GraphRequest.newMeRequest(token, PublishUserInfoCallback(this, runnable)).executeAsync()
                return
            } else if (token.permissions.contains("publish_actions")) {
                runnable.run()
                return
            }
        }
        // Ask for publish permission; the runnable is run after a successful login
        _onLoginRunnable = runnable
        // Login results arrive through onActivityResult and then the registered callback, so the
        // parked runnable runs only on success.
        LoginManager.getInstance().logInWithPublishPermissions(this, Collections.singleton("publish_actions"))
    }

    /**
     * The new token is used for avatar URLs drawn from now on; rows already on screen keep their
     * old URLs until the next redraw.
     */
    override fun onSuccess(loginResult: LoginResult) {
        val token = loginResult.accessToken
        if (token != null) {
            _accessTokenString = token.token
        }
        if (_onLoginRunnable != null) {
            _onLoginRunnable!!.run()
            _onLoginRunnable = null
        }
    }

    override fun onCancel() {
        _onLoginRunnable = null
    }

    override fun onError(exception: FacebookException) {
        _onLoginRunnable = null
        Log.e(TAG, "Error logging in to Facebook with publish permission: " + exception.message, exception)
    }

    /**
     * Called by the custom URL spans placed in the message during onCreateView.
     */
    override fun onClick(url: String) {
        openUrl(url)
    }

    /**
     * Uses the post link, made absolute when it starts with "/", or the site root plus the post id
     * when there is no link. With no app to view it, the link falls back to openUrl's in-app
     * handling.
     */
    fun openPostExternal() {
        var url = _post.getLink()
        if (TextUtils.isEmpty(url)) {
            url = "https://www.facebook.com/" + _post.getId()
        } else if (url.startsWith("/")) {
            url = "https://www.facebook.com$url"
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            openUrl(url)
        }

    }

    /** Likes the post, or takes the like back when the user already likes it. */
    class LikeClickListener(val _fragment: FacebookPostFragment) : View.OnClickListener {
        /**
         * Whether the post is liked is read when the action finally runs, after any login, and
         * this picks DELETE or POST. On success the local post JSON is flipped through
         * setUserLiked, but only while the fragment is still added.
         */
        override fun onClick(view: View) {
            _fragment.runWithPublishPermission(Runnable {
                val fragment = _fragment
                val liked = fragment._post.hasUserLiked(fragment._userFacebookId)
                GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "/" + fragment._post.getId() + "/likes",
                    null,
                    if (liked) HttpMethod.DELETE else HttpMethod.POST,
                    GraphRequest.Callback { response ->
                        val error = response.error
                        if (error != null) {
                            Log.e(TAG, "Error changing like: " + error.errorMessage)
                        } else if (fragment.isAdded) {
                            fragment.setUserLiked(!liked)
                        }
                    }).executeAsync()
            })
        }
    }

    /** Moves to the comment field and opens the keyboard. */
    class CommentButtonClickListener(val _fragment: FacebookPostFragment) : View.OnClickListener {
        /**
         * The field takes focus first so that the implicit keyboard request has a target.
         */
        override fun onClick(view: View) {
            val field = _fragment._commentField
            field.requestFocus()
            val imm = field.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            imm?.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /** Shares the post: opens it on Facebook, where it can be shared. */
    class ShareClickListener(val _fragment: FacebookPostFragment) : View.OnClickListener {
        override fun onClick(view: View) {
            _fragment.openPostExternal()
        }
    }

    /** Posts the text of the comment field as a comment on the post. */
    class PostClickListener(val _fragment: FacebookPostFragment) : View.OnClickListener {
        override fun onClick(view: View) {
            // Blank or whitespace-only input sends nothing. The text is captured now, so a login
            // in between still posts what was typed at the time of the tap.
            val message = _fragment._commentField.text.toString().trim()
            if (message.isEmpty()) {
                return
            }
            _fragment.runWithPublishPermission(Runnable {
                val fragment = _fragment
                val parameters = Bundle(1)
                parameters.putString("message", message)
                GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "/" + fragment._post.getId() + "/comments",
                    parameters,
                    HttpMethod.POST,
                    GraphRequest.Callback { response ->
                        val error = response.error
                        if (error != null) {
                            Log.e(TAG, "Error posting comment: " + error.errorMessage)
                        } else {
                            // After a successful post, the field is emptied and the comments are
                            // fetched again so the new one appears.
                            fragment._commentField.text.clear()
                            fragment.reloadComments()
                        }
                    }).executeAsync()
            })
        }
    }

    /** A touch on the post outside the comment field takes the focus and the keyboard away from it. */
    class ScrollTouchListener : View.OnTouchListener {
        /**
         * Focus is cleared on touch-down only. Returning false leaves the touch for scrolling and
         * clicks.
         */
        override fun onTouch(view: View, event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_DOWN) {
                val focused = view.findFocus()
                if (focused is EditText) {
                    focused.clearFocus()
                    val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                    imm?.hideSoftInputFromWindow(focused.windowToken, 0)
                }
            }
            return false
        }
    }

    /** Opens the Facebook page of a comment's author, from the answer to /{user}?fields=link. */
    class CommentUserCallback(val _fragment: FacebookPostFragment) : GraphRequest.Callback {
        override fun onCompleted(response: GraphResponse) {
            val error = response.error
            val json = response.getJSONObject()
            // A missing JSON body counts as a failure even without an error. A missing "link"
            // passes null to openUrl, which then does nothing.
            if (error != null || json == null) {
                Log.e(TAG, "Error getting comment user: " + error?.errorMessage)
            } else if (_fragment.isResumed) {
                _fragment.openUrl(json.optString("link", null))
            }
        }
    }

    /** Deletes the comment once the user confirms. */
    class CommentDeleteListener(val _fragment: FacebookPostFragment, val _comment: FacebookPost.Comment) :
        AlertDialogFragment.AlertDialogFragmentListener {
        /**
         * Confirming deletes the comment by its id once publish permission is granted, then
         * reloads the comments.
         */
        override fun onAlertDialogPositiveButton() {
            _fragment.runWithPublishPermission(Runnable {
                GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "/" + _comment.getId(),
                    null,
                    HttpMethod.DELETE,
                    GraphRequest.Callback { response ->
                        val error = response.error
                        if (error != null) {
                            Log.e(TAG, "Error deleting comment: " + error.errorMessage)
                        } else {
                            _fragment.reloadComments()
                        }
                    }).executeAsync()
            })
        }

        /**
         * Declining leaves the comment untouched.
         */
        override fun onAlertDialogNegativeButton() {
        }
    }

    /** Takes the user's id from /me, then goes on asking for publish permission for the runnable. */
    class PublishUserInfoCallback(val _fragment: FacebookPostFragment, val _runnable: Runnable) :
        GraphRequest.GraphJSONObjectCallback {
        /**
         * On failure it skips straight to a publish login with the action parked. On success it
         * stores the id and calls runWithPublishPermission again; the id is now non-empty, so that
         * call cannot come back here.
         */
        override fun onCompleted(obj: JSONObject?, response: GraphResponse?) {
            val error = response?.error
            val userId = obj?.optString("id")
            if (error != null || TextUtils.isEmpty(userId)) {
                Log.e(TAG, "Error getting user info: " + error?.errorMessage)
                _fragment._onLoginRunnable = _runnable
                LoginManager.getInstance().logInWithPublishPermissions(_fragment, Collections.singleton("publish_actions"))
            } else {
                _fragment.setUserFacebookId(userId)
                _fragment.runWithPublishPermission(_runnable)
            }
        }
    }

    /** Records the user's like (or its removal) in the post and shows it. */
    fun setUserLiked(liked: Boolean) {
        // Without a known user id nothing changes.
        val userId = _userFacebookId ?: return
        val json = _post.getJsonObject()
        // Missing "likes" and "data" entries are created, so the path exists in the post JSON from
        // here on.
        val likes = json.optJSONObject("likes") ?: JSONObject().also { json.put("likes", it) }
        val data = likes.optJSONArray("data") ?: JSONArray().also { likes.put("data", it) }
        var index = -1
        // Finds the index of the user's entry; if the id appears more than once, the last match
        // wins.
        for (i in 0 until data.length()) {
            if (userId == data.optJSONObject(i)?.optString("id")) index = i
        }
        // Only a real change goes on to the count and redraw. Liking an already-liked post, or
        // unliking one that is not liked, returns here.
        if (liked && index < 0) {
            data.put(JSONObject().put("id", userId))
        } else if (!liked && index >= 0) {
            data.remove(index)
        } else {
            return
        }
        val summary = likes.optJSONObject("summary")
        if (summary != null && summary.has("total_count")) {
            // total_count moves by one and never drops below zero. For example, 3 becomes 4 on a
            // like and 2 on an unlike, while 0 stays 0 on an unlike.
            summary.put("total_count", Math.max(0, summary.optInt("total_count") + if (liked) 1 else -1))
        }
        // The same id is passed again, so comments are not reloaded; only the like button and like
        // line are redrawn.
        setUserFacebookId(userId)
    }

    companion object {

        private val TAG = "FacebookPostFragment"
        /**
         * The month name, day, literal "at", 12-hour time and am/pm marker use the default locale
         * captured at class load. Post and comment dates share this format.
         */
        @JvmField
        val DATE_FORMAT = SimpleDateFormat("MMMM d 'at' h:mma", Locale.getDefault())
        /**
         * Key under which onSaveInstanceState stores the user id.
         */
        private val KEY_USER_ID = "com.quavaren.wallaby.USER_ID"

        /**
         * Argument keys for the feature and post parcelables that onCreateView requires.
         */
        private val KEY_FEATURE = "com.quavaren.wallaby.FEATURE"
        private val KEY_POST = "com.quavaren.wallaby.POST"
    }
}
