// Host platform stand-in: query comparison operators.
package kd.bos.orm.query;

/**
 * Host stand-in: the comparison operator the plug-ins name.
 */
public class QCP {

    public static final String equals = "=";
}
