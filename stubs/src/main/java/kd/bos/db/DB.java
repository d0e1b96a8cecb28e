/*
 * Stand-in for the host platform: raw SQL run as written on an in-memory H2 database named by the
 * route (kept open for the life of the process). The tables are created by whoever plays the
 * host, through execute.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.exception.KDBizException;

public class DB {

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        try (Connection connection = connect(route);
             PreparedStatement statement = prepare(connection, sql.getSql(), sql.getParams());
             ResultSet rs = statement.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /** Runs a statement (DDL or DML) with its parameters; true when it gave a result set. */
    public static boolean execute(DBRoute route, String sql, Object... params) {
        try (Connection connection = connect(route);
             PreparedStatement statement = prepare(connection, sql, params)) {
            return statement.execute();
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private static Connection connect(DBRoute route) throws SQLException {
        return DriverManager.getConnection("jdbc:h2:mem:" + route.getRouteKey() + ";DB_CLOSE_DELAY=-1");
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }
}
