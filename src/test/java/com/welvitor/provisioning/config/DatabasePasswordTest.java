/*
 * Starts the service with a connect string that carries a wrong password, and checks that no
 * access or NE module starts and that the refused login is logged. The database is reloaded first
 * so the schema exists. A log4j appender, added to the JDBCAppender logger before the start,
 * collects each message at ERROR or above into errors.
 */
package com.welvitor.provisioning.config;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

import com.welvitor.provisioning.ExampleDatabase;
import com.welvitor.provisioning.helpers.jdbc.JDBCAppender;
import com.welvitor.provisioning.provcore.MainControlThread;
import com.welvitor.provisioning.provmain.ProvisioningRun;

/** A wrong database password: the start loads nothing and the error names the refused login. */
public class DatabasePasswordTest
{
	@Test
	public void wrongPasswordLoadsNoModule() throws Exception
	{
		ExampleDatabase.load();
		final List<String> errors = new ArrayList<String>();
		org.apache.log4j.Logger.getLogger(JDBCAppender.class).addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event)
			{
				if (event.getLevel().isGreaterOrEqual(Level.ERROR))
					errors.add(String.valueOf(event.getMessage()));
			}

			public void close()
			{
			}

			public boolean requiresLayout()
			{
				return false;
			}
		});

		// connectInfo encrypts "wrong" as the password, so the database refuses the login for user
		// prov.
		ProvisioningRun.main(new String[] { "-db", ExampleDatabase.connectInfo("wrong", "configmoduleid"), "-start" });

		MainControlThread main = ProvisioningRun.getInstance().getMainControlThread();
		// Both module tables must be empty, because nothing could be read from the database.
		assertTrue(main.getAccessInsList().isEmpty() && main.getNeInsList().isEmpty());
		assertTrue(errors.toString(), errors.toString().contains("Access denied for user 'prov'"));
	}
}
