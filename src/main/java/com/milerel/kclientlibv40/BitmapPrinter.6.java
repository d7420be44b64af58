package com.milerel.kclientlibv40;
import android.graphics.pdf.PdfDocument;
import java.io.FileOutputStream;

public class BitmapPrinter {
    // NEW FIELDS (P6)
    double pageHeight;
    /**
     * Set to pageHeight by the PP command.
     */
    double baseY2;
    double pageWidth;

    // Width of a single character for the current font name and size.
    double charWidth(char ch) {
        // Font "0" width depends only on size. Sizes 1, 3 and 5 give 16, sizes 4 and 6 give 32,
        // and any other size, including 0 and 2, gives 8.
        if(this.fontName.equals("0")) {
            double width = 8.0;
            if(this.fontSize == 1.0) {
                width = 16.0;
            }

            if(this.fontSize == 2.0) {
                width = 8.0;
            }

            if(this.fontSize == 3.0) {
                width = 16.0;
            }

            if(this.fontSize == 4.0) {
                width = 32.0;
            }

            if(this.fontSize == 5.0) {
                width = 16.0;
            }

            if(this.fontSize == 6.0) {
                width = 32.0;
            }

            return width;
        }

        // Font "1" uses one proportional table for every size. Characters that are not listed are
        // 24 wide.
        if(this.fontName.equals("1")) {
            switch(ch) {
                case ' ':
                    return 15.0;
                case '!':
                case '*':
                case '/':
                case 'L':
                case 'a':
                case 'g':
                case 'n':
                case 'z':
                    return 17.0;
                case '"':
                case ')':
                case '0':
                case '9':
                case '<':
                case '?':
                case 'd':
                    return 19.0;
                case '#':
                case '$':
                case '6':
                case '8':
                case '=':
                case 'J':
                    return 21.0;
                case '%':
                case '&':
                case '2':
                case '5':
                case 'H':
                case 'O':
                case 'S':
                case 'V':
                case 'w':
                    return 23.0;
                case '\'':
                case ',':
                case '.':
                    return 10.0;
                case '\u009b':
                case '(':
                case 'e':
                case '|':
                    return 14.0;
                case '+':
                case '>':
                case 'G':
                case 'u':
                case 'y':
                    return 18.0;
                case '-':
                case '3':
                case '4':
                case 'C':
                case 'F':
                case 'Y':
                    return 20.0;
                case '1':
                case 'I':
                case '[':
                case 'b':
                case 'h':
                case 'k':
                case 's':
                case 'v':
                case 'x':
                    return 16.0;
                case '7':
                case '@':
                case 'E':
                    return 22.0;
                case ':':
                case 'j':
                    return 8.0;
                case ';':
                    return 13.0;
                case 'A':
                case 'B':
                case 'N':
                case 'P':
                case 'Q':
                case 'R':
                case '\\':
                case 'm':
                    return 26.0;
                case 'D':
                    return 25.0;
                case 'M':
                    return 28.0;
                case 'T':
                    return 28.0;
                case 'U':
                    return 25.0;
                case 'W':
                    return 28.0;
                case 'X':
                    return 25.0;
                case 'Z':
                    return 25.0;
                case ']':
                case 'f':
                case 't':
                    return 12.0;
                case '^':
                    return 27.0;
                case '`':
                    return 29.0;
                case 'c':
                    return 15.0;
                case 'i':
                    return 9.0;
                case 'l':
                    return 11.0;
                case 'o':
                    return 15.0;
                case 'p':
                    return 15.0;
                case 'q':
                    return 15.0;
                case 'r':
                    return 11.0;
                case '{':
                    return 13.0;
                case '}':
                    return 13.0;
                case '~':
                    return 13.0;
                default:
                    return 24.0;
            }
        }

        if(this.fontName.equals("2")) {
            return 20.0;
        }

        // Font "4" sizes 0 and 1 use the narrower table further down. Every other size uses this
        // wider one, where letters, digits and any unlisted character are 51 wide.
        if(this.fontName.equals("4")) {
            if(this.fontSize != 0.0 && this.fontSize != 1.0) {
                switch(ch) {
                    case '`':
                        return 31.0;
                    case '|':
                    case ' ':
                    case ',':
                    case '.':
                    case '/':
                        return 26.0;
                    case '\u009b':
                        return 40.0;
                    case '!':
                        return 31.0;
                    case '"':
                        return 44.0;
                    case '$':
                        return 40.0;
                    case '%':
                        return 82.0;
                    case '\'':
                        return 22.0;
                    case '(':
                        return 31.0;
                    case ')':
                        return 31.0;
                    case '*':
                        return 36.0;
                    case '+':
                        return 54.0;
                    case '-':
                        return 31.0;
                    case '0':
                        return 51.0;
                    case '1':
                        return 51.0;
                    case '2':
                        return 51.0;
                    case '3':
                        return 51.0;
                    case '4':
                        return 51.0;
                    case '5':
                        return 51.0;
                    case '6':
                        return 51.0;
                    case '7':
                        return 51.0;
                    case '8':
                        return 51.0;
                    case '9':
                        return 51.0;
                    case ':':
                        return 31.0;
                    case ';':
                        return 31.0;
                    case '<':
                        return 54.0;
                    case '=':
                        return 54.0;
                    case '>':
                        return 54.0;
                    case '?':
                        return 56.0;
                    default:
                        return 51.0;
                }
            }

            switch(ch) {
                case ' ':
                case '/':
                case 'I':
                case '[':
                case '\\':
                case ']':
                case '|':
                    return 12.0;
                case '!':
                    return 13.0;
                case '"':
                    return 15.0;
                case '%':
                    return 37.0;
                case '&':
                    return 28.0;
                case '\'':
                    return 8.0;
                case '(':
                case ')':
                case '-':
                case '`':
                case '{':
                case '}':
                    return 14.0;
                case '*':
                    return 17.0;
                case '+':
                    return 25.0;
                case ',':
                    return 11.0;
                case '.':
                    return 11.0;
                case ':':
                    return 11.0;
                case ';':
                    return 11.0;
                case '<':
                    return 25.0;
                case '=':
                    return 25.0;
                case '>':
                    return 25.0;
                case '?':
                case 'a':
                case 'b':
                case 'g':
                case 'o':
                case 'p':
                case 'q':
                    return 24.0;
                case '@':
                    return 43.0;
                case 'A':
                    return 28.0;
                case 'B':
                    return 29.0;
                case 'C':
                case 'D':
                case 'H':
                case 'R':
                case 'w':
                    return 30.0;
                case 'E':
                    return 28.0;
                case 'F':
                case 'T':
                    return 26.0;
                case 'G':
                    return 32.0;
                case 'J':
                case '^':
                case 'd':
                case 's':
                case 'v':
                case 'x':
                case 'y':
                    return 21.0;
                case 'K':
                    return 28.0;
                case 'M':
                    return 35.0;
                case 'N':
                    return 31.0;
                case 'O':
                    return 32.0;
                case 'P':
                    return 28.0;
                case 'Q':
                    return 32.0;
                case 'S':
                    return 27.0;
                case 'U':
                    return 29.0;
                case 'V':
                    return 27.0;
                case 'W':
                    return 39.0;
                case 'X':
                    return 27.0;
                case 'Y':
                    return 28.0;
                case 'Z':
                    return 25.0;
                case 'c':
                case 'k':
                    return 22.0;
                case 'f':
                    return 13.0;
                case 'i':
                case 'j':
                case 'l':
                    return 10.0;
                case 'm':
                    return 35.0;
                case 'r':
                    return 15.0;
                case 't':
                    return 13.0;
                case 'z':
                    return 20.0;
                case '~':
                    return 25.0;
                default:
                    return 23.0;
            }
        }

        // Font "5" splits on size the same way as font "4". In the wider table, unlisted
        // characters keep the starting width of 21.
        if(this.fontName.equals("5")) {
            if(this.fontSize != 0.0 && this.fontSize != 1.0) {
                double width = 21.0;
                switch(ch) {
                    case ' ':
                    case '/':
                    case ':':
                    case ';':
                    case '\\':
                    case 'i':
                    case 'j':
                        width = 12.0;
                        break;
                    case '!':
                    case '(':
                    case ')':
                    case '-':
                    case '[':
                    case ']':
                    case '`':
                    case 'f':
                        width = 14.0;
                        break;
                    case '"':
                    case 'J':
                        width = 17.0;
                        break;
                    case '%':
                        width = 35.0;
                        break;
                    case '&':
                        width = 33.0;
                        break;
                    case '\'':
                        width = 10.0;
                        break;
                    case '+':
                    case '<':
                    case '=':
                    case '>':
                        width = 24.0;
                        break;
                    case ',':
                        width = 11.0;
                        break;
                    case '.':
                        width = 11.0;
                        break;
                    case '?':
                    case 'e':
                        width = 19.0;
                        break;
                    case '@':
                        width = 39.0;
                        break;
                    case 'A':
                    case 'D':
                    case 'G':
                    case 'K':
                    case 'N':
                    case 'O':
                    case 'Q':
                    case 'U':
                    case 'V':
                    case 'X':
                    case 'Y':
                    case 'w':
                        width = 30.0;
                        break;
                    case 'B':
                        width = 28.0;
                        break;
                    case 'C':
                        width = 28.0;
                        break;
                    case 'E':
                    case 'L':
                    case 'Z':
                        width = 26.0;
                        break;
                    case 'F':
                    case 'P':
                    case 'S':
                        width = 23.0;
                        break;
                    case 'H':
                        width = 31.0;
                        break;
                    case 'I':
                        width = 15.0;
                        break;
                    case 'M':
                        width = 37.0;
                        break;
                    case 'R':
                        width = 28.0;
                        break;
                    case 'T':
                        width = 25.0;
                        break;
                    case 'W':
                        width = 40.0;
                        break;
                    case '^':
                    case 'a':
                    case 'g':
                    case '{':
                    case '}':
                        width = 20.0;
                        break;
                    case 'b':
                    case 'd':
                    case 'h':
                    case 'n':
                    case 'p':
                    case 'q':
                    case 'u':
                    case '~':
                        width = 22.0;
                        break;
                    case 'c':
                    case 'z':
                        width = 18.0;
                        break;
                    case 'l':
                        width = 11.0;
                        break;
                    case 'm':
                        width = 33.0;
                        break;
                    case 'r':
                        width = 15.0;
                        break;
                    case 's':
                        width = 16.0;
                        break;
                    case 't':
                        width = 13.0;
                        break;
                    case '|':
                        width = 8.0;
                        break;
                    default:
                        break;
                }

                return width;
            }

            switch(ch) {
                case '\u009b':
                    return 14.0;
                case ' ':
                    return 6.0;
                case '!':
                case '(':
                case ')':
                case ':':
                case ';':
                case '[':
                case ']':
                case '`':
                case 'f':
                case 't':
                    return 8.0;
                case '"':
                case '$':
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                case '?':
                case 'J':
                case '_':
                case 'a':
                case 'g':
                case 'v':
                case 'x':
                case 'y':
                    return 12.0;
                case '#':
                    return 13.0;
                case '%':
                case 'G':
                case 'H':
                case 'K':
                case 'O':
                case 'Q':
                    return 19.0;
                case '&':
                case 'm':
                    return 21.0;
                case '\'':
                    return 7.0;
                case '*':
                    return 13.0;
                case '+':
                case '<':
                case '=':
                case '>':
                case 'S':
                case 'd':
                case 'h':
                case 'n':
                case 'p':
                case 'q':
                case 'u':
                    return 14.0;
                case ',':
                case '.':
                case 'I':
                case '^':
                case 's':
                case '{':
                case '}':
                    return 10.0;
                case '/':
                    return 7.0;
                case '@':
                    return 23.0;
                case 'A':
                case 'C':
                case 'D':
                case 'N':
                case 'R':
                case 'U':
                case 'V':
                case 'X':
                case 'Y':
                case 'w':
                    return 18.0;
                case 'E':
                case 'Z':
                    return 17.0;
                case 'F':
                    return 15.0;
                case 'M':
                case 'W':
                    return 24.0;
                case 'P':
                    return 15.0;
                case '\\':
                    return 7.0;
                case 'b':
                    return 13.0;
                case 'c':
                    return 11.0;
                case 'e':
                    return 11.0;
                case 'i':
                    return 7.0;
                case 'j':
                    return 7.0;
                case 'k':
                    return 15.0;
                case 'l':
                    return 7.0;
                case 'o':
                    return 13.0;
                case 'r':
                    return 11.0;
                case 'z':
                    return 11.0;
                case '|':
                    return 5.0;
                case '~':
                    return 20.0;
                default:
                    return 16.0;
            }
        }

        if(this.fontName.equals("6")) {
            return 28.0;
        }

        if(this.fontName.equals("7")) {
            return 12.0;
        }

        // Any other font name returns dotsPerUnit, so its width follows the resolution rather than
        // the character.
        return this.dotsPerUnit;
    }

    // Height of a text line for the current font name and size, divided by dotsPerUnit.
    double fontHeight() {
        // Under printer type -4 callers get -1 rather than a height.
        if(CDadosCarregados.printerType == -4) {
            return -1.0;
        }

        double height;
        if(this.fontName.equals("0")) {
            height = 450.0;
            if(this.fontSize == 0.0) {
                height = 9.0;
            }

            if(this.fontSize == 1.0) {
                height = 9.0;
            }

            if(this.fontSize == 2.0) {
                height = 18.0;
            }

            if(this.fontSize == 3.0) {
                height = 18.0;
            }

            if(this.fontSize == 4.0) {
                height = 18.0;
            }

            if(this.fontSize == 5.0) {
                height = 36.0;
            }

            if(this.fontSize == 6.0) {
                height = 36.0;
            }

            // Font "0" adds 8 dots of spacing to every size. For example, size 3 gives 18 + 8 = 26
            // dots, which is 3.25 units at 8 dots per unit.
            height += 8.0;
        }
        else if(this.fontName.equals("1")) {
            height = 48.0;
        }
        else if(this.fontName.equals("2")) {
            height = 450.0;
            if(this.fontSize == 0.0) {
                height = 12.0;
            }

            if(this.fontSize == 1.0) {
                height = 24.0;
            }
        }
        else if(this.fontName.equals("4")) {
            height = 450.0;
            if(this.fontSize == 0.0) {
                height = 47.0;
            }

            if(this.fontSize == 1.0) {
                height = 94.0;
            }

            if(this.fontSize == 2.0) {
                height = 45.0;
            }

            if(this.fontSize == 3.0) {
                height = 90.0;
            }

            if(this.fontSize == 4.0) {
                height = 180.0;
            }

            if(this.fontSize == 5.0) {
                height = 270.0;
            }

            if(this.fontSize == 6.0) {
                height = 360.0;
            }

            if(this.fontSize == 7.0) {
                height = 450.0;
            }
        }
        else if(this.fontName.equals("5")) {
            height = 450.0;
            if(this.fontSize == 0.0) {
                height = 28.0;
            }

            if(this.fontSize == 1.0) {
                height = 52.0;
            }

            if(this.fontSize == 2.0) {
                height = 46.0;
            }

            if(this.fontSize == 3.0) {
                height = 92.0;
            }
        }
        else if(this.fontName.equals("6")) {
            height = 27.0;
        }
        else if(!this.fontName.equals("7")) {
            // Any font name not handled above uses dotsPerUnit as its height, so the result is
            // exactly 1.0.
            height = this.dotsPerUnit;
        }
        else {
            height = 450.0;
            if(this.fontSize == 0.0) {
                height = 24.0;
            }

            if(this.fontSize == 1.0) {
                height = 48.0;
            }
        }

        // If dotsPerUnit is 0, double division yields Infinity or NaN rather than throwing.
        return height / this.dotsPerUnit;
    }

    /**
     * Reads a label data file command by command and composes the printer stream. Any header
     * commands come first and EF ends the file. The result is then written to dest_file_name, or
     * sent when that name is empty. Returns false after logging on any open, read, write or send
     * failure.
     */
    boolean printLabel(String file_name, String dest_file_name) {
        int timeout;
        String[] args = new String[60];
        // 0x3E8 / 2 evaluates to 500.
        BmpFileReader reader = new BmpFileReader(0x3E8 / 2);
        reader.encoded = this.testMode;
        if(reader.encoded) {
            reader.key = "xpto";
        }

        // All layout state is reset on every call because the recursive call for further copies
        // reuses this instance.
        this.pageNumber = 1;
        this.currentY = 0;
        this.accepting = true;
        this.capturing = false;
        this.inPlaceholder = false;
        this.inBlock = false;
        this.autoHeight = false;
        this.sourceName = "";
        this.baseY = 0;
        this.autoPage = false;
        this.tempFileCounter = 0;
        this.lastHeight = 0;
        this.passMode = -1;
        this.measurePass = -1;
        this.rowCount = 0;
        this.dateFormat = "YYYY-MM-DD";
        this.timeFormat = "HH:MM";
        this.decimalSeparator = ".";
        this.thousandsSeparator = "";
        this.bufferLength = 0;
        // Printer type -4 starts with font "D" and a fixed lineHeight of 2.25, because fontHeight
        // returns -1 for this type.
        if(CDadosCarregados.printerType == -4) {
            this.fontName = "D";
            this.fontSize = 1.25;
            this.lineHeight = 2.25;
        }
        else {
            this.fontName = "0";
            this.fontSize = 3;
            this.lineHeight = this.fontHeight();
        }

        StringHolder command = new StringHolder("");
        IntRef argCount = new IntRef(0);
        // If the file cannot be opened, this returns before session is assigned, so session still
        // refers to the previous reader.
        if(!reader.open(file_name)) {
            this.logError(180, CDadosCarregados.formatErrorText(0, file_name, 1, ""));
            return false;
        }

        // session is set before the first command is read, so it refers to this file's reader for
        // the whole run.
        this.session = reader;
        if(!this.processCommand2(command, args, argCount)) {
            this.logError(181, CDadosCarregados.getErrorText(4));
            reader.close();
            return false;
        }

        // NI, PR and PP are each optional, but they are recognized only in this order at the start
        // of the file. Each one that matches reads the next command. A header command that appears
        // out of order is handed to the main loop instead.
        if(command.value.equalsIgnoreCase("NI")) {
            if(argCount.value != 1) {
                this.logError(182, CDadosCarregados.formatErrorText(5, "NI", -1, ""));
                reader.close();
                return false;
            }

            // NI fills copies only while it is negative. The recursive calls for later copies
            // therefore keep the count already being decremented instead of reading it from the
            // file again.
            if(this.copies < 0) {
                this.copies = CUtil.StringToInt(args[0]);
            }

            if(!this.processCommand2(command, args, argCount)) {
                this.logError(183, CDadosCarregados.getErrorText(4));
                reader.close();
                return false;
            }
        }

        // The resolution defaults to 8 when there is no PR. It is reset on every call, so a PR
        // from an earlier file does not carry over.
        this.dotsPerUnit = 8;
        if(command.value.equalsIgnoreCase("PR")) {
            if(argCount.value != 1) {
                this.logError(184, CDadosCarregados.formatErrorText(5, "PR", -1, ""));
                reader.close();
                return false;
            }

            this.dotsPerUnit = CUtil.StringToInt(args[0]);
            if(!this.processCommand2(command, args, argCount)) {
                this.logError(185, CDadosCarregados.getErrorText(4));
                reader.close();
                return false;
            }
        }

        this.restoreLines();
        this.cursorX = 0;
        this.cursorY = 0;
        // PP takes exactly six values: width, height, then left, top, right and bottom margins.
        // These are in units that are later multiplied by dotsPerUnit. A height of 0 means the
        // label length follows the content.
        if(command.value.equalsIgnoreCase("PP")) {
            if(argCount.value != 6) {
                this.logError(186, CDadosCarregados.formatErrorText(5, "PP", -1, ""));
                reader.close();
                return false;
            }

            if(!args[1].equals("0")) {
                String pageHeightText = args[1];
            }

            this.pageWidth = CUtil.StringToDouble(args[0]);
            this.pageHeight = CUtil.StringToDouble(args[1]);
            this.marginLeft = CUtil.StringToDouble(args[2]);
            this.marginTop = CUtil.StringToDouble(args[3]);
            this.marginRight = CUtil.StringToDouble(args[4]);
            this.marginBottom = CUtil.StringToDouble(args[5]);
            this.baseY2 = this.pageHeight;
            // This placeholder marks where the paper header goes; it is filled in once the layout
            // is finished. Only a PP command appends it, so a file without PP gets no paper header
            // at this spot.
            this.appendText("[PAPEL]");
            // Printer type -3 starts baseY at the top margin, while other types keep 0.
            if(CDadosCarregados.printerType == -3) {
                this.baseY = this.marginTop;
            }

            if(CDadosCarregados.printerType == -4) {
                this.applyZplFont();
            }

            if(!this.processCommand2(command, args, argCount)) {
                this.logError(187, CDadosCarregados.getErrorText(4));
                reader.close();
                return false;
            }
        }

        // Process commands until the end-of-file command
        while(!command.value.equalsIgnoreCase("EF")) {
            if(this.accepting) {
                if(!this.processCommand2(command, args, argCount)) {
                    this.logError(194, CDadosCarregados.getErrorText(10));
                    reader.close();
                    return false;
                }
            }
            else if(!this.processCommand2(command, args, argCount)) {
                this.logError(192, CDadosCarregados.getErrorText(10));
                reader.close();
                return false;
            }
        }

        // Printer type -4 ends with "^XZ"; every other type ends with PRINT followed by
        // carriageReturn and escapeChar.
        if(CDadosCarregados.printerType == -4) {
            this.appendText("^XZ");
        }
        else {
            this.appendText(("PRINT" + this.carriageReturn) + this.escapeChar);
        }

        StringBuilder paper;
        if(CDadosCarregados.printerType == -4) {
            // With a page height of 0, the label length comes from the content: (marginTop +
            // currentY + lineHeight) * dotsPerUnit + 1, in whole dots. For example, marginTop 2,
            // currentY 40, lineHeight 3.25 and dotsPerUnit 8 give 45.25 * 8 + 1 = 363.
            if(this.pageHeight == 0) {
                paper = new StringBuilder();
                paper.append("^XA^MNN^MUD^PON^LL");
                paper.append(CUtil.DoubleToString((this.marginTop + this.currentY + this.lineHeight) * this.dotsPerUnit + 1, 12, 0));
                paper.append("^LH");
                paper.append(CUtil.DoubleToString(this.marginLeft * this.dotsPerUnit, 12, 0));
                paper.append(",");
                paper.append(CUtil.DoubleToString(this.marginTop * this.dotsPerUnit, 12, 0));
            }
            else {
                paper = new StringBuilder();
                paper.append("^XA^MNN^MUD^PON^LL");
                paper.append(CUtil.DoubleToString(this.pageHeight * this.dotsPerUnit, 12, 0));
                paper.append("^LH");
                paper.append(CUtil.DoubleToString(this.marginLeft * this.dotsPerUnit, 12, 0));
                paper.append(",");
                paper.append(CUtil.DoubleToString(this.marginTop * this.dotsPerUnit, 12, 0));
            }
        }
        else if(this.pageHeight == 0) {
            paper = new StringBuilder();
            paper.append("! ");
            paper.append(CUtil.DoubleToString(this.marginLeft * this.dotsPerUnit, 12, 3));
            paper.append(" 200 200 ");
            paper.append(CUtil.DoubleToString((this.currentY + this.lineHeight + 1) * this.dotsPerUnit, 12, 3));
            paper.append(" 1");
            paper.append(this.carriageReturn);
            paper.append(this.escapeChar);
        }
        else {
            paper = new StringBuilder();
            paper.append("! ");
            paper.append(CUtil.DoubleToString(this.marginLeft * this.dotsPerUnit, 12, 3));
            paper.append(" 200 200 ");
            paper.append(CUtil.DoubleToString(this.pageHeight * this.dotsPerUnit, 12, 3));
            paper.append(" 1");
            paper.append(this.carriageReturn);
            paper.append(this.escapeChar);
        }

        // This has to run after the trailer and all content are appended, so that a
        // content-derived length uses the final currentY.
        this.replaceText("[PAPEL]", paper.toString());
        reader.close();
        // A dry run stops after the output is composed. It writes or sends nothing and does not
        // decrement copies, so only one pass is composed.
        if(this.dryRun) {
            return true;
        }

        // A non-empty destination name selects the file; an empty one sends the stream instead.
        if(!dest_file_name.equals("")) {
            FileOutputStream stream;
            try {
                stream = new FileOutputStream(dest_file_name);
            }
            catch(Exception unused) {
                this.logError(715, "Unable to open output file!");
                reader.close();
                return false;
            }

            // The file receives the first bufferLength bytes of buffer, not the output string
            // itself. processOutput is called on output just before the write.
            CUtil.processOutput(this.output);
            try {
                stream.write(this.buffer, 0, this.bufferLength);
            }
            catch(Exception unused) {
                this.logError(716, "Unable to write to output file!");
                try {
                    stream.close();
                }
                catch(Exception ignored) {
                }

                reader.close();
                return false;
            }

            try {
                stream.close();
            }
            catch(Exception unused) {
            }
        }
        else {
            // A sendTimeout of 0 or less falls back to 10.
            if(CDadosCarregados.sendTimeout > 0) {
                timeout = CDadosCarregados.sendTimeout;
            }
            else {
                timeout = 10;
            }

            // 0x200 is 512. On failure this returns false without decrementing copies.
            if(!this.sendBuffer(0x200, timeout)) {
                return false;
            }
        }

        // Each finished print lowers copies by one, and printLabel calls itself while copies stays
        // above 0. Every remaining copy re-reads and re-composes the whole file, so copies 3 gives
        // three nested calls.
        --this.copies;
        if(this.copies > 0) {
            return this.printLabel(file_name, dest_file_name);
        }

        return true;
    }

    // Marks the block at the given index as active while its commands are read,
    // then marks it as finished.
    boolean readFieldBlock(int index) {
        StringHolder command = new StringHolder("");
        String[] args = new String[60];
        IntRef argCount = new IntRef(0);
        this.blockStarts[index] = 0;
        boolean more = this.processCommand2(command, args, argCount);
        // Both branches make the same call whatever accepting holds.
        while(more) {
            if(this.accepting) {
                more = this.processCommand2(command, args, argCount);
            }
            else {
                more = this.processCommand2(command, args, argCount);
            }
        }

        this.blockStarts[index] = -1;
        return true;
    }
}
