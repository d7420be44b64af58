package com.milerel.kclientlibv40;
import android.graphics.pdf.PdfDocument;

/**
 * Template state and text formatting for printing. Per-block data lives in parallel arrays indexed
 * by block number, which blockIndex grows together.
 */
public class BitmapPrinter
{

    /**
     * Multiplies a numeric string by dotsPerUnit and returns the result as text.
     */
    String scaleValue(String value) {
        return CUtil.DoubleToString(CUtil.StringToDouble(value) * dotsPerUnit, 12, 3);
    }

    /**
     * Opens the tagged template, resets the capture state and reads tags until EF, the end of
     * input, or the footer's closing tag. Returns false only when the file cannot be opened or a
     * tag has the wrong argument count. The reader is closed on every return after a successful
     * open.
     */
    boolean loadTemplate(String fileName)
    {
        BmpFileReader reader = new BmpFileReader(500);
        reader.encoded = testMode;
        if (reader.encoded) {
            reader.key = "xpto";
        }
        // If the file cannot be loaded, abort.
        if (!reader.open(fileName)) {
			logError(697, CDadosCarregados.formatErrorText(0, fileName, 1, ""));
            return false;
        }
        session = reader;
        capturing = false;
        inPlaceholder = false;
        inBlock = false;
        baseOffset = 0.0;
        sourceName = "";
        fallbackText = "";
        String[] tagValues = new String[60];
        StringHolder tag = new StringHolder("");
        StringHolder tagData = new StringHolder("");
        IntRef argc = new IntRef(0);
        // Read tags until the end-of-file tag "EF".
        while (readTag(tag, tagValues, argc, tagData) && !tag.value.equalsIgnoreCase("EF")) {
            if (tag.value.equalsIgnoreCase("FC")) {
                if (argc.value != 1) {
					logError(787, CDadosCarregados.formatErrorText(5, "FC", -1, ""));
                    reader.close();
                    return false;
                }
                // A non-zero FC argument sets cancelled; zero leaves it as it was, so an earlier
                // true is not cleared.
                if (CUtil.StringToInt(tagValues[0]) != 0) {
                    cancelled = true;
                }
            }
            if (tag.value.equalsIgnoreCase("PT")) {
                needsRetry = true;
            }
            // A footer tag starts capturing the footer text.
            if (tag.value.equalsIgnoreCase("PF")) {
                if (argc.value != 1) {
					logError(698, CDadosCarregados.formatErrorText(5, "PF", -1, ""));
                    reader.close();
                    return false;
                }
                inBlock = true;
                footerBuffer = new StringBuilder();
                // A later PF replaces both the offset and the buffer.
                baseOffset = CUtil.StringToDouble(tagValues[0]);
            }
            // The end of the footer stops processing the file.
            if (tag.value.equalsIgnoreCase("/PF")) {
                if (argc.value != 0) {
					logError(699, CDadosCarregados.formatErrorText(5, "/PF", -1, ""));
                    reader.close();
                    return false;
                }
                inBlock = false;
                fallbackText = footerBuffer.toString();
                footerBuffer = null;
                // An empty footer returns at once, without trimming.
                if (fallbackText.equals("")) {
                    reader.close();
                    return true;
                }
                // Cut the captured text back to the start of the closing tag.
                while (!fallbackText.endsWith("<")) {
                    fallbackText = CUtil.left(fallbackText, (fallbackText.length() - 1));
                }
                fallbackText = CUtil.left(fallbackText, (fallbackText.length() - 1));
                reader.close();
                return true;
            }
        }
        reader.close();
        return true;
    }

    /**
     * Right-aligns the value within the given width. Printer types measured by
     * character count are padded with spaces; the others delegate to fitValue.
     */
    String padValue(String value, double width) {
        String temp = value;
        double w = 0.0;
        double limit = width;
        // A negative width is treated as 0, so a character-count type trims any value to empty.
        if (limit < 0) limit = 0;

        if (CDadosCarregados.printerType == -1 || CDadosCarregados.printerType == -2
                || CDadosCarregados.printerType == -6 || CDadosCarregados.printerType == -22
                || CDadosCarregados.printerType == -9 || CDadosCarregados.printerType == -1) {
            w = temp.length();
        } else if (CDadosCarregados.printerType == -3) {
            return fitValue(temp, limit);
        } else if (CDadosCarregados.printerType == -4) {
            return temp;
        } else if (CDadosCarregados.printerType == -30) {
            return fitValue(temp, limit);
        }

        // Character-count types keep the leftmost characters when the value is too long and add
        // leading spaces when it is short: ("42", 5) gives "   42" and ("123456", 4) gives "1234".
        if (w > limit) {
            while (w > limit) {
                temp = CUtil.left(temp, (temp.length() - 1));
                if (CDadosCarregados.printerType == -1 || CDadosCarregados.printerType == -2
                        || CDadosCarregados.printerType == -6 || CDadosCarregados.printerType == -22
                        || CDadosCarregados.printerType == -9 || CDadosCarregados.printerType == -1) {
                    w = temp.length();
                }
            }
        } else if (w < limit) {
            while (w < limit) {
                temp = " " + temp;
                if (CDadosCarregados.printerType == -1 || CDadosCarregados.printerType == -2
                        || CDadosCarregados.printerType == -6 || CDadosCarregados.printerType == -22
                        || CDadosCarregados.printerType == -9 || CDadosCarregados.printerType == -1) {
                    w = temp.length();
                }
            }
            if (!(CDadosCarregados.printerType == -1 || CDadosCarregados.printerType == -2
                    || CDadosCarregados.printerType == -6 || CDadosCarregados.printerType == -22
                    || CDadosCarregados.printerType == -9 || CDadosCarregados.printerType == -1)) {
                temp = CUtil.right(temp, (temp.length() - 1));
            }
        }

        return temp;
    }

    // Trims the value to the given width; types -1 and -2 also pad it on the right.
    String fitValue(String value, double width) {
        String temp = value;
        double w = 0.0;
        double limit = width;
        if (limit < 0) limit = 0;

        // Types -3 and -30 measure with measureText and measureWidth instead of counting
        // characters; -4 returns the value unchanged.
        if (CDadosCarregados.printerType == -1 || CDadosCarregados.printerType == -2
                || CDadosCarregados.printerType == -6 || CDadosCarregados.printerType == -22
                || CDadosCarregados.printerType == -9 || CDadosCarregados.printerType == -1) {
            w = temp.length();
        } else if (CDadosCarregados.printerType == -3) {
            w = measureText(temp);
        } else if (CDadosCarregados.printerType == -4) {
            return temp;
        } else if (CDadosCarregados.printerType == -30) {
            w = measureWidth(temp);
        }

        if (w > limit) {
            while (w > limit) {
                temp = CUtil.left(temp, (temp.length() - 1));
                if (CDadosCarregados.printerType == -1 || CDadosCarregados.printerType == -2
                        || CDadosCarregados.printerType == -6 || CDadosCarregados.printerType == -22
                        || CDadosCarregados.printerType == -9 || CDadosCarregados.printerType == -1) {
                    w = temp.length();
                } else if (CDadosCarregados.printerType == -3) {
                    w = measureText(temp);
                } else if (CDadosCarregados.printerType == -30) {
                    w = measureWidth(temp);
                }
            }
        } else if (w < limit) {
            // Only -1 and -2 pad. Types -6, -22 and -9 return a short value as is: ("ab", 4) gives
            // "ab  " for type -1 and "ab" for type -6.
            if (CDadosCarregados.printerType == -1 || CDadosCarregados.printerType == -2) {
                while (w < limit) {
                    temp = temp + " ";
                    w = temp.length();
                }
            }
        }

        return temp;
    }

    // Centers the value within the given width.
    String centerValue(String value, double width) {
        String temp = value;
        double w = 0.0;
        double limit = width;
        if (limit < 0) limit = 0;

        if (CDadosCarregados.printerType == -1 || CDadosCarregados.printerType == -2
                || CDadosCarregados.printerType == -6 || CDadosCarregados.printerType == -22
                || CDadosCarregados.printerType == -9 || CDadosCarregados.printerType == -1) {
            w = temp.length();
        } else if (CDadosCarregados.printerType == -3) {
            return fitValue(temp, limit);
        } else if (CDadosCarregados.printerType == -4) {
            return temp;
        } else if (CDadosCarregados.printerType == -30) {
            return fitValue(temp, limit);
        }

        if (w > limit) {
            while (w > limit) {
                temp = CUtil.left(temp, (temp.length() - 1));
                if (CDadosCarregados.printerType == -1 || CDadosCarregados.printerType == -2
                        || CDadosCarregados.printerType == -6 || CDadosCarregados.printerType == -22
                        || CDadosCarregados.printerType == -9 || CDadosCarregados.printerType == -1) {
                    w = temp.length();
                }
            }
        } else if (w < limit) {
            // Each pass adds one space per side, so the width grows by 2 and can overshoot by one:
            // ("ab", 5) reaches 6 and then loses its trailing space, giving "  ab ".
            while (w < limit) {
                temp = " " + temp + " ";
                if (CDadosCarregados.printerType == -1 || CDadosCarregados.printerType == -2
                        || CDadosCarregados.printerType == -6 || CDadosCarregados.printerType == -22
                        || CDadosCarregados.printerType == -9 || CDadosCarregados.printerType == -1) {
                    w = temp.length();
                }
            }
            if (w > limit) {
                temp = CUtil.left(temp, (temp.length() - 1));
                if (CDadosCarregados.printerType == -1 || CDadosCarregados.printerType == -2
                        || CDadosCarregados.printerType == -6 || CDadosCarregados.printerType == -22
                        || CDadosCarregados.printerType == -9 || CDadosCarregados.printerType == -1) {
                    w = temp.length();
                }
                if (w > limit) {
                    temp = CUtil.substringFrom(temp, 1);
                }
            }
        }

        return temp;
    }

    // Turns CR LF and lone LF line breaks into CR.
    String normalizeNewlines(String value) {
        StringBuilder sb = new StringBuilder();
        // skipNext drops the LF of a CR LF pair, and a lone CR is kept: "a\r\nb\nc" gives
        // "a\rb\rc".
        boolean skipNext = false;
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (!skipNext) {
                if ((chars[i] == '\r') && (i < chars.length - 1) && (chars[i+1] == '\n')) {
                    skipNext = true;
                    sb.append('\r');
                } else if (chars[i] == '\n') {
                    sb.append('\r');
                } else {
                    sb.append(chars[i]);
                }
            } else {
                skipNext = false;
            }
        }
        return sb.toString();
    }

    // Takes the next line of at most nCol characters off the holder, breaking at CR or spaces.
    String takeWrappedLine(StringHolder value, int nCol) {
        String temp;
        int p, p1, p2, nTam;

        if (value.value.equals("")) {
            return "";
        }

        // A CR is honoured only when the text before it fits in nCol; otherwise the text is
        // word-wrapped and the CR counts as an ordinary character.
        p = value.value.indexOf('\r');
        if ((p < 0) || (CUtil.left(value.value, p).length() > nCol)) {
            p1 = value.value.indexOf(' ');
            if (p1 >= 0) {
                temp = CUtil.left(value.value, p1);
                value.value = CUtil.substringFrom(value.value, p1 + 1);
                if (temp.length() > nCol) {
                    return CUtil.left(temp, nCol);
                }
                // Words are added while the line, with one space between words, stays within nCol:
                // "the quick brown fox" with nCol 10 gives "the quick" and leaves "brown fox".
                while (true) {
                    p2 = value.value.indexOf(' ');
                    if (p2 >= 0) {
                        nTam = (temp + " " + CUtil.left(value.value, p2)).length();
                    } else {
                        nTam = (temp + " " + value.value).length();
                    }
                    if (nTam <= nCol) {
                        if (p2 >= 0) {
                            temp = temp + " " + CUtil.left(value.value, p2);
                            value.value = CUtil.substringFrom(value.value, p2 + 1);
                        } else {
                            temp = temp + " " + value.value;
                            value.value = "";
                            break;
                        }
                    } else {
                        break;
                    }
                }
            } else {
                temp = CUtil.left(value.value, nCol);
                value.value = "";
            }
        } else {
            temp = CUtil.left(value.value, p);
            value.value = CUtil.substringFrom(value.value, p + 1);
        }
        return temp;
    }

    /**
     * Replaces lookupTable[0][i] with lookupTable[1][i] for the first rowCount columns in order,
     * so a later pair can remap a character produced by an earlier one: a to b, then b to c, turns
     * "a" into "c".
     */
    String applyCharMap(String value) {
        String temp = value;
        for (int i = 0; i < rowCount; i++) {
            temp = temp.replace((char) lookupTable[0][i], (char) lookupTable[1][i]);
        }
        return temp;
    }

    /**
     * True when any of the first itemCount flags is set.
     */
    boolean hasFlag() {
        boolean b = false;
        for(int i = 0; i < itemCount; i++) {
            if (flags[i]) {
                b = true;
                break;
            }
        }
        return b;
    }

    /**
     * Evaluates a left-to-right expression with +, -, * and / over field references,
     * [RC], [MMn], [<MMn>], [<RVARn>], [<RVAR(n)>] and numeric literals.
     */
    String evaluateFormula(Element o, String value) {
        // No operator precedence: "2+3*4" gives 20, not 14. A bare number is a field reference, so
        // a constant must be bracketed, as "[3]". Operator characters are searched for anywhere in
        // the string, brackets included.
        String nextOp, op, s1, s2, field;
        int p, p1, p2, p3, p4, p5, start;
        boolean bFirst;
        double fResult;
        double fAcc;
        double fTemp;
        fResult = 0;
        fAcc = 0;
        op = "";
        p = 0;
        bFirst = true;
        while (p != -1) {
            // p is 0 only before the first operand; setting it to -1 makes the search below start
            // at index 0.
            if (p == 0) {
                p = -1;
            }
            start = p + 1;
            p3 = value.indexOf('+', start);
            p4 = value.indexOf('-', start);
            p1 = value.indexOf('*', start);
            p2 = value.indexOf('/', start);
            // A missing operator is pushed to 100000, so the nearest operator found wins the
            // comparisons below.
            if (p3 == -1) p3 = 100000;
            if (p4 == -1) p4 = 100000;
            if (p1 == -1) p1 = 100000;
            if (p2 == -1) p2 = 100000;
            if ((p3 < p4) && (p3 < p1) && (p3 < p2)) {
                p = p3;
                nextOp = "+";
            } else if ((p4 < p1) && (p4 < p2)) {
                p = p4;
                nextOp = "-";
            } else if (p1 < p2) {
                p = p1;
                nextOp = "*";
            } else {
                p = p2;
                nextOp = "/";
            }
            if (p == 100000) {
                p = -1;
            }
            // The operand runs from the previous operator to the next one
            if (p != -1) {
                s2 = CUtil.mid(value, start, p - start);
            } else {
                s2 = CUtil.mid(value, start, value.length());
            }
            // fTemp starts at 1.0, so an [MM], [<MM>] or RVAR index outside 0..99 contributes 1,
            // not 0.
            fTemp = 1.0;
            if (bFirst) {
                // Check for the presence of a RESERVED 'variable'
                if (CUtil.left(s2, 4).equalsIgnoreCase("[RC]")) {
                    fAcc = o.recordCount;
                } else if (!s2.startsWith("[")) {
                    // not a variable: process as a field reference
                    s1 = "";
                    // A sub-field index may follow the field number after '.'
                    if (s2.indexOf('.') > 0) {
                        s1 = CUtil.getToken(s2, 1, '.');
                        s2 = CUtil.getToken(s2, 0, '.');
                    }
                    // Check for an out of range field reference
                    if (o != null) {
                        field = CUtil.getFieldValue(o, CUtil.StringToInt(s2));
                    } else if ((CUtil.StringToInt(s2) < 0) || (CUtil.StringToInt(s2) > 9)) {
                        field = "1";
                    } else {
                        field = aliasNames[CUtil.StringToInt(s2)];
                    }
                    if (!s1.equals("")) {
                        p5 = CUtil.StringToInt(s1);
                        // The sub-field is token p5 of the field split on character 7.
                        field = CUtil.getToken(field, p5, (char) 7);
                    }
                    fAcc = CUtil.StringToDouble(field);
                } else {
                    // it is a variable
                    s2 = CUtil.left(s2, (s2.length() - 1));
                    s2 = CUtil.right(s2, (s2.length() - 1));
                    if (CUtil.left(s2, 2).equalsIgnoreCase("MM")) {
                        p5 = CUtil.StringToInt(CUtil.substringFrom(s2, 2));
                        if ((p5 >= 0) && (p5 < 100)) {
                            fTemp = CUtil.StringToDouble(aliasNames[p5]);
                        }
                        fAcc = fTemp;
                    } else if (CUtil.left(s2, 3).equalsIgnoreCase("<MM")) {
                        p5 = CUtil.StringToInt(CUtil.between("<MM", s2, ">", false));
                        if ((p5 >= 0) && (p5 < 100)) {
                            fTemp = CUtil.StringToDouble(aliasNames[p5]);
                        }
                        fAcc = fTemp;
                    } else if (CUtil.left(s2, 5).equalsIgnoreCase("<RVAR")) {
                        if (CUtil.left(s2, 6).equalsIgnoreCase("<RVAR(")) {
                            p5 = CUtil.StringToInt(CUtil.between("<RVAR(", s2, ")>", false));
                        } else {
                            p5 = CUtil.StringToInt(CUtil.between("<RVAR", s2, ">", false));
                        }
                        if ((p5 >= 0) && (p5 < 100)) {
                            fTemp = CUtil.StringToDouble(aliasNames[p5]);
                        }
                        fAcc = fTemp;
                    } else {
                        // Process numeric literal
                        fAcc = CUtil.StringToDouble(s2);
                    }
                }
                // The first operand only seeds the result; nextOp is applied to the operand that
                // follows it.
                op = nextOp;
                fResult = fAcc;
                bFirst = false;
                continue;
            }
            if (CUtil.left(s2, 4).equalsIgnoreCase("[RC]")) {
                fTemp = o.recordCount;
            } else if (!s2.startsWith("[")) {
                // not a variable: process as a field reference
                s1 = "";
                // A sub-field index may follow the field number after '.'
                if (s2.indexOf('.') > 0) {
                    s1 = CUtil.getToken(s2, 1, '.');
                    s2 = CUtil.getToken(s2, 0, '.');
                }
                // Check for an out of range field reference
                if (o != null) {
                    field = CUtil.getFieldValue(o, CUtil.StringToInt(s2));
                } else if ((CUtil.StringToInt(s2) < 0) || (CUtil.StringToInt(s2) > 9)) {
                    field = "1";
                } else {
                    field = aliasNames[CUtil.StringToInt(s2)];
                }
                if (!s1.equals("")) {
                    p5 = CUtil.StringToInt(s1);
                    field = CUtil.getToken(field, p5, (char) 7);
                }
                fTemp = CUtil.StringToDouble(field);
            } else {
                // it is a variable
                s2 = CUtil.left(s2, (s2.length() - 1));
                s2 = CUtil.right(s2, (s2.length() - 1));
                if (CUtil.left(s2, 2).equalsIgnoreCase("MM")) {
                    p5 = CUtil.StringToInt(CUtil.substringFrom(s2, 2));
                    if ((p5 >= 0) && (p5 < 100)) {
                        fTemp = CUtil.StringToDouble(aliasNames[p5]);
                    }
                } else if (CUtil.left(s2, 3).equalsIgnoreCase("<MM")) {
                    p5 = CUtil.StringToInt(CUtil.between("<MM", s2, ">", false));
                    if ((p5 >= 0) && (p5 < 100)) {
                        fTemp = CUtil.StringToDouble(aliasNames[p5]);
                    }
                } else if (CUtil.left(s2, 5).equalsIgnoreCase("<RVAR")) {
                    if (CUtil.left(s2, 6).equalsIgnoreCase("<RVAR(")) {
                        p5 = CUtil.StringToInt(CUtil.between("<RVAR(", s2, ")>", false));
                    } else {
                        p5 = CUtil.StringToInt(CUtil.between("<RVAR", s2, ">", false));
                    }
                    if ((p5 >= 0) && (p5 < 100)) {
                        fTemp = CUtil.StringToDouble(aliasNames[p5]);
                    }
                } else {
                    // Process numeric literal
                    fTemp = CUtil.StringToDouble(s2);
                }
            }
            // Apply the operator that preceded this operand
            if (op.equals("+")) {
                fAcc += fTemp;
            } else if (op.equals("-")) {
                fAcc -= fTemp;
            } else if (op.equals("*")) {
                fAcc *= fTemp;
            } else if (op.equals("/")) {
                // A zero divisor yields an infinite or NaN double; no exception is thrown.
                fAcc /= fTemp;
            } else {
                fAcc = fResult;
            }
            op = nextOp;
            fResult = fAcc;
        }
        return CUtil.DoubleToString(fResult, 12, 5);
    }

    /**
     * Resolves a field number, or a formula when tipo is "C", from aliasNames for block 0 or from
     * the element of block blockNumber-1, then rounds and formats it. value may start with D, H,
     * M, Y or A to choose the final format.
     */
    String formatField(String blockNumber, String value, String tipo, String decimals) {
        String s1, s2;
        int p, p1;
        int nCod = 0;
        int i;
        String prefix;

        // Get the format prefix character out of the value.
        prefix = CUtil.left(value, 1);
        if (prefix.equalsIgnoreCase("D") || prefix.equalsIgnoreCase("H") || prefix.equalsIgnoreCase("M")
                || prefix.equalsIgnoreCase("Y") || prefix.equalsIgnoreCase("A")) {
            value = CUtil.substringFrom(value, 1);
        }

        i = CUtil.StringToInt(blockNumber);
        // A sub-field index may follow the field number after '.'
        s1 = "";
        // For formulas the '.' split is skipped, since evaluateFormula handles sub-fields and
        // bracketed decimals itself.
        if (!tipo.equalsIgnoreCase("C")) {
            p1 = value.indexOf('.');
            if (p1 > 0) {
                s1 = CUtil.getToken(value, 1, '.');
                value = CUtil.getToken(value, 0, '.');
            }
        }
        p1 = CUtil.StringToInt(value);
        // Get value out of field number
        if (i == 0) {
            // Block 0 reads aliasNames directly; an index outside 0..99 gives an empty string.
            if ((p1 < 0) || (p1 >= 100)) {
                s2 = "";
            } else {
                s2 = aliasNames[p1];
            }
        } else {
            // blockIndex may replace the per-block arrays, so blocks is read only after this call.
            nCod = blockIndex(i - 1);
            if (tipo.equalsIgnoreCase("C")) {
                s2 = evaluateFormula(blocks[nCod], value);
            } else {
                s2 = CUtil.getFieldValue(blocks[nCod], p1);
            }
        }
        if (!s1.equals("")) {
            p = CUtil.StringToInt(s1);
            s2 = CUtil.getToken(s2, p, (char) 7);
        }
        // Round to the requested decimals and apply the separators
        p = CUtil.StringToInt(decimals);
        // A negative decimals count leaves the text unformatted. The order matters: padDecimals
        // looks for '.', so it runs before the separator swap, and applyThousandsSeparator looks
        // for decimalSeparator, so it runs after it.
        if (p >= 0) {
            double value2 = CUtil.round(CUtil.StringToDouble(s2), p);
            s2 = CUtil.DoubleToString(value2, 12, p);
            s2 = padDecimals(s2, p);
            s2 = s2.replace(".", decimalSeparator);
            s2 = applyThousandsSeparator(s2);
        }
        // Format according to the prefix character
        if (prefix.equalsIgnoreCase("D")) {
            if (!s2.equals("")) {
                s2 = CUtil.formatDate(s2, dateFormat);
            }
        } else if (prefix.equalsIgnoreCase("H")) {
            if (!s2.equals("")) {
                s2 = CUtil.formatTime(s2, timeFormat);
            }
        } else if (prefix.equalsIgnoreCase("M")) {
            // M joins characters 0-3 and 4-5 with '-': "123456" gives "1234-56".
            s2 = CUtil.left(s2, 4) + "-" + CUtil.mid(s2, 4, 2);
        } else if (prefix.equalsIgnoreCase("Y")) {
            s2 = CUtil.left(s2, 4);
        } else if (prefix.equalsIgnoreCase("A")) {
            // A takes the characters at positions 0, 10, 20 and 30.
            s2 = CUtil.mid(s2, 0, 1) + CUtil.mid(s2, 10, 1) + CUtil.mid(s2, 20, 1) + CUtil.mid(s2, 30, 1);
        }
        return s2;
    }

    /**
     * Groups the integer part in threes from the right and keeps everything from the first
     * decimalSeparator on unchanged. With "," and ".", "-1234567.5" gives "-1,234,567.5". An empty
     * thousandsSeparator returns the value unchanged.
     */
    String applyThousandsSeparator(String value) {
        String temp, data1, data2;
        int p;
        if (thousandsSeparator.equals("")) {
            return value;
        }

        data1 = "";
        data2 = "";
        p = value.indexOf(decimalSeparator);
        if (p >= 0) {
            data1 = CUtil.left(value, p);
            data2 = CUtil.substringFrom(value, p);
        } else {
            data1 = value;
            data2 = "";
        }

        value = data1;
        temp = "";
        while(!value.equals("")) {
            if (value.length() > 3) {
                temp = thousandsSeparator + CUtil.right(value, 3) + temp;
                value = CUtil.left(value, value.length() - 3);
            } else {
                temp = value + temp;
                value = "";
            }
        }

        // A minus sign can end up alone in the leftmost group, as when "-123456" becomes
        // "-,123,456"; this folds it back to "-123,456".
        if (CUtil.left(temp, (thousandsSeparator.length() + 1)).equals("-" + thousandsSeparator)) {
            temp = temp.replace("-" + thousandsSeparator, "-");
        }
        return temp + data2;
    }

    /**
     * Pads with zeros to numC digits after '.': ("3", 2) gives "3.00" and ("3.5", 2) gives "3.50".
     * It never removes digits, and numC 0 returns the value unchanged.
     */
    String padDecimals(String value, int numC) {
        String temp = value;
        int numStep = numC;
        int p;
        if (numC == 0) return temp;

        p = value.indexOf('.');
        if (p < 0) {
            // if no decimal separator, add
            temp = temp + ".";
        } else {
            numStep = numC - (temp.length() - p - 1);
        }
        for(int j = 0; j < numStep; j++) {
            temp = temp + "0";
        }
        return temp;
    }

    // Clamps the block number to 0..99 and grows the per-block arrays to hold it.
    int blockIndex(int num) {
        Element[] newI;
        int[] newChar;
        double[] newBuffer;
        boolean[] newFlag;
        String[] newR7;
        int[] newR2;
        boolean[] newR5;
        String[] newR4;
        int nNum = num;

        // Negative numbers map to block 0 without growing the arrays.
        if (num < 0) {
            return 0;
        } else if (num > 99) {
            nNum = 99;
        }

        // The eight per-block arrays are kept at length itemCount. With itemCount 0 the copy loop
        // does not run, so the arrays may still be null on the first growth.
        if (nNum >= itemCount) {
            newI = new Element[nNum + 1];
            newChar = new int[nNum + 1];
            newBuffer = new double[nNum + 1];
            newFlag = new boolean[nNum + 1];
            newR7 = new String[nNum + 1];
            newR2 = new int[nNum + 1];
            newR5 = new boolean[nNum + 1];
            newR4 = new String[nNum + 1];
            // Existing entries are copied into new Element objects, so an Element reference taken
            // before the arrays grow no longer refers to an entry of blocks.
            for(int i = 0; i < itemCount ; i++) {
                newI[i] = new Element();
                newI[i].recordCount = blocks[i].recordCount;
                newI[i].start = blocks[i].start;
                newI[i].end = blocks[i].end;
                newI[i].data = blocks[i].data;
                newI[i].type = blocks[i].type;
                newI[i].state = blocks[i].state;
                newChar[i] = itemStates[i];
                newBuffer[i] = blockHeights[i];
                newFlag[i] = flags[i];
                newR7[i] = labelDefinitions[i];
                newR2[i] = blockStarts[i];
                newR5[i] = placeholderActive[i];
                newR4[i] = fieldValues[i];
            }
            for(int i = itemCount; i <= nNum ; i++) {
                newI[i] = new Element();
                newI[i].data = null;
                // New slots start with itemStates and blockStarts at -1, empty strings and false
                // flags.
                newChar[i] = -1;
                newBuffer[i] = 0.0;
                newFlag[i] = false;
                newR7[i] = "";
                newR2[i] = -1;
                newR5[i] = false;
                newR4[i] = "";
            }
            blocks = newI;
            itemStates = newChar;
            blockHeights = newBuffer;
            flags = newFlag;
            labelDefinitions = newR7;
            blockStarts = newR2;
            placeholderActive = newR5;
            fieldValues = newR4;
            itemCount = nNum + 1;
            System.gc();
        }
        return nNum;
    }

}
