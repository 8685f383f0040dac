/*
 * PipedInputStream whose available() reports the public availableCount, set by callers, instead of
 * the pipe's buffered byte count.
 */
package com.jaldelio.playProxy;

import java.io.IOException;
import java.io.PipedInputStream;

public class SizedPipedInputStream extends PipedInputStream {
    public int availableCount =0;
    public SizedPipedInputStream(){

    }
    @Override
    public synchronized int available() throws IOException {
        return availableCount;
    }
}
