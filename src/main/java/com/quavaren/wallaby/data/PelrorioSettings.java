/*
 * Reads four string settings from a Gson JsonObject through Feature.getSettingString and keeps
 * them together with an item limit. equals and hashCode use only the four strings, so two
 * instances that differ only in limit are equal and hash alike. toString does include the limit.
 */
package com.quavaren.wallaby.data;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.feature.Feature;

import java.util.Objects;

public class PelrorioSettings {
    public final String siteId;
    public final String playerId;
    public final String region;
    public final String adType;
    public final int limit;

    public PelrorioSettings(JsonObject settings, int limit) {
        siteId = Feature.getSettingString(settings, "siteID");
        playerId = Feature.getSettingString(settings, "playerID");
        region = Feature.getSettingString(settings, "region");
        adType = Feature.getSettingString(settings, "adtype");
        this.limit = limit;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PelrorioSettings that = (PelrorioSettings) o;
        // limit is deliberately left out of the comparison, in line with hashCode.
        return Objects.equals(siteId, that.siteId) &&
                Objects.equals(playerId, that.playerId) &&
                Objects.equals(region, that.region) &&
                Objects.equals(adType, that.adType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(siteId, playerId, region, adType);
    }

    @Override
    public String toString() {
        return "PelrorioSettings{" +
                "siteId='" + siteId + '\'' +
                ", playerId='" + playerId + '\'' +
                ", region='" + region + '\'' +
                ", adType='" + adType + '\'' +
                ", limit=" + limit +
                '}';
    }
}
