package gif;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Option;

/**
 * Options for GIF loading.
 */
public final class GifOptions {

    // Decode format for GIF frames, defaults to DecodeFormat.DEFAULT
    public static final Option<DecodeFormat> DECODE_FORMAT =
            Option.memory("com.bumptech.glide.load.resource.gif.GifOptions.DecodeFormat", DecodeFormat.DEFAULT);
  //Option for disabling GIF animations.
    public static final Option<Boolean> DISABLE_ANIMATION =
            Option.memory("com.bumptech.glide.load.resource.gif.GifOptions.DisableAnimation", false);

  /**
   * Constants only; the keys copy Glide's own GifOptions keys, and Options compare by key, so both
   * share values.
   */
  private GifOptions() {
  }
}
