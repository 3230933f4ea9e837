/*
 * Turns a configurable XML sports feed into a list of SportsScore items and shows them in a
 * SportsTickerFragment. getFeedRequest builds a SportsTickerRequest for the feed URL. That request
 * hands the item tag name and the identifiers from tagNames to a GenericXmlItemHandler. Once the
 * XML is parsed, createFromXmlHandler reads each item's values back through the same
 * XmlTagSettings fields. The public settings fields are shared by both steps, so they must be
 * filled in before a request is built. fragmentForContainer and onSelected both pass this feature
 * to the fragment as a parcelable argument.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.quavaren.volley.QuavaRenRetryPolicy;
import com.quavaren.volley.XmlRequest;
import com.quavaren.wallaby.SportsTickerFragment;
import com.quavaren.wallaby.data.SportsScore;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;
import com.quavaren.xml.XmlItemHandler;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

@SuppressLint("ParcelCreator")
public class SportsTicker extends Feature {
    /**
     * Each XmlTagSettings field is optional: when one is null, its identifier is not given to the
     * handler and the matching SportsScore field gets an empty string.
     */
    public XmlTagSettings _awayAliasTag;
    public XmlTagSettings _awayNameTag;
    public XmlTagSettings _awayScoreTag;
    public XmlTagSettings _dateTag;
    public String _feed;
    public XmlTagSettings _homeAliasTag;
    public XmlTagSettings _homeNameTag;
    public XmlTagSettings _homeScoreTag;
    public String _itemTagName;
    /**
     * Only read when _useRandomNumber is true, so it must be non-null in that case.
     */
    public Random _random;
    public int _sportColor;
    /**
     * Keys are compared against the sport value after it is upper-cased in US locale, so keys must
     * be upper case to match.
     */
    public JsonObject _sportNameMap;
    public XmlTagSettings _sportTag;
    /**
     * _statusFinal is matched as a prefix of the status, while _statusPregame must equal the
     * status exactly.
     */
    public String _statusFinal;
    public String _statusPregame;
    public XmlTagSettings _statusTag;
    public XmlTagSettings _timeTag;
    public boolean _useRandomNumber;
    public int _winnerColor;

    public class SportsTickerRequest extends XmlRequest<List<SportsScore>> {
        public SportsTickerRequest(String url, Response.Listener<List<SportsScore>> listener, Response.ErrorListener errorListener) {
            // tagNames reads the tag fields at construction time, so later changes to them do not
            // affect this request's handler.
            super(url, new GenericXmlItemHandler(_itemTagName, tagNames(SportsTicker.this), null), listener, errorListener);
            setRetryPolicy(new QuavaRenRetryPolicy());
        }

        @Override
        public final ArrayList<SportsScore> createFromXmlHandler(XmlItemHandler itemHandler) {
            // The formatters are built once per response rather than per item, and all three stay
            // null when no date tag is configured.
            final String dateString = _dateTag != null ? _dateTag.inputFormat : null;
            final DateFormat dateFormatInput = _dateTag != null ? new SimpleDateFormat(dateString, Locale.getDefault()) : null;
            final DateFormat dateFormatOutput = _dateTag != null ? new SimpleDateFormat(_dateTag.outputFormat, Locale.getDefault()) : null;
            final int length = itemHandler.size();
            final ArrayList<SportsScore> scores = new ArrayList<>(length);
            for (int i = 0; i < length; ++i) {
                // Without a date tag, competitionDate is an empty string and the reformatting
                // below is skipped.
                String competitionDate = _dateTag != null ? itemHandler.getValueForIndex(i, _dateTag.identifier) : "";
                final String status = _statusTag != null ? itemHandler.getValueForIndex(i, _statusTag.identifier) : "";
                // Reformats from inputFormat to outputFormat. If parsing fails, the raw feed
                // string is kept, so a badly formed date still shows up as text instead of
                // dropping the item.
                if (dateFormatInput != null) {
                    try {
                        Date date = dateFormatInput.parse(competitionDate);
                        competitionDate = dateFormatOutput.format(date);
                    } catch (ParseException e) {
                        // Just go ahead with original string
                    }
                }
                String sport = _sportTag != null ? itemHandler.getValueForIndex(i, _sportTag.identifier) : "";
                // The null checks guard the upper-casing in case the handler returns null for a
                // configured tag.
                if (sport != null) {
                    sport = sport.toUpperCase(Locale.US);
                }
                // The lookup happens after upper-casing: a feed value "nba" becomes "NBA" and is
                // then replaced by the map's entry for "NBA", if there is one.
                if (sport != null && _sportNameMap != null && _sportNameMap.has(sport)) {
                    sport = _sportNameMap.get(sport).getAsString();
                }

                String homeName = _homeNameTag != null ? itemHandler.getValueForIndex(i, _homeNameTag.identifier) : "";
                if (homeName != null) {
                    homeName = homeName.toUpperCase(Locale.US);
                }
                String homeAlias = _homeAliasTag != null ? itemHandler.getValueForIndex(i, _homeAliasTag.identifier) : "";
                if (homeAlias != null) {
                    homeAlias = homeAlias.toUpperCase(Locale.US);
                }
                String homeScore = _homeScoreTag != null ? itemHandler.getValueForIndex(i, _homeScoreTag.identifier) : "";
                String awayName = _awayNameTag != null ? itemHandler.getValueForIndex(i, _awayNameTag.identifier) : "";
                if (awayName != null) {
                    awayName = awayName.toUpperCase(Locale.US);
                }
                String awayAlias = _awayAliasTag != null ? itemHandler.getValueForIndex(i, _awayAliasTag.identifier) : "";
                if (awayAlias != null) {
                    awayAlias = awayAlias.toUpperCase(Locale.US);
                }
                String awayScore = _awayScoreTag != null ? itemHandler.getValueForIndex(i, _awayScoreTag.identifier) : "";
                // A prefix match lets variants count as final. For example, with _statusFinal
                // "Final", the statuses "Final" and "Final/OT" both give true.
                boolean isFinal = _statusFinal != null && status != null && status.startsWith(_statusFinal);
                boolean isPregame = _statusPregame != null && _statusPregame.equals(status);
                String time = _timeTag != null ? itemHandler.getValueForIndex(i, _timeTag.identifier) : "";
                scores.add(new SportsScore(sport, homeName, homeAlias, homeScore, awayName, awayAlias, awayScore, isFinal, isPregame, time, competitionDate));
            }
            return scores;
        }
    }

    public SportsTicker() {
        // Every value is passed as zero or null; the public settings fields are expected to be
        // assigned afterwards.
        super(0, null, null, null, null, null, null, 0, null, 0, null);
    }

    public SportsTicker(int id, String title, FeatureType type, DisplayType displayType, String style, List<String> childIds, String imageUri, int viewType, DetailDisplayType detailDisplayType, int requiredAccountLevel, JsonObject settings) {
        super(id, title, type, displayType, style, childIds, imageUri, viewType, detailDisplayType, requiredAccountLevel, settings);
    }

    public final Request<?> getFeedRequest(Response.Listener<List<SportsScore>> listener, Response.ErrorListener errorListener) {
        String feed = _feed;
        // Appends a query of 0 to 9999 (for example "?4821") so repeated fetches use differing
        // URLs.
        if (_useRandomNumber) {
            feed += "?" + _random.nextInt(10000);
        }
        return new SportsTickerRequest(feed, listener, errorListener);
    }

    @Override
    public final Fragment fragmentForContainer(FeatureSupportInterface featuresHost, boolean isInScroller) {
        // The fragment gets this feature from the "com.quavaren.wallaby.FEATURE" argument, the
        // same key that onSelected uses.
        Fragment fragment = new SportsTickerFragment();
        Bundle args = new Bundle(1);
        args.putParcelable("com.quavaren.wallaby.FEATURE", this);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Collects the identifiers of the configured tags, skipping null ones. The capacity of 10
     * covers all ten possible tags.
     */
    private static ArrayList<ValueIdentifier> tagNames(SportsTicker sportsTicker) {
        ArrayList<ValueIdentifier> names = new ArrayList<>(10);
        if (sportsTicker._sportTag != null) {
            names.add(sportsTicker._sportTag.identifier);
        }
        if (sportsTicker._homeNameTag != null) {
            names.add(sportsTicker._homeNameTag.identifier);
        }
        if (sportsTicker._homeAliasTag != null) {
            names.add(sportsTicker._homeAliasTag.identifier);
        }
        if (sportsTicker._homeScoreTag != null) {
            names.add(sportsTicker._homeScoreTag.identifier);
        }
        if (sportsTicker._awayNameTag != null) {
            names.add(sportsTicker._awayNameTag.identifier);
        }
        if (sportsTicker._awayAliasTag != null) {
            names.add(sportsTicker._awayAliasTag.identifier);
        }
        if (sportsTicker._awayScoreTag != null) {
            names.add(sportsTicker._awayScoreTag.identifier);
        }
        if (sportsTicker._statusTag != null) {
            names.add(sportsTicker._statusTag.identifier);
        }
        if (sportsTicker._timeTag != null) {
            names.add(sportsTicker._timeTag.identifier);
        }
        if (sportsTicker._dateTag != null) {
            names.add(sportsTicker._dateTag.identifier);
        }

        return names;
    }

    @Override
    public final void onSelected(Context context, FeatureSupportInterface featuresHost) {
        // Only non-EXTERNAL detail types open the ticker fragment through the host; for EXTERNAL,
        // the method logs an error and does nothing else.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            Fragment fragment = new SportsTickerFragment();
            Bundle args = new Bundle(1);
            args.putParcelable("com.quavaren.wallaby.FEATURE", this);
            fragment.setArguments(args);
            featuresHost.showFeatureFragment(this, fragment);
        } else {
            Log.e("SportsTicker", "Sports Ticker Feature cannot be used with external detail display type.");
        }
    }
}
