package com.quavaren.registration;

import android.content.SharedPreferences;
import android.util.Log;

import com.radio.station.WAVA.FM.R;

import java.util.Calendar;

class TritonClientClosure2 extends TritonClient.TritonLoadHandler {
    private final TritonClient tritonClient;

    TritonClientClosure2(TritonClient tritonClient, TritonClient.TritonXmlHandler handler) {
        super(handler);
        this.tritonClient = tritonClient;
    }

    @Override
    public void onLoadComplete(TritonClient.TritonXmlHandler handler) {
        tritonClient._siteName = handler.getValue("siteName");
        tritonClient._loginDomain = handler.getValue("LoginDomain");
        if (tritonClient._task == TritonClient.Task.START_SESSION) {
            if (tritonClient._memberId != null) {
                SharedPreferences sharedPreferences = tritonClient._sharedPreferences;
                tritonClient.updateCurrentUserView(
                        sharedPreferences.getString("Email", ""),
                        tritonClient._isFromFacebook =
                                sharedPreferences.getBoolean("Login Type", false)
                );
                tritonClient._task = TritonClient.Task.NONE;
                tritonClient.provider.onSessionStarted(false);
            } else {
                Calendar remindMe = Calendar.getInstance();
                SharedPreferences sharedPreferences = tritonClient._sharedPreferences;
                remindMe.setTimeInMillis(sharedPreferences.getLong("RemindMe", 0));

                boolean beforeNoon = false;
                if (tritonClient._shouldShowOnLaunch) {
                    Calendar noon = Calendar.getInstance();
                    noon.set(Calendar.HOUR_OF_DAY, 12);
                    noon.set(Calendar.MINUTE, 0);
                    noon.set(Calendar.SECOND, 0);
                    noon.set(Calendar.MILLISECOND, 0);
                    beforeNoon = remindMe.before(noon);
                }
                tritonClient._task = TritonClient.Task.NONE;
                tritonClient.provider.onSessionStarted(beforeNoon);
            }
        } else {
            Log.w("TritonClient", "GetStationInfo was called without a known or expected task set.");
        }
    }

    @Override
    public void onLoadError(TritonClient.TritonXmlHandler handler) {
        if (tritonClient._task == TritonClient.Task.START_SESSION) {
            if (handler._isSyncError) {
                tritonClient.provider.onSessionError(handler.getErrorMessage());
            } else {
                tritonClient.provider.onSessionError(tritonClient.activity.getString(R.string.triton_get_station_info_error));
            }
        } else {
            if (handler._isSyncError) {
                Log.e("TritonClient", "An unknown or unexpected task was set and the API called returned this error message: " + handler.getErrorMessage());
            } else {
                Log.e("TritonClient", "An error occurred and furthermore data was loaded without a known or expected task being set.");
            }
        }
        tritonClient._task = TritonClient.Task.NONE;
    }
}
