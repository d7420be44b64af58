package com.milerel.kclientlibv40;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.pdf.PdfDocument;

import java.io.File;
import java.io.FileInputStream;

public class BitmapPrinter {

    // NEW FIELDS (P18)
    String printData = "";
    boolean active;
    PrinterDriver driver;
    String reportName;
    String printerName;
    String printerPort;


    boolean processOp(StringHolder sa, String[] s, IntRef ia) {
        boolean bA;
        String sD, s2, sC, sz;
        StringHolder sb = new StringHolder("");
        if (!readTag(sa, s, ia, sb)) return false;

        // Closing and else tags are checked before accepting, so a false branch can still be
        // switched or ended. Every other tag is skipped while the condition is false.
        if (sa.value.equalsIgnoreCase("/IF") || sa.value.equalsIgnoreCase("EL")) {
            return handleConditionCommand(sa, s, ia);
        }
        if (!accepting) return true;
        sD = String.valueOf((char) 27);
        // Output tags are handled only while output is neither suppressed nor being recorded
        if (!inBlock && !hasFlag()) {
            if (sa.value.equalsIgnoreCase("IF") || sa.value.equalsIgnoreCase("IA") ||
                    sa.value.equalsIgnoreCase("IO")) return handleConditionCommand(sa, s, ia);
            if (sa.value.equalsIgnoreCase("SQ") || sa.value.equalsIgnoreCase("DM") ||
                    sa.value.equalsIgnoreCase("HM") || sa.value.equalsIgnoreCase("DS") ||
                    sa.value.equalsIgnoreCase("TS") || sa.value.equalsIgnoreCase("NL") ||
                    sa.value.equalsIgnoreCase("MM") || sa.value.equalsIgnoreCase("SP") ||
                    sa.value.equalsIgnoreCase("CR") || sa.value.equalsIgnoreCase("PI")) {
                return handleSettingCommand(sa, s, ia, sb);
            } else if (sa.value.equalsIgnoreCase("EP")) {
                if (ia.value != 0) {
                    logError(956, CDadosCarregados.formatErrorText(5, "EP", -1, ""));
                    return false;
                }
                // The footer runs here only when no PF tag has been reached and no footer is
                // running now (measurePass < 0). This keeps an EP inside the footer from starting it
                // again.
                if (!autoHeight && measurePass < 0 && !processPageFooter()) return false;
                appendText("\n");
                currentY = 0.0;
                pageNumber += 1;
                // A new page starts at currentY 0 with the next page number, then the page header
                // runs.
                if (!processPageHeader()) return false;
                return true;
            } else if (sa.value.equalsIgnoreCase("BD")) {
                if (ia.value != 1) {
                    logError(957, CDadosCarregados.formatErrorText(5, "BD", -1, ""));
                    return false;
                }
                bold = (CUtil.StringToInt(s[0]) != 0);
                setFontMode();
                return true;
            } else if (sa.value.equalsIgnoreCase("UN")) {
                if (ia.value != 1) {
                    logError(958, CDadosCarregados.formatErrorText(5, "UN", -1, ""));
                    return false;
                }
                underline = (CUtil.StringToInt(s[0]) != 0);
                setFontMode();
                return true;
            } else if (sa.value.equalsIgnoreCase("FN")) {
                if (ia.value != 1) {
                    logError(959, CDadosCarregados.formatErrorText(5, "FN", -1, ""));
                    return false;
                }
                fontName = s[0];
                setFontMode();
                return true;
            } else if (sa.value.equalsIgnoreCase("FS")) {
                if (ia.value != 1) {
                    logError(960, CDadosCarregados.formatErrorText(5, "FS", -1, ""));
                    return false;
                }
                fontSize = CUtil.StringToDouble(s[0]);
                setFontMode();
                return true;
            } else if (sa.value.equalsIgnoreCase("IM")) {
                if (ia.value != 5) {
                    logError(961, CDadosCarregados.formatErrorText(5, "IM", -1, ""));
                    return false;
                }
                sC = CUtil.resolvePath(sb.value);
                // Relative image paths are resolved against lineText.
                if (!sC.startsWith("/")) sC = lineText + "/" + sC;
                String sE = s[4]; // scale mode
                // Modes 2 and 3 tolerate a missing image: an empty name or an absent file prints
                // nothing and is not an error.
                if (sE.equals("2") || sE.equals("3")) {
                    if (sb.value.length() == 0) return true;
                    if (!CUtil.fileExists(sC)) return true;
                }
                Bitmap b1;
                try {
                    b1 = BitmapFactory.decodeStream(new FileInputStream(sC));
                } catch (Exception ex) {
                    logError(810, "Error opening image file for printing!\r\n" + ex.getMessage());
                    return false;
                }
                double yPos = CUtil.StringToDouble(s[1]);
                int width = CUtil.StringToInt(s[2]);
                int height = CUtil.StringToInt(s[3]);
                // Modes 1 and 3 fit the image into a width by height box. With no box given they
                // act as mode 0, the natural size.
                if ((sE.equals("1") || sE.equals("3")) && width == 0 && height == 0)
                    sE = "0";
                if (sE.equals("1") || sE.equals("3")) {
                    DoubleHolder dh1 = new DoubleHolder(width);
                    DoubleHolder dh2 = new DoubleHolder(height);
                    // Natural size in units is pixels / dotsPerUnit. For example, 400 px at 8 dots
                    // per unit is 50 units.
                    scaleToFit(b1.getWidth() / dotsPerUnit, b1.getHeight() / dotsPerUnit,
                            dh1.value, dh2.value, dh1, dh2);
                    width = (int) dh1.value;
                    height = (int) dh2.value;
                }
                if (width == 0) width = (int) (b1.getWidth() / dotsPerUnit);
                if (height == 0) height = (int) (b1.getHeight() / dotsPerUnit);
                // Rescale only when the size asked for differs from the natural size. The target
                // in pixels is units * dotsPerUnit.
                if ((double) width != b1.getWidth() / dotsPerUnit ||
                        (double) height != b1.getHeight() / dotsPerUnit) {
                    b1 = Bitmap.createScaledBitmap(b1,
                            (int) ((double) width * dotsPerUnit), (int) ((double) height * dotsPerUnit), true);
                }
                // A yPos of 0 or more is an absolute position, fed relative to currentY. -1 stays
                // on the current line, and any other negative value starts a new line.
                if (yPos >= 0.0) {
                    // feed paper down to the requested position, at most 255 dots per line feed
                    yPos -= currentY;
                    // Only whole units are fed. A target above the current position feeds nothing,
                    // since paper is never moved back.
                    yPos = Math.floor(yPos);
                    if (yPos < 0.0) yPos = 0.0;
                    if (yPos > 0.0) {
                        while (yPos > 0.0) {
                            // Feed in chunks of floor(255 / dotsPerUnit) units, so the dot count
                            // sent as one byte stays within 255. For example, with 8 dots per unit
                            // a chunk is 31 units (248 dots), and a 70-unit move goes out as 31,
                            // 31 and 8.
                            double d3 = Math.floor(255.0 / dotsPerUnit);
                            d3 = Math.min(d3, yPos);
                            appendText(sD + "3" + String.valueOf((char) (int) (d3 * dotsPerUnit)) + "\n");
                            yPos -= d3;
                            currentY += d3;
                        }
                        appendText(sD + "2");
                    }
                } else if (yPos != -1.0) {
                    appendText("\n");
                }
                // The next barcode with a negative y other than -1 moves down by this height.
                lastHeight = height;
                int i1 = b1.getWidth();
                int i2 = b1.getHeight();
                double d1 = i1 / 8.0;
                d1 = Math.ceil(d1);
                if (i1 != 0 && i2 != 0 && b1 != null) {
                    // The scaled bitmap always goes to the same temp file, which is overwritten on
                    // each image, and sC now points at it for printBmpEsc.
                    sC = lineText + "/K_PRINT_TEMP.BMP";
                    try {
                        CUtil.saveBitmap(b1, CDadosCarregados.appContext, true, sC, false);
                    } catch (Exception ex) {
                    }
                }
                appendText(sD + "3" + String.valueOf((char) 24));
                // The horizontal offset is in dots: (x + marginLeft) * dotsPerUnit.
                bA = printBmpEsc(sC, ((CUtil.StringToDouble(s[0]) + marginLeft) * dotsPerUnit));
                appendText(sD + "2");
                return bA;

            } else if (sa.value.equalsIgnoreCase("IB")) {
                if (ia.value != 14) {
                    logError(962, CDadosCarregados.formatErrorText(5, "IB", -1, ""));
                    return false;
                }
                // An empty barcode value prints nothing.
                sz = applyCharMap(formatField(s[0], s[1], "N", "-1"));
                if (sz.equals("")) return true;
                int barcodeType = CUtil.StringToInt(s[2]);
                int xPos = CUtil.StringToInt(s[3]);
                double d2 = CUtil.StringToDouble(s[4]);
                double width = CUtil.StringToDouble(s[5]);
                double height = CUtil.StringToDouble(s[6]);
                boolean bB = (s[7].equals("1") || s[7].equals("Y"));
                int i3 = CUtil.StringToInt(s[8]);
                double d3 = CUtil.StringToDouble(s[9]);
                int i4 = CUtil.StringToInt(s[10]);
                boolean bE = (s[11].equals("1") || s[11].equals("Y"));
                int i5 = CUtil.StringToInt(s[12]);
                boolean bD = (s[13].equals("1") || s[13].equals("Y"));
                double yPos;
                // A y of 0 or more is relative to baseY, and -1 keeps the current line. Any
                // other negative value first moves down by the height of the previous image or
                // barcode.
                if (d2 >= 0.0) yPos = d2 + baseY;
                else if (d2 == -1.0) yPos = currentY;
                else {
                    currentY += lastHeight;
                    yPos = currentY;
                }
                lastHeight = height;
                String sF;
                if (bD) {
                    sF = buildBarcodeEsc(sz, barcodeType, (int) (xPos + marginLeft), (int) yPos, (int) width,
                            (int) height, bB, i3, (int) d3, i4, bE, i5);
                    if (sF != "") {
                        appendText(sF);
                        return true;
                    }
                }
                // For the bitmap path, each barcode gets its own numbered file in KPrinter_Temp
                // beside the report file. A failure to create the folder is ignored here.
                try {
                    File f1 = new File(CUtil.formatDirPath(basePath, false) + "KPrinter_Temp");
                    f1.mkdirs();
                } catch (Exception ex) {
                    // ignore
                }
                s2 = CUtil.formatDirPath(basePath, false) + "KPrinter_Temp\\KPrinter_TempFile_" + CUtil.IntToString(tempFileCounter) + ".bmp";
                s2 = CUtil.resolvePath(s2);
                tempFileCounter += 1;
                // Any rotation other than 90, 180 or 270 is treated as 0.
                if (i4 != 90 && i4 != 180 && i4 != 270) i4 = 0;
                sF = renderBarcodeImage(s2, sz, barcodeType, (int) (dotsPerUnit * width), (int) (height * dotsPerUnit), bB, i3, d3, i4, i5, bE, 1);
                // renderBarcodeImage returns error text, and an empty string means success.
                if (!sF.equals("")) {
                    logError(963, CDadosCarregados.getErrorText(23) + "\r\n" + sF);
                    return false;
                }
                appendText(sD + "3" + String.valueOf((char) 24));
                bA = printBmpEsc(s2, ((xPos + marginLeft) * dotsPerUnit));
                appendText(sD + "2");
                return bA;
            } else if (sa.value.equalsIgnoreCase("CT")) {
                if (ia.value != 4) {
                    logError(964, CDadosCarregados.formatErrorText(5, "CT", -1, ""));
                    return false;
                }
                sb.value = applyCharMap(sb.value);
                // Between AP and /AP, text tags collect into captureBuffer instead of printing. /AP
                // then prints the whole text once, with its own four position arguments.
                if (capturing) {
                    captureBuffer = captureBuffer + sb.value;
                    return true;
                } else return printAlignedField(sb.value, s[0], s[1], s[2], s[3]);
            } else if (sa.value.equalsIgnoreCase("CA")) {
                if (ia.value != 8) {
                    logError(965, CDadosCarregados.formatErrorText(5, "CA", -1, ""));
                    return false;
                }
                s2 = applyCharMap(formatField(s[0], s[1], s[2], s[7]));
                if (capturing) {
                    captureBuffer = captureBuffer + s2;
                    return true;
                } else return printAlignedField(s2, s[3], s[4], s[5], s[6]);
            } else if (sa.value.equalsIgnoreCase("CM")) {
                if (ia.value != 9) {
                    logError(966, CDadosCarregados.formatErrorText(5, "CM", -1, ""));
                    return false;
                }
                StringHolder ss = new StringHolder(formatField(s[0], s[1], s[2], s[7]));
                double d6 = CUtil.StringToDouble(s[8]);
                ss.value = applyCharMap(ss.value);
                if (capturing) {
                    captureBuffer = captureBuffer + ss.value;
                    return true;
                }
                if (d6 >= 0.0) {
                    // print lines only while they fit into the given height
                    double d7 = currentY + d6;
                    ss.value = normalizeNewlines(ss.value);
                    s2 = wrapLine(ss, (int) CUtil.StringToDouble(s[6]));
                    sC = s[5];
                    // With no text or no room, printAlignedField still runs with the field's position
                    // arguments and an empty text.
                    if (s2.equals("") || currentY + lineHeight >= d7) {
                        return printAlignedField("", s[3], s[4], s[5], s[6]);
                    }
                    while (!s2.equals("")) {
                        if (!(currentY + lineHeight < d7)) return true;
                        if (!s2.equals("")) {
                            if (!printAlignedField(s2, s[3], s[4], sC, s[6])) return false;
                        }
                        s2 = wrapLine(ss, (int) CUtil.StringToDouble(s[6]));
                        // Only the first line uses the given y argument, and later lines use -2.
                        sC = "-2";
                    }
                    return true;
                } else {
                    ss.value = normalizeNewlines(ss.value);
                    s2 = wrapLine(ss, (int) CUtil.StringToDouble(s[6]));
                    bA = true;
                    // The loop runs while text remains, so blank lines inside the text are kept.
                    // From the second line on, a y of -1 becomes -2 and baseY grows by one line.
                    while (!s2.equals("") || !ss.value.equals("")) {
                        if (bA) {
                            bA = false;
                        } else {
                            if (s[5].equals("-1")) s[5] = "-2";
                            baseY += getLineHeight();
                        }
                        if (!printAlignedField(s2, s[3], s[4], s[5], s[6])) return false;
                        s2 = wrapLine(ss, (int) CUtil.StringToDouble(s[6]));
                    }
                    return true;
                }
            } else if (sa.value.equalsIgnoreCase("DN")) {
                if (ia.value != 5) {
                    logError(967, CDadosCarregados.formatErrorText(5, "DN", -1, ""));
                    return false;
                }
                // The field prints only on the copy whose number matches s[0].
                if (copies != CUtil.StringToInt(s[0])) return true;
                sb.value = applyCharMap(sb.value);
                if (capturing) {
                    captureBuffer = captureBuffer + sb.value;
                    return true;
                } else return printAlignedField(sb.value, s[1], s[2], s[3], s[4]);
            } else if (sa.value.equalsIgnoreCase("AP")) {
                if (ia.value != 0) {
                    logError(971, CDadosCarregados.formatErrorText(5, "AP", -1, ""));
                    return false;
                }
                captureBuffer = "";
                capturing = true;
                return true;
            } else if (sa.value.equalsIgnoreCase("/AP")) {
                if (ia.value != 4) {
                    logError(972, CDadosCarregados.formatErrorText(5, "/AP", -1, ""));
                    return false;
                }
                capturing = false;
                return printAlignedField(captureBuffer, s[0], s[1], s[2], s[3]);
            } else if (sa.value.equalsIgnoreCase("BR")) {
                if (ia.value != 0 && ia.value != 1) {
                    logError(973, CDadosCarregados.formatErrorText(5, "BR", -1, ""));
                    return false;
                }
                int i3;
                // The count defaults to 1, and a count of 0 or less writes no line break.
                if (ia.value == 1) i3 = (int) CUtil.StringToDouble(s[0]);
                else i3 = 1;
                if (capturing) {
                    for (int i4 = 0; i4 < i3; i4++) captureBuffer = captureBuffer + "\n";
                    return true;
                } else {
                    for (int i4 = 0; i4 < i3; i4++) appendText("\n");
                    return true;
                }
            } else if (sa.value.equalsIgnoreCase("DA")) {
                if (ia.value != 4) {
                    logError(974, CDadosCarregados.formatErrorText(5, "DA", -1, ""));
                    return false;
                }
                StringHolder ss1 = new StringHolder("");
                CUtil.getDateTime(ss1, new StringHolder(""));
                ss1.value = CUtil.formatDate(ss1.value, dateFormat);
                if (capturing) {
                    captureBuffer = captureBuffer + ss1.value;
                    return true;
                } else return printAlignedField(ss1.value, s[0], s[1], s[2], s[3]);
            } else if (sa.value.equalsIgnoreCase("HA")) {
                if (ia.value != 4) {
                    logError(975, CDadosCarregados.formatErrorText(5, "HA", -1, ""));
                    return false;
                }
                StringHolder ss1 = new StringHolder("");
                StringHolder ss2 = new StringHolder("");
                CUtil.getDateTime(ss1, ss2);
                ss2.value = CUtil.formatTime(ss2.value, timeFormat);
                if (capturing) {
                    captureBuffer = captureBuffer + ss2.value;
                    return true;

                } else return printAlignedField(ss2.value, s[0], s[1], s[2], s[3]);


            } else if (sa.value.equalsIgnoreCase("PN")) {
                if (ia.value != 4) {
                    logError(976, CDadosCarregados.formatErrorText(5, "PN", -1, ""));
                    return false;
                }
                sz = CUtil.IntToString(pageNumber);
                if (capturing) {
                    captureBuffer = captureBuffer + sz;
                    return true;
                } else return printAlignedField(sz, s[0], s[1], s[2], s[3]);
            } else if (sa.value.equalsIgnoreCase("PT")) {
                if (ia.value != 4) {
                    logError(977, CDadosCarregados.formatErrorText(5, "PT", -1, ""));
                    return false;
                }
                sz = CUtil.IntToString(pageTotal);
                if (capturing) {
                    captureBuffer = captureBuffer + sz;
                    return true;
                } else return printAlignedField(sz, s[0], s[1], s[2], s[3]);
            } else if (sa.value.equalsIgnoreCase("NC")) {
                if (ia.value != 0) {
                    logError(978, CDadosCarregados.formatErrorText(5, "NC", -1, ""));
                    return false;
                }
                // The body is written raw, without applyCharMap.
                appendText(sb.value);
                return true;
            } else if (sa.value.equalsIgnoreCase("TP")) {
                if (ia.value != 0) {
                    logError(980, CDadosCarregados.formatErrorText(5, "TP", -1, ""));
                    return false;
                }
                appendText("\n");
                currentY = 0.0;
                pageNumber += 1;
                if (!processPageHeader()) return false;

            }

        }
        // The tags below are handled even while output is suppressed or recorded, though still
        // only when accepting is true.
        if (sa.value.equalsIgnoreCase("PH")) {
            inPlaceholder = true;
            placeholderBuffer = new StringBuilder();
            return true;
        }
        if (sa.value.equalsIgnoreCase("/PH")) {
            inPlaceholder = false;
            sourceName = placeholderBuffer.toString();
            placeholderBuffer = null;
            if (sourceName.equals("")) return true;
            // drop the recorded closing tag
            while (!sourceName.endsWith("<")) sourceName = CUtil.left(sourceName, sourceName.length() - 1);
            sourceName = CUtil.left(sourceName, sourceName.length() - 1);
            return true;
        }
        if (sa.value.equalsIgnoreCase("PF")) {
            autoHeight = true;
            baseY = 0.0;
            return true;
        }
        if (sa.value.equalsIgnoreCase("/PF")) return true;
        if (sa.value.equalsIgnoreCase("PD")) {
            if (ia.value != 1) {
                logError(981, CDadosCarregados.formatErrorText(5, "PD", -1, ""));
                return false;
            }
            // Slot numbers in the tag are 1-based. The slot goes on commandText so the matching
            // /PD closes the innermost open one.
            int i5 = blockIndex(CUtil.StringToInt(s[0]) - 1);
            placeholderActive[i5] = true;
            fieldValues[i5] = "";
            CUtil.pushValue(commandText, CUtil.IntToString(i5));
            return true;
        }
        if (sa.value.equalsIgnoreCase("/PD")) {
            StringHolder ss1 = new StringHolder("0");
            CUtil.popValue(commandText, ss1);
            int i5 = CUtil.StringToInt(ss1.value);
            placeholderActive[i5] = false;
            if (fieldValues[i5].equals("")) return true;
            while (!fieldValues[i5].endsWith("<")) {
                fieldValues[i5] = CUtil.left(fieldValues[i5], fieldValues[i5].length() - 1);
            }
            fieldValues[i5] = CUtil.left(fieldValues[i5], fieldValues[i5].length() - 1);
            return true;
        }
        if (sa.value.equalsIgnoreCase("LP")) {
            if (ia.value != 2) {
                logError(177, CDadosCarregados.formatErrorText(5, "LP", -1, ""));
                return false;
            }
            int i5 = blockIndex(CUtil.StringToInt(s[0]) - 1);
            blockHeights[i5] = CUtil.StringToDouble(s[1]);
            // A new list builder starts only when nothing is being recorded. Otherwise the builder
            // already in use is kept.
            if (!hasFlag()) listBuffer = new StringBuilder();
            flags[i5] = true;
            labelDefinitions[i5] = "";
            CUtil.pushValue(labelIndexHolder, CUtil.IntToString(i5));
            return true;
        }
        if (sa.value.equalsIgnoreCase("/LP")) {
            StringHolder ss1 = new StringHolder("0");
            CUtil.popValue(labelIndexHolder, ss1);
            int i5 = CUtil.StringToInt(ss1.value);
            flags[i5] = false;
            if (!hasFlag()) {
                if (listBuffer == null) labelDefinitions[i5] = "";
                else labelDefinitions[i5] = listBuffer.toString();
                listBuffer = null;
            }
            if (labelDefinitions[i5].equals("")) return true;
            // Stops on an empty string as well, so recorded text holding no "<" ends up empty
            // instead of being cut forever.
            while (!labelDefinitions[i5].endsWith("<") && !labelDefinitions[i5].equals(""))
                labelDefinitions[i5] = CUtil.left(labelDefinitions[i5], labelDefinitions[i5].length() - 1);
            labelDefinitions[i5] = CUtil.left(labelDefinitions[i5], labelDefinitions[i5].length() - 1);
            // The list runs at once only when not recording. Otherwise its text is just kept for a
            // later run.
            if (!hasFlag()) return processList(i5);
            else return true;
        }
        return true;
    }


    /**
     * Runs the page header tags with passMode 0, then sets it back to -1. Afterwards it prints
     * the header of every list still running (itemStates >= 0), so such a list continues under
     * its header on the new page.
     */
    boolean processPageHeader() {
        StringHolder sa = new StringHolder("");
        String[] s = new String[60];
        IntRef ia = new IntRef(0);
        passMode = 0;
        boolean bA = processOp(sa, s, ia);
        while (bA) {
            if (!accepting) bA = processOp(sa, s, ia);
            else bA = processOp(sa, s, ia);
        }
        passMode = -1;

        for (int i = 0; i < itemCount; i++) {
            if (itemStates[i] >= 0) {
                if (!printListHeader(i)) return false;
            }
        }
        return true;
    }


    boolean processPageFooter() {
        // A footer height of 0 means no footer at all. Footer y values start from baseY 0.
        if (baseOffset == 0.0) return true;
        StringHolder sa = new StringHolder("");
        String[] s = new String[60];
        IntRef ia = new IntRef(0);
        measurePass = 0;
        baseY = 0.0;
        boolean bA = processOp(sa, s, ia);
        while (bA) {
            if (!accepting) {
                bA = processOp(sa, s, ia);
            } else {
                bA = processOp(sa, s, ia);
            }
        }
        measurePass = -1;
        return true;
    }

    /**
     * Runs the list's row tags once per cursor record, starting each row at position 0 and moving
     * baseY down by the row height. itemStates is -1 once the list is done.
     */
    boolean processList(int i3) {
        StringHolder sa = new StringHolder("");
        String[] s = new String[60];
        IntRef ia = new IntRef(0);
        boolean bA;

        itemStates[i3] = 0;
        while (!blocks[i3].done) {
            bA = processOp(sa, s, ia);
            while (bA) {
                if (!accepting) {
                    bA = processOp(sa, s, ia);
                } else {
                    bA = processOp(sa, s, ia);
                }
            }
            baseY += blockHeights[i3];
            itemStates[i3] = 0;
            CUtil.moveNext(blocks[i3]);
        }
        // undo the advance made after the last row
        baseY -= blockHeights[i3];
        itemStates[i3] = -1;
        return true;
    }

    boolean printListHeader(int i3) {
        StringHolder sa = new StringHolder("");
        String[] s = new String[60];
        IntRef ia = new IntRef(0);
        // Runs the header tags of list i3 with its position at 0, then sets the position back to
        // -1.
        blockStarts[i3] = 0;
        boolean bA = processOp(sa, s, ia);
        while (bA) {
            if (!accepting) bA = processOp(sa, s, ia);
            else bA = processOp(sa, s, ia);
        }
        blockStarts[i3] = -1;
        return true;
    }

}
