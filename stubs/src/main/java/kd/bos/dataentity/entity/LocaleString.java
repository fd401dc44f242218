// Host platform stand-in: LocaleString.
package kd.bos.dataentity.entity;

/**
 * A text shown to the user.
 */
public class LocaleString {

    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
