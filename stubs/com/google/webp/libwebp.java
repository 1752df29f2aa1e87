// Stand-in for the libwebp Java binding (com.google.webp.libwebp): WebPEncodeRGBA hands the pixels
// to the system's native libwebp through JNA and returns the WebP file bytes it produced.
package com.google.webp;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

public class libwebp {
    private interface WebP extends Library {
        WebP INSTANCE = Native.load("webp", WebP.class);

        // size_t WebPEncodeRGBA(const uint8_t* rgba, int width, int height, int stride,
        //                       float quality_factor, uint8_t** output)
        NativeLong WebPEncodeRGBA(byte[] rgba, int width, int height, int stride, float qualityFactor, PointerByReference output);

        void WebPFree(Pointer ptr);
    }

    public static byte[] WebPEncodeRGBA(byte[] rgba, int width, int height, int stride, float quality) {
        PointerByReference output = new PointerByReference();
        long size = WebP.INSTANCE.WebPEncodeRGBA(rgba, width, height, stride, quality, output).longValue();
        Pointer data = output.getValue();

        if (size == 0 || data == null) {
            throw new IllegalStateException("WebPEncodeRGBA failed for " + width + "x" + height);
        }

        try {
            return data.getByteArray(0, (int) size);
        } finally {
            WebP.INSTANCE.WebPFree(data);
        }
    }
}
