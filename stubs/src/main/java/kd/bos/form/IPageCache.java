// Host platform stand-in: a page's cache.
package kd.bos.form;

/**
 * Text values kept for one page while it is open.
 */
public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
