// Stand-in for the platform's transactions: one open transaction per thread, on one connection.
package kd.bos.db.tx;

import java.sql.Connection;

import kd.bos.db.DBRoute;

public class TX
{
	static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

	public static TXHandle required(String name)
	{
		TXHandle handle = new TXHandle();
		CURRENT.set(handle);
		return handle;
	}

	/**
	 * The connection of the thread's open transaction, opened with autocommit off on first use,
	 * or null outside a transaction.
	 */
	public static Connection connection(DBRoute route)
	{
		TXHandle handle = CURRENT.get();
		return handle == null ? null : handle.connection(route);
	}
}
