/*
 * Builds the app's configurable screen elements as concrete subclasses, from either a server JSON
 * record or a Parcel. FeatureDeserializer and CREATOR both gather the same eleven common values
 * and pass them to instantiateFeature. That method picks a subclass by FeatureType and copies
 * typed values from the free-form settings object into that subclass's own fields. Only the common
 * values and the settings text go into a Parcel, so every subclass field is parsed again from
 * settings when a feature is read back. The settings getters turn missing or JSON-null entries,
 * and malformed colours, into defaults. Equality and hashing compare the common fields, and
 * ordering uses only _order.
 */
package com.quavaren.wallaby.feature;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.util.StateSet;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.quavaren.wallaby.data.AlarmAudio;
import com.quavaren.wallaby.volley.GsonCustomDeserializer;
import com.talvetix.util.EnumConverter;
import com.talvetix.util.ReverseEnumMap;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Abstract base for every feature. Concrete subclasses supply onSelected and may override
 * fragmentForContainer; this class owns the shared fields, the settings readers and the parcel
 * format. It implements raw Comparable, so compareTo accepts any Object and casts it.
 */
public abstract class Feature implements Parcelable, Comparable {

    /**
     * Reads the values in exactly the order writeToParcel writes them, so changing one method
     * without the other shifts every later read. Enum fields travel as integer codes, with -1
     * written where the enum was null, and are turned back into constants through the same reverse
     * maps the JSON path uses.
     */
    public static final Creator<Feature> CREATOR = new Creator<Feature>() {
        @Override
        public Feature createFromParcel(Parcel in) {
            final int id = in.readInt();
            final String name = in.readString();
            final int typeValue = in.readInt();
            final FeatureType type = FeatureType.REVERSEMAP.get(typeValue);
            final int displayTypeValue = in.readInt();
            final DisplayType displayType = DisplayType.REVERSEMAP.get(displayTypeValue);
            final String image = in.readString();
            // Pairs with writeStringList; a list written as null comes back as null here.
            final ArrayList<String> deepLinks = in.createStringArrayList();
            final String userLevel = in.readString();
            final int order = in.readInt();
            final DetailDisplayType detailDisplayType = DetailDisplayType.getForValue(in.readInt());
            final int parent = in.readInt();
            // Settings travel as one JSON text produced by Gson in writeToParcel. A null read is
            // still handled, so the feature always gets a non-null settings object.
            final String settingsJson = in.readString();
            final JsonObject settings;
            if (settingsJson != null) {
                JsonObject json;
                try {
                    // Text that parses to something other than an object, such as an array or a
                    // bare number, is replaced by an empty object, and so is text that fails to
                    // parse. The subclass fields then fall back to their defaults instead of the
                    // read failing.
                    final JsonElement element = JsonParser.parseString(settingsJson);
                    if (element instanceof JsonObject) {
                        json = element.getAsJsonObject();
                    } else {
                        json = new JsonObject();
                    }
                } catch (JsonSyntaxException e) {
                    json = new JsonObject();
                }
                settings = json;
            } else {
                settings = new JsonObject();
            }
            // Rebuilding through the factory, instead of reading subclass fields from the parcel,
            // is what restores the subclass-specific values: they are parsed again from settings
            // exactly as on the JSON path.
            return instantiateFeature(id, name, type, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
        }

        // Standard Parcelable array factory; its entries stay null until the caller fills them.
        @Override
        public Feature[] newArray(int size) {
            return new Feature[size];
        }
    };

    /**
     * Server-assigned identifier; the JSON path also uses it as the fallback deep link.
     */
    public final int _id;
    public final String _name;
    /**
     * Null when the wire code resolved to no FeatureType; such a feature is built as
     * UnknownFeature.
     */
    public final FeatureType _type;

    /**
     * Where the feature is placed; null when the display code did not resolve.
     */
    public final DisplayType _displayType;
    public final String _image;
    /**
     * Stored exactly as the caller passed it. From the JSON path it is either the parsed
     * deep_links array or a one-element list holding the id as text.
     */
    public final List<String> _deepLinks;
    public final String _userLevel;
    /**
     * Sort key for compareTo; lower values sort first.
     */
    public final int _order;

    public final DetailDisplayType _detailDisplayType;
    /**
     * Id of the containing feature; 0 when the JSON record had no parent_id.
     */
    public final int _parent;

    /**
     * Raw settings as received. Never null once the constructor has run, and the source for every
     * subclass field and for the parcel copy.
     */
    public final JsonObject _settings;
    /**
     * Colour set derived once from settings during construction.
     */
    public final FeatureColors _colors;

    /**
     * From show_title; false when the key is absent or JSON null.
     */
    public final boolean _showTitle;
    /**
     * From show_title_left; false when absent.
     */
    public final boolean _titleAlignStart;

    /**
     * Stores the common values and derives the colours and title flags from settings. A null
     * settings argument is replaced by an empty object before anything reads it, so the settings
     * helpers never receive a null object.
     */
    @SuppressWarnings("unchecked")
    public Feature(int id, String name, FeatureType type, DisplayType displayType, String image,
            List<String> deepLinks, String userLevel, int order,
            DetailDisplayType detailDisplayType, int parent, JsonObject settings) {

        _id = id;
        _name = name;
        _type = type;

        _displayType = displayType;
        _image = image;
        _deepLinks = deepLinks;
        _userLevel = userLevel;
        _order = order;

        _detailDisplayType = detailDisplayType;
        _parent = parent;

        if (settings == null) {
            settings = new JsonObject();
        }

        // _settings must be assigned before the getSettingBoolean calls below, because the
        // instance overload reads this field, not the local argument.
        _settings = settings;
        _colors = new FeatureColors(settings);

        _showTitle = getSettingBoolean("show_title");
        _titleAlignStart = getSettingBoolean("show_title_left");
    }

    /**
     * Public pass-through to the private factory with the same argument list. It adds no checks of
     * its own.
     */
    public static Feature _access$000(int id, String name, FeatureType type, DisplayType displayType, String image,
            List<String> deepLinks, String userLevel, int order, DetailDisplayType detailDisplayType,
            int parent, JsonObject settings) {
        return instantiateFeature(id, name, type, displayType, image, deepLinks, userLevel, order, detailDisplayType,
                parent, settings);
    }

    /**
     * Chooses the concrete class for a type. For many types it then fills that instance's extra
     * fields from settings after construction. Those reads use feature._settings, which the base
     * constructor has already made non-null. A null type, and any type with no case below,
     * produces UnknownFeature. Every other value is read with a default, so a sparse settings
     * object still yields a usable feature.
     */
    @SuppressWarnings("SameParameterValue")
    private static Feature instantiateFeature(int id, String name, FeatureType type, DisplayType displayType, String image,
            List<String> deepLinks, String userLevel, int order, DetailDisplayType detailDisplayType,
            int parent, JsonObject settings) {
        Feature feature;

        // Logs every build at debug level, naming the type or marking it as null.
        Log.d("Feature", "instantiateFeature: " + id + ", " + name + ", " + (type != null ? type.name() : "null type"));
        if (type == null) {
            feature = new UnknownFeature(id, name, type, displayType, image, deepLinks, userLevel, order, detailDisplayType,
                    parent, settings);
        } else {
            // Some constructors receive the type and some do not; the others get every other
            // common value in the same order.
            switch (type) {
                case SCROLLING_CONTAINER:
                    feature = new ScrollingContainer(id, name, type, displayType, image, deepLinks, userLevel, order, detailDisplayType,
                            parent, settings);
                    break;

                case BUTTON_CONTAINER:
                    feature = new ButtonContainer(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType,
                            parent, settings);
                    break;

                case FORM_TO_EMAIL:
                    feature = new FormToEmail(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType,
                            parent, settings);
                    break;

                case QUIT:
                    feature = new Quit(id, name, type, displayType, image, deepLinks, userLevel, order, detailDisplayType,
                            parent, settings);
                    break;

                case REGISTRATION:
                    feature = new Registration(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType,
                            parent, settings);
                    break;

                case MENU_BUTTON:
                    feature = new MenuButton(id, name, type, displayType, image, deepLinks, userLevel, order, detailDisplayType,
                            parent, settings);
                    break;

                case HOME_BUTTON:
                    feature = new HomeButton(id, name, type, displayType, image, deepLinks, userLevel, order, detailDisplayType,
                            parent, settings);
                    break;

                case AUDIO_PLAYER:
                    feature = new AudioPlayer(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType,
                            parent, settings);
                    break;

                case WEB_LINK:
                    feature = new WebLink(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType,
                            parent, settings);
                    break;

                // FacebookPosts reads its handles, content display type, limit, logo colour and
                // posting flag from settings. Absent ints become 0, so a missing
                // content_display_type is looked up as 0, the code NONE carries, and a missing
                // limit is 0.
                case FACEBOOK_POSTS:
                    feature = new FacebookPosts(id, name, type, displayType, image, deepLinks, userLevel, order, detailDisplayType,
                            parent, settings);
                    // handles is one comma-separated string; a null or empty value gives an empty
                    // mutable list.
                    final String handlesSetting = getSettingString(feature._settings, "handles");
                    // String.split drops trailing empty pieces but keeps inner ones. So "a, b,"
                    // gives two handles, while "a,,b" gives three with an empty one in the middle.
                    final String[] handles = TextUtils.isEmpty(handlesSetting) ? new String[0] : handlesSetting.split(",");
                    ((FacebookPosts) feature)._handles = new ArrayList<>(handles.length);
                    // Each piece is trimmed, so spaces around commas never reach the stored names.
                    for (String handle : handles) {
                        ((FacebookPosts) feature)._handles.add(handle.trim());
                    }
                    ((FacebookPosts) feature)._contentDisplayType = DetailDisplayType.getForValue(getSettingInt(feature._settings, "content_display_type"));
                    ((FacebookPosts) feature)._limit = getSettingInt(feature._settings, "limit");
                    ((FacebookPosts) feature)._logoColor = ((FacebookPosts)feature).getSettingColor(FacebookPosts.FACEBOOK_BLUE, "logo_color");
                    // The foreground colour is nullable here, and black is used when settings
                    // supplied none.
                    final Integer foreground = feature._colors._foreground;
                    ((FacebookPosts)feature).getSettingColor(foreground != null ? foreground : Color.BLACK, "links_color");
                    ((FacebookPosts) feature)._hasPosting = ((FacebookPosts)feature).getSettingBoolean("allow_posting");
                    break;

                case INSTAGRAM:
                    // The Instagram feature reads a client id, a token, tag and user lists and a
                    // limit. Missing strings stay null and a missing limit is 0.
                    feature = new Instagram(id, name, type, displayType, image, deepLinks, userLevel, order, detailDisplayType,
                            parent, settings);
                    ((Instagram) feature)._clientId = getSettingString(feature._settings, "client_id");
                    ((Instagram) feature)._token = getSettingString(feature._settings, "token");
                    final String tags = getSettingString(feature._settings, "tags");
                    // Unlike the handle lists, an empty tags setting gives the immutable
                    // Collections.emptyList, so later code must not add to it.
                    if (TextUtils.isEmpty(tags)) {
                        ((Instagram) feature)._tags = Collections.emptyList();
                    } else {
                        // Split and trimmed like handles: " news , music" becomes ["news",
                        // "music"].
                        final String[] tagArray = tags.split(",");
                        ((Instagram) feature)._tags = new ArrayList<>(tagArray.length);
                        for (String tag : tagArray) {
                            ((Instagram) feature)._tags.add(tag.trim());
                        }
                    }
                    final String users = getSettingString(feature._settings, "users");
                    // Users follow the same rule as tags: empty or absent gives an immutable empty
                    // list, anything else a trimmed mutable list.
                    if (TextUtils.isEmpty(users)) {
                        ((Instagram) feature)._users = Collections.emptyList();
                    } else {
                        final String[] userArray = users.split(",");
                        ((Instagram) feature)._users = new ArrayList<>(userArray.length);
                        for (String user : userArray) {
                            ((Instagram) feature)._users.add(user.trim());
                        }
                    }
                    ((Instagram) feature)._limit = getSettingInt(feature._settings, "limit");
                    break;

                case BANNER_AD:
                    feature = new BannerAd(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType,
                            parent, settings);
                    break;

                case SLEEP_TIMER:
                    feature = new SleepTimer(id, name, type, displayType, image, deepLinks, userLevel, order, detailDisplayType,
                            parent, settings);
                    break;

                case APP_SETTINGS:
                    feature = new AppSettings(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType,
                            parent, settings);
                    break;

                case SEND_EMAIL:
                    // Email action: address, subject and message come from the email, subject and
                    // message keys, and each is null when absent.
                    feature = new SendEmail(id, name, type, displayType, image, deepLinks, userLevel, order, detailDisplayType,
                            parent, settings);
                    ((SendEmail) feature)._address = getSettingString(feature._settings, "email");
                    ((SendEmail) feature)._subject = getSettingString(feature._settings, "subject");
                    ((SendEmail) feature)._message = getSettingString(feature._settings, "message");
                    break;

                case TWITTER_POSTS:
                    // TwitterPosts handles its handles, content display type and limit like
                    // FacebookPosts. It adds bird and link colours and the posting and replies
                    // flags, which default to false.
                    feature = new TwitterPosts(id, name, type, displayType, image, deepLinks, userLevel, order, detailDisplayType,
                            parent, settings);
                    final String twitterSetting = getSettingString(feature._settings, "handles");
                    // An empty or missing handles setting gives an empty mutable list here, not an
                    // immutable one.
                    final String[] twitter = TextUtils.isEmpty(twitterSetting) ? new String[0] : twitterSetting.split(",");
                    ((TwitterPosts) feature)._handles = new ArrayList<>(twitter.length);
                    for (String handle : twitter) {
                        ((TwitterPosts) feature)._handles.add(handle.trim());
                    }
                    ((TwitterPosts) feature)._contentDisplayType = DetailDisplayType.getForValue(getSettingInt(feature._settings, "content_display_type"));
                    ((TwitterPosts) feature)._limit = getSettingInt(feature._settings, "limit");
                    ((TwitterPosts) feature)._birdColor = ((TwitterPosts)feature).getSettingColor(TwitterPosts.TWITTER_BLUE, "bird_color");
                    // Link colour defaults to the foreground colour, or to black when settings
                    // gave no foreground.
                    final Integer twitterColor = feature._colors._foreground;
                    ((TwitterPosts) feature)._linkColor = ((TwitterPosts)feature).getSettingColor(twitterColor != null ? twitterColor : Color.BLACK, "links_color");
                    ((TwitterPosts) feature)._hasPosting = ((TwitterPosts)feature).getSettingBoolean("allow_posting");
                    ((TwitterPosts) feature)._showReplies = ((TwitterPosts)feature).getSettingBoolean("include_replies");
                    break;

                case RECENTLY_PLAYED:
                    // Most flags here go through the instance getSettingBoolean and default to
                    // false. include_name goes through the static overload with a default of true,
                    // so a missing key still shows the name. stream_id, limit and ads_expire
                    // default to 0, and share_link and triton_mount stay null when absent.
                    feature = new RecentlyPlayed(id, name, type, displayType, image, deepLinks, userLevel, order, detailDisplayType,
                            parent, settings);
                    ((RecentlyPlayed) feature)._hasImage = ((RecentlyPlayed)feature).getSettingBoolean("image");
                    ((RecentlyPlayed) feature)._hasShare = ((RecentlyPlayed)feature).getSettingBoolean("share");
                    ((RecentlyPlayed) feature)._hasFavorite = ((RecentlyPlayed)feature).getSettingBoolean("favorite");
                    ((RecentlyPlayed) feature)._hasInfo = ((RecentlyPlayed)feature).getSettingBoolean("tune_genie");
                    ((RecentlyPlayed) feature)._hasName = getSettingBoolean(feature._settings, "include_name", true);
                    ((RecentlyPlayed) feature)._streamId = getSettingInt(feature._settings, "stream_id");
                    ((RecentlyPlayed) feature)._limit = getSettingInt(feature._settings, "limit");
                    ((RecentlyPlayed) feature)._alternateShareLink = getSettingString(feature._settings, "share_link");
                    ((RecentlyPlayed) feature)._show = getSettingString(feature._settings, "show_type");
                    // Only a missing or JSON-null show_type falls back to "songs"; an empty string
                    // is kept as is. Triton use below needs both a non-empty triton_mount and
                    // triton set to true, so a mount of "" with triton true still gives false.
                    if (((RecentlyPlayed) feature)._show == null) {
                        //default
                        ((RecentlyPlayed) feature)._show = "songs";
                    }
                    ((RecentlyPlayed) feature)._keepAds = ((RecentlyPlayed)feature).getSettingBoolean("keep_ad_around");
                    ((RecentlyPlayed) feature)._adsExpire = getSettingInt(feature._settings, "ads_expire");
                    ((RecentlyPlayed) feature)._roundedStyle = ((RecentlyPlayed)feature).getSettingBoolean("rounded_style");
                    ((RecentlyPlayed) feature)._tritonMount = getSettingString(feature._settings, "triton_mount");
                    ((RecentlyPlayed) feature)._useTriton = (((RecentlyPlayed) feature)._tritonMount != null && !((RecentlyPlayed) feature)._tritonMount.isEmpty()) &&
                            ((RecentlyPlayed)feature).getSettingBoolean("triton");
                    break;

                case SPORTS_TICKER:
                    // The sports ticker gets its own Random, plus its feed, random-number flag,
                    // status strings, item name and tag descriptions. Sport and winner colours
                    // fall back to the foreground colour when their keys are absent or invalid.
                    feature = new SportsTicker(id, name, type, displayType, image, deepLinks, userLevel, order, detailDisplayType,
                            parent, settings);
                    ((SportsTicker) feature)._random = new Random();
                    ((SportsTicker) feature)._feed = getSettingString(feature._settings, "feed");
                    ((SportsTicker) feature)._useRandomNumber = ((SportsTicker)feature).getSettingBoolean("random_number");
                    final int foregroundColor = feature._colors._foreground;
                    ((SportsTicker) feature)._sportColor = ((SportsTicker)feature).getSettingColor(foregroundColor, "sport_color");
                    ((SportsTicker) feature)._winnerColor = ((SportsTicker)feature).getSettingColor(foregroundColor, "winner_color");
                    ((SportsTicker) feature)._statusFinal = getSettingString(feature._settings, "status_match_final");
                    ((SportsTicker) feature)._statusPregame = getSettingString(feature._settings, "status_match_pregame");
                    ((SportsTicker) feature)._sportNameMap = ((SportsTicker)feature).getSettingObject("sport_name_map");
                    ((SportsTicker) feature)._itemTagName = getSettingString(feature._settings, "item_name");
                    // sport_name_map above stays a raw JsonObject or null. Each tag key from here
                    // on becomes an XmlTagSettings only when it holds an object; a missing, null
                    // or non-object value leaves the tag null.
                    final JsonObject sportTag = ((SportsTicker)feature).getSettingObject("sport");
                    ((SportsTicker) feature)._sportTag = sportTag != null ? new XmlTagSettings(sportTag) : null;
                    final JsonObject homeName = ((SportsTicker)feature).getSettingObject("home_name");
                    ((SportsTicker) feature)._homeNameTag = homeName != null ? new XmlTagSettings(homeName) : null;
                    final JsonObject homeAlias = ((SportsTicker)feature).getSettingObject("home_alias");
                    ((SportsTicker) feature)._homeAliasTag = homeAlias != null ? new XmlTagSettings(homeAlias) : null;
                    final JsonObject homeScore = ((SportsTicker)feature).getSettingObject("home_score");
                    ((SportsTicker) feature)._homeScoreTag = homeScore != null ? new XmlTagSettings(homeScore) : null;
                    final JsonObject awayName = ((SportsTicker)feature).getSettingObject("away_name");
                    ((SportsTicker) feature)._awayNameTag = awayName != null ? new XmlTagSettings(awayName) : null;
                    final JsonObject awayAlias = ((SportsTicker)feature).getSettingObject("away_alias");
                    ((SportsTicker) feature)._awayAliasTag = awayAlias != null ? new XmlTagSettings(awayAlias) : null;
                    final JsonObject awayScore = ((SportsTicker)feature).getSettingObject("away_score");
                    ((SportsTicker) feature)._awayScoreTag = awayScore != null ? new XmlTagSettings(awayScore) : null;
                    final JsonObject status = ((SportsTicker)feature).getSettingObject("game_status");
                    ((SportsTicker) feature)._statusTag = status != null ? new XmlTagSettings(status) : null;
                    final JsonObject time = ((SportsTicker)feature).getSettingObject("game_time");
                    ((SportsTicker) feature)._timeTag = time != null ? new XmlTagSettings(time) : null;
                    final JsonObject date = ((SportsTicker)feature).getSettingObject("game_date");
                    ((SportsTicker) feature)._dateTag = date != null ? new XmlTagSettings(date) : null;
                    break;

                case TIME_FEED:
                    // The schedule feed reads most values directly, with 0, false or null as
                    // defaults. The nested objects image_options, timezone_format and time_format
                    // are read only when present as objects; otherwise their fields keep the
                    // values the instance already had.
                    feature = new TimeFeed(id, name, type, displayType, image, deepLinks, userLevel, order, detailDisplayType,
                            parent, settings);
                    ((TimeFeed) feature)._feed = getSettingString(feature._settings, "feed");
                    ((TimeFeed) feature)._scheduleDisplayType = getSettingInt(feature._settings, "schedule_display_type");
                    ((TimeFeed) feature)._contentDisplayType = DetailDisplayType.getForValue(getSettingInt(feature._settings, "content_display_type"));
                    ((TimeFeed) feature)._hasShare = ((TimeFeed)feature).getSettingBoolean("share");
                    ((TimeFeed) feature)._hasFavorite = ((TimeFeed)feature).getSettingBoolean("favorite");
                    ((TimeFeed) feature)._limitBefore = getSettingInt(feature._settings, "limit_before");
                    ((TimeFeed) feature)._limitAfter = getSettingInt(feature._settings, "limit_after");
                    ((TimeFeed) feature)._isLimitByDay = ((TimeFeed)feature).getSettingBoolean("limit_by_day");
                    ((TimeFeed) feature)._imageType = getSettingInt(feature._settings, "image_type");
                    final JsonObject imageOptions = ((TimeFeed)feature).getSettingObject("image_options");
                    // ratio and scale must equal "square" and "fill" exactly, in lower case; any
                    // other value, or none, sets the flag to false.
                    if (imageOptions != null) {
                        ((TimeFeed) feature)._isImageSquare = "square".equals(getSettingString(imageOptions, "ratio"));
                        ((TimeFeed) feature)._isImageScaleFill = "fill".equals(getSettingString(imageOptions, "scale"));
                    }
                    ((TimeFeed) feature)._defaultImage = getSettingString(feature._settings, "default_image");
                    final JsonObject timezone = ((TimeFeed)feature).getSettingObject("timezone_format");
                    // in_item and etm_flag default to false when the timezone object lacks them,
                    // and value stays null.
                    if (timezone != null) {
                        ((TimeFeed) feature)._isTimeZoneByItem = getSettingBoolean(timezone, "in_item", false);
                        ((TimeFeed) feature)._timeZoneValue = getSettingString(timezone, "value");
                        ((TimeFeed) feature)._isTimeZoneEtmValue = getSettingBoolean(timezone, "etm_flag", false);
                        // getAsJsonObject casts the tag member directly, so it must be an object
                        // or absent. An absent tag gives null and no XmlTagSettings.
                        final JsonObject timeZoneTag = timezone.getAsJsonObject("tag");
                        ((TimeFeed) feature)._timeZoneTag = timeZoneTag != null ? new XmlTagSettings(timeZoneTag) : null;
                    }
                    final JsonObject time1 = ((TimeFeed)feature).getSettingObject("time_format");
                    // day_code and time_code default to 0, and day_tag follows the same cast rule
                    // as the timezone tag.
                    if (time1 != null) {
                        ((TimeFeed) feature)._dayCode = getSettingInt(time1, "day_code");
                        ((TimeFeed) feature)._timeCode = getSettingInt(time1, "time_code");
                        final JsonObject dayTag = time1.getAsJsonObject("day_tag");
                        ((TimeFeed) feature)._dayTag = dayTag != null ? new XmlTagSettings(dayTag) : null;
                    }
                    ((TimeFeed) feature)._showDays = ((TimeFeed)feature).getSettingBoolean("show_days");
                    ((TimeFeed) feature)._itemTagName = getSettingString(feature._settings, "item_name");
                    // Per-item tags: each key holding an object becomes an XmlTagSettings, and
                    // anything else leaves that tag null.
                    final JsonObject idTag = ((TimeFeed)feature).getSettingObject("id");
                    ((TimeFeed) feature)._idTag = idTag != null ? new XmlTagSettings(idTag) : null;
                    final JsonObject titleTag = ((TimeFeed)feature).getSettingObject("title");
                    ((TimeFeed) feature)._titleTag = titleTag != null ? new XmlTagSettings(titleTag) : null;
                    final JsonObject subtitleTag = ((TimeFeed)feature).getSettingObject("subtitle");
                    ((TimeFeed) feature)._subtitleTag = subtitleTag != null ? new XmlTagSettings(subtitleTag) : null;
                    final JsonObject contentTag = ((TimeFeed)feature).getSettingObject("content");
                    ((TimeFeed) feature)._contentTag = contentTag != null ? new XmlTagSettings(contentTag) : null;
                    final JsonObject imageTag = ((TimeFeed)feature).getSettingObject("image");
                    ((TimeFeed) feature)._imageTag = imageTag != null ? new XmlTagSettings(imageTag) : null;
                    final JsonObject linkTag = ((TimeFeed)feature).getSettingObject("link");
                    ((TimeFeed) feature)._linkTag = linkTag != null ? new XmlTagSettings(linkTag) : null;
                    final JsonObject startTag = ((TimeFeed)feature).getSettingObject("start_time");
                    ((TimeFeed) feature)._startTag = startTag != null ? new XmlTagSettings(startTag) : null;
                    final JsonObject stopTag = ((TimeFeed)feature).getSettingObject("stop_time");
                    ((TimeFeed) feature)._stopTag = stopTag != null ? new XmlTagSettings(stopTag) : null;
                    break;

                case STATIC_IMAGE:
                    // image and link_to are plain strings. Fill scaling is on only when scale
                    // equals "fill" exactly, and size and align are ints that default to 0.
                    feature = new StaticImage(id, name, type, displayType, image, deepLinks, userLevel, order, detailDisplayType,
                            parent, settings);
                    ((StaticImage) feature)._imageLink = getSettingString(feature._settings, "image");
                    ((StaticImage) feature)._link = getSettingString(feature._settings, "link_to");
                    ((StaticImage) feature)._contentDisplayType = DetailDisplayType.getForValue(getSettingInt(feature._settings, "content_display_type"));
                    ((StaticImage) feature)._isScaleFill = "fill".equals(getSettingString(feature._settings, "scale"));
                    ((StaticImage) feature)._size = getSettingInt(feature._settings, "size");
                    ((StaticImage) feature)._align = getSettingInt(feature._settings, "align");
                    break;

                case TAB_CONTAINER:
                    feature = new TabContainer(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                    break;

                case SOUNDCLOUD:
                    // SoundCloud reads the permalink and client credentials as strings, and limit
                    // defaults to 0. The logo colour falls back to SOUNDCLOUD_ORANGE when
                    // logo_color is absent or not a valid colour. show_setinfo, display_date and
                    // share default to false.
                    feature = new SoundCloud(id, name, type, displayType, image, deepLinks, userLevel, order, detailDisplayType,
                            parent, settings);
                    ((SoundCloud) feature)._permalink = getSettingString(feature._settings, "permalink");
                    ((SoundCloud) feature)._clientId = getSettingString(feature._settings, "client_id");
                    ((SoundCloud) feature)._clientSecret = getSettingString(feature._settings, "client_secret");
                    ((SoundCloud) feature)._contentDisplayType = DetailDisplayType.getForValue(getSettingInt(feature._settings, "content_display_type"));
                    ((SoundCloud) feature)._limit = getSettingInt(feature._settings, "limit");
                    ((SoundCloud) feature)._logoColor = ((SoundCloud)feature).getSettingColor(SoundCloud.SOUNDCLOUD_ORANGE, "logo_color");
                    // player_type is an integer code resolved through PlayerType's reverse map; a
                    // missing key is looked up as 0.
                    final int playerType = getSettingInt(feature._settings, "player_type");
                    ((SoundCloud) feature)._playerType = SoundCloud.PlayerType.REVERSEMAP.get(playerType);
                    ((SoundCloud) feature)._hasSetInfo = ((SoundCloud)feature).getSettingBoolean("show_setinfo");
                    ((SoundCloud) feature)._hasDate = ((SoundCloud)feature).getSettingBoolean("display_date");
                    ((SoundCloud) feature)._hasShare = ((SoundCloud)feature).getSettingBoolean("share");
                    break;

                case RSS_FEED:
                    // content_type is read before construction because it decides the class. Any
                    // other value, including the 0 a missing key gives, produces a plain RssFeed.
                    final int contentType = getSettingInt(settings, "content_type");
                    // 3 = audio feed, 2 = video feed
                    if (contentType == 3) {
                        feature = new AudioRssFeed(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType,
                                parent, settings);
                    } else if (contentType == 2) {
                        feature = new VideoRssFeed(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType,
                                parent, settings);
                    } else {
                        feature = new RssFeed(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType,
                                parent, settings);
                    }
                    break;

                case ALARM:
                    // Alarm colours: section_text and section_color set the foreground and
                    // background, black and white by default.
                    feature = new Alarm(id, name, type, displayType, image, deepLinks, userLevel, order, detailDisplayType,
                            parent, settings);
                    final int highlight = ((Alarm)feature).getSettingColor(Color.BLACK, "highlight_color");
                    final int sectionText = ((Alarm)feature).getSettingColor(Color.BLACK, "section_header");
                    ((Alarm) feature)._foregroundColor = ((Alarm)feature).getSettingColor(Color.BLACK, "section_text");
                    ((Alarm) feature)._backgroundColor = ((Alarm)feature).getSettingColor(Color.WHITE, "section_color");
                    JsonArray audioArray = ((Alarm)feature).getSettingArray("additional_audio");
                    // A missing or non-array additional_audio gives an empty mutable list, so
                    // _additionalAudio is never null.
                    if (audioArray != null) {
                        ((Alarm) feature)._additionalAudio = new ArrayList<>(audioArray.size());
                        for (JsonElement element : audioArray) {
                            // Each array element must be a JSON object, since getAsJsonObject
                            // throws for anything else. Its name and source may be null and its id
                            // defaults to 0. Every entry is created with false as its last
                            // argument.
                            JsonObject audioFeature = element.getAsJsonObject();
                            ((Alarm) feature)._additionalAudio.add(new AlarmAudio(
                                    getSettingString(audioFeature, "name"),
                                    getSettingInt(audioFeature, "id"),
                                    getSettingString(audioFeature, "source"),
                                    false));
                        }
                    } else {
                        ((Alarm) feature)._additionalAudio = new ArrayList<>(0);
                    }
                    break;

                case LOCATION_DIRECTORY:
                    // The location directory reads its feed and placeholder strings, default
                    // location, maximum distance, title text and image, colours and item tags.
                    // Title colour defaults to black, title background to white and pin colour to
                    // red when a key is absent or invalid.
                    feature = new LocationDirectory(id, name, type, displayType, image, deepLinks, userLevel, order, detailDisplayType,
                            parent, settings);
                    ((LocationDirectory) feature)._feed = getSettingString(feature._settings, "feed");
                    ((LocationDirectory) feature)._latitudePlaceholder = getSettingString(feature._settings, "placeholder_location_lat");
                    ((LocationDirectory) feature)._longitudePlaceholder = getSettingString(feature._settings, "placeholder_location_lng");
                    getSettingInt(feature._settings, "requery_distance");
                    ((LocationDirectory) feature)._defaultLocation = getSettingString(feature._settings, "default_location");
                    // unit_miles is read with a default of true, so a missing key means miles;
                    // only an explicit false or non-"true" string turns it off.
                    final boolean isMiles = getSettingBoolean(feature._settings, "unit_miles", true);
                    ((LocationDirectory) feature)._isMiles = isMiles;
                    ((LocationDirectory) feature)._maxDistance = getSettingInt(feature._settings, "max_distance");
                    ((LocationDirectory) feature)._titleText = getSettingString(feature._settings, "title_text");
                    ((LocationDirectory) feature)._titleImageLink = getSettingString(feature._settings, "title_image");
                    ((LocationDirectory) feature)._titleColor = ((LocationDirectory)feature).getSettingColor(Color.BLACK, "title_color");
                    ((LocationDirectory) feature)._titleBackgroundColor = ((LocationDirectory)feature).getSettingColor(Color.WHITE, "title_background_color");
                    ((LocationDirectory) feature)._pinColor = ((LocationDirectory)feature).getSettingColor(Color.RED, "pin_color");
                    ((LocationDirectory) feature)._itemTagName = getSettingString(feature._settings, "item_name");
                    // Each tag key holding an object becomes an XmlTagSettings; other values leave
                    // the tag null.
                    final JsonObject idTag1 = ((LocationDirectory)feature).getSettingObject("id");
                    ((LocationDirectory) feature)._idTag = idTag1 != null ? new XmlTagSettings(idTag1) : null;
                    final JsonObject nameTag1 = ((LocationDirectory)feature).getSettingObject("name");
                    ((LocationDirectory) feature)._nameTag = nameTag1 != null ? new XmlTagSettings(nameTag1) : null;
                    final JsonObject imageTag1 = ((LocationDirectory)feature).getSettingObject("image");
                    ((LocationDirectory) feature)._imageTag = imageTag1 != null ? new XmlTagSettings(imageTag1) : null;
                    final JsonObject subtitleTag1 = ((LocationDirectory)feature).getSettingObject("subtitle");
                    ((LocationDirectory) feature)._subtitleTag = subtitleTag1 != null ? new XmlTagSettings(subtitleTag1) : null;
                    final JsonObject descriptionTag = ((LocationDirectory)feature).getSettingObject("description");
                    ((LocationDirectory) feature)._descriptionTag = descriptionTag != null ? new XmlTagSettings(descriptionTag) : null;
                    final JsonObject addressTag = ((LocationDirectory)feature).getSettingObject("address");
                    ((LocationDirectory) feature)._addressTag = addressTag != null ? new XmlTagSettings(addressTag) : null;
                    final JsonObject latitudeTag = ((LocationDirectory)feature).getSettingObject("lat_point");
                    ((LocationDirectory) feature)._latitudeTag = latitudeTag != null ? new XmlTagSettings(latitudeTag) : null;
                    final JsonObject longitudeTag = ((LocationDirectory)feature).getSettingObject("long_point");
                    ((LocationDirectory) feature)._longitudeTag = longitudeTag != null ? new XmlTagSettings(longitudeTag) : null;
                    final JsonObject phoneTag = ((LocationDirectory)feature).getSettingObject("phone");
                    ((LocationDirectory) feature)._phoneTag = phoneTag != null ? new XmlTagSettings(phoneTag) : null;
                    final JsonObject linkTag1 = ((LocationDirectory)feature).getSettingObject("link");
                    ((LocationDirectory) feature)._linkTag = linkTag1 != null ? new XmlTagSettings(linkTag1) : null;
                    break;

                case XML_FEED:
                    // switch_duration is given in seconds and stored in milliseconds, so 5 becomes
                    // 5000. The 1000L factor makes the product a long, so it cannot overflow int.
                    // Fill scaling needs scale to equal "fill" exactly, and dots_location is an
                    // integer code resolved through DotLocation's reverse map.
                    feature = new XmlFeed(id, name, type, displayType, image, deepLinks, userLevel, order, detailDisplayType,
                            parent, settings);
                    ((XmlFeed) feature)._feed = getSettingString(feature._settings, "feed");
                    final DetailDisplayType contentDisplayType = DetailDisplayType.getForValue(getSettingInt(feature._settings, "content_display_type"));
                    ((XmlFeed) feature)._limit = getSettingInt(feature._settings, "limit");
                    ((XmlFeed) feature)._isScaleFill = "fill".equals(getSettingString(feature._settings, "scale"));
                    ((XmlFeed) feature)._size = getSettingInt(feature._settings, "size");
                    ((XmlFeed) feature)._dotLocation = XmlFeed.DotLocation.REVERSEMAP.get(getSettingInt(feature._settings, "dots_location"));
                    ((XmlFeed) feature)._switchDuration = getSettingInt(feature._settings, "switch_duration") * 1000L;
                    ((XmlFeed) feature)._shouldApplyStyle = ((XmlFeed)feature).getSettingBoolean("apply_style");
                    ((XmlFeed) feature)._itemTagName = getSettingString(feature._settings, "item_name");
                    // The content, link and redirect tags become XmlTagSettings only when present
                    // as objects, and redirect_yes_value stays null when absent.
                    final JsonObject feedContentTag = ((XmlFeed)feature).getSettingObject("content");
                    ((XmlFeed) feature)._contentTag = feedContentTag != null ? new XmlTagSettings(feedContentTag) : null;
                    final JsonObject feedLinkTag = ((XmlFeed)feature).getSettingObject("link");
                    ((XmlFeed) feature)._linkTag = feedLinkTag != null ? new XmlTagSettings(feedLinkTag) : null;
                    final JsonObject redirectTag = ((XmlFeed)feature).getSettingObject("redirect");
                    ((XmlFeed) feature)._redirectTag = redirectTag != null ? new XmlTagSettings(redirectTag) : null;
                    ((XmlFeed) feature)._redirectYesValue = getSettingString(feature._settings, "redirect_yes_value");
                    break;

                case SMS_PHONE_NUMBER:
                    // SMS action: number and message are read as strings, each null when absent.
                    feature = new SmsPhoneNumber(id, name, type, displayType, image, deepLinks, userLevel, order, detailDisplayType,
                            parent, settings);
                    ((SmsPhoneNumber) feature)._phoneNumber = getSettingString(feature._settings, "number");
                    ((SmsPhoneNumber) feature)._message = getSettingString(feature._settings, "message");
                    break;

                case CALL_PHONE_NUMBER:
                    // Call action: only the number is read, null when absent.
                    feature = new CallPhoneNumber(id, name, type, displayType, image, deepLinks, userLevel, order, detailDisplayType,
                            parent, settings);
                    ((CallPhoneNumber) feature)._phoneNumber = getSettingString(feature._settings, "number");
                    break;

                case RECORD_AUDIO:
                    // The audio recorder's duration defaults to 0, and its example, email fields,
                    // directions and disclaimer stay null when absent. Button text colours come
                    // from the keys button_text_normal, button_text_disabled, button_text_pressed
                    // and button_text_selected, and are null when no usable normal colour is set.
                    feature = new RecordAudio(id, name, type, displayType, image, deepLinks, userLevel, order, detailDisplayType,
                            parent, settings);
                    getSettingInt(feature._settings, "save_recordings");
                    ((RecordAudio) feature)._duration = getSettingInt(feature._settings, "duration");
                    ((RecordAudio) feature)._exampleUrl = getSettingString(feature._settings, "example");
                    ((RecordAudio) feature)._emailAddress = getSettingString(feature._settings, "email");
                    ((RecordAudio) feature)._emailSubject = getSettingString(feature._settings, "subject");
                    ((RecordAudio) feature)._emailMessage = getSettingString(feature._settings, "message");
                    ((RecordAudio) feature)._directions = getSettingString(feature._settings, "directions_text");
                    ((RecordAudio) feature)._disclaimer = getSettingString(feature._settings, "disclaimer_text");
                    // section_text and section_color give the foreground and background, black and
                    // white by default.
                    final int sectionTextColor = ((RecordAudio)feature).getSettingColor(Color.BLACK, "section_header");
                    ((RecordAudio) feature)._foregroundColor = ((RecordAudio)feature).getSettingColor(Color.BLACK, "section_text");
                    ((RecordAudio) feature)._backgroundColor = ((RecordAudio)feature).getSettingColor(Color.WHITE, "section_color");
                    ((RecordAudio) feature)._buttonTextColor = ((RecordAudio)feature).getSettingColorStateList("button_text_");
                    break;

                case RECORD_MEDIA:
                    // The media recorder has the same email, direction, colour and button-text
                    // fields as RECORD_AUDIO, with the video length taken from duration_video.
                    feature = new RecordMedia(id, name, type, displayType, image, deepLinks, userLevel, order, detailDisplayType,
                            parent, settings);
                    // Worked values for the mask: 3 saves photos and videos, 2 only videos, 1 only
                    // photos, and a missing key, read as 0, saves neither.
                    int mediaType = getSettingInt(feature._settings, "media_type");
                    // bit 1 = photos, bit 2 = videos
                    ((RecordMedia) feature)._savePhotos = (mediaType & 1) == 1;
                    ((RecordMedia) feature)._saveVideos = (mediaType & 2) == 2;
                    ((RecordMedia) feature)._duration = getSettingInt(feature._settings, "duration_video");
                    getSettingInt(feature._settings, "save_photos");
                    getSettingInt(feature._settings, "save_videos");
                    ((RecordMedia) feature)._photoExample = getSettingString(feature._settings, "example_photo");
                    ((RecordMedia) feature)._videoExample = getSettingString(feature._settings, "example_video");
                    ((RecordMedia) feature)._emailAddress = getSettingString(feature._settings, "email");
                    ((RecordMedia) feature)._emailSubject = getSettingString(feature._settings, "subject");
                    ((RecordMedia) feature)._emailMessage = getSettingString(feature._settings, "message");
                    ((RecordMedia) feature)._directions = getSettingString(feature._settings, "directions_text");
                    ((RecordMedia) feature)._disclaimer = getSettingString(feature._settings, "disclaimer_text");
                    final int sectionTextColorMedia = ((RecordMedia)feature).getSettingColor(Color.BLACK, "section_header");
                    ((RecordMedia) feature)._foregroundColor = ((RecordMedia)feature).getSettingColor(Color.BLACK, "section_text");
                    ((RecordMedia) feature)._backgroundColor = ((RecordMedia)feature).getSettingColor(Color.WHITE, "section_color");
                    ((RecordMedia) feature)._buttonTextColor = ((RecordMedia)feature).getSettingColorStateList("button_text_");
                    break;

                default:
                    // Reached only by MENU_ITEM, the one FeatureType constant without a case
                    // above.
                    feature = new UnknownFeature(id, name, type, displayType, image, deepLinks, userLevel, order, detailDisplayType,
                            parent, settings);
                    break;
            }
        }
        return feature;
    }

    /**
     * Action each concrete subclass must define; it receives a Context and the support interface.
     */
    public abstract void onSelected(Context context, FeatureSupportInterface support);

    /**
     * Returns null unless a subclass overrides it, so callers must handle a missing fragment.
     */
    public Fragment fragmentForContainer(FeatureSupportInterface support, boolean isContainer) {
        return null;
    }

    /** Which Type of Feature */
    public enum FeatureType implements EnumConverter<Integer> {
        /**
         * Wire codes for feature_type. The codes are not contiguous: 23, 27 and 29 are unused. A
         * code the reverse map does not resolve makes the deserializer log a warning and the
         * factory build an UnknownFeature.
         */
        SCROLLING_CONTAINER(1),
        BUTTON_CONTAINER(2),
        AUDIO_PLAYER(3),
        BANNER_AD(4),
        RSS_FEED(5),
        XML_FEED(6),
        WEB_LINK(7),
        SPORTS_TICKER(8),
        TIME_FEED(9),
        FACEBOOK_POSTS(10),
        TWITTER_POSTS(11),
        INSTAGRAM(12),
        SOUNDCLOUD(13),
        ALARM(14),
        CALL_PHONE_NUMBER(15),
        SEND_EMAIL(16),
        SMS_PHONE_NUMBER(17),
        RECORD_AUDIO(18),
        QUIT(19),
        RECENTLY_PLAYED(20),
        APP_SETTINGS(21),
        RECORD_MEDIA(22),

        STATIC_IMAGE(24),
        REGISTRATION(25),
        SLEEP_TIMER(26),
        LOCATION_DIRECTORY(28),
        MENU_BUTTON(30),
        HOME_BUTTON(31),
        TAB_CONTAINER(32),
        FORM_TO_EMAIL(33),

        MENU_ITEM(10000)
        ;

        /**
         * Resolves an integer code back to its constant; used by both the parcel and JSON paths.
         */
        public static final ReverseEnumMap<FeatureType, Integer> REVERSEMAP = new ReverseEnumMap<>(FeatureType.class);
        private final int _value;

        FeatureType(int value) {
            this._value = value;
        }

        /**
         * convert and getValue return the same code; convert serves the EnumConverter interface.
         */
        @Override
        public Integer convert() {
            return _value;
        }

        public int getValue() {
            return _value;
        }
    }

    /** Where is the button displayed */
    public enum DisplayType implements EnumConverter<Integer> {
        /**
         * Wire codes for display_type, contiguous from 1 to 10.
         */
        HOME_SCREEN(1),
        MENU_ITEM(2),
        TOP_BANNER(3),
        BOTTOM_BANNER(4),
        TOP_CONTENT(5),
        BOTTOM_CONTENT(6),
        INLINE_BY_DATE(7),
        INLINE_BY_POSITION(8),
        INLINE_REPEATING(9),
        BOTTOM_NAV(10);

        public static final ReverseEnumMap<DisplayType, Integer> REVERSEMAP = new ReverseEnumMap<>(DisplayType.class);
        private final int _value;

        DisplayType(int value) {
            this._value = value;
        }

        @Override
        public Integer convert() {
            return _value;
        }

        public int getValue() {
            return _value;
        }
    }

    /** How do we display items */
    public enum DetailDisplayType implements EnumConverter<Integer> {

        /**
         * Wire codes for detail display. NONE is 0, which is also what getSettingInt returns for
         * an absent content_display_type.
         */
        NONE(0),
        NORMAL(1),
        FULLSCREEN(2),
        EXTERNAL(3);

        public static final ReverseEnumMap<DetailDisplayType, Integer> REVERSEMAP = new ReverseEnumMap<>(DetailDisplayType.class);
        private final int _value;

        DetailDisplayType(int value) {
            this._value = value;
        }

        @SuppressWarnings("WeakerAccess")
        public static DetailDisplayType getForValue(int value) {
            return REVERSEMAP.get(value);
        }

        @Override
        public Integer convert() {
            return _value;
        }

        public int getValue() {
            return _value;
        }
    }

    /**
     * No file descriptors are written, so no special contents are reported.
     */
    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * Final, so every subclass parcels the same way. Only the common values and the settings text
     * are written, and CREATOR recovers the subclass fields by parsing settings again. Null enums
     * are written as -1.
     */
    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_id);
        dest.writeString(_name);
        dest.writeInt(_type != null ? _type.getValue() : -1);
        dest.writeInt(_displayType != null ? _displayType.getValue() : -1);
        dest.writeString(_image);
        dest.writeStringList(_deepLinks);
        dest.writeString(_userLevel);
        dest.writeInt(_order);
        dest.writeInt(_detailDisplayType != null ? _detailDisplayType.getValue() : -1);
        dest.writeInt(_parent);
        // Settings are written as one JSON string so CREATOR can parse them again into an object.
        final Gson gson = new Gson();
        final StringWriter stringWriter = new StringWriter();
        try {
            gson.toJson(_settings, gson.newJsonWriter(stringWriter));
        } catch (IOException e) {
            // writeToParcel cannot declare IOException, so a writer failure is rethrown as Gson's
            // unchecked JsonIOException.
            throw new JsonIOException(e);
        }
        dest.writeString(stringWriter.toString());
    }

    /**
     * Returns 0 when the key is absent or JSON null. A JSON number is truncated, so 1.5 gives 1,
     * and a numeric string such as "12" is parsed to 12. A non-numeric string such as "abc" is
     * logged and gives 0. Only NumberFormatException is caught, so an array or object value can
     * still throw, and settings itself must be non-null.
     */
    @SuppressWarnings("SameParameterValue")
    public static int getSettingInt(JsonObject settings, String name) {
        int value = 0;
        try {
            JsonElement element = settings.get(name);
            if (element != null && !(element instanceof JsonNull)) {
                value = element.getAsInt();
            }
        } catch (NumberFormatException e) {
            Log.e("Feature", "Invalid setting int: " + name);
        }
        return value;
    }

    /**
     * Returns null for an absent or JSON-null key. Numbers and booleans come back as their text,
     * so 5 gives "5" and true gives "true". An empty string is returned as is.
     */
    public static String getSettingString(JsonObject settings, String name) {
        String value = null;
        final JsonElement element = settings.get(name);
        if (element != null && !(element instanceof JsonNull)) {
            value = element.getAsString();
        }
        return value;
    }

    /**
     * Treats an empty string like a missing key: "" and null both give defaultValue.
     */
    public final String getSettingString(String name, String defaultValue) {
        final String value = getSettingString(_settings, name);
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }

    /** A link setting as a Uri; a bare name is a raw resource of the app. */
    public final Uri getSettingUri(Context context, String name, Uri defaultValue) {
        // An empty or missing value gives defaultValue. A value with a scheme is returned as
        // parsed. A bare name such as chime has no scheme and becomes an android.resource Uri for
        // raw/chime in this app's package.
        final String value = getSettingString(_settings, name);
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        final Uri uri = Uri.parse(value);
        return uri.getScheme() != null ? uri
                : Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + value);
    }

    /**
     * Returns null when the key is absent or holds anything but an array, including JSON null.
     */
    public final JsonArray getSettingArray(String name) {
        JsonArray array = null;
        final JsonElement element = _settings.get(name);
        if (element != null && element instanceof JsonArray) {
            if (!(element instanceof JsonArray)){
                throw new IllegalStateException("Not a JSON Array: " + element);
            }
            array = (JsonArray) element;
        }
        return array;
    }

    /**
     * Same as getSettingsObject but bound to this feature's settings. It gives null for an absent,
     * JSON-null or non-object value, which the factory turns into a null tag.
     */
    public final JsonObject getSettingObject(String name) {
        JsonObject object = null;
        final JsonElement element = _settings.get(name);
        if (element != null && element instanceof JsonObject) {
            object = element.getAsJsonObject();
        }
        return object;
    }

    /**
     * Instance form with false as the default; code needing another default uses the static
     * overload.
     */
    public final boolean getSettingBoolean(String name) {
        return getSettingBoolean(_settings, name, false);
    }

    /**
     * JSON null counts as absent. A JSON boolean is returned directly. A string is parsed, so only
     * "true" in any letter case gives true. A number such as 1 is read as its text and gives
     * false.
     */
    public static boolean getSettingBoolean(JsonObject settings, String name, boolean defaultValue) {
        boolean value = defaultValue;
        final JsonElement element = settings.get(name);
        if (element != null && !(element instanceof JsonNull)) {
            value = element.getAsBoolean();
        }
        return value;
    }

    /**
     * Static form that also accepts a null settings object and then returns null instead of
     * throwing.
     */
    public static JsonObject getSettingsObject(JsonObject settings, String name) {
        JsonObject object = null;
        final JsonElement element = settings != null ? settings.get(name) : null;
        if (element != null && element instanceof JsonObject) {
            object = element.getAsJsonObject();
        }
        return object;
    }

    /**
     * Colours are stored without the leading #, which is added before parsing, so "FF0000" becomes
     * #FF0000. A missing key leaves defaultValue. So does text Color.parseColor rejects, such as
     * "FFF", which is logged.
     */
    public final int getSettingColor(int defaultValue, String name) {
            int value = defaultValue;
            String stringValue = getSettingString(_settings, name);
            if (stringValue != null) {
                try {
                    value = Color.parseColor("#" + stringValue);
                } catch (IllegalArgumentException e) {
                    Log.w("Feature", "Invalid color: " + stringValue);
                }
            }
        return value;
    }

    /**
     * Builds a ColorStateList from the keys base+normal, base+disabled, base+pressed and
     * base+selected. The normal colour is required: if it is missing or unparsable, the method
     * returns null. Optional colours that fail to parse are logged and skipped. i starts at 1 for
     * normal and counts each optional colour that parsed, so the arrays are sized exactly.
     */
    public final ColorStateList getSettingColorStateList(String base) {
        int i = 1; //Normal
        int normal;
        // Integer.MIN_VALUE marks an optional colour that was not set.
        int disabled = Integer.MIN_VALUE;
        int pressed = Integer.MIN_VALUE;
        int selected = Integer.MIN_VALUE;

        final JsonObject settings = _settings;

        String stringValue = getSettingString(settings, base + "normal");
        if (stringValue != null) {
            try {
                normal = Color.parseColor("#" + stringValue);
            } catch (IllegalArgumentException e) {
                Log.e("Feature", "Invalid normal color: " + stringValue);
                return null;
            }
        } else {
            return null;
        }

        stringValue = getSettingString(settings, base + "disabled");
        if (stringValue != null) {
            try {
                disabled = Color.parseColor("#" + stringValue);
                i++;
            } catch (IllegalArgumentException e) {
                Log.w("Feature", "Invalid color: " + stringValue);
            }
        }

        stringValue = getSettingString(settings, base + "pressed");
        if (stringValue != null) {
            try {
                pressed = Color.parseColor("#" + stringValue);
                i++;
            } catch (IllegalArgumentException e) {
                Log.w("Feature", "Invalid color: " + stringValue);
            }
        }

        stringValue = getSettingString(settings, base + "selected");
        if (stringValue != null) {
            try {
                selected = Color.parseColor("#" + stringValue);
                i++;
            } catch (IllegalArgumentException e) {
                Log.w("Feature", "Invalid color: " + stringValue);
            }
        }

        // Entries are filled in a fixed order because a ColorStateList uses the first spec that
        // matches the view's state. The empty spec for normal matches every state, so it must come
        // last or it would hide the others. With only normal and pressed, i is 2 and the specs are
        // {pressed} then {}.
        final int[][] stateSpec = new int[i][];
        final int[] colors = new int[i];

        int k = 0;
        if (disabled != Integer.MIN_VALUE) {
            // A negated attribute means the state is absent, so this entry applies while the view
            // is disabled.
            stateSpec[0] = new int[]{-android.R.attr.state_enabled};
            colors[0] = disabled;
            k = 1;
        }
        if (pressed != Integer.MIN_VALUE) {
            stateSpec[k] = new int[]{android.R.attr.state_pressed};
            colors[k] = pressed;
            k++;
        }
        if (selected != Integer.MIN_VALUE) {
            stateSpec[k] = new int[]{android.R.attr.state_selected};
            colors[k] = selected;
            k++;
        }
        if (normal != Integer.MIN_VALUE) {
            stateSpec[k] = new int[]{};
            colors[k] = normal;
        }

        return new ColorStateList(stateSpec, colors);
    }

    /**
     * Builds a button background from the fixed keys button_normal, button_disabled,
     * button_pressed and button_selected, each a colour without the #. Returns null when
     * button_normal is missing or unparsable. Optional colours that fail to parse are logged and
     * left out.
     */
    public final StateListDrawable getSettingStateListDrawable() {
        int normal;
        final StateListDrawable img = new StateListDrawable();

        final JsonObject settings = _settings;

        String stringValue = getSettingString(settings, "button_normal");
        if (stringValue != null) {
            try {
                normal = Color.parseColor("#" + stringValue);
            } catch (IllegalArgumentException e) {
                Log.e("Feature", "Invalid normal color: " + stringValue);
                return null;
            }
        } else {
            return null;
        }

        // Each optional colour that parses becomes a ColorDrawable tied to one state, added in the
        // order disabled, pressed, selected.
        stringValue = getSettingString(settings, "button_disabled");
        if (stringValue != null) {
            try {
                final ColorDrawable drawable = new ColorDrawable(Color.parseColor("#" + stringValue));
                img.addState(new int[]{-android.R.attr.state_enabled}, drawable);
            } catch (IllegalArgumentException e) {
                Log.w("Feature", "Invalid color: " + stringValue);
            }
        }

        stringValue = getSettingString(settings, "button_pressed");
        if (stringValue != null) {
            try {
                final ColorDrawable drawable = new ColorDrawable(Color.parseColor("#" + stringValue));
                img.addState(new int[]{android.R.attr.state_pressed}, drawable);
            } catch (IllegalArgumentException e) {
                Log.w("Feature", "Invalid color: " + stringValue);
            }
        }

        stringValue = getSettingString(settings, "button_selected");
        if (stringValue != null) {
            try {
                final ColorDrawable drawable = new ColorDrawable(Color.parseColor("#" + stringValue));
                img.addState(new int[]{android.R.attr.state_selected}, drawable);
            } catch (IllegalArgumentException e) {
                Log.w("Feature", "Invalid color: " + stringValue);
            }
        }

        // The wildcard entry is added last because a StateListDrawable picks the first added state
        // set that matches, and the wildcard matches every state.
        final ColorDrawable drawable = new ColorDrawable(normal);
        img.addState(StateSet.WILD_CARD, drawable);

        return img;
    }

    /**
     * Orders ascending by _order only. Two features with the same order compare as 0 even when
     * equals is false. A non-Feature argument fails the cast with ClassCastException.
     */
    @SuppressWarnings("unchecked")
    @Override
    public final int compareTo(@NonNull Object o) {
        Feature feature = (Feature)o;
        return Integer.compare(_order, feature._order);
    }

    /**
     * Mixes the same eleven fields equals compares, so equal features hash equally. _colors and
     * the title flags are left out; they are derived from settings, which is included.
     */
    @Override
    public final int hashCode() {
        int prime = 31;
        int hash = 1;
        hash = prime * hash + ((_detailDisplayType == null) ? 0 : _detailDisplayType.hashCode());
        hash = prime * hash + ((_displayType == null) ? 0 : _displayType.hashCode());
        hash = prime * hash + _id;
        hash = prime * hash + ((_image == null) ? 0 : _image.hashCode());
        hash = prime * hash + ((_deepLinks == null) ? 0 : _deepLinks.hashCode());
        hash = prime * hash + ((_userLevel == null) ? 0 : _userLevel.hashCode());
        hash = prime * hash + ((_name == null) ? 0 : _name.hashCode());
        hash = prime * hash + _order;
        hash = prime * hash + _parent;
        hash = prime * hash + ((_settings == null) ? 0 : _settings.hashCode());
        hash = prime * hash + ((_type == null) ? 0 : _type.hashCode());
        return hash;
    }

    /**
     * Two features are equal only when they have the same runtime class and all eleven common
     * fields match. So an AudioRssFeed never equals an RssFeed built from the same record. Enum
     * fields are compared by identity and the rest with null-safe equals; subclass fields are not
     * compared.
     */
    @Override
    public final boolean equals(Object obj) {
        boolean result = true;
        if (this == obj) {
            result = true;
        } else if (obj == null) {
            result =  false;
        } else if (!(getClass() == obj.getClass())) {
            result =  false;
        } else {
            Feature other = (Feature)obj;
            if (_detailDisplayType != other._detailDisplayType) {
                result =  false;
            } else if (_displayType != other._displayType) {
                result =  false;
            } else if (_id != other._id) {
                result = false;
            } else if (_image == null ? other._image != null : !_image.equals(other._image)) {
                result = false;
            } else if (_deepLinks == null ? other._deepLinks != null : !_deepLinks.equals(other._deepLinks)) {
                result = false;
            } else if (_userLevel == null ? other._userLevel != null : !_userLevel.equals(other._userLevel)) {
                result = false;
            } else if (_name == null ? other._name != null : !_name.equals(other._name)) {
                result = false;
            } else if (_order != other._order) {
                result = false;
            } else if (_parent != other._parent) {
                result = false;
            } else if (_settings == null ? other._settings != null : !_settings.equals(other._settings)) {
                result = false;
            } else if (!(_type == other._type)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Gson deserializer for Feature records; getType reports Feature.class as the handled type.
     */
    public static class FeatureDeserializer implements GsonCustomDeserializer<Feature> {

        @Override
        public Class getType() {
            return Feature.class;
        }

        /**
         * Throws JsonParseException naming the field when the key is absent. A key present with
         * JSON null passes this check, and the later getAsInt or getAsString call fails instead.
         */
        public static JsonElement requireElement(JsonObject object, String name) throws JsonParseException {
            JsonElement element = object.get(name);
            if (element == null) {
                throw new JsonParseException("Missing " + name + " field in Feature");
            }
            return element;
        }

        @Override
        public Feature deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // The record must be a JSON object, or getAsJsonObject throws IllegalStateException.
            // feature_id, name, feature_type, display_type, display_order and detail_display_type
            // are required. image, deep_links, user_level, parent_id and settings are optional.
            final JsonObject featureObject = json.getAsJsonObject();
            int id;
            String name;
            final FeatureType type;
            final DisplayType displayType;
            int order;
            final DetailDisplayType detailDisplayType;
            String image;
            List<String> deepLinks;
            String userLevel;
            int parent;
            JsonObject settings;

            id = requireElement(featureObject, "feature_id").getAsInt();
            name = requireElement(featureObject, "name").getAsString();
            final int typeValue = requireElement(featureObject, "feature_type").getAsInt();
            type = FeatureType.REVERSEMAP.get(typeValue);
            // An unresolved type code is only logged. The record is still built, and the factory
            // turns the null type into an UnknownFeature.
            if (type == null) {
                Log.w("Feature", "Uknown Feature Type " + requireElement(featureObject, "feature_type").getAsInt() + ": " + name);
            }
            final int displayTypeValue = requireElement(featureObject, "display_type").getAsInt();
            // An unresolved display code is not logged; it simply leaves displayType null.
            displayType = DisplayType.REVERSEMAP.get(displayTypeValue);
            order = requireElement(featureObject, "display_order").getAsInt();
            final int detailValue = requireElement(featureObject, "detail_display_type").getAsInt();
            detailDisplayType = DetailDisplayType.getForValue(detailValue);

            // image is null when the key is absent or JSON null.
            JsonElement element = featureObject.get("image");
            if (element != null && !(element instanceof JsonNull)) {
                image = element.getAsString();
            } else {
                image = null;
            }

            // Only a JSON array is deserialized into the list of strings, using the Type from
            // FeatureFeatureDeserializerClosure. Anything else yields a one-element list holding
            // the id as text, so id 42 gives ["42"]. That fallback list is immutable.
            element = featureObject.get("deep_links");
            if (element != null && !(element instanceof JsonNull) && element instanceof JsonArray) {
                final Type ListType = new FeatureFeatureDeserializerClosure().getType();
                deepLinks = context.deserialize(element, ListType);
            } else {
                deepLinks = Collections.singletonList(String.valueOf(id));
            }

            // user_level is null when absent or JSON null.
            element = featureObject.get("user_level");
            if (element != null && !(element instanceof JsonNull)) {
                userLevel = element.getAsString();
            } else {
                userLevel = null;
            }

            // A missing or JSON-null parent_id gives 0.
            element = featureObject.get("parent_id");
            if (element != null && !(element instanceof JsonNull)) {
                parent = element.getAsInt();
            } else {
                parent = 0;
            }

            // A missing, null or non-object settings value becomes an empty object, so the factory
            // always receives a non-null settings object.
            element = featureObject.get("settings");
            if (element != null && element instanceof JsonObject) {
                settings = element.getAsJsonObject();
            } else {
                settings = new JsonObject();
            }

            // Hands off to the same factory the parcel path uses, so both paths build the same
            // subclass and derived fields from the same values.
            return instantiateFeature(id, name, type, displayType, image, deepLinks, userLevel, order, detailDisplayType,
                    parent, settings);
        }
    }
}
