/*
 * Stand-in for the host platform's databases: one in-memory H2 database per route key, kept for
 * the life of the process. Its tables are created by whoever plays the host (a test or a run).
 */
package kd.bos.standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public final class SqlDatabase {

    private SqlDatabase() {
    }

    public static Connection connect(String routeKey) throws SQLException {
        return DriverManager.getConnection("jdbc:h2:mem:" + routeKey + ";DB_CLOSE_DELAY=-1");
    }
}
