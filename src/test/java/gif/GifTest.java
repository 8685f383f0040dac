/*
 * Tests the local pool adapter, drawable resource and frame transformation against real Glide
 * objects under Robolectric, all built around one fixed one-pixel GIF. The `decoder` and
 * `drawable` helpers build a fresh `StandardGifDecoder` and `GifDrawable` for each test, so no
 * decoder or pool state is shared between tests. The tests check that the adapter reuses what it
 * pools, that a resource's size counts both the decoder and the first frame, and that a frame
 * transformation swaps the first frame in place.
 */
package gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.LruArrayPool;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.resource.UnitTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.gif.GifDrawable;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GifTest {
    /** A one-pixel GIF89a. */
    private static final byte[] GIF = {
            0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 1, 0, 1, 0, (byte) 0x80, 0, 0, (byte) 0xff, (byte) 0xff, (byte) 0xff,
            0, 0, 0, 0x21, (byte) 0xf9, 4, 1, 0, 0, 0, 0, 0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3b};

    /**
     * Robolectric supplies this application context, and `GifDrawable` needs it to be built.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The header must be parsed from the same bytes before the decoder is built, because
     * `StandardGifDecoder` takes the parsed header and the data buffer together. The adapter here
     * wraps only a 1 MiB bitmap pool (1 << 20 = 1048576 bytes) and has no array pool.
     */
    private static GifDecoder decoder() {
        BitmapArrayPoolAdapter provider = new BitmapArrayPoolAdapter(new LruBitmapPool(1 << 20));
        return new StandardGifDecoder(provider, new GifHeaderParser().setData(GIF).parseHeader(), ByteBuffer.wrap(GIF));
    }

    private GifDrawable drawable(GifDecoder decoder, Bitmap firstFrame) {
        // Uses the identity transformation and a target size of 4 x 2, matching the 4 x 2 first
        // frame the tests pass in.
        return new GifDrawable(context, decoder, UnitTransformation.<Bitmap>get(), 4, 2, firstFrame);
    }

    /** Bitmaps always go back to the bitmap pool; arrays only when there is an array pool. */
    @Test
    public void adapterReturnsBitmapsToThePoolAndArraysOnlyWithAnArrayPool() {
        BitmapArrayPoolAdapter bare = new BitmapArrayPoolAdapter(new LruBitmapPool(1 << 20));
        Bitmap bitmap = bare.obtain(8, 8, Bitmap.Config.ARGB_8888);
        bare.release(bitmap);
        // A bitmap released and then requested again with the same size and config comes back as
        // the same instance from the LRU pool.
        assertSame(bitmap, bare.obtain(8, 8, Bitmap.Config.ARGB_8888));
        byte[] bytes = bare.obtainByteArray(64);
        bare.release(bytes);
        // Without an array pool, a released byte array is dropped, so the next request gets a new
        // array.
        assertNotSame(bytes, bare.obtainByteArray(64));

        // With an `LruArrayPool`, int arrays are pooled: the array has exactly the requested 64
        // entries and is handed back again after release.
        BitmapArrayPoolAdapter pooled = new BitmapArrayPoolAdapter(new LruBitmapPool(1 << 20), new LruArrayPool());
        int[] ints = pooled.obtainIntArray(64);
        assertEquals(64, ints.length);
        pooled.release(ints);
        assertSame(ints, pooled.obtainIntArray(64));
    }

    @Test
    public void resourceSizeCoversDecoderAndFirstFrameAndRecycleClearsIt() {
        GifDecoder decoder = decoder();
        Bitmap firstFrame = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        GifDrawable drawable = drawable(decoder, firstFrame);
        GifDrawableResource resource = new GifDrawableResource(drawable);
        // The first frame is 4 x 2 ARGB_8888 pixels at 4 bytes each, so the frame adds its
        // allocation byte count on top of the decoder's own byte size.
        assertEquals(decoder.getByteSize() + firstFrame.getAllocationByteCount(), resource.getSize());
        resource.recycle();
        // Recycling the resource clears the drawable's first frame.
        assertNull(drawable.getFirstFrame());
    }

    @Test
    public void frameTransformationReplacesTheFirstFrameOnTheSameResource() {
        // Equality follows the wrapped transformation's type: two separate `CenterCrop` instances
        // compare equal, while `FitCenter` does not.
        assertEquals(new GifFrameTransformation(new CenterCrop()), new GifFrameTransformation(new CenterCrop()));
        assertNotEquals(new GifFrameTransformation(new CenterCrop()), new GifFrameTransformation(new FitCenter()));

        CenterCrop crop = new CenterCrop();
        GifDrawable drawable = drawable(decoder(), Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888));
        Resource<GifDrawable> resource = new GifDrawableResource(drawable);
        // The transformation mutates the drawable and returns the same resource object rather than
        // a new one. The 4 x 2 frame is center-cropped to the requested 2 x 2, and the crop
        // instance is stored as the drawable's frame transformation.
        assertSame(resource, new GifFrameTransformation(crop).transform(context, resource, 2, 2));
        assertEquals(2, drawable.getFirstFrame().getWidth());
        assertEquals(2, drawable.getFirstFrame().getHeight());
        assertSame(crop, drawable.getFrameTransformation());
    }
}
