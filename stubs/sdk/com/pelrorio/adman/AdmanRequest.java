// Stand-in for the Pelrorio Adman SDK's AdmanRequest (not served by any registry): the site, player, region and ad type of the ad request.
package com.pelrorio.adman;

public class AdmanRequest {
    public final Integer siteId;
    public final Integer playerId;
    public final Region region;
    public final Type type;

    AdmanRequest(Builder builder) {
        siteId = builder.siteId;
        playerId = builder.playerId;
        region = builder.region;
        type = builder.type;
    }

    public static class Builder {
        public Integer siteId;
        public Integer playerId;
        public Region region;
        public Type type;

        public AdmanRequest build() {
            return new AdmanRequest(this);
        }
    }
}
