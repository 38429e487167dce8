/*
 * Wraps one JDBC connection in a Spring SingleConnectionDataSource and runs SQL through a
 * JdbcTemplate built on it. The constructor decrypts the given password before setting it on the
 * data source. Each query method hands the template's list of row maps to getQueryResult, which
 * flattens them into a QueryResult of column names and a string grid. Every query and update
 * method logs a failure and rethrows the same exception. close must be the last call, because it
 * destroys the shared connection.
 */
package com.welvitor.provisioning.helpers.jdbc;

import com.welvitor.provisioning.helpers.security.CipherDigest;
import com.welvitor.provisioning.helpers.security.arithmetic.DESIt;

import java.security.Key;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

public class JDBCAppender {
	private static Logger logger = Logger.getLogger(JDBCAppender.class);
	
	/**
	 * Holds one connection for the appender's life, shared by every call through jdbcTemplate;
	 * close releases it.
	 */
	private SingleConnectionDataSource dataSource = null;
	
	private JdbcTemplate jdbcTemplate;

	public JDBCAppender(String driverClassName,String url,String user,String password,int loginTimeOut) throws Exception {
		this.dataSource = new SingleConnectionDataSource ();
		this.dataSource.setDriverClassName(driverClassName);
		this.dataSource.setUrl(url);
		this.dataSource.setUsername(user);
		try {
			CipherDigest t_CipherDigest = CipherDigest.instance("desDigest");
	        DESIt t_DESIt = new DESIt();
	        Key t_key = t_DESIt.generateSymmetricKey();
	        
	        // The incoming password is decrypted with the key from DESIt; any exception from
	        // getting the cipher, building the key or decrypting falls through to the catch below.
	        byte[] clearText = t_CipherDigest.decrypt(password.getBytes(), t_key);
	        dataSource.setPassword(new String(clearText));
		}catch(Exception ex){
			logger.warn("password is error",ex);
			// A failed decryption does not stop construction: the connection is attempted with an
			// empty password, and the warning is the only trace.
			dataSource.setPassword("");
		}
		// Zero or a negative timeout leaves the driver default in place. The data source connects
		// through DriverManager, which holds the login timeout (one for the whole JVM).
		if(loginTimeOut>0){
			DriverManager.setLoginTimeout(loginTimeOut);
		}
		// Built only after the data source is fully configured, so every query and update goes
		// through this one connection.
		this.jdbcTemplate = new JdbcTemplate(this.dataSource);
	}
	public QueryResult  queryService(String sql)throws Exception{
		try{
			// Each list element is a Map of column name to value for one row.
			List list = this.jdbcTemplate.queryForList(sql);
			return getQueryResult(list);
		} catch (Exception e) {
			logger.error(e);
			throw e;
		}
	}
	public QueryResult  queryService(String sql,Object[] param)throws Exception{
		try{
			List list = this.jdbcTemplate.queryForList(sql, param);
			return getQueryResult(list);
		} catch (Exception e) {
			logger.error(e);
			throw e;
		}
	}
	/**
	 * type holds java.sql.Types codes, one per entry of param, in the same order.
	 */
	public QueryResult  queryService(String sql,Object[] param,int[] type)throws Exception{
		try{
			List list = this.jdbcTemplate.queryForList(sql, param,type);
			return getQueryResult(list);
		} catch (Exception e) {
			logger.error(e);
			throw e;
		}
	}
	public int updateService(String sql,Object[] param,int[] type)throws Exception{
		try{
			// Returns the number of rows affected, as reported by the driver.
			return this.jdbcTemplate.update(sql, param,type);
		} catch (Exception e) {
			logger.error(e);
			throw e;
		}	
	}
	public int updateService(String sql,Object[] param)throws Exception{
		try{
			return this.jdbcTemplate.update(sql, param);
		} catch (Exception e) {
			logger.error(e);
			throw e;
		}	
	}
	public int updateService(String sql)throws Exception{
		try{
			return this.jdbcTemplate.update(sql);
		} catch (Exception e) {
			logger.error(e);
			throw e;
		}
	}
	/**
	 * Closes the connection; the appender is not used afterwards.
	 */
	public void close() {
		dataSource.destroy();
	}
	/**
	 * Column names come from the first row only, and later rows are read by entry position, so
	 * every map must list its columns in the same order. For two rows with three columns,
	 * ColumnList has three names and DataSet is 2 by 3. An empty list leaves both null and
	 * recordCount at 0.
	 */
	public QueryResult  getQueryResult(List list) throws Exception{
		QueryResult queryResult = new QueryResult();
		try{
			Object[] entries;			
			Map.Entry   entry;
			queryResult.setRecordCount(list.size());
			String[][] DataSet = null;
			String[] ColumnList = null;
			for(int i=0;i<list.size();i++){	
				Map map  = (Map)list.get(i);			
				entries =  map.entrySet().toArray();
				if(i==0) {
					ColumnList = new String[entries.length];
					DataSet = new String[list.size()][entries.length];
				}
				for(int col = 0;col<entries.length;col++){
					entry = (Map.Entry)entries[col];
					if(i==0) {
						ColumnList[col] = entry.getKey().toString();
					}
				    if(entry.getValue()!=null) {
				    	// Values become text through String.valueOf, so the typed getters in
				    	// QueryResult parse them back; SQL NULL stays null.
				    	DataSet[i][col] = String.valueOf(entry.getValue());
				    } else {
				    	DataSet[i][col] = null;
				    }
				}				
			}
			queryResult.setColumnList(ColumnList);
			queryResult.setDataSet(DataSet);
		} catch (Exception e) {
			logger.error(e);
			throw e;
		}
		return queryResult;
	}

}
