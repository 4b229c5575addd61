/*
 * Maps incoming request parameter keys to columns of the bhawkstats table and keeps request
 * counters for it. A static initializer fills two maps keyed by parameter key, one with column
 * names and one with SQL literals for a test row. It passes both maps to BaseStats and builds an
 * insert statement from them. The constructor hands the table name, that insert, and a select and
 * delete aimed at the test row to the superclass fields. getColumnName and deriveBroadband prepare
 * parameters on the way in, and the five counters are static, so every instance reads and bumps
 * the same totals.
 */
package com.bellalix.account;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** 
 * DB representation and processes of a 'Stats' record.
 * 
 */
public class BhawkStats extends BaseStats
{
  // Data members:
  // -------------------------------------------------------------------------
  
  /** Keys/values of the high-level Stats object. */
  final static HashMap keys = new HashMap();
  /**
   * Holds, for each key also present in keys, the literal exactly as it must appear in SQL: text
   * is wrapped in single quotes (for example 'WinXP') and numbers are bare (for example 1050).
   * Every key put into keys needs an entry here, or the insert built below gets the word null in
   * that position.
   */
  final static HashMap values = new HashMap();
  
  /** Summary counts of processed/discarded/failed/etc. requests. */
  static int errorCount;
  /**
   * These counters are static, so they are totals shared by all BhawkStats instances rather than
   * per-instance tallies.
   */
  static int discardCount;
  static int successCount;
  static int processedCount;
  static int requestCount;
  
  /** Standard sql statements. */
  final static String DELETE_SQL = "delete from bhawkstats where Browser = 'testdata'";
  /**
   * A blank final, assigned once at the end of the static initializer after both maps are
   * complete.
   */
  final static String INSERT_SQL;    
  final static String SELECT_SQL = "select Majorver from bhawkstats where Majorver = 98";
  final static int MAX_CACHE_SIZE = 10000;
  /**
   * Built in access order with MAX_CACHE_SIZE as its initial capacity; LruMap evicts the least
   * recently accessed entry as soon as a put makes the size exceed 10000.
   */
  final static Map lruCache = new LruMap(MAX_CACHE_SIZE, 0.75f, true);
  
  /** Statics. */
  final static String EMPTY = "";
  final static String TABLE = "bhawkstats";
  
  // Methods:
  // -------------------------------------------------------------------------
  
  /** Determines the column name of each incoming parameter name. */
  @Override
  String getColumnName(String paramKey) 
  {
    // The two aliases are renamed to their stored keys before lookup, so "beta" resolves to Beta
    // and "lang" to Lang. Any other key not in the map yields null from HashMap.get.
    if ("beta".equals(paramKey))
      paramKey = "bhbta";
    if ("lang".equals(paramKey))
      paramKey = "bhlng";
    return (String) keys.get(paramKey);    
  }
  
  // BaseStats implementation:
  // -------------------------------------------------------------------------

  /** @inheritDoc */
  @Override
  Set getColumnNames()
  {
    // Returns the key set of the keys map, which holds parameter keys such as "vm" rather than
    // column names such as Majorver. The set is a live view backed by that map.
    return keys.keySet();
  }

  /** @inheritDoc */
  @Override
  public int getRequestCount()
  {
    return requestCount;
  }
  
  /** @inheritDoc */
  @Override
  public int getProcessedCount()
  {
    return processedCount;
  }

  /** @inheritDoc */
  @Override
  public int getSuccessCount()
  {
    return successCount;
  }

  /** @inheritDoc */
  @Override
  public int getDiscardCount()
  {
    return discardCount;
  }

  /** @inheritDoc */
  @Override
  public int getErrorCount()
  {
    return errorCount;    
  }

  /**
   * Each increment adds one to the shared static field with no upper bound.
   */
  @Override
  public void incrementRequestCount()
  {
    requestCount += 1;
  }
  
  /** Tracks the number of processed requests. */
  @Override
  public void incrementProcessedCount()
  {
    processedCount += 1;
  }
  
  /** Tracks the number of successful requests. */
  @Override
  public void incrementSuccessCount()
  {
    successCount += 1;
  }

  /** Tracks the number of discarded requests. */
  @Override
  public void incrementDiscardCount()
  {
    discardCount += 1;
  }
  
  /** Tracks the number of bad requests. */
  @Override
  public void incrementErrorCount()
  {
    errorCount += 1;
  }  

  /**
   * The chained assignment zeroes all five shared counters, so the reset applies to every instance
   * at once.
   */
  @Override
  public void clearCounts()
  {
    errorCount = discardCount = successCount = processedCount = requestCount = 0;
  }

  /** Derives the broadband flag from the connection speed when it is missing. */
  @Override
  void deriveBroadband(Map params) {
	 // When the flag on Stats is zero, params are left untouched.
	 if (Stats.statsEnabled == 0)
	 { return; }
     try
     {
    	 String speed = (String)params.get("bhsp"); 
    	 String broad = (String)params.get("bhbb"); 
    	 // Only fills in a missing bhbb. A value the client sent is kept even if it disagrees with
    	 // the speed, and nothing happens without a speed.
    	 if (speed != null && broad == null) {
	        // A threshold of 60000 splits the flag. The sample speed "997121" gives "1", and
	        // "56000" gives "0". A non-numeric speed throws NumberFormatException, which the empty
	        // catch swallows, so bhbb stays absent in that case.
	        if (Integer.parseInt(speed) >= 60000) {
	        	 // in case user didn't set it.
	        	 params.put("bhbb","1");
	        } else 
	        	 params.put("bhbb","0");
    	 }   
    	 
     }catch(Exception de) {
     }
  }

  /**
   * Hands back the PARAMS_TO_IGNORE array reference itself, so a caller that edits it changes it
   * for every user of that array.
   */
  @Override
  String[] getParamsToIgnore() {
	   return PARAMS_TO_IGNORE;
  }
  
  /**
   * The static initializer has already run when this executes, so INSERT_SQL is complete here. The
   * four fields are assigned only after super returns, so the superclass constructor cannot see
   * them.
   */
  BhawkStats(ConnectionPool cp,String user,String password) 
  {
	  super(cp,user,password);
	  tableName = TABLE;
	  tryDatabaseConnection = SELECT_SQL;
	  tryDatabaseInsert = INSERT_SQL;
	  tryDatabaseDelete = DELETE_SQL;
  }
 
  static {
	  // Each pair maps a parameter key to its column name and to the test-row literal for that
	  // column; for example, "vm" maps to Majorver with value 9, and "brow" to Browser with
	  // 'testdata', the value DELETE_SQL matches. Order of these puts does not set column order,
	  // since keys is a HashMap.
	  keys.put("vm", "Majorver");
	  values.put("vm", "9");
	  keys.put("vmn", "Minorver");
	  values.put("vmn", "9");
	  keys.put("v", "Version");
	  values.put("v", "9.9");
	  keys.put("vf", "Fullversion");
	  values.put("vf", "'9.9a'");
	  keys.put("brow", "Browser");
	  values.put("brow", "'testdata'");
	  keys.put("bhce", "CookiesEnabled");
	  values.put("bhce", "1");
	  keys.put("bhcf", "PersistentCookies");
	  values.put("bhcf", "1");
	  keys.put("bhjs", "JavaScriptEnabled");
	  values.put("bhjs", "1");
	  keys.put("bhje", "JavaEnabled");
	  values.put("bhje", "1");
	  keys.put("aol", "AOL");
	  values.put("aol", "0");
	  keys.put("aolv", "AOLVersion");
	  values.put("aolv", "0");
	  keys.put("plat", "Platform");
	  values.put("plat", "'WinXP'");
	  keys.put("bhlng", "Lang");
	  values.put("bhlng", "'English'");
	  keys.put("prox", "Proxy");
	  values.put("prox", "0");
	  keys.put("os", "OSDetails");
	  values.put("os", "'Microsoft'");
	  keys.put("jsv", "JavaScriptVer");
	  values.put("jsv", "1.5");
	  keys.put("ip", "IPAddr");
	  values.put("ip", "'203.0.113.1'");
	  keys.put("ssla", "SSLActive");
	  values.put("ssla", "0");
	  keys.put("gz", "CompressGZip");
	  values.put("gz", "1");
	  keys.put("wapd", "WAP_DeviceModel");
	  values.put("wapd", "'Unknown'");
	  keys.put("pda", "PDA");
	  values.put("pda", "0");
	  keys.put("wap", "WAP");
	  values.put("wap", "0");
	  keys.put("bhsh", "Height");
	  values.put("bhsh", "1050");
	  keys.put("bhih", "HeightAvail");
	  values.put("bhih", "758");
	  keys.put("bhsw", "Width");
	  values.put("bhsw", "1400");
	  keys.put("bhiw", "WidthAvail");
	  values.put("bhiw", "1129");
	  keys.put("bhcd", "ColorDepth");
	  values.put("bhcd", "16");
	  keys.put("bhax", "ActiveXEnabled");
	  values.put("bhax", "0");
	  keys.put("bhfv", "Plugin_Flash");
	  values.put("bhfv", "6");
	  keys.put("bhfx", "Plugin_FlashVerEx");
	  values.put("bhfx", "'6  r79'");
	  keys.put("bhdv", "Plugin_Director");
	  values.put("bhdv", "0");
	  keys.put("bhdx", "Plugin_DirectorVerEx");
	  values.put("bhdx", "''");
	  keys.put("bhip", "Plugin_iPIXViewer");
	  values.put("bhip", "1");
	  keys.put("bhsv", "Plugin_SVGViewer");
	  values.put("bhsv", "0");
	  keys.put("bhcr", "Plugin_CrystalReports");
	  values.put("bhcr", "0");
	  keys.put("bhcx", "Plugin_Citrix");
	  values.put("bhcx", "0");
	  keys.put("bhvp", "Plugin_Viewpoint");
	  values.put("bhvp", "0");
	  keys.put("bhaw", "Plugin_Authorware");
	  values.put("bhaw", "0");
	  keys.put("bhmg", "Plugin_Mapguide");
	  values.put("bhmg", "0");
	  keys.put("bhjp", "Plugin_JavaVer");
	  values.put("bhjp", "'1.5.0'");
	  keys.put("bhsp", "ConnectionSpeed");
	  values.put("bhsp", "997121");
	  keys.put("bhmp", "Plugin_MediaPlayer");
	  values.put("bhmp", "1");
	  keys.put("bhmx", "Plugin_MediaPlayerVerEx");
	  values.put("bhmx", "''");
	  keys.put("bhqx", "Plugin_QuickTimeVerEx");
	  values.put("bhqx", "'6.5.1'");
	  keys.put("bhrl", "Plugin_RealPlayer");
	  values.put("bhrl", "-1");
	  keys.put("bhab", "Plugin_Acrobat");
	  values.put("bhab", "1");
	  keys.put("bhav", "Plugin_AcrobatVerEx");
	  values.put("bhav", "'6.00'");
	  keys.put("bhqt", "Plugin_QuickTime");
	  values.put("bhqt", "1");
	  keys.put("bhct", "ConnectionType");
	  values.put("bhct", "'lan'");
	  keys.put("bhxm", "MSXML");
	  values.put("bhxm", "4");
	  keys.put("bhtx", "TextSizeAdj");
	  values.put("bhtx", "'0'");
	  keys.put("bhjr", "JavaScriptBuild");
	  values.put("bhjr", "''");
	  keys.put("bhtz", "TimeZoneDiff");
	  values.put("bhtz", "-3");
	  keys.put("bhbd", "BrowserBuild");
	  values.put("bhbd", "''");
	  keys.put("bhfs", "FontSmoothing");
	  values.put("bhfs", "0");
	  keys.put("bhls", "LangSystem");
	  values.put("bhls", "''");
	  keys.put("bhlu", "LangUser");
	  values.put("bhlu", "'en-us'");
	  keys.put("bhdm", "BrowserDateTimeMs");
	  values.put("bhdm", "1104476174000");
	  keys.put("bhjm", "JavaVersion");
	  values.put("bhjm", "'1.4.0_02'");
	  keys.put("bhjv", "JavaVendor");
	  values.put("bhjv", "'Sun Micro.'");
	  keys.put("bhmj", "MSJVMBuild");
	  values.put("bhmj", "'5,0,3810,0'");
	  keys.put("bhnm", "NetMeetingBuild");
	  values.put("bhnm", "''");
	  keys.put("bhrx", "Plugin_RealPlayerBuild");
	  values.put("bhrx", "''");
	  keys.put("bhrf", "Referrer");
	  values.put("bhrf", "'http://foo.com'");
	  keys.put("bhse", "ServicePack");
	  values.put("bhse", "';SP1;Q818529;Q822925;Q837009;Q832894;Q831167;Q823353;Q867801;'");
	  keys.put("bhfw", "Firewall");
	  values.put("bhfw", "0");
	  keys.put("bhop", "OpenPorts");
	  values.put("bhop", "'80,443'");
	  keys.put("bhim", "ImagesEnabled");
	  values.put("bhim", "1");
	  keys.put("bhsl", "SSLEnabled");
	  values.put("bhsl", "1");
	  keys.put("sslk", "SSLKeySize");
	  values.put("sslk", "-1");
	  keys.put("bhpc", "Plugin_Custom");
	  values.put("bhpc", "2");
	  keys.put("bhci", "NETCLRInstalled");
	  values.put("bhci", "1");
	  keys.put("bhcv", "NETCLRVersion");
	  values.put("bhcv", "'1.1.4322'");
	  keys.put("bhps", "ProxyString");
	  values.put("bhps", "''");
	  keys.put("bhgk", "Gecko");
	  values.put("bhgk", "1");
	  keys.put("bhgb", "GeckoBuildDate");
	  values.put("bhgb", "'20041217'");
	  keys.put("bhcy", "Country");
	  values.put("bhcy", "'US'");
	  keys.put("bhcn", "CountryName");
	  values.put("bhcn", "'United States'");
	  keys.put("bhiv", "WinInstallerMinVer");
	  values.put("bhiv", "2");
	  keys.put("bhpb", "PopupsBlocked");
	  values.put("bhpb", "0");
	  keys.put("bhfi", "FontsInstalled");
	  values.put("bhfi", "'Arial,Courier'");
	  keys.put("bhon", "OSName");
	  values.put("bhon", "'Mac OS X'");
	  keys.put("bhov", "OSVersion");
	  values.put("bhov", "'10.3.9'");
	  keys.put("bhoa", "OSArch");
	  values.put("bhoa", "'ppc'");
	  keys.put("bhwb", "ContainerBrowser");
	  values.put("bhwb", "'Netscape'");
	  keys.put("bhwv", "ContainerVersion");
	  values.put("bhwv", "8.0");
	  keys.put("bhwf", "ContainerFullversion");
	  values.put("bhwf", "'8.0a2'");
	  keys.put("bhsx", "DisplayXDPIActual");
	  values.put("bhsx", "72");
	  keys.put("bhsy", "DisplayYDPIActual");
	  values.put("bhsy", "72");
	  keys.put("bhlx", "DisplayXDPILogical");
	  values.put("bhlx", "72");
	  keys.put("bhly", "DisplayYDPILogical");
	  values.put("bhly", "72");
	  keys.put("bhxh", "XMLHttpRequest");
	  values.put("bhxh", "1");
	  keys.put("bhbb", "Broadband");
	  values.put("bhbb", "1");
	  keys.put("bhud", "UserData1");
	  values.put("bhud", "'UserData1'");
	  keys.put("bhu2", "UserData2");
	  values.put("bhu2", "'UserData2'");
	  keys.put("bhu3", "UserData3");
	  values.put("bhu3", "'UserData3'");
	  keys.put("bhu4", "UserData4");
	  values.put("bhu4", "'UserData4'");
	  keys.put("bhu5", "UserData5");
	  values.put("bhu5", "'UserData5'");
	  keys.put("u", "UserID");
	  values.put("u", "'joerandom'");
	  keys.put("s", "SessionID");
	  values.put("s", "'ABC123'");
	  keys.put("bhfm", "Plugin_Flip4Mac");
	  values.put("bhfm", "'2.1'");
	  keys.put("bhsi", "Plugin_Silverlight");
	  values.put("bhsi", "1");
	  keys.put("bhsg", "Plugin_SilverlightVerEx");
	  values.put("bhsg", "'2.1'");
	  keys.put("bhfb", "Plugin_FlashBlocked");
	  values.put("bhfb", "1");
	  keys.put("bhob", "OSBitSize");
	  values.put("bhob", "64");
	  keys.put("bhbi", "BrowserBitSize");
	  values.put("bhbi", "64");
	  keys.put("acct", "AccountID");
	  values.put("acct", "'sampleacct'");
	  keys.put("sid", "SiteID");
	  values.put("sid", "'sidx'");
	  keys.put("bhwk", "WebKit");
	  values.put("bhwk", "1");
	  keys.put("bhwe", "WebKitVersion");
	  values.put("bhwe", "'532.9'");
	  keys.put("bhdy", "DeviceType");
	  values.put("bhdy", "'Tablet'");
	  keys.put("bhlt", "ConnectionLatency");
	  values.put("bhlt", "121");
	  keys.put("bhdt", "BrowserDateTime");
	  values.put("bhdt", "'Thursday, December 30, 2004 22:42:33'");
	  keys.put("vml", "Minorverlet");
	  values.put("vml", "'a'");
	  keys.put("fram", "Frames");
	  values.put("fram", "1");
	  keys.put("tab", "TablesSupported");
	  values.put("tab", "1");
	  keys.put("cook", "Cookies");
	  values.put("cook", "1");
	  keys.put("bgs", "BackgroundSounds");
	  values.put("bgs", "0");
	  keys.put("vbs", "VBScript");
	  values.put("vbs", "0");
	  keys.put("bhvb", "VBScriptEnabled");
	  values.put("bhvb", "0");
	  keys.put("bhvr", "VBScriptBuild");
	  values.put("bhvr", "''");
	  keys.put("ja", "JavaApplets");
	  values.put("ja", "1");
	  keys.put("js", "JavaScript");
	  values.put("js", "1");
	  keys.put("ax", "ActiveXControls");
	  values.put("ax", "0");
	  keys.put("bhbta", "Beta");
	  values.put("bhbta", "0");
	  keys.put("w16", "Win16");
	  values.put("w16", "0");
	  keys.put("craw", "Crawler");
	  values.put("craw", "0");
	  keys.put("cdf", "CDF");
	  values.put("cdf", "0");
	  keys.put("ssl", "SSLSupported");
	  values.put("ssl", "1");
	  keys.put("auth", "AuthenticodeUpdate");
	  values.put("auth", "0");
	  keys.put("ss", "StyleSheets");
	  values.put("ss", "1");
	  keys.put("msn", "MSN");
	  values.put("msn", "0");
	  keys.put("gold", "Gold");
	  values.put("gold", "0");
	  keys.put("bhdh", "DHTML");
	  values.put("bhdh", "1");
	  keys.put("fupl", "FileUpload");
	  values.put("fupl", "'Yes'");
	  keys.put("mou", "MouseOver");
	  values.put("mou", "1");
	  keys.put("png", "PNG");
	  values.put("png", "1");
	  keys.put("fcl", "FontColor");
	  values.put("fcl", "1");
	  keys.put("fs", "FontSize");
	  values.put("fs", "1");
	  keys.put("tbgc", "TableBGColor");
	  values.put("tbgc", "1");
	  keys.put("tbgi", "TableBGImage");
	  values.put("tbgi", "1");
	  keys.put("em", "EmailCrawler");
	  values.put("em", "0");
	  keys.put("xml", "XMLSupported");
	  values.put("xml", "1");
	  keys.put("wapg", "WAP_Gateway");
	  values.put("wapg", "''");
	  keys.put("waps", "WAP_SubscriberID");
	  values.put("waps", "''");
	  keys.put("wapz", "WAP_MaxDeckSize");
	  values.put("wapz", "0");
	  keys.put("hdml", "HDML");
	  values.put("hdml", "0");
	  keys.put("cha", "CharHeightAvail");
	  values.put("cha", "0");
	  keys.put("cwa", "CharWidthAvail");
	  values.put("cwa", "0");
	  keys.put("bhif", "IFrames");
	  values.put("bhif", "1");
	  keys.put("bhhs", "HighSecurity");
	  values.put("bhhs", "0");
	  keys.put("udi1", "ExtraInt1");
	  values.put("udi1", "9991");
	  keys.put("udi2", "ExtraInt2");
	  values.put("udi2", "9992");
	  keys.put("udi3", "ExtraInt3");
	  values.put("udi3", "9993");
	  keys.put("bhmd", "MobileDevice");
	  values.put("bhmd", "1");
	  keys.put("bhdn", "DeviceName");
	  values.put("bhdn", "'iPad'");
	  keys.put("bhus", "UploadConnectionSpeed");
	  values.put("bhus", "177777778");
	  keys.put("bhul", "UploadConnectionLatency");
	  values.put("bhul", "4");
	  keys.put("bhcs", "CORSSupport");
	  values.put("bhcs", "2");
	  keys.put("bhic", "IECompatibilityMode");
	  values.put("bhic", "1");
	  keys.put("bhwu", "WindowsUI");
	  values.put("bhwu", "1");
	  // Runs after the last put, so BaseStats receives both maps fully populated and before the
	  // insert text is produced.
	  BaseStats.registerColumns(keys,values);
	  // Produce sql.
	  StringBuffer columnList = new StringBuffer();
	  StringBuffer valueList = new StringBuffer();
	  // The loop walks one key set and looks up both the column and the literal by that same key,
	  // so the column list and the value list stay aligned whatever order the HashMap yields.
	  Iterator iter = keys.keySet().iterator();	  
	  while (iter.hasNext())
	  {
	    String key = (String) iter.next();	    
	    String column = (String) keys.get(key);	    	    
	    // Literals are appended verbatim with no quoting or escaping added here, which is why the
	    // values map already carries the single quotes.
	    Object value = values.get(key);	    
	    columnList.append(column);
	    valueList.append(value);	    
	    // A separator is appended only when another key follows, so neither list ends with a
	    // trailing comma. With just "vm" and "vmn" the lists would read "Majorver, Minorver" and
	    // "9, 9".
	    if (iter.hasNext())
	    {
	      columnList.append(", ");
	      valueList.append(", ");	            
	    }      
	  }
	  // Produces a single statement of the form insert into bhawkstats (columns) values
	  // (literals), covering every registered column in one row.
	  INSERT_SQL = "insert into " +
      TABLE + " (" + columnList + ") values (" + valueList + ")";

	  
  }
 
}
