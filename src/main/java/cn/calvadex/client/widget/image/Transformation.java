package cn.calvadex.client.widget.image;

import android.graphics.Bitmap;

/**
 * A transformation is a low level image transformation interface.
 */
public interface Transformation {
  public Bitmap transform(Bitmap bmp);

  /**
   * Returns a string that identifies this transformation.
   */
  public String key();
}
