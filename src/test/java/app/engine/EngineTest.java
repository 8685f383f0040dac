/*
 * Robolectric tests of the image engine's cache parts. They cover EngineKey and DataCacheKey
 * equality and disk-cache digests, which job ActiveResources keeps per key, DataCacheWriter
 * writing a stream to a file, and ResourceRecycler deferring a nested recycle to the main looper.
 * The helpers fix every key input except url and width, so each test varies only what it checks.
 */
package app.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.LruArrayPool;
import com.bumptech.glide.load.model.StreamEncoder;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.signature.ObjectKey;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EngineTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private static EngineKey key(String url, int width) {
        // Only url and width vary; signature v1, height 90, a CenterCrop for Bitmap, the Bitmap
        // resource and Drawable transcode classes and empty Options are the same on every call.
        Map<Class<?>, Transformation<?>> transformations = Collections.singletonMap(Bitmap.class, new CenterCrop());
        return new EngineKeyFactory().buildKey(url, new ObjectKey("v1"), width, 90, transformations,
                Bitmap.class, Drawable.class, new Options());
    }

    private static EngineJob<Object> job(boolean cacheOnly) {
        // The lambda implements EngineJob's single abstract method by returning cacheOnly; both
        // jobs in these tests pass false.
        return () -> cacheOnly;
    }

    private static byte[] digest(Key... keys) throws Exception {
        // Feeds the keys into one SHA-256 digest in the order given, so the result also reflects
        // their order.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (Key k : keys) {
            k.updateDiskCacheKey(digest);
        }
        return digest.digest();
    }

    @Test
    public void keysForEqualInputsAreEqual() throws Exception {
        assertEquals(key("http://h/a.png", 160), key("http://h/a.png", 160));
        assertEquals(key("http://h/a.png", 160).hashCode(), key("http://h/a.png", 160).hashCode());
        // Width 160 against 161 is enough to make the keys differ.
        assertNotEquals(key("http://h/a.png", 160), key("http://h/a.png", 161));

        Key source = new ObjectKey("http://h/a.png");
        Key signature = new ObjectKey("v1");
        DataCacheKey data = new DataCacheKey(source, signature);
        assertEquals(data, new DataCacheKey(new ObjectKey("http://h/a.png"), new ObjectKey("v1")));
        assertNotEquals(data, new DataCacheKey(source, new ObjectKey("v2")));
        // A DataCacheKey writes its source key and then its signature; the reverse order, checked
        // next, gives different bytes.
        assertArrayEquals(digest(source, signature), digest(data));
        assertFalse(java.util.Arrays.equals(digest(signature, source), digest(data)));
    }

    @Test
    public void activeJobsAreKeptApartByCacheOnlyAndOnlyTheCurrentOneDeactivates() {
        ActiveResources active = new ActiveResources();
        Key key = key("http://h/a.png", 160);
        EngineJob<Object> older = job(false);
        EngineJob<Object> newer = job(false);
        active.activate(key, older);
        // A second activate for the same key replaces the first job.
        active.activate(key, newer);
        assertSame(newer, active.getActive(key, false));
        // Neither job is cache-only, so a cache-only lookup finds nothing.
        assertNull(active.getActive(key, true));

        // Deactivating with a job that is no longer the current one leaves the current one in
        // place.
        active.deactivate(key, older);
        assertSame(newer, active.getActive(key, false));
        active.deactivate(key, newer);
        assertNull(active.getActive(key, false));
    }

    @Test
    public void dataCacheWriterEncodesIntoTheGivenFile() throws Exception {
        File file = folder.newFile("data");
        InputStream data = new ByteArrayInputStream("segment".getBytes("UTF-8"));
        // StreamEncoder takes its copy buffer from the LruArrayPool.
        DataCacheWriter<InputStream> writer =
                new DataCacheWriter<>(new StreamEncoder(new LruArrayPool()), data, new Options());
        // write reports success with true; the file then holds the stream's bytes.
        assertTrue(writer.write(file));
        assertEquals("segment", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    /** A resource recycled while another recycle runs is posted to the main looper, not recycled inside it. */
    @Test
    public void nestedRecycleIsDeferredToTheMainLooper() {
        ResourceRecycler recycler = new ResourceRecycler();
        List<String> recycled = new ArrayList<>();
        FakeResource inner = new FakeResource("inner", recycled, null);
        // outer's recycle calls recycleResource(inner) from inside the recycler's own recycle.
        FakeResource outer = new FakeResource("outer", recycled, () -> {
            recycler.recycleResource(inner);
            recycled.add("outer done");
        });
        recycler.recycleResource(outer);
        // Right after the call only outer is in the log, while inner waits on the main looper.
        assertEquals(List.of("outer", "outer done"), recycled);
        // Running the main looper's queue recycles inner last.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("outer", "outer done", "inner"), recycled);
    }

    /**
     * Minimal Resource: size 1, get returns its name, and recycle logs the name before running the
     * optional hook.
     */
    private static final class FakeResource implements Resource<Object> {
        final String name;
        final List<String> log;
        final Runnable onRecycle;

        FakeResource(String name, List<String> log, Runnable onRecycle) {
            this.name = name;
            this.log = log;
            this.onRecycle = onRecycle;
        }

        @NonNull @Override public Class<Object> getResourceClass() { return Object.class; }
        @NonNull @Override public Object get() { return name; }
        @Override public int getSize() { return 1; }
        @Override public void recycle() {
            log.add(name);
            if (onRecycle != null) onRecycle.run();
        }
    }
}
