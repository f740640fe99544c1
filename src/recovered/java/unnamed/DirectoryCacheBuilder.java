/*
 * Cache builder that asks its DirectoryProvider for a directory on each build and creates a
 * size-limited file cache there.
 */
package unnamed;

import java.io.File;

public abstract class DirectoryCacheBuilder implements CacheBuilder.Builder {
   public final long sizeLimit;
   public final DirectoryCacheBuilder.DirectoryProvider directoryProvider;

   public DirectoryCacheBuilder(DirectoryCacheBuilder.DirectoryProvider directoryProvider, long sizeLimit) {
      this.sizeLimit = sizeLimit;
      this.directoryProvider = directoryProvider;
   }

   @Override
   public CacheBuilder build() {
      File directory = this.directoryProvider.getDirectory();
      if (directory == null) {
         return null;
      } else {
         // Yields null when the path is not a directory and mkdirs fails, for instance when a
         // plain file already has that name.
         if (!directory.isDirectory() && !directory.mkdirs()) {
            directory = null;
         }

         return directory == null ? null : FileCacheFactory.create(directory, this.sizeLimit);
      }
   }

   public interface DirectoryProvider {
      File getDirectory();
   }
}
