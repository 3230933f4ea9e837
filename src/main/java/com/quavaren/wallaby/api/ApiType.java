package com.quavaren.wallaby.api;

import com.quavaren.wallaby.PushManagerInterface;
import com.quavaren.wallaby.PushProvider;
import com.quavaren.wallaby.data.AppConfig;

/** The kinds of Api; the value is the config's "api_type". */
public enum ApiType {
    GOOGLE_ANALYTICS(1, null),
    TWITTER(2, null),
    JACAPUSH(3, PushProvider.JACAPUSH),
    OAUTH(4, null),
    TRITON(5, null),
    GIGYA(6, null),
    APTIVADA(7, null);

    public final int _value;
    /** For a push api: the push provider the application must use for the api to be offered. */
    public final PushProvider _pushProvider;

    ApiType(int value, PushProvider pushProvider) {
        _value = value;
        _pushProvider = pushProvider;
    }

    public static ApiType forValue(int value) {
        for (ApiType type : values()) {
            if (type._value == value) {
                return type;
            }
        }
        return null;
    }

    /**
     * The first configured api of the type, or null. A push api is only given when the application's push manager
     * uses its provider.
     */
    public static Api getApiOfType(ApiType type, AppConfig appConfig, PushManagerInterface pushManager) {
        if (appConfig == null || appConfig._apis == null) {
            return null;
        }
        if (type._pushProvider != null
                && (pushManager == null || pushManager.getPushMessagingProvider() != type._pushProvider)) {
            return null;
        }
        for (Api api : appConfig._apis) {
            if (api != null && api._type == type) {
                return api;
            }
        }
        return null;
    }
}
