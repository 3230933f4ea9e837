// Stand-in for the Pelrorio Adman SDK's Region (not served by any registry): the ad server region, looked up by name.
package com.pelrorio.adman;

import java.util.HashMap;
import java.util.Map;

public enum Region {
    GLOBAL;

    public static final Map<String, Region> valuesByName = new HashMap<>();

    static {
        for (Region region : values()) {
            valuesByName.put(region.name(), region);
        }
    }
}
