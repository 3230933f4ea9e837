// Stand-in for the Pelrorio Adman SDK's AdmanVoice (not served by any registry): the voice-ad module bound to Adman; with no ad
// loaded it has nothing to do.
package com.pelrorio.adman.voice;

import android.content.Context;

public class AdmanVoice {
    public final Context _context;

    public AdmanVoice(Context context) {
        _context = context;
    }
}
