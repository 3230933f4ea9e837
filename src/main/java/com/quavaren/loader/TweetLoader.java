/*
 * Loads statuses for a list of handles from the Twitter API using twitter4j. A saved user token
 * and secret are used when both are present. Otherwise it uses application-only auth, reusing a
 * cached bearer token or requesting one and caching it. Handles starting with # are run as
 * searches and the rest as user timelines, with replies filtered. The collected statuses are
 * sorted and returned even if a later request fails.
 */
package com.quavaren.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.radio.station.WAVA.FM.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import twitter4j.Paging;
import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.OAuth2Token;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TweetLoader extends CompleteAsyncTaskLoader<List<Status>> {

  public final List<String> _handles;
  public final String _consumerKey;
  public final String _consumerSecret;
  public final boolean _includeReplies;
  public final int _limit;
  public final SharedPreferences _preferences;

  public TweetLoader(FragmentActivity context, ArrayList<String> handles, String consumerKey, String consumerSecret, boolean includeReplies, int limit) {
    super(context);
    _handles = handles;
    _consumerKey = consumerKey;
    _consumerSecret = consumerSecret;
    _includeReplies = includeReplies;
    // A limit of 0 means the default of 20.
    _limit = limit == 0 ? 20 : limit;
    _preferences = context.getSharedPreferences("twitter_share_settings", Context.MODE_PRIVATE);
  }

  @Override
  public final List<Status> loadInBackground() {
    // The limit caps each search or timeline request, not the total. For example, three handles
    // with limit 20 can return up to 60 statuses.
    int limit = _limit;
    List<Status> statuses = new ArrayList<>();
    String accessToken = _preferences.getString("token", null);
    String accessTokenSecret = _preferences.getString("secret", null);
    // Missing either the token or the secret switches the whole load to application-only auth.
    boolean isAppOnly = TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(accessTokenSecret);

    ConfigurationBuilder builder = new ConfigurationBuilder()
            .setRestBaseURL(getContext().getString(R.string.twitter_rest_base_url))
            .setOAuth2TokenURL(getContext().getString(R.string.twitter_oauth2_token_url));
    if (isAppOnly) {
      builder.setApplicationOnlyAuthEnabled(true);
    }
    Configuration configuration = builder.build();
    TwitterFactory twitterFactory = new TwitterFactory(configuration);
    Twitter twitter = twitterFactory.getInstance();
    twitter.setOAuthConsumer(_consumerKey, _consumerSecret);

    try {
      if (isAppOnly) {
        String tokenType = _preferences.getString("bearer_type", null);
        String tokenValue = _preferences.getString("bearer_token", null);
        // With no cached bearer token, one is requested and stored, so later loads take the cached
        // branch.
        if (TextUtils.isEmpty(tokenType) || TextUtils.isEmpty(tokenValue)) {
          Log.d("TweetLoader", "Using application only authentication.");
          OAuth2Token oAuth2Token = twitter.getOAuth2Token();
          if (oAuth2Token != null) {
            _preferences.edit()
                    .putString("bearer_type", oAuth2Token.getTokenType())
                    .putString("bearer_token", oAuth2Token.getAccessToken())
                    .apply();
          }
        } else {
          Log.d("TweetLoader", "Using cached application only authentication.");
          twitter.setOAuth2Token(new OAuth2Token(tokenType, tokenValue));
        }
      } else {
        Log.d("TweetLoader", "Using user access token.");
        twitter.setOAuthAccessToken(new AccessToken(accessToken, accessTokenSecret));
      }

      Paging paging = new Paging();
      paging.setCount(limit);
      for (String handle : _handles) {
        // A leading # marks a search query, and the handle text is used as the query itself.
        if (handle.startsWith("#")) {
          Query query = new Query(handle);
          query.setCount(limit);
          QueryResult result = twitter.search(query);
          statuses.addAll(result.getTweets());
        } else {
          ResponseList<Status> result = twitter.getUserTimeline(handle, paging);
          for (Status status : result) {
            // A status is kept when replies are allowed, when it is not a reply, or when it is a
            // retweet. For example, a reply that is not a retweet is dropped when _includeReplies
            // is false.
            if (_includeReplies || TextUtils.isEmpty(status.getInReplyToScreenName()) || status.isRetweet()) {
              statuses.add(status);
            }
          }
        }
      }
    } catch (TwitterException e) {
      Log.e("TweetLoader", "TwitterException: " + e.getMessage(), e);
      // Any TwitterException in app-only mode, network failures included, clears the cached bearer
      // so the next load requests a new one. Statuses gathered before the failure are still
      // returned.
      if (isAppOnly) {
        _preferences.edit()
                .remove("bearer_type")
                .remove("bearer_token")
                .apply();
      }
    }

    // Reverses Status's natural ordering across all handles combined.
    Collections.sort(statuses, Collections.<Status>reverseOrder());
    return statuses;
  }

}
