/*
 * Stand-in for the host platform's raw SQL: statements run as written on the in-memory H2
 * database of the route (kd.bos.standin.SqlDatabase). The tables are created by whoever plays the
 * host, through execute.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import kd.bos.exception.KDBizException;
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

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        try (Connection connection = SqlDatabase.connect(route.getRouteKey());
             PreparedStatement statement = prepare(connection, sql.getSql(), sql.getParams());
             ResultSet rs = statement.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /** Runs a statement (DDL or DML) with its parameters; true when it gave a result set. */
    public static boolean execute(DBRoute route, String sql, Object... params) {
        try (Connection connection = SqlDatabase.connect(route.getRouteKey());
             PreparedStatement statement = prepare(connection, sql, params)) {
            return statement.execute();
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }
}
