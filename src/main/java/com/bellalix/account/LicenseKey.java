/*
 * Checks a license key against a user and organization name and exposes what the key grants. Both
 * constructors end in validateKey, which splits the key by position, checks a 16-bit CRC over key
 * and names, decodes the payload using the names' letters, and parses type, product, serial,
 * expiry, platform, release and edition from it. Any failure becomes a LicenseException, so a
 * constructed object always holds parsed fields.
 */
package com.bellalix.account;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;

public class LicenseKey {
	private final int keyFieldLength = 15, keyFieldCount = 10, digestLength = 5;
	private String edition, releaseCode, platform, productCode, licenseType, extraCode;
	/**
	 * keyData is the encoded payload, checksumSource is the key minus its checksum digits, and
	 * expectedCrc holds those four hex digits; splitKeyFields sets all three.
	 */
	private String keyData, checksumSource, expectedCrc;
	private int seatCount, serialNumber;
	private short releaseNumber, computedCrc;
	private Calendar expiry;

	public final boolean isLiteOrTrial() {
		return (this.licenseType.equals("L") || this.licenseType.equals("T"));
	}

	public final boolean isDemoOrTrial() {
		return (this.licenseType.equals("D") || this.licenseType.equals("T"));
	}
	
	public final boolean isCrcValid() {
		// Masking turns a negative short such as -32768 back into 32768 so it can match the hex
		// text "8000"; non-hex text makes parseInt throw, reported by the constructors as Error
		// 1270.
		final int calculatedCrc = this.computedCrc & 0xffff;
		final int expectedCrcValue = Integer.parseInt(this.expectedCrc, 16);

		return (expectedCrcValue == calculatedCrc);
	}
	

	/**
	 * The leading "Z" makes indices one-based, so decoded characters 1, 2-4, 5-7, 8-9, 10-11,
	 * 12-13, 14, 15-16 and 17 give type, product, serial, month, day, year, platform, release and
	 * edition; shorter input or non-digits in numeric fields throw.
	 */
	private final void parseKey(final String key) {
		final String padKey = "Z" + key;

		this.licenseType = padKey.substring(1, 2);
		this.productCode = padKey.substring(2, 5);
		this.serialNumber = Integer.parseInt(padKey.substring(5, 8));

		final int expireMonth = Integer.parseInt(padKey.substring(8, 10));
		final int expireDay = Integer.parseInt(padKey.substring(10, 12));
		int expireYear = Integer.parseInt(padKey.substring(12, 14));

		// two-digit year: below 90 means 20xx, otherwise 19xx
		if (expireYear < 90) {
			expireYear += 2000;
		} else {
			expireYear += 1900;
		}

		this.expiry = Calendar.getInstance();
		// Calendar months are zero-based, hence the minus one, and 23:59:59 keeps the key valid
		// through its whole expiry day.
		this.expiry.set(expireYear, expireMonth - 1, expireDay, 23, 59, 59);
		this.platform = padKey.substring(14, 15);
		this.releaseCode = padKey.substring(15, 17);
		this.edition = padKey.substring(17, 18);
	}
	

	/**
	 * Keeps only A-Z and a-z and lower-cases them, so "A-1 b" becomes "ab" and a string without
	 * letters becomes empty.
	 */
	private final String normalizeLetters(final String str) {
		String letters;
		{	// keep only the ASCII letters
			final StringBuffer result = new StringBuffer();
			final char[] tmpA = str.toCharArray();

			for (int i = 0; i < str.length(); ++i) {
				if ((tmpA[i] >= 'A') && (tmpA[i] <= 'Z') || ((tmpA[i] >= 'a') && (tmpA[i] <= 'z'))) {
					result.append(tmpA[i]);
				}
			}

			letters = result.toString();
		}
		return letters.toLowerCase();
	}

	
	public final int daysUntilExpiry() {
		int    result;
		{
			final Calendar now = Calendar.getInstance();
			// Division truncates toward zero, so 36 hours left gives 1 and 12 hours past expiry
			// gives 0; the result turns negative only a full day after expiry.
			result = ((int)((expiry.getTime().getTime()-now.getTime().getTime())/(1000*60*60*24)));
		}
		return result;
	}
	
	public final boolean isSpecialEdition() {
		return ("J".equals(this.edition) || "X".equals(this.edition));
	}

	
	public final int productLevel() {
		if (this.productCode.equals("GUI")) {
			return 1;
		} else if (this.productCode.equals("SRV")) {
			return 2;
		} else if (this.productCode.equals("ENT")) {
			return 3;
		} else {
			return 0;
		}
	}

	
	/**
	 * Runs a table-driven 16-bit CRC over each character from initValue, stores the result in
	 * computedCrc for isCrcValid and returns it.
	 */
	private final short computeCrc(final int initValue, final String str) {
		// nibble lookup tables for a 16-bit CRC
		final int[] table1 = new int[16];
		final int[] table2 = new int[16];

		table1[ 0] = 0x0000;
		table1[ 1] = 0x1081;
		table1[ 2] = 0x2102;
		table1[ 3] = 0x3183;
		table1[ 4] = 0x4204;
		table1[ 5] = 0x5285;
		table1[ 6] = 0x6306;
		table1[ 7] = 0x7387;
		table1[ 8] = 0x8408;
		table1[ 9] = 0x9489;
		table1[10] = 0xa50a;
		table1[11] = 0xb58b;
		table1[12] = 0xc60c;
		table1[13] = 0xd68d;
		table1[14] = 0xe70e;
		table1[15] = 0xf78f;

		table2[ 0] = 0x0000;
		table2[ 1] = 0x1189;
		table2[ 2] = 0x2312;
		table2[ 3] = 0x329b;
		table2[ 4] = 0x4624;
		table2[ 5] = 0x57ad;
		table2[ 6] = 0x6536;
		table2[ 7] = 0x74bf;
		table2[ 8] = 0x8c48;
		table2[ 9] = 0x9dc1;
		table2[10] = 0xaf5a;
		table2[11] = 0xbed3;
		table2[12] = 0xca6c;
		table2[13] = 0xdbe5;
		table2[14] = 0xe97e;
		table2[15] = 0xf8f7;

		short crc = (short)initValue;
		final char[] inputArray = str.toCharArray();

		for (int idx = 0; idx < str.length(); idx++) {
			final int num = crc ^ inputArray[idx];

			final int val =	(table1[(num & 0xff) / 16] ^ table2[num & 0xf]);
			// crc is a signed short, so this division truncates toward zero; replacing it with a
			// shift would change results whenever crc is negative.
			final int tmp =	crc / 256;
			crc = ((short)(val ^ tmp));  // truncation to 16 bits is intended
		}
		this.computedCrc = (short)(crc & 0xffff);

		return this.computedCrc;
	}

	
	/**
	 * In 0-based key characters, 0-4, 9-13, 16-20 and 23 onward form the payload, 5-8 the hex
	 * checksum, 14-15 the release number and 21-22 the seat count; keys under 23 characters throw
	 * on substring.
	 */
	private final void splitKeyFields(final String key ) {
		final String junk;
		final String sTime1, sTime2, sTime3, sTime4;
		{
			final String padKey = 'Z' + key;
			final char[] chArr = padKey.toCharArray();
			
			sTime1 = padKey.substring(1, 6);
			junk = padKey.substring(10, 15);
			sTime2 = padKey.substring(17, 22);
			sTime3 = padKey.substring(24);
			sTime4 = padKey.substring(6, 10);
			
			final String ils = padKey.substring(15, 17);
			final String ssc = padKey.substring(22, 24);
			// For key "AAAAA1F2BCCCCC07DDDDD05EEE" the checksum source is
			// "AAAAACCCCC07DDDDD05EEE", keyData "AAAAACCCCCDDDDDEEE", expectedCrc "1F2B", release
			// 7 and seats 5.
			this.checksumSource = sTime1 + junk + ils + sTime2 + ssc + sTime3;
			this.keyData = sTime1 + junk + sTime2 + sTime3;
			this.expectedCrc = sTime4;
			this.seatCount = Integer.parseInt(ssc);

			try {
				this.releaseNumber = (short)Integer.parseInt(ils);
			} catch (final NumberFormatException e) {
				this.releaseNumber = 0;
			}
		}
	}


	/**
	 * Each hex pair is XORed with adj, then the current key letter is subtracted and 79 added; the
	 * cursor starts at keyStart and advances before use, wrapping to the first letter. Example:
	 * pair "5E" (94), adj 0, letter 'a' (97) gives 94 - 97 + 79 = 76, 'L'. A name with no letters
	 * makes the array lookup throw.
	 */
	private final String decodeWithKey(final String encoded, final String _key, final int keyStart, final int adj) {
		int idx;
		final StringBuffer result;
		{
			int startPos = keyStart;
			result = new StringBuffer();

			final String key = normalizeLetters(_key);
			final char[] keyArray = key.toCharArray();

			// each pair of hex digits yields one character, shifted by the cycling key
			for (idx = 1; idx <= encoded.length() / 2; ++idx) {
				++startPos;
				
				if (startPos > key.length()) {
					startPos = 1;
				}
				final short keyChar = ((short)keyArray[startPos - 1]);

				final char c1 = encoded.charAt((idx - 1) * 2);
				final char c2 = encoded.charAt((idx - 1) * 2 + 1);
				final String sTmp = ""+c1 + c2;
				final int iTmp = Integer.parseInt(sTmp, 16) ^ adj;
				final short c = (short)((short)iTmp - keyChar + 79);
				result.append((char)c);
			}
		}

		return result.toString();
	}


	/**
	 * Strips one pair of enclosing double quotes; an empty or null string, or one that is a lone
	 * quote mark, throws inside and is returned unchanged.
	 */
	private static final String unquote(final String str) {
		try {
			if((str.charAt(0) == '"') && (str.charAt(str.length() - 1) == '"')) {
				return str.substring(1, str.length() - 1);
			} else {
				return str;
			}
		} catch(final Exception e) {
			return str;
		}
	}

	
	/**
	 * The CRC over key and names is checked before decoding, so a key paired with other names
	 * fails as Error 1270; decoding then uses the key's own seat count and release number.
	 */
	private void validateKey(final double version, final Calendar buildDate, final String inKey, final String inUser, final String inOrg) throws LicenseException {
		splitKeyFields(inKey);  // process the user interface key to fill fields
		computeCrc(1234, this.checksumSource + inUser + inOrg);

		final String keys = "userKey: " + inKey + ", user:" + inUser + ", org: " + inOrg;
		if (!isCrcValid()) {
			throw new LicenseException("Error 1270: Invalid license key data: CRC check failed ("+keys+")");
		}
		parseKey(decodeWithKey(this.keyData, inUser + inOrg, this.seatCount, this.releaseNumber));

		final Calendar now = Calendar.getInstance();
		// Only demo and trial keys are refused once expired; other types are limited by the
		// build-date check below.
		if (this.expiry.before(now) && isDemoOrTrial()) {
			throw new LicenseException("Error 1271: Evaluation has expired. To purchase BrowserHawk4J Reports Web Service call Examplesoft at 1-800-555-0100 or 1-555-555-0199 or visit http://www.examplesoft.example/order.  Key details: "+keys);
		}
		final Calendar expCal = Calendar.getInstance();
		expCal.setTime(this.expiry.getTime());
		// A key stays valid for builds dated up to one year after its expiry moment; a later build
		// date raises Error 1282.
		expCal.add(Calendar.YEAR, 1);
		
		if (expCal.before(buildDate)) {
			throw new LicenseException("Error 1282: Invalid license key for this version of BrowserHawk4J Reports Web Service. Your current license is for a BrowserHawk4J Reports Web Service version prior to this release.  The likely cause is that your Support and Maintenance Plan has expired.  Or if not, you are likely running with an outdated license key.  "+"Key details: "+keys);
		}
		if (!isSpecialEdition()) {
			throw new LicenseException("Error 1272: Invalid license key for this product.  A license key for BrowserHawk4J Reports Web Service is required.  "+"Key details: "+keys);
		}
	}


	/**
	 * Keeps a LicenseException's message and wraps any other failure, such as a bad number or
	 * short key, as Error 1270 with the key details.
	 */
	public LicenseKey(final double version, final Calendar buildDate, final String inKey, final String inUser, final String inOrg) throws LicenseException {
			try {
				validateKey(version, buildDate, inKey, inUser, inOrg);
			} catch(final LicenseException le) {
				throw new LicenseException(le.getMessage());
			} catch(final Exception e) {	// convert other exceptions into LicenseException
				final String keys = "userKey: "+inKey+", user:"+inUser+", org: "+inOrg;
				throw new LicenseException("Error 1270: Invalid license key data ("+keys+"): "+e.getMessage());
			}
	}


	/**
	 * Reads user, organization and key as three successive ISO-8859-1 lines, each allowed one
	 * preceding blank line, closes the reader, unquotes and validates; read errors become Error
	 * 1260, others Error 1270.
	 */
	public LicenseKey(final String inLicFile, final double version, final Calendar buildDate) throws LicenseException {
		String filePath = null;
		try {
			String inUser, inOrg, inKey;
			BufferedReader in = null;
			final ResourceFinder rf = new ResourceFinder(inLicFile);
			try {
				if ( rf != null )
					filePath = rf.getDirectory() + File.separator + inLicFile;

				in = new BufferedReader(new InputStreamReader(rf.getInputStream(), "ISO-8859-1"));
				inUser = in.readLine();

				if ((inUser == null) || (inUser.length() == 0)) {
					// skip a blank line
					inUser = in.readLine();
				}

				inOrg = in.readLine();

				if ((inOrg == null) || (inOrg.length() == 0)) {
					// skip a blank line
					inOrg = in.readLine();
				}

				inKey = in.readLine();

				if ((inKey == null) || (inKey.length() == 0)) {
					// skip a blank line
					inKey = in.readLine();
				}

			} finally {
				if (in !=null) { try { in.close(); } catch(final IOException e) {} }
			}
			// A missing line leaves null, which unquote returns unchanged; a null key then fails
			// in splitKeyFields and surfaces as Error 1270.
			inUser = unquote(inUser);
			inOrg  = unquote(inOrg);
			inKey  = unquote(inKey);
			validateKey(version, buildDate, inKey, inUser, inOrg);
		} catch(final LicenseException le) {
			throw new LicenseException(le.getMessage());
		} catch(final IOException e) {
			throw new LicenseException("Error 1260: License file "+inLicFile+" could not be read: "+e.getMessage());
		}  catch(final Exception e) {	// convert other exceptions into LicenseException
			throw new LicenseException("Error 1270: License file "+filePath+" contains invalid license key data: "+e.getMessage());
		}
	}
}
