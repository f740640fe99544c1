/*
 * Turns an ImageUrl model into load data whose UrlFetcher uses the TIMEOUT option, which defaults
 * to 2500. Equal urls are deduplicated through a UrlCache, and the Factory gives the same cache,
 * built with size 500, to every loader it creates.
 */
package unnamed;

public class GlideUrlLoader implements SourceLoader {
   public static final LoadOption TIMEOUT = LoadOption.withDefault("com.bumptech.glide.load.model.stream.HttpGlideUrlLoader.Timeout", 2500);
   public final UrlCache modelCache;

   public GlideUrlLoader(UrlCache modelCache) {
      this.modelCache = modelCache;
   }

   @Override
   public boolean canHandle(Object model) {
      return this.handles((ImageUrl)model);
   }

   @Override
   public SourceLoader.LoadResult buildResult(Object model, int width, int height, LoadOptions options) {
      return this.buildLoadData((ImageUrl)model, width, height, options);
   }

   public SourceLoader.LoadResult buildLoadData(ImageUrl url, int width, int height, LoadOptions options) {
      UrlCache cache = this.modelCache;
      if (cache != null) {
         // The first time a url is seen it is stored under the fixed (0, 0) key; later equal urls
         // are swapped for the stored instance.
         ImageUrl cached = (ImageUrl)cache.get(url, 0, 0);
         if (cached == null) {
            this.modelCache.put(url, 0, 0, url);
         } else {
            url = cached;
         }
      }

      int timeout = (Integer)options.get(TIMEOUT);
      return new SourceLoader.LoadResult(url, new UrlFetcher(url, timeout));
   }

   /**
    * Every url is accepted.
    */
   public boolean handles(ImageUrl url) {
      return true;
   }

   public static class Factory implements SourceLoaderFactory {
      public final UrlCache cache = new UrlCache(500L);

      @Override
      public SourceLoader create(LoaderRegistry registry) {
         return new GlideUrlLoader(this.cache);
      }
   }
}
