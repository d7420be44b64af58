package com.milerel.kclientlibv40;
import android.graphics.pdf.PdfDocument;

//************************************************************************

public class BitmapPrinter
{
// NEW FIELDS (P19)
String settings;
String portName;
String printerName;
int printerType;
String statusText;

//************************
//*** setFontMode start ***
//************************

void setFontMode()
{
	byte fontMode = 0x00; // default font

	if (fontName.startsWith("1") ||
		fontName.startsWith("b") ||
		fontName.startsWith("B") )
	{
		// The low bits of the ESC ! byte select the font, so "2" and "3" set values 2 and 3 there.
		fontMode |= 0x01; // use Font B
	}

	else
	if (fontName.startsWith("2") )
	{
		fontMode |= 0x02;
	}

	else
	if (fontName.startsWith("3") )
	{
		fontMode |= 0x03;
	}

	if (bold)
		fontMode |= 0x08; // set emphasized mode

	if (underline)
		fontMode |= 0x80; // set underlined mode


	// Sizes below 1 and above 8 both fall back to 1. This changes the fontSize field itself.
	if (fontSize < 1.0)
		fontSize = 1.0;

	else
	if (fontSize > 8.0)
		fontSize = 1.0;

	fontSize = Math.floor(fontSize); // ensure integer value

	if (fontSize == 2.0)
		fontMode |= 0x20; // set doubled width mode
	if (fontSize == 2.0)
		fontMode |= 0x10; // set doubled height

	// send parameters for command ESC 33 n

	String escCmdStr = String.valueOf((char)(0x1b)); // ESC
	String gsCmdStr = String.valueOf((char)(0x1d)); // GS
	String text = escCmdStr + "!" + String.valueOf((char)fontMode );
	appendText(text);

	// Size k from 3 to 8 sets the GS ! byte to (k-1)*0x11, which gives k times the width and
	// height. The ESC ! byte sent above has no doubling bits for these sizes.
	if (fontSize > 2.0) // larger sizes use GS ! n
	{
		if (fontSize == 3.0)
			fontMode = 0x22;

		else
		if (fontSize == 4.0)
			fontMode = 0x33;

		else
		if (fontSize == 5.0)
			fontMode = 0x44;

		else
		if (fontSize == 6.0)
			fontMode = 0x55;

		else
		if (fontSize == 7.0)
			fontMode = 0x66;

		else
		if (fontSize == 8.0)
			fontMode = 0x77;

		text = gsCmdStr + "!" + String.valueOf((char)fontMode );
		appendText(text);
	}

	return;

} // end of setFontMode()

//**********************
//*** setFontMode eof ***
//**********************

//************************
//*** getLineHeight start ***
//************************

double getLineHeight()
{
	// The base is 24 dots, or 17 for font B and font "3". Font A at size 4 with 8 dots per unit
	// gives 24*3/8+1 = 10 units.
	double useHeight = 24.0;

	if (fontName.startsWith("1") ||
		fontName.startsWith("b") ||
		fontName.startsWith("B") )
	{
		useHeight = 17.0;
	}

	else
	if (fontName.startsWith("2") )
	{
		useHeight = 24.0;
	}

	else
	if (fontName.startsWith("3") )
	{
		useHeight = 17.0;
	}

	if (fontSize < 1.0)
		fontSize = 1.0;

	else
	if (fontSize > 8.0)
		fontSize = 1.0;

	fontSize = Math.floor(fontSize); // ensure integer value

	// scale the height by the font size

	if (fontSize == 2.0)
		useHeight *= 2;

	else
	if (fontSize == 3.0)
		useHeight *= 2;

	else
	if (fontSize == 4.0)
		useHeight *= 3;

	else
	if (fontSize == 5.0)
		useHeight *= 4;

	else
	if (fontSize == 6.0)
		useHeight *= 5;

	else
	if (fontSize == 7.0)
		useHeight *= 6;

	else
	if (fontSize == 8.0)
		useHeight *= 7;

	// The extra 1.0 adds one unit of spacing between lines.
	return ((useHeight / dotsPerUnit) + 1.0);

} // end of getLineHeight()

//**********************
//*** getLineHeight eof ***
//**********************

//***************************
//*** printAlignedField start ***
//***************************

boolean printAlignedField(String text, String align, String useX, String row, String width)
{
	boolean bSuccess = true;
	String escCmdStr = String.valueOf((char)0x1b);
	String parseText;
	double leftMargin = 0;
	double width_inch = 0;
	double xmove = 0;
	double ymove;
	String rightShiftCmdStr;

	// fit the text to the field width and compute the alignment offset

	if (align.equalsIgnoreCase("R") )
	{
		parseText = padValue(text, CUtil.StringToInt(width) );
		width_inch = measureWidth(parseText);
		leftMargin = CUtil.StringToDouble(width) - width_inch;
		// This is the slack between field width and text width, in dots. A 2-unit field holding
		// 1.5 units of text at 8 dots per unit gives 4 dots.
		leftMargin *= dotsPerUnit;
		xmove = CUtil.StringToDouble(useX) * dotsPerUnit;
		// if text exceeds field width, don't right-align
		if (xmove + leftMargin < 0 && leftMargin > 0)
			leftMargin = 0;
	}

	else
	if (align.equalsIgnoreCase("C") )
	{
		parseText = centerValue(text, CUtil.StringToInt(width) );
		width_inch = measureWidth(parseText);
		leftMargin = CUtil.StringToDouble(width) - width_inch;
		leftMargin *= dotsPerUnit;
		xmove = CUtil.StringToDouble(useX) * dotsPerUnit;
		// if text exceeds field width, don't center
		if (xmove + leftMargin < 0 && leftMargin > 0)
			leftMargin = 0;
		// The slack is halved only after the overflow check, so centering shifts by half of it.
		leftMargin /= 2; // center
	}

	else
	{
		parseText = fitValue(text, CUtil.StringToInt(width) );
	}

	// do vertical motion for new line

	int iCurLine = CUtil.StringToInt(row);

	if (iCurLine >= 0)
	{
		double ymove_inch = Math.floor( (CUtil.StringToDouble(row) + baseY) - currentY );
		ymove = ymove_inch;

		// The paper cannot be fed backwards, so a row above currentY prints on the current line.
		if (ymove < 0)
			ymove = 0;

		if (ymove > 0)
		{
			while (ymove > 0)
			{
				// Each feed step moves at most 0xff dots, rounded down to whole units. At 8 dots
				// per unit, a 70-unit move is split into 31, 31 and 8 units.
				ymove_inch = Math.floor(0xff / dotsPerUnit);
				ymove_inch = Math.min(ymove_inch, ymove);
				text = escCmdStr + "3" +
					encodeShort((int)(ymove_inch * dotsPerUnit) ) + "\n";
				appendText(text);
				ymove -= ymove_inch;
				currentY += ymove_inch;
			}

			// ESC 2 restores the default line spacing, so later newlines are not fed at the last
			// step size.
			appendText(escCmdStr + "2");
		}
	}

	else
	if (iCurLine != -1)
		appendText("\n"); // end the prior line

	// do rightShift command ESC $ nL nH (nH * 256 + nL)

	xmove = CUtil.StringToDouble(useX) + marginLeft;
	xmove = (xmove * dotsPerUnit);
	xmove += leftMargin;
	rightShiftCmdStr = escCmdStr + "$" + encodeShort((int)xmove);

	// send the rightShift command, then the text to be printed

	appendText(rightShiftCmdStr);

	appendText(parseText);

	return (bSuccess);

} // end of printAlignedField()

//*************************
//*** printAlignedField eof ***
//*************************

/**
 * Reads characters from source, and returns a line, suitable for printing.
 *
 * @param sBuffer			-	source buffer from which completed line
 *								is returned, and from which returned
 *								line is removed
 * @param fieldwidth_inch	-	field width
 *
 */

//***************************
//*** wrapLine start ***
//***************************

String wrapLine(StringHolder sBuffer, int fieldwidth_inch)
{
	String newLine;
	String sLine;
	int breakpos;
	int cr_pos;

	// An empty buffer yields an empty line, and the buffer stays empty.
	if ((sBuffer.value).equals("") )
		return("");

	cr_pos = (sBuffer.value).indexOf((char)13);

	// A CR breaks the line only when the text before it fits. Otherwise the CR stays in the text
	// and is wrapped like any other character.
	if (cr_pos >= 0 &&
		measureWidth(CUtil.left(sBuffer.value, cr_pos)) <= fieldwidth_inch)
	{
		// found possible CR in first "word"

		newLine = CUtil.left(sBuffer.value, cr_pos); // remove the CR
		sBuffer.value = CUtil.substringFrom(sBuffer.value, cr_pos + 1); // delete everything prior to and including CR

		return(newLine);
	}

	breakpos = (sBuffer.value).indexOf(' '); // try to find first space in string

	if (breakpos < 0)
	{
		// no space in text: send back the whole text, truncated

		newLine = fitValue(sBuffer.value, fieldwidth_inch);
		// With no space left, whatever is cut off by truncation is dropped from the buffer.
		sBuffer.value = "";
		return(newLine);
	}

	newLine = CUtil.left(sBuffer.value, breakpos); // remove the space

	sBuffer.value = CUtil.substringFrom(sBuffer.value, breakpos + 1); // delete everything including space

	// An over-long first word is truncated and its overflow is lost, while the words after it stay
	// in the buffer.
	if (measureWidth(newLine) > fieldwidth_inch)
		return(fitValue(newLine, fieldwidth_inch)); // first word won't fit, truncate it

	for (;;) // keep adding words (ending with spaces) to line
		// while we're less than or equal to fieldwidth_inch
	{
		sLine = sBuffer.value;

		breakpos = sBuffer.value.indexOf(' ');

		if (breakpos < 0)
		{
			sLine = newLine + " " + sLine;

			if (measureWidth(sLine) > fieldwidth_inch)
				return(newLine);
			else
			{
				newLine = sLine;
				sBuffer.value = ""; // end of String
				return(newLine);
			}
		}

		else // found a space
		{
			sLine = newLine + " " + CUtil.left(sBuffer.value, breakpos); // add in new word

			// The word that does not fit stays in the buffer for the next call.
			if (measureWidth(sLine) > fieldwidth_inch)
				break;

			newLine = sLine;
			sBuffer.value = CUtil.substringFrom(sBuffer.value, breakpos + 1); // delete everything including space
		}
	}

	return(newLine);

} // end of wrapLine()

//*************************
//*** wrapLine eof ***
//*************************

/**
 * Computes the width of the passed text, based on the current printer
 * settings.
 *
 * @param sText			-	text to be measured
 *
 * @return width of the passed text
 *
 */

//***************************
//*** measureWidth start ***
//***************************

double measureWidth(String sText)
{
	double useWidth;

	if (fontName.startsWith("1") ||
		fontName.startsWith("b") ||
		fontName.startsWith("B") )
	{
		// Font B characters are 9 dots wide and all others are 12. For example, 10 characters in
		// font A at 8 dots per unit and size 1 measure 15 units.
		useWidth = (sText.length() * 9.0) / dotsPerUnit;
	}

	else
	{
		useWidth = (sText.length() * 12.0) / dotsPerUnit;
	}

	// fontSize is used here as it stands, without the clamping done in setFontMode.
	useWidth *= this.fontSize;
	return (useWidth);

} // end of measureWidth()

//*************************
//*** measureWidth eof ***
//*************************

//***************************
//*** buildBarcodeEsc start ***
//***************************

String buildBarcodeEsc(
	String useData,
	int fbcType,
	int x_dots,
	int y_dots,
	int width,
	int height,
	boolean useText,
	int narrow_dots,
	float wide_narrow_ratio,
	int orientation,
	boolean altColor,
	int rotation)

{
	String send = "";
	String escCmdStr = String.valueOf((char)(0x1b)); // ESC
	String gsCmdStr = String.valueOf((char)(0x1d)); // GS

	// Set Barcode height

	int barcodeSetting = height;
	barcodeSetting = (int)(barcodeSetting * dotsPerUnit);

	// maximum height is 255 dots

	if (barcodeSetting < 0)
		barcodeSetting = 1;
	else if (barcodeSetting > 255)
		barcodeSetting = 255;

	// The horizontal position is appended to the output right away, but the rest is only returned,
	// so the caller must send the returned string afterwards. Unsupported types still leave this
	// position command in the output.
	send = escCmdStr + "$" + encodeShort((int)((x_dots + marginLeft) * dotsPerUnit) );
	appendText(send);

	send =	gsCmdStr + "h" + String.valueOf((char)(barcodeSetting) );

	// Set module width
	barcodeSetting = narrow_dots;

	if (barcodeSetting < 1)
		barcodeSetting = 1;
	else if (barcodeSetting > 255)
		barcodeSetting = 255;

	send +=	gsCmdStr + "w" + String.valueOf((char)(barcodeSetting) );

	// at most 255 characters of data are sent per barcode
	if (useData.length() > 255)
		useData = CUtil.left(useData, 255);

	if (fbcType == 1)
	{
		send +=	gsCmdStr + "k" + String.valueOf('I') + String.valueOf((char)useData.length()) + useData;
	}

	else
	if (fbcType == 2)
	{
		send +=	gsCmdStr + "k" + String.valueOf('E') + String.valueOf((char)useData.length()) + useData;
	}

	else
	if (fbcType == 3)
	{
		send +=	gsCmdStr + "k" + String.valueOf('H') + String.valueOf((char)useData.length()) + useData;
	}

	else
	if (fbcType == 4)
	{
		send +=	gsCmdStr + "k" + String.valueOf('F') + String.valueOf((char)useData.length()) + useData;
	}

	else
	if (fbcType == 5)
	{
		send +=	gsCmdStr + "k" + String.valueOf('G') + String.valueOf((char)useData.length()) + useData;
	}

	else
	if (fbcType == 6) // not supported
	{
		return("");
	}

	else
	if (fbcType == 7 || fbcType == 10) // not supported
	{
		return("");
	}

	else
	if (fbcType == 8) // not supported
	{
		return("");
	}

	else
	if (fbcType == 9)
	{
		send +=	gsCmdStr + "k" + String.valueOf('C') + String.valueOf((char)useData.length()) + useData;
	}

	else
		return("");

	return (send);

} // end of buildBarcodeEsc()

//*************************
//*** buildBarcodeEsc eof ***
//*************************

/**
 * Returns an encoded short as a 2 character string, low byte first
 *
 * @param value             source value
 *
 * @return encoded value
 */

//**************************
//*** encodeShort start ***
//**************************

String encodeShort(int value)
	{
	String ret;

	// Low byte first, so 300 becomes the chars 44 and 1. Only values from 0 to 65535 fit in two
	// bytes.
	ret = String.valueOf((char) (value % 256)) +
		  String.valueOf((char)(value/256));

	return ret;

	} // end of encodeShort()

//************************
//*** encodeShort eof ***
//************************

} // end of class BitmapPrinter
