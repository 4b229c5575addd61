package com.bellalix.account;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Stores RET run summaries sent as query parameters and builds the matching
 * retdetail rows from the comma separated pass, fail, warn, info and supp lists.
 */
public class ResultSummary extends BaseStats {

	final static HashMap columnNames, sampleValues;
	final static String[] resultKeywords = {"rand", "_date", "pass", "fail", "warn", "info", "supp", "key"};
	final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
    static {
    	columnNames = new HashMap();
    	sampleValues = new HashMap();

    	columnNames.put("test", "TestFileName");	
    	sampleValues.put("test", "'bhtestdata'");

    	columnNames.put("html", "ResultHtml");	
    	sampleValues.put("html", "'<html>foo</html>'");

    	columnNames.put("redir", "Redirect");	
    	sampleValues.put("redir", "'http://foo.bar/quux?a=b'");

    	columnNames.put("pc", "PassCount");	
    	sampleValues.put("pc", "9");

    	columnNames.put("fc", "FailCount");	
    	sampleValues.put("fc", "8");

    	columnNames.put("wc", "WarnCount");	
    	sampleValues.put("wc", "7");

    	columnNames.put("ic", "InfoCount");	
    	sampleValues.put("ic", "6");

    	columnNames.put("sc", "SuppressCount");	
    	sampleValues.put("sc", "5");

    	columnNames.put("u", "UserID");	
    	sampleValues.put("u", "'joerandom'");

    	columnNames.put("s", "SessionID");	
    	sampleValues.put("s", "'ABC123'");

    	columnNames.put("acct", "AccountID");	
    	sampleValues.put("acct", "'exampleco'");

    	columnNames.put("sid", "SiteID");	
    	sampleValues.put("sid", "'sidx'");

    	columnNames.put("ip", "IPAddr");	
    	sampleValues.put("ip", "'127.0.0.1'");

    	columnNames.put("bhud", "UserData1");	
    	sampleValues.put("bhud", "'UserData1'");

    	columnNames.put("bhu2", "UserData2");	
    	sampleValues.put("bhu2", "'UserData2'");

    	columnNames.put("bhu3", "UserData3");	
    	sampleValues.put("bhu3", "'UserData3'");

    	columnNames.put("bhu4", "UserData4");	
    	sampleValues.put("bhu4", "'UserData4'");

    	columnNames.put("bhu5", "UserData5");	
    	sampleValues.put("bhu5", "'UserData5'");

        BaseStats.registerColumns(columnNames, sampleValues);

    	StringBuffer columns = new StringBuffer();
    	StringBuffer values = new StringBuffer();
    	for (Iterator i = columnNames.keySet().iterator(); i.hasNext(); ) {
    		String key = (String) i.next();
        	String columnName = (String) columnNames.get(key);
        	Object value = sampleValues.get(key);
        	columns.append(columnName);
        	values.append(value);
        	if (i.hasNext()) {
        		columns.append(", ");
        		values.append(", ");
        	}
    	}
    	insertSql = "insert into retsummary (" + columns + ") values (" + values + ")";
	}
	final static String deleteSql = "delete from retsummary where testfilename = 'bhtestdata'";
	final static String insertSql;
	final static String checkSql = "select runid from retsummary where runid = -1";
	final static String summaryTable = "retsummary";

	static int discards = 0;
	static int successes = 0;
	static int processed = 0;
	static int requests = 0;
	static int errors = 0;

	void pushUpdate(int newId, Map params, String[] pass, String[] fail, String[] warn, String[] info, String[] supp) {
		String channel = (String) params.get("acct");
		StringBuffer sb = new StringBuffer();

		sb.append("{\"json\":{"); 
		sb.append("\"" + "RunID" +"\": " + newId + ",");
		sb.append("\"" + "Date" +"\": \"" + jsonEscape(dateFormat.format(new Date())) + "\",");
		sb.append("\"" + "TestFileName" +"\": \"" + jsonEscape(params.get("test")) + "\",");
		sb.append("\"" + "UserID" +"\": \"" + jsonEscape(params.get("u")) + "\",");
		sb.append("\"" + "SessionID" +"\": \"" + jsonEscape(params.get("s")) + "\",");
		sb.append("\"" + "SiteID" +"\": \"" + jsonEscape(params.get("sid")) + "\",");
		sb.append("\"" + "IPAddr" +"\": \"" + jsonEscape(params.get("ip")) + "\",");
		sb.append(jsonArrayField("Pass", pass) + ",");
		sb.append(jsonArrayField("Fail", fail) + ",");
		sb.append(jsonArrayField("Warn", warn) + ",");
		sb.append(jsonArrayField("Info", info) + ",");
		sb.append(jsonArrayField("Suppress", supp));
		sb.append("}}");
		String str = sb.toString();
		Logger.log(str);

		// the public account pushes to a public channel, all others to a private one
		String prefix = "private-";
		if (null != channel && channel.equals(Stats.publicAccount)) {
			prefix = "";
		}
		PushSender.triggerPush(prefix + channel, "update", str);
	}

	String jsonArrayField(String key, String[] list) {
		return "\"" + key +"\": [ " + jsonStringList(list) + " ]";		
	}

	String jsonStringList(String[] list) {
		StringBuffer sb = new StringBuffer();
		boolean previous = false;
		for ( int i = 0; i < list.length; i++ ) {
			String key = list[i];
			if (previous)
				sb.append(commaIf(true));
			sb.append("\"" + jsonEscape(key) + "\"");
			previous = true;
		}
		return sb.toString();
	}

	String commaIf(boolean precedingField) {
		return precedingField ? "," : "";
	}

	static String jsonEscape(Object o) {
		if (null == o)
			return "null";
		String s = o.toString();
		StringBuffer sb = new StringBuffer();
		int length = s.length();
	    for (int i = 0; i < length; i++) {
	        char c = s.charAt(i);
	        switch (c) {
	        case '\\':
	            sb.append("\\\\");
	            break;
	        case'"':
	            sb.append("\\\"");
	            break;
	        case '\'':
	            sb.append("\\u0027");
	            break;
	        case '\b':
	            sb.append("\\b"); //backspace
	            break;
	        case '\n':
	            sb.append("\\n"); // newline
	            break;
	        case '\r':
	            sb.append("\\r"); // carriage return
	            break;
	        case '\t':
	            sb.append("\\t"); // horizontal tab
	            break;
	        case '\f':
	            sb.append("\\f"); // form feed
	            break;
	        default:
	            if (c < ' ')
	                sb.append(String.format("\\u%04x", (int) c)); // other control characters
	            else
	                sb.append(c);
	        }
	    }
	    return sb.toString();
	}

    @Override
    public void clearCounts() {
        errors = 0;
        discards = 0;
        successes = 0;
        processed = 0;
        requests = 0;
    }

    @Override
    public int getErrorCount() {
        return errors;
    }

    @Override
    public int getDiscardCount() {
        return discards;
    }

    @Override
    public int getSuccessCount() {
        return successes;
    }

    @Override
    public int getProcessedCount() {
        return processed;
    }

    @Override
    public int getRequestCount() {
        return requests;
    }

    @Override
    public void incrementErrorCount() {
        errors = errors + 1;
    }

    @Override
    public void incrementDiscardCount() {
        discards = discards + 1;
    }

    @Override
    public void incrementSuccessCount() {
        successes = successes + 1;
    }

    @Override
    public void incrementProcessedCount() {
        processed = processed + 1;
    }
    @Override
    public void incrementRequestCount() {
    	requests = requests + 1;
    }

	private String[] splitParam(Map params, String key) {
        String value = (String) params.get(key);
        if (value == null || value.equals("")) {
            return new String[] {};
        } else {
        	return value.split(",");
        }			
	}

	@Override
	String[] getParamsToIgnore() {
		return resultKeywords;
	}

	int generatedKey(Statement s) throws SQLException {
		ResultSet rs = s.getGeneratedKeys();
		if (rs.next()) {
			return rs.getInt(1);
		} else {
			throw new SQLException("Could not retrieve generated keys for RET insert");
		}
	}

	@Override
	PreparedStatement prepareInsert(Connection con, String query, String ip, PreparedStatement insert, String sql) throws SQLException {
		PreparedStatement ps = null;
		try {
			Map uriParams;
			try {
				uriParams = QueryStringParser.parseQueryString(query);
			} catch (IllegalArgumentException iae) {
				Logger.log("Problem parsing query as name/value pairs: " + jsonEscape(iae) + ".  Discarding bad request from " + ip + ": " + query);
				return null;
			}

			if (uriParams.isEmpty()) {
				Logger.log("No parameters found.  Discarding bad request from " + ip + ": " + query);
				return null;
			} else {
				if ( null != Stats.retSecretKey ) {
					String key = (String) uriParams.get("key");
					if (null == key) {
						Logger.log("Missing ret access secret key.  Discarding bad request from " + ip + ": " + query);
						return null;
					}
					if (!key.equals(Stats.retSecretKey)) {
						Logger.log("Invalid ret access secret key value.  Discarding bad request from " + ip + ": " + query);
						return null;
					}
				}
			}

			String[] pass = splitParam(uriParams, "pass");
			String[] fail = splitParam(uriParams, "fail");
			String[] warn = splitParam(uriParams, "warn");
			String[] info = splitParam(uriParams, "info");
			String[] supp = splitParam(uriParams, "supp");

			int detailRows = pass.length + fail.length + warn.length + info.length + supp.length;
			if (detailRows == 0) {
				return null;
			}

			int newId = generatedKey(insert); 

			StringBuffer sb = new StringBuffer();
			sb.append("insert into retdetail (runid, testid, resultcode) values ");
			for (int i = 0; i < detailRows; i++) {
				sb.append("(?,?,?)");
				if ( i < detailRows - 1)
					sb.append(",");
			}
			ps = con.prepareStatement(sb.toString());
			// result codes: 0 pass, 1 fail, 2 warn, 3 info, 4 suppressed
			int offset = 0;
			for (int i = 0; i < pass.length; i++) {
				ps.setInt(offset*3 + 1, newId);
				ps.setString(offset*3 + 2, cleanValue(pass[i]));
				ps.setInt(offset*3 + 3, 0);
				offset++;
			}
			for (int i = 0; i < fail.length; i++) {
				ps.setInt(offset*3 + 1, newId);
				ps.setString(offset*3 + 2, cleanValue(fail[i]));
				ps.setInt(offset*3 + 3, 1);
				offset++;
			}
			for (int i = 0; i < warn.length; i++) {
				ps.setInt(offset*3 + 1, newId);
				ps.setString(offset*3 + 2, cleanValue(warn[i]));
				ps.setInt(offset*3 + 3, 2);
				offset++;
			}
			for (int i = 0; i < info.length; i++) {
				ps.setInt(offset*3 + 1, newId);
				ps.setString(offset*3 + 2, cleanValue(info[i]));
				ps.setInt(offset*3 + 3, 3);
				offset++;
			}
			for (int i = 0; i < supp.length; i++) {
				ps.setInt(offset*3 + 1, newId);
				ps.setString(offset*3 + 2, cleanValue(supp[i]));
				ps.setInt(offset*3 + 3, 4);
				offset++;
			}
			if ( null != Stats.pusherKey ) {
				if ( null == Stats.pusherAppId ) {
					Logger.log("Saw a pusher-application-key init-param but not " +
							"pusher-application-id, so skipping pusher work...");
				} else if ( null == Stats.pusherSecret ) {
					Logger.log("Saw a pusher-application-key init-param but not " +
									"pusher-application-secret, so skipping pusher work...");
				} else {
					pushUpdate(newId, uriParams, pass, fail, warn, info, supp);
				}
			}
			return ps;
		} catch (SQLException | RuntimeException e) {
			// the detail statement is only handed on when it is complete
			if (ps != null)
				ps.close();
			throw e;
		}
	}

	@Override
	Set getColumnNames() {
		return columnNames.keySet();
	}

	@Override
	String getColumnName(String key) {
		return (String) columnNames.get(key);
	}

	ResultSummary(ConnectionPool pool, String user, String password) {
		super(pool, user, password);
		tableName = summaryTable;
		tryDatabaseConnection = checkSql;
		tryDatabaseInsert = insertSql;
		tryDatabaseDelete = deleteSql;
	}

}
