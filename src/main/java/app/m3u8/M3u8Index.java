package app.m3u8;

import android.util.SparseArray;

/**
 * One variant (bitrate) of a master playlist: its index playlist url, the last fetched playlist
 * text and the segments queued from it, keyed by seqId.
 */
public class M3u8Index
{
    public int bitrate;
    public long totalSize;
    public String url;
    public String content;
    public int lastTimestamp = -1;
    public SparseArray<TsSegment> segments = new SparseArray<TsSegment>();

    public M3u8Index(int bitrate, long totalSize, String url)
    {
        this.bitrate = bitrate;
        this.totalSize = totalSize;
        this.url = url;
    }
}
