/*
 * One downloaded segment of one bitrate variant, as stored by M3u8Queue.addTsItem; the constructor
 * keeps efragment as header, tsFrame as body, and duration as durationMs.
 */
package app.m3u8;

public class TsSegment
{
    public int seqId;
    public int size;
    public int durationMs;
    public byte[] body;
    public int bitrate;
    public String url;
    public byte[] header;

    public TsSegment(int seqId, int size, int duration, String url, int bitrate, byte[] efragment, byte[] tsFrame)
    {
        this.bitrate = bitrate;
        this.seqId = seqId;
        this.durationMs = duration;
        this.size = size;
        this.url = url;
        this.body = tsFrame;
        this.header = efragment;
    }
}
