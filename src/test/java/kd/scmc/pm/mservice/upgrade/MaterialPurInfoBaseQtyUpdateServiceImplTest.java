/*
 * Checks the purchase-info upgrade service against an H2 in-memory database that each test builds
 * afresh and exposes to route sys through the db.sys.url property. A test inserts units,
 * material-specific rates (T_BD_MULTIMEASUREUNIT) and common rates (T_BD_MEASUREUNITCONV), runs
 * the service through upgrade(), and reads back the packing, max and min base quantities in
 * T_BD_MATERIALPURINFO. upgrade() joins the service's worker thread before returning, so the reads
 * see its finished writes.
 */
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
	/**
	 * Counter shared by all tests, so each test gets its own database name: upgrade1, upgrade2 and
	 * so on.
	 */
	private static int databases;
	private Connection db;

	@BeforeEach
	void createDatabase() throws Exception
	{
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between the separate connections
		// the service opens and closes; without it H2 drops the data when the last connection
		// closes.
		String url = "jdbc:h2:mem:upgrade" + (++databases) + ";DB_CLOSE_DELAY=-1";
		// The DB stub reads db.<route>.url, and upgrade() passes route sys, so the service
		// connects to this same database.
		System.setProperty("db.sys.url", url);
		db = DriverManager.getConnection(url);
		RunScript.execute(db, new InputStreamReader(
				getClass().getResourceAsStream("/schema.sql"), StandardCharsets.UTF_8));
	}

	@AfterEach
	void dropDatabase() throws SQLException
	{
		// Needed because DB_CLOSE_DELAY=-1 would otherwise keep the database in memory after the
		// connection closes.
		sql("SHUTDOWN");
		db.close();
	}

	@Test
	void fillsBaseQuantitiesFromMaterialAndCommonRates() throws Exception
	{
		// units: 1 piece (base), 2 box, 3 dozen
		sql("INSERT INTO T_BD_MEASUREUNIT VALUES (1, '1', 2), (2, '1', 2), (3, '1', 2)");
		// Material 100's own rate: 1 box = 12 pieces.
		sql("INSERT INTO T_BD_MULTIMEASUREUNIT VALUES (100, 2, 12, 1, '1')");
		// Common rate, for a material without its own: 1 dozen = 12 pieces.
		sql("INSERT INTO T_BD_MEASUREUNITCONV VALUES (3, 1, 12, 1, '1')");
		// Row 1 (box, material 100) uses the own rate: 5 × 12 = 60, 10 × 12 = 120, 2 × 12 = 24.
		// Row 2 (dozen, material 200, no own rate) uses the common one: 2 × 12 = 24, 4 × 12 = 48,
		// 1 × 12 = 12. Row 3 buys in its base unit and is expected to stay 0.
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

		// 1 × 1/2 × 24 = 12 is expected on all 30 rows, so no row is left out or computed from one
		// rate alone.
		assertEquals(30, count("FPACKINGBASEQTY = 12"));
	}

	@Test
	void usesCommonRatesReversedAndChained() throws Exception
	{
		// units: 1 piece (base), 4 pack, 5 crate, 6 carton
		sql("INSERT INTO T_BD_MEASUREUNIT VALUES (1, '1', 2), (4, '1', 2), (5, '1', 2), (6, '1', 2)");
		// only piece to pack is stored (1/6); crate to carton 2/1 and carton to piece 12/1 give crate to piece 24/1
		sql("INSERT INTO T_BD_MEASUREUNITCONV VALUES (1, 4, 1, 6, '1'), (5, 6, 2, 1, '1'), (6, 1, 12, 1, '1')");
		// Row 1: the stored 1 piece = 1/6 pack, reversed, gives 1 pack = 6 pieces, so packing 3 →
		// 18, and FMAXBILLQTY 0 stays 0. Row 2: 1 crate = 2 cartons × 12 = 24 pieces, so packing 1
		// → 24 and max 2 → 48.
		sql("INSERT INTO T_BD_MATERIALPURINFO (FID, FMASTERID, FPURCHASEUNITID, FBASEUNITID, FPACKINGQTY, FMAXBILLQTY) "
				+ "VALUES (1, 300, 4, 1, 3, 0), (2, 400, 5, 1, 1, 2)");

		upgrade();

		assertBaseQty(1, "18", "0", "0");
		assertBaseQty(2, "24", "48", "0");
	}

	@Test
	void roundsToBaseUnitPrecisionAndDropsOversizedResults() throws Exception
	{
		// base units 11 rounding up, 12 down, 13 half up, 14 without precision; purchase unit 20 is a third of each
		sql("INSERT INTO T_BD_MEASUREUNIT VALUES (11, '3', 2), (12, '2', 2), (13, '1', 2), (14, '1', NULL), (20, '1', 2)");
		// For each base unit, 1 unit 20 = 1/3 base unit, so packing 10 → 3.333… and max 20 →
		// 6.666…. With 2 places these round up to 3.34/6.67, down to 3.33/6.66, and half up to
		// 3.33/6.67. Unit 14, with no precision, keeps 3.3333333333.
		sql("INSERT INTO T_BD_MEASUREUNITCONV VALUES (20, 11, 1, 3, '1'), (20, 12, 1, 3, '1'), (20, 13, 1, 3, '1'), (20, 14, 1, 3, '1')");
		// Material 805's own rate (12) is expected to win over the common 1/3, as max 1 → 12
		// shows. Its packing, 9999999999999 × 12, is expected to stay 0 as too large.
		sql("INSERT INTO T_BD_MULTIMEASUREUNIT VALUES (805, 20, 12, 1, '1')");
		sql("INSERT INTO T_BD_MATERIALPURINFO (FID, FMASTERID, FPURCHASEUNITID, FBASEUNITID, FPACKINGQTY, FMAXBILLQTY) "
				+ "VALUES (1, 801, 20, 11, 10, 20), (2, 802, 20, 12, 10, 20), (3, 803, 20, 13, 10, 20), (4, 804, 20, 14, 10, 0), "
				+ "(5, 805, 20, 13, 9999999999999, 1)");

		upgrade();

		assertBaseQty(1, "3.34", "6.67", "0");
		assertBaseQty(2, "3.33", "6.66", "0");
		assertBaseQty(3, "3.33", "6.67", "0");
		assertBaseQty(4, "3.3333333333", "0", "0");
		assertBaseQty(5, "0", "12", "0");
	}

	@Test
	void leavesRowsWithoutRateOrBaseUnitAndBaseQtyAlreadySet() throws Exception
	{
		// base unit 99 is not in T_BD_MEASUREUNIT; unit 30 has no rate
		sql("INSERT INTO T_BD_MEASUREUNIT VALUES (1, '1', 2), (2, '1', 2), (30, '1', 2)");
		// A rate to base unit 99 exists, but 99 is not a known unit, so row 2 stays 0. Row 1's
		// unit 30 has no rate at all.
		sql("INSERT INTO T_BD_MEASUREUNITCONV VALUES (2, 99, 12, 1, '1')");
		sql("INSERT INTO T_BD_MULTIMEASUREUNIT VALUES (800, 2, 12, 1, '1')");
		// Row 3's packing base quantity of 7 is already set and is kept, while its empty max is
		// still filled: 10 × 12 = 120.
		sql("INSERT INTO T_BD_MATERIALPURINFO (FID, FMASTERID, FPURCHASEUNITID, FBASEUNITID, FPACKINGQTY, FPACKINGBASEQTY, FMAXBILLQTY) "
				+ "VALUES (1, 600, 30, 1, 5, 0, 0), (2, 700, 2, 99, 5, 0, 0), (3, 800, 2, 1, 5, 7, 10)");

		upgrade();

		assertBaseQty(1, "0", "0", "0");
		assertBaseQty(2, "0", "0", "0");
		assertBaseQty(3, "7", "120", "0");
	}

	@Test
	void fillsEveryBatch() throws Exception
	{
		sql("INSERT INTO T_BD_MEASUREUNIT VALUES (1, '1', 2), (2, '1', 2)");
		sql("INSERT INTO T_BD_MULTIMEASUREUNIT VALUES (100, 2, 12, 1, '1')");
		// 2001 rows, each 5 × 12 = 60, so the count checks that every row is filled however the
		// service splits the rows into batches.
		sql("INSERT INTO T_BD_MATERIALPURINFO (FID, FMASTERID, FPURCHASEUNITID, FBASEUNITID, FPACKINGQTY) "
				+ "SELECT X, 100, 2, 1, 5 FROM SYSTEM_RANGE(1, 2001)");

		upgrade();

		assertEquals(2001, count("FPACKINGBASEQTY = 60"));
	}

	@Test
	void failedBatchQueryIsReported() throws Exception
	{
		// Without FMASTERID the service's query fails, and the error is expected in the returned
		// result.
		sql("ALTER TABLE T_BD_MATERIALPURINFO DROP COLUMN FMASTERID");
		sql("INSERT INTO T_BD_MATERIALPURINFO (FID, FPURCHASEUNITID, FBASEUNITID, FPACKINGQTY) VALUES (1, 2, 1, 5)");

		UpgradeResult result = upgrade();

		assertFalse(result.isSuccess());
		// The second argument prints the actual error info when the prefix does not match.
		assertTrue(result.getErrorInfo().startsWith("database execution failed"), result.getErrorInfo());
	}

	@Test
	void failedUpdateRollsBackItsBatch() throws Exception
	{
		// 60 fits the narrowed column, 120 does not
		sql("ALTER TABLE T_BD_MATERIALPURINFO ALTER COLUMN FPACKINGBASEQTY SET DATA TYPE DECIMAL(4,2)");
		// DECIMAL(4,2) holds at most 99.99. Row 1 needs 5 × 12 = 60, which fits; row 2 needs 10 ×
		// 12 = 120, which does not.
		sql("INSERT INTO T_BD_MEASUREUNIT VALUES (1, '1', 2), (2, '1', 2)");
		sql("INSERT INTO T_BD_MULTIMEASUREUNIT VALUES (100, 2, 12, 1, '1')");
		sql("INSERT INTO T_BD_MATERIALPURINFO (FID, FMASTERID, FPURCHASEUNITID, FBASEUNITID, FPACKINGQTY) "
				+ "VALUES (1, 100, 2, 1, 5), (2, 100, 2, 1, 10)");

		upgrade();

		// Both rows stay 0, so row 1's 60, which fit, was undone together with row 2's failing
		// update.
		assertEquals(2, count("FPACKINGBASEQTY = 0"));
	}

	/** Calls the service as the upgrade tool does and waits, with a bound, for its thread to end. */
	private static UpgradeResult upgrade() throws InterruptedException
	{
		// Route sys matches the db.sys.url property set for this test.
		UpgradeResult result = new MaterialPurInfoBaseQtyUpdateServiceImpl()
				.afterExecuteSqlWithResult("1.0", "1", "sys", "upgrade.sql");
		// The service's worker thread is named after the service class. If it has already ended,
		// it is absent from this map and nothing is waited for.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals(MaterialPurInfoBaseQtyUpdateServiceImpl.class.getName())) {
				// The bounded wait makes a hung upgrade fail the test instead of blocking the run.
				// join also makes the thread's writes to result visible here.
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
			// COUNT(*) always yields exactly one row.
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
			// stripTrailingZeros lets a stored 60.0000000000 compare as "60", and toPlainString
			// keeps the stripped value from printing as 6E+1.
			assertEquals(packing, row.getBigDecimal(1).stripTrailingZeros().toPlainString(), "packing of " + fid);
			assertEquals(max, row.getBigDecimal(2).stripTrailingZeros().toPlainString(), "max of " + fid);
			assertEquals(min, row.getBigDecimal(3).stripTrailingZeros().toPlainString(), "min of " + fid);
		}
	}
}
