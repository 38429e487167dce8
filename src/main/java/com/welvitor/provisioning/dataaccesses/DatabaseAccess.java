/*
 * Polls a database for work orders using five SQL statements taken from the module config. init
 * loads them, returns 0 if any is empty, opens the JDBC connection and runs a test query. start
 * runs the reset statement. checkWorkOrder reads candidate rows and, for each one, tries to claim
 * it with the check-out update; when the update hits rows, it selects the claimed rows, turns them
 * into InteriorWorkOrder objects and adds them to woCache. returnWorkOrder writes a finished order
 * back with the check-in statement. Every statement names its values as ":name" placeholders,
 * which formateSql turns into bound parameters.
 */
package com.welvitor.provisioning.dataaccesses;

import com.welvitor.provisioning.common.InteriorParams;
import com.welvitor.provisioning.common.InteriorWorkOrder;
import com.welvitor.provisioning.helpers.Log.Logger;
import com.welvitor.provisioning.helpers.Log.ProvAccessWorkorderDTO;
import com.welvitor.provisioning.helpers.StringHelper;
import com.welvitor.provisioning.helpers.jdbc.JDBCAppender;
import com.welvitor.provisioning.helpers.jdbc.QueryResult;
import com.welvitor.provisioning.provcore.DataAccessPlugin;
import com.welvitor.provisioning.provcore.DataFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DatabaseAccess extends DataAccessPlugin {
	private static Logger logger = Logger.getLogger(DatabaseAccess.class);

	/**
	 * Created in init, used by start, checkWorkOrder and returnWorkOrder, and closed in stop, so
	 * init must succeed before any of the others run.
	 */
	private JDBCAppender jdbcAppender;
	private String testSql;
	private String resetWorkorderSql;
	private String needCheckOutSql;
	private String checkOutSql;
	private String selectCheckedOutSql;
	private String checkInSql;

	public int init() {
		try {
			testSql = config.getStr("DBSQLS.testsql", "SELECT COUNT(*) FROM DUAL");
			// An empty default marks the statement as unset, and the check below rejects it.
			resetWorkorderSql = config.getStr("DBSQLS.resetWorkorderSql", "");
			needCheckOutSql = config.getStr("DBSQLS.needCheckOutSql", "");
			checkOutSql = config.getStr("DBSQLS.checkOutSql", "");
			selectCheckedOutSql = config.getStr("DBSQLS.selectCheckedOutSql", "");
			checkInSql = config.getStr("DBSQLS.checkInSql", "");
			// Any unset statement makes init return 0 before a connection is opened and without
			// calling super.init.
			if ("".equals(resetWorkorderSql) || 
				"".equals(needCheckOutSql) || 
				"".equals(checkOutSql) || 
				"".equals(selectCheckedOutSql) || 
				"".equals(checkInSql)) {
				logger.error("Some sql configuration is error!");
				return 0;
			}
			jdbcAppender = new JDBCAppender(config.getStr("driver", ""), config.getStr("url", ""),
					config.getStr("username", ""), config.getStr("password", ""), config.getInt("timeout", -1));
			// Runs the test query at startup, so a bad connection or bad SQL throws here and init
			// returns 0.
			jdbcAppender.queryService(testSql);
		} catch (Exception r) {
			logger.error(r);
			return 0; 
		}
		return super.init();
	}

	public int start() throws Exception {
		try {
			logger.info("Begin to reset workorder.");
			List args = new ArrayList();
			// The reset statement takes its placeholder values from the module config, not from
			// any work order.
			String sql = formateSql(resetWorkorderSql, config, args);
			jdbcAppender.updateService(sql, args.toArray());
			logger.info("Success to reset workorder.");
		} catch(Exception r) {
			logger.error(r);
			throw r;  
		}
		return 1;
	}

	/**
	 * Closes the module's connection; a reset or re-added module opens its own in init.
	 */
	public boolean stop() {
		jdbcAppender.close();
		return super.stop();
	}

	public int checkWorkOrder() throws Exception {
		logger.debug("Begin to checkout workorder...");
		int checkCount = 0;
		try {
			List args = new ArrayList();
			String sql = formateSql(needCheckOutSql, config, args);
			QueryResult queryResult = jdbcAppender.queryService(sql, args.toArray());
			logger.debug(queryResult.getRecordCount() + " records need to check out");
			// A failure on one row is logged in the inner catch and the loop goes on with the next
			// row.
			if (queryResult != null && queryResult.getRecordCount() > 0) {
				for (int i = 0; i < queryResult.getRecordCount(); i++) {
					try {
						// Each column value of the candidate row is stored under its column name,
						// so the check-out and select statements can refer to it as ":column".
						InteriorParams params = new InteriorParams(config);
						String[] cols = queryResult.getColumnList();
						for (int j = 0; j < cols.length; j++)
							params.put(cols[j], queryResult.getString(i, j));
						// args is reused, and formateSql only appends to it, so it must be cleared
						// before each statement is built.
						args.clear();
						String checkOutSql_ = formateSql(checkOutSql, params, args);
						// An update count of 0 means the row was not claimed, and it is then
						// neither selected nor counted.
						if (jdbcAppender.updateService(checkOutSql_, args.toArray()) > 0) {
							args.clear();
							String selectCheckedOutSql_ = formateSql(selectCheckedOutSql, params, args);
							QueryResult result = jdbcAppender.queryService(selectCheckedOutSql_, args.toArray());
							getInteriorWorkOrdersFromQueryResult(result);
							checkCount++;
						}
					} catch(Exception r) {
						logger.warn("Fail to check out workoder! queryResult=" + queryResult.toString(i), r);
					}
				}
			}
			logger.debug("success to checkout workorder: " + checkCount);
		} catch(Exception r) {
			logger.error(r);
			throw r;  
		}
		// checkCount is only logged; the return value comes from the superclass.
		return super.checkWorkOrder();
	}

	public int returnWorkOrder(InteriorWorkOrder interiorWorkOrder) {
		if (interiorWorkOrder == null) return 0;
		int rn = 0;
		try {
			logger.debug("Begin to return work order.");
			InteriorParams params = new InteriorParams(config);
			params.InputParams.clear(); // the fields of the order the module handled before
			// backParams go in first and Fields second, so the order matters when both hold the
			// same key.
			params.putAll(interiorWorkOrder.backParams);
			params.putAll(interiorWorkOrder.Fields);
			List args = new ArrayList();
			String sql = formateSql(checkInSql, params, args);
			// The access log entry is built and written before the update runs, so it is recorded
			// even when the check-in fails.
			ProvAccessWorkorderDTO accessWorkorderDto = ProvAccessWorkorderDTO.getProvAccessWorkorderDto(String.valueOf(interiorWorkOrder.getInteriorSerialNO()),interiorWorkOrder.getSrc(),String.valueOf( interiorWorkOrder.getSid()),interiorWorkOrder.getEvent(),interiorWorkOrder.getMsisdn() ,interiorWorkOrder.getImsi(),2,new Date(),new Date(),null,null,new Date(),interiorWorkOrder.backMsg,StringHelper.MaptoString(interiorWorkOrder.backParams, ","),new Date(),null);
			logger.accessSendMsgLog(owner.getMsgToStringCharset(),accessWorkorderDto);
			// Returns the update count, or 0 if any step above throws.
			rn = jdbcAppender.updateService(sql, args.toArray());
			logger.debug("Success to return work order.");
		} catch (Exception r) {
			logger.error("Fail to checkin workorder. InteriorWorkOrder=" + interiorWorkOrder.toString(), r);
			return 0;
		}
		return rn;
	}

	/**
	 * Every non-null column value becomes a field keyed by the lower-cased column name, and null
	 * values are skipped. A row that fails is logged and the other rows are still added.
	 */
	private void getInteriorWorkOrdersFromQueryResult(QueryResult result) {
		if (result == null)
			return;
		for (int i = 0; i < result.getRecordCount(); i++) {
			try {
				InteriorWorkOrder interiorWorkOrder = new InteriorWorkOrder();
				String[] cols = result.getColumnList();
				for (int j = 0; j < cols.length; j++) {
					if (result.getString(i, j) != null) {
						// The inputparams column, matched case-insensitively, is split into
						// separate fields by DataFormatter and is also kept whole under
						// "inputparams".
						if (cols[j].compareToIgnoreCase("inputparams") == 0)
							DataFormatter.toParams(interiorWorkOrder.Fields, result.getString(i, j));
						interiorWorkOrder.Fields.put(cols[j].toLowerCase(), result.getString(i, j));
					}
				}
				// The event is set only when the row had a non-null event column.
				if (interiorWorkOrder.Fields.containsKey("event"))
					interiorWorkOrder.setEvent((String) interiorWorkOrder.Fields.get("event"));
				woCache.add(interiorWorkOrder);
			} catch (Exception r) {
				logger.warn("Access workorder is error", r);
			}
		}
	}

	// Replaces each ":name" placeholder in the SQL with "?" and adds the matching parameter value to args
	private String formateSql(String sql, InteriorParams keyvals, List args) {
		// args gets one value per placeholder, in order of appearance, and a key missing from
		// keyvals binds "". For example, "UPDATE t SET st=:state WHERE id=:sid" becomes "UPDATE t
		// SET st=? WHERE id=?" with args [state, sid].
		StringBuffer result = new StringBuffer();
		Pattern pattern = Pattern.compile(":\\w+(?=,|\\s+|\\(|\\))*");
		Matcher matcher = pattern.matcher(sql);
		while (matcher.find()) {
			args.add(keyvals.getStr(matcher.group().substring(1), ""));
			matcher.appendReplacement(result, "?");
		}
		matcher.appendTail(result);
		return result.toString();
	}
}
