package com.milerel.kclientlibv40;

import android.graphics.pdf.PdfDocument;

/**
 * Builds label commands for two printer families. Printer type -4 gets ZPL, one ^XA...^XZ block
 * per label. Other types get line-based commands ended by carriageReturn and lineFeed. Positions
 * are kept in units and multiplied by dotsPerUnit only when written.
 */
public class BitmapPrinter {
    // NEW FIELDS (P7)
    double pageHeight;

    /**
     * Prints the header lines with headerIndex 0, then reprints every open group (state >= 0).
     * Returns false as soon as one reprint fails.
     */
    boolean printHeader() {
        StringHolder line = new StringHolder("");
        String[] tokens = new String[60];
        IntRef position = new IntRef(0);
        passMode = 0;
        for (boolean more = processCommand2(line, tokens, position); more; more = !accepting ? processCommand2(line, tokens, position) : processCommand2(line, tokens, position)) {}
        passMode = -1;
        // Reprint the headers of the groups that are currently open
        for (int group = 0; group < itemCount; group++) {
            if (itemStates[group] >= 0 && !readFieldBlock(group)) {
                return false;
            }
        }
        return true;
    }

    boolean printFooter() {
        // A footerTop of 0 means there is no footer.
        if (baseOffset == 0.0) {
            return true;
        }
        StringHolder line = new StringHolder("");
        String[] tokens = new String[60];
        IntRef position = new IntRef(0);
        // While footerIndex is 0, ensureSpace measures footer lines against the full printable
        // height, so they cannot trigger another footer.
        measurePass = 0;
        // Footer rows are placed without any group offset.
        baseY = 0.0;
        for (boolean more = processCommand2(line, tokens, position); more; more = !accepting ? processCommand2(line, tokens, position) : processCommand2(line, tokens, position)) {}
        measurePass = -1;
        return true;
    }

    /**
     * Prints every remaining record, advancing yOffset by the group height each time. State -1
     * afterwards marks the group closed, so printHeader skips it.
     */
    boolean printGroupRows(int group) {
        StringHolder line = new StringHolder("");
        String[] tokens = new String[60];
        IntRef position = new IntRef(0);
        itemStates[group] = 0;
        while (!blocks[group].done) {
            for (boolean more = processCommand2(line, tokens, position); more; more = !accepting ? processCommand2(line, tokens, position) : processCommand2(line, tokens, position)) {}
            baseY += blockHeights[group];
            itemStates[group] = 0;
            CUtil.moveNext(blocks[group]);
        }
        // Takes back the advance made after the last record, leaving yOffset at that record's row.
        baseY -= blockHeights[group];
        itemStates[group] = -1;
        return true;
    }

    // Starts a new label when the next line would not fit on the current one
    boolean ensureSpace(double top, double height) {
        // A page height of 0 or less turns off page breaks.
        if (pageHeight <= 0.0) {
            return true;
        }
        // The limit is the footer top while a footer exists, is not suppressed and is not itself
        // being printed. Otherwise it is the printable height. The extra 0.1 absorbs rounding, so
        // pageHeight 100 with margins of 5 gives 90.1.
        double limit = (!autoHeight && baseOffset != 0.0 && measurePass < 0 ? baseOffset : pageHeight - marginTop - marginBottom) + 0.1;
        // A top of -1 tests the current line, -2 the line after it, and any other value an
        // absolute row shifted by yOffset. With top 20, yOffset 65 and height 6 the need is 91,
        // which exceeds 90.1, so a new label starts.
        if (top == -1.0) {
            if (limit >= currentY + height) {
                return true;
            }
        } else if (top == -2.0) {
            if (limit >= currentY + height + lastHeight) {
                return true;
            }
        } else if (limit >= top + baseY + height) {
            return true;
        }
        // The footer and header may change the text attributes, so they are saved here and
        // restored once the header is done.
        boolean savedBold = this.bold;
        boolean savedItalic = this.italic;
        boolean savedUnderline = this.underline;
        boolean savedInverse = this.inverse;
        String savedFontName = this.fontName;
        double savedFontSize = this.fontSize;
        int savedFontColor = this.fontColor;
        if (!autoHeight && measurePass < 0 && !printFooter()) {
            return false;
        }
        String paperSetup;
        if (CDadosCarregados.printerType == -4) {
            appendText("^XZ");
            // On ZPL the margins become the label home through ^LH, so rows start at 0. Other
            // printers get the top margin through yOffset instead.
            baseY = 0.0;
            // With pageHeight 50 and dotsPerUnit 8 this sends ^LL400.
            paperSetup = "^XA^MNN^MUD^PON^LL" + CUtil.DoubleToString(pageHeight * dotsPerUnit, 12, 0) + "^LH"
                    + CUtil.DoubleToString(marginLeft * dotsPerUnit, 12, 0) + "," + CUtil.DoubleToString(marginTop * dotsPerUnit, 12, 0);
        } else {
            appendText("PRINT" + carriageReturn + escapeChar);
            baseY = marginTop;
            paperSetup = "! " + CUtil.DoubleToString(marginLeft * dotsPerUnit, 12, 3) + " 200 200 " + CUtil.DoubleToString(pageHeight * dotsPerUnit, 12, 3) + " 1"
                    + carriageReturn + escapeChar;
        }
        replaceText("[PAPEL]", paperSetup);
        appendText("[PAPEL]");
        currentY = 0.0;
        // The new page is counted before its header is printed.
        pageNumber++;
        if (!printHeader()) {
            return false;
        }
        // Restore the text attributes that were active before the page break
        if (this.bold != savedBold) {
            this.bold = savedBold;
        }
        if (this.italic != savedItalic) {
            this.italic = savedItalic;
        }
        if (this.underline != savedUnderline) {
            this.underline = savedUnderline;
            if (CDadosCarregados.printerType == -3) {
                if (savedUnderline) {
                    appendText("UNDERLINE ON" + carriageReturn + escapeChar);
                } else {
                    appendText("UNDERLINE OFF" + carriageReturn + escapeChar);
                }
            }
        }
        if (this.inverse != savedInverse) {
            this.inverse = savedInverse;
        }
        if (!this.fontName.equals(savedFontName) || this.fontSize != savedFontSize) {
            this.fontName = savedFontName;
            this.fontSize = savedFontSize;
            if (CDadosCarregados.printerType == -4) {
                applyZplFont();
            } else {
                lineHeight = fontHeight();
            }
        }
        if (this.fontColor != savedFontColor) {
            this.fontColor = savedFontColor;
        }
        return true;
    }

    /**
     * Builds one command per type: 1 Code 128, 2 Code 39, 3 Code 93, 4 Interleaved 2 of 5, 5
     * Codabar, 6 PDF417, 7 Data Matrix, 8 QR, 9 EAN-13. Any other type returns an empty string.
     */
    String buildBarcode(String data, int type, int x, int y, int width, int height, boolean showText, int moduleWidth, double ratio, int rotation, boolean checkDigit, int errorLevel) {
        String barcodeData = data;
        String result = "";
        if (CDadosCarregados.printerType == -4) {
            String orientation = "N";
            // Rotations other than 90, 180 and 270 print unrotated.
            if (rotation == 90) {
                orientation = "R";
            } else if (rotation == 180) {
                orientation = "I";
            } else if (rotation == 270) {
                orientation = "B";
            }
            String fieldOrigin = "^FO" + CUtil.IntToString((int) (x * dotsPerUnit)) + "," + CUtil.IntToString((int) (y * dotsPerUnit));
            // The ^BY ratio is clamped to 2..3 and then truncated, so 2.5 is sent as 2.
            if (ratio < 2.0) {
                ratio = 2.0;
            } else if (ratio > 3.0) {
                ratio = 3.0;
            }
            String command;
            if (type == 1) {
                String moduleText = CUtil.IntToString(moduleWidth);
                String ratioText = CUtil.IntToString((int) ratio);
                double heightValue = height;
                // Heights go out in dots; height 10 with dotsPerUnit 8 gives 80.
                String prefix = fieldOrigin + "^BY" + moduleText + "," + ratioText + "," + CUtil.IntToString((int) (dotsPerUnit * heightValue));
                command = new StringBuilder().append(prefix).append("^BC").append(orientation).append(",")
                        .append(CUtil.IntToString((int) (heightValue * dotsPerUnit))).append(",N,N,").append(checkDigit ? "Y" : "N").append(",A").toString();
            } else if (type == 2) {
                barcodeData = filterBarcodeData(type, data);
                String moduleText = CUtil.IntToString(moduleWidth);
                String ratioText = CUtil.IntToString((int) ratio);
                double heightValue = height;
                String prefix = fieldOrigin + "^BY" + moduleText + "," + ratioText + "," + CUtil.IntToString((int) (dotsPerUnit * heightValue));
                command = new StringBuilder().append(prefix).append("^B3").append(orientation).append(",").append(checkDigit ? "Y" : "N")
                        .append(",").append(CUtil.IntToString((int) (heightValue * dotsPerUnit))).append(",N,N").toString();
            } else if (type == 3) {
                barcodeData = filterBarcodeData(type, data);
                String moduleText = CUtil.IntToString(moduleWidth);
                String ratioText = CUtil.IntToString((int) ratio);
                double heightValue = height;
                String prefix = fieldOrigin + "^BY" + moduleText + "," + ratioText + "," + CUtil.IntToString((int) (dotsPerUnit * heightValue));
                command = new StringBuilder().append(prefix).append("^BA").append(orientation).append(",")
                        .append(CUtil.IntToString((int) (heightValue * dotsPerUnit))).append(",N,N,").append(checkDigit ? "Y" : "N").toString();
            } else if (type == 4) {
                String moduleText = CUtil.IntToString(moduleWidth);
                String ratioText = CUtil.IntToString((int) ratio);
                double heightValue = height;
                String prefix = fieldOrigin + "^BY" + moduleText + "," + ratioText + "," + CUtil.IntToString((int) (dotsPerUnit * heightValue));
                command = new StringBuilder().append(prefix).append("^B2").append(orientation).append(",")
                        .append(CUtil.IntToString((int) (heightValue * dotsPerUnit))).append(",N,N,").append(checkDigit ? "Y" : "N").toString();
            } else if (type == 5) {
                String moduleText = CUtil.IntToString(moduleWidth);
                String ratioText = CUtil.IntToString((int) ratio);
                double heightValue = height;
                String prefix = fieldOrigin + "^BY" + moduleText + "," + ratioText + "," + CUtil.IntToString((int) (dotsPerUnit * heightValue));
                command = new StringBuilder().append(prefix).append("^BK").append(orientation).append(",").append(checkDigit ? "Y" : "N")
                        .append(",").append(CUtil.IntToString((int) (heightValue * dotsPerUnit))).append(",N,N").toString();
            } else if (type == 6) {
                // PDF417 security level: a negative value becomes 4 and anything above 8 becomes
                // 8.
                if (errorLevel < 0) {
                    errorLevel = 4;
                } else if (errorLevel > 8) {
                    errorLevel = 8;
                }
                String prefix = fieldOrigin + "^BY" + CUtil.IntToString(moduleWidth) + "," + CUtil.IntToString((int) ratio) + "," + CUtil.IntToString((int) (height * dotsPerUnit));
                command = prefix + "^B7" + orientation + ",," + CUtil.IntToString(errorLevel) + ",,,";
            } else if (type == 7) {
                String prefix = fieldOrigin + "^BY" + CUtil.IntToString(moduleWidth) + "," + CUtil.IntToString((int) ratio) + "," + CUtil.IntToString((int) (height * dotsPerUnit));
                command = prefix + "^BX" + orientation + "," + CUtil.IntToString(moduleWidth) + ",200,,,,";
            } else if (type == 8) {
                String errorCorrection = "M";
                // Levels 0 to 3 map to L, M, Q and H, and anything else to M. The letter and "A,"
                // are put in front of the data as the QR field expects.
                if (errorLevel == 0) {
                    errorCorrection = "L";
                } else if (errorLevel == 1) {
                    errorCorrection = "M";
                } else if (errorLevel == 2) {
                    errorCorrection = "Q";
                } else if (errorLevel == 3) {
                    errorCorrection = "H";
                }
                command = fieldOrigin + "^BQ,2," + CUtil.IntToString(moduleWidth);
                barcodeData = errorCorrection + "A," + data;
            } else {
                if (type != 9) {
                    return "";
                }
                barcodeData = filterBarcodeData(type, data);
                String moduleText = CUtil.IntToString(moduleWidth);
                String ratioText = CUtil.IntToString((int) ratio);
                double heightValue = height;
                String prefix = fieldOrigin + "^BY" + moduleText + "," + ratioText + "," + CUtil.IntToString((int) (dotsPerUnit * heightValue));
                command = prefix + "^BE" + orientation + "," + CUtil.IntToString((int) (heightValue * dotsPerUnit)) + ",N,N";
            }
            result = command + "^FD" + barcodeData + "^FS";
        } else {
            if (type != 1 && type != 2 && type != 3 && type != 4 && type != 5 && type != 9) {
                if (type == 6) {
                    if (errorLevel < 0) {
                        errorLevel = 4;
                    } else if (errorLevel > 8) {
                        errorLevel = 8;
                    }
                    result = "B PDF-417 " + CUtil.IntToString((int) (x * dotsPerUnit)) + " " + CUtil.IntToString((int) (y * dotsPerUnit)) + " " + CUtil.IntToString(moduleWidth)
                            + " " + CUtil.IntToString(moduleWidth) + " 3 " + CUtil.IntToString(errorLevel) + " " + carriageReturn + escapeChar + data + carriageReturn + escapeChar + "ENDPDF";
                    if (rotation == 90 || rotation == 270) {
                        result = "V" + result;
                    }
                } else if (type == 8) {
                    String errorCorrection = "M";
                    if (errorLevel == 0) {
                        errorCorrection = "L";
                    } else if (errorLevel == 1) {
                        errorCorrection = "M";
                    } else if (errorLevel == 2) {
                        errorCorrection = "Q";
                    } else if (errorLevel == 3) {
                        errorCorrection = "H";
                    }
                    result = "B QR " + CUtil.IntToString((int) (x * dotsPerUnit)) + " " + CUtil.IntToString((int) (y * dotsPerUnit)) + " 2 " + CUtil.IntToString(moduleWidth) + " "
                            + carriageReturn + escapeChar + errorCorrection + "A," + data + carriageReturn + escapeChar + "ENDQR";
                    if (rotation == 90 || rotation == 270) {
                        result = "V" + result;
                    }
                }
            } else {
                String symbology = "128";
                if (type == 1) {
                    symbology = "128";
                } else if (type == 2) {
                    symbology = checkDigit ? "F39C" : "F39";
                } else if (type == 3) {
                    symbology = "93";
                } else if (type == 4) {
                    symbology = "I2OF5";
                } else if (type == 5) {
                    symbology = checkDigit ? "CODABAR16" : "CODABAR";
                    // Codabar needs start and stop characters
                    if (!data.startsWith("A") && !data.startsWith("B") && !data.startsWith("C") && !data.startsWith("D")) {
                        barcodeData = "A" + data;
                    }
                    if (!barcodeData.endsWith("A") && !barcodeData.endsWith("B") && !barcodeData.endsWith("C") && !barcodeData.endsWith("D")) {
                        barcodeData = barcodeData + "B";
                    }
                } else if (type == 9) {
                    symbology = "EAN13";
                }
                String ratioCode = "3";
                // Exact ratios 1.5 to 3.5 map to codes 0 to 4. Other values within 2..3 become
                // tenths, so 2.2 sends "22". Anything else sends "3".
                if (ratio == 1.5) {
                    ratioCode = "0";
                } else if (ratio == 2.0) {
                    ratioCode = "1";
                } else if (ratio == 2.5) {
                    ratioCode = "2";
                } else if (ratio == 3.0) {
                    ratioCode = "3";
                } else if (ratio == 3.5) {
                    ratioCode = "4";
                } else if (ratio >= 2.0 && ratio <= 3.0) {
                    ratioCode = CUtil.IntToString((int) (ratio * 10.0));
                }
                result = "B " + symbology + " " + CUtil.IntToString(moduleWidth) + " " + ratioCode + " " + CUtil.IntToString((int) (height * dotsPerUnit)) + " "
                        + CUtil.IntToString((int) (x * dotsPerUnit)) + " " + CUtil.IntToString((int) (y * dotsPerUnit)) + " " + barcodeData;
                // 90 and 270 prefix the command with V; 180 is not distinguished from 0.
                if (rotation == 90 || rotation == 270) {
                    result = "V" + result;
                }
            }
            // Types that produced no command stay empty instead of becoming a bare line end.
            if (!result.equals("")) {
                result = result + carriageReturn + escapeChar;
            }
        }
        return result;
    }

    /**
     * Returns data with every character kept, whatever the type.
     */
    String filterBarcodeData(int type, String data) {
        String filtered = "";
        int length = data.length();
        for (int index = 0; index < length; index++) {
            data.charAt(index);
            filtered = filtered + data.charAt(index);
        }
        return filtered;
    }

    // Selects the ZPL font, rounding the size to the font's size step
    void applyZplFont() {
        double scaledSize = fontSize * dotsPerUnit;
        boolean isFontA = fontName.equalsIgnoreCase("A");
        double step = 13.0;
        double heightFactor = 1.8;
        if (!isFontA) {
            if (fontName.equalsIgnoreCase("B")) {
                step = 17.0;
                heightFactor = 0.647;
            } else if (fontName.equalsIgnoreCase("C") || fontName.equalsIgnoreCase("D")) {
                step = 10.0;
            } else if (fontName.equalsIgnoreCase("E")) {
                step = 15.0;
                heightFactor = 1.86667;
            } else if (fontName.equalsIgnoreCase("F")) {
                heightFactor = 2.0;
            } else if (fontName.equalsIgnoreCase("G")) {
                step = 40.0;
                heightFactor = 1.5;
            } else if (fontName.equalsIgnoreCase("H")) {
                heightFactor = 1.615;
            } else {
                // Unknown font names use step 5 and height factor 1.8, the same as A.
                step = 5.0;
            }
        } else {
            step = 5.0;
        }
        // The size is floored to a multiple of the font's step, with one step as the minimum. For
        // fontSize 3, dotsPerUnit 8 and font A: 24 dots becomes 20, fontSize becomes 2.5 and
        // lineHeight 1.8 * 20 / 8 * 1.1 = 4.95.
        double size = Math.floor(scaledSize / step) * step;
        if (size == 0.0) {
            size = step;
        }
        // Line height adds 10% to the glyph height. fontSize is stored rounded so later width and
        // height calculations use the size actually sent.
        lineHeight = heightFactor * size / dotsPerUnit * 1.1;
        fontSize = size / dotsPerUnit;
        appendText("^CF" + fontName + ",," + CUtil.DoubleToString(size, 12, 0));
    }

    // Cuts the text to the number of characters of the current ZPL font that fit in the width
    String fitZplText(String text, double width) {
        boolean isFontA = fontName.equalsIgnoreCase("A");
        double charWidth = 1.0;
        if (isFontA) {
            // A fontSize of 0 uses a fixed default width in dots. Otherwise a character is the
            // size in dots plus the font's gap.
            charWidth = fontSize == 0.0 ? 6.0 / (float) dotsPerUnit : (fontSize * dotsPerUnit + 1.0) / (float) dotsPerUnit;
        } else if (fontName.equalsIgnoreCase("B")) {
            charWidth = fontSize == 0.0 ? 9.0 / (float) dotsPerUnit : (fontSize * dotsPerUnit + 2.0) / (float) dotsPerUnit;
        } else if (fontName.equalsIgnoreCase("C")) {
            charWidth = fontSize == 0.0 ? 12.0 / (float) dotsPerUnit : (fontSize * dotsPerUnit + 2.0) / (float) dotsPerUnit;
        } else if (fontName.equalsIgnoreCase("D")) {
            charWidth = fontSize == 0.0 ? 12.0 / (float) dotsPerUnit : (fontSize * dotsPerUnit + 2.0) / (float) dotsPerUnit;
        } else if (fontName.equalsIgnoreCase("E")) {
            charWidth = fontSize == 0.0 ? 20.0 / (float) dotsPerUnit : (fontSize * dotsPerUnit + 5.0) / (float) dotsPerUnit;
        } else if (fontName.equalsIgnoreCase("F")) {
            charWidth = fontSize == 0.0 ? 16.0 / (float) dotsPerUnit : (fontSize * dotsPerUnit + 3.0) / (float) dotsPerUnit;
        } else if (fontName.equalsIgnoreCase("G")) {
            charWidth = fontSize == 0.0 ? 48.0 / (float) dotsPerUnit : (fontSize * dotsPerUnit + 8.0) / (float) dotsPerUnit;
        } else if (fontName.equalsIgnoreCase("H")) {
            charWidth = fontSize == 0.0 ? 19.0 / (float) dotsPerUnit : (fontSize * dotsPerUnit + 6.0) / (float) dotsPerUnit;
        }
        // One character is held back. Font A at fontSize 2.5 and dotsPerUnit 8 gives a width of 21
        // / 8 = 2.625, so a width of 30 allows floor(11.4) - 1 = 10 characters.
        int maxChars = (int) Math.floor(width / charWidth) - 1;
        if (text.length() > maxChars) {
            return CUtil.left(text, maxChars);
        }
        return text;
    }

    boolean printText(String text, String alignment, String x, String y, String width) {
        String formatted;
        if (CDadosCarregados.printerType == -4) {
            // ZPL cuts the text by font character width and aligns it with ^FB. Other printers go
            // through the alignment helpers with the width truncated to an integer.
            formatted = fitZplText(text, CUtil.StringToDouble(width));
        } else if (alignment.equalsIgnoreCase("R")) {
            formatted = padValue(text, (double) CUtil.StringToInt(width));
        } else if (alignment.equalsIgnoreCase("C")) {
            formatted = centerValue(text, (double) CUtil.StringToInt(width));
        } else {
            formatted = fitValue(text, (double) CUtil.StringToInt(width));
        }
        // A fractional y is truncated here but kept whole for the space check.
        int row = CUtil.StringToInt(y);
        // This runs before any position is written because a page break resets currentY and
        // yOffset. A y of -1 or -2 picks the current-line and next-line checks, matching the row
        // branches below.
        ensureSpace(CUtil.StringToDouble(y), lineHeight + 1.0);
        if (CDadosCarregados.printerType == -3) {
            if (alignment.equalsIgnoreCase("C")) {
                // CENTER and RIGHT take the right edge, x + width + leftMargin, in dots. LEFT is
                // sent after the text so the alignment does not carry over to later lines.
                appendText("CENTER "
                        + CUtil.DoubleToString((CUtil.StringToDouble(x) + CUtil.StringToDouble(width) + marginLeft) * dotsPerUnit, 12, 0)
                        + carriageReturn + escapeChar);
            } else if (alignment.equalsIgnoreCase("R")) {
                appendText("RIGHT "
                        + CUtil.DoubleToString((CUtil.StringToDouble(x) + CUtil.StringToDouble(width) + marginLeft) * dotsPerUnit, 12, 0)
                        + carriageReturn + escapeChar);
            }
        }
        // A row of -1 reuses the previous line, any other negative row moves to the next line
        if (row >= 0) {
            if (CDadosCarregados.printerType == -4) {
                appendText("^FO" + scaleValue(x) + "," + CUtil.DoubleToString((row + baseY) * dotsPerUnit, 12, 0) + "^FB" + scaleValue(width) + ",1,0," + alignment + "^FD"
                        + formatted + "^FS");
            } else {
                appendText("TEXT " + fontName + " " + CUtil.DoubleToString(fontSize, 12, 0) + " " + scaleValue(x) + " "
                        + scaleValue(CUtil.DoubleToString(row + baseY, 12, 3)) + " " + formatted + carriageReturn + escapeChar);
            }
            currentY = row + baseY;
        } else if (row == -1) {
            if (CDadosCarregados.printerType == -4) {
                appendText("^FO" + scaleValue(x) + "," + CUtil.DoubleToString(currentY * dotsPerUnit, 12, 0) + "^FB" + scaleValue(width) + ",1,0," + alignment + "^FD" + formatted
                        + "^FS");
            } else {
                appendText("TEXT " + fontName + " " + CUtil.DoubleToString(fontSize, 12, 0) + " " + scaleValue(x) + " "
                        + scaleValue(CUtil.DoubleToString(currentY, 12, 3)) + " " + formatted + carriageReturn + escapeChar);
            }
        } else {
            // Advances by the height of the previously printed line, not the current one.
            currentY += lastHeight;
            if (CDadosCarregados.printerType == -4) {
                appendText("^FO" + scaleValue(x) + "," + CUtil.DoubleToString(currentY * dotsPerUnit, 12, 0) + "^FB" + scaleValue(width) + ",1,0," + alignment + "^FD" + formatted
                        + "^FS");
            } else {
                appendText("TEXT " + fontName + " " + CUtil.DoubleToString(fontSize, 12, 0) + " " + scaleValue(x) + " "
                        + scaleValue(CUtil.DoubleToString(currentY, 12, 3)) + " " + formatted + carriageReturn + escapeChar);
            }
        }
        if (CDadosCarregados.printerType == -3 && (alignment.equalsIgnoreCase("C") || alignment.equalsIgnoreCase("R"))) {
            appendText("LEFT" + carriageReturn + escapeChar);
        }
        // Kept for the next row -2 and for the -2 check in ensureSpace.
        lastHeight = lineHeight;
        return true;
    }

    // Takes from the text the next line that fits in the width, breaking at line ends or spaces
    String nextWrappedLine(StringHolder text, int maxWidth) {
        if (text.value.equals("")) {
            return "";
        }
        // A CR breaks the line only when the text before it fits, and only the CR is consumed, so
        // a following LF stays at the start. If it does not fit, breaking at spaces continues
        // across it.
        int lineEnd = text.value.indexOf(13);
        if (lineEnd >= 0
                && (CDadosCarregados.printerType == -3 ? measureText(CUtil.left(text.value, lineEnd)) : CUtil.left(text.value, lineEnd).length()) <= maxWidth) {
            String line = CUtil.left(text.value, lineEnd);
            String remaining = text.value;
            lineEnd++;
            text.value = CUtil.substringFrom(remaining, lineEnd);
            return line;
        }
        int spacePos = text.value.indexOf(32);
        // With no space left, the text is cut to fit and the rest is dropped.
        if (spacePos < 0) {
            String line = fitValue(text.value, (double) maxWidth);
            text.value = "";
            return line;
        }
        String line = CUtil.left(text.value, spacePos);
        String remaining = text.value;
        spacePos++;
        text.value = CUtil.substringFrom(remaining, spacePos);
        double lineWidth = CDadosCarregados.printerType == -3 ? measureText(line) : line.length();
        double limit = maxWidth;
        // A first word wider than the limit is cut, and its overflow is lost.
        if (lineWidth > limit) {
            return fitValue(line, limit);
        }
        // Words are added while they fit. With width 10 and "ab cd efgh ij" this returns "ab cd
        // efgh" and leaves "ij".
        while (true) {
            int nextSpace = text.value.indexOf(32);
            if ((nextSpace < 0 ? CDadosCarregados.printerType == -3 ? measureText(line + " " + text.value) : (line + " " + text.value).length()
                    : CDadosCarregados.printerType == -3 ? measureText(line + " " + CUtil.left(text.value, nextSpace))
                    : (line + " " + CUtil.left(text.value, nextSpace)).length()) > limit) {
                return line;
            }
            if (nextSpace < 0) {
                break;
            }
            line = line + " " + CUtil.left(text.value, nextSpace);
            String rest = text.value;
            nextSpace++;
            text.value = CUtil.substringFrom(rest, nextSpace);
        }
        line = line + " " + text.value;
        text.value = "";
        return line;
    }
}
