import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;

import org.h2.tools.RunScript;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.UpgradeResult;
import kd.scmc.pm.mservice.upgrade.MaterialPurInfoBaseQtyUpdateServiceImpl;

/**
 * Does the upgrade tool's part: runs the SQL files named on the command line on the database of
 * route "sys", then calls the upgrade service, which does its work on its own thread.
 */
public class UpgradeToolExample
{
	public static void main(String[] args) throws Exception
	{
		// Each file runs in command-line order on this one connection, which is closed before the
		// service opens its own on the same route.
		try (Connection connection = DB.getConnection(new DBRoute("sys"))) {
			for (String file : args) {
				try (Reader reader = Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8)) {
					RunScript.execute(connection, reader);
				}
			}
		}
		// The last argument goes in as the SQL file name, so at least one argument is required;
		// with none this throws ArrayIndexOutOfBoundsException.
		UpgradeResult result = new MaterialPurInfoBaseQtyUpdateServiceImpl()
				.afterExecuteSqlWithResult("1.0", "1", "sys", args[args.length - 1]);
		System.out.println("upgrade result: success " + result.isSuccess() + ", errorInfo " + result.getErrorInfo()
				+ ", log " + result.getLog());
	}
}
