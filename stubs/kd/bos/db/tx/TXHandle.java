// Stand-in for the platform's transaction handle: commit, mark for rollback, and close, which
// rolls back what was not committed and ends the transaction.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class TXHandle implements AutoCloseable
{
	private Connection connection;
	private boolean rollbackOnly;

	Connection connection(DBRoute route)
	{
		try {
			if (connection == null) {
				connection = DB.getConnection(route);
				connection.setAutoCommit(false);
			}
			return connection;
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public void commit()
	{
		try {
			if (connection != null && !rollbackOnly) {
				connection.commit();
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public void markRollback()
	{
		rollbackOnly = true;
	}

	@Override
	public void close()
	{
		TX.CURRENT.remove();
		try {
			if (connection != null) {
				connection.rollback();
				connection.close();
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
