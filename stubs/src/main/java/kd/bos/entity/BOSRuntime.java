// Host platform stand-in: the platform's runtime facts.
package kd.bos.entity;

/**
 * Host stand-in: tells the platform's own app apart.
 */
public class BOSRuntime {

    public static boolean isBOSApp(String appNumber) {
        return "bos".equals(appNumber);
    }
}
