// Stand-in for the Pelrorio Adman SDK's Type (not served by any registry): the kind of ad requested.
package com.pelrorio.adman;

public enum Type {
    VOICE
}
