/*
 * Stand-in for libVLC's Media: it keeps the stream address that the player is given.
 */
package org.videolan.libvlc;

import android.net.Uri;

public class Media {

    private final Uri mUri;

    public Media(LibVLC libVLC, Uri uri) {
        mUri = uri;
    }

    public Uri getUri() {
        return mUri;
    }

    public void release() {
    }
}
