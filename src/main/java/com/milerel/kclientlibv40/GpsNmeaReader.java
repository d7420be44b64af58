/*
 * Accumulates NMEA text from Android's GPS status callback and cuts out one complete block,
 * running from one $GPRMC sentence to the next. It parses that block's RMC and GGA sentences into
 * string fields for position, speed, course, date, time, altitude and satellite count.
 * onNmeaReceived writes these fields and waitForFix reads them, both while holding the object's
 * monitor. waitForFix calls clear first and then polls until a parsed block has set hasFix, or
 * until an optional GpsListener fallback reports a position. Coordinates are converted to decimal
 * degrees and scaled by CDadosCarregados.coordinateFactor.
 */
package com.milerel.kclientlibv40;

import android.location.GpsStatus;

public class GpsNmeaReader implements GpsStatus.NmeaListener {
    /**
     * Raw NMEA text received since the last parsed block; emptied when a block is cut out.
     */
    String nmeaBuffer = "";
    String latitude = "";
    String longitude = "";
    String altitude = "";
    String speedKmh = "";
    String course = "";
    String date = "";
    String time = "";
    String satellites = "";
    String rmcSentence = "";
    String ggaSentence = "";
    String rawSentences = "";
    String fixInfo = "";
    /**
     * Set only when the last parsed block held an RMC sentence that passed its checksum, had
     * status "A" and had both coordinates converted.
     */
    boolean hasFix = false;

    public GpsNmeaReader() {
	this.nmeaBuffer = "";
	this.latitude = "";
	this.longitude = "";
	this.altitude = "";
	this.speedKmh = "";
	this.course = "";
	this.date = "";
	this.time = "";
	this.satellites = "";
	this.rmcSentence = "";
	this.ggaSentence = "";
	this.rawSentences = "";
	this.fixInfo = "";
	this.hasFix = false;
    }

    /**
     * Runs under the same monitor as onNmeaReceived, so a reset cannot interleave with a parse.
     */
    public void clear() {
	synchronized (this) {
	    this.nmeaBuffer = "";
	    this.latitude = "";
	    this.longitude = "";
	    this.altitude = "";
	    this.speedKmh = "";
	    this.course = "";
	    this.date = "";
	    this.time = "";
	    this.satellites = "";
	    this.rmcSentence = "";
	    this.ggaSentence = "";
	    this.rawSentences = "";
	    this.fixInfo = "";
	    this.hasFix = false;
	}
    }

    @Override
    public void onNmeaReceived(long timestamp, String nmea) {
	synchronized (this) {
	    this.nmeaBuffer += nmea;
	    // Once a second $GPRMC arrives, the block between the two is complete
	    if (CUtil.countOccurrences(this.nmeaBuffer, "$GPRMC") > 1) {
		// The whole buffer is taken and emptied, including the second $GPRMC and anything after
		// it, so the next block is parsed only after two more $GPRMC sentences arrive.
		String tCmplBuffer = this.nmeaBuffer;
		this.nmeaBuffer = "";
		int idx = tCmplBuffer.indexOf("$GPRMC");
		if (idx < 0) {
		    return;
		}
		String tBlock = CUtil.mid(tCmplBuffer, idx);
		// Starting the search at 6, the length of "$GPRMC", skips the sentence at the block's
		// start and finds the one that closes it.
		int nextIdx = tBlock.indexOf("$GPRMC", 6);
		if (nextIdx < 0) {
		    return;
		}
		parseSentences(CUtil.left(tBlock, nextIdx));
	    }
	}
    }

    private void parseSentences(String tBlock) {
	// Reset for each block, so a block without a usable RMC sentence does not keep reporting an
	// earlier fix.
	this.hasFix = false;
	this.rawSentences = tBlock;
	int rmcIdx = this.rawSentences.indexOf("$GPRMC");
	if (rmcIdx < 0) {
	    return;
	}
	this.rmcSentence = CUtil.mid(this.rawSentences, rmcIdx);
	// A sentence without a trailing carriage return is treated as cut off and emptied, which skips
	// the RMC parsing below.
	int rmcEnd = this.rmcSentence.indexOf('\r');
	if (rmcEnd >= 0) {
	    this.rmcSentence = CUtil.left(this.rmcSentence, rmcEnd);
	} else {
	    this.rmcSentence = "";
	}
	int ggaIdx = this.rawSentences.indexOf("$GPGGA");
	if (ggaIdx >= 0) {
	    this.ggaSentence = CUtil.mid(this.rawSentences, ggaIdx);
	    int ggaEnd = this.ggaSentence.indexOf('\r');
	    if (ggaEnd >= 0) {
		this.ggaSentence = CUtil.left(this.ggaSentence, ggaEnd);
	    } else {
		this.ggaSentence = "";
	    }
	} else {
	    this.ggaSentence = "";
	}
	String tLon = "";
	// Field 0 is the sentence tag, so field 2 is the RMC status; only "A" (active) with a matching
	// checksum is used.
	if (!this.rmcSentence.equals("") && isChecksumValid(this.rmcSentence) && CUtil.getField(this.rmcSentence, 2, ",").toUpperCase().equals("A")) {
	    String tLonField = CUtil.getField(this.rmcSentence, 5, ",");
	    if (!tLonField.equals("")) {
		String tCoord = convertCoordinate(tLonField);
		if (CUtil.getField(this.rmcSentence, 6, ",").toUpperCase().endsWith("W")) {
		    tCoord = "-" + tCoord;
		}
		tLon = tCoord;
	    }
	    String tLat = CUtil.getField(this.rmcSentence, 3, ",");
	    if (!tLat.equals("")) {
		String tCoord = convertCoordinate(tLat);
		if (CUtil.getField(this.rmcSentence, 4, ",").toUpperCase().equals("S")) {
		    tCoord = "-" + tCoord;
		}
		tLat = tCoord;
	    }
	    // If either coordinate fails to convert, the previous position, speed, course, date and
	    // time are kept and hasFix stays false.
	    if (!tLon.equals("") && !tLat.equals("")) {
		this.latitude = tLat;
		this.longitude = tLon;
		// Speed over ground comes in knots
		String tKnots = CUtil.getField(this.rmcSentence, 7, ",");
		// For example, 10 knots gives 18.52 before formatting.
		this.speedKmh = CUtil.DoubleToString(CUtil.StringToDouble(tKnots) * 1.852d, 12, 0);
		this.course = CUtil.getField(this.rmcSentence, 8, ",");
		// ddmmyy becomes 20yymmdd
		String tDate = CUtil.getField(this.rmcSentence, 9, ",");
		this.date = "20" + CUtil.right(tDate, 2) + CUtil.mid(tDate, 2, 2) + CUtil.left(tDate, 2);
		this.time = CUtil.getField(this.rmcSentence, 1, ",");
		// Drops fractional seconds, so "123519.00" becomes "123519".
		this.time = CUtil.left(this.time, 6);
		this.fixInfo = "";
		this.hasFix = true;
	    }
	}
	// GGA data is read for every block, with or without an RMC fix; field 7 is the number of
	// satellites in use and field 9 the antenna altitude.
	this.altitude = "";
	this.satellites = "";
	if (!this.ggaSentence.equals("") && isChecksumValid(this.ggaSentence)) {
	    this.satellites = CUtil.getField(this.ggaSentence, 7, ",");
	    this.altitude = CUtil.getField(this.ggaSentence, 9, ",");
	}
    }

    /**
     * Clears earlier state, then polls every 200 ms until timeoutMs has passed. It returns 1 with
     * a fix, filling latOut to rawOut. It returns 2 when fallback.poll returns non-zero, leaving
     * latOut to courseOut and accuracyOut to poll and clearing dateOut to rawOut. On timeout it
     * returns 0 and fills only satellitesOut to rawOut.
     */
    public int waitForFix(int timeoutMs, StringHolder latOut, StringHolder lonOut, StringHolder altOut, StringHolder speedOut, StringHolder courseOut, StringHolder dateOut, StringHolder utcTimeOut, StringHolder satellitesOut, StringHolder rmcOut, StringHolder ggaOut, StringHolder rawOut, StringHolder accuracyOut, GpsListener fallback) {
	// Clearing first means only blocks parsed during this call can produce a result.
	clear();
	if (fallback != null) {
	    fallback.start();
	}
	long tStartTick = CUtil.getTickCount();
	for (long tNowTick = CUtil.getTickCount(); tNowTick - tStartTick < timeoutMs; tNowTick = CUtil.getTickCount()) {
	    synchronized (this) {
		// hasFix alone is not enough: onNmeaReceived empties the buffer before parsing, so a fix
		// is reported only once more NMEA text has arrived after the block.
		if (!this.nmeaBuffer.equals("") && this.hasFix) {
		    latOut.value = this.latitude;
		    lonOut.value = this.longitude;
		    altOut.value = this.altitude;
		    speedOut.value = this.speedKmh;
		    courseOut.value = this.course;
		    dateOut.value = this.date;
		    utcTimeOut.value = this.time;
		    satellitesOut.value = this.satellites;
		    rmcOut.value = this.rmcSentence;
		    ggaOut.value = this.ggaSentence;
		    rawOut.value = this.rawSentences;
		    return 1;
		}
	    }
	    // The fallback is polled only after the NMEA check fails, so an NMEA fix wins when both
	    // are ready in the same round.
	    if (fallback != null && fallback.poll(latOut, lonOut, altOut, speedOut, courseOut, accuracyOut) != 0) {
		dateOut.value = "";
		utcTimeOut.value = "";
		satellitesOut.value = "";
		rmcOut.value = "";
		ggaOut.value = "";
		rawOut.value = "";
		return 2;
	    }
	    CUtil.sleep(200);
	}
	synchronized (this) {
	    satellitesOut.value = this.satellites;
	    rmcOut.value = this.rmcSentence;
	    ggaOut.value = this.ggaSentence;
	    rawOut.value = this.rawSentences;
	}
	return 0;
    }

    /**
     * XORs every character after the last '$' up to '*', then compares the two low hex digits with
     * the text after '*', both uppercased and left-padded with zeros. For example, "$A*41" has an
     * XOR of 0x41, so "41" matches, and an XOR of 0x5 is compared as "05". With no '*' the
     * expected text becomes "00", which matches only an XOR of zero.
     */
    private boolean isChecksumValid(String tSentence) {
	String checkSumStr = "";
	char xorSum = 0;
	boolean bInCheckSum = false;
	for (int i = 0; i < tSentence.length(); i++) {
	    char ch = tSentence.charAt(i);
	    if (bInCheckSum) {
		checkSumStr += String.valueOf(ch);
	    } else if (ch == '$') {
		xorSum = 0;
	    } else if (ch == '*') {
		bInCheckSum = true;
	    } else {
		xorSum = (char) (xorSum ^ ch);
	    }
	}
	return CUtil.right("00" + checkSumStr.toUpperCase(), 2).equals(CUtil.right("00" + CUtil.toHexString((int) xorSum).toUpperCase(), 2));
    }

    // NMEA coordinates are (d)ddmm.mmmm: degrees followed by decimal minutes
    private String convertCoordinate(String tVal) {
	// For example, "4807.038" gives idx 4, degrees "48" and minutes "07.038" / 60 = 0.1173, so the
	// result is 48.1173 times coordinateFactor. Without a '.', it returns "" and no position is
	// stored.
	int idx = tVal.indexOf('.');
	if (idx < 0) {
	    return "";
	}
	double degVal = CUtil.StringToDouble(CUtil.left(tVal, idx - 2));
	double minutesVal = CUtil.StringToDouble(CUtil.mid(tVal, idx - 2)) / 60.0d;
	return CUtil.DoubleToString((degVal * CDadosCarregados.coordinateFactor) + (minutesVal * CDadosCarregados.coordinateFactor), 12, 10);
    }

}
