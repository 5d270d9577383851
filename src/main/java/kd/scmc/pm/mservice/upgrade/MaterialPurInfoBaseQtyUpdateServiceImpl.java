/*
 * Fills in missing base-unit quantities on material purchase-info rows whose purchase unit differs
 * from the base unit, for the packing, maximum-order and minimum-order fields. It collects the ids
 * of rows where a quantity is non-zero but its base quantity is 0, splits them into batches of
 * 2000, reads each batch and converts each quantity with a unit conversion rate. It then writes
 * all three base quantities back in one transaction per batch. A rate is looked up first in a
 * per-instance cache, then among the material's own rates, then among the system-wide rates with
 * reversed and chained conversions. Rounding follows the base unit's precision settings, which are
 * loaded once at the start and shared by every step.
 */
package kd.scmc.pm.mservice.upgrade;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.threads.ThreadPools;

/**
 * 物料采购信息基本数量升级：采购单位与基本单位不同时，按单位转换率补齐为0的基本数量字段
 *  供应商物料最大订货量
 *  供应商物料最小订货量
 *  供应商物料包装规格
 */
public class MaterialPurInfoBaseQtyUpdateServiceImpl implements IUpgradeService
{
	/**
	 * Shared by every step for progress and error logging.
	 */
	private static final Log log = LogFactory.getLog(MaterialPurInfoBaseQtyUpdateServiceImpl.class);
	/**
	 * Maximum number of row ids placed in one IN list, one query and one update transaction.
	 */
	private static final int BATCHSIZE = 2000;
	private static final DBRoute SYSROUTE = new DBRoute("sys");

	/**
	 * Placeholder in noBaseQtySql that getQueryEntryInfoSql replaces with a comma-separated id
	 * list.
	 */
	private static final String FIDS_KEY = "FIDLIST_KEY";
	/**
	 * Upper bound for a converted quantity; getDesQty logs a larger result and replaces it with
	 * zero.
	 */
	private static final BigDecimal MAXBIGDECIMAL = new BigDecimal("9999999999999.9999999999");

	/**
	 * Rates found through the common-rate stage, keyed "materialMasterId_purchaseUnitId" (for
	 * example "1001_20"), so later batches skip the lookup for the same pair.
	 */
	private Map<String, UnitConvertInfo> cacheMaterialConvertRate = new HashMap<>(10);
	/**
	 * Unit id to a map holding "precision", "id" and "precisiontype", filled by getUsedUnitInfoMap
	 * before any batch runs.
	 */
	private Map<Long, Map<String, Object>> unitInfoMap = new HashMap<>(10);

	/**
	 * System-wide rates, loaded lazily the first time a batch reaches the common-rate stage and
	 * then reused for the rest of the run.
	 */
	private List<UnitConvertInfo> commonUnitConvertInfoList = null;

	protected String noBaseQtySql = "SELECT FID,FMASTERID,FPURCHASEUNITID,FBASEUNITID,FMAXBILLQTY,FMAXBILLBASEQTY,FMINBILLQTY,"
			+ "FMINBILLBASEQTY,FPACKINGQTY,FPACKINGBASEQTY FROM T_BD_MATERIALPURINFO WHERE FID IN ( " + FIDS_KEY + " ) ";
	/**
	 * Placeholder order matches getParamArray: packing, maximum and minimum base quantity, then
	 * the row id.
	 */
	protected String updateQtySql = "UPDATE T_BD_MATERIALPURINFO SET  FPACKINGBASEQTY = ? ,FMAXBILLBASEQTY = ? ,FMINBILLBASEQTY = ?  WHERE FID = ?";

	/**
	 * Selects rows whose units differ and where at least one quantity is non-zero while its base
	 * quantity is 0.
	 */
	protected String queryFidSql = "SELECT FID FROM T_BD_MATERIALPURINFO " +
			" WHERE  FPURCHASEUNITID <> FBASEUNITID AND ((FPACKINGBASEQTY = 0  AND FPACKINGQTY  <> 0 ) " +
			"OR (FMAXBILLQTY <> 0 AND FMAXBILLBASEQTY = 0 ) OR (FMINBILLQTY <> 0 AND FMINBILLBASEQTY = 0 ))";
	/**
	 * The material id placeholder is replaced with the ids from queryMaterialUnit; only conversion
	 * type '1' rows are read.
	 */
	String queryMatUnitSql = "SELECT FMATERIALID,FMEASUREUNITID,FNUMERATOR,FDENOMINATOR,FCONVERTTYPE FROM T_BD_MULTIMEASUREUNIT " +
			"WHERE FCONVERTTYPE = '1' AND FMATERIALID IN ( FMATERIALMASTERID_KEY )";

	String queryCommonUnitSql = "SELECT FSRCMUID,FDESMUID,FDENOMINATOR,FNUMERATOR,FCONVERTTYPE FROM T_BD_MEASUREUNITCONV WHERE FCONVERTTYPE = '1' ";

	/**
	 * Runs updateBaseQty as a pooled task keyed by the class name and returns the result object
	 * handed to that task.
	 */
	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName)
	{
		log.info("物料采购信息基本数量数据升级服务开始");

		UpgradeResult result = new UpgradeResult();
		ThreadPools.executeOnce(getClass().getName(), () -> updateBaseQty(result) );

		return result;
	}

	//采购单位与基本单位不同且基本数量为0时，按转换率由数量计算基本数量
	private UpgradeResult updateBaseQty(UpgradeResult result){

		// Loaded before any batch because every conversion path reads base-unit precision from
		// this map.
		unitInfoMap = getUsedUnitInfoMap();

		// 查询出来需要升级的表体文件，限制中库存单位 <> 采购单位 且 包装基本数量或者 最大数量，最小数量 为空 的数据查询表体
		List<Long> fIdList = getUpdateEntryIds(queryFidSql);
		log.info("物料采购信息基本数量数据升级服务,本次待升级数据量为：" + fIdList.size());
		if (fIdList.isEmpty()) {
			return result;
		}
		// For example 4500 ids give (4500 + 1999) / 2000 = 3 batches of 2000, 2000 and 500.
		List<List<Long>> batchs = splitList(fIdList);
		fIdList = null;
		for (Iterator<List<Long>> iterator = batchs.iterator(); iterator.hasNext();)
		{
			List<Long> oneBatch = iterator.next();
			result = excuteOneBatchQty(oneBatch,result);
			// Stops at the first failed batch; earlier batches stay committed because each one has
			// its own transaction.
			if (!result.isSuccess()) {
				return result;
			}
			// Drops the finished batch from the outer list.
			iterator.remove();
		}
		return result;
	}

	/**
	 * Reads one batch, keeps the rows that need conversion, resolves their rates through
	 * convertQtyByUnitRate and writes the results with updateDB. A read failure marks the result
	 * as failed and returns before any update.
	 */
	private UpgradeResult excuteOneBatchQty(List<Long> oneBatch,UpgradeResult result){

		if (oneBatch == null || oneBatch.isEmpty()) {
			return result;
		}

		String queryMatPurInfoSql = getQueryEntryInfoSql(noBaseQtySql, oneBatch, FIDS_KEY);
		if (queryMatPurInfoSql == null) {
			return result;
		}

		oneBatch = null;
		List<Object[]> sqlParam = new ArrayList<>(10);
		// 当前表体id:(供应商物料  - 基本数量字段  - 数量字段 ) 的映射
		Map<Long,CalBaseQtyInfo> calQtyInfoMap = new HashMap<>(16);

		DataSet rows = null;
		try{
			rows = DB.queryDataSet(getClass().getName(),SYSROUTE,queryMatPurInfoSql);

			for (Row row : rows)
			{
				Long baseunitId = row.getLong("FBASEUNITID");
				Long purUnitId = row.getLong("FPURCHASEUNITID");
				Long materialMasterId = row.getLong("FMASTERID");

				Long fid = row.getLong("FID");
				BigDecimal maxBaseQty = row.getBigDecimal("FMAXBILLBASEQTY");
				BigDecimal maxQty = row.getBigDecimal("FMAXBILLQTY");
				BigDecimal minBaseQty = row.getBigDecimal("FMINBILLBASEQTY");
				BigDecimal minQty = row.getBigDecimal("FMINBILLQTY");

				//包装数量必录
				BigDecimal packingQty = row.getBigDecimal("FPACKINGQTY");
				BigDecimal packingBaseQty = row.getBigDecimal("FPACKINGBASEQTY");

				// Rows with a missing or zero unit or material, no packing quantity, or equal
				// units are skipped and left unchanged.
				if (baseunitId == null || purUnitId == null || materialMasterId == null || packingQty == null
						|| baseunitId.equals(0L) || purUnitId.equals(0L) || materialMasterId.equals(0L)
						|| baseunitId.equals(purUnitId)) {
					continue;
				}
				calQtyInfoMap.put(fid, new CalBaseQtyInfo(purUnitId, baseunitId,
						materialMasterId, packingQty, packingBaseQty, minQty,
						minBaseQty, maxQty, maxBaseQty));
			}
		}catch (Throwable ex){
			String errorInfo = "database execution failed,errorInfo"+ex.getMessage();
			log.error("物料采购信息基本数量数据升级服务执行失败。", ex);

			result.setErrorInfo(errorInfo);
			result.setLog(errorInfo);
			result.setSuccess(false);
			return result;
		}
		finally {
			// The data set is closed on both the normal and the error path.
			if (rows != null)
				rows.close();
		}

		if (!calQtyInfoMap.isEmpty()) {
			// convertQtyByUnitRate removes each resolved entry from calQtyInfoMap; rows with no
			// usable rate produce no update parameters.
			sqlParam.addAll(convertQtyByUnitRate(calQtyInfoMap));
		}

		calQtyInfoMap = null;
		if (sqlParam != null && !sqlParam.isEmpty()) {
			result = updateDB(sqlParam, updateQtySql);
			return  result;
		}
		return  result;
	}

	/**
	 * Runs every parameter row in one batch statement inside a required transaction. On any error
	 * the transaction is marked for rollback, so none of the batch's rows change, and a failed
	 * result is returned. Either way the result is a new object, not the caller's.
	 */
	private UpgradeResult updateDB(List<Object[]> sqlParam, String updateSql){
		UpgradeResult result = new UpgradeResult();

		try(TXHandle tx = TX.required(getClass().getName())){
			try{
				DB.executeBatch(SYSROUTE, updateSql, sqlParam);
				sqlParam = null;
				tx.commit();
			}catch (Throwable e){
				tx.markRollback();
				log.error("物料采购信息基本数量升级执行失败。" + updateSql, e);

				result.setSuccess(false);
				String errorInfo = "database execution failed,errorInfo"+e.getMessage();
				result.setErrorInfo(errorInfo);
				result.setLog(errorInfo);
				return result;
			}
		}

		return result;
	}

	//由采购单位转化到基本单位
	private Object[] getParamResult(Long fid, CalBaseQtyInfo info,
			Map<String, Object> baseUnitInfo, BigDecimal denominator,
			BigDecimal numerator){

		// Only a field whose quantity is non-zero and whose base quantity is 0 is recomputed; any
		// other base quantity is passed back as read, so the update rewrites its current value.
		// For example packing 5 / base 0 with rate 12/1 gives 60, while max 10 / base 8 stays 8.
		BigDecimal maxOrderQty = info.getMaxOrderQty();
		BigDecimal maxOrderBaseQty = info.getMaxOrderBaseQty();
		BigDecimal minOrderQty = info.getMinOrderQty();
		BigDecimal minOrderBaseQty = info.getMinOrderBaseQty();

		BigDecimal packingQty = info.getPackingQty();		// 包装数量
		BigDecimal packingBaseQty = info.getPackingBaseQty();
		// 只有数量不为0且基本数量为0的字段才计算

		if (packingQty != null && packingBaseQty != null
				&& packingQty.compareTo(BigDecimal.ZERO) != 0
				&& packingBaseQty.compareTo(BigDecimal.ZERO) == 0 )
		{
			packingBaseQty = getDesQty(packingQty, numerator, denominator,baseUnitInfo);
		}

		if (maxOrderQty != null && maxOrderBaseQty != null
				&& maxOrderQty.compareTo(BigDecimal.ZERO) != 0 && maxOrderBaseQty.compareTo(BigDecimal.ZERO) == 0) {
			maxOrderBaseQty = getDesQty(maxOrderQty, numerator, denominator, baseUnitInfo);
		}

		if (minOrderQty != null && minOrderBaseQty != null
				&& minOrderQty.compareTo(BigDecimal.ZERO) != 0 && minOrderBaseQty.compareTo(BigDecimal.ZERO) == 0) {
			minOrderBaseQty = getDesQty(minOrderQty, numerator, denominator, baseUnitInfo);
		}

		return getParamArray(fid, packingBaseQty, maxOrderBaseQty, minOrderBaseQty);
	}

	/**
	 * Resolves rates in three stages, each working only on entries the earlier stages left: the
	 * cache, the material's own rates, then the common rates. Resolved entries are removed from
	 * the caller's map, so anything left at the end has no rate and is not updated.
	 */
	private List<Object[]> convertQtyByUnitRate(Map<Long, CalBaseQtyInfo> unitConvertMap){

		List<Object[]> paramList = new ArrayList<>(10);

		for (Iterator<Entry<Long, CalBaseQtyInfo>> iterator = unitConvertMap.entrySet().iterator();
			 iterator.hasNext();) {
			Entry<Long, CalBaseQtyInfo> entry =  iterator.next();

			CalBaseQtyInfo calBaseQtyInfo = entry.getValue();
			if (calBaseQtyInfo == null) {
				continue;
			}

			String cacheKey = getCacheKey(calBaseQtyInfo);
			if (StringUtils.isBlank(cacheKey)) {
				continue;
			}

			UnitConvertInfo unitConvertInfo = cacheMaterialConvertRate.get(cacheKey);
			if (unitConvertInfo != null) {
				Long denominator = unitConvertInfo.getDenominator();
				Long numerator = unitConvertInfo.getNumerator();

				// A missing unit entry makes getDesQty return zero, so the base quantities stay 0.
				Map<String, Object> unitMap = unitInfoMap.get(calBaseQtyInfo.getBaseUnitId());

				paramList.add(getParamResult(entry.getKey(), calBaseQtyInfo, unitMap,
						new BigDecimal(denominator), new BigDecimal(numerator)));

				iterator.remove();
			}
		}


		// Every entry was served from the cache, so no rate query is needed.
		if (unitConvertMap.isEmpty()) {
			return  paramList;
		}
		// 查询物料的单位转换率
		Map<Long, List<UnitConvertInfo>> materialUnitMap = queryMaterialUnit(unitConvertMap);

		if (!materialUnitMap.isEmpty()) {
			paramList.addAll(calBaseQtyByMatUnitInfo(unitConvertMap, materialUnitMap));
		}
		// The material rates covered every remaining entry.
		if(unitConvertMap.isEmpty())
			return paramList;

		//如果转换率解析出来还是空的  再次对系统单位转换率 取出并解析 间接转换得到转换率
		if (commonUnitConvertInfoList == null) {
			commonUnitConvertInfoList = queryCommonUnitConvertInfos();
		}

		paramList.addAll(calBaseQtyByMatAndCommonUnitInfo(unitConvertMap, materialUnitMap,
				commonUnitConvertInfoList));
		return   paramList;
	}

	/**
	 * For each remaining entry it tries the common rates alone, then a copy of the material's
	 * rates plus the common rates with mirrored entries added. Only rates found on the second try
	 * are cached. Entries whose base unit has no precision info or that find no rate are skipped.
	 */
	private List<Object[]> calBaseQtyByMatAndCommonUnitInfo(Map<Long, CalBaseQtyInfo> unitConvertMap,
			Map<Long, List<UnitConvertInfo>> materialUnitMap, List<UnitConvertInfo> commonUnitConvertInfoList)
	{
		List<Object[]> paramList = new ArrayList<>(10);

		for (Iterator<Entry<Long, CalBaseQtyInfo>> iterator = unitConvertMap.entrySet().iterator();
			 iterator.hasNext();){
			Entry<Long, CalBaseQtyInfo> next = iterator.next();

			CalBaseQtyInfo calInfo = next.getValue();

			Long baseUnitId = calInfo.getBaseUnitId();		// 基本单位
			Long unitId = calInfo.getUnitId();				// 采购单位

			Map<String, Object> baseUnitInfo = unitInfoMap.get(baseUnitId);
			if (baseUnitInfo == null) {
				continue;
			}
			Long materialMasterId = calInfo.getMaterialMasterId();

			//先在通用单位转换率中匹配，匹配不到再合并物料转换率匹配
			UnitConvertInfo unitConvertInfo = getMatchUnitInfo(unitId, baseUnitId, commonUnitConvertInfoList);
			if(unitConvertInfo == null ){
				// The material's own rates are merged with the common rates and mirrors in a copy,
				// so the list held in materialUnitMap stays as loaded.
				List<UnitConvertInfo> unitConvertInfos = materialUnitMap.get(materialMasterId) == null
						? new ArrayList<>(10) : new ArrayList<>(materialUnitMap.get(materialMasterId));
				unitConvertInfos.addAll(commonUnitConvertInfoList);
				// Adds the reverse of each rate so chained lookups can also move against a rate's
				// stored direction.
				unitConvertInfos = combindResultList(unitConvertInfos);
				unitConvertInfo = getMatchUnitInfo(unitId, baseUnitId, unitConvertInfos);
				if (unitConvertInfo != null ){
					//缓存当前转换率
					String cacheKey = getCacheKey(calInfo);
					cacheMaterialConvertRate.put(cacheKey, unitConvertInfo);
				}
			}

			if(unitConvertInfo == null){
				//未查询到合适的转换率  不处理
				continue;
			}

			paramList.add(getParamResult(next.getKey(),calInfo,baseUnitInfo,new BigDecimal(unitConvertInfo.getDenominator()),
					new BigDecimal(unitConvertInfo.getNumerator())));
		}

		return  paramList;
	}

	/**
	 * Appends to the given list, in place, one reversed copy per entry, with units swapped and
	 * numerator and denominator exchanged. A rate A to B of 12/1 gains B to A of 1/12, and the
	 * list doubles in size.
	 */
	private  List<UnitConvertInfo> combindResultList(List<UnitConvertInfo> unitConvertInfos){

		if (null == unitConvertInfos || unitConvertInfos.isEmpty()) {
			return unitConvertInfos;
		}
		//追加反向转换率，使互相转换的都能匹配

		List<UnitConvertInfo> mirroList = new ArrayList<>(unitConvertInfos.size());

		for (UnitConvertInfo convertInfo : unitConvertInfos)
		{
			UnitConvertInfo info = new UnitConvertInfo(convertInfo.getDesUnitId(), convertInfo.getSrcUnitId(),
					convertInfo.getDenominator(), convertInfo.getNumerator(), convertInfo.getConvertType());
			mirroList.add(info);

		}
		unitConvertInfos.addAll(mirroList);

		return unitConvertInfos;
	}

	/**
	 * Returns the first direct match from source to target. Otherwise it returns the first stored
	 * reverse match with numerator and denominator swapped, so B to A of 12/1 asked as A to B
	 * gives 1/12. Failing both, it uses the chained rates built by indirectConv. The two-argument
	 * result carries no unit ids.
	 */
	private UnitConvertInfo getMatchUnitInfo(Long srcUnitId, Long tarUnitId, List<UnitConvertInfo>unitInfoList){
		if (unitInfoList == null || unitInfoList.isEmpty()) {
			return null;
		}

		UnitConvertInfo result = null;
		for (UnitConvertInfo unitInfo : unitInfoList)
		{
			Long sUnitId = unitInfo.getSrcUnitId();
			Long desUnitId = unitInfo.getDesUnitId();

			if (sUnitId == null || desUnitId == null || srcUnitId == null || tarUnitId == null) {
				continue;
			}
			if (srcUnitId.compareTo(sUnitId) == 0 && desUnitId.compareTo(tarUnitId) == 0) {
				result = unitInfo;
				break;
			} else if (sUnitId.compareTo(tarUnitId) == 0 && desUnitId.compareTo(srcUnitId) == 0) {
				//这个时候 应该 分子分母对调  转换率关系组装下
				result = new UnitConvertInfo(unitInfo.getDenominator(),unitInfo.getNumerator());
				break;
			}
		}
		//直接匹配不到时，尝试间接转换
		if (result == null) {
			// The chain starts from a neutral rate of 1/1.
			Long old_numerator = 1L;
			Long old_denominator = 1L;
			Long old_convertType = 1L;
			Map<String, Long[]> allConv = new HashMap<String, Long[]>();
			allConv = indirectConv(srcUnitId,unitInfoList,old_numerator,old_denominator,old_convertType,allConv,srcUnitId);
			if (allConv != null) {
				Long[] conv = allConv.get(srcUnitId+"-"+tarUnitId);
				if(null != conv) {
					result = new UnitConvertInfo(conv[0], conv[1]);
				}
			}

		}
		return  result;
	}

	/**
	 * Depth-first walk over rates whose source is the current unit, multiplying numerators and
	 * denominators along the path and recording the first product found for each "initSrcId-desId"
	 * key. With A to B 12/1 and B to C 10/1, starting at A it records A-B {12,1} and A-C {120,1}.
	 * A key already present is never followed again, which ends the recursion on cycles. Only each
	 * rate's stored direction is followed.
	 */
	private Map<String, Long[]> indirectConv(Long srcmuid, List<UnitConvertInfo> unitInfoList, Long old_numerator, Long old_denominator, Long old_convertType,Map<String,Long[]> allConv,Long initSrcId) {
		for (UnitConvertInfo info :unitInfoList) {
			Long srcId = info.getSrcUnitId();
			Long desId = info.getDesUnitId();
			if(srcmuid != null && srcId != null && srcmuid.equals(srcId) && !allConv.containsKey(initSrcId+"-"+desId)){
				Long numerator = info.getNumerator();
				Long denominator = info.getDenominator();
				numerator = old_numerator * numerator;
				denominator = old_denominator * denominator;
				Long convertType = Long.parseLong(info.getConvertType());
				Long[] conv = new Long[]{numerator, denominator, convertType};
				allConv.put(initSrcId+"-"+desId, conv);
				indirectConv(desId,unitInfoList,numerator,denominator,convertType,allConv,initSrcId);
			}
		}
		return allConv;
	}

	/**
	 * Reads every type '1' rate from the system conversion table, in the direction it is stored.
	 */
	private List<UnitConvertInfo> queryCommonUnitConvertInfos(){
		List<UnitConvertInfo> infoList = new ArrayList<>(10);

		DataSet rows = DB.queryDataSet(getClass().getName(), SYSROUTE, queryCommonUnitSql);
		try{
			for (Row row : rows)
			{
				Long srcmuid = row.getLong("FSRCMUID");
				Long desmuid = row.getLong("FDESMUID");
				Long numerator = row.getLong("FNUMERATOR");
				Long denominator = row.getLong("FDENOMINATOR");
				String convertType = row.getString("FCONVERTTYPE");

				UnitConvertInfo info = new UnitConvertInfo(srcmuid, desmuid,
						numerator, denominator,convertType);
				infoList.add(info);
			}
		}finally{
			if (rows != null){
				rows.close();
			}
		}
		return infoList;
	}

	//按照物料的转换率，转换
	private List<Object[]> calBaseQtyByMatUnitInfo(Map<Long, CalBaseQtyInfo> unitConvertMap, Map<Long, List<UnitConvertInfo>> materialUnitMap){

		// Takes the first material rate whose source unit equals the purchase unit. Its target is
		// already the material's base unit, as set by queryMaterialUnit. Matched entries are
		// removed and are not added to the cache.
		List<Object[]> paramList = new ArrayList<>(10);

		for (Iterator<Entry<Long, CalBaseQtyInfo>> iterator = unitConvertMap.entrySet().iterator();
			 iterator.hasNext();)
		{
			Entry<Long, CalBaseQtyInfo> entry = iterator.next();

			CalBaseQtyInfo calBaseQtyInfo = entry.getValue();
			if(calBaseQtyInfo == null){
				continue;
			}

			Long materialMasterId = calBaseQtyInfo.getMaterialMasterId();

			List<UnitConvertInfo> unitConvertInfos = materialUnitMap.get(materialMasterId);
			if (unitConvertInfos == null || unitConvertInfos.isEmpty()) {
				continue;
			}

			Long baseUnitId = calBaseQtyInfo.getBaseUnitId();    //基本单位
			Long unitId = calBaseQtyInfo.getUnitId();           //采购单位
			for (UnitConvertInfo convertInfo : unitConvertInfos)
			{
				Long srcUnitId = convertInfo.getSrcUnitId();
				if (unitId == null || srcUnitId == null || !unitId.equals(srcUnitId)) {
					continue;
				}
				//匹配上后计算基本数量
				Long denominator = convertInfo.getDenominator();
				Long numerator = convertInfo.getNumerator();

				Map<String, Object> baseUnitMap = unitInfoMap.get(baseUnitId);

				paramList.add(getParamResult(entry.getKey(), calBaseQtyInfo, baseUnitMap,
						new BigDecimal(denominator), new BigDecimal(numerator)));

				iterator.remove();
				break;
			}
		}

		return  paramList;
	}

	//根据参数获取所有maitrerialid需要的转换率
	private Map<Long,List<UnitConvertInfo>> queryMaterialUnit(Map<Long, CalBaseQtyInfo> unitConvertMap) {
		// Builds, per material, rates from each of the material's units to that material's base
		// unit. Only one base unit is kept per material, the one stored last while filling the
		// map.
		Map<Long, List<UnitConvertInfo>> resultMap = new HashMap<>(10);

		Map<Long, Long> materialMasterIdAndBaseUntiIdMap = new HashMap<>(10);
		unitConvertMap.values().forEach(
				info ->  {
					if (info != null) {
						materialMasterIdAndBaseUntiIdMap
								.put(info.getMaterialMasterId(), info.getBaseUnitId());
					}
				}
		);

		String matUnitSql = getQueryEntryInfoSql(queryMatUnitSql,new ArrayList<>(materialMasterIdAndBaseUntiIdMap.keySet()),"FMATERIALMASTERID_KEY");
		DataSet rows = DB.queryDataSet(getClass().getName(), SYSROUTE, matUnitSql);

		try{
			for (Row row : rows)
			{
				Long materialMasterId = row.getLong("FMATERIALID");
				List<UnitConvertInfo> unitConvertInfos = resultMap.get(materialMasterId);
				// Starts a list the first time a material appears.
				if (unitConvertInfos == null) {
					unitConvertInfos = new ArrayList<>(10);
				}

				Long srcmuid = row.getLong("FMEASUREUNITID");
				//转换率目标单位id为基本单位
				Long baseUnitId = materialMasterIdAndBaseUntiIdMap.get(
						materialMasterId
				);

				Long numerator = row.getLong("FNUMERATOR");
				Long denominator = row.getLong("FDENOMINATOR");
				String convertType = row.getString("FCONVERTTYPE");

				UnitConvertInfo info = new UnitConvertInfo(srcmuid, baseUnitId,
						numerator, denominator,convertType);
				unitConvertInfos.add(info);
				resultMap.put(materialMasterId, unitConvertInfos);
			}
		}
		finally {
			if (rows != null) {
				rows.close();
			}
		}
		return resultMap;
	}

	/**
	 * Returns an empty key when the material or purchase unit is missing; callers skip such
	 * entries.
	 */
	private String getCacheKey(CalBaseQtyInfo  calBaseQtyInfo){
		String cacheKey = "";
		Long materialMasterId = calBaseQtyInfo.getMaterialMasterId();
		Long unitId = calBaseQtyInfo.getUnitId();
		if (materialMasterId == null || unitId == null) {
			return cacheKey;
		}
		cacheKey = new StringBuilder(materialMasterId.toString()).append("_").append(unitId).toString();

		return  cacheKey;
	}

	/**
	 * Loads precision and precision type for every unit, since any row's base unit may be needed.
	 */
	private Map<Long, Map<String, Object>> getUsedUnitInfoMap(){

		String queryUnitSql = "SELECT FID , FPRECISIONTYPE , FPRECISION FROM T_BD_MEASUREUNIT ;";
		Map<Long, Map<String, Object>> unitInfoMap = new HashMap<>(100);
		DataSet unitDataSet = DB.queryDataSet(getClass().getName(), SYSROUTE, queryUnitSql);
		try{
			for (Row row : unitDataSet)
			{
				Long fid = row.getLong("FID");

				Integer fprecision = row.getInteger("FPRECISION");
				String fprecisiontype = row.getString("FPRECISIONTYPE");

				Map<String, Object> oneUnitInfo = new HashMap<>(3);
				oneUnitInfo.put("precision", fprecision);
				oneUnitInfo.put("id", fid);
				oneUnitInfo.put("precisiontype", fprecisiontype);

				unitInfoMap.put(fid, oneUnitInfo);
			}
		}finally {
			if (unitDataSet != null) {
				unitDataSet.close();
			}
		}
		return unitInfoMap;
	}

	/**
	 * Computes srcQty × numerator ÷ denominator to the base unit's precision (default 10 places).
	 * Precision type "3" rounds up, "2" rounds down, anything else rounds half up. For example 10
	 * × 1 ÷ 3 at 2 places gives 3.34 with "3" and 3.33 otherwise. A missing or zero input returns
	 * zero.
	 */
	private BigDecimal getDesQty (BigDecimal srcQty,BigDecimal numerator,
			BigDecimal denominator,Map<String, Object> baseUnitInfo){

		//数量、分子、分母为空或为0时 返回0
		if (srcQty == null || numerator == null
				|| denominator == null || baseUnitInfo == null
				|| srcQty.compareTo(BigDecimal.ZERO) == 0
				|| numerator.compareTo(BigDecimal.ZERO) == 0
				|| denominator.compareTo(BigDecimal.ZERO) == 0) {
			return BigDecimal.ZERO;
		}

		int precision = baseUnitInfo.get("precision") == null
				? 10 : (Integer) baseUnitInfo.get("precision");
		String precisionAccount = baseUnitInfo.get("precisiontype") == null
				? "1" : (String) baseUnitInfo.get("precisiontype");
		RoundingMode roundingMode = RoundingMode.HALF_UP;
		if ("3".equals(precisionAccount)) {
			roundingMode = RoundingMode.UP;
		} else{
			if ("2".equals(precisionAccount)) {
				roundingMode = RoundingMode.DOWN;
			}
		}
		//计算
		BigDecimal desQty = srcQty.multiply(numerator);
		desQty = desQty.divide(denominator, precision, roundingMode);

		// Results above MAXBIGDECIMAL are logged and replaced with zero.
		if (desQty != null && desQty.compareTo(MAXBIGDECIMAL) > 0) {
			log.error(String.format("转换后数量超大，请修复，源数量为 %s " +
					"转换后数量为 %s 。", srcQty,desQty));
			desQty = BigDecimal.ZERO;
		}
		return desQty;
	}

	/**
	 * The order must match the placeholders in updateQtySql.
	 */
	private Object[] getParamArray(Long fid,BigDecimal packingBaseQty,BigDecimal maxBaseQty,BigDecimal minBaseQty){
		Object[] param = new Object[4];
		param[0] = packingBaseQty;
		param[1] = maxBaseQty;
		param[2] = minBaseQty;

		param[3] = fid;
		return param;
	}

	/**
	 * 将sql中的key替换为id列表，id列表为空时返回null
	 */
	private String getQueryEntryInfoSql(String sql, List<Long> oneBatch,String key) {
		// An empty batch returns null and callers skip the query. Otherwise a list such as [11,
		// 12] becomes "11, 12".
		if (oneBatch == null || oneBatch.isEmpty()) {
			return null;
		}
		String entryIds = StringUtils.strip(oneBatch.toString(), "[]");
		return sql.replace(key, entryIds);
	}

	/**
	 * Collects every matching row id in one pass, before any batch is processed.
	 */
	private List<Long> getUpdateEntryIds(String queryEntryIdSql) {
		DataSet entryIdDataSet = DB.queryDataSet(getClass().getName(), SYSROUTE, queryEntryIdSql);

		List<Long> entryIdList = new ArrayList<>(1000);
		try {
			for (Row row : entryIdDataSet)
			{
				entryIdList.add(row.getLong("FID"));
			}
		} finally {
			if (entryIdDataSet != null) {
				entryIdDataSet.close();
			}
		}

		return entryIdList;
	}

	private List<List<Long>> splitList(List<Long> list) {
		List<List<Long>> result = new ArrayList<>(10);
		if(list == null || list.size() == 0) {
			return result;
		}

		int size = list.size();
		int count = (size+BATCHSIZE-1)/BATCHSIZE;

		for (int i = 0; i < count; i++) {
			// Each batch is a subList view of the id list rather than a copy.
			List<Long> subList = list.subList(i*BATCHSIZE,((i+1)*BATCHSIZE > size?size:BATCHSIZE*(i+1)));
			result.add(subList);
		}
		return result;
	}

	/**
	 * One conversion rate: a quantity in the source unit times numerator, divided by denominator,
	 * gives the quantity in the target unit. The two-argument constructor leaves the unit ids and
	 * type null and is used only for lookup results.
	 */
	static class UnitConvertInfo {
		Long srcUnitId;
		Long desUnitId;
		Long numerator;  //分子  乘数   基本数量   系数
		Long denominator; //分母   除数  物料单位
		String convertType;

		public UnitConvertInfo(Long numerator, Long denominator)
		{
			this.numerator = numerator;
			this.denominator = denominator;
		}
		public UnitConvertInfo(Long srcUnitId, Long desUnitId, Long numerator, Long denominator, String convertType){
			this.srcUnitId = srcUnitId;
			this.desUnitId = desUnitId;
			this.numerator = numerator;
			this.denominator = denominator;
			this.convertType = convertType;
		}

		public Long getDesUnitId()
		{
			return desUnitId;
		}

		public Long getSrcUnitId()
		{
			return srcUnitId;
		}

		public Long getNumerator()
		{
			return numerator;
		}

		public Long getDenominator()
		{
			return denominator;
		}

		public String getConvertType()
		{
			return convertType;
		}
	}

	/**
	 * A snapshot of one purchase-info row: its units, material and the three pairs of quantity and
	 * base quantity, keyed by the row id in the batch map.
	 */
	static class CalBaseQtyInfo{
		private Long materialMasterId;

		private Long unitId;   //采购单位

		private Long baseUnitId;

		private BigDecimal packingQty;
		private BigDecimal packingBaseQty;
		private BigDecimal minOrderQty;
		private BigDecimal minOrderBaseQty;
		private BigDecimal maxOrderQty;
		private BigDecimal maxOrderBaseQty;

		public CalBaseQtyInfo(Long unitId, Long baseUnitId,
				Long materialMasterId, BigDecimal packingQty,
				BigDecimal packingBaseQty, BigDecimal minOrderQty,
				BigDecimal minOrderBaseQty, BigDecimal maxOrderQty,
				BigDecimal maxOrderBaseQty)
		{
			this.unitId = unitId;
			this.baseUnitId = baseUnitId;
			this.minOrderQty = minOrderQty;
			this.minOrderBaseQty = minOrderBaseQty;
			this.maxOrderQty = maxOrderQty;
			this.maxOrderBaseQty = maxOrderBaseQty;
			this.materialMasterId = materialMasterId;

			this.packingQty = packingQty;
			this.packingBaseQty = packingBaseQty;
		}

		public BigDecimal getPackingQty()
		{
			return packingQty;
		}

		public BigDecimal getPackingBaseQty()
		{
			return packingBaseQty;
		}

		public Long getUnitId()
		{
			return unitId;
		}

		public Long getBaseUnitId()
		{
			return baseUnitId;
		}

		public BigDecimal getMinOrderQty()
		{
			return minOrderQty;
		}

		public BigDecimal getMinOrderBaseQty()
		{
			return minOrderBaseQty;
		}

		public BigDecimal getMaxOrderQty()
		{
			return maxOrderQty;
		}

		public BigDecimal getMaxOrderBaseQty()
		{
			return maxOrderBaseQty;
		}

		public Long getMaterialMasterId()
		{
			return materialMasterId;
		}
	}
}
