/*
 * Holds a read position by seq and byte offset with counters; Create starts at the given seq with
 * offset and count at zero and the other four fields at -1.
 */
package app.m3u8;

/** TS 读取游标需要的字段 */
public class TsCursor {
    public int seqId;
    public int offset;
    public int count;
    public int lowSeq;
    public int highSeq;
    public int lastRead;
    public int lastWritten;

    public static TsCursor Create(int seqId) {
        TsCursor c = new TsCursor();
        c.seqId = seqId; c.offset = 0; c.count = 0;
        c.lowSeq = -1; c.highSeq = -1; c.lastRead = -1; c.lastWritten = -1;
        return c;
    }
}
