/*
 * Holds a query result as an array of column names and a row-by-column grid of strings, with
 * recordCount giving the number of rows; JDBCAppender.getQueryResult fills all three. Name-based
 * reads resolve the column through findName and then index the grid. The typed getters read the
 * cell through getString and parse it, returning null when the cell is empty or does not parse.
 * toString renders cells as name=value pairs.
 */
package com.welvitor.provisioning.helpers.jdbc;

import com.welvitor.provisioning.helpers.CommonHelper;

import java.sql.Timestamp;
import java.util.Date;

import org.apache.log4j.Logger;

public class QueryResult {
	private static Logger logger = Logger.getLogger(QueryResult.class);
	
	/**
	 * Parallel to the second index of dataSet: columnList[j] names the value in dataSet[i][j].
	 */
	private String[] columnList = null ;
	private String[][] dataSet = null ;
	/**
	 * Row count used by toString; it is set separately from dataSet, so the two must agree.
	 */
	private int recordCount = 0 ;  
	private String tempTable ; 
	
	public String getTempTable() {
		return tempTable;
	}
	public void setTempTable(String tempTable) {
		this.tempTable = tempTable;
	}
	public String[] getColumnList() {
		return columnList;
	}
	public void setColumnList(String[] columnList) {
		this.columnList = columnList;
	}
	public String[][] getDataSet() {
		return dataSet;
	}
	public void setDataSet(String[][] dataSet) {
		this.dataSet = dataSet;
	}
	public int getRecordCount() {
		return recordCount;
	}
	public void setRecordCount(int recordCount) {
		this.recordCount = recordCount;
	}
	
	/**
	 * An unknown column name is passed on as well, since getString returns null for it.
	 */
	public boolean isNull(int rowIndex, String name) {
		return CommonHelper.isEmpty(getString(rowIndex, name)); 
	}
	/**
	 * Looks up the column by name through findName, then indexes the grid; an unknown name gives
	 * null. The dataSet and row checks only write to the log; they do not stop the array access.
	 */
	public String getString(int rowIndex, String name ) {
		if (dataSet == null) {
			logger.error("Fait to get the value of field, must input Dataset! ");
		}
		if ((rowIndex > dataSet.length) && (rowIndex >= 0)) {
			logger.error("The index of row is out of range\ufffd\ufffdCount=" + dataSet.length + ", Index=" + rowIndex);
		}
		int nameIndex = findName(name);
		 
		return nameIndex < 0 ? null : dataSet[rowIndex][nameIndex];
	}
	/**
	 * No name lookup: columnIndex goes straight into the grid, so an out-of-range index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public String getString(int rowIndex, int columnIndex) {
		if (dataSet == null) {
			logger.error("Fait to get the value of field, must input Dataset! ");
		}
		if ((rowIndex > dataSet.length) && (rowIndex >= 0)) {
			logger.error("The index of row is out of range\ufffd\ufffdCount=" + dataSet.length
					+ ", Index=" + rowIndex);
		}
		 
		return dataSet[rowIndex][columnIndex];
	}
	/**
	 * Returns the first matching position, so with duplicate column names only the first can be
	 * reached by name; returns -1 when no columns are set or none match.
	 */
	public int findName(String fieldName) {
		if (columnList == null) {
			return -1;
		}
		for (int i = 0; i < columnList.length; i++) {
			if (CommonHelper.isEquals(fieldName, columnList[i])) {
				return i; 
			}
		}
		 
		return -1; 
	}
	public Long getLong(int rowIndex, String name) {
		String strLong = getString(rowIndex, name);
		if (CommonHelper.isEmpty(strLong)) {
			return null;
		}
		Long longValue = null;
		try {
			// Parsed as a decimal long, so a value such as 12.5, or one beyond the long range,
			// fails and yields null below.
			longValue = new Long(strLong);
		} catch (Throwable e) {
			logger.error("long type string:" + name + ",long type changing occurs error, " + e.getMessage());
			return null;
		} 
		return longValue;
	}
	public Long getLong(int rowIndex, int columnIndex) {
		String strLong = getString(rowIndex, columnIndex);
		if (CommonHelper.isEmpty(strLong)) {
			return null;
		}
		Long longValue = null;
		try {
			longValue = new Long(strLong);
		} catch (Throwable e) {
			logger.error("long type string:" + rowIndex + "," + columnIndex + ",long type changing occurs error, " + e.getMessage());
			return null;
		} 
		return longValue;
	}
	/**
	 * Unboxes getLong's result, so the cell must hold a parseable number. An empty, unparseable or
	 * unknown-column value gives null, and intValue then throws NullPointerException. Values
	 * beyond the int range are narrowed to their low 32 bits.
	 */
	public int getInt(int rowIndex, String name) {
		Long tmpLong = getLong(rowIndex, name);
		return tmpLong.intValue();
	}
	public int getInt(int rowIndex, int columnIndex) {
		Long tmpLong = getLong(rowIndex, columnIndex);
		return tmpLong.intValue();
	}
	public Date getDate(int rowIndex, String name) {
		String strDate = getString(rowIndex, name);
		Date date = null;
		if (CommonHelper.isEmpty(strDate)) {
			return null;
		}
		try {
			// Timestamp.valueOf accepts only the JDBC escape form yyyy-[m]m-[d]d hh:mm:ss[.f...];
			// a string without the time part throws, so this method returns null.
			Timestamp ts = Timestamp.valueOf(strDate);
			date = new Date(ts.getTime());
		} catch (Throwable e) {
			logger.error("date string : " + name + ",date type changing occurs error," + e.getMessage());
			return null;
		} 
		return date;
	}
	public Date getDate(int rowIndex, int columnIndex) {
		String strDate = getString(rowIndex, columnIndex);
		Date date = null;
		if (CommonHelper.isEmpty(strDate)) {
			return null;
		}
		try {
			Timestamp ts = Timestamp.valueOf(strDate);
			date = new Date(ts.getTime());
		} catch (Throwable e) {
			logger.error("date string : " + rowIndex + "," + columnIndex + ",date type changing occurs error," + e.getMessage());
			return null;
		} 
		return date;
	}
	public String toString() {
		String sResult = "";
		if ((dataSet == null) || (columnList == null)) {
			return sResult;
		}
		try {
			// Rows are joined with no separator between them. For columns A and B and rows (1, x)
			// and (2, null), the result is A=1,B=x,A=2,B=null.
			for (int i = 0; i < recordCount; i++) {
				for (int j = 0; j < columnList.length; j++) {
					sResult = sResult + columnList[j] + "=" + dataSet[i][j] + ",";
				}
			}
			if (sResult.length() > 0) {
				// Drops the trailing comma added after the last pair.
				sResult = sResult.substring(0, sResult.length() - 1);
			}
		} catch (Exception e) {
			logger.warn("Fail to change QueryResult to String.", e);
		}
		
		return sResult;
	}
	public String toString(int i) {
		String sResult = "";
		if ((dataSet == null) || (columnList == null)) {
			return sResult;
		}
		// An index outside 0 to recordCount-1 returns an empty string instead of throwing.
		if ((i < 0) || (i >= recordCount)) {
			return sResult;
		}
		try {
			for (int j = 0; j < columnList.length; j++) {
				sResult = sResult + columnList[j] + "=" + dataSet[i][j] + ",";
			}
			if (sResult.length() > 0) {
				sResult = sResult.substring(0, sResult.length() - 1);
			}
		} catch (Exception e) {
			logger.warn("Fail to change QueryResult to String. row= " + i, e);
		}
		
		return sResult;
		
	}
}
