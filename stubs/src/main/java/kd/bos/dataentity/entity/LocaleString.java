package kd.bos.dataentity.entity;

/**
 * Host stand-in: a text shown to the user.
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
