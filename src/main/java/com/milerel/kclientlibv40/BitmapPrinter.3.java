package com.milerel.kclientlibv40;
import android.graphics.pdf.PdfDocument;

/**
 * Holds the state that the form commands read and change: the condition flag, memory variables,
 * formats, positions and query results.
 */
public class BitmapPrinter {
    CMyFormDlg formDialog = null;
    PrinterOutput printerOutput = null;
    PdfDocument pdfDocument = null;
    String formName;
    // Memory variables addressed by [MMn], [<MMn] and [<RVARn] in the form
    String[] memoryVars;
    String headerText;
    String footerText;
    int positionCount;
    int[][] positions;
    String dateFormat;
    String timeFormat;
    String dateSeparator;
    String timeSeparator;
    String newLine;
    /**
     * Set by IF, IA and IO, flipped by EL and set to true by /IF.
     */
    boolean conditionMet;
    String outputPath;
    double scaleFactor;
    /**
     * Slots addressed by SQ and MM through resolveQueryIndex.
     */
    QueryResult[] queryResults;
    /**
     * Either empty or a name ending in a dot; see PI.
     */
    String tablePrefix;

    /**
     * Handles IF, IA, IO, EL and /IF, which set conditionMet. Returns false only after reporting a
     * wrong argument count. Any other command returns true and leaves the flag alone.
     */
    boolean handleConditionCommand(TextHolder command, String[] args, IntHolder argCount) {
        boolean isIf = command.text.equalsIgnoreCase("IF");
        // falseValue is never changed, so each ternary below yields just the comparison result.
        boolean falseValue = false;
        if (isIf) {
            if (argCount.value != 4) {
                reportError(19, CDadosCarregados.FormatMessage(5, "IF", -1, ""));
                return false;
            }
            // The left operand comes from resolveValue on args[0] and args[1]. args[2] is the
            // operator letter and args[3] the right operand.
            String leftValue = resolveValue(args[0], args[1], "N", "-1");
            String rightValue = args[3];
            // Strip the surrounding quotes
            if (rightValue.startsWith("'")) {
                // Only the leading quote is tested. The last character is dropped whatever it is,
                // so "'abc'" gives "abc".
                String trimmed = CUtil.Left(rightValue, rightValue.length() - 1);
                rightValue = CUtil.Right(trimmed, trimmed.length() - 1);
            }
            // For "[MM12]", the last character and the three-letter tag are cut, leaving "12". An
            // index outside 0 to 99 gives an empty string.
            if (CUtil.Left(rightValue, 3).equalsIgnoreCase("[MM")) {
                String trimmed = CUtil.Left(rightValue, rightValue.length() - 1);
                int index = CUtil.StringToInt(CUtil.Right(trimmed, trimmed.length() - 3));
                if (index >= 0 && index < 100) {
                    rightValue = memoryVars[index];
                } else {
                    rightValue = "";
                }
            }
            // The tag checks run in sequence on the current value. A memory variable whose content
            // is itself a later tag is therefore looked up again. For example, "[<MM7>]" loses two
            // characters at the end and four at the front, leaving "7".
            if (CUtil.Left(rightValue, 4).equalsIgnoreCase("[<MM")) {
                String trimmed = CUtil.Left(rightValue, rightValue.length() - 2);
                int index = CUtil.StringToInt(CUtil.Right(trimmed, trimmed.length() - 4));
                if (index >= 0 && index < 100) {
                    rightValue = memoryVars[index];
                } else {
                    rightValue = "";
                }
            }
            // "[<RVAR(3)>]" loses three characters at the end and seven at the front. "[<RVAR3>]"
            // loses two and six. Both leave "3".
            if (CUtil.Left(rightValue, 6).equalsIgnoreCase("[<RVAR")) {
                String trimmed;
                if (CUtil.Left(rightValue, 7).equalsIgnoreCase("[<RVAR(")) {
                    String inner = CUtil.Left(rightValue, rightValue.length() - 3);
                    trimmed = CUtil.Right(inner, inner.length() - 7);
                } else {
                    String inner = CUtil.Left(rightValue, rightValue.length() - 2);
                    trimmed = CUtil.Right(inner, inner.length() - 6);
                }
                int index = CUtil.StringToInt(trimmed);
                if (index >= 0 && index < 100) {
                    rightValue = memoryVars[index];
                } else {
                    rightValue = "";
                }
            }
            // Letters A to F compare both sides as numbers through StringToDouble. G and H compare
            // the strings exactly, with case. Any other letter leaves conditionMet as it was.
            if (args[2].equalsIgnoreCase("A")) {
                conditionMet = CUtil.StringToDouble(leftValue) > CUtil.StringToDouble(rightValue) ? true : falseValue;
            } else if (args[2].equalsIgnoreCase("B")) {
                conditionMet = CUtil.StringToDouble(leftValue) < CUtil.StringToDouble(rightValue) ? true : falseValue;
            } else if (args[2].equalsIgnoreCase("C")) {
                conditionMet = CUtil.StringToDouble(leftValue) == CUtil.StringToDouble(rightValue) ? true : falseValue;
            } else if (args[2].equalsIgnoreCase("D")) {
                conditionMet = CUtil.StringToDouble(leftValue) >= CUtil.StringToDouble(rightValue) ? true : falseValue;
            } else if (args[2].equalsIgnoreCase("E")) {
                conditionMet = CUtil.StringToDouble(leftValue) <= CUtil.StringToDouble(rightValue) ? true : falseValue;
            } else if (args[2].equalsIgnoreCase("F")) {
                conditionMet = CUtil.StringToDouble(leftValue) != CUtil.StringToDouble(rightValue) ? true : falseValue;
            } else if (args[2].equalsIgnoreCase("G")) {
                conditionMet = leftValue.equals(rightValue);
            } else if (args[2].equalsIgnoreCase("H")) {
                conditionMet = !leftValue.equals(rightValue);
            }
            return true;
        }
        if (command.text.equalsIgnoreCase("IA")) {
            // IA and IO take two full comparisons of four arguments each, args[0] to args[3] and
            // args[4] to args[7].
            if (argCount.value != 8) {
                reportError(20, CDadosCarregados.FormatMessage(5, "IA", -1, ""));
                return false;
            }
            String leftValue = resolveValue(args[0], args[1], "N", "-1");
            String rightValue = args[3];
            if (rightValue.startsWith("'")) {
                String trimmed = CUtil.Left(rightValue, rightValue.length() - 1);
                rightValue = CUtil.Right(trimmed, trimmed.length() - 1);
            }
            if (CUtil.Left(rightValue, 3).equalsIgnoreCase("[MM")) {
                String trimmed = CUtil.Left(rightValue, rightValue.length() - 1);
                int index = CUtil.StringToInt(CUtil.Right(trimmed, trimmed.length() - 3));
                if (index >= 0 && index < 100) {
                    rightValue = memoryVars[index];
                } else {
                    rightValue = "";
                }
            }
            if (CUtil.Left(rightValue, 4).equals("[<MM")) {
                String trimmed = CUtil.Left(rightValue, rightValue.length() - 2);
                int index = CUtil.StringToInt(CUtil.Right(trimmed, trimmed.length() - 4));
                if (index >= 0 && index < 100) {
                    rightValue = memoryVars[index];
                } else {
                    rightValue = "";
                }
            }
            if (CUtil.Left(rightValue, 6).equals("[<RVAR")) {
                String trimmed;
                if (CUtil.Left(rightValue, 7).equals("[<RVAR(")) {
                    String inner = CUtil.Left(rightValue, rightValue.length() - 3);
                    trimmed = CUtil.Right(inner, inner.length() - 7);
                } else {
                    String inner = CUtil.Left(rightValue, rightValue.length() - 2);
                    trimmed = CUtil.Right(inner, inner.length() - 6);
                }
                int index = CUtil.StringToInt(trimmed);
                if (index >= 0 && index < 100) {
                    rightValue = memoryVars[index];
                } else {
                    rightValue = "";
                }
            }
            boolean firstResult;
            if (args[2].equalsIgnoreCase("A")) {
                if (CUtil.StringToDouble(leftValue) > CUtil.StringToDouble(rightValue)) {
                    firstResult = true;
                } else {
                    firstResult = false;
                }
            } else if (args[2].equalsIgnoreCase("B")) {
                if (CUtil.StringToDouble(leftValue) < CUtil.StringToDouble(rightValue)) {
                    firstResult = true;
                } else {
                    firstResult = false;
                }
            } else if (args[2].equalsIgnoreCase("C")) {
                if (CUtil.StringToDouble(leftValue) == CUtil.StringToDouble(rightValue)) {
                    firstResult = true;
                } else {
                    firstResult = false;
                }
            } else if (args[2].equalsIgnoreCase("D")) {
                if (CUtil.StringToDouble(leftValue) >= CUtil.StringToDouble(rightValue)) {
                    firstResult = true;
                } else {
                    firstResult = false;
                }
            } else if (args[2].equalsIgnoreCase("E")) {
                if (CUtil.StringToDouble(leftValue) <= CUtil.StringToDouble(rightValue)) {
                    firstResult = true;
                } else {
                    firstResult = false;
                }
            } else if (!args[2].equalsIgnoreCase("F")) {
                if (args[2].equalsIgnoreCase("G")) {
                    firstResult = leftValue.equals(rightValue);
                } else if (args[2].equalsIgnoreCase("H")) {
                    firstResult = !leftValue.equals(rightValue);
                } else {
                    // An unknown operator letter counts as true in IA and IO, while in IF it
                    // leaves conditionMet unchanged.
                    firstResult = true;
                }
            } else if (CUtil.StringToDouble(leftValue) == CUtil.StringToDouble(rightValue)) {
                firstResult = false;
            } else {
                firstResult = true;
            }
            String secondLeftValue = resolveValue(args[4], args[5], "N", "-1");
            String secondRightValue = args[7];
            if (secondRightValue.startsWith("'")) {
                String trimmed = CUtil.Left(secondRightValue, secondRightValue.length() - 1);
                secondRightValue = CUtil.Right(trimmed, trimmed.length() - 1);
            }
            if (CUtil.Left(secondRightValue, 3).equalsIgnoreCase("[MM")) {
                String trimmed = CUtil.Left(secondRightValue, secondRightValue.length() - 1);
                int index = CUtil.StringToInt(CUtil.Right(trimmed, trimmed.length() - 3));
                if (index >= 0 && index < 100) {
                    secondRightValue = memoryVars[index];
                } else {
                    secondRightValue = "";
                }
            }
            if (CUtil.Left(secondRightValue, 4).equalsIgnoreCase("[<MM")) {
                String trimmed = CUtil.Left(secondRightValue, secondRightValue.length() - 2);
                int index = CUtil.StringToInt(CUtil.Right(trimmed, trimmed.length() - 4));
                if (index >= 0 && index < 100) {
                    secondRightValue = memoryVars[index];
                } else {
                    secondRightValue = "";
                }
            }
            if (CUtil.Left(secondRightValue, 6).equalsIgnoreCase("[<RVAR")) {
                String trimmed;
                if (CUtil.Left(secondRightValue, 7).equalsIgnoreCase("[<RVAR(")) {
                    String inner = CUtil.Left(secondRightValue, secondRightValue.length() - 3);
                    trimmed = CUtil.Right(inner, inner.length() - 7);
                } else {
                    String inner = CUtil.Left(secondRightValue, secondRightValue.length() - 2);
                    trimmed = CUtil.Right(inner, inner.length() - 6);
                }
                int index = CUtil.StringToInt(trimmed);
                if (index >= 0 && index < 100) {
                    secondRightValue = memoryVars[index];
                } else {
                    secondRightValue = "";
                }
            }
            boolean secondResult;
            if (args[6].equalsIgnoreCase("A")) {
                if (CUtil.StringToDouble(secondLeftValue) > CUtil.StringToDouble(secondRightValue)) {
                    secondResult = true;
                } else {
                    secondResult = false;
                }
            } else if (args[6].equalsIgnoreCase("B")) {
                if (CUtil.StringToDouble(secondLeftValue) < CUtil.StringToDouble(secondRightValue)) {
                    secondResult = true;
                } else {
                    secondResult = false;
                }
            } else if (args[6].equalsIgnoreCase("C")) {
                if (CUtil.StringToDouble(secondLeftValue) == CUtil.StringToDouble(secondRightValue)) {
                    secondResult = true;
                } else {
                    secondResult = false;
                }
            } else if (args[6].equalsIgnoreCase("D")) {
                if (CUtil.StringToDouble(secondLeftValue) >= CUtil.StringToDouble(secondRightValue)) {
                    secondResult = true;
                } else {
                    secondResult = false;
                }
            } else if (args[6].equalsIgnoreCase("E")) {
                if (CUtil.StringToDouble(secondLeftValue) <= CUtil.StringToDouble(secondRightValue)) {
                    secondResult = true;
                } else {
                    secondResult = false;
                }
            } else if (!args[6].equalsIgnoreCase("F")) {
                if (args[6].equalsIgnoreCase("G")) {
                    secondResult = secondLeftValue.equals(secondRightValue);
                } else if (args[6].equalsIgnoreCase("H")) {
                    secondResult = !secondLeftValue.equals(secondRightValue);
                } else {
                    secondResult = true;
                }
            } else if (CUtil.StringToDouble(secondLeftValue) == CUtil.StringToDouble(secondRightValue)) {
                secondResult = false;
            } else {
                secondResult = true;
            }
            // Both comparisons are always evaluated. IA needs both to hold.
            conditionMet = firstResult && secondResult ? true : falseValue;
            return true;
        }
        if (command.text.equalsIgnoreCase("IO")) {
            if (argCount.value != 8) {
                reportError(21, CDadosCarregados.FormatMessage(5, "IO", -1, ""));
                return false;
            }
            String leftValue = resolveValue(args[0], args[1], "N", "-1");
            String rightValue = args[3];
            if (rightValue.startsWith("'")) {
                String trimmed = CUtil.Left(rightValue, rightValue.length() - 1);
                rightValue = CUtil.Right(trimmed, trimmed.length() - 1);
            }
            if (CUtil.Left(rightValue, 3).equalsIgnoreCase("[MM")) {
                String trimmed = CUtil.Left(rightValue, rightValue.length() - 1);
                int index = CUtil.StringToInt(CUtil.Right(trimmed, trimmed.length() - 3));
                if (index >= 0 && index < 100) {
                    rightValue = memoryVars[index];
                } else {
                    rightValue = "";
                }
            }
            if (CUtil.Left(rightValue, 4).equals("[<MM")) {
                String trimmed = CUtil.Left(rightValue, rightValue.length() - 2);
                int index = CUtil.StringToInt(CUtil.Right(trimmed, trimmed.length() - 4));
                if (index >= 0 && index < 100) {
                    rightValue = memoryVars[index];
                } else {
                    rightValue = "";
                }
            }
            if (CUtil.Left(rightValue, 6).equals("[<RVAR")) {
                String trimmed;
                if (CUtil.Left(rightValue, 7).equals("[<RVAR(")) {
                    String inner = CUtil.Left(rightValue, rightValue.length() - 3);
                    trimmed = CUtil.Right(inner, inner.length() - 7);
                } else {
                    String inner = CUtil.Left(rightValue, rightValue.length() - 2);
                    trimmed = CUtil.Right(inner, inner.length() - 6);
                }
                int index = CUtil.StringToInt(trimmed);
                if (index >= 0 && index < 100) {
                    rightValue = memoryVars[index];
                } else {
                    rightValue = "";
                }
            }
            boolean firstResult;
            if (args[2].equalsIgnoreCase("A")) {
                if (CUtil.StringToDouble(leftValue) > CUtil.StringToDouble(rightValue)) {
                    firstResult = true;
                } else {
                    firstResult = false;
                }
            } else if (args[2].equalsIgnoreCase("B")) {
                if (CUtil.StringToDouble(leftValue) < CUtil.StringToDouble(rightValue)) {
                    firstResult = true;
                } else {
                    firstResult = false;
                }
            } else if (args[2].equalsIgnoreCase("C")) {
                if (CUtil.StringToDouble(leftValue) == CUtil.StringToDouble(rightValue)) {
                    firstResult = true;
                } else {
                    firstResult = false;
                }
            } else if (args[2].equalsIgnoreCase("D")) {
                if (CUtil.StringToDouble(leftValue) >= CUtil.StringToDouble(rightValue)) {
                    firstResult = true;
                } else {
                    firstResult = false;
                }
            } else if (args[2].equalsIgnoreCase("E")) {
                if (CUtil.StringToDouble(leftValue) <= CUtil.StringToDouble(rightValue)) {
                    firstResult = true;
                } else {
                    firstResult = false;
                }
            } else if (!args[2].equalsIgnoreCase("F")) {
                if (args[2].equalsIgnoreCase("G")) {
                    firstResult = leftValue.equals(rightValue);
                } else if (args[2].equalsIgnoreCase("H")) {
                    firstResult = !leftValue.equals(rightValue);
                } else {
                    firstResult = true;
                }
            } else if (CUtil.StringToDouble(leftValue) == CUtil.StringToDouble(rightValue)) {
                firstResult = false;
            } else {
                firstResult = true;
            }
            String secondLeftValue = resolveValue(args[4], args[5], "N", "-1");
            String secondRightValue = args[7];
            if (secondRightValue.startsWith("'")) {
                String trimmed = CUtil.Left(secondRightValue, secondRightValue.length() - 1);
                secondRightValue = CUtil.Right(trimmed, trimmed.length() - 1);
            }
            if (CUtil.Left(secondRightValue, 3).equalsIgnoreCase("[MM")) {
                String trimmed = CUtil.Left(secondRightValue, secondRightValue.length() - 1);
                int index = CUtil.StringToInt(CUtil.Right(trimmed, trimmed.length() - 3));
                if (index >= 0 && index < 100) {
                    secondRightValue = memoryVars[index];
                } else {
                    secondRightValue = "";
                }
            }
            if (CUtil.Left(secondRightValue, 4).equalsIgnoreCase("[<MM")) {
                String trimmed = CUtil.Left(secondRightValue, secondRightValue.length() - 2);
                int index = CUtil.StringToInt(CUtil.Right(trimmed, trimmed.length() - 4));
                if (index >= 0 && index < 100) {
                    secondRightValue = memoryVars[index];
                } else {
                    secondRightValue = "";
                }
            }
            if (CUtil.Left(secondRightValue, 6).equalsIgnoreCase("[<RVAR")) {
                String trimmed;
                if (CUtil.Left(secondRightValue, 7).equalsIgnoreCase("[<RVAR(")) {
                    String inner = CUtil.Left(secondRightValue, secondRightValue.length() - 3);
                    trimmed = CUtil.Right(inner, inner.length() - 7);
                } else {
                    String inner = CUtil.Left(secondRightValue, secondRightValue.length() - 2);
                    trimmed = CUtil.Right(inner, inner.length() - 6);
                }
                int index = CUtil.StringToInt(trimmed);
                if (index >= 0 && index < 100) {
                    secondRightValue = memoryVars[index];
                } else {
                    secondRightValue = "";
                }
            }
            boolean secondResult;
            if (args[6].equalsIgnoreCase("A")) {
                if (CUtil.StringToDouble(secondLeftValue) > CUtil.StringToDouble(secondRightValue)) {
                    secondResult = true;
                } else {
                    secondResult = false;
                }
            } else if (args[6].equalsIgnoreCase("B")) {
                if (CUtil.StringToDouble(secondLeftValue) < CUtil.StringToDouble(secondRightValue)) {
                    secondResult = true;
                } else {
                    secondResult = false;
                }
            } else if (args[6].equalsIgnoreCase("C")) {
                if (CUtil.StringToDouble(secondLeftValue) == CUtil.StringToDouble(secondRightValue)) {
                    secondResult = true;
                } else {
                    secondResult = false;
                }
            } else if (args[6].equalsIgnoreCase("D")) {
                if (CUtil.StringToDouble(secondLeftValue) >= CUtil.StringToDouble(secondRightValue)) {
                    secondResult = true;
                } else {
                    secondResult = false;
                }
            } else if (args[6].equalsIgnoreCase("E")) {
                if (CUtil.StringToDouble(secondLeftValue) <= CUtil.StringToDouble(secondRightValue)) {
                    secondResult = true;
                } else {
                    secondResult = false;
                }
            } else if (!args[6].equalsIgnoreCase("F")) {
                if (args[6].equalsIgnoreCase("G")) {
                    secondResult = secondLeftValue.equals(secondRightValue);
                } else if (args[6].equalsIgnoreCase("H")) {
                    secondResult = !secondLeftValue.equals(secondRightValue);
                } else {
                    secondResult = true;
                }
            } else if (CUtil.StringToDouble(secondLeftValue) == CUtil.StringToDouble(secondRightValue)) {
                secondResult = false;
            } else {
                secondResult = true;
            }
            // IO needs either comparison to hold.
            conditionMet = firstResult || secondResult ? true : falseValue;
            return true;
        }
        if (command.text.equalsIgnoreCase("EL")) {
            if (argCount.value != 0) {
                reportError(1005, CDadosCarregados.FormatMessage(5, "EL", -1, ""));
                return false;
            }
            // EL flips the flag, so a true test becomes false after EL and a false one becomes
            // true.
            conditionMet ^= true;
            return true;
        }
        if (command.text.equalsIgnoreCase("/IF")) {
            if (argCount.value != 0) {
                reportError(22, CDadosCarregados.FormatMessage(5, "/IF", -1, ""));
                return false;
            }
            // There is one flag and no stack. /IF always sets it back to true, whatever it held
            // before the matching IF.
            conditionMet = true;
            return true;
        }
        return true;
    }

    /**
     * Handles the setting commands. Returns false after reporting a wrong argument count or a
     * failed query. Unknown commands return true.
     */
    boolean handleSettingCommand(TextHolder command, String[] args, IntHolder argCount, TextHolder parameters) {
        if (command.text.equalsIgnoreCase("SQ")) {
            TextHolder queryText = new TextHolder("");
            if (argCount.value != 1 && argCount.value != 2) {
                reportError(43, CDadosCarregados.FormatMessage(5, "SQ", -1, ""));
                return false;
            }
            // args[0] is a 1-based query slot, turned 0-based before resolveQueryIndex.
            int resultIndex = resolveQueryIndex(CUtil.StringToInt(args[0]) - 1);
            queryText.text = parameters.text;
            // Connection 0 is used when no second argument is given.
            int connectionIndex = argCount.value == 2 ? CUtil.StringToInt(args[1]) : 0;
            // The SQL run is whatever queryText holds after prepareQuery, not parameters.text as
            // passed in.
            if (!prepareQuery(queryText)) {
                reportError(44, CDadosCarregados.GetMessage(7));
                return false;
            }
            String error = runQuery(queryResults[resultIndex], connectionIndex, queryText.text);
            if (!error.equals("")) {
                // The report puts the message, the SQL text and the error from runQuery on
                // separate CRLF lines.
                reportError(46, CDadosCarregados.GetMessage(8) + "\r\n" + queryText.text + "\r\n" + error);
                return false;
            }
            QueryResult result = queryResults[resultIndex];
            // runQuery leaves currentRow at -1. A row is fetched right after it succeeds.
            CUtil.FetchRow(queryResults[resultIndex]);
            return true;
        }
        if (command.text.equalsIgnoreCase("DM")) {
            if (argCount.value != 1) {
                reportError(35, CDadosCarregados.FormatMessage(5, "DM", -1, ""));
                return false;
            }
            dateFormat = args[0];
            return true;
        }
        if (command.text.equalsIgnoreCase("HM")) {
            if (argCount.value != 1) {
                reportError(36, CDadosCarregados.FormatMessage(5, "HM", -1, ""));
                return false;
            }
            timeFormat = args[0];
            return true;
        }
        if (command.text.equalsIgnoreCase("DS")) {
            if (argCount.value != 1) {
                reportError(37, CDadosCarregados.FormatMessage(5, "DS", -1, ""));
                return false;
            }
            dateSeparator = args[0];
            return true;
        }
        if (command.text.equalsIgnoreCase("TS")) {
            if (argCount.value != 1) {
                reportError(37, CDadosCarregados.FormatMessage(5, "TS", -1, ""));
                return false;
            }
            timeSeparator = args[0];
            return true;
        }
        if (command.text.equalsIgnoreCase("NL")) {
            if (argCount.value != 2) {
                reportError(37, CDadosCarregados.FormatMessage(5, "NL", -1, ""));
                return false;
            }
            // Up to two character codes make up the line break
            char first = (char) CUtil.StringToInt(args[0]);
            char second = (char) CUtil.StringToInt(args[1]);
            // A code counts only when above zero. For example, 13 and 10 give "\r\n", 0 and 10
            // give "\n", and 0 and 0 give an empty break.
            if (first > '\0') {
                if (second > '\0') {
                    newLine = String.valueOf(first) + String.valueOf(second);
                } else {
                    newLine = String.valueOf(first);
                }
            } else if (second > '\0') {
                newLine = String.valueOf(second);
            } else {
                newLine = "";
            }
            return true;
        }
        if (command.text.equalsIgnoreCase("MM")) {
            if (argCount.value != 3 && argCount.value != 5) {
                reportError(42, CDadosCarregados.FormatMessage(5, "MM", -1, ""));
                return false;
            }
            int target = CUtil.StringToInt(args[0]);
            // An out-of-range target skips the command but still returns true.
            if (target >= 0 && target < 100) {
                // The target is emptied before its source is read. So copying a variable onto
                // itself (MM 5 0 5) leaves it empty, and a source index outside 0 to 99 leaves it
                // empty too.
                memoryVars[target] = "";
                int source = CUtil.StringToInt(args[1]);
                int column = CUtil.StringToInt(args[2]);
                if (source == 0) {
                    // Copy from another memory variable
                    if (column >= 0 && column < 100) {
                        memoryVars[target] = memoryVars[column];
                    }
                } else {
                    // A non-zero source is a 1-based query slot, and args[2] is the column passed
                    // to GetColumnValue.
                    int resultIndex = resolveQueryIndex(source - 1);
                    memoryVars[target] = CUtil.GetColumnValue(queryResults[resultIndex], column);
                }
                // With five arguments the value is padded to length args[3] with the character
                // whose code is args[4]. For example, 8 and 48 pad to eight with '0'.
                if (argCount.value == 5) {
                    memoryVars[target] = CUtil.PadString(memoryVars[target], CUtil.StringToInt(args[3]), String.valueOf((char) CUtil.StringToInt(args[4])));
                }
            }
            return true;
        }
        if (command.text.equalsIgnoreCase("SP")) {
            if (argCount.value != 1) {
                reportError(61, CDadosCarregados.FormatMessage(5, "SP", -1, ""));
                return false;
            }
            CUtil.Sleep(CUtil.StringToInt(args[0]));
            return true;
        }
        if (command.text.equalsIgnoreCase("CR")) {
            if (argCount.value != 2) {
                reportError(34, CDadosCarregados.FormatMessage(5, "CR", -1, ""));
                return false;
            }
            // Each CR appends one pair at positionCount, so both rows of positions need room at
            // that index. Nothing here resets the count.
            positions[0][positionCount] = CUtil.StringToInt(args[0]);
            positions[1][positionCount] = CUtil.StringToInt(args[1]);
            positionCount++;
            return true;
        }
        if (command.text.equalsIgnoreCase("PI")) {
            if (argCount.value != 1) {
                reportError(936, CDadosCarregados.FormatMessage(5, "PI", -1, ""));
                return false;
            }
            tablePrefix = args[0];
            // An empty prefix stays empty, and the default database gives no prefix. Any other
            // name gets a dot, so "sales" becomes "sales.". runQuery passes the prefix to
            // query.open.
            if (!tablePrefix.equals("")) {
                if (tablePrefix.equals(CDadosCarregados.defaultDatabase)) {
                    tablePrefix = "";
                } else {
                    tablePrefix = tablePrefix + ".";
                }
            }
            return true;
        }
        return true;
    }

    String runQuery(QueryResult result, int connectionIndex, String sql) {
        // Release the cursor of a previous query
        if (result.cursor != null) {
            // A cursor flagged keepOpen is not closed here, only released.
            if (!result.keepOpen) {
                ((QueryCursor) result.cursor).close();
            }
            result.cursor = null;
        }
        SqlQuery query = new SqlQuery();
        // On either failure below, the old cursor is already gone, while rowCount, columnCount and
        // currentRow still hold the previous query's values.
        if (!query.open(tablePrefix, CUtil.IntToString(connectionIndex), "", true)) {
            return CDadosCarregados.GetMessage(18);
        }
        // Returns the query's error text on failure and an empty string on success.
        if (!query.execute(sql)) {
            return query.errorMessage;
        }
        // keepOpen tells the next runQuery on this slot whether to close the old cursor or only
        // drop the reference.
        result.keepOpen = !query.closeOnRelease;
        if (query.getRowCount() > 0) {
            // With no rows the cursor stays null, though the counts below are still set.
            result.cursor = query.getCursor();
        }
        result.rowCount = query.getRowCount();
        result.columnCount = query.getColumnCount();
        // -1 means no row has been fetched yet.
        result.currentRow = -1;
        // The cursor now belongs to result. The query's own reference is cleared before close, so
        // the query no longer holds it.
        query.cursor = null;
        query.close();
        return "";
    }
}
