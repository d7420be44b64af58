package com.milerel.kclientlibv40;
import android.graphics.pdf.PdfDocument;

public class BitmapPrinter {
    // NEW FIELDS (P5)
    double pageWidth;
    double pageHeight;
    double lineCounter;

    /**
     * Starts a page: blank lines for columns and marginTop, the left indent, then the header
     * commands until processCommand returns false. After that, every item whose state is not
     * negative is rendered.
     */
    boolean layoutPage() {
        StringHolder ptlabel = new StringHolder("");
        String[] ptargs = new String[60];
        IntRef ptnargs = new IntRef(0);
        boolean retvalue;

        passMode = 0;
        for (int i = 0; i < (int) columns; i++)
            output += " " + lineEnd2;
        if (marginTop > 0) {
            for (int i = 0; i < marginTop; i++)
                output += " " + lineEnd2;
        }
        if (marginLeft > 0.0)
            output += CUtil.replicate(" ", (int) (marginLeft));

        retvalue = processCommand(ptlabel, ptargs, ptnargs);
        while (retvalue) {
            if (!accepting)
                retvalue = processCommand(ptlabel, ptargs, ptnargs);
            else
                retvalue = processCommand(ptlabel, ptargs, ptnargs);
        }
        passMode = -1;
        // A state of -1 marks an item with nothing to render.
        for (int i = 0; i < itemCount; i++) {
            if (itemStates[i] >= 0) {
                retvalue = renderItem(i);
                if (!retvalue)
                    return false;
            }
        }
        return true;
    }

    boolean fillToBottom() {
        StringHolder ptlabel = new StringHolder("");
        String[] ptargs = new String[60];
        IntRef ptnargs = new IntRef(0);
        boolean retvalue;

        if (baseOffset == 0.0)
            return true;
        // measurePass at 0 makes advanceLine use the full printable height and skip the footer
        // fill during this pass. It is set back to -1 before padding.
        measurePass = 0;
        baseY = 0;
        retvalue = processCommand(ptlabel, ptargs, ptnargs);
        while (retvalue) {
            if (!accepting)
                retvalue = processCommand(ptlabel, ptargs, ptnargs);
            else
                retvalue = processCommand(ptlabel, ptargs, ptnargs);
        }
        measurePass = -1;
        // Pads with bare line breaks, with no left margin, until lineCounter reaches pageHeight -
        // marginTop. Example: pageHeight 66 and marginTop 3 stop at 63.
        while (lineCounter < (pageHeight - marginTop))
        {
            output += lineEnd2;
            lineCounter++;
        }
        return true;
    }

    /**
     * blockStarts holds 0 during the pass and -1 afterwards. This method always returns true.
     */
    boolean renderItem(int ri_itemnr) {
        StringHolder ptlabel = new StringHolder("");
        String[] ptargs = new String[60];
        IntRef ptnargs = new IntRef(0);
        boolean retvalue;

        blockStarts[ri_itemnr] = 0;
        retvalue = processCommand(ptlabel, ptargs, ptnargs);
        while (retvalue) {
            if (!accepting)
                retvalue = processCommand(ptlabel, ptargs, ptnargs);
            else
                retvalue = processCommand(ptlabel, ptargs, ptnargs);
        }
        blockStarts[ri_itemnr] = -1;
        return true;
    }

    boolean renderElement(int re_itemnr) {
        StringHolder ptlabel = new StringHolder("");
        String[] ptargs = new String[60];
        IntRef ptnargs = new IntRef(0);
        boolean retvalue;

        // The state is 0 while records are being rendered and -1 once the block is finished.
        itemStates[re_itemnr] = 0;
        while (!(blocks[re_itemnr].done)) {
            retvalue = processCommand(ptlabel, ptargs, ptnargs);
            while (retvalue) {
                if (!accepting)
                    retvalue = processCommand(ptlabel, ptargs, ptnargs);
                else
                    retvalue = processCommand(ptlabel, ptargs, ptnargs);
            }
            baseY += blockHeights[re_itemnr];
            itemStates[re_itemnr] = 0;

            CUtil.moveNext(blocks[re_itemnr]);
        }
        // The loop adds one block height per record, so this takes back the last one and leaves
        // baseY at the start of the last block. Example: height 2, three records, starting at 10
        // gives 16, then 14. If the block is already finished, no pass runs but baseY still drops
        // by one height.
        baseY = baseY - blockHeights[re_itemnr];
        itemStates[re_itemnr] = -1;
        return true;
    }

    boolean advanceLine() {
        int endpos;
        boolean docall;

        // With pageHeight 0 there is no paging, and each call just writes a break and the left
        // indent.
        if (pageHeight > 0.0) {
            // The page ends at the printable height (pageHeight - marginTop - marginBottom) when
            // autoHeight is set, when there is no footer offset, or while measuring. Otherwise it
            // ends at baseOffset, and one extra break is written before the footer fill. Example:
            // pageHeight 66 with both margins 3 gives endpos 60, so the break fires when
            // lineCounter reaches 60. The int cast truncates, so 60.5 becomes 60.
            if ((autoHeight) || (baseOffset == 0.0) || (measurePass >= 0)) {
                endpos = (int) (pageHeight - marginTop - marginBottom);
                docall = false;
            } else {
                endpos = (int) baseOffset;
                docall = true;
            }
            if ((lineCounter + 1) > endpos) {
                if ((docall)) {
                    lineCounter++;
                    output += lineEnd2;
                    if (marginLeft > 0.0)
                        output += CUtil.replicate(" ", (int) (marginLeft));
                }

                // fillToBottom is skipped while measurePass >= 0. fillToBottom runs its command
                // pass with measurePass at 0, so any advanceLine it reaches cannot call back into
                // fillToBottom.
                if ((!autoHeight) && (measurePass < 0)) {
                    if (!fillToBottom())
                        return false;
                }
                // The counter resets before layoutPage so that lines written by the page header
                // count against the new page. The break written at the end of this method still
                // follows the header.
                lineCounter = 1;
                pageNumber++;
                output += lineEnd2;
                for (int i = 0; i < (int) (marginTop); i++)
                    output += " " + lineEnd2;
                if (marginLeft > 0.0)
                    output += CUtil.replicate(" ", (int) (marginLeft));
                if (!layoutPage())
                    return false;
            }
        }
        lineCounter++;
        output += lineEnd2;
        if (marginLeft > 0.0)
            output += CUtil.replicate(" ", (int) (marginLeft));
        return true;
    }

    /**
     * Handles one tag. Returns false at the end of input, after a logged argument-count error, or
     * when output fails; otherwise returns true.
     */
    boolean processCommand(StringHolder ptlabel, String[] ptargs, IntRef ptnargs) {
        int count;
        double offset;
        StringHolder retvalue = new StringHolder("");

        if (!readTag(ptlabel, ptargs, ptnargs, retvalue))
            return false;

        // /IF and EL reach runConditional even while accepting is false, so a skipped branch can
        // still be switched or closed. Every other tag is ignored until accepting is true again.
        if ((ptlabel.value.equalsIgnoreCase("/IF")) | (ptlabel.value.equalsIgnoreCase("EL"))) {
            return handleConditionCommand(ptlabel, ptargs, ptnargs);
        }
        if (!accepting) {
            return true;
        }
        // Inside a block or while collecting, output tags fall through to the tags below this
        // group, which are handled at any time.
        if (!inBlock && !hasFlag()) {
            if ((ptlabel.value.equalsIgnoreCase("IF")) | (ptlabel.value.equalsIgnoreCase("IA")) | (ptlabel.value.equalsIgnoreCase("IO"))) {
                return handleConditionCommand(ptlabel, ptargs, ptnargs);
            }
            if ((ptlabel.value.equalsIgnoreCase("SQ")) | (ptlabel.value.equalsIgnoreCase("DM"))|
                    (ptlabel.value.equalsIgnoreCase("HM")) | (ptlabel.value.equalsIgnoreCase("DS"))|
                    (ptlabel.value.equalsIgnoreCase("TS")) | (ptlabel.value.equalsIgnoreCase("NL"))|
                    (ptlabel.value.equalsIgnoreCase("MM")) | (ptlabel.value.equalsIgnoreCase("SP"))|
                    (ptlabel.value.equalsIgnoreCase("CR")) | (ptlabel.value.equalsIgnoreCase("PI"))) {
                return handleSettingCommand(ptlabel, ptargs, ptnargs, retvalue);
            }
            // Unlike the other tags, PP does not check the argument count. It reads six values and
            // falls through to the final return true.
            if (ptlabel.value.equalsIgnoreCase("PP")) {
                pageWidth = CUtil.StringToDouble(ptargs[0]);
                pageHeight = CUtil.StringToDouble(ptargs[1]);
                marginLeft = CUtil.StringToDouble(ptargs[2]);
                marginTop = CUtil.StringToDouble(ptargs[3]);
                marginRight = CUtil.StringToDouble(ptargs[4]);
                marginBottom = CUtil.StringToDouble(ptargs[5]);
            }
            if (ptlabel.value.equalsIgnoreCase("EP"))
            {
                if (ptnargs.value != 0)
                {
                    logError(668, CDadosCarregados.formatErrorText(5,"EP",-1,""));
                    return false;
                }
                // The footer is filled first. The page is then padded to the full pageHeight, with
                // no bottom margin subtracted.
                if (!autoHeight  & !(measurePass >= 0))
                {
                    if (!fillToBottom())
                        return false;
                }
                // A pageHeight of 0 means continuous output, with no page to pad.
                if (pageHeight==0)
                {
                    return true;
                }
                while (lineCounter < (pageHeight - 0))
                {
                    lineCounter++;
                    output += lineEnd2;
                    if (marginLeft>0)
                        output += CUtil.replicate(" ", (int)(marginLeft) );
                }
            }
            // Takes four arguments: [0] alignment, [2] offset, [3] width. The text itself comes
            // back from readTag in retvalue.
            if (ptlabel.value.equalsIgnoreCase("CT")) {
                if (ptnargs.value != 4) {
                    logError(226, CDadosCarregados.formatErrorText(5, "CT", -1, ""));
                    return false;
                }
                retvalue.value = applyCharMap(retvalue.value);
                // While capturing, text is added raw. Alignment and width are applied once to the
                // whole buffer at /AP, and no line is advanced here.
                if ((capturing)) {
                    captureBuffer += retvalue.value;
                    return true;
                }
                // The usual alignment rule: "R" goes through padToWidth, "C" through
                // centerToWidth, and any other value through truncateToWidth. An offset argument
                // of -2 starts a new line before the text; any other value appends to the current
                // line.
                if (ptargs[0].equalsIgnoreCase("R"))
                    retvalue.value = padValue(retvalue.value, CUtil.StringToDouble(ptargs[3]));
                else if (ptargs[0].equalsIgnoreCase("C"))
                    retvalue.value = centerValue(retvalue.value, CUtil.StringToDouble(ptargs[3]));
                else
                    retvalue.value = fitValue(retvalue.value, CUtil.StringToDouble(ptargs[3]));
                if (CUtil.StringToDouble(ptargs[2]) == -2.0) {

                    if (!advanceLine()) return false;
                }
                output += retvalue.value;
                return true;
            }
            if (ptlabel.value.equalsIgnoreCase("CA")) {
                if (ptnargs.value != 8) {
                    logError(227, CDadosCarregados.formatErrorText(5, "CA", -1, ""));
                    return false;
                }
                // Takes eight arguments: the field is built from [0], [1], [2] and [7]; [3] is the
                // alignment, [5] the offset and [6] the width.
                retvalue.value = formatField(ptargs[0], ptargs[1], ptargs[2], ptargs[7]);
                retvalue.value = applyCharMap(retvalue.value);
                if ((capturing)) {
                    captureBuffer += retvalue.value;
                    return true;
                }
                if (ptargs[3].equalsIgnoreCase("R"))
                    retvalue.value = padValue(retvalue.value, CUtil.StringToDouble(ptargs[6]));
                else if (ptargs[3].equalsIgnoreCase("C"))
                    retvalue.value = centerValue(retvalue.value, CUtil.StringToDouble(ptargs[6]));
                else
                    retvalue.value = fitValue(retvalue.value, CUtil.StringToDouble(ptargs[6]));
                if (CUtil.StringToDouble(ptargs[5]) == -2.0)
                {
                    if (!advanceLine()) return false;
                }
                output += retvalue.value;
                return true;
            }
            if (ptlabel.value.equalsIgnoreCase("CM")) {
                if (ptnargs.value != 9) {
                    logError(228, CDadosCarregados.formatErrorText(5, "CM", -1, ""));
                    return false;
                }
                retvalue.value = formatField(ptargs[0], ptargs[1], ptargs[2], ptargs[7]);
                count = CUtil.StringToInt(ptargs[8]);
                offset = CUtil.StringToDouble(ptargs[5]);
                retvalue.value = applyCharMap(retvalue.value);
                if ((capturing)) {
                    captureBuffer += retvalue.value;
                    return true;
                }
                // A negative line count prints every wrapped line with alignment applied. A count
                // of 0 or more prints at most that many lines and does not align them. Example: a
                // count of 2 with text that wraps into 4 lines prints 2.
                if (count < 0) {
                    retvalue.value = normalizeNewlines(retvalue.value);
                    String lineText = takeWrappedLine(retvalue, CUtil.StringToInt(ptargs[6]));
                    boolean firstLine = true;
                    while (!((lineText == "") && (retvalue.value == ""))) {
                        if (ptargs[3].equalsIgnoreCase("R"))
                            lineText = padValue(lineText, CUtil.StringToDouble(ptargs[6]));
                        else if (ptargs[3].equalsIgnoreCase("C"))
                            lineText = centerValue(lineText, CUtil.StringToDouble(ptargs[6]));
                        else
                            lineText = fitValue(lineText, CUtil.StringToDouble(ptargs[6]));
                        // Every wrapped line after the first starts a new line. The first starts
                        // one only when the offset is -2.
                        if ((offset == -2.0) || (!firstLine)) {

                            if (!advanceLine()) return false;
                        }
                        output += lineText;
                        lineText = takeWrappedLine(retvalue, CUtil.StringToInt(ptargs[6]));
                        firstLine = false;
                    }
                } else {
                    retvalue.value = normalizeNewlines(retvalue.value);
                    String lineText = takeWrappedLine(retvalue, CUtil.StringToInt(ptargs[6]));
                    int count2 = 0;
                    boolean firstLine = true;
                    while ((!lineText.equals("")) && (count2 < count)) {
                        if ((offset == -2.0) || (!firstLine)) {

                            if (!advanceLine()) return false;
                        }
                        output += lineText;
                        lineText = takeWrappedLine(retvalue, CUtil.StringToInt(ptargs[6]));
                        count2++;
                        firstLine = false;
                    }
                }
                return true;
            }
            if (ptlabel.value.equalsIgnoreCase("DN")) {
                if (ptnargs.value != 5)
                {
                    logError(229, CDadosCarregados.formatErrorText(5, "DN", -1, ""));
                    return false;
                }
                // Printed only when argument [0] equals the copies value; otherwise the tag is
                // skipped silently.
                if (copies != CUtil.StringToInt(ptargs[0])) return true;
                retvalue.value = applyCharMap(retvalue.value);
                if ((capturing)) {
                    captureBuffer += retvalue.value;
                    return true;
                }
                if (ptargs[1].equalsIgnoreCase("R"))
                    retvalue.value = padValue(retvalue.value, CUtil.StringToDouble(ptargs[4]));
                else if (ptargs[1].equalsIgnoreCase("C"))
                    retvalue.value = centerValue(retvalue.value, CUtil.StringToDouble(ptargs[4]));
                else
                    retvalue.value = fitValue(retvalue.value, CUtil.StringToDouble(ptargs[4]));
                if (CUtil.StringToDouble(ptargs[3]) == -2.0) {

                    if (!advanceLine()) return false;
                }
                output += retvalue.value;
                return true;
            }
            // Clears the buffer and starts a capture. Text tags then append to the buffer until
            // /AP.
            if (ptlabel.value.equalsIgnoreCase("AP")) {
                if (ptnargs.value != 0) {
                    logError(243, CDadosCarregados.formatErrorText(5, "AP", -1, ""));
                    return false;
                }
                captureBuffer = "";
                capturing = true;
                return true;
            }
            if (ptlabel.value.equalsIgnoreCase("/AP")) {
                if (ptnargs.value != 4) {
                    logError(244, CDadosCarregados.formatErrorText(5, "/AP", -1, ""));
                    return false;
                }
                // Capture ends, and the whole buffer is aligned as a single string before it is
                // written.
                capturing = false;
                if (ptargs[0].equalsIgnoreCase("R"))
                    captureBuffer = padValue(captureBuffer, CUtil.StringToDouble(ptargs[3]));
                else if (ptargs[0].equalsIgnoreCase("C"))
                    captureBuffer = centerValue(captureBuffer, CUtil.StringToDouble(ptargs[3]));
                else
                    captureBuffer = fitValue(captureBuffer, CUtil.StringToDouble(ptargs[3]));
                retvalue.value = captureBuffer;
                if (CUtil.StringToDouble(ptargs[2]) == -2.0) {

                    if (!advanceLine()) return false;
                }
                output += retvalue.value;
                return true;
            }
            if (ptlabel.value.equalsIgnoreCase("BR")) {
                if ((ptnargs.value != 0) & (ptnargs.value != 1)) {
                    logError(245, CDadosCarregados.formatErrorText(5, "BR", -1, ""));
                    return false;
                }
                // A fractional count is truncated. A count of zero or less writes no break.
                if (ptnargs.value == 1)
                    count = (int) CUtil.StringToDouble(ptargs[0]);
                else
                    count = 1;
                // Inside a capture, breaks are added to the buffer without calling advanceLine, so
                // lineCounter does not count them.
                if ((capturing)) {
                    for (int i = 0; i < count; i++)
                        captureBuffer += lineEnd2;
                    return true;
                }
                for (int i = 0; i < count; i++) {

                    if (!advanceLine()) return false;
                }
                return true;
            }
            if (ptlabel.value.equalsIgnoreCase("DA")) {
                if (ptnargs.value != 4) {
                    logError(246, CDadosCarregados.formatErrorText(5, "DA", -1, ""));
                    return false;
                }
                StringHolder string0 = new StringHolder("");
                StringHolder string1 = new StringHolder("");

                // getDateTime fills both the date and the time. DA formats the date with
                // dateFormat, and HA formats the time with timeFormat.
                CUtil.getDateTime(string0, string1);
                string0.value = CUtil.formatDate(string0.value, dateFormat);
                if (capturing) {
                    captureBuffer += string0.value;
                    return true;
                }
                if (ptargs[0].equalsIgnoreCase("R"))
                    string0.value = padValue(string0.value, CUtil.StringToDouble(ptargs[3]));
                else if (ptargs[0].equalsIgnoreCase("C"))
                    string0.value = centerValue(string0.value, CUtil.StringToDouble(ptargs[3]));
                else
                    string0.value = fitValue(string0.value, CUtil.StringToDouble(ptargs[3]));
                if (CUtil.StringToDouble(ptargs[2]) == -2.0) {

                    if (!advanceLine()) return false;
                }
                output += string0.value;
                return true;
            }
            if (ptlabel.value.equalsIgnoreCase("HA")) {
                if (ptnargs.value != 4) {
                    logError(247, CDadosCarregados.formatErrorText(5, "HA", -1, ""));
                    return false;
                }
                StringHolder string0 = new StringHolder("");
                StringHolder string1 = new StringHolder("");
                CUtil.getDateTime(string0, string1);
                string1.value = CUtil.formatTime(string1.value, timeFormat);
                if (capturing) {
                    captureBuffer += string1.value;
                    return true;
                }
                if (ptargs[0].equalsIgnoreCase("R"))
                    string1.value = padValue(string1.value, CUtil.StringToDouble(ptargs[3]));
                else if (ptargs[0].equalsIgnoreCase("C"))
                    string1.value = centerValue(string1.value, CUtil.StringToDouble(ptargs[3]));
                else
                    string1.value = fitValue(string1.value, CUtil.StringToDouble(ptargs[3]));
                if (CUtil.StringToDouble(ptargs[2]) == -2.0) {

                    if (!advanceLine()) return false;
                }
                output += string1.value;
                return true;
            }
            if (ptlabel.value.equalsIgnoreCase("PN")) {
                if (ptnargs.value != 4) {
                    logError(248, CDadosCarregados.formatErrorText(5, "PN", -1, ""));
                    return false;
                }
                String pnstring0 = CUtil.IntToString(pageNumber);
                if (capturing) {
                    captureBuffer += pnstring0;
                    return true;
                }
                if (ptargs[0].equalsIgnoreCase("R"))
                    pnstring0 = padValue(pnstring0, CUtil.StringToDouble(ptargs[3]));
                else if (ptargs[0].equalsIgnoreCase("C"))
                    pnstring0 = centerValue(pnstring0, CUtil.StringToDouble(ptargs[3]));
                else
                    pnstring0 = fitValue(pnstring0, CUtil.StringToDouble(ptargs[3]));
                if (CUtil.StringToDouble(ptargs[2]) == -2.0) {

                    if (!advanceLine()) return false;
                }
                output += pnstring0;
                return true;
            }
            if (ptlabel.value.equalsIgnoreCase("PT")) {
                if (ptnargs.value != 4) {
                    logError(881, CDadosCarregados.formatErrorText(5, "PT", -1, ""));
                    return false;
                }
                String ptstring0 = CUtil.IntToString(pageTotal);
                if (capturing) {
                    captureBuffer += ptstring0;
                    return true;
                }
                if (ptargs[0].equalsIgnoreCase("R"))
                    ptstring0 = padValue(ptstring0, CUtil.StringToDouble(ptargs[3]));
                else if (ptargs[0].equalsIgnoreCase("C"))
                    ptstring0 = centerValue(ptstring0, CUtil.StringToDouble(ptargs[3]));
                else
                    ptstring0 = fitValue(ptstring0, CUtil.StringToDouble(ptargs[3]));
                if (CUtil.StringToDouble(ptargs[2]) == -2.0) {

                    if (!advanceLine()) return false;
                }
                output += ptstring0;
                return true;
            }
            if (ptlabel.value.equalsIgnoreCase("CO")) {
                if (ptnargs.value != 1) {
                    logError(250, CDadosCarregados.formatErrorText(5, "CO", -1, ""));
                    return false;
                }
                // layoutPage writes this many blank lines at the top of every page.
                columns = CUtil.StringToInt(ptargs[0]);
                return true;
            }

            if (ptlabel.value.equalsIgnoreCase("TP")) {
                if ((ptnargs.value != 0) & (ptnargs.value != 1)) {
                    logError(251, CDadosCarregados.formatErrorText(5, "TP", -1, ""));
                    return false;
                }
                // The offset argument is read as an int. An offset of 0 pads with bare breaks to
                // the full page, while other offsets go through advanceLine, which can start a new
                // page.
                if (ptnargs.value == 1)
                    offset = CUtil.StringToInt(ptargs[0]);
                else
                    offset = 0.0;
                if (pageHeight==0)
                {
                    return true;
                }
                if (offset==0)
                {
                    while (lineCounter < (pageHeight - offset))
                    {
                        lineCounter++;
                        output += lineEnd2;
                        if (marginLeft>0)
                            output += CUtil.replicate(" ", (int)(marginLeft) );
                    }
                } else {

                    while (lineCounter != (pageHeight - offset))
                    {
                        advanceLine();
                    }
                }
                return true;
            }
        }
        if (ptlabel.value.equalsIgnoreCase("PH")) {
            inPlaceholder = true;
            placeholderBuffer = new StringBuilder();
            return true;
        }
        if (ptlabel.value.equalsIgnoreCase("/PH")) {
            inPlaceholder = false;
            sourceName = placeholderBuffer.toString();
            placeholderBuffer = null;
            // Empty text is kept as is; otherwise the trailing characters back to the last '<' are
            // removed below.
            if (sourceName.equals(""))
                return true;
            // strip the closing tag that was collected along with the text
            while (!(sourceName.endsWith("<")))
                sourceName = CUtil.left(sourceName, sourceName.length() - 1);
            sourceName = CUtil.left(sourceName, sourceName.length() - 1);
            return true;
        }
        if (ptlabel.value.equalsIgnoreCase("PD")) {
            if (ptnargs.value != 1) {
                logError(721, CDadosCarregados.formatErrorText(5, "PD", -1, ""));
                return false;
            }
            // The 1-based number is converted the same way as in LP. The index is pushed on
            // commandText for the matching /PD.
            count = blockIndex(CUtil.StringToInt(ptargs[0]) - 1);
            placeholderActive[count] = true;
            fieldValues[count] = "";
            CUtil.pushValue(commandText, CUtil.IntToString(count));
            return true;
        }
        if (ptlabel.value.equalsIgnoreCase("/PD")) {
            StringHolder psindex = new StringHolder("0");
            // Pops the index pushed by the matching PD.
            CUtil.popValue(commandText, psindex);
            count = CUtil.StringToInt(psindex.value);
            placeholderActive[count] = false;
            // An empty value is left as is; otherwise it is trimmed back to the last '<' like /PH.
            if (fieldValues[count].equals(""))
                return true;
            while (!(fieldValues[count].endsWith("<")))
                fieldValues[count] = CUtil.left(fieldValues[count], fieldValues[count].length() - 1);
            fieldValues[count] = CUtil.left(fieldValues[count], fieldValues[count].length() - 1);
            return true;
        }
        if (ptlabel.value.equalsIgnoreCase("PF")) {
            while (lineCounter < baseOffset) {
                if (!advanceLine())
                    return false;
            }
            // After the footer position is reached, autoHeight makes advanceLine use the printable
            // height and skip the footer fill. baseY restarts at 0.
            autoHeight = true;
            baseY = 0;
            return true;
        }
        if (ptlabel.value.equalsIgnoreCase("/PF")) {
            return true;
        }
        if (ptlabel.value.equalsIgnoreCase("LP")) {
            if (ptnargs.value != 2) {
                logError(252, CDadosCarregados.formatErrorText(5, "LP", -1, ""));
                return false;
            }
            // The tag gives a 1-based block number, which is made zero-based before the lookup.
            count = blockIndex(CUtil.StringToInt(ptargs[0]) - 1);
            blockHeights[count] = CUtil.StringToDouble(ptargs[1]);
            // Only an LP that is not inside collection starts a new listBuffer. Nested LP tags
            // append to the same buffer.
            if (!hasFlag())
                listBuffer = new StringBuilder();
            flags[count] = true;
            labelDefinitions[count] = "";
            // The zero-based index is pushed so that the matching /LP pops the same block, even
            // when blocks are nested.
            CUtil.pushValue(labelIndexHolder, CUtil.IntToString(count));
            return true;
        }
        if (ptlabel.value.equalsIgnoreCase("/LP")) {
            StringHolder indexStr = new StringHolder("0");
            CUtil.popValue(labelIndexHolder, indexStr);
            count = CUtil.StringToInt(indexStr.value);
            flags[count] = false;
            if (!hasFlag()) {
                if (listBuffer == null)
                    labelDefinitions[count] = "";
                else
                    labelDefinitions[count] = listBuffer.toString();
                listBuffer = null;
            }
            // When isCollecting() is true, the definition keeps the empty value set by LP, so this
            // returns without rendering. Only the outer /LP renders.
            if (labelDefinitions[count].equals(""))
                return true;
            // Trims back to the last '<' to drop the collected closing tag. This loop also stops
            // on an empty string.
            while (!((labelDefinitions[count].endsWith("<")) | (labelDefinitions[count].equals(""))))
                labelDefinitions[count] = CUtil.left(labelDefinitions[count], labelDefinitions[count].length() - 1);
            labelDefinitions[count] = CUtil.left(labelDefinitions[count], labelDefinitions[count].length() - 1);
            if (!(hasFlag())) {
                return renderElement(count);
            }
            return true;
        }
        return true;
    }

    /**
     * Fonts "0", "2", "6" and "7" are measured as fixed width: length times the width of a space.
     * Other fonts sum the width of each character. Example: 10 characters, space width 12 and
     * dotsPerUnit 8 give 15.
     */
    double measureText(String labelWidth) {
        if (fontName.equals("0"))
            return labelWidth.length() * charWidth(' ') / dotsPerUnit;
        if (fontName.equals("2"))
            return labelWidth.length() * charWidth(' ') / dotsPerUnit;
        if (fontName.equals("6"))
            return labelWidth.length() * charWidth(' ') / dotsPerUnit;
        if (fontName.equals("7"))
            return labelWidth.length() * charWidth(' ') / dotsPerUnit;

        double total = 0.0;
        for (int i = 0; i < labelWidth.length(); i++)
            total += charWidth(labelWidth.charAt(i));
        return total / dotsPerUnit;
    }

}
