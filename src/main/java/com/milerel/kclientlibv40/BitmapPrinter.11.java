package com.milerel.kclientlibv40;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.Build;

import java.io.File;

public class BitmapPrinter {
	// NEW FIELDS (P11)
	double pageWidth;
	double pageHeight;
	double baseY2;
	double contentHeight;
	String outputName;
	int printerMode;
	
	/**
	 * Renders the command file onto a bitmap, a PDF page or the printer link, then repeats itself
	 * once per remaining copy unless singlePage is set. It returns false after logging and closing
	 * the session on any failure. A dry run only measures and leaves the content height in
	 * pageHeight.
	 */
	boolean renderDocument(String fileName, boolean dryRun, boolean singlePage, boolean headersPass, double scale, boolean lastCopy, String puzzledRef) {
        Bitmap bitmap;

		IntRef dpiX;
		IntRef dpiY;
		IntRef offsetX;
		IntRef offsetY;

		boolean reentrant = false;

		// A non-null formData sends output through the printer link instead of a local surface. An
		// object-level dry run always forces the local surface and clears lastCopy.
		if (formData != null) reentrant = true;
		if (this.dryRun) {
			reentrant = false; lastCopy = false;
		}

		this.aborted = false;
		this.itemCount = 0;
		this.lastHeight = 0;

		String[] arg = new String[60];
		
		StringHolder cmd = new StringHolder("");
		StringHolder err = new StringHolder("");
		
		IntRef args = new IntRef(0);
		
		BmpFileReader session = new BmpFileReader(500);

		session.encoded = this.testMode;
		if (session.encoded) session.key = "xpto";
		
		if (!session.open(fileName)) {
			logError(555,CDadosCarregados.formatErrorText(0,fileName,1,""));
			return false;
		}
		
		this.session = session;
		
		// The header commands are read one after another in a fixed order: optional NI (copies),
		// then optional PR (scale), then optional PP (page geometry). Placing them in any other
		// order makes the later ones fall through to the main loop.
		if (!applyCommand(cmd,arg,args,null,dryRun,headersPass,true)) {
			logError(556,CDadosCarregados.getErrorText(4));
			session.close();
			return false;
		}
		if (cmd.value.equalsIgnoreCase("NI")) {
			if (args.value != 1) {
				logError(557,CDadosCarregados.formatErrorText(5,"NI",-1,""));
				session.close();
				return false;
			}

			// The NI count is used only when the caller has left copies negative, so an explicit
			// copy count from the caller wins.
			if (this.copies < 0) this.copies = CUtil.StringToInt(arg[0]);
			
			if (!applyCommand(cmd,arg,args,null,dryRun,headersPass,true)) {
				logError(558,CDadosCarregados.getErrorText(4));
				session.close();
				return false;
			}
		}

        // A zero scale means 4.0 units per page unit here. For example, a 210 x 297 page with no
        // margins becomes an 840 x 1188 bitmap. PR overrides this, and on the printer link a zero
        // scale is instead taken from the printer's vertical DPI.
        if (scale != 0) this.scale = scale;
		else this.scale = 4.0;
		
		if (cmd.value.equalsIgnoreCase("PR")) {
			if (args.value != 1) {
				logError(599,CDadosCarregados.formatErrorText(5,"PR",-1,""));
				session.close();
				return false;
			}
			this.scale = CUtil.StringToDouble(arg[0]);
			if (!applyCommand(cmd, arg, args, null, dryRun, headersPass, true)) {
				logError(559,CDadosCarregados.getErrorText(4));
				session.close();
				return false;
			}
		}
			
		cursorX = 0; cursorY = 0;
		
		if (cmd.value.equalsIgnoreCase("PP")) {
			if (args.value != 6) {
				logError(560,CDadosCarregados.formatErrorText(5,"PP",-1,""));
				session.close();
				return false;
			}

			pageWidth = CUtil.StringToDouble(arg[0]);
			pageHeight = CUtil.StringToDouble(arg[1]);
			marginLeft = CUtil.StringToDouble(arg[2]);
			marginTop = CUtil.StringToDouble(arg[3]);
			marginRight = CUtil.StringToDouble(arg[4]);
			marginBottom = CUtil.StringToDouble(arg[5]);

			// baseY2 keeps the height given by PP. When PP has a zero height, printZebraImages
			// sends "GAP 0,0".
			baseY2 = pageHeight;			
		} 
		else {
            pageWidth = 210.0;
            pageHeight = 297.0;
            
            marginLeft = 0; marginTop = 0;
            marginRight = 0; marginBottom = 0;
		}

		if (CDadosCarregados.printerType == -23) {
			if (!dryRun) {
				if (pageHeight > 0 && marginTop > 0) {
					pageHeight -= 1.0;
					marginTop -= 1.0;
				}
				if (pageWidth > 0 && marginLeft > 0) {
					pageWidth -= 1.0;
					marginLeft -= 1.0;
				}
			}
		}
		else if (CDadosCarregados.printerType == -27) {
			// Widths are snapped to 72 or 104, and the difference is split into the left margin.
			// For example, width 80 becomes 104 with marginLeft += 12, and width 58 becomes 72
			// with marginLeft += 7.
			if (pageWidth > 72) {
				if (pageWidth < 104) marginLeft += (104.0 - pageWidth) / 2.0;
				pageWidth = 104.0;
			}
			else {
				if (pageWidth < 72) marginLeft += (72.0 - pageWidth) / 2.0;
				pageWidth = 72.0;
			}
		}

		// With no page height under an object-level dry run, nothing is rendered and one page is
		// reported.
		if (pageHeight == 0 && this.dryRun) {
			this.pageNumber = 1;			
			session.close();
			return true;
		}
		
		// Without a page height, run a measuring pass first
		if (pageHeight == 0 && !dryRun) {
			// The measuring pass runs with the PDF document hidden, so it draws into a throwaway
			// bitmap and starts no PDF page. That pass writes the measured height into
			// this.pageHeight, which the rest of this call then uses.
			PdfDocument saved = null;
			if (Build.VERSION.SDK_INT >= 19) {
				saved = this.pdfDocument;
				this.pdfDocument = null;
			}			
			
			renderDocument(fileName,true,singlePage,headersPass,scale,false,"");
			
			if (Build.VERSION.SDK_INT >= 19) this.pdfDocument = saved;
			
			// The nested call replaced this.session with its own closed one, so this call's open
			// session must be restored before reading on.
			this.session = session;
			this.aborted = true;
			this.itemCount = 0;
		}

	    // When pageHeight is zero, contentHeight is the provisional surface height used for
	    // measuring. Its value is replaced by the measured content height after the loop.
	    contentHeight = 250.0;
	    this.pageNumber = 1;
	    lastHeight = 0;
	    currentY = 0;
		this.accepting = true;
		this.capturing = false;
		this.inPlaceholder = false;
		inBlock = false;
		this.autoHeight = false;
		this.sourceName = "";
		this.baseY = 0;
		this.autoPage = false;
		tempFileCounter = 0;
		passMode = -1;
		measurePass = -1;
		rowCount = 0;
		
		dateFormat = "YYYY-MM-DD";
		timeFormat = "HH:MM:SS";
		decimalSeparator = ".";
		thousandsSeparator = "";

		inverse = false;
		underline = false;
		italic = false;
		bold = false;
		fontName = "Courier New";
	    fontSize = 16.0;
	    charWidth = 16.0;
	    fontColor = Color.BLACK;

		cancelled = false;
		
		PageSurface surface = null;
		
		// Render to an own bitmap or PDF page
		if (!reentrant) {
			if (this.pdfDocument == null) {
				// The bitmap covers only the printable area, with the margins subtracted, and is
				// truncated to whole pixels.
				int surfaceWidth = (int) ((this.pageWidth - this.marginLeft - this.marginRight) * this.scale);
				
				double surfaceHeight;				
				if (this.pageHeight > 0) surfaceHeight = this.pageHeight;
				else surfaceHeight = contentHeight;				
				
				surfaceHeight = (surfaceHeight - this.marginTop - this.marginBottom) * this.scale;
				
				try {
					bitmap = Bitmap.createBitmap(surfaceWidth, (int) surfaceHeight,Bitmap.Config.ARGB_8888);
				}
				catch (Exception ex) {
					logError(561,CDadosCarregados.getErrorText(16));
					session.close();
					return false;
				}
	
				// The background is painted white only for real output. Measuring passes skip it.
				if (!dryRun && !this.dryRun) bitmap.eraseColor(Color.WHITE);
				
				Canvas canvas = new Canvas();
				canvas.setBitmap(bitmap);
				
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setDither(true);
				paint.setColor(Color.BLACK);
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				paint.setStrokeJoin(Paint.Join.BEVEL);
				paint.setStrokeCap(Paint.Cap.SQUARE);
				
				surface = new PageSurface();
				surface.bitmap = bitmap;
				surface.canvas = canvas;
				surface.paint = paint;
			}
			else {
				if (Build.VERSION.SDK_INT < 19) surface = null;
				else {					
					// A PDF page spans the full page size, unlike the bitmap. The canvas is
					// therefore translated by the margins below, so that drawing coordinates match
					// the bitmap case.
					pageInfo = new PdfDocument.PageInfo.Builder((int) (this.pageWidth * this.scale),(int) (this.pageHeight * this.scale),1).create();
	
					page = pdfDocument.startPage(pageInfo);
					
					Paint paint = new Paint();
					paint.setAntiAlias(true);
					paint.setDither(true);
					paint.setColor(Color.BLACK);
					paint.setStyle(Paint.Style.FILL_AND_STROKE);
					paint.setStrokeJoin(Paint.Join.BEVEL);
					paint.setStrokeCap(Paint.Cap.SQUARE);				
				
					surface = new PageSurface();
					surface.bitmap = null;
					surface.canvas = page.getCanvas();
					surface.paint = paint;
					
					surface.canvas.translate((float) (this.marginLeft * this.scale),(float) (this.marginTop * this.scale));
				}
			}
		}
		// Render through the printer link
		else {
			String ref = "";
			if (!dryRun) ref = puzzledRef;
			else ref = "K_DETERMINE_HEIGHT_K";
			
			if (formData.beginDocument(ref,err) != 0) {
				logError(727,err.value);
				session.close();
				return false;
			}
			
			dpiX = new IntRef(0); dpiY = new IntRef(0); offsetX = new IntRef(0); offsetY = new IntRef(0);
			
			if (formData.getPageMetrics(dpiX,dpiY,offsetX,offsetY,err) != 0) {
				logError(725,err.value);
				session.close();
				return false;
			}
			
			if (scale == 0) this.scale = CUtil.dpiToScale((double) dpiY.value);
			
			// The cursor starts at the margin in device units, minus the printer's own unprintable
			// offset.
			cursorX = this.marginLeft * this.scale - offsetX.value;
			cursorY = this.marginTop * this.scale - offsetY.value;
		}

		restoreLines();

		if (cmd.value.equalsIgnoreCase("PP") && !applyCommand(cmd,arg,args,surface,dryRun,headersPass,false)) {
			logError(564,CDadosCarregados.getErrorText(4));
			session.close();
			return false;			
		}
		
		// Commands are applied until EF has been read. Any failing command aborts the whole
		// document.
		while (!cmd.value.equalsIgnoreCase("EF")) {
			if (!accepting) {
				if (!applyCommand(cmd,arg,args,surface,dryRun,headersPass,false)) {
					logError(569,CDadosCarregados.getErrorText(10));
					session.close();
					return false;
				}
			}
			else {				
				if (!applyCommand(cmd,arg,args,surface,dryRun,headersPass,false)) {
					logError(571,CDadosCarregados.getErrorText(10));
					session.close();
					return false;
				}				
			}			
		}
		
		if (pageHeight == 0) {
			contentHeight = currentY + lastHeight + baseY;
		}
		
		if (reentrant) {
			if (formData.endDocument(err) != 0) {
				logError(726,err.value);
				session.close();
				return false;
			}
		}
		else {
			if (!flushPage(surface,dryRun,headersPass,false)) {
				session.close();
				return false;
			}
		}
		
		session.close();
		
		if (dryRun || this.dryRun) {
           // The measured height includes both margins, so a later pass can subtract them again
           // like a height given by PP.
           this.pageHeight = currentY + lastHeight + baseY + this.marginTop + this.marginBottom;
           return true;
		}

		// Single-page callers handle copies themselves, so copies is not decremented here.
		if (singlePage) return true;

		this.copies = this.copies - 1;
		
		if (this.copies > 0) {
			// Each further copy reopens and re-renders the file from the start.
			return(renderDocument(fileName,false,singlePage,headersPass,scale,lastCopy, puzzledRef));
		}
		
		return true;		
	}

	/**
	 * Renders the document to PCX images at scale 8.0, then sends each image as a download
	 * followed by a print command. Pages numbered 1 up to pageCount - 1 are sent, so a pageCount
	 * still at 1 sends nothing.
	 */
	boolean printZebraImages(String fileName) {
		int w;
		int i;
		long fileSize;
		String str;
	    java.io.FileInputStream file;
	    
	    File tempDir = new File(CUtil.formatDirPath(this.basePath,false) + "KPrinter_Temp");
	    tempDir.mkdirs();

	    this.baseName = CUtil.convertPath(CUtil.formatDirPath(this.basePath,false) + "KPrinter_Temp\\KPrinter_ZEBRA.PCX");
	    
	    this.pageCount = 1;
	    
		if (!renderDocument(fileName,false,true,true,8.0,false,"")) return(false);

		if (this.dryRun) return(true);
		
		// Print single images
	    
		for (i = 1; i < this.pageCount; i++) {

		    this.bufferLength = 0;
		    
		    str = CUtil.convertPath(CUtil.formatDirPath(this.basePath,false) + "KPrinter_Temp\\KPrinter_ZEBRA_" + CUtil.padNumber(i,3) + ".PCX");
		    
		    fileSize = CUtil.getFileSize(str);
		    
		    // The DOWNLOAD line declares the file size, so the bytes appended next must be exactly
		    // the whole file.
		    appendText("DOWNLOAD F,\"KalipsoT.PCX\"," + CUtil.LongToString(fileSize) + ",");
		    buffer[bufferLength] = 0;
		    
		    try  {
		    	file = new java.io.FileInputStream(str);
		    }
		    catch (Exception ex) {
		        logError(259,"Error opening image file for printing!\r\n" + ex.getMessage());
		        return(false);        	
		    }
		    
		    // Append the PCX image to the buffer
		    while (true) {
		    	// Room for a full 8192-byte read is made before every read, because read writes
		    	// straight into buffer at bufferLength.
		    	ensureCapacity(8192);
		    	
		        try {
		        	w = file.read(buffer,this.bufferLength,8192);
		        }
		        catch (Exception ex) {
		            logError(260,"Error reading image file for printing!");
		            try {
		            	file.close();
		            }
		            catch (Exception ex1) {}
		            return(false);
		        }

		        if (w <= 0) break;

		        this.bufferLength += w;	            
		    }
		    
		    try {
		    	file.close();
		    }
		    catch (Exception ex) {}
	            	    
		    appendText("SIZE " + CUtil.DoubleToString(this.pageWidth,12,0) + " mm," + CUtil.DoubleToString(this.pageHeight,12,0) + " mm" + this.lineEnd);
		    
		    if (baseY2 == 0) appendText("GAP 0,0" + this.lineEnd);
		    appendText("CLS" + this.lineEnd);
		    appendText("PUTPCX 0,0,\"KalipsoT.PCX\"" + this.lineEnd);
		    appendText("PRINT 1,1" + this.lineEnd);
		    if (!sendBuffer(512,CDadosCarregados.sendTimeout)) return(false);
		}
		
		copies = copies - 1;
		
		// Every extra copy re-renders the document and resends all images.
		if (copies > 0) return(printZebraImages(fileName));
		
		return(true);
	}

	/**
	 * Renders the document to 1-bit PCX images and converts each run-length line into PCL
	 * compression mode 1 rows. The rows are framed by the raster commands sent before and after
	 * them.
	 */
	boolean printPclImages(String fileName) {
		byte head;
		byte head1;
		byte head2;
		int i;
		int j;
		int k;
		int w;
		int width;
		int height;
		int bytesPerLine;
		long filePos;
		int lineBytes;
		int outCount;
		int bits;
		int skip;
		int excess;
		long fileSize;
		String str;
	    java.io.FileInputStream file;
	    
	    byte[] temp;
	    byte[] line;
	    
		File tempDir = new File(CUtil.formatDirPath(this.basePath,false) + "KPrinter_Temp");
	    tempDir.mkdirs();
	            
	    this.baseName = CUtil.convertPath(CUtil.formatDirPath(this.basePath,false) + "KPrinter_Temp\\KPrinter_PCL.PCX");
	            
	    this.pageCount = 1;
	    
		// The render scale is derived from 150 DPI to match the "*t150R" resolution sent below.
		// Both must change together.
		if (!renderDocument(fileName,false,true,true,CUtil.dpiToScale(150.0),false,"")) return(false);
		
		if (this.dryRun) return(true);
		
		String ESC = String.valueOf((char) 27);

		// Print single images
		for (i = 1; i < this.pageCount; i++) {
		    
		    this.bufferLength = 0;
		    
		    str = CUtil.convertPath(CUtil.formatDirPath(this.basePath,false) + "KPrinter_Temp\\KPrinter_PCL_" + CUtil.padNumber(i,3) + ".PCX");
		    
		    fileSize = CUtil.getFileSize(str);
		    
		    try  {
		    	file = new java.io.FileInputStream(str);
		    }
		    catch (Exception ex) {
		    	logError(813,"Error opening image file for printing!");
		        return(false);        	
		    }
			
			// Read PCX header data
			temp = new byte[128];		    
			
		    try {
		    	w = file.read(temp,0,128);
		    }
		    catch (Exception ex) {
		    	logError(814,"Error reading image file header for printing!\r\n" + ex.getMessage());
		        return(false);
		    }

		    if (w != 128) {
		    	logError(817,"Error reading image file header for printing!");
		        return(false);
		    }
		    
		    // The PCX header stores Xmax and Ymax as little-endian inclusive maxima, hence the +
		    // 1. For example, bytes 0x3F 0x02 give 575, which makes a width of 576 pixels.
		    width = CUtil.unsignedByte(temp[8]) + 256 * CUtil.unsignedByte(temp[9]);
		    width = width + 1;
		    
		    height = CUtil.unsignedByte(temp[10]) + 256 * CUtil.unsignedByte(temp[11]);
		    height = height + 1; 
		    
		    bytesPerLine = CUtil.unsignedByte(temp[66]) + 256 * CUtil.unsignedByte(temp[67]);

			// PCL header
		    appendText(ESC + "E");
		    appendText(ESC + "&l0O");
		    appendText(ESC + "&l0U");
		    appendText(ESC + "&l0Z");
		    appendText(ESC + "&a0L");
		    appendText(ESC + "&a0M");
		    appendText(ESC + "&l0E");
		    appendText(ESC + "&a0H");
		    appendText(ESC + "&a0V");
		    appendText(ESC + "*r0F");
		    
		    appendText(ESC + "*t" + "150" + "R");
		    appendText(ESC + "*r" + CUtil.LongToString(height) + "T");		    
		    appendText(ESC + "*r" + CUtil.LongToString(width) + "S");		    
		    appendText(ESC + "*r1A");
		    
		    appendText(ESC + "*r1U");
		    		    
		    // Each source byte can yield one output pair, so a line needs at most twice
		    // bytesPerLine.
		    line = new byte[bytesPerLine * 2];		    
		    temp = new byte[1];		    
			
		    // Convert the PCX run-length data into compressed PCL rows
		    
		    try {
		    	// One byte is always read ahead into temp[0], and filePos is the file offset of
		    	// that byte. Data starts right after the 128-byte header.
		    	w = file.read(temp,0,1);
		    }
		    catch (Exception ex) {
		    	logError(815,"Error reading image file for printing!\r\n" + ex.getMessage());
		        return(false);        				    		    	
		    }
		    
		    if (w != 1) {
		    	logError(818,"Error reading image file for printing!");
		        return(false);        				    		    	
		    }
		    
		    filePos = 128;
		    
			while (filePos < fileSize) {
				lineBytes = 0; outCount = 0; k = 0; bits = 0;
							    
				while (lineBytes < bytesPerLine && filePos < fileSize) {
					head = temp[0];
			    
					// A byte with both top bits set is a run count in its low six bits, so 0xC5
					// repeats the next byte 5 times. Pixel bytes are inverted before output.
					if ((CUtil.unsignedByte(head) & 0xC0) != 0 && (CUtil.unsignedByte(head) & 0xC0) == 0xC0) {
						if ((CUtil.unsignedByte(head) & 0xC0) == 0xC0) {
							// Run of a repeated byte
						    head1 = CUtil.charToByte((char) (CUtil.unsignedByte(head) & 0x3F));
				
							lineBytes += CUtil.unsignedByte(head1);
			
							filePos++;
							try {
						    	file.read(temp,0,1);
							}
							catch (Exception ex) {}
									
							head2 = CUtil.charToByte((char) (~ CUtil.unsignedByte(temp[0])));
							filePos++;
							try {
						    	file.read(temp,0,1);
							}
							catch (Exception ex) {}

							bits += CUtil.unsignedByte(head1) * 8;	  
							      
							// skip counts the whole bytes of this run that lie past the image
							// width. For example, width 576 and bits 584 give skip = 1.
							if (bits > width) skip = (int) Math.ceil((bits - width) / 8.0);
							else skip = 0;
														
							if (skip < CUtil.unsignedByte(head1)) {
								// Mode 1 pairs are a repeat count minus one, followed by the byte.
								// A run of 5 with no skip is written as 4 followed by the byte.
								line[k] = CUtil.charToByte((char) (CUtil.unsignedByte(head1) - 1 - skip));	    
								k++;
								line[k] = head2;
								k++;
								outCount += 2;
							}
								
							if (bits > width) {
								line[k] = 0;		
								line[k + 1] = head2; 
								// The partial trailing byte keeps only its bits inside the width.
								// For example, excess 3 masks with 0xF8, which clears the low 3
								// bits.
								excess = (bits - width) % 8;								
								
								if (excess == 1) line[k + 1] = CUtil.charToByte((char) (CUtil.unsignedByte(line[k + 1]) & 0xFE));
								else if (excess == 2) line[k + 1] = CUtil.charToByte((char) (CUtil.unsignedByte(line[k + 1]) & 0xFC));
								else if (excess == 3) line[k + 1] = CUtil.charToByte((char) (CUtil.unsignedByte(line[k + 1]) & 0xF8));
								else if (excess == 4) line[k + 1] = CUtil.charToByte((char) (CUtil.unsignedByte(line[k + 1]) & 0xF0));
								else if (excess == 5) line[k + 1] = CUtil.charToByte((char) (CUtil.unsignedByte(line[k + 1]) & 0xE0));
								else if (excess == 6) line[k + 1] = CUtil.charToByte((char) (CUtil.unsignedByte(line[k + 1]) & 0xC0));
								else if (excess == 7) line[k + 1] = CUtil.charToByte((char) (CUtil.unsignedByte(line[k + 1]) & 0x80));
								else continue;

								k += 2;
								outCount += 2;
							}
						}		
					}
					else {
						// Single literal byte
						head2 = CUtil.charToByte((char) (~ CUtil.unsignedByte(head)));
						line[k] = 0;												
						line[k + 1] = head2;																

						filePos++;
						try {
					    	file.read(temp,0,1);
						}
						catch (Exception ex) {}

						lineBytes++;
						bits += 8;
						
						if (bits > width) {							
							excess = bits - width;
							if (excess == 1) line[k + 1] = CUtil.charToByte((char) (CUtil.unsignedByte(line[k + 1]) & 0xFE));
							else if (excess == 2) line[k + 1] = CUtil.charToByte((char) (CUtil.unsignedByte(line[k + 1]) & 0xFC));
							else if (excess == 3) line[k + 1] = CUtil.charToByte((char) (CUtil.unsignedByte(line[k + 1]) & 0xF8));
							else if (excess == 4) line[k + 1] = CUtil.charToByte((char) (CUtil.unsignedByte(line[k + 1]) & 0xF0));
							else if (excess == 5) line[k + 1] = CUtil.charToByte((char) (CUtil.unsignedByte(line[k + 1]) & 0xE0));
							else if (excess == 6) line[k + 1] = CUtil.charToByte((char) (CUtil.unsignedByte(line[k + 1]) & 0xC0));
							else if (excess == 7) line[k + 1] = CUtil.charToByte((char) (CUtil.unsignedByte(line[k + 1]) & 0x80));
							else continue;
						}
								
						k += 2;
						outCount += 2;
					}
				}		
							
				if (line[0] == '1' && line[1] == '\0') appendText(ESC + "*b1Y");
				else {
					appendText(ESC + "*b1m" + CUtil.LongToString(outCount) + "W");
					
					for (j = 0; j < outCount; j++) appendByte(line[j]);
				}
			}
			    
		    try {
		    	file.close();
		    }
		    catch (Exception ex) {}

			appendText(ESC + "*rC");
			appendText(ESC + "E");			
			
			buffer[bufferLength] = '\0';
			
			if (!sendBuffer(512,CDadosCarregados.sendTimeout)) return(false);
		}
		
		copies = copies - 1;
		
		if (copies > 0) return(printPclImages(fileName));
		return(true);
	}

	/**
	 * Renders labels at scale 8.0. Types -3, -15, -5 and -17 get PCX images with their own command
	 * framing, and all other types get BMP images embedded through printBmpFile between ^XA and
	 * ^XZ.
	 */
	boolean printZebraLabels(String fileName) {
		int w;
		int i;
		long fileSize;
		String str;
	    java.io.FileInputStream file;
		
	    File tempDir = new File(CUtil.formatDirPath(this.basePath,false) + "KPrinter_Temp");
	    tempDir.mkdirs();
	    
		if ((CDadosCarregados.printerType == -3) || (CDadosCarregados.printerType == -15) || (CDadosCarregados.printerType == -5) || (CDadosCarregados.printerType == -17)) {
				
		    this.baseName = CUtil.convertPath(CUtil.formatDirPath(this.basePath,false) + "KPrinter_Temp\\KPrinter_ZEBRA.PCX");
	
		}
		else {
		
		    this.baseName = CUtil.convertPath(CUtil.formatDirPath(this.basePath,false) + "KPrinter_Temp\\KPrinter_ZEBRA.BMP");
		}
	    
	    this.pageCount = 1;
	    
		if (!renderDocument(fileName,false,true,true,8.0,false,"")) return(false);
		if (this.dryRun) return(true);
		
		if ((CDadosCarregados.printerType == -3) || (CDadosCarregados.printerType == -15) || (CDadosCarregados.printerType == -5) || (CDadosCarregados.printerType == -17)) {
	
			// Print single images
		    for (i = 1; i < this.pageCount; i++) {
	
			    this.bufferLength = 0;

			    str = CUtil.convertPath(CUtil.formatDirPath(this.basePath,false) + "KPrinter_Temp\\KPrinter_ZEBRA_" + CUtil.padNumber(i,3) + ".PCX");
			    
			    if ((CDadosCarregados.printerType == -3) || (CDadosCarregados.printerType == -15)) {
				    appendText("! " + CUtil.DoubleToString(this.marginLeft * this.scale,12,0) + " 200 200 " + CUtil.DoubleToString(this.pageHeight * this.scale,12,0) + " 1" + this.carriageReturn + this.escapeChar);
			        appendText("PCX 0 0" + this.carriageReturn + this.escapeChar);    				    	
			    }
			    else {			    
					appendText(this.escapeChar + "N" + this.escapeChar);
					appendText("GK\"MIS_TEMP\"" + this.escapeChar);				    
					appendText("GK\"MIS_TEMP\"" + this.escapeChar);
					
				    fileSize = CUtil.getFileSize(str);
				    
				    // The GM line declares the file size, so the appended bytes must be the whole
				    // file.
				    appendText("GM\"MIS_TEMP\"" + CUtil.LongToString(fileSize) + this.escapeChar);
			    }
		    
			    buffer[bufferLength] = 0;
			    			    
			    try  {
			    	file = new java.io.FileInputStream(str);
			    }
			    catch (Exception ex) {
			        logError(259,"Error opening image file for printing!" + ex.getMessage());
			        return(false);        	
			    }
			    
			    // Append the PCX image to the buffer
			    while (true) {
			    	ensureCapacity(8192);

			    	try {
			    		w = file.read(buffer,this.bufferLength,8192);
			    	}
			    	catch (Exception ex) {
			            logError(811,"Error reading image file for printing!");
			            try {
			            	file.close();
			            }
			            catch (Exception ex1) {}
			            return(false);
			        }

			        if (w <= 0) break;

			        this.bufferLength += w;	            
			    }
			    
			    try {
			    	file.close();
			    }
			    catch (Exception ex) {}
		            	    
				if ((CDadosCarregados.printerType == -3) || (CDadosCarregados.printerType == -15)) {
					appendText("PRINT" + this.carriageReturn + this.escapeChar);
				}
				else {					
				    appendText("q" + CUtil.DoubleToString(this.pageWidth * this.scale,12,0) + this.escapeChar);
				    appendText("Q1,0" + this.escapeChar);
				    appendText("R0,0" + this.escapeChar);
			        appendText("GG0,0,\"MIS_TEMP\"" + this.escapeChar);
	
				    appendText("P1" + this.escapeChar);
			    
					appendText("GK\"MIS_TEMP\"" + this.escapeChar);				    
					appendText("GK\"MIS_TEMP\"" + this.escapeChar);		        

			    }
			    
			    if (!sendBuffer(512,CDadosCarregados.sendTimeout)) return(false);
		    }
		}
		else {
		    for (i = 1; i < this.pageCount; i++) {

		    	this.bufferLength = 0;
		    	
			    str = CUtil.convertPath(CUtil.formatDirPath(this.basePath,false) + "KPrinter_Temp\\KPrinter_ZEBRA_" + CUtil.padNumber(i,3) + ".BMP");
			    
			    // Print settings
			    
			    appendText("^XA^MNN^MUD^PON^LL" + CUtil.DoubleToString(this.pageHeight * this.scale,12,0));
			    
				if (!printBmpFile(str)) return(false);
			    			    
			    appendText("^XZ");
			    
			    if (!sendBuffer(512,CDadosCarregados.sendTimeout)) return(false);
		    }
		}
		
		copies = copies - 1;
		
		// Each extra copy re-renders the document and resends every label.
		if (copies > 0) return(printZebraLabels(fileName));		

		return(true);
	}
}
