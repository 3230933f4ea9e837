/*
 * Declares the push service's HTTP endpoints as a Retrofit interface: three POST calls sending
 * model objects as bodies for device registration, subscription changes and event logging, and one
 * GET that puts the app and device ids into the path to fetch topics.
 */
package com.quavaren.push;

import com.quavaren.push.model.DeviceRegistration;
import com.quavaren.push.model.Event;
import com.quavaren.push.model.PushResponse;
import com.quavaren.push.model.SubscriptionUpdate;
import com.quavaren.push.model.TopicList;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

interface PushApi {
    @POST("api/push/registerDevice")
    Call<PushResponse> registerDevice(@Body DeviceRegistration deviceRegistration);

    @POST("api/push/subscribe")
    Call<PushResponse> updateSubscriptions(@Body SubscriptionUpdate update);

    @GET("api/push/topics/{appId}/{deviceId}")
    Call<TopicList> getTopics(@Path("appId") String appId, @Path("deviceId") String deviceId);

    @POST("api/push/event")
    Call<PushResponse> logEvent(@Body Event event);
}
