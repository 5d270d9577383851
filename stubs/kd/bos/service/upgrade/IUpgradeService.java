// Stand-in for the platform's upgrade service interface, which its upgrade tool calls after an SQL upgrade file has run.
package kd.bos.service.upgrade;

public interface IUpgradeService
{
	UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
