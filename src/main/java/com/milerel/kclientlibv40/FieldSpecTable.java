/*
 * Holds a fixed table of field codes, each with a fixed-or-variable flag and a minimum and maximum
 * value length, and uses it to build code-plus-value strings. The constructor fills four parallel
 * arrays in order, and count tracks how many slots are used. findCode maps a code to its index,
 * and loadEntry copies that index's flag and lengths into BoolRef and IntRef holders. formatValue
 * chains the two to pad or cut a value and reports through needsSeparator whether a separator must
 * follow it.
 */
package com.milerel.kclientlibv40;

public class FieldSpecTable {
    /**
     * Parallel arrays: index i of codes, fixedLength, minLengths and maxLengths together describe
     * one entry. The constructor appends exactly 130 entries, so every slot of these 130-long
     * arrays is filled.
     */
    String[] codes = new String[130];
    boolean[] fixedLength = new boolean[130];
    int[] minLengths = new int[130];
    int[] maxLengths = new int[130];
    /**
     * Number of filled slots; findCode and loadEntry look only at indexes below it.
     */
    int count;
    /**
     * Separator character, 29 unless the constructor receives one from 1 to 255.
     */
    char separator;

    /**
     * Only the separator varies between instances; every instance gets the same 130 entries in the
     * same order.
     */
    public FieldSpecTable(char sepchar) {
        this.separator = sepchar;
        // char is unsigned, so this keeps only values 1 to 255; 0, or anything from 256 up, falls
        // back to 29.
        if (this.separator <= 0 || this.separator >= 256) {
            this.separator = 29;
        }
        // Entries are appended in a fixed order, and findCode returns the first match, so this
        // order decides which index a code gets. For fixed entries min and max are equal; for
        // variable ones they bound the allowed length.
        this.count = 1;
        this.codes[0] = "00";
        this.fixedLength[0] = true;
        this.maxLengths[0] = 18;
        this.minLengths[0] = 18;
        // Each block reads count as the slot to write, then bumps count past it, the same as
        // codes[count++]. This keeps the slot and the count in step.
        int i = this.count;
        this.count = i + 1;
        this.codes[i] = "01";
        this.fixedLength[i] = true;
        this.maxLengths[i] = 14;
        this.minLengths[i] = 14;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "02";
        this.fixedLength[i] = true;
        this.maxLengths[i] = 14;
        this.minLengths[i] = 14;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "10";
        this.fixedLength[i] = false;
        this.maxLengths[i] = 20;
        this.minLengths[i] = 1;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "11";
        this.fixedLength[i] = true;
        this.maxLengths[i] = 6;
        this.minLengths[i] = 6;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "12";
        this.fixedLength[i] = true;
        this.maxLengths[i] = 6;
        this.minLengths[i] = 6;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "13";
        this.fixedLength[i] = true;
        this.maxLengths[i] = 6;
        this.minLengths[i] = 6;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "15";
        this.fixedLength[i] = true;
        this.maxLengths[i] = 6;
        this.minLengths[i] = 6;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "17";
        this.fixedLength[i] = true;
        this.maxLengths[i] = 6;
        this.minLengths[i] = 6;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "20";
        this.fixedLength[i] = true;
        this.maxLengths[i] = 2;
        this.minLengths[i] = 2;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "21";
        this.fixedLength[i] = false;
        this.maxLengths[i] = 20;
        this.minLengths[i] = 1;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "22";
        this.fixedLength[i] = false;
        this.maxLengths[i] = 29;
        this.minLengths[i] = 1;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "23";
        this.fixedLength[i] = false;
        this.maxLengths[i] = 19;
        this.minLengths[i] = 1;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "240";
        this.fixedLength[i] = false;
        this.maxLengths[i] = 30;
        this.minLengths[i] = 1;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "241";
        this.fixedLength[i] = false;
        this.maxLengths[i] = 30;
        this.minLengths[i] = 1;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "250";
        this.fixedLength[i] = false;
        this.maxLengths[i] = 30;
        this.minLengths[i] = 1;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "251";
        this.fixedLength[i] = false;
        this.maxLengths[i] = 30;
        this.minLengths[i] = 1;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "252";
        this.fixedLength[i] = true;
        this.maxLengths[i] = 27;
        this.minLengths[i] = 27;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "253";
        this.fixedLength[i] = false;
        this.maxLengths[i] = 30;
        this.minLengths[i] = 13;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "254";
        this.fixedLength[i] = false;
        this.maxLengths[i] = 20;
        this.minLengths[i] = 1;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "255";
        this.fixedLength[i] = false;
        this.maxLengths[i] = 25;
        this.minLengths[i] = 13;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "30";
        this.fixedLength[i] = false;
        this.maxLengths[i] = 8;
        this.minLengths[i] = 1;
        // Adds 60 fixed six-character entries, one for each i from 10 to 69, each coded "3"
        // followed by CUtil.intToString(i); with the 22 entries before and the 48 after, the total
        // is 130.
        i = 10;
        int n = this.count;
        // n is reread from count after each append, so the next pass writes the next free slot.
        while (i < 70) {
            this.count = n + 1;
            this.codes[n] = "3" + CUtil.intToString(i);
            this.fixedLength[n] = true;
            this.maxLengths[n] = 6;
            this.minLengths[n] = 6;
            i++;
            n = this.count;
        }
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "37";
        this.fixedLength[i] = false;
        this.maxLengths[i] = 8;
        this.minLengths[i] = 1;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "390";
        this.fixedLength[i] = false;
        this.maxLengths[i] = 15;
        this.minLengths[i] = 1;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "391";
        this.fixedLength[i] = false;
        this.maxLengths[i] = 18;
        this.minLengths[i] = 4;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "392";
        this.fixedLength[i] = false;
        this.maxLengths[i] = 15;
        this.minLengths[i] = 1;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "393";
        this.fixedLength[i] = false;
        this.maxLengths[i] = 18;
        this.minLengths[i] = 4;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "400";
        this.fixedLength[i] = false;
        this.maxLengths[i] = 30;
        this.minLengths[i] = 1;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "401";
        this.fixedLength[i] = false;
        this.maxLengths[i] = 30;
        this.minLengths[i] = 1;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "402";
        this.fixedLength[i] = true;
        this.maxLengths[i] = 17;
        this.minLengths[i] = 17;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "403";
        this.fixedLength[i] = false;
        this.maxLengths[i] = 30;
        this.minLengths[i] = 1;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "410";
        this.fixedLength[i] = true;
        this.maxLengths[i] = 13;
        this.minLengths[i] = 13;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "411";
        this.fixedLength[i] = true;
        this.maxLengths[i] = 13;
        this.minLengths[i] = 13;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "412";
        this.fixedLength[i] = true;
        this.maxLengths[i] = 13;
        this.minLengths[i] = 13;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "413";
        this.fixedLength[i] = true;
        this.maxLengths[i] = 13;
        this.minLengths[i] = 13;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "414";
        this.fixedLength[i] = true;
        this.maxLengths[i] = 13;
        this.minLengths[i] = 13;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "415";
        this.fixedLength[i] = true;
        this.maxLengths[i] = 13;
        this.minLengths[i] = 13;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "420";
        this.fixedLength[i] = false;
        this.maxLengths[i] = 20;
        this.minLengths[i] = 1;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "421";
        this.fixedLength[i] = false;
        this.maxLengths[i] = 12;
        this.minLengths[i] = 4;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "422";
        this.fixedLength[i] = true;
        this.maxLengths[i] = 3;
        this.minLengths[i] = 3;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "423";
        this.fixedLength[i] = false;
        this.maxLengths[i] = 12;
        this.minLengths[i] = 4;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "424";
        this.fixedLength[i] = true;
        this.maxLengths[i] = 3;
        this.minLengths[i] = 3;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "425";
        this.fixedLength[i] = true;
        this.maxLengths[i] = 3;
        this.minLengths[i] = 3;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "426";
        this.fixedLength[i] = true;
        this.maxLengths[i] = 3;
        this.minLengths[i] = 3;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "7001";
        this.fixedLength[i] = true;
        this.maxLengths[i] = 13;
        this.minLengths[i] = 13;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "7002";
        this.fixedLength[i] = false;
        this.maxLengths[i] = 30;
        this.minLengths[i] = 1;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "703";
        this.fixedLength[i] = false;
        this.maxLengths[i] = 30;
        this.minLengths[i] = 4;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "8001";
        this.fixedLength[i] = true;
        this.maxLengths[i] = 14;
        this.minLengths[i] = 14;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "8002";
        this.fixedLength[i] = false;
        this.maxLengths[i] = 20;
        this.minLengths[i] = 1;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "8003";
        this.fixedLength[i] = false;
        this.maxLengths[i] = 30;
        this.minLengths[i] = 15;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "8004";
        this.fixedLength[i] = false;
        this.maxLengths[i] = 30;
        this.minLengths[i] = 1;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "8005";
        this.fixedLength[i] = true;
        this.maxLengths[i] = 6;
        this.minLengths[i] = 6;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "8006";
        this.fixedLength[i] = true;
        this.maxLengths[i] = 18;
        this.minLengths[i] = 18;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "8007";
        this.fixedLength[i] = false;
        this.maxLengths[i] = 30;
        this.minLengths[i] = 1;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "8008";
        this.fixedLength[i] = false;
        this.maxLengths[i] = 12;
        this.minLengths[i] = 9;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "8018";
        this.fixedLength[i] = true;
        this.maxLengths[i] = 18;
        this.minLengths[i] = 18;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "8020";
        this.fixedLength[i] = false;
        this.maxLengths[i] = 25;
        this.minLengths[i] = 1;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "8100";
        this.fixedLength[i] = true;
        this.maxLengths[i] = 6;
        this.minLengths[i] = 6;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "8101";
        this.fixedLength[i] = true;
        this.maxLengths[i] = 10;
        this.minLengths[i] = 10;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "8102";
        this.fixedLength[i] = true;
        this.maxLengths[i] = 2;
        this.minLengths[i] = 2;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "90";
        this.fixedLength[i] = false;
        this.maxLengths[i] = 30;
        this.minLengths[i] = 1;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "91";
        this.fixedLength[i] = false;
        this.maxLengths[i] = 30;
        this.minLengths[i] = 1;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "92";
        this.fixedLength[i] = false;
        this.maxLengths[i] = 30;
        this.minLengths[i] = 1;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "93";
        this.fixedLength[i] = false;
        this.maxLengths[i] = 30;
        this.minLengths[i] = 1;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "94";
        this.fixedLength[i] = false;
        this.maxLengths[i] = 30;
        this.minLengths[i] = 1;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "95";
        this.fixedLength[i] = false;
        this.maxLengths[i] = 30;
        this.minLengths[i] = 1;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "96";
        this.fixedLength[i] = false;
        this.maxLengths[i] = 30;
        this.minLengths[i] = 1;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "97";
        this.fixedLength[i] = false;
        this.maxLengths[i] = 30;
        this.minLengths[i] = 1;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "98";
        this.fixedLength[i] = false;
        this.maxLengths[i] = 30;
        this.minLengths[i] = 1;
        i = this.count;
        this.count = i + 1;
        this.codes[i] = "99";
        this.fixedLength[i] = false;
        this.maxLengths[i] = 30;
        this.minLengths[i] = 1;
    }

    /**
     * Linear scan of the filled slots using case-sensitive equals; returns the first matching
     * index or -1. A null code throws NullPointerException on the first comparison, since count is
     * 130 after construction.
     */
    int findCode(String code) {
        for (int i = 0; i < this.count; i++) {
            if (code.equals(this.codes[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Copies one entry's flag and lengths into the caller's holders. An index outside 0..count-1
     * leaves them untouched; formatValue calls this only after findCode has returned an index of 0
     * or more.
     */
    void loadEntry(int item, BoolRef isFixed, IntRef minLength, IntRef maxLength) {
        // The bound is count, not the array length, so only filled slots are read.
        if (item >= 0 && item < this.count) {
            isFixed.value = this.fixedLength[item];
            minLength.value = this.minLengths[item];
            maxLength.value = this.maxLengths[item];
        }
    }

    /**
     * Returns the code followed directly by the value, with no separator between them. An unknown
     * code returns "" and leaves needsSeparator as it was. A null code throws.
     */
    String formatValue(String code, String value, int decimals, BoolRef needsSeparator) {
        // Upper-casing lets a lowercase trailing "y" also select the decimal path; the literal
        // codes in the table are digits, so for them it changes nothing.
        String gs1 = code.toUpperCase();
        // A trailing "Y" stands for the decimal-count digit, filled in from decimals below
        int entry = gs1.endsWith("Y") ? findCode(CUtil.left(gs1, 3)) : findCode(gs1);
        if (entry < 0) {
            return "";
        }
        // The holders start at false and 0; loadEntry overwrites all three here because entry is
        // known to be in range.
        BoolRef isFixed = new BoolRef(false);
        IntRef minLength = new IntRef(0);
        IntRef maxLength = new IntRef(0);
        loadEntry(entry, isFixed, minLength, maxLength);
        if (gs1.endsWith("Y")) {
            // On the decimal path the value is parsed as a number, formatted with the requested
            // decimals, and then stripped of every "." so that only digits remain. The decimal
            // count is carried by the digit that replaces Y in the code.
            value = CUtil.formatNumber(CUtil.StringToDouble(value), 18, decimals, true).replace(".", "");
            // Cuts the digit string to the entry's maximum before the general length check below.
            if (value.length() > maxLength.value) {
                value = CUtil.left(value, maxLength.value);
            }
            // String.replace swaps every "Y" in the code, not only the trailing one, for the
            // decimals count.
            gs1 = gs1.replace("Y", CUtil.intToString(decimals));
        }
        // Length rule: a value shorter than the minimum is padded by CUtil.padToLength to the
        // minimum, and one longer than the maximum is cut by CUtil.left to the maximum; lengths in
        // between pass unchanged. For a fixed entry min equals max; for example, code "11" has
        // min=max=6, so "123" goes through padToLength and "1234567" is cut to six characters.
        if (value.length() < minLength.value) {
            value = CUtil.padToLength(value, minLength.value);
        } else if (value.length() > maxLength.value) {
            value = CUtil.left(value, maxLength.value);
        }
        // Once the code has been found, needsSeparator is always written. It is true only for a
        // variable-length entry whose value stops short of the maximum. Example: code "10" (1 to
        // 20) with "ABC" has length 3, not 20, so the flag is true and the result is "10ABC". A
        // 20-character value gives false, as does any fixed entry.
        needsSeparator.value = false;
        if (!isFixed.value && value.length() != maxLength.value) {
            needsSeparator.value = true;
        }
        // The code part is the upper-cased form, with Y already replaced on the decimal path.
        return gs1 + value;
    }
}
