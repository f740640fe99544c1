package unnamed;

/**
 * Size-limited map from Digestible keys to Resources. Each entry is weighed by its resource's own
 * getSize. An optional listener is told about each evicted resource, and the cache shrinks in
 * response to memory-trim levels.
 */
public class ResourceCache extends SizeLimitedMap implements MemoryCache {

    public MemoryCache.ResourceRemovedListener listener;

    public ResourceCache(long size) {
        super(size);
    }

    @Override
    public int getSize(Object item) {
        return getSize((Resource) item);
    }

    @Override
    public void onItemEvicted(Object key, Object item) {
        onItemEvicted((Digestible) key, (Resource) item);
    }

    public int getSize(Resource item) {
        if (item == null) {
            // A null item is weighed by the superclass rule.
            return super.getSize(null);
        } else {
            return item.getSize();
        }
    }

    public void onItemEvicted(Digestible key, Resource item) {
        MemoryCache.ResourceRemovedListener current = listener;
        // With no listener or a null item, eviction is silent.
        if (current != null && item != null) {
            current.onResourceRemoved(item);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // Level 40 or above empties the cache. Levels 20–39, and exactly 15, trim to half the
        // maximum, for example 100 down to 50. Any other level leaves the cache unchanged.
        if (level >= 40) {
            clearMemory();
        } else if (level >= 20 || level == 15) {
            trimToSize(getMaxSize() / 2L);
        }
    }

    @Override
    public void setListener(ResourceRemovedListener listener) {
        this.listener = listener;
    }

    @Override
    public Resource put(Digestible key, Resource item) {
        return (Resource) super.putEntry(key, item);
    }

    @Override
    public Resource remove(Digestible key) {
        return (Resource) super.removeEntry(key);
    }
}
