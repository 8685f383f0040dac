/*
 * Holds the segments of one playlist across several bitrate variants and hands them out one
 * sequence number at a time, choosing the variant that a given bandwidth figure can carry.
 * Variants sit in a list kept in ascending bitrate order, each with its own map from seq to
 * segment, while seqIds keeps one sorted entry per seq across all variants. addTsItem fills both
 * structures and the two getTsItem overloads read them: outside seeking they drop the handed-out
 * seq or those before it, while in seeking mode they index seqIds from a position found by summing
 * segment sizes. lastSeqId links the two sides, because addTsItem refuses any seq at or below the
 * last one handed out. addTsItem, clearAll and both getTsItem overloads lock on the queue
 * instance; addM3u8Item and several readers do not.
 */
package app.m3u8;

import android.os.SystemClock;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.jaldelio.playProxy.PlayProxyConfig;
import com.jaldelio.playProxy.model.ProxyType;
import com.jaldelio.playProxy.utils.CommonUtils;
import com.jaldelio.playProxy.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

//M3u8 m3u8Item的List;
public class M3u8Queue
{
    public int readIndex = 0;
    public boolean paused = false;
    public int errorCode = 0;
    public String url;
    public boolean ready = false;
    public ProxyType proxyType;
    private int lastSeqId = -1; // -1 means nothing has sent
    private ArrayList<M3u8Index> items = new ArrayList<M3u8Index>();
    /**
     * One entry per queued seq across every variant, holding the size from the first addTsItem
     * call for that seq; positions in this array are what seqOffset and the seeking path of
     * getTsItem count in.
     */
    private SparseIntArray seqIds = new SparseIntArray(); //key:seqIds   value:size | insert is sort
    /**
     * Seek offset last passed to the seeking getTsItem, so findSeqIndex reruns only when a
     * different offset arrives; it starts at 0, so a first seek to 0 leaves seqOffset at its
     * initial 0.
     */
    private int cursor = 0;
    /**
     * Position in seqIds where the last seek landed, written by getTsItem from findSeqIndex.
     */
    public int seqOffset = 0;
    /**
     * Summed segment size before the seq at seqOffset, written by findSeqIndex.
     */
    public int seekOffset = 0; //size
    public boolean seeking;
    public long createTime = SystemClock.elapsedRealtime();
    public long lastReadTime;
    public long lastTsRequestTime;
    /**
     * At -1 getTsItem(int, int) picks a variant by bandwidth; at 0 or above it cycles through the
     * variants one per call, wrapping to 0 past the end.
     */
    private int rotateIndex = -1; //for ra rotatate
    public M3u8Queue(String url, ProxyType proxyType)
    {
        String newuurl = url;
        // With a non-empty delay parameter the stored url gets newdelay set to 1 through
        // CommonUtils.replaceUrlParam; otherwise the url is stored as given.
        String delay = CommonUtils.getUrlParam(url, "delay");
        if (!CommonUtils.isNullOrEmpty(delay))
            newuurl = CommonUtils.replaceUrlParam(url, "newdelay", "1");

        this.url = newuurl;
        this.proxyType = proxyType;
    }

    /**
     * Walks seqIds in order, adding each seq's size until the running total passes seektime, and
     * returns that seq's position. Example with sizes 100, 200, 300 and seektime 250: the total is
     * 100 after position 0 and 300 after position 1, so it sets seekOffset to 100 and returns 1.
     */
    private int findSeqIndex(int seektime)
    {
        int itemsize = this.items.size();
        int seqssize = this.seqIds.size();
        int currenttime = 0;
        for (int i = 0; i < seqssize; i++) {
            for (int j = 0; j < itemsize; j++) {
                M3u8Index m3u8Item = this.items.get(j);
                TsSegment tsItem = m3u8Item.segments.get(this.seqIds.keyAt(i), null);
                if (tsItem != null) {
                    currenttime += tsItem.size;
                    if (currenttime > seektime) {
                        this.seekOffset = currenttime - tsItem.size;
                        return i;
                    }
                    // Only the first variant holding the seq, which is the lowest bitrate, adds
                    // its size; a seq held by no variant adds nothing.
                    break;
                }
            }
        }
        // A seektime at or beyond the summed sizes, or an empty queue, falls back to position 0
        // with seekOffset 0.
        this.seekOffset = 0;
        return 0;
    }
    public void addM3u8Item(int bitrate, long bufferSize, String url)
    {
        // Bitrates already present are ignored; the sort keeps the ascending order that the
        // downward scans from index size-1 rely on.
        if (!this.contains(bitrate))
        {
            M3u8Index p = new M3u8Index(bitrate, bufferSize, url);
            this.items.add(p);
            Collections.sort(items, new ItemComparator());
        }
    }
    public void addTsItem(M3u8Index m3u8Item, int seqId, int size, int duration, String url, byte[] efragment, byte[] fragment)
    {
        synchronized (this)
        {
            // Seqs already handed out, or older ones, are dropped so that a playlist refresh
            // cannot queue them again.
            if (seqId <= this.lastSeqId){
                return;
            }
            if (m3u8Item.segments.indexOfKey(seqId) < 0) {
                TsSegment tsItem = new TsSegment(seqId, size, duration, url, m3u8Item.bitrate, efragment, fragment);
                m3u8Item.segments.put(seqId, tsItem);
                m3u8Item.totalSize += size;
            }
            // A seq is recorded once; the size kept is the one from the first variant that
            // reported it, and later variants do not update it.
            if (this.seqIds.indexOfKey(seqId) < 0) {
                this.seqIds.put(seqId, size); //insert sort
            }
        }
    }
    public void clearAll()
    {
        synchronized (this)
        {
            this.items.clear();
            this.seqIds.clear();
        }
    }
    public boolean contains(int bitrate)
    {
        for (M3u8Index p : this.items)
        {
            if (p.bitrate == bitrate)
            {
                return true;
            }
        }
        return false;
    }

    //判断数据是否足够
    public boolean existsData(int data)
    {
        boolean exist = true;
        synchronized (this)
        {
            // Scans from the highest bitrate down to the first variant where data*8 exceeds
            // bitrate*bufferFactor and the bitrate is within raMaxBitrate; the result is false
            // only if that variant holds no segments, and true when no variant qualifies.
            for (int i = this.items.size() - 1; i > -1; i--)
            {
                M3u8Index item = this.items.get(i);
                if (data *8 > item.bitrate * PlayProxyConfig.bufferFactor && item.bitrate <= PlayProxyConfig.raMaxBitrate )
                {
                    if (item.segments.size() == 0)
                    {
                        exist = false;
                    }
                    break;
                }
            }
            return exist;
        }
    }

    /**
     * Returns the largest summed segment size among the variants; totalSize only grows in
     * addTsItem, so segments removed by getTsItem still count.
     */
    public long getM3u8BufferTotalDuration()
    {
        long size = 0;
        for (M3u8Index m3u8Item : this.items)
        {
            if (m3u8Item.totalSize > size)
                size = m3u8Item.totalSize;
        }
        return size;
    }

    public ArrayList<M3u8Index> getM3u8Items()
    {
        return this.items;
    }

    public SparseIntArray getSeqIds() {
        synchronized (this)
        {
            // The lock covers only reading the reference; callers get the live array and read or
            // change it outside the lock.
            return this.seqIds;
        }
    }
    //获取一个ts
    public TsSegment getTsItem(int incr, int bw, int seekOffset)
    {
        synchronized (this)
        {
            int index = 0;
            // When seeking, the position is seqOffset+incr and nothing is removed; outside seeking
            // it is always position 0, the oldest queued seq.
            if (this.seeking) {
                if (seekOffset != this.cursor) {
                    this.seqOffset = this.findSeqIndex(seekOffset);
                    this.cursor = seekOffset;
                }
                index = this.seqOffset + incr;
            }

            int tsItems = this.seqIds.size();
            int len = this.items.size();
            TsSegment tsItem = null;
            // An empty seqIds returns null here for any caller, seeking or not.
            if (index >= tsItems)
                return null;
            if (len > 0)
            {
                // fallback: the last non-null item seen when no bitrate matches
                TsSegment fallback = null;
                boolean found = false;
                // From the highest bitrate down, the first copy whose bitrate passes the bandwidth
                // test wins; fallback ends as the lowest-bitrate copy found, used when none
                // passes. Example: with bw*8 above 1M*bufferFactor but below 2M*bufferFactor and
                // raMaxBitrate at least 1M, the 2M copy is passed over and the 1M copy returned.
                for (int i = len - 1; i > -1; i--) {
                    M3u8Index item = this.items.get(i);
                    tsItem = item.segments.get(this.seqIds.keyAt(index), null);
                    if (tsItem != null) {
                        if (bw * 8 > item.bitrate * PlayProxyConfig.bufferFactor && item.bitrate <= PlayProxyConfig.raMaxBitrate) {
                            found = true;
                            break;
                        }
                        fallback = tsItem;
                    }
                }
                if (!found)
                    tsItem = fallback;
            }
            // With no variants this still consumes the seq and returns null.
            int m3u8seq = this.seqIds.keyAt(index);
            this.lastSeqId = m3u8seq;
            // Outside seeking the handed-out seq is removed from every variant and from seqIds, so
            // the next call at position 0 gets the following seq.
            if (!this.seeking) {
                for (int i = 0; i < len; i++)
                {
                    M3u8Index item = this.items.get(i);
                    item.segments.remove(m3u8seq);
                }
                this.seqIds.removeAt(index);
            }
            return tsItem;
        }
    }
    public int getTsItemsSize()
    {
        synchronized (this)
        {
            return this.seqIds.size();
        }
    }
    public int getUnrequestedTsNum()
    {
        if(this.lastSeqId == -1)
            return this.seqIds.size();
        int num = 0;
        int len = this.seqIds.size();
        for (int i = 0; i < len; i++)
        {
            int seqid = this.seqIds.keyAt(i);
            if (seqid > this.lastSeqId){
                num += 1;
            }
        }
        return num;
    }

    public class IntComparator implements Comparator<Integer>
    {
        public int compare(Integer o1, Integer o2)
        {
            if (o1 > o2)
                return 1;
            else
                return 0;
        }
    }
    /**
     * Ascending by bitrate, so index 0 is the lowest bitrate and the last index the highest.
     */
    public class ItemComparator implements Comparator<M3u8Index>
    {
        public int compare(M3u8Index o1, M3u8Index o2)
        {
            return Integer.compare(o1.bitrate, o2.bitrate); //升序
        }
    }
    public TsSegment getTsItem(int incr, int bw)
    {
        synchronized (this) {
            // For the first lowTsCount calls across the process, bw is forced to 0, so no bitrate
            // passes the test and the lowest bitrate holding the seq is returned. lowTsNumber is
            // static and shared.
            if (PlayProxyConfig.lowTsNumber < PlayProxyConfig.lowTsCount) {
                LogUtils.d(M3u8Events.tagProxy, String.format(Locale.US, "lowTsNumber:%d, lowTsCount:%d", PlayProxyConfig.lowTsNumber, PlayProxyConfig.lowTsCount));
                bw = 0;
                PlayProxyConfig.lowTsNumber++;
            }

            int len = this.items.size();
            TsSegment tsItem = null;

            // Here incr is a seq key, not a position. Scanning from the highest bitrate down,
            // tsItem takes each copy found, and the scan stops at the first passing bitrate once
            // tsItem holds a copy; if none passes, tsItem ends as the lowest-bitrate copy.
            if (this.rotateIndex <= -1)
            {
                for (int i = len - 1; i > -1; i--)
                {
                    M3u8Index item = this.items.get(i);
                    TsSegment tmpItem = item.segments.get(incr, null);
                    if (tmpItem != null)
                        tsItem = tmpItem;
                    if (bw * 8 > item.bitrate * PlayProxyConfig.bufferFactor && item.bitrate <= PlayProxyConfig.raMaxBitrate)
                    {
                        if (tsItem != null) {
                            LogUtils.d(M3u8Events.tagProxy, String.format(Locale.US, "ra bitrate:%d, raMaxBitrate:%d", (item.bitrate), PlayProxyConfig.raMaxBitrate));
                            break;
                        }
                        else {
                            LogUtils.d(M3u8Events.tagProxy, String.format(Locale.US, "ra bitrate:%d(no data)", (item.bitrate)));
                        }
                    }
                }
            }else {
                // The rotating path ignores bw and takes whatever copy the current variant holds,
                // possibly none.
                if(this.rotateIndex > len-1)
                    this.rotateIndex = 0;
                M3u8Index item = this.items.get(this.rotateIndex);
                TsSegment tmpItem = item.segments.get(incr, null);
                if (tmpItem != null)
                    tsItem = tmpItem;
                LogUtils.d(M3u8Events.tagProxy, String.format(Locale.US, "ra(test) bitrate:%d", (item.bitrate)));
                this.rotateIndex ++;
            }
            this.lastSeqId = incr;
            // Outside seeking, every entry before incr is removed from each variant and from
            // seqIds, while incr itself stays. Example: seqIds keys 10, 11, 12, 13 with incr 12
            // gives indexOfKey 2, so 10 and 11 go and 12, 13 remain; an absent incr gives a
            // negative index and removes nothing.
            if (! this.seeking) {
                for (int i = 0; i < len; i++) {
                    M3u8Index item = this.items.get(i);
                    SparseArray<TsSegment> g = item.segments;
                    int index = g.indexOfKey(incr);
                    for (int j = 0; j < index; j++) {
                        g.removeAt(0);
                    }
                }
                SparseIntArray seqIds = this.seqIds;
                int index = seqIds.indexOfKey(incr);
                for (int j = 0; j < index; j++) {
                    seqIds.removeAt(0);
                }
            }
            // Null comes back when no variant holds incr; lastSeqId has already moved to incr all
            // the same.
            if (tsItem == null)
                LogUtils.w(M3u8Events.tagProxy, "can't find the ts with the seqId");
            return tsItem;
        }
    }
}
