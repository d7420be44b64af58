package com.milerel.kclientlibv40;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.pdf.PdfDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Turns the tags of a print template into label printer commands.
 */
public class BitmapPrinter
{
	// NEW FIELDS (P8)
	double pageHeight;

	/**
	 * Handles one template tag. readTag fills commandText with the tag name, fieldValues with its
	 * fields, param with the field count and tagText with any inline text; a failed read returns
	 * false. Each tag checks for an exact field count and otherwise logs an error and returns
	 * false, which stops the run.
	 */
	boolean processCommand2(StringHolder commandText,String[] fieldValues,IntRef param)
	{
		StringHolder tagText = new StringHolder("");
		if (readTag(commandText,fieldValues,param,tagText))
		{
			// /IF and EL go to runConditional before the accepting check so that a rejected branch
			// can still be switched or closed; every other tag is ignored while accepting is
			// false.
			if (commandText.value.equalsIgnoreCase("/IF") || commandText.value.equalsIgnoreCase("EL"))
				return handleConditionCommand(commandText,fieldValues,param);
			if (!accepting)
				return true;
			if (!inBlock && !hasFlag())
			{
				if (commandText.value.equalsIgnoreCase("IF") || commandText.value.equalsIgnoreCase("IA") || commandText.value.equalsIgnoreCase("IO")) 
					return handleConditionCommand(commandText,fieldValues,param);
				else if (commandText.value.equalsIgnoreCase("SQ") || commandText.value.equalsIgnoreCase("DM") || commandText.value.equalsIgnoreCase("HM") || commandText.value.equalsIgnoreCase("DS") || commandText.value.equalsIgnoreCase("TS") || commandText.value.equalsIgnoreCase("NL") || commandText.value.equalsIgnoreCase("MM") || commandText.value.equalsIgnoreCase("SP") || commandText.value.equalsIgnoreCase("CR") || commandText.value.equalsIgnoreCase("PI"))
					return handleSettingCommand(commandText,fieldValues,param,tagText);
				else if (commandText.value.equalsIgnoreCase("MD"))
				{
					if (param.value != 1)
					{
						logError(90,CDadosCarregados.formatErrorText(5,"MD",-1,""));
						return false;
					}
					if (CDadosCarregados.printerType == -4)
						appendText("^MD-60^MD" + CUtil.IntToString(CUtil.StringToInt(fieldValues[0]) + 30));
					return true;
				}
				else if (commandText.value.equalsIgnoreCase("EP"))
				{
					//End Page
					if (param.value != 0)
					{
						logError(667,CDadosCarregados.formatErrorText(5, "EP", -1, ""));
						return false;
					}
					// The page end is prepared here only when PF has not switched to automatic
					// height and measurePass is negative.
					if (!autoHeight && measurePass < 0)
						if (!printFooter())
							return false;
					StringBuilder commandBuilder = new StringBuilder("");
					if (CDadosCarregados.printerType == -4)
					{
						appendText("^XZ");
						// This header carries both margins in its ^LH part, so absolute Y restarts
						// at 0. The other language has no such origin, so baseY takes marginTop
						// instead.
						baseY = 0;
						// With pageHeight 0 the page length comes from the used height. For
						// example, marginTop 2, currentY 30, lineHeight 4 and 8 dots per unit give
						// (2+30+4)*8+1 = 289 dots.
						if (pageHeight != 0.0)
							commandBuilder.append("^XA^MNN^MUD^PON^LL" + CUtil.DoubleToString(pageHeight * dotsPerUnit, 12, 0) + "^LH" + CUtil.DoubleToString(marginLeft * dotsPerUnit, 12, 0) + "," + CUtil.DoubleToString(marginTop * dotsPerUnit, 12, 0));
						else
							commandBuilder.append("^XA^MNN^MUD^PON^LL" + CUtil.DoubleToString((marginTop + currentY + lineHeight) * dotsPerUnit + 1.0, 12, 0) + "^LH" + CUtil.DoubleToString(marginLeft * dotsPerUnit, 12, 0) + "," + CUtil.DoubleToString(marginTop * dotsPerUnit, 12, 0));
					}
					else
					{
						appendText("PRINT" + carriageReturn + escapeChar);
						baseY = marginTop;
						if (pageHeight != 0.0)
							commandBuilder.append("! " + CUtil.DoubleToString(marginLeft * dotsPerUnit, 12, 3) + " 200 200 " + CUtil.DoubleToString(pageHeight * dotsPerUnit, 12, 3) + " 1" + carriageReturn + escapeChar);
						else
							commandBuilder.append("! " + CUtil.DoubleToString(marginLeft * dotsPerUnit, 12, 3) + " 200 200 " + CUtil.DoubleToString((currentY + lineHeight + 1.0) * dotsPerUnit, 12, 3) + " 1" + carriageReturn + escapeChar);
					}
					// The header for the page just closed is built now, once its final height is
					// known, and put in place of the [PAPEL] marker. A new marker is appended to
					// hold the header of the next page. EP, TP and BR all keep this same order.
					replaceText("[PAPEL]",commandBuilder.toString());
					appendText("[PAPEL]");
					currentY = 0;
					pageNumber++;
					if (!printHeader())
						return false;
					return true;
				}
				else if (commandText.value.equalsIgnoreCase("UN"))
				{
					//Underline
					if (param.value != 1)
					{
						logError(131,CDadosCarregados.formatErrorText(5, "UN", -1, ""));
						return false;
					}
					underline = CUtil.StringToInt(fieldValues[0]) != 0;
					if (CDadosCarregados.printerType == -3)
						if (fieldValues[0].equals("Y") || fieldValues[0].equals("1"))
							appendText("UNDERLINE ON" + carriageReturn + escapeChar);
						else
							appendText("UNDERLINE OFF" + carriageReturn + escapeChar);
					return true;
				}
				else if (commandText.value.equalsIgnoreCase("FN"))
				{
					//Font Name
					if (param.value != 1)
					{
						logError(132,CDadosCarregados.formatErrorText(5, "FN", -1, ""));
						return false;
					}
					fontName = fieldValues[0];
					// In the other language lineHeight is recomputed here, so later breaks and
					// wrapping use the new font's height.
					if (CDadosCarregados.printerType == -4)
						applyZplFont();
					else
						lineHeight = fontHeight();
					return true;
				}
				else if (commandText.value.equalsIgnoreCase("FS"))
				{
					//Font Size
					if (param.value != 1)
					{
						logError(133,CDadosCarregados.formatErrorText(5, "FS", -1, ""));
						return false;
					}
					fontSize = CUtil.StringToDouble(fieldValues[0]);
					if (CDadosCarregados.printerType == -4)
						applyZplFont();
					else
						lineHeight = fontHeight();
					return true;
				}
				else if (commandText.value.equalsIgnoreCase("IM"))
				{
					//Image
					if (param.value != 5)
					{
						logError(134,CDadosCarregados.formatErrorText(5, "IM", -1, ""));
						return false;
					}
					String imagePath = CUtil.convertPath(tagText.value);
					// A path starting with [LOADED] names an image already held by the printer. It
					// is referenced by the rest of the path instead of being read and sent as
					// bitmap data.
					if (!CUtil.left(imagePath,8).equalsIgnoreCase("[LOADED]"))
					{
						if (!imagePath.startsWith("/"))
							imagePath = lineText + "/" + imagePath;
						String scaleMode = fieldValues[4];
						// In scale modes 2 and 3, an empty name or a missing file skips the image
						// and carries on. In the other modes a missing file is logged as error 810
						// and stops the run.
						if (scaleMode.equals("2") || scaleMode.equals("3"))
						{
							if (tagText.value.length() == 0)
								return true;
							if (!CUtil.fileExists(imagePath))
								return true;
						}
						Bitmap imageBitmap;
						try
						{
							if (!CUtil.fileExists(imagePath))
								throw new Exception("Image file not found!");
							InputStream inputStream = new FileInputStream(imagePath);
							imageBitmap = BitmapFactory.decodeStream(inputStream);
							if (imageBitmap == null)
								throw new Exception("Error loading image file!");
						}
						catch (Exception e)
						{
							logError(810,"Error opening image file for printing!\r\n" + e.getMessage());
							return false;
						}
						double targetX = CUtil.StringToDouble(fieldValues[1]);
						int targetWidth = CUtil.StringToInt(fieldValues[2]);
						int targetHeight = CUtil.StringToInt(fieldValues[3]);
						// Fit scaling needs at least one target size; with both zero the image
						// keeps its own size.
						if ((scaleMode.equals("1") || scaleMode.equals("3")) && targetWidth == 0 && targetHeight == 0)
							scaleMode = "0";
						if (scaleMode.equals("1") || scaleMode.equals("3"))
						{
							DoubleHolder fitWidth = new DoubleHolder(targetWidth);
							DoubleHolder fitHeight = new DoubleHolder(targetHeight);
							scaleToFit((double)imageBitmap.getWidth() / dotsPerUnit,(double)imageBitmap.getHeight() / dotsPerUnit,fitWidth.value,fitHeight.value,fitWidth,fitHeight);
							targetWidth = (int)fitWidth.value;
							targetHeight = (int)fitHeight.value;
						}
						// A zero size means the image's own size in units, e.g. 400 pixels at 8
						// dots per unit gives 50. The bitmap is rescaled only when the target
						// differs from that.
						if (targetWidth == 0)
							targetWidth = (int)((double)imageBitmap.getWidth() / dotsPerUnit);
						if (targetHeight == 0)
							targetHeight = (int)((double)imageBitmap.getHeight() / dotsPerUnit);
						if ((double)targetWidth != (double)imageBitmap.getWidth() / dotsPerUnit || targetHeight != (double)imageBitmap.getHeight() / dotsPerUnit)
							imageBitmap = Bitmap.createScaledBitmap(imageBitmap,(int)((double)targetWidth * dotsPerUnit),(int)((double)targetHeight * dotsPerUnit),true);
						if (!ensureSpace(targetX,(double)targetHeight))
							return false;
						double imageY;
						// Y rule shared by IM, IB, CX, LN and CF. A value of zero or more is an
						// offset from baseY. -1 reuses currentY, so the item sits on the same line
						// as the previous one. Any other negative value first moves currentY down
						// by lastHeight. lastHeight then takes this item's height for the next
						// relative item.
						if (targetX >= 0.0)
							imageY = targetX + baseY;
						else if (targetX == -1.0)
							imageY = currentY;
						else
						{
							currentY += lastHeight;
							imageY = currentY;
						}
						lastHeight = (double)targetHeight;
						int imageWidth = imageBitmap.getWidth();
						int imageHeight = imageBitmap.getHeight();
						// Each row is packed into whole bytes, so a 100-pixel row takes
						// ceil(100/8) = 13 bytes, and a 50-row image declares 650 bytes in total.
						// The declared sizes must match the bytes written below.
						double rowBytes = Math.ceil((double)imageWidth / 8.0);
						if (CDadosCarregados.printerType == -4)
							appendText("^FO" + scaleValue(fieldValues[0]) + "," + scaleValue(CUtil.DoubleToString(imageY, 12, 3)) + "^GFB," + CUtil.DoubleToString((double)imageHeight * rowBytes, 12, 0) + "," + CUtil.DoubleToString((double)imageHeight * rowBytes, 12, 0) + "," + CUtil.DoubleToString(rowBytes, 12, 0) + ",");
						else
							appendText("CG " + CUtil.DoubleToString(rowBytes, 12, 0) + " " + CUtil.IntToString(imageHeight) + " " + scaleValue(fieldValues[0]) + " " + scaleValue(CUtil.DoubleToString(imageY, 12, 3)) + " ");
						int[] pixels = new int[imageBitmap.getWidth() * imageBitmap.getHeight()];
						imageBitmap.getPixels(pixels,0,imageBitmap.getWidth(),0,0,imageBitmap.getWidth(),imageBitmap.getHeight());
						int[] bitMask = new int[] { 128, 64, 32, 16, 8, 4, 2, 1 };
						int pixelIndex = 0;
						for (int row = 0; row < imageHeight; row++)
						{
							int bitPosition = 0;
							int accumulator = 0;
							// The leftmost pixel of each group of eight goes into the high bit
							// 128. Dark pixels set bits and light ones leave them zero.
							for (int column = 0; column < imageWidth; column++)
							{
								if (CUtil.IsDarkPixel(pixels[pixelIndex]))
									accumulator |= bitMask[bitPosition];
								bitPosition++;
								pixelIndex++;
								if (bitPosition >= 8)
								{
									appendChar((char)accumulator);
									bitPosition = 0;
									accumulator = 0;
								}
							}
							// A row whose width is not a multiple of 8 ends with a partly filled
							// byte whose unused low bits stay zero. This keeps every row on a byte
							// boundary, matching rowBytes.
							if (bitPosition != 0)
								appendChar((char)accumulator);
						}
						// For a relative Y the image height in units is added to currentY, on top
						// of any lastHeight advance taken above.
						if (CUtil.StringToDouble(fieldValues[1]) < 0.0)
							currentY += ((double)imageHeight / dotsPerUnit);
					}
					else
					{
						double commandY = CUtil.StringToDouble(fieldValues[1]);
						CUtil.StringToInt(fieldValues[2]);
						double commandHeight = CUtil.StringToInt(fieldValues[3]);
						if (!ensureSpace(commandY,commandHeight))
							return false;
						double imageY;
						if (commandY >= 0.0)
							imageY = commandY + baseY;
						else if (commandY == -1.0)
							imageY = currentY;
						else
						{
							currentY += lastHeight;
							imageY = currentY;
						}
						lastHeight = commandHeight;
						if (CDadosCarregados.printerType == -4)
							appendText("^FO" + scaleValue(fieldValues[0]) + "," + scaleValue(CUtil.DoubleToString(imageY,12,3)) + "^XG" + CUtil.substringFrom(imagePath, 8) + ",1,1");
						else
							appendText("PCX " + scaleValue(fieldValues[0]) + " " + scaleValue(CUtil.DoubleToString(imageY,12,3)) + " !<" + CUtil.substringFrom(imagePath,8));
					}
					if (CDadosCarregados.printerType != -4)
						appendText(carriageReturn + escapeChar);
					return true;
				}
				else if (commandText.value.equalsIgnoreCase("IB"))
				{
					//Barcode printed as an image
					if (param.value != 14)
					{
						logError(686,CDadosCarregados.formatErrorText(5, "IB", -1, ""));
						return false;
					}
					String barcodeData = applyCharMap(formatField(fieldValues[0],fieldValues[1],"N","-1"));
					// Empty barcode data prints nothing and succeeds.
					if (barcodeData.equals(""))
						return true;
					int threshold = CUtil.StringToInt(fieldValues[2]);
					int barcodeType = CUtil.StringToInt(fieldValues[3]);
					double originX = CUtil.StringToDouble(fieldValues[4]);
					double widthInUnits = CUtil.StringToDouble(fieldValues[5]);
					double heightInUnits = CUtil.StringToDouble(fieldValues[6]);
					boolean includeText = fieldValues[7].equals("1") || fieldValues[7].equals("Y");
					int option1 = CUtil.StringToInt(fieldValues[8]);
					double option2 = CUtil.StringToDouble(fieldValues[9]);
					int option3 = CUtil.StringToInt(fieldValues[10]);
					boolean checksum = fieldValues[11].equals("1") || fieldValues[11].equals("Y");
					int option4 = CUtil.StringToInt(fieldValues[12]);
					boolean scale = fieldValues[13].equals("1") || fieldValues[13].equals("Y");
					if (!ensureSpace(originX,heightInUnits))
						return false;
					double barcodeY;
					if (originX >= 0.0)
						barcodeY = originX + baseY;
					else if (originX == -1.0)
						barcodeY = currentY;
					else
					{
						currentY += lastHeight;
						barcodeY = currentY;
					}
					lastHeight = heightInUnits;
					// When scale is set, a native barcode command is tried first. An empty result
					// falls back to rendering the barcode as an image.
					if (scale)
					{
						String labelCommand = buildBarcode(barcodeData,threshold,barcodeType,(int)barcodeY,(int)widthInUnits,(int)heightInUnits,includeText,option1,option2,option3,checksum,option4);
						if (!labelCommand.equals(""))
						{
							appendText(labelCommand);
							return true;
						}
					}
					// Each call gets its own numbered temporary bitmap under KPrinter_Temp below
					// basePath, so several barcodes in one run do not share a file.
					new File(CUtil.formatDirPath(basePath,false) + "KPrinter_Temp").mkdirs();
					String tempFilePath = CUtil.convertPath(CUtil.formatDirPath(basePath,false) + "KPrinter_Temp\\KPrinter_TempFile_" + CUtil.IntToString(tempFileCounter) + ".bmp");
					tempFileCounter++;
					int rotation = option3;
					// Only quarter turns are passed on; any other rotation value becomes 0.
					if (!(rotation == 90 || rotation == 180 || rotation == 270))
						rotation = 0;
					String errorMessage = renderBarcodeImage(tempFilePath,barcodeData,threshold,(int)(widthInUnits * dotsPerUnit),(int)(dotsPerUnit * heightInUnits),includeText,option1,option2,rotation,option4,checksum,1);
					if (!errorMessage.equals(""))
					{
						logError(687,CDadosCarregados.getErrorText(23) + "\r\n" + errorMessage);
						return false;
					}
					Bitmap imageBitmap;
					try
					{
						InputStream inputStream = new FileInputStream(tempFilePath);
						imageBitmap = BitmapFactory.decodeStream(inputStream);
					}
					catch (Exception e)
					{
						logError(605,"Error opening image file for printing!\r\n" + e.getMessage());
						return false;
					}
					double targetX = CUtil.StringToDouble(fieldValues[4]);
					int scaledWidth = (int)((double)imageBitmap.getWidth() / dotsPerUnit);
					int scaledHeight = (int)((double)imageBitmap.getHeight() / dotsPerUnit);
					if (scaledWidth == 0 || scaledHeight == 0)
					{
						scaledWidth = (int)((double)imageBitmap.getWidth() / dotsPerUnit);
						scaledHeight = (int)((double)imageBitmap.getHeight() / dotsPerUnit);
					}
					else
						imageBitmap = Bitmap.createScaledBitmap(imageBitmap,(int)((double)scaledWidth * dotsPerUnit),(int)((double)scaledHeight * dotsPerUnit),true);
					// Room is checked again with the height of the rendered bitmap, which can
					// differ from the requested height checked earlier.
					heightInUnits = (double)scaledHeight;
					if (!ensureSpace(targetX,heightInUnits))
						return false;
					double imageY;
					if (targetX >= 0.0)
						imageY = targetX + baseY;
					else if (targetX == -1.0)
						imageY = currentY;
					else
					{
						currentY += lastHeight;
						imageY = currentY;
					}
					lastHeight = heightInUnits;
					int bitmapWidth = imageBitmap.getWidth();
					int bitmapHeight = imageBitmap.getHeight();
					double rowBytes = Math.ceil((double)bitmapWidth / 8.0);
					if (CDadosCarregados.printerType == -4)
						appendText("^FO" + scaleValue(fieldValues[3]) + "," + scaleValue(CUtil.DoubleToString(imageY,12,3)) + "^GFB," + CUtil.DoubleToString((double)bitmapHeight * rowBytes,12,0) + "," + CUtil.DoubleToString((double)bitmapHeight * rowBytes,12,0) + "," + CUtil.DoubleToString(rowBytes,12,0) + ",");
					else
						appendText("CG " + CUtil.DoubleToString(rowBytes, 12, 0) + " " + CUtil.IntToString(bitmapHeight) + " " + scaleValue(fieldValues[3]) + " " + scaleValue(CUtil.DoubleToString(imageY,12,3)) + " ");
					int[] pixels = new int[imageBitmap.getWidth() * imageBitmap.getHeight()];
					imageBitmap.getPixels(pixels,0,imageBitmap.getWidth(),0,0,imageBitmap.getWidth(),imageBitmap.getHeight());
					int[] bitMask = new int[] { 128, 64, 32, 16, 8, 4, 2, 1 };
					int pixelIndex = 0;
					for (int row = 0; row < bitmapHeight; row++)
					{
						int bitPosition = 0;
						int accumulator = 0;
						for (int column = 0; column < bitmapWidth; column++)
						{
							if (CUtil.IsDarkPixel(pixels[pixelIndex]))
								accumulator |= bitMask[bitPosition];
							bitPosition++;
							pixelIndex++;
							if (bitPosition >= 8)
							{
								appendChar((char)accumulator);
								bitPosition = 0;
								accumulator = 0;
							}
						}
						if (bitPosition != 0)
							appendChar((char)accumulator);
					}
					if (CUtil.StringToDouble(fieldValues[4]) < 0.0)
						currentY += ((double)bitmapHeight / dotsPerUnit);
					if (CDadosCarregados.printerType != -4)
						appendText(carriageReturn + escapeChar);
					return true;
				}
				else if (commandText.value.equalsIgnoreCase("CX"))
				{
					//Box
					if (param.value != 5)
					{
						logError(145,CDadosCarregados.formatErrorText(5, "CX", -1, ""));
						return false;
					}
					double commandX = CUtil.StringToDouble(fieldValues[0]);
					double commandY = CUtil.StringToDouble(fieldValues[1]);
					double commandWidth = CUtil.StringToDouble(fieldValues[2]);
					double commandHeight = CUtil.StringToDouble(fieldValues[3]);
					if (commandY >= 0.0)
					{
						// With a non-negative Y the fourth field is an absolute bottom edge, so
						// the room needed is bottom minus top. With a relative Y it is a height.
						if (!ensureSpace(commandY,commandHeight - commandY))
							return false;
					}
					else
					{
						if (!ensureSpace(commandY,commandHeight))
							return false;
					}
					double boxTop;
					double boxBottom;
					if (commandY >= 0.0)
					{
						boxTop = commandY + baseY;
						boxBottom = commandHeight + baseY;
						currentY = boxTop;
					}
					else if (commandY == -1.0)
					{
						boxTop = currentY;
						boxBottom = commandHeight + boxTop;
					}
					else
					{
						currentY += lastHeight;
						boxTop = currentY;
						boxBottom = commandHeight + boxTop;
					}
					double boxHeight = lastHeight = boxBottom - boxTop;
					String lineThickness;
					if (CUtil.StringToDouble(fieldValues[4]) == 0.0)
						lineThickness = "1";
					else if (CDadosCarregados.printerType == -4)
						lineThickness = fieldValues[4];
					else
						lineThickness = CUtil.DoubleToString(dotsPerUnit * CUtil.StringToDouble(fieldValues[4]),12,0);
					// The third field is a right edge: a box from x 10 to 60 is sent as 50 units
					// wide. A zero thickness is sent as 1 dot.
					if (CDadosCarregados.printerType == -4)
						appendText("^FO" + scaleValue(fieldValues[0]) + "," + scaleValue(CUtil.DoubleToString(boxTop,12,0)) + "^GB" + scaleValue(CUtil.DoubleToString(commandWidth - commandX,12,2)) + "," + scaleValue(CUtil.DoubleToString(boxHeight,12,2)) + "," + lineThickness + "^FS");
					else
						appendText("BOX " + scaleValue(fieldValues[0]) + " " + scaleValue(CUtil.DoubleToString(boxTop,12,3)) + " " + scaleValue(fieldValues[2]) + " " + scaleValue(CUtil.DoubleToString(boxBottom,12,3)) + " " + lineThickness + carriageReturn + escapeChar);
					return true;
				}
				else if (commandText.value.equalsIgnoreCase("LN"))
				{
					//Line
					if (param.value != 5)
					{
						logError(146,CDadosCarregados.formatErrorText(5, "LN", -1, ""));
						return false;
					}
					double startX = CUtil.StringToDouble(fieldValues[0]);
					double startY = CUtil.StringToDouble(fieldValues[1]);
					double endX = CUtil.StringToDouble(fieldValues[2]);
					double endY = CUtil.StringToDouble(fieldValues[3]);
					double resolvedStartY;
					double resolvedEndY;
					// Room is checked from the upper of the two ends over the vertical span, so a
					// line drawn upward needs the same space as one drawn downward.
					if (startY >= 0.0)
					{
						if (startY < endY)
						{
							if (!ensureSpace(startY,endY - startY))
								return false;
						}
						else
						{
							if (!ensureSpace(endY,startY - endY))
								return false;
						}
						resolvedStartY = startY + baseY;
						resolvedEndY = endY + baseY;
						currentY = Math.min(resolvedStartY,resolvedEndY);
					}
					else if (startY == -1.0)
					{
						if (!ensureSpace(startY,endY))
							return false;
						resolvedStartY = currentY;
						resolvedEndY = endY + resolvedStartY;
					}
					else
					{
						if (!ensureSpace(startY,endY))
							return false;
						currentY += lastHeight;
						resolvedStartY = currentY;
						resolvedEndY = endY + resolvedStartY;
					}
					lastHeight = Math.abs(resolvedEndY - resolvedStartY);
					int direction = endX < startX ? -1 : endX == startX ? 0 : 1;
					// A thickness written with a leading minus marks a dashed line; the thickness
					// itself uses the absolute value.
					boolean dashed = CUtil.left(fieldValues[4],1).equals("-");
					double lineThickness = CUtil.StringToDouble(fieldValues[4]) != 0.0  ? Math.abs(CUtil.StringToDouble(fieldValues[4])) * dotsPerUnit : 1.0;
					double startXDots = CUtil.StringToDouble(fieldValues[0]) * dotsPerUnit;
					double startYDots = dotsPerUnit * resolvedStartY;
					double endXDots = CUtil.StringToDouble(fieldValues[2]) * dotsPerUnit;
					double endYDots = dotsPerUnit * resolvedEndY;
					if (dashed)
					{
						if (startXDots == endXDots)
						{
							// For a dashed vertical line the X is shifted so the thick edge ends
							// at the next whole unit. For example, x 10, thickness 1.5 and 8 dots
							// per unit give 12 dots, and (10 + 2) * 8 - 12 = 84 dots instead of
							// 80. Horizontal dashed lines get the same shift on Y.
							startXDots = CUtil.StringToDouble(fieldValues[0]) + Math.ceil(lineThickness / dotsPerUnit);
							startXDots = startXDots * dotsPerUnit - lineThickness;
							endXDots = startXDots;
						}
						else if (startYDots == endYDots)
						{
							startYDots = resolvedStartY + Math.ceil(lineThickness / dotsPerUnit);
							startYDots = startYDots * dotsPerUnit - lineThickness;
							endYDots = startYDots;
						}
					}
					if (CDadosCarregados.printerType == -4)
					{
						// When the end lies above the start, the line is drawn from the end's Y
						// with the R orientation so the height sent stays positive.
						if (resolvedEndY < resolvedStartY)
							appendText("^FO" + CUtil.DoubleToString(startXDots,12,3) + "," + CUtil.DoubleToString(endYDots,12,0) + "^GD" + CUtil.DoubleToString(endXDots - startXDots,12,2) + "," + CUtil.DoubleToString(startYDots - endYDots,12,0) + "," + CUtil.DoubleToString(lineThickness,12,0) + ",B,R^FS");
						else
							appendText("^FO" + CUtil.DoubleToString(startXDots,12,3) + "," + CUtil.DoubleToString(startYDots,12,0) + "^GD" + CUtil.DoubleToString(endXDots - startXDots,12,2) + "," + CUtil.DoubleToString(endYDots - startYDots,12,0) + "," + CUtil.DoubleToString(lineThickness,12,0) + ",B,L^FS");
					}
					else
						appendText("L " + CUtil.DoubleToString(startXDots,12,3) + " " + CUtil.DoubleToString(startYDots,12,3) + " " + CUtil.DoubleToString(endXDots,12,3) + " " + CUtil.DoubleToString(endYDots,12,3) + " " + CUtil.DoubleToString(lineThickness,12,0) + carriageReturn + escapeChar);
					return true;
				}
				else if (commandText.value.equalsIgnoreCase("CF"))
				{
					//Circle
					if (param.value != 4)
					{
						logError(210,CDadosCarregados.formatErrorText(5, "CF", -1, ""));
						return false;
					}
					double commandY = CUtil.StringToDouble(fieldValues[1]);
					if (!ensureSpace(commandY,CUtil.StringToDouble(fieldValues[2])))
						return false;
					if (commandY >= 0.0)
					{
						commandY += baseY;
						currentY = commandY;
					}
					else if (commandY == -1.0)
						commandY = currentY;
					else if (commandY < -1.0)
					{
						currentY += lastHeight;
						commandY = currentY;
					}
					lastHeight = CUtil.StringToDouble(fieldValues[2]);
					String lineThickness;
					if (CUtil.StringToDouble(fieldValues[4]) == 0.0)
						lineThickness = "1";
					else
						lineThickness = CUtil.DoubleToString(CUtil.StringToDouble(fieldValues[4]) * dotsPerUnit,12,0);
					double radius = CUtil.StringToDouble(fieldValues[2]);
					double cornerX = CUtil.StringToDouble(fieldValues[0]) - radius;
					double cornerY = commandY - radius;
					// The origin is the top-left corner of the circle's bounding square, the
					// center minus the radius. The size sent is the diameter, e.g. radius 5 at 8
					// dots per unit gives 80. Only this language emits a circle; for the others
					// only the position fields change.
					if (CDadosCarregados.printerType == -4)
						appendText("^FO" + scaleValue(CUtil.DoubleToString(cornerX,12,0)) + "," + scaleValue(CUtil.DoubleToString(cornerY,12,0)) + "^GC" + CUtil.DoubleToString(radius * dotsPerUnit * 2.0,12,0) + "," + lineThickness + ",B^FS");
					return true;
				}
				else if (commandText.value.equalsIgnoreCase("CT"))
				{
					//Text
					if (param.value != 4)
					{
						logError(151,CDadosCarregados.formatErrorText(5, "CT", -1, ""));
						return false;
					}
					tagText.value = applyCharMap(tagText.value);
					// Inside an AP block, text is added to captureBuffer instead of being printed;
					// /AP prints the collected text as one field.
					if (capturing)
						captureBuffer += tagText.value;
					else
						return printText(tagText.value,fieldValues[0],fieldValues[1],fieldValues[2],fieldValues[3]);
					return true;
				}
				else if (commandText.value.equalsIgnoreCase("CA"))
				{
					//MultiField Text
					if (param.value != 8)
					{
						logError(152,CDadosCarregados.formatErrorText(5, "CA", -1, ""));
						return false;
					}
					String fieldText = formatField(fieldValues[0],fieldValues[1],fieldValues[2],fieldValues[7]);
					if (capturing)
						captureBuffer += fieldText;
					else
						return printText(fieldText,fieldValues[3],fieldValues[4],fieldValues[5],fieldValues[6]);
					return true;
				}
				else if (commandText.value.equalsIgnoreCase("CM"))
				{
					//Multiline MultiField Text
					if (param.value != 9)
					{
						logError(153,CDadosCarregados.formatErrorText(5, "CM", -1, ""));
						return false;
					}
					StringHolder multilineText = new StringHolder(formatField(fieldValues[0],fieldValues[1],fieldValues[2],fieldValues[7]));
					double pagePosition = CUtil.StringToDouble(fieldValues[8]);
					multilineText.value = applyCharMap(multilineText.value);
					if (capturing)
					{
						captureBuffer += multilineText.value;
						return true;
					}
					// A negative height prints every wrapped line.
					if (!(pagePosition >= 0.0))
					{
						multilineText.value = normalizeNewlines(multilineText.value);
						String lineValue = nextWrappedLine(multilineText,(int)CUtil.StringToDouble(fieldValues[6]));
						boolean firstField = true;
						while (!lineValue.equals("") || !multilineText.value.equals(""))
						{
							if (firstField)
								firstField = false;
							else
							{
								// After the first line, a -1 Y becomes -2 so later lines move down
								// by lastHeight instead of reusing the same line. baseY moves down
								// as well.
								if (fieldValues[5].equals("-1"))
									fieldValues[5] = "-2";
								baseY += lastHeight;
							}
							if (!printText(lineValue,fieldValues[3],fieldValues[4],fieldValues[5],fieldValues[6]))
								return false;
							lineValue = nextWrappedLine(multilineText,(int)CUtil.StringToDouble(fieldValues[6]));
						}
						return true;
					}
					// Print wrapped lines only while they fit above the given height
					double maxY = currentY + pagePosition;
					multilineText.value = normalizeNewlines(multilineText.value);
					String lineValue = nextWrappedLine(multilineText,(int)CUtil.StringToDouble(fieldValues[6]));
					String verticalAlignOverride = fieldValues[5];
					// With no text or no room, printField still runs once with empty text so the
					// field's positioning is applied.
					if (lineValue.equals("") || currentY + lineHeight >= maxY)
						return printText("",fieldValues[3],fieldValues[4],fieldValues[5],fieldValues[6]);
					while (!lineValue.equals("") && currentY + lineHeight < maxY)
					{
						if (!lineValue.equals(""))
							if (!printText(lineValue,fieldValues[3],fieldValues[4],verticalAlignOverride,fieldValues[6]))
								return false;
						lineValue = nextWrappedLine(multilineText,(int)CUtil.StringToDouble(fieldValues[6]));
						// Only the first line uses the template's vertical value; later lines
						// always advance with -2.
						verticalAlignOverride = "-2";
					}
					return true;
				}
				else if (commandText.value.equalsIgnoreCase("BC"))
				{
					//Barcode
					if (param.value != 9)
					{
						logError(154,CDadosCarregados.formatErrorText(5, "BC", -1, ""));
						return false;
					}
					String barcodeData = formatField(fieldValues[0],fieldValues[1],"N","-1");
					double yPosition = CUtil.StringToDouble(fieldValues[4]);
					// A non-negative Y is absolute from baseY and -1 stays on the current line.
					// Any other negative value moves down by the barcode height in the eighth
					// field plus one.
					if (yPosition >= 0.0)
						currentY = yPosition + baseY;
					else if (yPosition != -1.0)
						currentY += (CUtil.StringToDouble(fieldValues[7]) + 1.0);
					// The BT and BT OFF pair around the barcode is sent only when the ninth field
					// is exactly "Y".
					if (fieldValues[8].equals("Y"))
						appendText("BT " + fontName + " " + CUtil.DoubleToString(fontSize,12,0) + " 1" + carriageReturn + escapeChar);
					appendText("B " + fieldValues[2] + " " + fieldValues[5] + " " + fieldValues[6] + " " + fieldValues[7] + " " + scaleValue(fieldValues[3]) + " " + scaleValue(CUtil.DoubleToString(currentY,12,2)) + " " + barcodeData + carriageReturn + escapeChar);
					if (fieldValues[8].equals("Y"))
						appendText("BT OFF" + carriageReturn + escapeChar);
					return true;
				}
				else if (commandText.value.equalsIgnoreCase("DN"))
				{
					//Text printed only when the number matches
					if (param.value != 5)
					{
						logError(155,CDadosCarregados.formatErrorText(5, "DN", -1, ""));
						return false;
					}
					int pageIndex = CUtil.StringToInt(fieldValues[0]);
					// The text prints only when copies equals the number in the first field;
					// otherwise the tag is skipped with success.
					if (copies != pageIndex)
						return true;
					tagText.value = applyCharMap(tagText.value);
					if (capturing)
						captureBuffer += tagText.value;
					else
						return printText(tagText.value,fieldValues[1],fieldValues[2],fieldValues[3],fieldValues[4]);
					return true;
				}
				else if (commandText.value.equalsIgnoreCase("AP"))
				{
					//Start Data Capture
					if (param.value != 0)
					{
						logError(169,CDadosCarregados.formatErrorText(5, "AP", -1, ""));
						return false;
					}
					// Capture starts empty each time, so a second AP discards text collected since
					// the previous one.
					captureBuffer = "";
					capturing = true;
					return true;
				}
				else if (commandText.value.equalsIgnoreCase("/AP"))
				{
					//Stop Data Capture
					if (param.value != 4)
					{
						logError(170,CDadosCarregados.formatErrorText(5, "/AP", -1, ""));
						return false;
					}
					capturing = false;
					return printText(captureBuffer,fieldValues[0],fieldValues[1],fieldValues[2],fieldValues[3]);
				}
				else if (commandText.value.equalsIgnoreCase("BR"))
				{
					//Line Break
					if (param.value != 0 && param.value != 1)
					{
						logError(171,CDadosCarregados.formatErrorText(5, "BR", -1, ""));
						return false;
					}
					if (capturing)
					{
						// Inside a capture, a break adds CRLF to the captured text and moves
						// nothing.
						captureBuffer += "\r\n";
						return true;
					}
					double advanceHeight;
					// Without a field, the break advances by the height of the last printed item.
					if (param.value == 0)
						advanceHeight = lastHeight;
					else
						advanceHeight = CUtil.StringToDouble(fieldValues[0]);
					// A break starts a new page only with a fixed pageHeight, when the advance
					// plus one unit would pass the bottom margin. For example, pageHeight 100,
					// marginBottom 5, currentY 90 and an advance of 5 break, since 95 < 96. With
					// pageHeight 0 the page just grows.
					if (pageHeight - marginBottom < currentY + advanceHeight + 1.0 && pageHeight != 0.0)
					{
						StringBuilder commandBuilder;
						if (CDadosCarregados.printerType == -4)
						{
							appendText("^XZ");
							baseY = 0;
							commandBuilder = new StringBuilder("^XA^MNN^MUD^PON^LL" + CUtil.DoubleToString(pageHeight * dotsPerUnit, 12, 0) + "^LH" + CUtil.DoubleToString(marginLeft * dotsPerUnit, 12, 0) + "," + CUtil.DoubleToString(marginTop * dotsPerUnit, 12, 0));
						}
						else
						{
							appendText("PRINT" + carriageReturn + escapeChar);
							baseY = marginTop;
							commandBuilder = new StringBuilder("! " + CUtil.DoubleToString(marginLeft * dotsPerUnit, 12, 3) + " 200 200 " + CUtil.DoubleToString(pageHeight * dotsPerUnit, 12, 3) + " 1" + carriageReturn + escapeChar);
						}
						replaceText("[PAPEL]",commandBuilder.toString());
						appendText("[PAPEL]");
						currentY = 0;
						pageNumber++;
						if (!printHeader())
							return false;
					}
					// After a page break currentY restarts at 0 and the advance is still applied,
					// so the next line lands one advance below the top.
					currentY += advanceHeight;
					// The next BR without a field advances by one text line.
					lastHeight = lineHeight;
					return true;
				}
				else if (commandText.value.equalsIgnoreCase("DA"))
				{
					//Date
					if (param.value != 4)
					{
						logError(172,CDadosCarregados.formatErrorText(5, "DA", -1, ""));
						return false;
					}
					StringHolder dateValue = new StringHolder("");
					CUtil.getDateTime(dateValue,new StringHolder(""));
					dateValue.value = CUtil.formatDate(dateValue.value,dateFormat);
					if (capturing)
						captureBuffer += dateValue.value;
					else
						return printText(dateValue.value,fieldValues[0],fieldValues[1],fieldValues[2],fieldValues[3]);
					return true;
				}
				else if (commandText.value.equalsIgnoreCase("HA"))
				{
					//Time
					if (param.value != 4)
					{
						logError(173,CDadosCarregados.formatErrorText(5, "HA", -1, ""));
						return false;
					}
					StringHolder dateValue = new StringHolder("");
					StringHolder timeValue = new StringHolder("");
					CUtil.getDateTime(dateValue,timeValue);
					timeValue.value = CUtil.formatTime(timeValue.value,timeFormat);
					if (capturing)
						captureBuffer += timeValue.value;
					else
						return printText(timeValue.value,fieldValues[0],fieldValues[1],fieldValues[2],fieldValues[3]);
					return true;
				}
				else if (commandText.value.equalsIgnoreCase("PN"))
				{
					//Page Number
					if (param.value != 4)
					{
						logError(174,CDadosCarregados.formatErrorText(5, "PN", -1, ""));
						return false;
					}
					String pageText = CUtil.IntToString(pageNumber);
					if (capturing)
						captureBuffer += pageText;
					else
						return printText(pageText,fieldValues[0],fieldValues[1],fieldValues[2],fieldValues[3]);
					return true;
				}
				else if (commandText.value.equalsIgnoreCase("PT"))
				{
					//Page Total
					if (param.value != 4)
					{
						logError(879,CDadosCarregados.formatErrorText(5, "PT", -1, ""));
						return false;
					}
					String pageTotalText = CUtil.IntToString(pageTotal);
					if (capturing)
						captureBuffer += pageTotalText;
					else
						return printText(pageTotalText,fieldValues[0],fieldValues[1],fieldValues[2],fieldValues[3]);
					return true;
				}
				else if (commandText.value.equalsIgnoreCase("TP"))
				{
					//Page break
					if (param.value != 0)
					{
						logError(176,CDadosCarregados.formatErrorText(5, "TP", -1, ""));
						return false;
					}
					// Same page change as EP, but without prepareEndPage.
					StringBuilder commandBuilder;
					if (CDadosCarregados.printerType == -4)
					{
						appendText("^XZ");
						baseY = 0;
						if (pageHeight != 0.0)
							commandBuilder = new StringBuilder("^XA^MNN^MUD^PON^LL" + CUtil.DoubleToString(pageHeight * dotsPerUnit, 12, 0) + "^LH" + CUtil.DoubleToString(marginLeft * dotsPerUnit, 12, 0) + "," + CUtil.DoubleToString(marginTop * dotsPerUnit, 12, 0));
						else
							commandBuilder = new StringBuilder("^XA^MNN^MUD^PON^LL" + CUtil.DoubleToString((marginTop + currentY + lineHeight) * dotsPerUnit + 1.0, 12, 0) + "^LH" + CUtil.DoubleToString(marginLeft * dotsPerUnit, 12, 0) + "," + CUtil.DoubleToString(marginTop * dotsPerUnit, 12, 0));
					}
					else
					{
						appendText("PRINT" + carriageReturn + escapeChar);
						baseY = marginTop;
						if (pageHeight != 0.0)
							commandBuilder = new StringBuilder("! " + CUtil.DoubleToString(marginLeft * dotsPerUnit, 12, 3) + " 200 200 " + CUtil.DoubleToString(pageHeight * dotsPerUnit, 12, 3) + " 1" + carriageReturn + escapeChar);
						else
							commandBuilder = new StringBuilder("! " + CUtil.DoubleToString(marginLeft * dotsPerUnit, 12, 3) + " 200 200 " + CUtil.DoubleToString((currentY + lineHeight + 1.0) * dotsPerUnit, 12, 3) + " 1" + carriageReturn + escapeChar);
					}
					replaceText("[PAPEL]",commandBuilder.toString());
					appendText("[PAPEL]");
					currentY = 0;
					pageNumber++;
					if (!printHeader())
						return false;
				}
			}
			// These block tags are also reached inside a block or while output is suspended, as
			// long as accepting is true.
			if (commandText.value.equalsIgnoreCase("PH"))
			{
				//Start capturing into the placeholder buffer
				inPlaceholder = true;
				placeholderBuffer = new StringBuilder();
				return true;
			}
			else if (commandText.value.equalsIgnoreCase("/PH"))
			{
				//Stop capturing; drop the trailing tag
				inPlaceholder = false;
				sourceName = placeholderBuffer.toString();
				placeholderBuffer = null;
				if (sourceName.equals(""))
					return true;
				// The collected text ends with the closing tag itself. Everything from the last
				// "<" on is cut off, so "abc<tag" becomes "abc".
				while (!sourceName.endsWith("<"))
					sourceName = CUtil.left(sourceName,sourceName.length() - 1);
				sourceName = CUtil.left(sourceName,sourceName.length() - 1);
				return true;
			}
			else if (commandText.value.equalsIgnoreCase("PF"))
			{
				// PF turns on automatic height, which skips prepareEndPage at EP, and makes
				// absolute Y start at 0.
				autoHeight = true;
				baseY = 0;
				return true;
			}
			else if (commandText.value.equalsIgnoreCase("/PF"))
			{
				return true;
			}
			else if (commandText.value.equalsIgnoreCase("PD"))
			{
				//Placeholder
				if (param.value != 1)
				{
					logError(720,CDadosCarregados.formatErrorText(5, "PD", -1, ""));
					return false;
				}
				int placeholderIndex = CUtil.StringToInt(fieldValues[0]) - 1;
				placeholderIndex = blockIndex(placeholderIndex);
				// The 1-based template index is normalized before use. It is pushed as text so /PD
				// closes the most recently opened PD.
				placeholderActive[placeholderIndex] = true;
				this.fieldValues[placeholderIndex] = "";
				CUtil.pushValue(this.commandText,CUtil.IntToString(placeholderIndex));
				return true;
			}
			else if (commandText.value.equalsIgnoreCase("/PD"))
			{
				//End Placeholder
				StringHolder placeholderHolder = new StringHolder("0");
				CUtil.popValue(this.commandText,placeholderHolder);
				int placeholderIndex = CUtil.StringToInt(placeholderHolder.value);
				placeholderActive[placeholderIndex] = false;
				if (this.fieldValues[placeholderIndex].equals(""))
					return true;
				while (!this.fieldValues[placeholderIndex].endsWith("<"))
					this.fieldValues[placeholderIndex] = CUtil.left(this.fieldValues[placeholderIndex],this.fieldValues[placeholderIndex].length() - 1);
				this.fieldValues[placeholderIndex] = CUtil.left(this.fieldValues[placeholderIndex],this.fieldValues[placeholderIndex].length() - 1);
				return true;
			}
			else if (commandText.value.equalsIgnoreCase("LP"))
			{
				//Label
				if (param.value != 2)
				{
					logError(177,CDadosCarregados.formatErrorText(5, "LP", -1, ""));
					return false;
				}
				int labelNumber = CUtil.StringToInt(fieldValues[0]) - 1;
				labelNumber = blockIndex(labelNumber);
				blockHeights[labelNumber] = CUtil.StringToDouble(fieldValues[1]);
				// A new listBuffer is started only while output is not suspended. If output is
				// still suspended at /LP, the label keeps the empty definition set below and
				// nothing is printed.
				if (!hasFlag())
					listBuffer = new StringBuilder();
				flags[labelNumber] = true;
				labelDefinitions[labelNumber] = "";
				CUtil.pushValue(labelIndexHolder,CUtil.IntToString(labelNumber));
				return true;
			}
			else if (commandText.value.equalsIgnoreCase("/LP"))
			{
				//End label
				StringHolder labelNumberHolder = new StringHolder("0");
				CUtil.popValue(labelIndexHolder,labelNumberHolder);
				int labelNumber = CUtil.StringToInt(labelNumberHolder.value);
				flags[labelNumber] = false;
				if (!hasFlag())
				{
					if (listBuffer == null)
						labelDefinitions[labelNumber] = "";
					else
						labelDefinitions[labelNumber] = listBuffer.toString();
					listBuffer = null;
				}
				if (labelDefinitions[labelNumber].equals(""))
					return true;
				// Same trim as for placeholders; the empty check stops the loop on text with no
				// "<".
				while (!labelDefinitions[labelNumber].endsWith("<") && !labelDefinitions[labelNumber].equals(""))
					labelDefinitions[labelNumber] = CUtil.left(labelDefinitions[labelNumber],labelDefinitions[labelNumber].length() - 1);
				labelDefinitions[labelNumber] = CUtil.left(labelDefinitions[labelNumber],labelDefinitions[labelNumber].length() - 1);
				// The label is printed as soon as its definition is complete.
				if (!hasFlag())
					return printGroupRows(labelNumber);
				else
					return true;
			}
			return true;
		}
		return false;
	}// processCommand2

}
