// Stand-in for the Pelrorio Adman SDK's VASTMedia (not served by any registry): a VAST media file; VideoPlayer only holds it.
package com.pelrorio.vast.model;

public class VASTMedia {
}
