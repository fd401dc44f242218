// Host platform stand-in: the cache factory.
package kd.bos.cache;

/**
 * Host stand-in: the common cache factory, giving the temporary file cache.
 */
public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final TempFileCache tempFileCache = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
