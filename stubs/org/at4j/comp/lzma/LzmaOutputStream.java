// Replacement for at4j's LzmaOutputStream, written for this project over org.tukaani.xz (not the original library).
package org.at4j.comp.lzma;

import java.io.IOException;
import java.io.OutputStream;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/** Writes a .lzma stream (size unknown, with end marker); close() finishes it and closes the target. */
public class LzmaOutputStream extends OutputStream {

    private final LZMAOutputStream out;

    public LzmaOutputStream(OutputStream out) throws IOException {
        this.out = new LZMAOutputStream(out, new LZMA2Options(), -1);
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
