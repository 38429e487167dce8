package com.welvitor.provisioning;

import com.welvitor.provisioning.helpers.security.CipherDigest;
import com.welvitor.provisioning.helpers.security.arithmetic.DESIt;

import org.springframework.core.io.FileSystemResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;
import org.springframework.jdbc.datasource.init.ScriptUtils;

/**
 * The database the README's steps make: sql/schema.sql and sql/example.sql loaded into "prov" on
 * 127.0.0.1:3306, user prov/prov (.ci/test runs that server while the tests run).
 */
public final class ExampleDatabase
{
	public static final String URL = "jdbc:mariadb://127.0.0.1:3306/prov";

	private ExampleDatabase()
	{
	}

	/** Recreates the tables with the example rows; the template then reads and changes them. */
	public static JdbcTemplate load() throws Exception
	{
		// suppressClose is true, so both scripts and the returned template share this one open
		// connection.
		SingleConnectionDataSource ds = new SingleConnectionDataSource(URL, "prov", "prov", true);
		// The schema goes first, because example.sql fills the tables it creates.
		ScriptUtils.executeSqlScript(ds.getConnection(), new FileSystemResource("sql/schema.sql"));
		ScriptUtils.executeSqlScript(ds.getConnection(), new FileSystemResource("sql/example.sql"));
		return new JdbcTemplate(ds);
	}

	/** The -db / -cvbs argument: the password as `des encrypt` gives it, then moduleKey=1. */
	public static String connectInfo(String password, String moduleKey) throws Exception
	{
		// The encrypted result is ASCII hex, so new String(des) is the text. For example,
		// moduleKey "configmoduleid" ends the string with ",configmoduleid=1".
		byte[] des = CipherDigest.instance("desDigest").encrypt(password.getBytes(),
				new DESIt().generateSymmetricKey());
		return "driver=org.mariadb.jdbc.Driver,url=" + URL + ",username=prov,password="
				+ new String(des) + "," + moduleKey + "=1";
	}
}
