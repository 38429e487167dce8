package com.welvitor.provisioning.helpers.Log;

import com.welvitor.provisioning.helpers.StringHelper;
import com.welvitor.provisioning.helpers.jdbc.JDBCAppender;
import com.welvitor.provisioning.helpers.jdbc.QueryResult;

import java.io.UnsupportedEncodingException;
import java.sql.Types;

/**
 * the Logger for provision system
 * 
 */
public class Logger {

	/**
	 * Every wrapper delegates to this log4j logger; the static getters replace it after
	 * construction, so a subclass or new factory should set it the same way.
	 */
	private org.apache.log4j.Logger _logger;
	/**
	 * Shared by every Logger instance. While it is null, the work-order methods skip the database
	 * and only write the log4j message.
	 */
	private static JDBCAppender jdbcAppender = null;

	/**
	 * 构造器
	 * 
	 * @param name
	 *            the Logger name
	 */
	private Logger(String name) {
		_logger = org.apache.log4j.Logger.getLogger(name);
	}

	/**
	 * set the Jdbc appender property
	 * 
	 * @param jdbcproperties
	 *            the jdbc properties
	 */
	public static void setJDBCAppender(String jdbcproperties) {

		// A null or blank property string leaves any appender set by an earlier call in place.
		if (jdbcproperties == null || jdbcproperties.trim().length() == 0) {
			return;
		}

		// Keys that never appear stay empty strings, and the timeout stays -1, when passed to the
		// JDBCAppender constructor.
		String driver = "", url = "", username = "", password = "";
		int timeout = -1;

		// Expected form is comma-separated key=value pairs, e.g.
		// "driver=x,url=y,username=u,password=p,timeout=30". Keys match case-insensitively and
		// values are trimmed.
		String[] props = jdbcproperties.split(",");

		for (int i = 0; i < props.length; i++) {
			// A pair whose value itself holds '=' splits into more than two pieces and is skipped,
			// so such a url or password is ignored.
			String[] temp = props[i].split("=");
			if (temp.length == 2) {
				if (temp[0].trim().compareToIgnoreCase("driver") == 0)
					driver = temp[1].trim();
				else if (temp[0].trim().compareToIgnoreCase("url") == 0)
					url = temp[1].trim();
				else if (temp[0].trim().compareToIgnoreCase("username") == 0)
					username = temp[1].trim();
				else if (temp[0].trim().compareToIgnoreCase("password") == 0)
					password = temp[1].trim();
				else if (temp[0].trim().compareToIgnoreCase("timeout") == 0)
					try {
						// A timeout that is not an integer falls back to -1 instead of failing the
						// whole setup.
						timeout = Integer.parseInt(temp[1].trim());
					} catch (Exception e) {
						timeout = -1;
					}
			}
		}

		// If construction fails, the appender becomes null and database logging is off, even if an
		// earlier call had set a working appender.
		try {
			jdbcAppender = new JDBCAppender(driver, url, username, password,
					timeout);
		} catch (Exception e) {
			jdbcAppender = null;
		}
	}

	/**
	 * get logger from provision system
	 * 
	 * @param name
	 *            name of the logger
	 * @return the Logger
	 */
	public static Logger getLogger(String name) {
		// The constructor already fetched this log4j logger; fetching it again by the same name
		// gives the same instance.
		Logger l = new Logger(name);
		l._logger = org.apache.log4j.Logger.getLogger(name);
		return l;
	}

	/**
	 * get logger from provision system
	 * 
	 * @param clazz
	 *            class the logger is named after
	 * @return the Logger
	 */
	public static Logger getLogger(Class clazz) {
		Logger l = new Logger(clazz.getName());
		// Looking up by class gives log4j the same name as clazz.getName().
		l._logger = org.apache.log4j.Logger.getLogger(clazz);
		return l;
	}

	/**
	 * get the root logger
	 * 
	 * @return the root Logger
	 */
	public static Logger getRootLogger() {

		// The name passed here is replaced by the root logger on the next line.
		Logger l = new Logger(Logger.class.getName());
		l._logger = org.apache.log4j.Logger.getRootLogger();
		return l;
	}

	/**
	 * send debug message to log file
	 * 
	 * @param message
	 */
	public void debug(Object message) {
		_logger.debug(message);
	}

	/**
	 * send debug message to log file
	 * 
	 * @param message
	 * @param t
	 *            exception
	 */
	public void debug(Object message, Throwable t) {
		_logger.debug(message, t);
	}

	/**
	 * send info message to log file
	 * 
	 * @param message
	 */
	public void info(Object message) {
		_logger.info(message);
	}

	/**
	 * send info message to log file
	 * 
	 * @param message
	 * @param t
	 *            exception
	 */
	public void info(Object message, Throwable t) {
		_logger.info(message, t);
	}

	/**
	 * send warrning message to log file
	 * 
	 * @param message
	 */
	public void warn(Object message) {
		_logger.warn(message);
	}

	/**
	 * send warrning message to log file
	 * 
	 * @param message
	 * @param t
	 *            exception
	 */
	public void warn(Object message, Throwable t) {
		_logger.warn(message, t);
	}

	/**
	 * send error message to log file
	 * 
	 * @param message
	 */
	public void error(Object message) {
		_logger.error(message);
	}

	/**
	 * send error message to log file
	 * 
	 * @param message
	 * @param t
	 *            exception
	 */
	public void error(Object message, Throwable t) {
		_logger.error(message, t);
	}

	/**
	 * send fatal message to log file
	 * 
	 * @param message
	 */
	public void fatal(Object message) {
		_logger.fatal(message);
	}

	/**
	 * send fatal message to log file
	 * 
	 * @param message
	 * @param t
	 *            exception
	 */
	public void fatal(Object message, Throwable t) {
		_logger.fatal(message, t);
	}

	/**
	 * send the message receive from access modle
	 * 
	 * @param charset
	 *            CharSet
	 * @param dto
	 *            the value object
	 */
	public void accessRecvMsgLog(String charset, ProvAccessWorkorderDTO dto) {
		// A null dto writes neither the database row nor the log line.
		if (null == dto)
			return;

		try {
			// The decoded text is stored back into the caller's dto, so later calls and toString()
			// reuse it instead of decoding again.
			if (null == dto.getStrRecvMessage()
					|| "".equals(dto.getStrRecvMessage())) {
				dto.setStrRecvMessage(getMsg(charset, dto.getRecvMessage()));
			}

			if (jdbcAppender != null) {
				String sql = "INSERT INTO PROV_ACCESS_WORKORDER ( WO_ID, ACCESS_MODULE, DIALOG_ID, EVENT_TYPE, MISIDN, IMSI, STATE, STATE_DATE, RECV_DATE, RECV_MESSAGE, COMMENTS ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
				// Argument order must match the column list in the INSERT above, and argTypes must
				// match it position by position.
				Object args[] = new Object[] { dto.getWoID(),
						dto.getAccessModule(), dto.getDialogID(),
						dto.getEventType(), dto.getMsisdn(), dto.getImsi(),
						dto.getState() + "", dto.getStateDate(),
						dto.getRecvDate(), dto.getStrRecvMessage(),
						dto.getComments() };

				int argTypes[] = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
						Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
						Types.NUMERIC, Types.TIMESTAMP, Types.TIMESTAMP,
						Types.VARCHAR, Types.VARCHAR };

				jdbcAppender.updateService(sql, args, argTypes);
			}
		} catch (Exception e) {
			// Database errors are logged only at debug level and never reach the caller, so the
			// info line below is always written.
			_logger.debug(
					"Fail to insert DispatchWorkorder into DB.", e);
		}

		_logger.info("The data Receive from Access: " + dto.toString());
	}

	/**
	 * send the message back to access modle
	 * 
	 * @param charset
	 *            CharSet
	 * @param dto
	 *            the value object
	 */
	public void accessSendMsgLog(String charset, ProvAccessWorkorderDTO dto) {
		if (null == dto)
			return;

		try {
			if (null == dto.getStrSendMessage()
					|| "".equals(dto.getStrSendMessage())) {
				dto.setStrSendMessage(getMsg(charset, dto.getSendMessage()));
			}

			if (jdbcAppender != null) {
				String sql = "UPDATE PROV_ACCESS_WORKORDER SET STATE=?, STATE_DATE=?, SEND_DATE=?, "
						+ "SEND_MESSAGE=?, COMPLETED_DATE=?, COMMENTS=?  WHERE WO_ID = ? ";
				// WO_ID is last because it binds the WHERE clause. The row must already exist from
				// accessRecvMsgLog, or nothing is updated.
				Object args[] = new Object[] { dto.getState() + "",
						dto.getStateDate(), dto.getSendDate(),
						dto.getStrSendMessage(), dto.getCompletedDate(),
						dto.getComments(), dto.getWoID() };

				int argTypes[] = { Types.NUMERIC, Types.TIMESTAMP,
						Types.TIMESTAMP, Types.VARCHAR, Types.TIMESTAMP,
						Types.VARCHAR, Types.VARCHAR };
				jdbcAppender.updateService(sql, args, argTypes);
			}
		} catch (Exception e) {
			_logger.debug(
					"Fail to insert DispatchWorkorder into DB.", e);
		}

		_logger.info("The data back to Access: " + dto.toString());
	}

	/**
	 * log the message received from access by dispatch
	 * 
	 * @param dto
	 *            the value object
	 */
	public void dispatchSendMsgLog(ProvDispatchWorkorderDTO dto) {
		if (null == dto)
			return;

		// Unlike the access and NE methods, there is no message text to decode here, so the try
		// block only covers the database call.
		if (jdbcAppender != null) {
			try {
				String sql = "INSERT INTO PROV_DISPATCH_WORKORDER ( WO_ID, ACCESS_WO_ID, EVENT_TYPE, MISIDN, IMSI, STATE, STATE_DATE, CREATE_DATE, COMMENTS ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?)";
				Object args[] = new Object[] { dto.getWoID(),
						dto.getAccessWoID(), dto.getEventType(),
						dto.getMsisdn(), dto.getImsi(),
						dto.getState() + "", dto.getStateDate(),
						dto.getCreateDate(), dto.getComments() };

				int argTypes[] = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
						Types.VARCHAR, Types.VARCHAR, Types.NUMERIC,
						Types.TIMESTAMP, Types.TIMESTAMP, Types.VARCHAR };

				jdbcAppender.updateService(sql, args, argTypes);
			} catch (Exception e) {
				_logger.debug(
						"Fail to insert DispatchWorkorder into DB.", e);
			}
		}

		_logger.info("The data received from access to dispatch: " + dto.toString());
	}

	/**
	 * send the message receive from NE module
	 * 
	 * @param dto
	 *            the value object
	 */
	public void dispatchRecvMsgLog(ProvDispatchWorkorderDTO dto) {
		if (null == dto)
			return;

		if (jdbcAppender != null) {
			try {
				// This only updates the row written by dispatchSendMsgLog, matched on WO_ID.
				String sql = "UPDATE PROV_DISPATCH_WORKORDER SET STATE=?, STATE_DATE=?, COMPLETED_DATE=?  WHERE WO_ID = ? ";
				Object args[] = new Object[] { dto.getState() + "",
						dto.getStateDate(), dto.getCompletedDate(),
						dto.getWoID() };

				int argTypes[] = { Types.NUMERIC, Types.TIMESTAMP,
						Types.TIMESTAMP, Types.VARCHAR };

				jdbcAppender.updateService(sql, args, argTypes);
			} catch (Exception e) {
				_logger.debug(
						"Fail to insert DispatchWorkorder into DB.", e);
			}

		}

		_logger.info("The data back from ne to dispatch: " + dto.toString());

	}

	/**
	 * send the message send to NE modle
	 * 
	 * @param charset
	 *            CharSet
	 * @param dto
	 *            the value object
	 */
	public void neSendMsgLog(String charset, ProvNEWorkorderDTO dto) {
		if (null == dto)
			return;

		try {
			if (null == dto.getStrSendMessage()
					|| "".equals(dto.getStrSendMessage())) {
				dto.setStrSendMessage(getMsg(charset, dto.getSendMessage()));
			}

			if (jdbcAppender != null) {
				// A positive count means the row exists and is updated, with EXECUTE_COUNT raised
				// by one. A count of 0 or -1 (not found) inserts a new row with EXECUTE_COUNT 1.
				int executeCount = selectNeWO(dto);
				if (executeCount > 0) {// update
					String sql = "UPDATE PROV_NE_WORKORDER SET STATE = ?, STATE_DATE = ?, "
							+ "SEND_DATE = ?, SEND_MESSAGE= ?, COMMENTS=?, EXECUTE_COUNT=? WHERE  WO_ID = ? ";
					Object args[] = new Object[] { dto.getState() + "",
							dto.getStateDate(), dto.getSendDate(),
							dto.getStrSendMessage(), dto.getComments(),
							(executeCount + 1) + "", dto.getWoID() };

					int argTypes[] = { Types.NUMERIC, Types.TIMESTAMP,
							Types.TIMESTAMP, Types.VARCHAR, Types.VARCHAR,
							Types.NUMERIC, Types.VARCHAR };
					jdbcAppender.updateService(sql, args, argTypes);
				} else {// insert
					String sql = "INSERT INTO PROV_NE_WORKORDER ( WO_ID, DISPATCH_WO_ID, EVENT_TYPE, MISIDN, IMSI,"
							+ " STATE, STATE_DATE, CREATE_DATE, SEND_DATE, SEND_MESSAGE, COMMENTS, EXECUTE_COUNT)"
							+ " VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 1 )";
					Object args[] = new Object[] {
							dto.getWoID(),
							dto.getDispatchWoID() != null ? dto
									.getDispatchWoID() : "1",
							dto.getEventType(), dto.getMsisdn(),
							dto.getImsi(), dto.getState() + "",
							dto.getStateDate(), dto.getCreateDate(),
							dto.getSendDate(), dto.getStrSendMessage(),
							dto.getComments() };

					int argTypes[] = { Types.VARCHAR, Types.VARCHAR,
							Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
							Types.NUMERIC, Types.TIMESTAMP, Types.TIMESTAMP,
							Types.TIMESTAMP, Types.VARCHAR, Types.VARCHAR };

					jdbcAppender.updateService(sql, args, argTypes);
				}
			}
		} catch (Exception e) {
			_logger.debug(
					"Fail to insert NEWorkOrder into DB.", e);
		}

		_logger.info("The data send to Ne: " + dto.toString());
	}

	/**
	 * get the Execute's count
	 * 
	 * @param dto
	 *            the value object
	 * @return the execute count, or -1 if the work order is not found
	 */
	private int selectNeWO(ProvNEWorkorderDTO dto) throws Exception {
		try {
			String sql = "SELECT EXECUTE_COUNT FROM PROV_NE_WORKORDER WHERE  WO_ID = ? ";
			Object args[] = new Object[] { dto.getWoID() };
			int argTypes[] = { Types.VARCHAR };
			QueryResult qr = jdbcAppender.queryService(sql, args, argTypes);
			if (qr != null && qr.getRecordCount() > 0) {
				// Reads the first column of the first row, which is EXECUTE_COUNT.
				return qr.getInt(0, 0);
			}
		} catch (Exception e) {
			// Rethrown so that neSendMsgLog's catch logs the failure and writes neither the update
			// nor the insert.
			throw e;
		}

		return -1;
	}

	/**
	 * send the message receive from NE modle
	 * 
	 * @param charset
	 *            CharSet
	 * @param dto
	 *            the value object
	 */
	public void neRecvMsgLog(String charset, ProvNEWorkorderDTO dto) {
		if (null == dto)
			return;

		try {
			if (null == dto.getStrRecvMessage()
					|| "".equals(dto.getStrRecvMessage())) {
				dto.setStrRecvMessage(getMsg(charset, dto.getRecvMessage()));
			}

			if (jdbcAppender != null) {

				// This updates only. It expects neSendMsgLog to have inserted the row earlier.
				String sql = "UPDATE PROV_NE_WORKORDER SET STATE = ?, STATE_DATE = ?, RECV_DATE = ?,"
						+ " RECV_MESSAGE= ?, COMMENTS=?, COMPLETE_DATE=? WHERE  WO_ID = ? ";
				Object args[] = new Object[] { dto.getState() + "",
						dto.getStateDate(), dto.getRecvDate(),
						dto.getStrRecvMessage(), dto.getComments(),
						dto.getCompletedDate(), dto.getWoID() };

				int argTypes[] = { Types.NUMERIC, Types.TIMESTAMP,
						Types.TIMESTAMP, Types.VARCHAR, Types.VARCHAR,
						Types.TIMESTAMP, Types.VARCHAR };

				jdbcAppender.updateService(sql, args, argTypes);
			}

		} catch (Exception e) {
			_logger.debug(
					"Fail to update NEWorkOrder into DB.", e);
		}

		_logger.info("The data receive from NE: " + dto.toString());

	}

	/**
	 * 转换消息; falls back to a hex string when no usable charset is given
	 * 
	 * @param charset
	 *            CharSet
	 * @param message
	 *            message
	 */
	private String getMsg(String charset, byte[] message) {
		// A null message gives an empty string, which the callers then store in the dto.
		String strMsg = "";
		if (null == message)
			return strMsg;

		if (null != charset && "" != charset.trim()) {
			try {
				strMsg = new String(message, charset);
			} catch (UnsupportedEncodingException e) {
				// An unknown charset name falls back to the hex form instead of throwing.
				strMsg = StringHelper.getHexStringFromByte(message);
			}
		} else {
			strMsg = StringHelper.getHexStringFromByte(message);
		}

		return strMsg;
	}

}
