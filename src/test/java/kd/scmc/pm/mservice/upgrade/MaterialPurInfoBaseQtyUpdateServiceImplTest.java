package kd.scmc.pm.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.h2.tools.RunScript;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.UpgradeResult;

/**
 * Runs the service as the upgrade tool does, on an H2 in-memory database built from schema.sql.
 */
class MaterialPurInfoBaseQtyUpdateServiceImplTest
{
	private static int databases;
	private Connection db;

	@BeforeEach
	void createDatabase() throws Exception
	{
		String url = "jdbc:h2:mem:upgrade" + (++databases) + ";DB_CLOSE_DELAY=-1";
		System.setProperty("db.sys.url", url);
		db = DriverManager.getConnection(url);
		RunScript.execute(db, new InputStreamReader(
				getClass().getResourceAsStream("/schema.sql"), StandardCharsets.UTF_8));
	}

	@AfterEach
	void dropDatabase() throws SQLException
	{
		sql("SHUTDOWN");
		db.close();
	}

	@Test
	void fillsBaseQuantitiesFromMaterialAndCommonRates() throws Exception
	{
		// units: 1 piece (base), 2 box, 3 dozen
		sql("INSERT INTO T_BD_MEASUREUNIT VALUES (1, '1', 2), (2, '1', 2), (3, '1', 2)");
		sql("INSERT INTO T_BD_MULTIMEASUREUNIT VALUES (100, 2, 12, 1, '1')");
		sql("INSERT INTO T_BD_MEASUREUNITCONV VALUES (3, 1, 12, 1, '1')");
		sql("INSERT INTO T_BD_MATERIALPURINFO (FID, FMASTERID, FPURCHASEUNITID, FBASEUNITID, FPACKINGQTY, FMAXBILLQTY, FMINBILLQTY) "
				+ "VALUES (1, 100, 2, 1, 5, 10, 2), (2, 200, 3, 1, 2, 4, 1), (3, 100, 1, 1, 5, 10, 2)");

		assertTrue(upgrade().isSuccess());

		assertBaseQty(1, "60", "120", "24");
		assertBaseQty(2, "24", "48", "12");
		assertBaseQty(3, "0", "0", "0");
	}

	@Test
	void fillsManyRowsOfMaterialNeedingOwnAndCommonRates() throws Exception
	{
		// 30 to 20 by the common rate reversed (1/2), then 20 to 10 by the material's own (24/1)
		sql("INSERT INTO T_BD_MEASUREUNIT VALUES (10, '1', 2), (20, '1', 2), (30, '1', 2)");
		sql("INSERT INTO T_BD_MULTIMEASUREUNIT VALUES (500, 20, 24, 1, '1')");
		sql("INSERT INTO T_BD_MEASUREUNITCONV VALUES (20, 30, 2, 1, '1')");
		sql("INSERT INTO T_BD_MATERIALPURINFO (FID, FMASTERID, FPURCHASEUNITID, FBASEUNITID, FPACKINGQTY) "
				+ "SELECT X, 500, 30, 10, 1 FROM SYSTEM_RANGE(1, 30)");

		upgrade();

		assertEquals(30, count("FPACKINGBASEQTY = 12"));
	}

	/** Calls the service as the upgrade tool does and waits, with a bound, for its thread to end. */
	private static UpgradeResult upgrade() throws InterruptedException
	{
		UpgradeResult result = new MaterialPurInfoBaseQtyUpdateServiceImpl()
				.afterExecuteSqlWithResult("1.0", "1", "sys", "upgrade.sql");
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals(MaterialPurInfoBaseQtyUpdateServiceImpl.class.getName())) {
				thread.join(60_000);
				assertFalse(thread.isAlive(), "the upgrade is still running");
			}
		}
		return result;
	}

	private void sql(String sql) throws SQLException
	{
		try (Statement statement = db.createStatement()) {
			statement.execute(sql);
		}
	}

	private int count(String condition) throws SQLException
	{
		try (Statement statement = db.createStatement();
				ResultSet rows = statement.executeQuery("SELECT COUNT(*) FROM T_BD_MATERIALPURINFO WHERE " + condition)) {
			rows.next();
			return rows.getInt(1);
		}
	}

	private void assertBaseQty(long fid, String packing, String max, String min) throws SQLException
	{
		try (Statement statement = db.createStatement();
				ResultSet row = statement.executeQuery("SELECT FPACKINGBASEQTY, FMAXBILLBASEQTY, FMINBILLBASEQTY "
						+ "FROM T_BD_MATERIALPURINFO WHERE FID = " + fid)) {
			assertTrue(row.next());
			assertEquals(packing, row.getBigDecimal(1).stripTrailingZeros().toPlainString(), "packing of " + fid);
			assertEquals(max, row.getBigDecimal(2).stripTrailingZeros().toPlainString(), "max of " + fid);
			assertEquals(min, row.getBigDecimal(3).stripTrailingZeros().toPlainString(), "min of " + fid);
		}
	}
}
