package com.milerel.kclientlibv40;

import android.graphics.pdf.PdfDocument;
import java.io.FileOutputStream;

/**
 * Builds a printer command stream in buffer from a print script or a 1-bit BMP, then sends it to
 * the printer or writes it to a file.
 */
public class BitmapPrinter {
	// NEW FIELDS (P17)
	double pageWidth;
	double pageHeight;
	double baseY2;

	/**
	 * Appends a monochrome BMP to the output as run-length-encoded raster blocks; returns false,
	 * after logging, on any short read or header mismatch.
	 */
	boolean printBmp( String fn ) {
		BmpFileReader sess;
		int y, b, i, k, m, runCount, rowCount;
		byte compareByte;
		byte[] flushBuf = new byte[128];
		boolean draining, first, reversed;
		String esc;

		sess = new BmpFileReader(1000);
		if( !sess.open(fn) ) {
			logError(991,"Error opening temporary image file for printing!");
			return false;
		}

		ByteCell oneByte = new ByteCell((byte)0x00);
		StringHolder strA = new StringHolder("");
		StringHolder fis_4 = new StringHolder("");
		StringHolder file_off = new StringHolder("");
		StringHolder image_w = new StringHolder("");
		StringHolder image_h = new StringHolder("");

		if(sess.read(2, strA) != 2) {
			logError(992,"Invalid BMP file format!");
			sess.close();
			return false;
		}
		if(!strA.value.equals("BM")) {
			logError(993,"Invalid BMP file format!");
			sess.close();
			return false;
		}

		if(sess.read(8, strA) != 8) {
			logError(994,"Invalid BMP file format!");
			sess.close();
			return false;
		}

		// In BMP header order these four fields are the pixel-data offset, info-header size, width
		// and height, all little-endian.
		if(sess.read(4, fis_4)!=4)
		{
			logError(995,"Invalid BMP file format!");
			sess.close();
			return false;
		}

		if(sess.read(4, file_off)!=4)
		{
			logError(996,"Invalid BMP file format!");
			sess.close();
			return false;
		}

		if(sess.read(4, image_w)!=4)
		{
			logError(997,"Invalid BMP file format!");
			sess.close();
			return false;
		}

		if(sess.read(4, image_h)!=4)
		{
			logError(998,"Invalid BMP file format!");
			sess.close();
			return false;
		}

		if(sess.read(2, strA)!=2) {
			logError(999,"Invalid BMP file format!");
			sess.close();
			return false;
		}

		// Only 1 bit per pixel is accepted. Sixteen info-header bytes have been read at this
		// point, so the next skip is the header size minus 16. The skip after the flag byte lands
		// on the pixel data at the stored offset.
		if( sess.read(2, strA) != 2 || !strA.value.equals(String.valueOf((char)1) + String.valueOf((char)0)) ) {
			logError(1000,"Invalid BMP file format!");
			sess.close();
			return false;
		}

		// Skip data
		if(sess.read( (int)readLittleEndian(file_off.value,4)-16, strA ) != (int)readLittleEndian(file_off.value,4)-16) {
			logError(1001,"Invalid BMP file format!");
			sess.close();
			return false;
		}

		// flag
		if(sess.read(1, strA)!=1) {
			logError(1002,"Invalid BMP file format!");
			sess.close();
			return false;
		}

		// A first palette byte of zero marks inverted colours, so every pixel byte is transformed
		// and bit-inverted.
		reversed = (strA.value.charAt(0)==0x00);

		// Skip data
		if(sess.read((int)readLittleEndian(fis_4.value, 4)-14-(int)readLittleEndian(file_off.value,4)-1,strA) != (int)readLittleEndian(fis_4.value, 4)-14-(int)readLittleEndian(file_off.value,4)-1) {
			logError(1003,"Invalid BMP file format!");
			sess.close();
			return false;
		}

		y = (int)readLittleEndian(image_w.value,4); // width
		// Bytes per row rounded up; a width of 100 gives 13.
		b=Math.toIntExact(Math.round(Math.ceil(y/8.0))); // bytes per row
		k=Math.toIntExact(Math.round(Math.ceil(b/4.0)));
		rowCount=(int)readLittleEndian(image_h.value,4);

		// Run-length encode the rows: a repeated byte is sent as (256 - repeats) and the byte,
		// a literal sequence as (count - 1) and the bytes
		esc = String.valueOf((char) 27);
		// Each block covers at most 255 rows, and the run/literal state starts fresh inside it, so
		// no run crosses a block header.
		while( rowCount > 0 ) {
			appendText(esc + "v" + String.valueOf((char)(rowCount>255 ? 255 : rowCount)) + String.valueOf((char)b));
			draining = false;
			runCount = 0;
			i = 0;
			first = true;
			compareByte = 0;
			m = 0;
			while( true ) {
				for( int col = 0; col < b; col++ ) {
					if( !sess.readByte( oneByte ) ) {
						draining = true; break;
					}
					// Encoding runs continuously across the rows of one block, not per row.
					if( reversed ) oneByte.value = (byte)~CUtil.unsignedByte(oneByte.value);
					if( first ) {
						first = false;
						flushBuf[0] = oneByte.value;
						compareByte = oneByte.value;
						i = 1;
						runCount = 0;
						continue;
					}
					else if( oneByte.value != compareByte ) {
						if( runCount > 0 ) {
							appendText( String.valueOf((char) (256 - runCount)) );
							appendByte( compareByte );
							runCount = 0;
						}
						flushBuf[i++] = oneByte.value;
						// A literal is capped at 128 bytes, the size of flushBuf, and goes out
						// with the header 127.
						if( i >= 128 ) {
							appendText( String.valueOf((char)(i-1))); appendBytes(flushBuf, i); i = 0;
							first = true;
						}
						compareByte = oneByte.value;
						continue;
					}
					// The byte just repeated was the last literal byte, so it leaves the literal
					// and starts the run.
					if( i > 1 ) {
						i--; appendText(String.valueOf((char)(i-1))); appendBytes(flushBuf, i);
					}
					runCount++;
					// runCount counts repeats after the first byte, so AA AA AA gives runCount 2
					// and is sent as 0xFE AA.
					if( runCount < 128 ) {
						i = 0;
						continue;
					}
					appendText( String.valueOf((char) (256 - runCount)) );
					appendByte( oneByte.value );
					i = 0;
					runCount = 0;
					first = true;
				}
				// Running out of pixel data ends the block early; whatever is pending is still
				// flushed below.
				if( ++m >= 255 || draining ) break;
			}
			if( runCount > 0 ) {
				appendText( String.valueOf((char)(256-runCount)) );
				appendByte( compareByte );
			}
			if( i > 0 ) {
				appendText( String.valueOf((char)(i-1))); appendBytes(flushBuf, i);
			}
			if( draining ) break;
			rowCount -= m;
		}

		sess.close();

		return true;
	}

	/**
	 * Scales ow×oh by one factor so the result fits inside rw×rh; a zero limit leaves that side
	 * unconstrained. 200×100 into 100×100 gives 100×50, and 50×50 into 100×200 gives 100×100.
	 */
	public static void scaleToFit( double ow, double oh, double rw, double rh, DoubleHolder tw, DoubleHolder th ) {
		double dw, dh, sf;
		dw = (ow-rw)/ow; dh = (oh-rh)/oh;
		if( rw == 0.0 ) sf = dh;
		else {
			if( rh == 0.0 ) sf = dw;
			else if( dw < 0.0 ? !(dh < 0.0) || !(dw > dh) : !(dh < 0.0) && !(dw > dh) ) sf = dh;
			else sf = dw;
		}
		sf = 1.0-sf;
		tw.value = ow*sf; th.value = oh*sf;
	}

	/**
	 * Every call resets all state, because each extra copy comes from a recursive call that parses
	 * the file again.
	 */
	boolean processPrintFile( String f, String pathToSave ) {
		boolean gc;
		BmpFileReader sess;
		StringHolder token;
		IntRef parCount;
		String pW;
		String[] params;

		params = new String[60];
		sess = new BmpFileReader( 0x01F4 );
		sess.encoded = (testMode);
		if (sess.encoded) sess.key = "xpto";
		pageNumber = 1;
		currentY = 0.0;
		accepting = true;
		autoHeight = false;
		capturing = false;
		inPlaceholder = false;
		inBlock = false;
		sourceName = "";
		baseY = 0.0;
		autoPage = false;
		tempFileCounter = 0;
		lastHeight = 0.0;
		passMode = -1;
		measurePass = -1;
		rowCount = 0;
		dateFormat = "YYYY-MM-DD";
		timeFormat = "HH:MM";
		decimalSeparator = ".";
		thousandsSeparator = "";
		bufferLength = 0;
		fontName = "A";
		fontSize = 1.0;
		lineHeight = 15/4.0;
		bold = false;
		underline = false;
		italic = false;

		token = new StringHolder("");
		parCount = new IntRef(0);

		if (!sess.open(f)) {
			logError(938, CDadosCarregados.formatErrorText(0,f, 1, ""));
			sess.close(); return false;
		}
		session = sess;

		// ESC @, the ESC/POS reset, is always the first thing in each copy's buffer.
		appendText(String.valueOf((char)0x1b) + "@");

		if( !processOp(token, params, parCount) ) {
			logError(939, CDadosCarregados.getErrorText(4));
			sess.close();
			return false;
		}

		if( token.value.equalsIgnoreCase("NI") ) {
			if( parCount.value != 1 ) {
				logError(940, CDadosCarregados.formatErrorText(5,"NI",-1,""));
				sess.close();
				return false;
			}
			// NI is read only while copies is negative. Later calls keep the decremented count, so
			// NI 3 prints three times.
			if( copies < 0 )
				copies = CUtil.StringToInt(params[0]);
			if( !processOp(token, params, parCount) ) {
				logError(941, CDadosCarregados.getErrorText(4));
				sess.close();
				return false;
			}
		}

		// NI, PR and PP are optional but only recognised in that order; each one consumes the next
		// operation.
		dotsPerUnit = 8;
		if( token.value.equalsIgnoreCase("PR") ) {
			if( parCount.value != 1 ) {
				logError(942, CDadosCarregados.formatErrorText(5,"PR",-1,""));
				sess.close();
				return false;
			}

			dotsPerUnit = CUtil.StringToInt(params[0]);
			if( !processOp(token, params, parCount) ) {
				logError(943, CDadosCarregados.getErrorText(4));
				sess.close();
				return false;
			}
		}

		restoreLines();

		cursorX = 0.0;
		cursorY = 0.0;

		if( token.value.equalsIgnoreCase("PP") ) {
			if( parCount.value != 6 ) {
				logError(944, CDadosCarregados.formatErrorText(5,"PP",-1,""));
				sess.close();
				return false;
			}

			if( !params[1].equals("0") ) pW = params[1];
			pageWidth = CUtil.StringToDouble(params[0]);
			pageHeight = CUtil.StringToDouble(params[1]);
			marginLeft = CUtil.StringToDouble(params[2]);
			marginTop = CUtil.StringToDouble(params[3]);
			marginRight = CUtil.StringToDouble(params[4]);
			marginBottom = CUtil.StringToDouble(params[5]);
			baseY2 = pageHeight;

			if( !processOp(token, params, parCount) ) {
				logError(945, CDadosCarregados.getErrorText(4));
				sess.close();
				return false;
			}
		}

		// Both branches differ only in the logged code, which shows whether accepting was set when
		// parsing failed.
		while( !token.value.equalsIgnoreCase("EF") ) {
			if( accepting ) {
				gc = processOp(token, params, parCount);
				if( !gc ) {
					logError(947, CDadosCarregados.getErrorText(10));
					sess.close();
					return false;
				}
			}
			else
			{
				gc = processOp(token, params, parCount);
				if( !gc ) {
					logError(946, CDadosCarregados.getErrorText(10));
					sess.close();
					return false;
				}
			}
		}

		appendText("\n");

		sess.close();

		// A dry run only parses: nothing is sent or written and no further copies are made.
		if( dryRun ) return true;

		// Output data
		if( pathToSave.equals("") ) {
			gc = sendBuffer(512, CDadosCarregados.printerTimeout > 0 ? CDadosCarregados.printerTimeout : 10);
			if( !gc ) return false;
		}
		else {
			FileOutputStream os;

			try {
				os = new FileOutputStream(pathToSave);
			} catch (Exception e) {
				logError(953, "Unable to open output file!");
				sess.close();
				return false;
			}

			CUtil.prepareOutput(output);

			try {
				os.write(buffer, 0, bufferLength);
			} catch (Exception e) {
				logError(954, "Unable to write to output file!");
				try { os.close(); } catch (Exception e2) {}
				sess.close();
				return false;
			}
			try { os.close(); } catch (Exception e) {}
		}

		// Loop to print copies
		copies--;
		// Recursion depth equals the remaining copy count.
		if( copies > 0 ) return processPrintFile( f, pathToSave );

		return true;
	}
}
