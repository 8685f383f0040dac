/*
 * Wraps a GifDrawable as a Glide resource: its size comes from the drawable, initialize prepares
 * the first frame for drawing ahead of time, and recycle stops the animation before recycling the
 * drawable.
 */
package gif;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.Initializable;
import com.bumptech.glide.load.resource.drawable.DrawableResource;
import com.bumptech.glide.load.resource.gif.GifDrawable;

public class GifDrawableResource extends DrawableResource<GifDrawable> implements Initializable {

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
    return drawable.getSize();
  }

  @Override
  public void initialize() {
    drawable.getFirstFrame().prepareToDraw();
  }

  @Override
  public void recycle() {
    drawable.stop();//停止动画
    drawable.recycle();
  }
}
