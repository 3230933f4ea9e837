/*
 * Registers one receiver for the WEATHER setting and one for every setting, broadcasts three
 * changes, and drains the main looper. It then checks which receiver got which change and how
 * values are read back from the delivered intents.
 */
package com.quavaren.wallaby.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.quavaren.wallaby.feature.AppSettingsCommon.SettingType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** How a setting change travels: to the receivers of that setting (or of all), carrying its value. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsCommonTest {

    /**
     * Returns a receiver that only records each intent it is handed, in arrival order, so
     * deliveries can be counted and inspected afterwards.
     */
    static BroadcastReceiver into(List<Intent> intents) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intents.add(intent);
            }
        };
    }

    @Test
    public void aChangeReachesTheReceiversOfItsSettingWithItsValue() {
        Context context = RuntimeEnvironment.getApplication();
        List<Intent> weather = new ArrayList<>();
        List<Intent> all = new ArrayList<>();
        AppSettingsCommon.registerSettingChangeReceiverForSetting(context, SettingType.WEATHER, into(weather));
        // A null setting subscribes to every setting's changes, which is why this list ends up
        // holding all three broadcasts.
        AppSettingsCommon.registerSettingChangeReceiverForSetting(context, null, into(all));

        AppSettingsCommon.broadcastSettingChange(context, SettingType.WEATHER, false);
        AppSettingsCommon.broadcastSettingChange(context, SettingType.WEATHER_UNIT, true);
        AppSettingsCommon.broadcastSettingChange(context, SettingType.PLAYBACK_QUALITY, "LOW");
        // Deliveries are queued on the main looper, and both lists stay empty until it idles.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, weather.size());
        assertEquals(3, all.size());
        assertEquals(Boolean.FALSE, AppSettingsCommon.getBooleanBroadcastValueForSetting(SettingType.WEATHER, weather.get(0)));
        assertEquals(Boolean.TRUE, AppSettingsCommon.getBooleanBroadcastValueForSetting(SettingType.WEATHER_UNIT, all.get(1)));
        // Index 1 is the WEATHER_UNIT change, so reading it as WEATHER gives null instead of its
        // true value.
        assertNull("another setting's change", AppSettingsCommon.getBooleanBroadcastValueForSetting(SettingType.WEATHER, all.get(1)));
        assertEquals("LOW", all.get(2).getData().getSchemeSpecificPart());
        // This intent has the data and type of a real WEATHER change but a different action, so
        // the null below can come only from the action check.
        Intent other = new Intent("other.ACTION").setDataAndType(weather.get(0).getData(), weather.get(0).getType());
        assertNull("another action", AppSettingsCommon.getBooleanBroadcastValueForSetting(SettingType.WEATHER, other));
    }
}
