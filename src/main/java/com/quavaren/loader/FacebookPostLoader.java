/*
 * Loads recent posts for a list of handles through one Graph API batch. The first half of the
 * batch fetches each handle's name and can_post flag and the second half fetches its posts.
 * Responses are matched to requests by position: profile results fill _handleInfoMap as a side
 * effect for callers to read, and post results are parsed, sorted and cut to _limit.
 */
package com.quavaren.loader;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.quavaren.wallaby.data.FacebookPost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPostLoader extends CompleteAsyncTaskLoader<List<FacebookPost>> {

  public final List<String> _handles;
  public final int _limit;
  public final HashMap<String, FacebookHandleInfo> _handleInfoMap;
  public final AccessToken _accessToken;

  public FacebookPostLoader(FragmentActivity context, ArrayList<String> handles, AccessToken accessToken, int limit) {
    super(context);
    _handles = handles;
    _accessToken = accessToken;
    // A limit of 0 means the default of 20; any other value, negative included, is kept as given.
    _limit = limit == 0 ? 20 : limit;
    _handleInfoMap = new HashMap<>(handles.size());
  }

  @Override
  public final List<FacebookPost> loadInBackground() {
    // Two requests per handle: one for the profile and one for its posts.
    ArrayList<GraphRequest> requests = new ArrayList<>(_handles.size() * 2);
    Bundle parameters = new Bundle(1);
    parameters.putString("fields", "name,can_post");
    for (String handle : _handles) {
      GraphRequest request = new GraphRequest(_accessToken, "/" + handle, parameters);
      request.setVersion("v3.2");
      requests.add(request);
    }

    // A new Bundle is built instead of adding to the first one, which the profile requests were
    // built with.
    parameters = new Bundle(2);
    parameters.putInt("limit", _limit);
    parameters.putString("fields", "from,message,description,story,picture,full_picture,link,type,created_time,likes,comments{from,message,created_time,can_remove},shares");
    for (String handle : _handles) {
      GraphRequest request = new GraphRequest(_accessToken, "/" + handle + "/posts", parameters);
      request.setVersion("v3.2");
      requests.add(request);
    }

    GraphRequest.Companion companion = GraphRequest.Companion;
    GraphRequestBatch batch = new GraphRequestBatch(requests);
    List<GraphResponse> responses = companion.executeBatchAndWait(batch);

    List<FacebookPost> posts = new ArrayList<>(_handles.size() * _limit);
    for (int i = 0; i < responses.size(); i++) {
      GraphResponse response = responses.get(i);
      FacebookRequestError error = response.getError();
      // A failed request is skipped, so a handle whose profile request fails gets no entry in
      // _handleInfoMap.
      if (error != null) {
        Log.e("FacebookPostLoader", "Error With Facebook Request: " + error.getErrorMessage());
        continue;
      }

      JSONObject object = response.getJSONObject();
      // Indexes below the handle count are profile responses. For handles [a, b], responses 0 and
      // 1 hold profiles and 2 and 3 hold posts.
      if (i < _handles.size()) {
        try {
          // can_post defaults to true when absent; a missing name throws, is logged, and leaves no
          // map entry.
          FacebookHandleInfo info = new FacebookHandleInfo(object.getString("name"), object.optBoolean("can_post", true));
          _handleInfoMap.put(_handles.get(i), info);
        } catch (JSONException e) {
          Log.e("FacebookPostLoader", "Exception parsing handle object: " + e.getMessage(), e);
        }
      } else {
        try {
          JSONArray array = object.getJSONArray("data");
          for (int k = 0; k < array.length(); k++) {
            try {
              // Each post is parsed on its own, so one malformed post does not drop the others.
              FacebookPost post = new FacebookPost(array.getJSONObject(k));
              posts.add(post);
            } catch (JSONException e) {
              Log.e("FacebookPostLoader", "Exception parsing object: " + e.getMessage(), e);
            }
          }
        } catch (JSONException e) {
          Log.e("FacebookPostLoader", "Exception parsing response: " + e.getMessage(), e);
        }
      }
    }

    // The limit applies to the combined list, not per handle. For example, two handles with limit
    // 20 fetch up to 40 posts and keep 20 after sorting by FacebookPost's own ordering.
    Collections.sort(posts);
    if (posts.size() > _limit) {
      posts.subList(_limit, posts.size()).clear();
    }

    return posts;
  }

  /**
   * The display name and can_post flag from a handle's profile response.
   */
  public static class FacebookHandleInfo {

    public final String name;
    public final boolean canPost;

    public FacebookHandleInfo(String name, boolean canPost) {
      this.name = name;
      this.canPost = canPost;
    }

  }

}
