/*
 * Reads and toggles push messaging and names its provider.
 */
package com.quavaren.wallaby;

public interface PushManagerInterface {
    PushProvider getPushMessagingProvider();

    boolean isPushMessagingEnabled();

    void setPushMessagingEnabled(boolean enable);
}
