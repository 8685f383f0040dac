/*
 * Pairs a url with an index; the constructor leaves tag null.
 */
package app.m3u8;

public class ProxyTarget {
    public String url;
    public int index;
    public String tag;
    public ProxyTarget(String url, int index) {
        this.url = url;
        this.index = index;
    }
}
