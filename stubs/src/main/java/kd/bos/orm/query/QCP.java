// Host platform stand-in: query comparison operators.
package kd.bos.orm.query;

/**
 * Host stand-in: the comparison operators a QFilter takes.
 */
public class QCP {

    public static final String equals = "=";

    public static final String large_than = ">";

    public static final String in = "in";
}
