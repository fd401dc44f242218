// Host platform stand-in: a database route.
package kd.bos.db;

/**
 * Host stand-in: a database route; every route reaches the one stand-in database.
 */
public class DBRoute {

    private DBRoute() {
    }

    public static DBRoute of(String name) {
        return new DBRoute();
    }
}
