/*
 * Describes one tracking table to the shared stats base class. It maps short keys to column labels
 * and to sample SQL literals. When the class loads, it builds from these maps a test insert
 * statement that goes with a connection probe and a delete. The constructor hands the table name
 * and these three statements to the base. The five counters are static, so every instance reads,
 * increments and clears the same totals.
 */
package com.bellalix.account;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class PageTrackingTable extends BaseStats {
	/**
	 * Maps each key to its column label. HashMap order is unspecified, so the column order in the
	 * built insert follows hash order rather than the order of the put calls.
	 */
	static final HashMap columnLabels = new HashMap();
	static final HashMap sampleValues = new HashMap();
	static final String bhawkTableName = "bhawkplt";
	static final String tryConnectionSql = "select intra from bhawkplt where intra = 999999";
	/**
	 * Removes rows whose Page column is 'testdata', which is the sample value for key "p". This
	 * cleans up the row written by tryInsertSql.
	 */
	static final String tryDeleteSql = "delete from bhawkplt where page = 'testdata'";
	static final String emptyValue = "";
	static final String tryInsertSql;
	/**
	 * These are shared across all instances, so clearCounts on any one instance resets them for
	 * all.
	 */
	static int errorCount, discardCount, successCount, processedCount, requestCount;

	@Override
	public void clearCounts() {
		errorCount = 0;
		discardCount = 0;
		successCount = 0;
		processedCount = 0;
		requestCount = 0;
	}

	@Override
	public int getErrorCount() {
		return this.errorCount;
	}

	@Override
	public int getDiscardCount() {
		return this.discardCount;
	}

	@Override
	public int getSuccessCount() {
		return this.successCount;
	}

	@Override
	public int getProcessedCount() {
		return this.processedCount;
	}

	@Override
	public int getRequestCount() {
		return this.requestCount;
	}

	@Override
	public void incrementErrorCount() {		
		this.errorCount += 1;
	}

	@Override
	public void incrementDiscardCount() {
		this.discardCount += 1;
	}

	@Override
	public void incrementSuccessCount() {
		this.successCount += 1;
	}

	@Override
	public void incrementProcessedCount() {		
		this.processedCount += 1;
	}

	@Override
	public void incrementRequestCount() {
		this.requestCount += 1;
	}

	@Override
	Set getColumnNames() {
		return columnLabels.keySet();  // return list of HashMap keys
	}


	@Override
	String getColumnName(final String key) {
		return (String)columnLabels.get(key);  // return the label for the column
	}
	

	static {
		columnLabels.put("intra",		"Intra");
		columnLabels.put("latency",		"Latency");
		columnLabels.put("hittype",		"Hittype");
		columnLabels.put("p",			"Page");

		columnLabels.put("debugstr",	"DebugStr");
		columnLabels.put("event",		"Event");
		columnLabels.put("u",			"UserID");
		columnLabels.put("s",			"SessionID");

		columnLabels.put("uds1",		"ExtraString1");
		columnLabels.put("uds2",		"ExtraString2");
		columnLabels.put("uds3",		"ExtraString3");

		columnLabels.put("uds4",		"ExtraString4");
		columnLabels.put("uds5",		"ExtraString5");
		columnLabels.put("udi1",		"ExtraInt1");
		columnLabels.put("udi2",		"ExtraInt2");

		columnLabels.put("udi3",		"ExtraInt3");
		columnLabels.put("udd1",		"ExtraDouble1");
		columnLabels.put("udd2",		"ExtraDouble2");		
		columnLabels.put("udd3",		"ExtraDouble3");

		columnLabels.put("pltver",		"PltVer");
		columnLabels.put("acct", 		"AccountID");
		columnLabels.put("sid", 		"SiteID");

		sampleValues.put("intra",		"100"		);
		sampleValues.put("latency",		"99"		);
		// Text values carry their own single quotes because they are spliced verbatim into the
		// insert, while numeric values stay unquoted.
		sampleValues.put("hittype",		"'Click'"	);
		sampleValues.put("p",			"'testdata'");
						
		sampleValues.put("debugstr",	"'various:info'");
		sampleValues.put("event",		"'first:pass'");
		sampleValues.put("u",			"'joerandom'");
		sampleValues.put("s",			"'ABC123'"	);
						
		sampleValues.put("uds1",		"'Extra one'");
		sampleValues.put("uds2",		"'Extra two'");
		sampleValues.put("uds3",		"'Extra three'");

		sampleValues.put("uds4",		"'Extra four'");
		sampleValues.put("uds5",		"'Extra five'");
		sampleValues.put("udi1",		"10"		);
		sampleValues.put("udi2",		"20"		);

		sampleValues.put("udi3",		"30"		);
		sampleValues.put("udd1",		"1.1"		);
		sampleValues.put("udd2",		"2.2"		);
		sampleValues.put("udd3",		"3.3"		);

		sampleValues.put("pltver",		"999"		);
		sampleValues.put("acct", 		"'examplesoft'"	);
		sampleValues.put("sid", 		"'sidx'"	);
		
		registerColumns(columnLabels, sampleValues);
		
		{	// build columns and sql insert statement
			final StringBuffer columns    = new StringBuffer();
			final StringBuffer values     = new StringBuffer();

			// Walking one key set for both buffers keeps each label and its sample value at the
			// same position. If a key had no sample value, append would write "null".
			final Iterator columnNameIterator = columnLabels.keySet().iterator();
			
			while (columnNameIterator.hasNext()) {
				final String name  = (String)  columnNameIterator.next();
				final String label = (String)  columnLabels.get(name);
				final Object value = sampleValues.get(name);
				
				columns.append(label);
				values.append(value);
				
				// Adds separators only between entries, so there is no trailing comma. The 22 keys
				// give 21 separators in each list.
				if (columnNameIterator.hasNext()) {
					columns.append(", ");
					values.append(", ");
				}
			}
			
			// The result has the form "insert into bhawkplt (Intra, Page, ...) values (100,
			// 'testdata', ...)", with both lists in the same hash order.
			tryInsertSql = "insert into "+bhawkTableName+" ("+columns+") values ("+values+")";
		}
	}
	

	PageTrackingTable(final ConnectionPool connectionPool, final String user, final String password) {
		super(connectionPool, user, password);
		// These assignments run after the super call, so code inside the base constructor does not
		// yet see these values.
		tableName = bhawkTableName;
		tryDatabaseConnection = tryConnectionSql;
		tryDatabaseInsert = tryInsertSql;
		tryDatabaseDelete = tryDeleteSql;
	}
}
