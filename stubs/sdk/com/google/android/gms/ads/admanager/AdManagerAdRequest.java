// Stand-in for the Google Mobile Ads SDK's AdManagerAdRequest (play-services-ads, not served by any registry here): an ad request
// with its custom targeting.
package com.google.android.gms.ads.admanager;

import java.util.LinkedHashMap;
import java.util.Map;

public final class AdManagerAdRequest {
    public final Map<String, String> _customTargeting;

    AdManagerAdRequest(Map<String, String> customTargeting) {
        _customTargeting = customTargeting;
    }

    public static final class Builder {
        public final Map<String, String> _customTargeting = new LinkedHashMap<>();

        public Builder addCustomTargeting(String key, String value) {
            _customTargeting.put(key, value);
            return this;
        }

        public AdManagerAdRequest build() {
            return new AdManagerAdRequest(new LinkedHashMap<>(_customTargeting));
        }
    }
}
