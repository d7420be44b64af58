package com.milerel.kclientlibv40;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import java.io.File;
import java.util.Arrays;

public class BitmapPrinter 
{ // BitmapPrinter_NET

  // NEW FIELDS (P15)
  double                     pageHeight;
  double                     pageWidth;

  boolean createPage()
  { // createPage_NET
    boolean bRet = pdfDoc.NewPDFPage((double) (pageWidth * scale), (double) (pageHeight * scale), (double) fontSize);
    return bRet;
  } // createPage_NET

  /**
   * Widths from pdfDoc are in scaled units. Dividing by scale returns layout units, the inverse of
   * createPage.
   */
  float textWidth(String text)
  { // textWidth_NET
    float nSize = (float) (pdfDoc.GetTextWidth(text) / scale);
    return nSize;
  } // textWidth_NET

  /**
   * Takes the next line from remaining.value and removes it there. Returns "" once remaining.value
   * is empty.
   */
  String nextWrappedLinePdf(StringHolder remaining, float maxWidth)
  { // nextWrappedLine_NET

    if (remaining.value.equals(""))
    { // empty
      return "";
    } // empty

    // find next line
    int nPos = remaining.value.indexOf('\r');
    // A line ending in '\r' is used only if it fits. Otherwise it falls through to word wrapping,
    // with the '\r' left inside the text.
    if (nPos >= 0)
    { // cr
      String sTemp = CUtil.left(remaining.value, (int) nPos);
      if (textWidth(sTemp) <= maxWidth)
      {
        remaining.value = CUtil.substringFrom(remaining.value, (int) (nPos + 1));
        return sTemp;
      }
    } // cr

    // find next word
    nPos = remaining.value.indexOf(' ');
    // With no space left, the rest is truncated to the width and everything past the cut is
    // dropped.
    if (nPos < 0)
    { // single statement
      String sTemp = truncateToWidth(remaining.value, maxWidth);
      remaining.value = "";
      return sTemp;
    } // single statement
    String sLine = CUtil.left(remaining.value, (int) nPos);
    remaining.value = CUtil.substringFrom(remaining.value, (int) (nPos + 1));

    // A first word wider than maxWidth is truncated and its cut-off tail is lost. The following
    // words stay in remaining.
    if (textWidth(sLine) > maxWidth)
    { // truncate to width
      sLine = truncateToWidth(sLine, maxWidth);
      return sLine;
    } // truncate to width
    else
    { // append more words
      while (true)
      { // more loop
        if ((nPos = remaining.value.indexOf(' ')) < 0)
        { // rest
          // A last word that does not fit stays in remaining for the next call.
          if (textWidth(sLine + " " + remaining.value) > maxWidth)
          { // crossed limit
            break;
          } // crossed limit
          sLine += " " + remaining.value;
          remaining.value = "";
          break;
        } // rest
        else
        { // word
          if (textWidth(sLine + " " + CUtil.left(remaining.value, (int) nPos)) > maxWidth)
          { // crossed limit
            break;
          } // crossed limit
          sLine += " " + CUtil.left(remaining.value, (int) nPos);
          remaining.value = CUtil.substringFrom(remaining.value, (int) (nPos + 1));
        } // word
      } // more loop
      return sLine;
    } // append more words
  } // nextWrappedLine_NET

  /**
   * Right-aligns by padding spaces on the left until the width is reached, then drops one leading
   * space. The result is never wider than maxWidth. A negative width is treated as 0.
   */
  String padToWidth(String text, float maxWidth)
  { // padToWidth_NET
    float nMaxWidth = maxWidth < 0 ? 0 : maxWidth;
    String newText = text;
    double nWidth = pdfDoc.GetTextWidth(newText) / scale;
    if (nWidth > nMaxWidth)
    { // remove chars right
      while (nWidth > nMaxWidth)
      { // cut loop
        newText = CUtil.left(newText, (int) (newText.length() - 1));
        nWidth = pdfDoc.GetTextWidth(newText) / scale;
      } // cut loop
    } // remove chars right
    else if (nWidth < nMaxWidth)
    { // pad left and trim right
      while (nWidth < nMaxWidth)
      { // pad loop
        newText = " " + newText;
        nWidth = pdfDoc.GetTextWidth(newText) / scale;
      } // pad loop
      newText = CUtil.right(newText, (int) (newText.length() - 1));
    } // pad left and trim right
    return newText;
  } // padToWidth_NET

  String truncateToWidth(String text, float maxWidth)
  { // truncateToWidth_NET
    float nMaxWidth = maxWidth < 0 ? 0 : maxWidth;
    String newText = text;
    double nWidth = pdfDoc.GetTextWidth(newText) / scale;
    if (nWidth > nMaxWidth)
    { // remove chars right
      while (nWidth > nMaxWidth)
      { // cut loop
        newText = CUtil.left(newText, (int) (newText.length() - 1));
        nWidth = pdfDoc.GetTextWidth(newText) / scale;
      } // cut loop
    } // remove chars right
    return newText;
  } // truncateToWidth_NET

  /**
   * Pads a space on both sides per step, then drops the outer pair, so the result stays no wider
   * than maxWidth.
   */
  String centerToWidth(String text, float maxWidth)
  { // centreToWidth_NET
    float nMaxWidth = maxWidth < 0 ? 0 : maxWidth;
    String newText = text;
    double nWidth = pdfDoc.GetTextWidth(newText) / scale;
    if (nWidth > nMaxWidth)
    { // remove chars right
      while (nWidth > nMaxWidth)
      { // cut loop
        newText = CUtil.left(newText, (int) (newText.length() - 1));
        nWidth = pdfDoc.GetTextWidth(newText) / scale;
      } // cut loop
    } // remove chars right
    else if (nWidth < nMaxWidth)
    { // pad both sides, then trim first and last
      while (nWidth < nMaxWidth)
      { // pad loop
        newText = " " + newText + " ";
        nWidth = pdfDoc.GetTextWidth(newText) / scale;
      } // pad loop
      newText = CUtil.right(newText, (int) (newText.length() - 1));
      newText = CUtil.left(newText, (int) (newText.length() - 1));
    } // pad both sides, then trim first and last
    return newText;
  } // centreToWidth_NET

  /**
   * Keeps calling executeTag until it returns false, with passMode 0 during the tag pass and -1
   * afterwards. Only items whose itemStates entry is not negative are rendered.
   */
  boolean renderAll()
  { // renderAll_NET
    boolean nRet = false;
    StringHolder args = new StringHolder("");
    String[] alist = new String[60];
    IntRef nTag = new IntRef(0);
    passMode = 0;
    for (nRet = executeTag(args, alist, nTag); nRet; nRet = !accepting ? executeTag(args, alist, nTag) : executeTag(args, alist, nTag)) {}
    passMode = -1;
    nRet = true;
    for (int nLine = 0; nLine < itemCount && nRet; nLine++)
    { // render lines
      if (itemStates[(int) nLine] >= 0)
      { // render line
        nRet = renderLine((int) nLine);
      } // render line
    } // render lines
    return nRet;
  } // renderAll_NET

  /**
   * blockStarts marks the line as active (0) only while its tags run. Always returns true.
   */
  boolean renderLine(int nLine)
  { // renderLine_NET
    boolean nRet = false;
    StringHolder args = new StringHolder("");
    String[] arglist = new String[60];
    IntRef nTag = new IntRef(0);
    blockStarts[(int) nLine] = 0;
    for (nRet = executeTag(args, arglist, nTag); nRet; nRet = !accepting ? executeTag(args, arglist, nTag) : executeTag(args, arglist, nTag)) {}

    blockStarts[(int) nLine] = -1;
    nRet = true;
    return nRet;
  } // renderLine_NET

  /**
   * Nothing is measured when baseOffset is 0. Always returns true.
   */
  boolean measureAll()
  { // measureAll_NET
    boolean nRet = true;
    if (baseOffset == 0)
    { // skip measure
      return nRet;
    } // skip measure
    StringHolder args = new StringHolder("");
    String[] arglist = new String[60];
    IntRef nTag = new IntRef(0);
    measurePass = 0;
    baseY = 0;
    for (nRet = executeTag(args, arglist, nTag); nRet; nRet = !accepting ? executeTag(args, arglist, nTag) : executeTag(args, arglist, nTag)) {}
    measurePass = -1;
    nRet = true;
    return nRet;
  } // measureAll_NET

  /**
   * Renders rows until the block reports done, checking before each row that its height fits,
   * counted from currentY plus lastHeight.
   */
  boolean renderTableRow(int nLine)
  { // renderTableRow_NET
    boolean nRet = false;
    StringHolder args = new StringHolder("");
    String[] arglist = new String[60];
    IntRef nTag = new IntRef(0);
    itemStates[(int) nLine] = 0;
    autoPage = false;
    do
    { // loop
      if (blocks[(int) nLine].done)
      { // skip row
        break;
      } // skip row
      if (blockHeights[(int) nLine] > 0)
      { // ensure space
        ensureSpace(-2, blockHeights[(int) nLine], sourceName.equals(""));
      } // ensure space
      for (nRet = executeTag(args, arglist, nTag); nRet; nRet = !accepting ? executeTag(args, arglist, nTag) : executeTag(args, arglist, nTag)) {}
      baseY += blockHeights[(int) nLine];
      itemStates[(int) nLine] = 0;
      CUtil.moveNext(blocks[(int) nLine]);
    } // loop
    while (true);
    autoPage = false;
    baseY -= blockHeights[(int) nLine];
    itemStates[(int) nLine] = -1;
    nRet = true;
    return nRet;
  } // renderTableRow_NET

  boolean ensureSpace(double nY, double nHeight, boolean bTopItem)
  { // ensureSpace_NET
    boolean nRet = false;
    if (pageHeight <= 0)
    { // no limit
      nRet = true;
      return nRet;
    } // no limit
    double nLimit = pageHeight - marginTop - marginBottom;
    // With a fixed height and a base offset, outside the measurement pass the usable height is
    // baseOffset instead of the page area.
    if (!autoHeight && baseOffset != 0 && measurePass < 0)
    { // reduced limit
      nLimit = baseOffset;
    } // reduced limit
    // Tolerance so that rounding in summed heights does not force a new page. Example: page 100
    // with margins 5 and 5 gives 90.1.
    nLimit += 0.1;
    // nY -1 checks from currentY and -2 also adds lastHeight. Any other value is relative to
    // baseY.
    if (nY == -1)
    { // current
      if (nLimit >= currentY + nHeight)
      { // keep
        nRet = true;
        return nRet;
      } // keep
    } // current
    else if (nY == -2)
    { // last
      if (nLimit >= currentY + nHeight + lastHeight)
      { // keep
        nRet = true;
        return nRet;
      } // keep
    } // last
    else
    { // specific
      if (nLimit >= nY + baseY + nHeight)
      { // keep
        nRet = true;
        return nRet;
      } // keep
    } // specific
    // From here a new page is started. Returns true both when the item fits and after a successful
    // page break, and false only on failure.
    nRet = false;

 	// ensure space, save state
	boolean save_bold = bold;
	boolean save_italic = italic;
	boolean save_underline = underline;
	boolean save_inverse = inverse;
	String save_fontname = fontName;
	double save_fontsize = fontSize;
	int save_fontcolor = fontColor;

    // While measureAll runs measurePass is 0, so tags that call back here during measurement never
    // start another measurement.
    if (!autoHeight && measurePass < 0)
    { // initial measurement mode
      if (!measureAll())
      { // failed
        return nRet;
      } // failed
    } // initial measurement mode
    if (!createPage())
    { // failed
      logError(700, "ERROR: cannot create pdf page!");
      return nRet;
    } // failed
    // start a new page and render the page items again
	baseY = 0;
	currentY = 0;
	pageNumber++;
	autoPage = bTopItem;
	// Re-rendering the page items changes font and style state, so the caller's state saved above
	// is put back afterwards.
	nRet = renderAll();
	if (!nRet)
	{ // failed
		return nRet;
	} // failed
	if (bold != save_bold)
	{ // restore bold
		bold = save_bold;
	} // restore bold
	if (italic != save_italic)
	{ // restore italic
		italic = save_italic;
	} // restore italic
	if (underline != save_underline)
	{ // restore underline
		underline = save_underline;
	} // restore underline
	if (inverse != save_inverse)
	{ // restore inverse
		inverse = save_inverse;
	} // restore inverse
	// applyFont and SetForeColor are only called when the value really changed.
	if (!fontName.equals(save_fontname) || fontSize != save_fontsize)
	{ // font changed
		fontName = save_fontname;
		fontSize = save_fontsize;
		applyFont();
	} // font changed
	if (fontColor != save_fontcolor)
	{ // restore color
		fontColor = save_fontcolor;
		pdfDoc.SetForeColor(Color.red(fontColor), Color.green(fontColor), Color.blue(fontColor));
	} // restore color
	return true;

} // ensureSpace_NET

  void drawTextAt(double nX, double nY, String sData)
  { // drawTextAt_NET
    byte[] pch = CUtil.stringToBytes(sData);
	// Same bytes as sData with a trailing zero byte. DrawText receives both the string and these
	// bytes.
	byte[] namebuff = new byte[pch.length+1];
	int len = pch.length;
	System.arraycopy(pch, 0, namebuff, 0, len);
	namebuff[len] = 0;
    // move off bottom
    pdfDoc.DrawText(sData, namebuff, nX, nY + (fontSize * 0.15));
  } // drawTextAt_NET

  void drawTextBox(double nX, double nY, double nX2, double nY2, String sStyle, String sData)
  { // drawTextBox_NET
    byte[] pch = CUtil.stringToBytes(sData);
	byte[] namebuff = new byte[pch.length+1];
	int len = pch.length;
	System.arraycopy(pch, 0, namebuff, 0, len);
	namebuff[len] = 0;
    // move off bottom
    pdfDoc.DrawText2(sData, namebuff, nX, nY + (fontSize * 0.15), nX2, nY2 + (fontSize * 0.15), sStyle);
  } // drawTextBox_NET

  boolean printEscPages(String sEND)
  { // printEscPages_NET
    boolean nRet = false;
    File fTemp = new File(CUtil.formatDirPath(basePath, false) + "KPrinter_Temp");
    fTemp.mkdirs();
    baseName = CUtil.resolvePath(CUtil.formatDirPath(basePath, false) + "KPrinter_Temp\\KPrinter_ESC.BMP");
    pageCount = 1;
    // pageCount starts at 1 and pages are numbered from 1, so the loop prints pageCount-1 files,
    // e.g. KPrinter_ESC_001.BMP.
    if (!(nRet = renderDocument(sEND, false, true, true, 8.0, false, "")))
    { // failed to render
      return nRet;
    } // failed to render
    if (dryRun)
    { // no print
      nRet = true;
      return nRet;
    } // no print

    String sESC = String.valueOf((char) 27);
    for (int nPage = 1; nPage < pageCount; ++nPage)
    { // print pages
      // Each page is built in an empty buffer and sent on its own.
      bufferLength = 0;
      String sFile = CUtil.resolvePath(CUtil.formatDirPath(basePath, false) + "KPrinter_Temp\\KPrinter_ESC_" + CUtil.padNumber(nPage, 3) + ".BMP");
      // set line spacing
      appendText(sESC + "3" + String.valueOf((char) 24) + "\r\r");

      nRet = printBmpEsc(sFile, 0);

      if (!nRet)
      { // failed
        return nRet;
      } // failed
      appendText(sESC + "@");
      // send page
      nRet = sendBuffer(512, CDadosCarregados.printerSendMode);
      if (!nRet)
      { // failed
        return nRet;
      } // failed
    } // print pages
    // Every further copy renders the whole document again. A dry run returns before copies is
    // decremented.
    if (--copies > 0)
    { // print again
      nRet = printEscPages(sEND);
    } // print again
    else
    { // finished
      nRet = true;
    } // finished

    return nRet;
  } // printEscPages_NET

  boolean printBmpEsc(String sFile, double nOffset)
  { // printBmpEsc_NET
    boolean nRet = false;
    BmpFileReader fOEM = new BmpFileReader(1000);
    if (!fOEM.open(sFile))
    { // cannot load
      logError(823, "Error opening temporary image file for printing!");
      return nRet;
    } // cannot load

    ByteCell ch = new ByteCell((byte) 0);

    StringHolder bmHex = new StringHolder("");
    StringHolder bmOffHex = new StringHolder("");
    StringHolder biLenHex = new StringHolder("");
    StringHolder biWidthHex = new StringHolder("");
    StringHolder biDepthHex = new StringHolder("");
    int nCount = 0;

    do
    { // extract dimensions loop
      nRet = true;
      if (fOEM.read((int) 2, bmHex) != 2)
      { // lack of data
        logError(824, "Invalid BMP file format!");
        nRet = false;
        break;
      } // lack of data
      if (!bmHex.value.equals("BM"))
      { // wrong header
        logError(825, "Invalid BMP file format!");
        nRet = false;
        break;
      } // wrong header
      // skip file length and reserved bytes
      if (fOEM.read((int) 8, bmHex) != 8)
      {
        logError(826, "Invalid BMP file format!");
        nRet = false;
        break;
      }
      // offset
      if (fOEM.read((int) 4, bmOffHex) != 4)
      {
        logError(827, "Invalid BMP file format!");
        nRet = false;
        break;
      }
      // info length
      if (fOEM.read((int) 4, biLenHex) != 4)
      {
        logError(828, "Invalid BMP file format!");
        nRet = false;
        break;
      }
      if (fOEM.read((int) 4, biWidthHex) != 4)
      { // get image width
        logError(829, "Invalid BMP file format!");
        nRet = false;
        break;
      } // get image width
      if (fOEM.read((int) 4, biDepthHex) != 4)
      { // get image height
        logError(830, "Invalid BMP file format!");
        nRet = false;
        break;
      } // get image height
      if (fOEM.read((int) 2, bmHex) != 2)
      { // get plane count
        logError(831, "Invalid BMP file format!");
        nRet = false;
        break;
      } // get plane count
      if (fOEM.read((int) 2, bmHex) != 2)
      { // check bit count
        logError(832, "Invalid BMP file format!");
        nRet = false;
        break;
      } // check bit count
      // Bit count must be 1 (little-endian "\1\0"). Only 1-bit images are accepted.
      if (!bmHex.value.equals(String.valueOf((char) 1) + String.valueOf((char) 0)))
      { // unsupported bit count
        logError(832, "Invalid BMP file format!");
        nRet = false;
        break;
      } // unsupported bit count
      do
      { // decode end loop
        int nInfoLen = (int) readLittleEndian(biLenHex.value, (int) 4);
        // skip the rest of the info header
        int nLen = nInfoLen - 16;
        if (fOEM.read((int) nLen, bmHex) != nLen)
        { // data short
          logError(833, "Invalid BMP file format!");
          nRet = false;
          break;
        } // data short
        // first byte of the color table tells whether the bits are inverted
        if (fOEM.read((int) 1, bmHex) != 1)
        { // data short
          logError(834, "Invalid BMP file format!");
          nRet = false;
          break;
        } // data short
        int nInversion = (bmHex.value.charAt(0) == 0) ? 1 : 0;
        // skip to the pixel data: file header, info header and the byte read above
        nLen = (int) readLittleEndian(bmOffHex.value, (int) 4);
        // 14 is the file header ("BM", 8 skipped bytes, offset). Example: offset 62 with a 40-byte
        // info header skips 62-55 = 7 bytes.
        nLen -= 14 + nInfoLen + 1;
        if (fOEM.read((int) nLen, bmHex) != nLen)
        { // data short
          logError(835, "Invalid BMP file format!");
          nRet = false;
          break;
        } // data short

        // now ready to read bytes
        int myWidth = (int) readLittleEndian(biWidthHex.value, (int) 4);
        int myHeight = (int) readLittleEndian(biDepthHex.value, (int) 4);
        short nColumns = (short) myWidth;
        // BMP rows are padded to 4-byte boundaries. Example: width 100 is 13 bytes of pixels,
        // stored as 16. The drain loop skips the padding bytes.
        int nWidthCols = (int) (Math.ceil(Math.ceil(((double) myWidth) / 8) / 4) * 4);

        // One band is 24 dots high. Example: height 100 gives 5 bands.
        int nRowCount = (int) Math.ceil(((double) myHeight) / 24);
        // 3 bytes per column plus the commands of one band
        int nBandSize = myWidth * 3 + 12;
        // Room for one band more than the image needs. Example: width 384 and height 100 give 5
        // bands, so 6*1164 = 6984.
        ensureCapacity(nRowCount * nBandSize + nBandSize);

        int[] rowBytes0 = new int[myWidth];
        int[] rowBytes1 = new int[myWidth];
        int[] rowBytes2 = new int[myWidth];
        int[][] mOutRows = {rowBytes0, rowBytes1, rowBytes2};

        String sESC = String.valueOf((char) 27);

        int nCurRow = 0;

        // Bands are written into the buffer from the last slot backwards, because the rows of this
        // BMP are read bottom-up and the first band gathered is the bottom of the page.
        // bufferLength starts at the slot of the last band. After each band is appended it drops
        // by two bands, and after the loop it moves past the end. With 3 bands of size S starting
        // at 0, the bands land at 2S, S and 0, and it finishes at 3S. This only lines up while
        // each band takes exactly nBandSize bytes.
        bufferLength += (nRowCount - 1) * nBandSize;

        int nBit;
        int nBlockBit;
        int nFinalRow = myHeight % 24;
        if (nFinalRow > 0)
        { // partial row
          nBlockBit = 2 - (nFinalRow / 8);
          nBit = 1 << (nFinalRow % 8);
        } // partial row
        else
        { // full row
          nBit = 1;
          nBlockBit = 2;
        } // full row
        for (int nRowDone = 0; nRowDone < nRowCount; nRowDone++)
        { // block loop
          Arrays.fill(rowBytes0, 0);
          Arrays.fill(rowBytes1, 0);
          Arrays.fill(rowBytes2, 0);
          while (true)
          { // gather loop
            nCount = 0;
            int nOutCount = 0;
            for (int nWidthPos = 0; nWidthPos < myWidth; nWidthPos += 8)
            { // 8 pixels
              fOEM.readByte(ch);
              nCount += 1;
              int nSrcBit = 128;
              for (int nBytePos = 0; nBytePos < 8; nBytePos++)
              { // byte loop
                if (nWidthPos + nBytePos >= myWidth)
                { // ignore
                  break;
                } // ignore
                // When the first color-table byte is zero a dot prints where the pixel bit is
                // clear, otherwise where it is set. Pixels are taken from the high bit down,
                // leftmost first.
                if ((nInversion != 0 ? (nSrcBit & CUtil.unsignedByte(ch.value)) == 0 : (nSrcBit & CUtil.unsignedByte(ch.value)) != 0))
                { // update current bit
                  mOutRows[(int) nBlockBit][(int) nOutCount] |= nBit;
                } // update current bit
                nSrcBit = nSrcBit >> 1;
                nOutCount++;
              } // byte loop
            } // 8 pixels
            while (nCount < nWidthCols)
            { // drain
              fOEM.readByte(ch);
              nCount++;
            } // drain
            // Within a full band, rows fill byte 2 from bit 1 up to bit 128, then byte 1, then
            // byte 0. Byte 0 bit 128 holds the top row of the band.
            if (nBit == 128)
            { // move to next row on this band
              nBlockBit -= 1;
              nBit = 1; // first bit
            } // move to next row on this band
            else
            { // move up one bit on this band
              nBit = nBit << 1;
            } // move up one bit on this band
            if (nBlockBit < 0)
            { // block captured completely
              break;
            } // block captured completely
            else
            { // continue with current block
              if ((2 - nBlockBit) * 8 + nCurRow > myHeight)
              { // ignore empty
                break;
              } // ignore empty
            } // continue with current block
          } // gather loop

          // send the band: position, then the column count as low and high byte
		  appendText(sESC + "$" + encodeShort((int) nOffset) + sESC + "*!" + String.valueOf((char) (nColumns % 256)) + String.valueOf((char) (nColumns / 256)));
          for (int nIndex = 0; nIndex < nColumns; nIndex++)
          { // output row bytes
			  appendChar((char) mOutRows[0][(int) nIndex]);
			  appendChar((char) mOutRows[1][(int) nIndex]);
			  appendChar((char) mOutRows[2][(int) nIndex]);
          } // output row bytes
		  appendText(sESC + "J" + String.valueOf((char) 0));

          // Steps back over the band just appended and over the slot before it, so the next band
          // (higher on the page) goes in front of this one.
          bufferLength -= nBandSize * 2;
          nCurRow += 24;
          nBlockBit = 2;
          nBit = 1;
        } // block loop
        // Over all bands the adjustments cancel, so this leaves bufferLength nRowCount bands past
        // where it started, after the whole image.
        bufferLength += (nRowCount + 1) * nBandSize;

        // close file
        fOEM.close();
        nRet = true;
        break;
      } // decode end loop
      while (false);
    } // extract dimensions loop
    while (false);

    if (!nRet)
    { // close file on error
      fOEM.close();
    } // close file on error

    return nRet;
  } // printBmpEsc_NET

  boolean printRasterPages(String sEND)
  { // printRasterPages_NET
    boolean nRet = false;
    File fTemp = new File(CUtil.formatDirPath(basePath, false) + "KPrinter_Temp");
    fTemp.mkdirs();
    baseName = CUtil.resolvePath(CUtil.formatDirPath(basePath, false) + "KPrinter_Temp\\KPrinter_ESC.BMP");
    pageCount = 1;
    if (!(nRet = renderDocument(sEND, false, true, true, 8.0, false, "")))
    { // failed to render
      return nRet;
    } // failed to render
    if (dryRun)
    { // no print
      nRet = true;
      return nRet;
    } // no print

    String sESC = String.valueOf((char) 27);
    for (int nPage = 1; nPage < pageCount; ++nPage)
    { // print pages
      bufferLength = 0;
      String sFile = CUtil.resolvePath(CUtil.formatDirPath(basePath, false) + "KPrinter_Temp\\KPrinter_ESC_" + CUtil.padNumber(nPage, 3) + ".BMP");
      // reset printer
      appendText(sESC + "@");
      nRet = printBmpRaster(sFile);
      if (!nRet)
      { // failed
        return nRet;
      } // failed
      appendText(sESC + "@");
      // send page
      nRet = sendBuffer(512, CDadosCarregados.printerSendMode);
      if (!nRet)
      { // failed
        return nRet;
      } // failed
    } // print pages
    if (--copies > 0)
    { // print again
      nRet = printRasterPages(sEND);
    } // print again
    else
    { // finished
      nRet = true;
    } // finished

    return nRet;
  } // printRasterPages_NET

} // BitmapPrinter_NET
