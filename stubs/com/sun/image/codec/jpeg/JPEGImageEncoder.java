/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGImageEncoder, which is gone from the
 * JDK: only the member that rspweb calls. See JPEGCodec.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

public interface JPEGImageEncoder {
    void encode(BufferedImage image) throws IOException;
}
