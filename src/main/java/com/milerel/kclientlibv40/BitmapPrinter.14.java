package com.milerel.kclientlibv40;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import java.io.File;
import java.io.FileInputStream;

/**
 * Lays out tag commands on PDF pages. Positions are kept in layout units measured downward from
 * the top margin and are multiplied by scale only when drawn. PDF's y axis runs upward, so a top
 * edge at an offset maps to (pageHeight - (offset + marginTop)) * scale.
 */
public class BitmapPrinter {

	// NEW FIELDS (P14)
	double pageHeight;
	String lineText2;

	/*
	* Vertical offsets of the drawing and text tags:
	* >= 0 relative to the start of the block; -1 current line; other negative values below the previous element.
	*/
	boolean executeTag(StringHolder tagHolder, String[] attrs, IntRef attrCount)
	{
		// Returns false when the tag can't be read, has the wrong number of attributes, or a page,
		// image space or barcode fails. Every other path returns true, including tags that draw
		// nothing here.
		int workNum;
		StringHolder tagHolder2 = new StringHolder("");
		String xx;
		double dTemp;
		double dTemp_;

		if (!readTag(tagHolder, attrs, attrCount, tagHolder2))
			return false;

		// /IF and EL are handled before the accepting check, so a skipped conditional section can
		// still be switched or closed.
		if (tagHolder.value.equalsIgnoreCase("/IF") || tagHolder.value.equalsIgnoreCase("EL"))
			return handleConditionCommand(tagHolder, attrs, attrCount);

		if (!accepting)
			return true;

		// Inside a block or while a list is open, drawing and font tags are not run. They fall
		// through to the placeholder and list tags below and otherwise return true without output.
		if (!inBlock && !hasFlag())
		{
			if (tagHolder.value.equalsIgnoreCase("IF") || tagHolder.value.equalsIgnoreCase("IA") || tagHolder.value.equalsIgnoreCase("IO"))
				return handleConditionCommand(tagHolder, attrs, attrCount);
			if (tagHolder.value.equalsIgnoreCase("SQ") || tagHolder.value.equalsIgnoreCase("DM") || tagHolder.value.equalsIgnoreCase("HM")
					|| tagHolder.value.equalsIgnoreCase("DS") || tagHolder.value.equalsIgnoreCase("TS") || tagHolder.value.equalsIgnoreCase("NL")
					|| tagHolder.value.equalsIgnoreCase("MM") || tagHolder.value.equalsIgnoreCase("SP") || tagHolder.value.equalsIgnoreCase("CR")
					|| tagHolder.value.equalsIgnoreCase("PI"))
			{
				return handleSettingCommand(tagHolder, attrs, attrCount, tagHolder2);
			}
			else if (tagHolder.value.equalsIgnoreCase("EP")) /* End Page */
			{
				if (attrCount.value != 0)
				{
					logError(1004, CDadosCarregados.formatErrorText(5, "EP", -1, ""));
					return false;
				}
				// createPage and renderAll may change the font state, so it is saved first and
				// restored afterwards. applyFont runs only when bold, italic, name or size differ,
				// and the colour is pushed straight to the document.
				boolean bold_Old = bold;
				boolean italic_Old = italic;
				boolean underline_Old = underline;
				boolean inverse_Old = inverse;
				String fontName_Old = fontName;
				double fontSize_Old = fontSize;
				int fontColor_Old = fontColor;
				if (!createPage()) {
					logError(669, "ERROR: cannot create pdf page!");
					return false;
				}
				// Both positions restart at the top of the new page before renderAll draws on it.
				baseY = 0;
				currentY = 0;
				pageNumber++;
				if (!renderAll())
					return false;
				/*
				* New page has been created; restore properties
				*/
				if (bold != bold_Old) {
					bold = bold_Old;
					applyFont();
				}
				if (italic != italic_Old) {
					italic = italic_Old;
					applyFont();
				}
				if (underline != underline_Old)
					underline = underline_Old;
				if (inverse != inverse_Old)
					inverse = inverse_Old;
				if (!fontName.equals(fontName_Old) || fontSize != fontSize_Old) {
					fontName = fontName_Old;
					fontSize = fontSize_Old;
					applyFont();
				}
				if (fontColor != fontColor_Old) {
					fontColor = fontColor_Old;
					pdfDoc.SetForeColor(Color.red(fontColor), Color.green(fontColor), Color.blue(fontColor));
				}
				return true;
			}
			else if (tagHolder.value.equalsIgnoreCase("BD")) /* Bold */
			{
				if (attrCount.value != 1) {
					logError(324, CDadosCarregados.formatErrorText(5, "BD", -1, ""));
					return false;
				}
				// Any non-zero integer turns bold on.
				bold = CUtil.StringToInt(attrs[0]) != 0;
				applyFont();
				return true;
			}
			else if (tagHolder.value.equalsIgnoreCase("IT")) /* Italic */
			{
				if (attrCount.value != 1) {
					logError(325, CDadosCarregados.formatErrorText(5, "IT", -1, ""));
					return false;
				}
				italic = CUtil.StringToInt(attrs[0]) != 0;
				applyFont();
				return true;
			}
			else if (tagHolder.value.equalsIgnoreCase("FN")) /* Font Name */
			{
				if (attrCount.value != 1) {
					logError(328, CDadosCarregados.formatErrorText(5, "FN", -1, ""));
					return false;
				}
				fontName = attrs[0];
				applyFont();
				return true;
			}
			else if (tagHolder.value.equalsIgnoreCase("FS")) /* Font Size */
			{
				if (attrCount.value != 1) {
					logError(329, CDadosCarregados.formatErrorText(5, "FS", -1, ""));
					return false;
				}
				fontSize = CUtil.StringToDouble(attrs[0]);
				applyFont();
				return true;
			}
			else if (tagHolder.value.equalsIgnoreCase("FC")) /* Font color, given as RRRGGGBBB */
			{
				if (attrCount.value != 1) {
					logError(330, CDadosCarregados.formatErrorText(5, "FC", -1, ""));
					return false;
				}
				// Example: "255128000" gives red 255, green 128 and blue 0.
				fontColor = Color.rgb(CUtil.StringToInt(CUtil.left(attrs[0], 3)),
						CUtil.StringToInt(CUtil.mid(attrs[0], 3, 3)),
						CUtil.StringToInt(CUtil.mid(attrs[0], 6, 3)));
				pdfDoc.SetForeColor(Color.red(fontColor), Color.green(fontColor), Color.blue(fontColor));
				return true;
			}
			/*
			* Image: IM <xPos> <offset> <width> <height> <mode>
			*		<mode>: 1 and 3 keep the aspect ratio; 2 and 3 skip a missing image
			*/
			else if (tagHolder.value.equalsIgnoreCase("IM")) {
				if (attrCount.value != 5) {
					logError(331, CDadosCarregados.formatErrorText(5, "IM", -1, ""));
					return false;
				}
				double offset = CUtil.StringToDouble(attrs[1]);
				// With autoPage set, the first element after a page change moves baseY back by its
				// own offset, so it starts at the top of the new page. Clearing the flag keeps the
				// offsets of later elements unchanged.
				if (autoPage) {
					baseY -= offset;
					autoPage = false;
				}
				DoubleHolder imgWidth = new DoubleHolder(CUtil.StringToDouble(attrs[2]));
				DoubleHolder imgHeight = new DoubleHolder(CUtil.StringToDouble(attrs[3]));
				String ratio = attrs[4];
				String imgPath = CUtil.resolvePath(tagHolder2.value);
				if (!imgPath.startsWith("/"))
					imgPath = lineText + "/" + imgPath;
				// Modes 2 and 3 return before lastHeight is touched, so a missing image leaves the
				// previous height for the relative offsets that follow.
				if (ratio.equals("2") || ratio.equals("3")) {
					if (tagHolder2.value.length() == 0) /* omitted */
						return true;
					if (!CUtil.fileExists(imgPath)) /* image file does not exist */
						return true;
				}
				Bitmap bmp = null;
				try {
					// A file that can't be opened or decoded leaves bmp null. Nothing is drawn,
					// but lastHeight below still takes the requested height.
					bmp = BitmapFactory.decodeStream(new FileInputStream(imgPath));
				} catch (Exception | Error e) {
				}
				if (bmp != null) {
					// The decoded image is written again as a JPEG under lineText, and that copy
					// is drawn. A failed save is ignored.
					xx = lineText + "/K_PRINT_TEMP.JPG";
					try {
						CUtil.saveBitmap(bmp, 2, false, xx, false);
					} catch (Exception e) { }
					// nothing to fit when no size is given
					if ((ratio.equals("1") || ratio.equals("3"))
					&& (imgWidth.value == 0 && imgHeight.value == 0))
						ratio = "0";
					// From here the sizes are in points. ensureSpace below divides by scale again
					// because it works in layout units.
					imgWidth.value = imgWidth.value * scale;
					imgHeight.value = imgHeight.value * scale;
					if (ratio.equals("1") || ratio.equals("3"))
						scaleToFit(bmp.getWidth(), bmp.getHeight(), imgWidth.value, imgHeight.value, imgWidth, imgHeight);
					// A zero side falls back to the bitmap's pixel size.
					if (imgWidth.value == 0)
						imgWidth.value = bmp.getWidth();
					if (imgHeight.value == 0)
						imgHeight.value = bmp.getHeight();
					if (!ensureSpace(offset, imgHeight.value / scale, false))
						return false;
					// An offset of 0 or more is relative to baseY, -1 reuses currentY, and -2
					// moves below the previous element by lastHeight.
					if (offset >= 0) {
						offset = offset + baseY;
						currentY = offset;
					} else if (offset == -1)
						offset = currentY;
					else if (offset == -2) {
						currentY = currentY + lastHeight;
						offset = currentY;
					}
					try {
						pdfDoc.DrawImage(
								xx,
								(CUtil.StringToDouble(attrs[0]) + marginLeft) * scale,
								(pageHeight - (offset + marginTop)) * scale - imgHeight.value,
								imgWidth.value,
								imgHeight.value);
					} catch (Exception e) { }
				}
				lastHeight = imgHeight.value / scale;
				return true;
			}
			/*
			* Barcode: IB <field> <field> <kind> <xPos> <offset> <width> <height> <inverse> <bar width>
			*		<ratio> <rotation> <readable> <check digit> <accepted>
			*/
			else if (tagHolder.value.equalsIgnoreCase("IB"))
			{
				if (attrCount.value != 14) {
					logError(693, CDadosCarregados.formatErrorText(5, "IB", -1, ""));
					return false;
				}
				String bcDriverLink = formatField(attrs[0], attrs[1], "N", "-1");
				String output = applyCharMap(bcDriverLink);
				if (output.equals(""))        /* omitted */
					return true;
				/*
				* Create fixed folder for printer temporary files
				*/
				new File(CUtil.formatDirPath(basePath, false) + "KPrinter_Temp").mkdirs();
				// Each barcode gets its own numbered file in KPrinter_Temp, so a later barcode
				// does not reuse an earlier one's file name.
				xx = CUtil.resolvePath(CUtil.formatDirPath(basePath, false) + "KPrinter_Temp\\KPrinter_TempFile_" + CUtil.IntToString(tempFileCounter) + ".jpg");
				tempFileCounter++;
				/* Fill values */
				int kind = CUtil.StringToInt(attrs[2]);
				double displayOffsetX = CUtil.StringToDouble(attrs[3]);
				double offsetY = CUtil.StringToDouble(attrs[4]);
				double barcodeWidth = CUtil.StringToDouble(attrs[5]);
				double barcodeHeight = CUtil.StringToDouble(attrs[6]);
				// Boolean attributes accept "1" or "Y" in either case; anything else is false.
				boolean inv = attrs[7].equals("1") || attrs[7].equalsIgnoreCase("Y");
				int barWidth = CUtil.StringToInt(attrs[8]);
				double ratio = CUtil.StringToDouble(attrs[9]);
				int rotation = CUtil.StringToInt(attrs[10]);
				boolean readable = attrs[11].equals("1") || attrs[11].equalsIgnoreCase("Y");
				int checkDigit = CUtil.StringToInt(attrs[12]);
				boolean accepted = attrs[13].equals("1") || attrs[13].equalsIgnoreCase("Y");
				if (autoPage) {
					baseY -= offsetY;
					autoPage = false;
				}
				ensureSpace(offsetY, barcodeHeight, false);
				if (offsetY >= 0) {
					offsetY = offsetY + baseY;
					currentY = offsetY;
				} else if (offsetY == -1)
					offsetY = currentY;
				else if (offsetY == -2) {
					currentY = currentY + lastHeight;
					offsetY = currentY;
				}

				int intTemp;
				// Bar widths of 0 or 1 are raised to 2.
				if (barWidth <= 1) {
					intTemp = 2;
				} else {
					intTemp = barWidth;
				}
				// Any rotation other than 90, 180 or 270 is drawn unrotated.
				if (rotation != 90 && rotation != 180 && rotation != 270) {
					rotation = 0;
				}
				// the barcode is rendered at four times the size and drawn at a quarter of its pixel size
				String errMessage = renderBarcodeImage(xx, output, kind, (int) (scale * (barcodeWidth * 4.0)), (int) (scale * (barcodeHeight * 4.0)),
						inv, intTemp, ratio, rotation, checkDigit, readable, 2);
				if (!errMessage.equals("")) {
					logError(694, CDadosCarregados.getErrorText(23) + "\r\n" + errMessage);
					return false;
				}
				/*
				* Include bitmap file
				*/
				Bitmap bmp = null;
				try {
					bmp = BitmapFactory.decodeStream(new FileInputStream(xx));
				} catch (Exception | Error e) { }
				// Without a decoded bitmap, nothing is drawn and lastHeight keeps its previous
				// value. IB then reaches the final return true.
				if (bmp != null) {
					// Example: height 10 at scale 2 requests an 80-pixel-high image. If it comes
					// back that size, it is drawn 20 pt high and lastHeight becomes 20 / 2 = 10.
					pdfDoc.DrawImage(xx,
							(displayOffsetX + marginLeft) * scale,
							(pageHeight - (offsetY + marginTop + bmp.getHeight() / 4.0 / scale)) * scale,
							bmp.getWidth() / 4.0,
							bmp.getHeight() / 4.0);
					lastHeight = bmp.getHeight() / 4.0 / scale;
				}
			}
			/*
			* Rectangle: CX <left> <top> <right> <bottom> <line width>
			*/
			else if (tagHolder.value.equalsIgnoreCase("CX")) {
				if (attrCount.value != 5) {
					logError(333, CDadosCarregados.formatErrorText(5, "CX", -1, ""));
					return false;
				}
				// For CX and LN, attrs[1] is the top and attrs[3] the bottom. autoPage uses the
				// smaller of the two, so the higher edge lands at the top.
				dTemp = CUtil.StringToDouble(attrs[1]);
				dTemp_ = CUtil.StringToDouble(attrs[3]);
				if (autoPage) {
					baseY -= Math.min(dTemp, dTemp_);
					autoPage = false;
				}

				// With a negative top, the bottom attribute is taken as a height below the start
				// point rather than as a position.
				if (dTemp >= 0)
					ensureSpace(dTemp, dTemp_ - dTemp, false);
				else
					ensureSpace(dTemp, dTemp_, false);
				if (dTemp >= 0) {
					dTemp = dTemp + baseY;
					dTemp_ = dTemp_ + baseY;
					currentY = dTemp;
				} else if (dTemp == -1) {
					dTemp = currentY;
					dTemp_ = dTemp_ + dTemp;
				} else if (dTemp < -1) {
					currentY = currentY + lastHeight;
					dTemp = currentY;
					dTemp_ = dTemp_ + dTemp;
				}
				// The rectangle is anchored at its lower edge. Example: top 10, bottom 30, baseY
				// 0, marginTop 10, pageHeight 297 and scale 2 give y = (297 - 40) * 2 = 514 and
				// height 40.
				pdfDoc.DrawRectangle(CUtil.parseNumber(attrs[4]) * scale, (CUtil.parseNumber(attrs[0]) + marginLeft) * scale, (pageHeight - (marginTop + dTemp_)) * scale,
						(CUtil.parseNumber(attrs[2]) - CUtil.parseNumber(attrs[0])) * scale, (dTemp_ - dTemp) * scale);

				lastHeight = (dTemp_ - dTemp);
				return true;
			}
			/* Circle: CF <xPos> <offset> <radius> <line width> */
			else if (tagHolder.value.equalsIgnoreCase("CF")) {
				if (attrCount.value != 4) {
					logError(335, CDadosCarregados.formatErrorText(5, "CF", -1, ""));
					return false;
				}
				dTemp = CUtil.StringToDouble(attrs[1]);
				if (autoPage) {
					// The circle's offset is its centre, so autoPage subtracts offset minus radius
					// to bring the top of the circle to the page top.
					baseY -= dTemp - CUtil.StringToDouble(attrs[2]);
					autoPage = false;
				}
				ensureSpace(dTemp, CUtil.StringToDouble(attrs[2]), false);

				// The centre is drawn at currentY. For offset -1, currentY is left unchanged, so
				// the circle centres on the current line.
				if (dTemp >= 0)
					currentY = dTemp + baseY;
				else if (dTemp == -1)
					dTemp = currentY;
				else if (dTemp < -1)
					currentY = currentY + lastHeight;

				pdfDoc.DrawCircle(CUtil.parseNumber(attrs[3]) * scale,
						(CUtil.parseNumber(attrs[0]) + marginLeft) * scale,
						(pageHeight - (currentY + marginTop)) * scale,
						CUtil.StringToDouble(attrs[2]) * scale);
				lastHeight = CUtil.StringToInt(attrs[2]);
				return true;
			}
			/*
			* Line: LN <left> <top> <right> <bottom> <line width>
			*		<line width>: 0 draws a hairline
			*/
			else if (tagHolder.value.equalsIgnoreCase("LN")) {
				if (attrCount.value != 5) {
					logError(337, CDadosCarregados.formatErrorText(5, "LN", -1, ""));
					return false;
				}

				dTemp = CUtil.StringToDouble(attrs[1]);
				dTemp_ = CUtil.StringToDouble(attrs[3]);
				if (autoPage) {
					baseY -= Math.min(dTemp, dTemp_);
					autoPage = false;
				}

				// ensureSpace gets the higher point and the span, whichever way round top and
				// bottom are given. A zero or negative top passes the bottom attribute as a
				// height.
				if (dTemp > 0) {
					if (dTemp <= dTemp_)
						ensureSpace(dTemp, dTemp_ - dTemp, false);
					else
						ensureSpace(dTemp_, dTemp - dTemp_, false);
				} else
					ensureSpace(dTemp, dTemp_, false);
				if (dTemp >= 0) {
					dTemp = dTemp + baseY;
					dTemp_ = dTemp_ + baseY;
					currentY = dTemp;
				} else if (dTemp == -1) {
					dTemp = currentY;
					dTemp_ = dTemp_ + dTemp;
				} else if (dTemp < -1) {
					currentY = currentY + lastHeight;
					dTemp = currentY;
					dTemp_ = dTemp_ + dTemp;
				}
				double lineWidth;
				double penWidth;
				// Width 0 passes 0 to DrawLine. The 0.002 is only used for the half-width shifts
				// below.
				if (CUtil.StringToDouble(attrs[4]) == 0) {
					penWidth = 0.002f;
					lineWidth = 0;
				} else {
					penWidth = Math.abs(CUtil.StringToDouble(attrs[4])) * scale;
					lineWidth = penWidth;
				}
				// A negative width moves a vertical line right, or a horizontal line down, by the
				// width rounded up to whole layout units, then back by the pen width in points.
				// Example: x 50, width -1.5, scale 2 and no margin give pen 3 and ceil(1.5) = 2,
				// so x1 = 52 * 2 - 3 = 101.
				boolean negativeWidth = CUtil.left(attrs[4], 1).equals("-");
				double x1 = (CUtil.StringToDouble(attrs[0]) + marginLeft) * scale;
				double y1 = (pageHeight - (marginTop + dTemp)) * scale;
				double x2 = (CUtil.StringToDouble(attrs[2]) + marginLeft) * scale;
				double y2 = (pageHeight - (dTemp_ + marginTop)) * scale;
				if (negativeWidth)
				{
					if (x1 == x2) // Vertical
					{
						x1 = ((CUtil.StringToDouble(attrs[0]) + Math.ceil(penWidth / scale) + marginLeft) * scale) - penWidth;
						x2 = x1;
					} else if (y1 == y2) // Horizontal
					{
						y1 = ((pageHeight - (dTemp + Math.ceil(penWidth / scale) + marginTop)) * scale) + penWidth;
						y2 = y1;
					}
				}
				// center the stroke of vertical and horizontal lines
				if (x1 == x2) {
					x1 = x1 + (penWidth / 2);
					x2 = x1;
				} else if (y1 == y2) {
					y1 = y1 - (penWidth / 2);
					y2 = y1;
				}
				pdfDoc.DrawLine(lineWidth, x1, y1, x2, y2);
				lastHeight = (dTemp_ - dTemp);
				return true;
			}
			/*
			* Constant text: CT <align> <xPos> <offset> <length>
			*		<align>: R RIGHT; C CENTRE; otherwise LEFT
			*/
			else if (tagHolder.value.equalsIgnoreCase("CT")) {
				if (attrCount.value != 4) {
					logError(339, CDadosCarregados.formatErrorText(5, "CT", -1, ""));
					return false;
				}
				// While AP is collecting, the text is only appended to captureBuffer. Alignment,
				// position and length come from the closing /AP.
				if (capturing) {
					captureBuffer = captureBuffer + tagHolder2.value;
					return true;
				} else {
					if (attrs[0].equalsIgnoreCase("R") == true) /* right */
						tagHolder2.value = padToWidth(tagHolder2.value, CUtil.parseNumber(attrs[3]));
					else if (attrs[0].equalsIgnoreCase("C") == true) /* centre */
						tagHolder2.value = centerToWidth(tagHolder2.value, CUtil.parseNumber(attrs[3]));
					else
						tagHolder2.value = truncateToWidth(tagHolder2.value, CUtil.parseNumber(attrs[3]));
					dTemp = CUtil.StringToDouble(attrs[2]);
					if (autoPage) {
						baseY -= dTemp;
						autoPage = false;
					}
					// Line height in layout units is 1.15 times the font size divided by scale,
					// rounded to 3 decimals. Font size 10 at scale 2 gives 5.75.
					dTemp_ = CUtil.round(fontSize * 1.15 / scale, 3);
					ensureSpace(dTemp, dTemp_, false);
					// A non-negative offset is relative to baseY, -1 stays on the current line,
					// and any other negative value moves below the previous element.
					if (dTemp >= 0)
						currentY = dTemp + baseY;
					else if (dTemp != -1)
						currentY = currentY + lastHeight;
					// The y passed is the line's lower edge. Example: currentY 20, marginTop 10,
					// pageHeight 297, height 5.75 and scale 2 give (297 - 30 - 5.75) * 2 = 522.5.
					drawTextAt((CUtil.parseNumber(attrs[1]) + marginLeft) * scale, (pageHeight - (currentY + marginTop) - dTemp_) * scale, tagHolder2.value);
					lastHeight = dTemp_;
					return true;
				}
			}
			/*
			* Field text with alignment: CA <field> <field> <field> <align> <xPos> <offset> <length> <field>
			*		<align>: R RIGHT; C CENTRE; otherwise LEFT
			*/
			else if (tagHolder.value.equalsIgnoreCase("CA")) {
				if (attrCount.value != 8) {
					logError(341, CDadosCarregados.formatErrorText(5, "CA", -1, ""));
					return false;
				}
				xx = formatField(attrs[0], attrs[1], attrs[2], attrs[7]);
				if (capturing) {
					captureBuffer = captureBuffer + xx;
				} else {
					if (attrs[3].equalsIgnoreCase("R") == true) /* right */
						xx = padToWidth(xx, CUtil.parseNumber(attrs[6]));
					else if (attrs[3].equalsIgnoreCase("C") == true) /* centre */
						xx = centerToWidth(xx, CUtil.parseNumber(attrs[6]));
					else
						xx = truncateToWidth(xx, CUtil.parseNumber(attrs[6]));
					dTemp = CUtil.StringToDouble(attrs[5]);

					if (autoPage) {
						baseY -= dTemp;
						autoPage = false;
					}
					dTemp_ = CUtil.round(fontSize * 1.15 / scale, 3);
					ensureSpace(dTemp, dTemp_, false);
					if (dTemp >= 0)
						currentY = dTemp + baseY;
					else if (dTemp != -1)
						currentY = currentY + lastHeight;
					drawTextAt((CUtil.parseNumber(attrs[4]) + marginLeft) * scale, (pageHeight - (currentY + marginTop) - dTemp_) * scale, xx);
					lastHeight = dTemp_;
				}
				return true;
			}
			/*
			* Multiple line field text: CM <field> <field> <field> <align> <xPos> <offset> <length> <field> <height>
			*		<height>: negative wraps the text line by line, otherwise the text is drawn into a box of that height
			*/
			else if (tagHolder.value.equalsIgnoreCase("CM")) {
				if (attrCount.value != 9) {
					logError(786, CDadosCarregados.formatErrorText(5, "CM", -1, ""));
					return false;
				}
				xx = formatField(attrs[0], attrs[1], attrs[2], attrs[7]);
				if (capturing) {
					captureBuffer = captureBuffer + xx;
				} else {
					dTemp = CUtil.StringToDouble(attrs[5]);

					if (autoPage) {
						baseY -= dTemp;
						autoPage = false;
					}
					double boxHeight = CUtil.StringToDouble(attrs[8]);
					// The negated test also sends NaN to the wrapping branch.
					if (!(boxHeight >= 0))
					{
						StringHolder remaining = new StringHolder(normalizeNewlines(xx));
						String line = nextWrappedLinePdf(remaining, CUtil.parseNumber(attrs[6]));
						boolean isFirstLine = true;
						// The loop runs while either a line or remaining text is left, so an empty
						// line in the middle still takes up a line.
						while (!line.equals("") || !remaining.value.equals("")) {
							dTemp = CUtil.parseNumber(attrs[5]);
							if (isFirstLine)
								isFirstLine = false;
							else {
								// After the first line, -1 becomes -2 and baseY moves down by the
								// last line height. Each later line therefore goes under the
								// previous one, whatever form of offset was given.
								if (dTemp == -1)
									dTemp = -2;
								baseY = baseY + lastHeight;
							}
							if (autoPage) {
								baseY -= dTemp;
								autoPage = false;
							}
							if (attrs[3].equalsIgnoreCase("R") == true) /* right */
								line = padToWidth(line, CUtil.parseNumber(attrs[6]));
							else if (attrs[3].equalsIgnoreCase("C") == true) /* centre */
								line = centerToWidth(line, CUtil.parseNumber(attrs[6]));
							else
								line = truncateToWidth(line, CUtil.parseNumber(attrs[6]));
							dTemp_ = CUtil.round(fontSize * 1.15 / scale, 3);
							ensureSpace(dTemp, dTemp_, false);
							if (dTemp >= 0)
								currentY = dTemp + baseY;
							else if (dTemp != -1)
								currentY = currentY + lastHeight;
							drawTextAt((CUtil.parseNumber(attrs[4]) + marginLeft) * scale, (pageHeight - (currentY + marginTop) - dTemp_) * scale, line);
							lastHeight = dTemp_;
							line = nextWrappedLinePdf(remaining, CUtil.parseNumber(attrs[6]));
						}
						return true;
					}
					// fixed height
					ensureSpace(dTemp, boxHeight, false);
					if (dTemp >= 0)
						currentY = dTemp + baseY;
					else if (dTemp != -1)
						currentY = currentY + lastHeight;

					drawTextBox(
							(CUtil.parseNumber(attrs[4]) + marginLeft) * scale,
							(pageHeight - (currentY + marginTop)) * scale,
							(CUtil.parseNumber(attrs[4]) + CUtil.parseNumber(attrs[6]) + marginLeft) * scale,
							(pageHeight - (currentY + marginTop) - boxHeight) * scale,
							attrs[3],
							xx);
					lastHeight = boxHeight;
				}
				return true;
			}
			/*
			* Text for one copy only: DN <copy> <align> <xPos> <offset> <length>
			*		<align>: R RIGHT; C CENTRE; otherwise LEFT
			*/
			else if (tagHolder.value.equalsIgnoreCase("DN")) {
				if (attrCount.value != 5) {
					logError(345, CDadosCarregados.formatErrorText(5, "DN", -1, ""));
					return false;
				}
				// DN prints only for the copy whose number equals copies.
				if (copies != CUtil.StringToInt(attrs[0])) /* Ignore line */
					return true;
				if (capturing) {
					captureBuffer = captureBuffer + tagHolder2.value;
					return true;
				} else {
					if (attrs[1].equalsIgnoreCase("R") == true) /* right */
						tagHolder2.value = padToWidth(tagHolder2.value, CUtil.parseNumber(attrs[4]));
					else if (attrs[1].equalsIgnoreCase("C") == true) /* centre */
						tagHolder2.value = centerToWidth(tagHolder2.value, CUtil.parseNumber(attrs[4]));
					else
						tagHolder2.value = truncateToWidth(tagHolder2.value, CUtil.parseNumber(attrs[4]));
					dTemp = CUtil.StringToDouble(attrs[3]);
					if (autoPage) {
						baseY -= dTemp;
						autoPage = false;
					}
					dTemp_ = CUtil.round(fontSize * 1.15 / scale, 3);
					ensureSpace(dTemp, dTemp_, false);
					if (dTemp >= 0)
						currentY = dTemp + baseY;
					else if (dTemp != -1)
						currentY = currentY + lastHeight;
					drawTextAt((CUtil.parseNumber(attrs[2]) + marginLeft) * scale, (pageHeight - (currentY + marginTop) - dTemp_) * scale, tagHolder2.value);
					lastHeight = dTemp_;
					return true;
				}
			}
			/* AP: start collecting the following texts into one line */
			else if (tagHolder.value.equalsIgnoreCase("AP")) {
				if (attrCount.value != 0) {
					logError(360, CDadosCarregados.formatErrorText(5, "AP", -1, ""));
					return false;
				}
				captureBuffer = "";
				capturing = true;
				return true;
			}
			/* /AP <align> <xPos> <offset> <length>: print the collected line */
			else if (tagHolder.value.equalsIgnoreCase("/AP")) {
				if (attrCount.value != 4) {
					logError(361, CDadosCarregados.formatErrorText(5, "/AP", -1, ""));
					return false;
				}
				capturing = false;
				if (attrs[0].equalsIgnoreCase("R") == true) /* right */
					captureBuffer = padToWidth(captureBuffer, CUtil.parseNumber(attrs[3]));
				else if (attrs[0].equalsIgnoreCase("C") == true) /* centre */
					captureBuffer = centerToWidth(captureBuffer, CUtil.parseNumber(attrs[3]));
				else
					captureBuffer = truncateToWidth(captureBuffer, CUtil.parseNumber(attrs[3]));
				dTemp = CUtil.StringToDouble(attrs[2]);
				if (autoPage) {
					baseY -= dTemp;
					autoPage = false;
				}
				dTemp_ = CUtil.round(fontSize * 1.15 / scale, 3);
				xx = captureBuffer;
				ensureSpace(dTemp, dTemp_, false);
				if (dTemp >= 0)
					currentY = dTemp + baseY;
				else if (dTemp != -1)
					currentY = currentY + lastHeight;
				drawTextAt((CUtil.parseNumber(attrs[1]) + marginLeft) * scale, (pageHeight - (currentY + marginTop) - dTemp_) * scale, xx);
				lastHeight = dTemp_;
				return true;
			}
			/* Line break: BR [<height>], without a height the previous height is used */
			else if (tagHolder.value.equalsIgnoreCase("BR")) {
				if (attrCount.value != 0 && attrCount.value != 1) {
					logError(363, CDadosCarregados.formatErrorText(5, "BR", -1, ""));
					return false;
				}
				// Inside AP, a break becomes CRLF in the collected text.
				if (capturing) {
					captureBuffer += "\r\n";
					return true;
				} else {
					// Without a height, the break advances by the previous element's height.
					// lastHeight is then reset to one text line, so a second bare BR advances by a
					// text line.
					if (attrCount.value == 0)
						dTemp_ = lastHeight;
					else
						dTemp_ = CUtil.StringToDouble(attrs[0]);
					ensureSpace(currentY, dTemp_, false);
					currentY = dTemp_ + currentY;
					lastHeight = CUtil.round(fontSize * 1.15 / scale, 3);
					return true;
				}
			}
			/* Current date: DA <align> <xPos> <offset> <length> */
			else if (tagHolder.value.equalsIgnoreCase("DA")) {
				if (attrCount.value != 4) {
					logError(365, CDadosCarregados.formatErrorText(5, "DA", -1, ""));
					return false;
				}
				StringHolder sBufferHolder = new StringHolder("");
				CUtil.getDateTime(sBufferHolder, null);
				sBufferHolder.value = CUtil.formatDate(sBufferHolder.value, dateFormat);
				if (capturing) {
					captureBuffer = captureBuffer + sBufferHolder.value;
					return true;
				} else {
					if (attrs[0].equalsIgnoreCase("R") == true) /* right */
						sBufferHolder.value = padToWidth(sBufferHolder.value, CUtil.parseNumber(attrs[3]));
					else if (attrs[0].equalsIgnoreCase("C") == true) /* centre */
						sBufferHolder.value = centerToWidth(sBufferHolder.value, CUtil.parseNumber(attrs[3]));
					else
						sBufferHolder.value = truncateToWidth(sBufferHolder.value, CUtil.parseNumber(attrs[3]));
					dTemp = CUtil.StringToDouble(attrs[2]);
					if (autoPage) {
						baseY -= dTemp;
						autoPage = false;
					}
					dTemp_ = CUtil.round(fontSize * 1.15 / scale, 3);
					ensureSpace(dTemp, dTemp_, false);
					if (dTemp >= 0)
						currentY = dTemp + baseY;
					else if (dTemp != -1)
						currentY = currentY + lastHeight;
					drawTextAt((CUtil.parseNumber(attrs[1]) + marginLeft) * scale, (pageHeight - (currentY + marginTop) - dTemp_) * scale, sBufferHolder.value);
					lastHeight = dTemp_;
					return true;
				}
			}
			/* Current time: HA <align> <xPos> <offset> <length> */
			else if (tagHolder.value.equalsIgnoreCase("HA")) {
				if (attrCount.value != 4) {
					logError(367, CDadosCarregados.formatErrorText(5, "HA", -1, ""));
					return false;
				}
				StringHolder sBufferHolder = new StringHolder("");
				CUtil.getDateTime(null, sBufferHolder);
				sBufferHolder.value = CUtil.formatTime(sBufferHolder.value, timeFormat);
				if (capturing) {
					captureBuffer = captureBuffer + sBufferHolder.value;
					return true;
				} else {
					if (attrs[0].equalsIgnoreCase("R") == true) /* right */
						sBufferHolder.value = padToWidth(sBufferHolder.value, CUtil.parseNumber(attrs[3]));
					else if (attrs[0].equalsIgnoreCase("C") == true) /* centre */
						sBufferHolder.value = centerToWidth(sBufferHolder.value, CUtil.parseNumber(attrs[3]));
					else
						sBufferHolder.value = truncateToWidth(sBufferHolder.value, CUtil.parseNumber(attrs[3]));
					dTemp = CUtil.StringToDouble(attrs[2]);
					if (autoPage) {
						baseY -= dTemp;
						autoPage = false;
					}
					dTemp_ = CUtil.round(fontSize * 1.15 / scale, 3);
					ensureSpace(dTemp, dTemp_, false);
					if (dTemp >= 0)
						currentY = dTemp + baseY;
					else if (dTemp != -1)
						currentY = currentY + lastHeight;
					drawTextAt((CUtil.parseNumber(attrs[1]) + marginLeft) * scale, (pageHeight - (currentY + marginTop) - dTemp_) * scale, sBufferHolder.value);
					lastHeight = dTemp_;
					return true;
				}
			}
			/* Page number: PN <align> <xPos> <offset> <length> */
			else if (tagHolder.value.equalsIgnoreCase("PN")) {
				if (attrCount.value != 4) {
					logError(369, CDadosCarregados.formatErrorText(5, "PN", -1, ""));
					return false;
				}
				xx = CUtil.IntToString(pageNumber);
				if (capturing) {
					captureBuffer = captureBuffer + xx;
					return true;
				} else {
					if (attrs[0].equalsIgnoreCase("R") == true) /* right */
						xx = padToWidth(xx, CUtil.parseNumber(attrs[3]));
					else if (attrs[0].equalsIgnoreCase("C") == true) /* centre */
						xx = centerToWidth(xx, CUtil.parseNumber(attrs[3]));
					else
						xx = truncateToWidth(xx, CUtil.parseNumber(attrs[3]));
					dTemp = CUtil.StringToDouble(attrs[2]);
					if (autoPage) {
						baseY -= dTemp;
						autoPage = false;
					}
					dTemp_ = CUtil.round(fontSize * 1.15 / scale, 3);
					ensureSpace(dTemp, dTemp_, false);
					if (dTemp >= 0)
						currentY = dTemp + baseY;
					else if (dTemp != -1)
						currentY = currentY + lastHeight;
					drawTextAt((CUtil.parseNumber(attrs[1]) + marginLeft) * scale, (pageHeight - (currentY + marginTop) - dTemp_) * scale, xx);
					lastHeight = dTemp_;
					return true;
				}
			}
			/* Page total: PT <align> <xPos> <offset> <length> */
			else if (tagHolder.value.equalsIgnoreCase("PT")) {
				if (attrCount.value != 4) {
					logError(882, CDadosCarregados.formatErrorText(5, "PT", -1, ""));
					return false;
				}
				xx = CUtil.IntToString(pageTotal);
				if (capturing) {
					captureBuffer = captureBuffer + xx;
					return true;
				} else {
					if (attrs[0].equalsIgnoreCase("R") == true) /* right */
						xx = padToWidth(xx, CUtil.parseNumber(attrs[3]));
					else if (attrs[0].equalsIgnoreCase("C") == true) /* centre */
						xx = centerToWidth(xx, CUtil.parseNumber(attrs[3]));
					else
						xx = truncateToWidth(xx, CUtil.parseNumber(attrs[3]));
					dTemp = CUtil.StringToDouble(attrs[2]);
					if (autoPage) {
						baseY -= dTemp;
						autoPage = false;
					}
					dTemp_ = CUtil.round(fontSize * 1.15 / scale, 3);
					ensureSpace(dTemp, dTemp_, false);
					if (dTemp >= 0)
						currentY = dTemp + baseY;
					else if (dTemp != -1)
						currentY = currentY + lastHeight;
					drawTextAt((CUtil.parseNumber(attrs[1]) + marginLeft) * scale, (pageHeight - (currentY + marginTop) - dTemp_) * scale, xx);
					lastHeight = dTemp_;
					return true;
				}
			}
			/* TP takes no parameters and has no effect here */
			else if (tagHolder.value.equalsIgnoreCase("TP")) {
				if (attrCount.value != 0) {
					logError(372, CDadosCarregados.formatErrorText(5, "TP", -1, ""));
					return false;
				}
				return true;
			}
		}
		// These tags run even inside a block or while a list is open.
		if (tagHolder.value.equalsIgnoreCase("PH")) {
			inPlaceholder = true;
			placeholderBuffer = new StringBuilder();
			return true;
		} else if (tagHolder.value.equalsIgnoreCase("/PH")) {
			inPlaceholder = false;
			sourceName = placeholderBuffer.toString();
			placeholderBuffer = null;
			if (sourceName.equals("")) /* omitted */
				return true;
			// cut everything from the last '<' on
			while (true) {
				// Example: "ab<c<de" becomes "ab<c".
				if (CUtil.right(sourceName, 1).equals("<"))
					break;
				sourceName = CUtil.left(sourceName, sourceName.length() - 1);
			}
			sourceName = CUtil.left(sourceName, sourceName.length() - 1);
			return true;
		} else if (tagHolder.value.equalsIgnoreCase("PF")) {
			// PF turns on autoHeight and restarts block offsets at 0.
			autoHeight = true;
			baseY = 0;
			return true;
		} else if (tagHolder.value.equalsIgnoreCase("/PF")) {
			return true;
		} else if (tagHolder.value.equalsIgnoreCase("PD")) /* Place Holder Definition */
		{
			if (attrCount.value != 1) {
				logError(722, CDadosCarregados.formatErrorText(5, "PD", -1, ""));
				return false;
			}
			// Slot numbers in the tag are 1-based. The index is pushed on commandText so the
			// matching /PD pops the same slot even when tags are nested.
			workNum = blockIndex(CUtil.StringToInt(attrs[0]) - 1);
			placeholderActive[workNum] = true;
			fieldValues[workNum] = "";
			CUtil.pushValue(commandText, CUtil.IntToString(workNum));
			return true;
		} else if (tagHolder.value.equalsIgnoreCase("/PD")) {
			StringHolder str1 = new StringHolder("0");
			CUtil.popValue(commandText, str1);
			workNum = CUtil.StringToInt(str1.value);
			placeholderActive[workNum] = false;
			if (fieldValues[workNum].equals(""))
				return true;
			// The same trim as /PH: everything from the last '<' on is removed.
			while (true) {
				if (fieldValues[workNum].endsWith("<"))
					break;
				xx = fieldValues[workNum];
				fieldValues[workNum] = CUtil.left(xx, xx.length() - 1);
			}
			xx = fieldValues[workNum];
			fieldValues[workNum] = CUtil.left(xx, xx.length() - 1);
			return true;
		} else if (tagHolder.value.equalsIgnoreCase("LP")) {
			if (attrCount.value != 2) {
				logError(373, CDadosCarregados.formatErrorText(5, "LP", -1, ""));
				return false;
			}
			// Same 1-based slot as PD. The index goes on labelIndexHolder so the matching /LP pops
			// the same slot.
			workNum = blockIndex(CUtil.StringToInt(attrs[0]) - 1);
			blockHeights[workNum] = CUtil.StringToDouble(attrs[1]);
			// A fresh listBuffer starts only when no list is active; otherwise the existing buffer
			// keeps collecting.
			if (!hasFlag())
				listBuffer = new StringBuilder();
			flags[workNum] = true;
			labelDefinitions[workNum] = "";
			CUtil.pushValue(labelIndexHolder, CUtil.IntToString(workNum));
			return true;
		} else if (tagHolder.value.equalsIgnoreCase("/LP")) {/* End list statement block */
			StringHolder str2 = new StringHolder("0");
			CUtil.popValue(labelIndexHolder, str2);
			workNum = CUtil.StringToInt(str2.value);
			flags[workNum] = false;
			// Only when no list remains active is the buffer moved into this slot and cleared. A
			// null buffer gives an empty definition.
			if (!hasFlag()) /* flush char buffer */
			{
				if (listBuffer == null)
					labelDefinitions[workNum] = "";
				else
					labelDefinitions[workNum] = listBuffer.toString();
				listBuffer = null;
			}
			if (labelDefinitions[workNum].equals(""))
				return true;
			while (true) {
				// The empty-string test stops the trim when no '<' is present.
				if (labelDefinitions[workNum].endsWith("<") || labelDefinitions[workNum].equals(""))
					break;
				xx = labelDefinitions[workNum];
				labelDefinitions[workNum] = CUtil.left(xx, xx.length() - 1);
			}
			xx = labelDefinitions[workNum];
			labelDefinitions[workNum] = CUtil.left(xx, xx.length() - 1);
			// The row is rendered only once no list remains active.
			if (!hasFlag())
				return renderTableRow(workNum);
			return true;
		}
		return true;
	}
}
