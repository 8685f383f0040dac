/*
 * Holds the outcome of one fetch: its url, success and done flags, status, length, and a body as
 * bytes or as a stream.
 */
package app.m3u8;

import java.io.InputStream;

public class FetchResult {
    public String url;
    public boolean success;
    public boolean done;
    public int status;
    public long length;
    public byte[] data;
    public InputStream stream;
}
