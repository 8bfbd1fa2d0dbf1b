// Replacement for at4j's LzmaInputStream, written for this project over org.tukaani.xz (not the original library).
package org.at4j.comp.lzma;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.tukaani.xz.LZMAInputStream;

/** Reads a .lzma stream (5 property bytes, 8-byte size, data). */
public class LzmaInputStream extends FilterInputStream {

    public LzmaInputStream(InputStream in) throws IOException {
        super(new LZMAInputStream(in));
    }
}
