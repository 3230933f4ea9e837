/*
 * Shows a one-line scrolling ticker of sports scores, with the sport name as a title above it. A
 * feed request built by the feature is queued on the host's Volley queue, and its result arrives
 * as a list in onResponse. showNextItem then formats one game at a time into the scrolling view.
 * Each time the view finishes a scroll it calls back for the next game, and the index wraps to the
 * start. On wrap the feed is requested again, so fresh data replaces the list while the old
 * entries keep cycling. onPause cancels any pending request and onResume starts one only while no
 * scores are held.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quavaren.view.ScrollingTextView;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.SportsScore;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.SportsTicker;
import com.radio.station.WAVA.FM.R;

import java.util.List;
import java.util.Locale;

public class SportsTickerFragment extends Fragment implements Response.Listener, Response.ErrorListener, ScrollingTextView.ScrollingTextViewListener
{
	public VolleyProvider _volleyProvider;
	public SportsTicker _feature;

	public ScrollingTextView _text;
	public TextView _title;

	/**
	 * The scores last received; null or empty means nothing is shown and onResume will fetch
	 * again.
	 */
	public List<SportsScore> _items;
	/**
	 * Index of the next score to display, post-incremented by showNextItem.
	 */
	public int _currentIndex;
	public String _finalString;
	public String _pregameFormat;
	public int _winnerColor;

	/**
	 * The outstanding feed request, or null when none; the hasHadResponseDelivered checks use it
	 * to avoid queuing a duplicate while one is in flight.
	 */
	public Request<?> _feedRequest;

	public SportsTickerFragment()
	{
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// The host activity must implement VolleyProvider, otherwise this cast throws
		// ClassCastException.
		_volleyProvider = (VolleyProvider) context;

		// The arguments bundle must be set before attach, and it must carry the feature.
		Bundle args = getArguments();
		_feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
		if (_feature == null)
			throw new IllegalStateException("Missing required argument com.quavaren.wallaby.FEATURE");

		_pregameFormat = getString(R.string.feature_sports_ticker_pregame_format);
		_finalString = getString(R.string.feature_sports_ticker_final);
		_winnerColor = _feature._winnerColor;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_sports_ticker, container, false);

		_title = view.findViewById(R.id.sportsTickerTitle);
		_text = view.findViewById(R.id.sportsTickerText);

		FeatureColors colors = _feature._colors;
		view.setBackgroundColor(colors._background);
		_title.setTextColor(_feature._sportColor);
		_text.setTextColor(colors._foreground);

		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Keeps the ticker text at least as wide as the display in pixels, even for short strings.
		_text.setMinimumWidth(metrics.widthPixels);

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Once scores exist, later refreshes happen from showNextItem on wrap rather than here.
		if (_items == null || _items.size() == 0)
		{
			if (_feedRequest == null || _feedRequest.hasHadResponseDelivered())
			{
				_feedRequest = _feature.getFeedRequest(this, this);
				_volleyProvider.getRequestQueue().add(_feedRequest);
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (_feedRequest != null)
		{
			// Cancelling means no response is delivered to a paused fragment; clearing the field
			// lets onResume queue a fresh request.
			_feedRequest.cancel();
			_feedRequest = null;
		}
	}

	@Override
	public void onErrorResponse(VolleyError error)
	{
		_feedRequest = null;
		// Dropping the list makes the next onResume retry the feed and stops showNextItem from
		// displaying stale entries.
		_items = null;
		if (error instanceof VolleyErrorWithCachedResponse)
		{
			// The wrapper carries the real failure as its cause, so that is what gets logged.
			error = (VolleyError) error.getCause();
		}
		Log.e("SportsTickerFragment", "Error loading feed: " + error.getMessage(), error);
		_title.setText("");
		// Detaching the listener stops scroll-finished callbacks from advancing a ticker that has
		// nothing to show.
		_text.setListener(null);
		_text.setContinuousScrolling(false);
		_text.setText("");
	}

	@Override
	public void onResponse(Object response)
	{
		_items = (List<SportsScore>) response;
		// Each new list starts over at its first game.
		_currentIndex = 0;
		_text.setListener(this);
		_text.setContinuousScrolling(true);

		showNextItem();
	}

	@Override
	public void onScrollFinished()
	{
		showNextItem();
	}

	@SuppressLint("SetTextI18n")
	public void showNextItem()
	{
		if (_items == null || _items.size() <= 0)
		{
			return;
		}
		// Example with 3 games: after showing index 2 the index is 3, so a refresh is queued, the
		// index resets to 0 and game 0 is shown again until the new list arrives.
		if (_currentIndex >= _items.size())
		{
			if (_feedRequest == null || _feedRequest.hasHadResponseDelivered())
			{
				_feedRequest = _feature.getFeedRequest(this, this);
				_volleyProvider.getRequestQueue().add(_feedRequest);
			}
			_currentIndex = 0;
		}
		SportsScore item = _items.get(_currentIndex++);
		_title.setText(item._sportName);
		boolean isPregame = item._isPregame;
		String homeTeamName = item._homeTeamName;
		String homeTeamAlias = item._homeTeamAlias;
		String awayTeamName = item._awayTeamName;
		String awayTeamAlias = item._awayTeamAlias;
		String gameTime = item._gameTime;
		String gameDate = item._gameDate;

		if (isPregame)
		{
			// Teams are shown by alias when one is non-empty, otherwise by full name; every branch
			// below uses the same fallback.
			String awayTeam = !TextUtils.isEmpty(awayTeamAlias) ? awayTeamAlias : awayTeamName;
			String homeTeam = !TextUtils.isEmpty(homeTeamAlias) ? homeTeamAlias : homeTeamName;
			// The pregame format receives away team, home team, game time and date, in that order.
			_text.setText(String.format(Locale.US, _pregameFormat, awayTeam, homeTeam, gameTime, gameDate));
		}
		else
		{
			boolean isFinal = item._isFinal;
			String awayTeamScore = item._awayTeamScore;
			String homeTeamScore = item._homeTeamScore;
			if (isFinal)
			{
				boolean homeTeamWon;
				try
				{
					// Scores arrive as strings and are compared numerically; for home "5" and away
					// "2" the result is true.
					homeTeamWon = Integer.parseInt(homeTeamScore) > Integer.parseInt(awayTeamScore);
				}
				catch (NumberFormatException e)
				{
					// Unparseable scores fall back to treating the home team as the winner, so a
					// line is still shown.
					homeTeamWon = true;
					Log.w("SportsTickerFragment", "NumberFormatException comparing team scores: " + e.getMessage(), e);
				}

				SpannableStringBuilder builder = new SpannableStringBuilder();
				if (homeTeamWon)
				{
					String awayTeam = !TextUtils.isEmpty(awayTeamAlias) ? awayTeamAlias : awayTeamName;
					String homeTeam = !TextUtils.isEmpty(homeTeamAlias) ? homeTeamAlias : homeTeamName;

					// Home win, for example: "AWAY 2 HOME 5" followed by the final label, with
					// only the home score and label in the winner color.
					String winnerText = homeTeam + " " + homeTeamScore + " " + _finalString;

					SpannableString winnerSpanned = makeWinnerColor(winnerText);
					builder.append(awayTeam).append(" ").append(awayTeamScore).append(" ").append(winnerSpanned);
				}
				else
				{
					String awayString = !TextUtils.isEmpty(awayTeamAlias) ? awayTeamAlias : awayTeamName;
					// On an away win the away name and score and, separately, the final label are
					// colored, and the home part stays in the normal text color.
					SpannableString winnerSpanned = makeWinnerColor(awayString + " " + awayTeamScore);
					String homeString = !TextUtils.isEmpty(homeTeamAlias) ? homeTeamAlias : homeTeamName;
					builder
							.append(winnerSpanned).append(" ")
							.append(homeString).append(" ").append(homeTeamScore).append(" ").append(makeWinnerColor(_finalString));
				}

				_text.setText(builder);
			}
			else
			{
				// A game in progress shows both teams and scores followed by the game time, with
				// no coloring.
				_text.setText((!TextUtils.isEmpty(awayTeamAlias) ? awayTeamAlias : awayTeamName) + " " + awayTeamScore + " " +
						(!TextUtils.isEmpty(homeTeamAlias) ? homeTeamAlias : homeTeamName) + " " + homeTeamScore + " " + gameTime);
			}
		}
	}

	public SpannableString makeWinnerColor(String text)
	{
		SpannableString spannable = new SpannableString(text);
		ForegroundColorSpan colorSpan = new ForegroundColorSpan(_winnerColor);
		// The span covers the whole string, and EXCLUSIVE_EXCLUSIVE keeps text appended next to it
		// from taking on the winner color.
		spannable.setSpan(colorSpan, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannable;
	}
}
