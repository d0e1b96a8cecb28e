/*
 * Stand-in for the host platform's raw SQL: statements run as written on the in-memory H2
 * database of the route (kd.bos.standin.SqlDatabase).
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import kd.bos.standin.SqlDatabase;

public class DB {

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (Connection connection = SqlDatabase.connect(route.getRouteKey());
            PreparedStatement statement = connection.prepareStatement(sql)) {
            for (Object[] row : params) {
                for (int i = 0; i < row.length; i++) {
                    statement.setObject(i + 1, row[i]);
                }
                statement.addBatch();
            }
            return statement.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
