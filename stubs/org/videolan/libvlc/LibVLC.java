/*
 * Stand-in for libVLC's LibVLC (the native media library is not available on a JVM).
 * It holds nothing: the stand-in MediaPlayer does the work.
 */
package org.videolan.libvlc;

import java.util.List;

public class LibVLC {
    public LibVLC(List<String> options) {
    }

    public void release() {
    }
}
