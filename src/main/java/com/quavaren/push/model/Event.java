/*
 * Records a push-message event, either received or clicked, for one message and one device, in a
 * form Moshi serializes with message_id and device_id keys. The private constructor forces callers
 * through newClicked and newReceived. As a result the event label is always one of the two
 * constants, and the platform always matches the one DeviceRegistration uses.
 */
package com.quavaren.push.model;

import com.squareup.moshi.Json;

public class Event {

    private static final String RECEIVED = "Received";
    private static final String CLICKED = "Clicked";

    @Json(name = "message_id")
    private final String messageId;
    private final String platform;
    private final String event;

    @Json(name = "device_id")
    private final String deviceId;

    private Event(String messageId, String deviceId, String event) {
        this.messageId = messageId;
        this.deviceId = deviceId;
        this.event = event;
        // Reuses the registration constant so that events and registrations agree on the platform
        // string.
        this.platform = DeviceRegistration.PLATFORM_ANDROID;
    }

    public static Event newClicked(String messageId, String deviceId) {
        return new Event(messageId, deviceId, CLICKED);
    }

    public static Event newReceived(String messageId, String deviceId) {
        return new Event(messageId, deviceId, RECEIVED);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getEvent() {
        return event;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getPlatform() {
        return platform;
    }

    @Override
    public String toString() {
        return "Event{" +
               "messageId=" + messageId +
               ", deviceId='" + deviceId + '\'' +
               ", event='" + event + '\'' +
               '}';
    }
}
