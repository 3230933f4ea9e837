package com.quavaren.wallaby;

/** Which push messaging service the application uses (PushManagerInterface.getPushMessagingProvider()). */
public enum PushProvider {
    NONE,
    JACAPUSH
}
