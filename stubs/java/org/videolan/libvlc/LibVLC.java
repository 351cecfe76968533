/*
 * Stand-in for libVLC's LibVLC (org.videolan.libvlc), whose native libraries don't load on this
 * host. The player stand-in needs nothing of it.
 */
package org.videolan.libvlc;

import android.content.Context;

public class LibVLC {

    public LibVLC(Context context) {
    }

    public void release() {
    }
}
