// Stand-in for the platform's database route: its key names the database (see DB).
package kd.bos.db;

public class DBRoute
{
	private final String routeKey;

	public DBRoute(String routeKey)
	{
		this.routeKey = routeKey;
	}

	public String getRouteKey()
	{
		return routeKey;
	}
}
