package com.milerel.kclientlibv40;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.pdf.PdfDocument;

import java.io.File;
import java.io.FileInputStream;

public class BitmapPrinter {

    PdfDocument.PageInfo pageInfo;
    PdfDocument.Page page;
    CMyFormDlg formDialog = null;
    PrinterLink printerLink = null;
    PdfDocument pdfDoc = null;
    String printData = "";
    String reportFile;
    boolean active;
    PrinterDriver driver;
    String workDir;
    int slotCount;
    HPDFDOC pdfHandle;
    String reportName;
    String printerName;
    String printerPort;
    String dateFormat;
    String timeFormat;
    int tempFileCounter;
    StringBuilder headerBuilder;
    StringBuilder listBuilder;
    boolean appending;
    boolean inPageHeader;
    boolean suppressOutput;
    double footerHeight;
    String pageHeader;
    int headerPos;
    int footerPos;
    int pageNumber;
    double currentY;
    double yOffset;
    boolean conditionMet;
    boolean footerReached;
    int copyNumber;
    String appendText;
    String fontName;
    double fontSize;
    double lineHeight;
    double dotsPerUnit;
    double leftMargin;
    double lastHeight;
    boolean underline;
    boolean bold;
    int totalPages;
    int[] headerPositions;
    String[] headerTexts;
    int[] listPositions;
    String[] listTexts;
    double[] listRowHeights;
    boolean[] listActive;
    boolean[] headerActive;
    RecordCursor[] listCursors;
    StringHolder headerStack;
    StringHolder listStack;


    boolean processOp(StringHolder sa, String[] s, IntRef ia) {
        boolean bA;
        String sD, s2, sC, sz;
        StringHolder sb = new StringHolder("");
        if (!readNextTag(sa, s, ia, sb)) return false;

        // Closing and else tags are checked before conditionMet, so a false branch can still be
        // switched or ended. Every other tag is skipped while the condition is false.
        if (sa.value.equalsIgnoreCase("/IF") || sa.value.equalsIgnoreCase("EL")) {
            return processCondition(sa, s, ia);
        }
        if (!conditionMet) return true;
        sD = String.valueOf((char) 27);
        // Output tags are handled only while output is neither suppressed nor being recorded
        if (!suppressOutput && !isRecording()) {
            if (sa.value.equalsIgnoreCase("IF") || sa.value.equalsIgnoreCase("IA") ||
                    sa.value.equalsIgnoreCase("IO")) return processCondition(sa, s, ia);
            if (sa.value.equalsIgnoreCase("SQ") || sa.value.equalsIgnoreCase("DM") ||
                    sa.value.equalsIgnoreCase("HM") || sa.value.equalsIgnoreCase("DS") ||
                    sa.value.equalsIgnoreCase("TS") || sa.value.equalsIgnoreCase("NL") ||
                    sa.value.equalsIgnoreCase("MM") || sa.value.equalsIgnoreCase("SP") ||
                    sa.value.equalsIgnoreCase("CR") || sa.value.equalsIgnoreCase("PI")) {
                return processSpecialTag(sa, s, ia, sb);
            } else if (sa.value.equalsIgnoreCase("EP")) {
                if (ia.value != 0) {
                    setError(956, CDadosCarregados.formatMessage(5, "EP", -1, ""));
                    return false;
                }
                // The footer runs here only when no PF tag has been reached and no footer is
                // running now (footerPos < 0). This keeps an EP inside the footer from starting it
                // again.
                if (!footerReached && footerPos < 0 && !processPageFooter()) return false;
                write("\n");
                currentY = 0.0;
                pageNumber += 1;
                // A new page starts at currentY 0 with the next page number, then the page header
                // runs.
                if (!processPageHeader()) return false;
                return true;
            } else if (sa.value.equalsIgnoreCase("BD")) {
                if (ia.value != 1) {
                    setError(957, CDadosCarregados.formatMessage(5, "BD", -1, ""));
                    return false;
                }
                bold = (CUtil.StringToInt(s[0]) != 0);
                applyFont();
                return true;
            } else if (sa.value.equalsIgnoreCase("UN")) {
                if (ia.value != 1) {
                    setError(958, CDadosCarregados.formatMessage(5, "UN", -1, ""));
                    return false;
                }
                underline = (CUtil.StringToInt(s[0]) != 0);
                applyFont();
                return true;
            } else if (sa.value.equalsIgnoreCase("FN")) {
                if (ia.value != 1) {
                    setError(959, CDadosCarregados.formatMessage(5, "FN", -1, ""));
                    return false;
                }
                fontName = s[0];
                applyFont();
                return true;
            } else if (sa.value.equalsIgnoreCase("FS")) {
                if (ia.value != 1) {
                    setError(960, CDadosCarregados.formatMessage(5, "FS", -1, ""));
                    return false;
                }
                fontSize = CUtil.StringToDouble(s[0]);
                applyFont();
                return true;
            } else if (sa.value.equalsIgnoreCase("IM")) {
                if (ia.value != 5) {
                    setError(961, CDadosCarregados.formatMessage(5, "IM", -1, ""));
                    return false;
                }
                sC = CUtil.convertPath(sb.value);
                // Relative image paths are resolved against workDir.
                if (!sC.startsWith("/")) sC = workDir + "/" + sC;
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
                    setError(810, "Error opening image file for printing!\r\n" + ex.getMessage());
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
                    fitSize(b1.getWidth() / dotsPerUnit, b1.getHeight() / dotsPerUnit,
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
                            write(sD + "3" + byteToString((int) (d3 * dotsPerUnit)) + "\n");
                            yPos -= d3;
                            currentY += d3;
                        }
                        write(sD + "2");
                    }
                } else if (yPos != -1.0) {
                    write("\n");
                }
                // The next barcode with a negative y other than -1 moves down by this height.
                lastHeight = height;
                int i1 = b1.getWidth();
                int i2 = b1.getHeight();
                double d1 = i1 / 8.0;
                d1 = Math.ceil(d1);
                if (i1 != 0 && i2 != 0 && b1 != null) {
                    // The scaled bitmap always goes to the same temp file, which is overwritten on
                    // each image, and sC now points at it for printImage.
                    sC = workDir + "/K_PRINT_TEMP.BMP";
                    try {
                        CUtil.saveBitmap(b1, CDadosCarregados.appContext, true, sC, false);
                    } catch (Exception ex) {
                    }
                }
                write(sD + "3" + String.valueOf((char) 24));
                // The horizontal offset is in dots: (x + leftMargin) * dotsPerUnit.
                bA = printImage(sC, ((CUtil.StringToDouble(s[0]) + leftMargin) * dotsPerUnit));
                write(sD + "2");
                return bA;

            } else if (sa.value.equalsIgnoreCase("IB")) {
                if (ia.value != 14) {
                    setError(962, CDadosCarregados.formatMessage(5, "IB", -1, ""));
                    return false;
                }
                // An empty barcode value prints nothing.
                sz = expandText(formatField(s[0], s[1], "N", "-1"));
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
                // A y of 0 or more is relative to yOffset, and -1 keeps the current line. Any
                // other negative value first moves down by the height of the previous image or
                // barcode.
                if (d2 >= 0.0) yPos = d2 + yOffset;
                else if (d2 == -1.0) yPos = currentY;
                else {
                    currentY += lastHeight;
                    yPos = currentY;
                }
                lastHeight = height;
                String sF;
                if (bD) {
                    sF = buildBarcodeCommand(sz, barcodeType, (int) (xPos + leftMargin), (int) yPos, (int) width,
                            (int) height, bB, i3, (int) d3, i4, bE, i5);
                    if (sF != "") {
                        write(sF);
                        return true;
                    }
                }
                // For the bitmap path, each barcode gets its own numbered file in KPrinter_Temp
                // beside the report file. A failure to create the folder is ignored here.
                try {
                    File f1 = new File(CUtil.getFolder(reportFile, false) + "KPrinter_Temp");
                    f1.mkdirs();
                } catch (Exception ex) {
                    // ignore
                }
                s2 = CUtil.getFolder(reportFile, false) + "KPrinter_Temp\\KPrinter_TempFile_" + CUtil.intToString(tempFileCounter) + ".bmp";
                s2 = CUtil.convertPath(s2);
                tempFileCounter += 1;
                // Any rotation other than 90, 180 or 270 is treated as 0.
                if (i4 != 90 && i4 != 180 && i4 != 270) i4 = 0;
                sF = createBarcodeBitmap(s2, sz, barcodeType, (int) (dotsPerUnit * width), (int) (height * dotsPerUnit), bB, i3, d3, i4, i5, bE, 1);
                // createBarcodeBitmap returns error text, and an empty string means success.
                if (!sF.equals("")) {
                    setError(963, CDadosCarregados.getMessage(23) + "\r\n" + sF);
                    return false;
                }
                write(sD + "3" + String.valueOf((char) 24));
                bA = printImage(s2, ((xPos + leftMargin) * dotsPerUnit));
                write(sD + "2");
                return bA;
            } else if (sa.value.equalsIgnoreCase("CT")) {
                if (ia.value != 4) {
                    setError(964, CDadosCarregados.formatMessage(5, "CT", -1, ""));
                    return false;
                }
                sb.value = expandText(sb.value);
                // Between AP and /AP, text tags collect into appendText instead of printing. /AP
                // then prints the whole text once, with its own four position arguments.
                if (appending) {
                    appendText = appendText + sb.value;
                    return true;
                } else return printText(sb.value, s[0], s[1], s[2], s[3]);
            } else if (sa.value.equalsIgnoreCase("CA")) {
                if (ia.value != 8) {
                    setError(965, CDadosCarregados.formatMessage(5, "CA", -1, ""));
                    return false;
                }
                s2 = expandText(formatField(s[0], s[1], s[2], s[7]));
                if (appending) {
                    appendText = appendText + s2;
                    return true;
                } else return printText(s2, s[3], s[4], s[5], s[6]);
            } else if (sa.value.equalsIgnoreCase("CM")) {
                if (ia.value != 9) {
                    setError(966, CDadosCarregados.formatMessage(5, "CM", -1, ""));
                    return false;
                }
                StringHolder ss = new StringHolder(formatField(s[0], s[1], s[2], s[7]));
                double d6 = CUtil.StringToDouble(s[8]);
                ss.value = expandText(ss.value);
                if (appending) {
                    appendText = appendText + ss.value;
                    return true;
                }
                if (d6 >= 0.0) {
                    // print lines only while they fit into the given height
                    double d7 = currentY + d6;
                    ss.value = prepareText(ss.value);
                    s2 = nextLine(ss, (int) CUtil.StringToDouble(s[6]));
                    sC = s[5];
                    // With no text or no room, printText still runs with the field's position
                    // arguments and an empty text.
                    if (s2.equals("") || currentY + lineHeight >= d7) {
                        return printText("", s[3], s[4], s[5], s[6]);
                    }
                    while (!s2.equals("")) {
                        if (!(currentY + lineHeight < d7)) return true;
                        if (!s2.equals("")) {
                            if (!printText(s2, s[3], s[4], sC, s[6])) return false;
                        }
                        s2 = nextLine(ss, (int) CUtil.StringToDouble(s[6]));
                        // Only the first line uses the given y argument, and later lines use -2.
                        sC = "-2";
                    }
                    return true;
                } else {
                    ss.value = prepareText(ss.value);
                    s2 = nextLine(ss, (int) CUtil.StringToDouble(s[6]));
                    bA = true;
                    // The loop runs while text remains, so blank lines inside the text are kept.
                    // From the second line on, a y of -1 becomes -2 and yOffset grows by one line.
                    while (!s2.equals("") || !ss.value.equals("")) {
                        if (bA) {
                            bA = false;
                        } else {
                            if (s[5].equals("-1")) s[5] = "-2";
                            yOffset += lineAdvance();
                        }
                        if (!printText(s2, s[3], s[4], s[5], s[6])) return false;
                        s2 = nextLine(ss, (int) CUtil.StringToDouble(s[6]));
                    }
                    return true;
                }
            } else if (sa.value.equalsIgnoreCase("DN")) {
                if (ia.value != 5) {
                    setError(967, CDadosCarregados.formatMessage(5, "DN", -1, ""));
                    return false;
                }
                // The field prints only on the copy whose number matches s[0].
                if (copyNumber != CUtil.StringToInt(s[0])) return true;
                sb.value = expandText(sb.value);
                if (appending) {
                    appendText = appendText + sb.value;
                    return true;
                } else return printText(sb.value, s[1], s[2], s[3], s[4]);
            } else if (sa.value.equalsIgnoreCase("AP")) {
                if (ia.value != 0) {
                    setError(971, CDadosCarregados.formatMessage(5, "AP", -1, ""));
                    return false;
                }
                appendText = "";
                appending = true;
                return true;
            } else if (sa.value.equalsIgnoreCase("/AP")) {
                if (ia.value != 4) {
                    setError(972, CDadosCarregados.formatMessage(5, "/AP", -1, ""));
                    return false;
                }
                appending = false;
                return printText(appendText, s[0], s[1], s[2], s[3]);
            } else if (sa.value.equalsIgnoreCase("BR")) {
                if (ia.value != 0 && ia.value != 1) {
                    setError(973, CDadosCarregados.formatMessage(5, "BR", -1, ""));
                    return false;
                }
                int i3;
                // The count defaults to 1, and a count of 0 or less writes no line break.
                if (ia.value == 1) i3 = (int) CUtil.StringToDouble(s[0]);
                else i3 = 1;
                if (appending) {
                    for (int i4 = 0; i4 < i3; i4++) appendText = appendText + "\n";
                    return true;
                } else {
                    for (int i4 = 0; i4 < i3; i4++) write("\n");
                    return true;
                }
            } else if (sa.value.equalsIgnoreCase("DA")) {
                if (ia.value != 4) {
                    setError(974, CDadosCarregados.formatMessage(5, "DA", -1, ""));
                    return false;
                }
                StringHolder ss1 = new StringHolder("");
                CUtil.getDateTime(ss1, new StringHolder(""));
                ss1.value = CUtil.formatDate(ss1.value, dateFormat);
                if (appending) {
                    appendText = appendText + ss1.value;
                    return true;
                } else return printText(ss1.value, s[0], s[1], s[2], s[3]);
            } else if (sa.value.equalsIgnoreCase("HA")) {
                if (ia.value != 4) {
                    setError(975, CDadosCarregados.formatMessage(5, "HA", -1, ""));
                    return false;
                }
                StringHolder ss1 = new StringHolder("");
                StringHolder ss2 = new StringHolder("");
                CUtil.getDateTime(ss1, ss2);
                ss2.value = CUtil.formatTime(ss2.value, timeFormat);
                if (appending) {
                    appendText = appendText + ss2.value;
                    return true;

                } else return printText(ss2.value, s[0], s[1], s[2], s[3]);


            } else if (sa.value.equalsIgnoreCase("PN")) {
                if (ia.value != 4) {
                    setError(976, CDadosCarregados.formatMessage(5, "PN", -1, ""));
                    return false;
                }
                sz = CUtil.intToString(pageNumber);
                if (appending) {
                    appendText = appendText + sz;
                    return true;
                } else return printText(sz, s[0], s[1], s[2], s[3]);
            } else if (sa.value.equalsIgnoreCase("PT")) {
                if (ia.value != 4) {
                    setError(977, CDadosCarregados.formatMessage(5, "PT", -1, ""));
                    return false;
                }
                sz = CUtil.intToString(totalPages);
                if (appending) {
                    appendText = appendText + sz;
                    return true;
                } else return printText(sz, s[0], s[1], s[2], s[3]);
            } else if (sa.value.equalsIgnoreCase("NC")) {
                if (ia.value != 0) {
                    setError(978, CDadosCarregados.formatMessage(5, "NC", -1, ""));
                    return false;
                }
                // The body is written raw, without expandText.
                write(sb.value);
                return true;
            } else if (sa.value.equalsIgnoreCase("TP")) {
                if (ia.value != 0) {
                    setError(980, CDadosCarregados.formatMessage(5, "TP", -1, ""));
                    return false;
                }
                write("\n");
                currentY = 0.0;
                pageNumber += 1;
                if (!processPageHeader()) return false;

            }

        }
        // The tags below are handled even while output is suppressed or recorded, though still
        // only when conditionMet is true.
        if (sa.value.equalsIgnoreCase("PH")) {
            inPageHeader = true;
            headerBuilder = new StringBuilder();
            return true;
        }
        if (sa.value.equalsIgnoreCase("/PH")) {
            inPageHeader = false;
            pageHeader = headerBuilder.toString();
            headerBuilder = null;
            if (pageHeader.equals("")) return true;
            // drop the recorded closing tag
            while (!pageHeader.endsWith("<")) pageHeader = CUtil.left(pageHeader, pageHeader.length() - 1);
            pageHeader = CUtil.left(pageHeader, pageHeader.length() - 1);
            return true;
        }
        if (sa.value.equalsIgnoreCase("PF")) {
            footerReached = true;
            yOffset = 0.0;
            return true;
        }
        if (sa.value.equalsIgnoreCase("/PF")) return true;
        if (sa.value.equalsIgnoreCase("PD")) {
            if (ia.value != 1) {
                setError(981, CDadosCarregados.formatMessage(5, "PD", -1, ""));
                return false;
            }
            // Slot numbers in the tag are 1-based. The slot goes on headerStack so the matching
            // /PD closes the innermost open one.
            int i5 = slotIndex(CUtil.StringToInt(s[0]) - 1);
            headerActive[i5] = true;
            headerTexts[i5] = "";
            CUtil.push(headerStack, CUtil.intToString(i5));
            return true;
        }
        if (sa.value.equalsIgnoreCase("/PD")) {
            StringHolder ss1 = new StringHolder("0");
            CUtil.pop(headerStack, ss1);
            int i5 = CUtil.StringToInt(ss1.value);
            headerActive[i5] = false;
            if (headerTexts[i5].equals("")) return true;
            while (!headerTexts[i5].endsWith("<")) {
                headerTexts[i5] = CUtil.left(headerTexts[i5], headerTexts[i5].length() - 1);
            }
            headerTexts[i5] = CUtil.left(headerTexts[i5], headerTexts[i5].length() - 1);
            return true;
        }
        if (sa.value.equalsIgnoreCase("LP")) {
            if (ia.value != 2) {
                setError(177, CDadosCarregados.formatMessage(5, "LP", -1, ""));
                return false;
            }
            int i5 = slotIndex(CUtil.StringToInt(s[0]) - 1);
            listRowHeights[i5] = CUtil.StringToDouble(s[1]);
            // A new list builder starts only when nothing is being recorded. Otherwise the builder
            // already in use is kept.
            if (!isRecording()) listBuilder = new StringBuilder();
            listActive[i5] = true;
            listTexts[i5] = "";
            CUtil.push(listStack, CUtil.intToString(i5));
            return true;
        }
        if (sa.value.equalsIgnoreCase("/LP")) {
            StringHolder ss1 = new StringHolder("0");
            CUtil.pop(listStack, ss1);
            int i5 = CUtil.StringToInt(ss1.value);
            listActive[i5] = false;
            if (!isRecording()) {
                if (listBuilder == null) listTexts[i5] = "";
                else listTexts[i5] = listBuilder.toString();
                listBuilder = null;
            }
            if (listTexts[i5].equals("")) return true;
            // Stops on an empty string as well, so recorded text holding no "<" ends up empty
            // instead of being cut forever.
            while (!listTexts[i5].endsWith("<") && !listTexts[i5].equals(""))
                listTexts[i5] = CUtil.left(listTexts[i5], listTexts[i5].length() - 1);
            listTexts[i5] = CUtil.left(listTexts[i5], listTexts[i5].length() - 1);
            // The list runs at once only when not recording. Otherwise its text is just kept for a
            // later run.
            if (!isRecording()) return processList(i5);
            else return true;
        }
        return true;
    }


    /**
     * Runs the page header tags with headerPos 0, then sets it back to -1. Afterwards it prints
     * the header of every list still running (listPositions >= 0), so such a list continues under
     * its header on the new page.
     */
    boolean processPageHeader() {
        StringHolder sa = new StringHolder("");
        String[] s = new String[60];
        IntRef ia = new IntRef(0);
        headerPos = 0;
        boolean bA = processOp(sa, s, ia);
        while (bA) {
            if (!conditionMet) bA = processOp(sa, s, ia);
            else bA = processOp(sa, s, ia);
        }
        headerPos = -1;

        for (int i = 0; i < slotCount; i++) {
            if (listPositions[i] >= 0) {
                if (!printListHeader(i)) return false;
            }
        }
        return true;
    }


    boolean processPageFooter() {
        // A footer height of 0 means no footer at all. Footer y values start from yOffset 0.
        if (footerHeight == 0.0) return true;
        StringHolder sa = new StringHolder("");
        String[] s = new String[60];
        IntRef ia = new IntRef(0);
        footerPos = 0;
        yOffset = 0.0;
        boolean bA = processOp(sa, s, ia);
        while (bA) {
            if (!conditionMet) {
                bA = processOp(sa, s, ia);
            } else {
                bA = processOp(sa, s, ia);
            }
        }
        footerPos = -1;
        return true;
    }

    /**
     * Runs the list's row tags once per cursor record, starting each row at position 0 and moving
     * yOffset down by the row height. listPositions is -1 once the list is done.
     */
    boolean processList(int i3) {
        StringHolder sa = new StringHolder("");
        String[] s = new String[60];
        IntRef ia = new IntRef(0);
        boolean bA;

        listPositions[i3] = 0;
        while (!listCursors[i3].eof) {
            bA = processOp(sa, s, ia);
            while (bA) {
                if (!conditionMet) {
                    bA = processOp(sa, s, ia);
                } else {
                    bA = processOp(sa, s, ia);
                }
            }
            yOffset += listRowHeights[i3];
            listPositions[i3] = 0;
            CUtil.moveNext(listCursors[i3]);
        }
        // undo the advance made after the last row
        yOffset -= listRowHeights[i3];
        listPositions[i3] = -1;
        return true;
    }

    boolean printListHeader(int i3) {
        StringHolder sa = new StringHolder("");
        String[] s = new String[60];
        IntRef ia = new IntRef(0);
        // Runs the header tags of list i3 with its position at 0, then sets the position back to
        // -1.
        headerPositions[i3] = 0;
        boolean bA = processOp(sa, s, ia);
        while (bA) {
            if (!conditionMet) bA = processOp(sa, s, ia);
            else bA = processOp(sa, s, ia);
        }
        headerPositions[i3] = -1;
        return true;
    }

}
