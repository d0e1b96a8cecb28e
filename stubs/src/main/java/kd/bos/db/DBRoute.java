/*
 * Stand-in for the host platform: the name of a database route; the stand-in keeps one in-memory
 * H2 database per route name.
 */
package kd.bos.db;

public class DBRoute {
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }
}
