package com.milerel.kclientlibv40;
import android.graphics.pdf.PdfDocument;

/**
 * Holds the state that the form commands read and change: the condition flag, memory variables,
 * formats, positions and query results.
 */
public class BitmapPrinter {
    // NEW FIELDS (P3)
    /**
     * Either empty or a name ending in a dot; see PI.
     */
    String tablePrefix;

    /**
     * Handles IF, IA, IO, EL and /IF, which set accepting. Returns false only after reporting a
     * wrong argument count. Any other command returns true and leaves the flag alone.
     */
    boolean handleConditionCommand(StringHolder command, String[] args, IntRef argCount) {
        boolean isIf = command.value.equalsIgnoreCase("IF");
        // falseValue is never changed, so each ternary below yields just the comparison result.
        boolean falseValue = false;
        if (isIf) {
            if (argCount.value != 4) {
                logError(19, CDadosCarregados.formatErrorText(5, "IF", -1, ""));
                return false;
            }
            // The left operand comes from formatField on args[0] and args[1]. args[2] is the
            // operator letter and args[3] the right operand.
            String leftValue = formatField(args[0], args[1], "N", "-1");
            String rightValue = args[3];
            // Strip the surrounding quotes
            if (rightValue.startsWith("'")) {
                // Only the leading quote is tested. The last character is dropped whatever it is,
                // so "'abc'" gives "abc".
                String trimmed = CUtil.left(rightValue, rightValue.length() - 1);
                rightValue = CUtil.right(trimmed, trimmed.length() - 1);
            }
            // For "[MM12]", the last character and the three-letter tag are cut, leaving "12". An
            // index outside 0 to 99 gives an empty string.
            if (CUtil.left(rightValue, 3).equalsIgnoreCase("[MM")) {
                String trimmed = CUtil.left(rightValue, rightValue.length() - 1);
                int index = CUtil.StringToInt(CUtil.right(trimmed, trimmed.length() - 3));
                if (index >= 0 && index < 100) {
                    rightValue = aliasNames[index];
                } else {
                    rightValue = "";
                }
            }
            // The tag checks run in sequence on the current value. A memory variable whose content
            // is itself a later tag is therefore looked up again. For example, "[<MM7>]" loses two
            // characters at the end and four at the front, leaving "7".
            if (CUtil.left(rightValue, 4).equalsIgnoreCase("[<MM")) {
                String trimmed = CUtil.left(rightValue, rightValue.length() - 2);
                int index = CUtil.StringToInt(CUtil.right(trimmed, trimmed.length() - 4));
                if (index >= 0 && index < 100) {
                    rightValue = aliasNames[index];
                } else {
                    rightValue = "";
                }
            }
            // "[<RVAR(3)>]" loses three characters at the end and seven at the front. "[<RVAR3>]"
            // loses two and six. Both leave "3".
            if (CUtil.left(rightValue, 6).equalsIgnoreCase("[<RVAR")) {
                String trimmed;
                if (CUtil.left(rightValue, 7).equalsIgnoreCase("[<RVAR(")) {
                    String inner = CUtil.left(rightValue, rightValue.length() - 3);
                    trimmed = CUtil.right(inner, inner.length() - 7);
                } else {
                    String inner = CUtil.left(rightValue, rightValue.length() - 2);
                    trimmed = CUtil.right(inner, inner.length() - 6);
                }
                int index = CUtil.StringToInt(trimmed);
                if (index >= 0 && index < 100) {
                    rightValue = aliasNames[index];
                } else {
                    rightValue = "";
                }
            }
            // Letters A to F compare both sides as numbers through StringToDouble. G and H compare
            // the strings exactly, with case. Any other letter leaves accepting as it was.
            if (args[2].equalsIgnoreCase("A")) {
                accepting = CUtil.StringToDouble(leftValue) > CUtil.StringToDouble(rightValue) ? true : falseValue;
            } else if (args[2].equalsIgnoreCase("B")) {
                accepting = CUtil.StringToDouble(leftValue) < CUtil.StringToDouble(rightValue) ? true : falseValue;
            } else if (args[2].equalsIgnoreCase("C")) {
                accepting = CUtil.StringToDouble(leftValue) == CUtil.StringToDouble(rightValue) ? true : falseValue;
            } else if (args[2].equalsIgnoreCase("D")) {
                accepting = CUtil.StringToDouble(leftValue) >= CUtil.StringToDouble(rightValue) ? true : falseValue;
            } else if (args[2].equalsIgnoreCase("E")) {
                accepting = CUtil.StringToDouble(leftValue) <= CUtil.StringToDouble(rightValue) ? true : falseValue;
            } else if (args[2].equalsIgnoreCase("F")) {
                accepting = CUtil.StringToDouble(leftValue) != CUtil.StringToDouble(rightValue) ? true : falseValue;
            } else if (args[2].equalsIgnoreCase("G")) {
                accepting = leftValue.equals(rightValue);
            } else if (args[2].equalsIgnoreCase("H")) {
                accepting = !leftValue.equals(rightValue);
            }
            return true;
        }
        if (command.value.equalsIgnoreCase("IA")) {
            // IA and IO take two full comparisons of four arguments each, args[0] to args[3] and
            // args[4] to args[7].
            if (argCount.value != 8) {
                logError(20, CDadosCarregados.formatErrorText(5, "IA", -1, ""));
                return false;
            }
            String leftValue = formatField(args[0], args[1], "N", "-1");
            String rightValue = args[3];
            if (rightValue.startsWith("'")) {
                String trimmed = CUtil.left(rightValue, rightValue.length() - 1);
                rightValue = CUtil.right(trimmed, trimmed.length() - 1);
            }
            if (CUtil.left(rightValue, 3).equalsIgnoreCase("[MM")) {
                String trimmed = CUtil.left(rightValue, rightValue.length() - 1);
                int index = CUtil.StringToInt(CUtil.right(trimmed, trimmed.length() - 3));
                if (index >= 0 && index < 100) {
                    rightValue = aliasNames[index];
                } else {
                    rightValue = "";
                }
            }
            if (CUtil.left(rightValue, 4).equals("[<MM")) {
                String trimmed = CUtil.left(rightValue, rightValue.length() - 2);
                int index = CUtil.StringToInt(CUtil.right(trimmed, trimmed.length() - 4));
                if (index >= 0 && index < 100) {
                    rightValue = aliasNames[index];
                } else {
                    rightValue = "";
                }
            }
            if (CUtil.left(rightValue, 6).equals("[<RVAR")) {
                String trimmed;
                if (CUtil.left(rightValue, 7).equals("[<RVAR(")) {
                    String inner = CUtil.left(rightValue, rightValue.length() - 3);
                    trimmed = CUtil.right(inner, inner.length() - 7);
                } else {
                    String inner = CUtil.left(rightValue, rightValue.length() - 2);
                    trimmed = CUtil.right(inner, inner.length() - 6);
                }
                int index = CUtil.StringToInt(trimmed);
                if (index >= 0 && index < 100) {
                    rightValue = aliasNames[index];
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
                    // leaves accepting unchanged.
                    firstResult = true;
                }
            } else if (CUtil.StringToDouble(leftValue) == CUtil.StringToDouble(rightValue)) {
                firstResult = false;
            } else {
                firstResult = true;
            }
            String secondLeftValue = formatField(args[4], args[5], "N", "-1");
            String secondRightValue = args[7];
            if (secondRightValue.startsWith("'")) {
                String trimmed = CUtil.left(secondRightValue, secondRightValue.length() - 1);
                secondRightValue = CUtil.right(trimmed, trimmed.length() - 1);
            }
            if (CUtil.left(secondRightValue, 3).equalsIgnoreCase("[MM")) {
                String trimmed = CUtil.left(secondRightValue, secondRightValue.length() - 1);
                int index = CUtil.StringToInt(CUtil.right(trimmed, trimmed.length() - 3));
                if (index >= 0 && index < 100) {
                    secondRightValue = aliasNames[index];
                } else {
                    secondRightValue = "";
                }
            }
            if (CUtil.left(secondRightValue, 4).equalsIgnoreCase("[<MM")) {
                String trimmed = CUtil.left(secondRightValue, secondRightValue.length() - 2);
                int index = CUtil.StringToInt(CUtil.right(trimmed, trimmed.length() - 4));
                if (index >= 0 && index < 100) {
                    secondRightValue = aliasNames[index];
                } else {
                    secondRightValue = "";
                }
            }
            if (CUtil.left(secondRightValue, 6).equalsIgnoreCase("[<RVAR")) {
                String trimmed;
                if (CUtil.left(secondRightValue, 7).equalsIgnoreCase("[<RVAR(")) {
                    String inner = CUtil.left(secondRightValue, secondRightValue.length() - 3);
                    trimmed = CUtil.right(inner, inner.length() - 7);
                } else {
                    String inner = CUtil.left(secondRightValue, secondRightValue.length() - 2);
                    trimmed = CUtil.right(inner, inner.length() - 6);
                }
                int index = CUtil.StringToInt(trimmed);
                if (index >= 0 && index < 100) {
                    secondRightValue = aliasNames[index];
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
            accepting = firstResult && secondResult ? true : falseValue;
            return true;
        }
        if (command.value.equalsIgnoreCase("IO")) {
            if (argCount.value != 8) {
                logError(21, CDadosCarregados.formatErrorText(5, "IO", -1, ""));
                return false;
            }
            String leftValue = formatField(args[0], args[1], "N", "-1");
            String rightValue = args[3];
            if (rightValue.startsWith("'")) {
                String trimmed = CUtil.left(rightValue, rightValue.length() - 1);
                rightValue = CUtil.right(trimmed, trimmed.length() - 1);
            }
            if (CUtil.left(rightValue, 3).equalsIgnoreCase("[MM")) {
                String trimmed = CUtil.left(rightValue, rightValue.length() - 1);
                int index = CUtil.StringToInt(CUtil.right(trimmed, trimmed.length() - 3));
                if (index >= 0 && index < 100) {
                    rightValue = aliasNames[index];
                } else {
                    rightValue = "";
                }
            }
            if (CUtil.left(rightValue, 4).equals("[<MM")) {
                String trimmed = CUtil.left(rightValue, rightValue.length() - 2);
                int index = CUtil.StringToInt(CUtil.right(trimmed, trimmed.length() - 4));
                if (index >= 0 && index < 100) {
                    rightValue = aliasNames[index];
                } else {
                    rightValue = "";
                }
            }
            if (CUtil.left(rightValue, 6).equals("[<RVAR")) {
                String trimmed;
                if (CUtil.left(rightValue, 7).equals("[<RVAR(")) {
                    String inner = CUtil.left(rightValue, rightValue.length() - 3);
                    trimmed = CUtil.right(inner, inner.length() - 7);
                } else {
                    String inner = CUtil.left(rightValue, rightValue.length() - 2);
                    trimmed = CUtil.right(inner, inner.length() - 6);
                }
                int index = CUtil.StringToInt(trimmed);
                if (index >= 0 && index < 100) {
                    rightValue = aliasNames[index];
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
            String secondLeftValue = formatField(args[4], args[5], "N", "-1");
            String secondRightValue = args[7];
            if (secondRightValue.startsWith("'")) {
                String trimmed = CUtil.left(secondRightValue, secondRightValue.length() - 1);
                secondRightValue = CUtil.right(trimmed, trimmed.length() - 1);
            }
            if (CUtil.left(secondRightValue, 3).equalsIgnoreCase("[MM")) {
                String trimmed = CUtil.left(secondRightValue, secondRightValue.length() - 1);
                int index = CUtil.StringToInt(CUtil.right(trimmed, trimmed.length() - 3));
                if (index >= 0 && index < 100) {
                    secondRightValue = aliasNames[index];
                } else {
                    secondRightValue = "";
                }
            }
            if (CUtil.left(secondRightValue, 4).equalsIgnoreCase("[<MM")) {
                String trimmed = CUtil.left(secondRightValue, secondRightValue.length() - 2);
                int index = CUtil.StringToInt(CUtil.right(trimmed, trimmed.length() - 4));
                if (index >= 0 && index < 100) {
                    secondRightValue = aliasNames[index];
                } else {
                    secondRightValue = "";
                }
            }
            if (CUtil.left(secondRightValue, 6).equalsIgnoreCase("[<RVAR")) {
                String trimmed;
                if (CUtil.left(secondRightValue, 7).equalsIgnoreCase("[<RVAR(")) {
                    String inner = CUtil.left(secondRightValue, secondRightValue.length() - 3);
                    trimmed = CUtil.right(inner, inner.length() - 7);
                } else {
                    String inner = CUtil.left(secondRightValue, secondRightValue.length() - 2);
                    trimmed = CUtil.right(inner, inner.length() - 6);
                }
                int index = CUtil.StringToInt(trimmed);
                if (index >= 0 && index < 100) {
                    secondRightValue = aliasNames[index];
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
            accepting = firstResult || secondResult ? true : falseValue;
            return true;
        }
        if (command.value.equalsIgnoreCase("EL")) {
            if (argCount.value != 0) {
                logError(1005, CDadosCarregados.formatErrorText(5, "EL", -1, ""));
                return false;
            }
            // EL flips the flag, so a true test becomes false after EL and a false one becomes
            // true.
            accepting ^= true;
            return true;
        }
        if (command.value.equalsIgnoreCase("/IF")) {
            if (argCount.value != 0) {
                logError(22, CDadosCarregados.formatErrorText(5, "/IF", -1, ""));
                return false;
            }
            // There is one flag and no stack. /IF always sets it back to true, whatever it held
            // before the matching IF.
            accepting = true;
            return true;
        }
        return true;
    }

    /**
     * Handles the setting commands. Returns false after reporting a wrong argument count or a
     * failed query. Unknown commands return true.
     */
    boolean handleSettingCommand(StringHolder command, String[] args, IntRef argCount, StringHolder parameters) {
        if (command.value.equalsIgnoreCase("SQ")) {
            StringHolder queryText = new StringHolder("");
            if (argCount.value != 1 && argCount.value != 2) {
                logError(43, CDadosCarregados.formatErrorText(5, "SQ", -1, ""));
                return false;
            }
            // args[0] is a 1-based query slot, turned 0-based before blockIndex.
            int resultIndex = blockIndex(CUtil.StringToInt(args[0]) - 1);
            queryText.value = parameters.value;
            // Connection 0 is used when no second argument is given.
            int connectionIndex = argCount.value == 2 ? CUtil.StringToInt(args[1]) : 0;
            // The SQL run is whatever queryText holds after expandMacros, not parameters.value as
            // passed in.
            if (!expandMacros(queryText)) {
                logError(44, CDadosCarregados.getErrorText(7));
                return false;
            }
            String error = runQuery(blocks[resultIndex], connectionIndex, queryText.value);
            if (!error.equals("")) {
                // The report puts the message, the SQL text and the error from runQuery on
                // separate CRLF lines.
                logError(46, CDadosCarregados.getErrorText(8) + "\r\n" + queryText.value + "\r\n" + error);
                return false;
            }
            Element result = blocks[resultIndex];
            // runQuery leaves currentRow at -1. A row is fetched right after it succeeds.
            CUtil.moveNext(blocks[resultIndex]);
            return true;
        }
        if (command.value.equalsIgnoreCase("DM")) {
            if (argCount.value != 1) {
                logError(35, CDadosCarregados.formatErrorText(5, "DM", -1, ""));
                return false;
            }
            dateFormat = args[0];
            return true;
        }
        if (command.value.equalsIgnoreCase("HM")) {
            if (argCount.value != 1) {
                logError(36, CDadosCarregados.formatErrorText(5, "HM", -1, ""));
                return false;
            }
            timeFormat = args[0];
            return true;
        }
        if (command.value.equalsIgnoreCase("DS")) {
            if (argCount.value != 1) {
                logError(37, CDadosCarregados.formatErrorText(5, "DS", -1, ""));
                return false;
            }
            decimalSeparator = args[0];
            return true;
        }
        if (command.value.equalsIgnoreCase("TS")) {
            if (argCount.value != 1) {
                logError(37, CDadosCarregados.formatErrorText(5, "TS", -1, ""));
                return false;
            }
            thousandsSeparator = args[0];
            return true;
        }
        if (command.value.equalsIgnoreCase("NL")) {
            if (argCount.value != 2) {
                logError(37, CDadosCarregados.formatErrorText(5, "NL", -1, ""));
                return false;
            }
            // Up to two character codes make up the line break
            char first = (char) CUtil.StringToInt(args[0]);
            char second = (char) CUtil.StringToInt(args[1]);
            // A code counts only when above zero. For example, 13 and 10 give "\r\n", 0 and 10
            // give "\n", and 0 and 0 give an empty break.
            if (first > '\0') {
                if (second > '\0') {
                    lineEnd2 = String.valueOf(first) + String.valueOf(second);
                } else {
                    lineEnd2 = String.valueOf(first);
                }
            } else if (second > '\0') {
                lineEnd2 = String.valueOf(second);
            } else {
                lineEnd2 = "";
            }
            return true;
        }
        if (command.value.equalsIgnoreCase("MM")) {
            if (argCount.value != 3 && argCount.value != 5) {
                logError(42, CDadosCarregados.formatErrorText(5, "MM", -1, ""));
                return false;
            }
            int target = CUtil.StringToInt(args[0]);
            // An out-of-range target skips the command but still returns true.
            if (target >= 0 && target < 100) {
                // The target is emptied before its source is read. So copying a variable onto
                // itself (MM 5 0 5) leaves it empty, and a source index outside 0 to 99 leaves it
                // empty too.
                aliasNames[target] = "";
                int source = CUtil.StringToInt(args[1]);
                int column = CUtil.StringToInt(args[2]);
                if (source == 0) {
                    // Copy from another memory variable
                    if (column >= 0 && column < 100) {
                        aliasNames[target] = aliasNames[column];
                    }
                } else {
                    // A non-zero source is a 1-based query slot, and args[2] is the column passed
                    // to GetColumnValue.
                    int resultIndex = blockIndex(source - 1);
                    aliasNames[target] = CUtil.getFieldValue(blocks[resultIndex], column);
                }
                // With five arguments the value is padded to length args[3] with the character
                // whose code is args[4]. For example, 8 and 48 pad to eight with '0'.
                if (argCount.value == 5) {
                    aliasNames[target] = CUtil.PadString(aliasNames[target], CUtil.StringToInt(args[3]), String.valueOf((char) CUtil.StringToInt(args[4])));
                }
            }
            return true;
        }
        if (command.value.equalsIgnoreCase("SP")) {
            if (argCount.value != 1) {
                logError(61, CDadosCarregados.formatErrorText(5, "SP", -1, ""));
                return false;
            }
            CUtil.sleep(CUtil.StringToInt(args[0]));
            return true;
        }
        if (command.value.equalsIgnoreCase("CR")) {
            if (argCount.value != 2) {
                logError(34, CDadosCarregados.formatErrorText(5, "CR", -1, ""));
                return false;
            }
            // Each CR appends one pair at rowCount, so both rows of lookupTable need room at
            // that index. Nothing here resets the count.
            lookupTable[0][rowCount] = CUtil.StringToInt(args[0]);
            lookupTable[1][rowCount] = CUtil.StringToInt(args[1]);
            rowCount++;
            return true;
        }
        if (command.value.equalsIgnoreCase("PI")) {
            if (argCount.value != 1) {
                logError(936, CDadosCarregados.formatErrorText(5, "PI", -1, ""));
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

    String runQuery(Element result, int connectionIndex, String sql) {
        // Release the cursor of a previous query
        if (result.data != null) {
            // A cursor flagged keepOpen is not closed here, only released.
            if (!result.keepOpen) {
                ((QueryCursor) result.data).close();
            }
            result.data = null;
        }
        SqlQuery query = new SqlQuery();
        // On either failure below, the old cursor is already gone, while rowCount, columnCount and
        // currentRow still hold the previous query's values.
        if (!query.open(tablePrefix, CUtil.IntToString(connectionIndex), "", true)) {
            return CDadosCarregados.getErrorText(18);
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
            result.data = query.getCursor();
        }
        result.recordCount = query.getRowCount();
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
