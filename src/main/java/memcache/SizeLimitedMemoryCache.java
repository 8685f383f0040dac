package memcache;

import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;

/**
 * Image memory cache bounded by the total byte size of its bitmaps; past the limit the least
 * recently used bitmaps are dropped first.
 */
public class SizeLimitedMemoryCache extends LRULimitedMemoryCache {

    public SizeLimitedMemoryCache(int maxSize) {
        super(maxSize);
    }
}
