package gif;

import androidx.annotation.NonNull;

import app.engine.g_2;

import com.bumptech.glide.load.resource.gif.GifDrawable;

public class GifDrawableResource extends m2.b_2<GifDrawable> implements g_2 {

  public GifDrawableResource(GifDrawable drawable) {
    super(drawable);
  }

  //获得资源类对象
  @NonNull
  @Override
  public Class<GifDrawable> getResourceClass() {
    return GifDrawable.class;
  }

  @Override
  public int getSize() {
    return z.getSize();
  }

  @Override
  public void initialize() {
    // Prepares the first-frame Bitmap ahead of its first draw.
    z.getFirstFrame().prepareToDraw();
  }

  @Override
  public void recycle() {
    // Stop before recycle so no frame advances after its memory is released.
    z.stop();//停止动画
    z.recycle();
  }
}
