/*
 * Holds a url alongside its scheme, host, path and query as separate strings.
 */
package app.m3u8;

public class StreamInfo {
    public String scheme;
    public String host;
    public String query;
    public String path;
    public String url;
}
