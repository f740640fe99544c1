/*
 * Collects Glide image header parsers under the instance lock; getParsers hands out the live list
 * itself, so a caller iterating it outside the lock can see later additions.
 */
package unnamed;

import com.bumptech.glide.load.ImageHeaderParser;

import java.util.ArrayList;
import java.util.List;

public final class ImageHeaderParserRegistry {
  public final List parsers = new ArrayList();

  public synchronized void addParser(ImageHeaderParser parser) {
    this.parsers.add(parser);
  }

  public synchronized List getParsers() {
    return this.parsers;
  }
}
