// Stand-in for the platform's database access: plain JDBC on the database of a route, whose URL is
// the system property db.<route>.url (by default an H2 file database under target/). Inside a
// transaction (TX) the calls run on its connection.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.tx.TX;

public class DB
{
	public static Connection getConnection(DBRoute route) throws SQLException
	{
		String key = route.getRouteKey();
		return DriverManager.getConnection(System.getProperty("db." + key + ".url", "jdbc:h2:./target/" + key));
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql)
	{
		Connection txConnection = TX.connection(route);
		try (Connection own = txConnection == null ? getConnection(route) : null;
				Statement statement = (txConnection == null ? own : txConnection).createStatement();
				ResultSet resultSet = statement.executeQuery(sql)) {
			return new DataSet(resultSet);
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public static void executeBatch(DBRoute route, String sql, List<Object[]> params)
	{
		Connection txConnection = TX.connection(route);
		try (Connection own = txConnection == null ? getConnection(route) : null;
				PreparedStatement statement = (txConnection == null ? own : txConnection).prepareStatement(sql)) {
			for (Object[] param : params) {
				for (int i = 0; i < param.length; i++) {
					statement.setObject(i + 1, param[i]);
				}
				statement.addBatch();
			}
			statement.executeBatch();
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
