// Stand-in for the Pelrorio Adman SDK's VASTMedia (not served by any registry): a VAST media file, which VideoPlayer plays.
package com.pelrorio.vast.model;

public class VASTMedia {
    /** the media file's address */
    public String url;
}
