package com.milerel.kclientlibv40;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

/*
  CUtil.java

  Static helpers shared by the library: strings, numbers, paths, messages.
*/
public class CUtil
{
    /** Turns a path written with '\' separators into a path of this system. */
    public static String resolvePath(String path)
    {
        return path.replace('\\', File.separatorChar);
    }

    public static boolean fileExists(String fileName)
    {
        return new File(fileName).isFile();
    }

    /** Folder path with a separator at its end. */
    public static String formatDirPath(String dir, boolean backslash)
    {
        String separator = backslash ? "\\" : File.separator;
        return dir.endsWith(separator) ? dir : dir + separator;
    }

    /** Logs an error and shows it on the activity when there is one. */
    public static void showError(final String message, final Activity activity)
    {
        Log.e("KClient", message);
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    public static String exceptionToString(Exception e)
    {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    /**
     * Reads the value of a terminal parameter from MFTER; "" when it is missing.
     * On a failed query the error text goes into error when it is given.
     */
    public static String readTerminalParam(DbCursor query, String param, StringHolder error)
    {
        if (!query.execute("Select TERVAL From MFTER Where TERPAR=?", param)) {
            if (error != null) {
                error.value = query.errorMessage;
            }
            return "";
        }
        query.moveFirst();
        return query.isEof() ? "" : query.getString(0);
    }

    /** Leading integer of the text (after blanks and a sign); 0 when there is none. */
    public static int StringToInt(String text)
    {
        if (text == null) {
            return 0;
        }
        text = text.trim();
        int end = 0;
        if (end < text.length() && (text.charAt(end) == '-' || text.charAt(end) == '+')) {
            end++;
        }
        while (end < text.length() && Character.isDigit(text.charAt(end))) {
            end++;
        }
        try {
            return (int) Long.parseLong(text.substring(0, end));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String left(String text, int count)
    {
        if (count <= 0) {
            return "";
        }
        return text.length() <= count ? text : text.substring(0, count);
    }

    /** The text from position start (0 based) to its end. */
    public static String mid(String text, int start)
    {
        if (start < 0) {
            start = 0;
        }
        return start >= text.length() ? "" : text.substring(start);
    }

    /** count characters of the text from position start (0 based). */
    public static String mid(String text, int start, int count)
    {
        return left(mid(text, start), count);
    }

    /** The text up to the first of the given characters. */
    public static String spanExcluding(String text, String characters)
    {
        for (int i = 0; i < text.length(); i++) {
            if (characters.indexOf(text.charAt(i)) >= 0) {
                return text.substring(0, i);
            }
        }
        return text;
    }

    /** Encodes a text for the configuration rows: each byte as two letters, 'A' plus each half. */
    public static String encode(String text)
    {
        StringBuilder result = new StringBuilder();
        byte[] bytes = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            result.append((char) ('A' + ((bytes[i] >> 4) & 0x0F)));
            result.append((char) ('A' + (bytes[i] & 0x0F)));
        }
        return result.toString();
    }

    /** The two parts of the device's configuration code: its maker and its model, encoded. */
    public static void buildConfigCode(StringHolder part1, StringHolder part2)
    {
        part1.value = encode(String.valueOf(Build.MANUFACTURER));
        part2.value = encode(String.valueOf(Build.MODEL));
    }

    public static String intToString(int value)
    {
        return String.valueOf(value);
    }

    /** The number rounded to the given decimals, '.' as decimal point, no padding to the width. */
    public static String DoubleToString(double value, int width, int decimals)
    {
        return java.math.BigDecimal.valueOf(value).setScale(decimals, java.math.RoundingMode.HALF_UP).toPlainString();
    }

    /** One byte a character (its low 8 bits). */
    public static byte[] stringToBytes(String text)
    {
        byte[] bytes = new byte[text.length()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) text.charAt(i);
        }
        return bytes;
    }

    /** One character a byte (0 to 255). */
    public static String bytesToString(byte[] bytes)
    {
        return bytesToString(bytes, bytes.length);
    }

    /** The first count bytes, one character a byte (0 to 255). */
    public static String bytesToString(byte[] bytes, int count)
    {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < count && i < bytes.length; i++) {
            text.append((char) (bytes[i] & 0xFF));
        }
        return text.toString();
    }

    /** Two hexadecimal digits a character. */
    public static String toHex(String text)
    {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            hex.append(String.format("%02X", text.charAt(i) & 0xFF));
        }
        return hex.toString();
    }

    /** Runs the action on the handler's thread: at once when already there, else posted; wait blocks until done. */
    public static void runOnUiThread(boolean wait, android.os.Handler handler, final UiAction action)
    {
        if (android.os.Looper.myLooper() == handler.getLooper()) {
            action.run();
            return;
        }
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    action.run();
                } finally {
                    done.countDown();
                }
            }
        });
        if (wait) {
            try {
                done.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public static String right(String text, int count)
    {
        return text.length() <= count ? text : text.substring(text.length() - Math.max(count, 0));
    }

    /** Field index (0 based) of the text cut at each sep, empty fields kept; "" when there is no such field. */
    public static String getField(String text, int index, String sep)
    {
        String[] fields = text.split(java.util.regex.Pattern.quote(sep), -1);
        return index >= 0 && index < fields.length ? fields[index] : "";
    }

    /** How many times part stands in the text, not overlapping. */
    public static int countOccurrences(String text, String part)
    {
        int count = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + part.length())) {
            count++;
        }
        return count;
    }

    /** The number with the given decimals, '.' as decimal point and no grouping. */
    public static String formatNumber(double value, int width, int decimals, boolean noGrouping)
    {
        return DoubleToString(value, width, decimals);
    }

    /** The text with '0's put before it up to length characters. */
    public static String padToLength(String text, int length)
    {
        return PadString(text, length, "0");
    }

    public static String toHexString(int value)
    {
        return Integer.toHexString(value);
    }

    /** Milliseconds of a clock that only goes forward. */
    public static long getTickCount()
    {
        return System.nanoTime() / 1000000L;
    }

    public static void sleep(int ms)
    {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // --- Form controls (ButtonElement, ControlField, CanvasGraphic): colours, fonts, numbers, image files ---

    /** A colour text: nine digits, three each for red, green and blue ("255128000"). */
    public static int parseColor(String text)
    {
        return android.graphics.Color.rgb(StringToInt(left(text, 3)), StringToInt(mid(text, 3, 3)), StringToInt(mid(text, 6, 3)));
    }

    /** A background colour text: a negative number is no colour (transparent), else as parseColor. */
    public static int parseBackgroundColor(String text)
    {
        return StringToInt(text) < 0 ? android.graphics.Color.TRANSPARENT : parseColor(text);
    }

    /** Font style 1 or 5 bold, 3 or 7 italic, 4 or 6 bold italic, others plain; "" names the default family. */
    public static android.graphics.Typeface getTypeface(String name, int style)
    {
        int flags = 0;
        if (style == 1 || style == 4 || style == 5 || style == 6) {
            flags |= android.graphics.Typeface.BOLD;
        }
        if (style == 3 || style == 4 || style == 6 || style == 7) {
            flags |= android.graphics.Typeface.ITALIC;
        }
        String family = name.toLowerCase(java.util.Locale.US);
        if (family.contains("courier") || family.contains("mono")) {
            return android.graphics.Typeface.create(android.graphics.Typeface.MONOSPACE, flags);
        }
        if (family.contains("times") || family.contains("serif") && !family.contains("sans")) {
            return android.graphics.Typeface.create(android.graphics.Typeface.SERIF, flags);
        }
        return android.graphics.Typeface.create(name, flags);
    }

    /** Sets a text view's font; its size is in design units (CMyFormDlg.toScreenTextSize). */
    public static void applyFont(CMyFormDlg form, android.widget.TextView view, String name, int size, int style)
    {
        view.setTypeface(getTypeface(name, style));
        view.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, form.toScreenTextSize(size));
    }

    /** True when the first length characters are a number: a sign, digits and at most one decimal point. */
    public static boolean isNumber(String text, int length)
    {
        return left(text, length).matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)");
    }

    /** The bitmap turned as the image file's EXIF orientation says. */
    public static android.graphics.Bitmap rotateFromExif(android.graphics.Bitmap bitmap, String fileName) throws java.io.IOException
    {
        int orientation = new android.media.ExifInterface(fileName).getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION,
                android.media.ExifInterface.ORIENTATION_NORMAL);
        int degrees = orientation == android.media.ExifInterface.ORIENTATION_ROTATE_90 ? 90
                : orientation == android.media.ExifInterface.ORIENTATION_ROTATE_180 ? 180
                : orientation == android.media.ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        if (degrees == 0) {
            return bitmap;
        }
        android.graphics.Matrix turn = new android.graphics.Matrix();
        turn.postRotate(degrees);
        return android.graphics.Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), turn, true);
    }

    /** Writes an uncompressed RGB TIFF file (one strip, 8 bits a sample). */
    public static void saveTiff(android.graphics.Bitmap bitmap, String fileName) throws java.io.IOException
    {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        java.nio.ByteBuffer out = java.nio.ByteBuffer.allocate(128 + width * height * 3).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        out.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8).putShort((short) 9);
        int[][] entries = { {256, 4, width}, {257, 4, height}, {258, 3, 122}, {259, 3, 1}, {262, 3, 2},
                {273, 4, 128}, {277, 3, 3}, {278, 4, height}, {279, 4, width * height * 3} };
        for (int[] entry : entries) {
            out.putShort((short) entry[0]).putShort((short) entry[1]).putInt(entry[0] == 258 ? 3 : 1);
            if (entry[1] == 3 && entry[0] != 258) {
                out.putShort((short) entry[2]).putShort((short) 0);
            } else {
                out.putInt(entry[2]);
            }
        }
        out.putInt(0).putShort((short) 8).putShort((short) 8).putShort((short) 8);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = bitmap.getPixel(x, y);
                out.put((byte) (color >> 16)).put((byte) (color >> 8)).put((byte) color);
            }
        }
        try (java.io.FileOutputStream file = new java.io.FileOutputStream(fileName)) {
            file.write(out.array());
        }
    }

    // ---- helpers of BitmapPrinter ----

    /** Leading decimal number of the text ('.' as decimal point); 0 when there is none. */
    public static double StringToDouble(String text)
    {
        if (text == null) {
            return 0;
        }
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^[+-]?(\\d+\\.?\\d*|\\.\\d+)").matcher(text.trim());
        return m.find() ? Double.parseDouble(m.group()) : 0;
    }

    public static float parseNumber(String text)
    {
        return (float) StringToDouble(text);
    }

    public static String LongToString(long value)
    {
        return String.valueOf(value);
    }

    public static String replicate(String text, int count)
    {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < count; i++) {
            result.append(text);
        }
        return result.toString();
    }

    /** The text left padded with padChar to length; longer text is kept. */
    public static String PadString(String text, int length, String padChar)
    {
        StringBuilder result = new StringBuilder();
        for (int i = text.length(); i < length; i++) {
            result.append(padChar);
        }
        return result.append(text).toString();
    }

    /** The number with leading zeros to width digits: (7, 3) gives "007". */
    public static String padNumber(int value, int width)
    {
        return PadString(String.valueOf(value), width, "0");
    }

    public static double round(double value, int decimals)
    {
        return java.math.BigDecimal.valueOf(value).setScale(decimals, java.math.RoundingMode.HALF_UP).doubleValue();
    }

    /** The text between the first open marker and the next close marker after it; "" when not found. */
    public static String between(String open, String text, String close, boolean ignoreCase)
    {
        String search = ignoreCase ? text.toUpperCase() : text;
        int start = search.indexOf(ignoreCase ? open.toUpperCase() : open);
        if (start < 0) {
            return "";
        }
        start += open.length();
        int end = search.indexOf(ignoreCase ? close.toUpperCase() : close, start);
        return end < 0 ? "" : text.substring(start, end);
    }

    /** The index-th (0 based) part of the text split at separator; "" when there is none. */
    public static String getToken(String text, int index, char separator)
    {
        String[] parts = text.split(java.util.regex.Pattern.quote(String.valueOf(separator)), -1);
        return index >= 0 && index < parts.length ? parts[index] : "";
    }

    /** True when the first count characters are all digits. */
    public static boolean isDigits(String text, int count)
    {
        for (int i = 0; i < count; i++) {
            if (i >= text.length() || !Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static int countChar(String text, char c)
    {
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == c) {
                count++;
            }
        }
        return count;
    }

    /** The text before the last separator; the whole text when there is none. */
    public static String beforeLast(String text, String separator)
    {
        int i = text.lastIndexOf(separator);
        return i < 0 ? text : text.substring(0, i);
    }

    public static byte charToByte(char c)
    {
        return (byte) c;
    }

    public static int unsignedByte(byte b)
    {
        return b & 0xFF;
    }

    /** Position of the first patternLength bytes of pattern in the first length bytes of buffer, searched from index from on; -1 when absent. */
    public static int indexOf(byte[] buffer, int from, int length, byte[] pattern, int patternLength)
    {
        for (int i = from; i + patternLength <= length; i++) {
            int j = 0;
            while (j < patternLength && buffer[i + j] == pattern[j]) {
                j++;
            }
            if (j == patternLength) {
                return i;
            }
        }
        return -1;
    }

    public static long getFileSize(String fileName)
    {
        return new File(fileName).length();
    }

    /** The current date as "YYYYMMDD" and time as "HHMMSS"; either holder may be null. */
    public static void getDateTime(StringHolder date, StringHolder time)
    {
        java.util.Date now = new java.util.Date();
        if (date != null) {
            date.value = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).format(now);
        }
        if (time != null) {
            time.value = new java.text.SimpleDateFormat("HHmmss", java.util.Locale.US).format(now);
        }
    }

    /** A date whose digits are year, month, day (e.g. "20240131" or "2024-01-31") in a YYYY/MM/DD pattern. */
    public static String formatDate(String raw, String pattern)
    {
        String digits = raw.replaceAll("\\D", "") + "00000000";
        return pattern.replace("YYYY", digits.substring(0, 4)).replace("MM", digits.substring(4, 6)).replace("DD", digits.substring(6, 8));
    }

    /** A time whose digits are hours, minutes, seconds (e.g. "133005" or "13:30:05") in an HH/MM/SS pattern. */
    public static String formatTime(String raw, String pattern)
    {
        String digits = raw.replaceAll("\\D", "") + "000000";
        return pattern.replace("HH", digits.substring(0, 2)).replace("MM", digits.substring(2, 4)).replace("SS", digits.substring(4, 6));
    }

    /** Pushes a value on a stack kept in the holder's text. */
    public static void pushValue(StringHolder stack, String value)
    {
        stack.value = stack.value.equals("") ? value : stack.value + ";" + value;
    }

    /** Pops the last pushed value into out; out is left as it is when the stack is empty. */
    public static void popValue(StringHolder stack, StringHolder out)
    {
        if (stack.value.equals("")) {
            return;
        }
        int i = stack.value.lastIndexOf(';');
        out.value = stack.value.substring(i + 1);
        stack.value = i < 0 ? "" : stack.value.substring(0, i);
    }

    /** Moves the record cursor to its next row; done is set past the last one. */
    public static void moveNext(Element element)
    {
        element.currentRow++;
        if (element.data == null || element.currentRow >= element.recordCount) {
            element.done = true;
        }
    }

    /** The value of a column (0 based) of the cursor's current row; "" when there is none. */
    public static String getFieldValue(Element element, int column)
    {
        if (element == null || element.data == null || element.currentRow < 0 || element.currentRow >= element.recordCount) {
            return "";
        }
        android.database.Cursor rows = ((QueryCursor) element.data).rows;
        if (column < 0 || column >= rows.getColumnCount() || !rows.moveToPosition(element.currentRow)) {
            return "";
        }
        String value = rows.getType(column) == android.database.Cursor.FIELD_TYPE_FLOAT
                ? java.math.BigDecimal.valueOf(rows.getDouble(column)).toPlainString() : rows.getString(column);
        return value == null ? "" : value;
    }

    /** The device path of serial port number n. */
    public static String getSerialPortName(int n)
    {
        return "/dev/ttyS" + n;
    }

    /** Connects to the device's serial port profile: mode 1 insecure, otherwise secure. On failure null, with the reason in error. */
    public static android.bluetooth.BluetoothSocket connectBluetooth(android.bluetooth.BluetoothAdapter adapter,
            android.bluetooth.BluetoothDevice device, int mode, StringHolder error)
    {
        android.bluetooth.BluetoothSocket socket = null;
        try {
            adapter.cancelDiscovery();
            socket = mode == 1 ? device.createInsecureRfcommSocketToServiceRecord(CDadosCarregados.SPP_UUID)
                    : device.createRfcommSocketToServiceRecord(CDadosCarregados.SPP_UUID);
            socket.connect();
            return socket;
        } catch (Exception e) {
            error.value = exceptionToString(e);
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (Exception ignored) {
            }
            return null;
        }
    }

    /** Scale (pixels a millimetre) of a resolution in dots an inch. */
    public static double dpiToScale(double dpi)
    {
        return dpi / 25.4;
    }

    public static double ScaleToDpi(double scale)
    {
        return scale * 25.4;
    }

    /** Pixel height of a font of the given points at dpi (negative, as a character height). */
    public static int PointsToHeight(int points, int dpi)
    {
        return -Math.round(points * dpi / 72.0f);
    }

    /** True when the pixel prints black: not transparent and dark. */
    public static boolean IsDarkPixel(int argb)
    {
        int luminance = (299 * ((argb >> 16) & 0xFF) + 587 * ((argb >> 8) & 0xFF) + 114 * (argb & 0xFF)) / 1000;
        return ((argb >>> 24) >= 128) && luminance < 128;
    }

    /**
     * Writes the bitmap as fileType 1 BMP, 2 JPEG, 3 GIF, 4 PCX, 5 PNG.
     * monochrome writes BMP and PCX with 1 bit a pixel; invert swaps black and white, but a 1-bit BMP is written
     * upside down instead (its rows top first, the order in which the raster printers take them).
     */
    public static void saveBitmap(android.graphics.Bitmap bitmap, int fileType, boolean monochrome, String path, boolean invert) throws Exception
    {
        java.io.OutputStream out = new java.io.BufferedOutputStream(new java.io.FileOutputStream(path));
        try {
            if (fileType == 2 || fileType == 5) {
                if (!bitmap.compress(fileType == 2 ? android.graphics.Bitmap.CompressFormat.JPEG : android.graphics.Bitmap.CompressFormat.PNG, 100, out)) {
                    throw new java.io.IOException("Image compression failed!");
                }
                return;
            }
            if (fileType == 3) {
                writeGif(bitmap, monochrome, invert, out);
                return;
            }
            if (fileType != 1 && fileType != 4) {
                throw new java.io.IOException("Unsupported file format " + String.valueOf(fileType) + " on Android!");
            }
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            if (fileType == 1) {
                int rowBytes = monochrome ? ((w + 31) / 32) * 4 : ((w * 3 + 3) / 4) * 4;
                int offset = monochrome ? 62 : 54;
                java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(offset).order(java.nio.ByteOrder.LITTLE_ENDIAN);
                header.put((byte) 'B').put((byte) 'M').putInt(offset + rowBytes * h).putInt(0).putInt(offset);
                header.putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) (monochrome ? 1 : 24));
                header.putInt(0).putInt(rowBytes * h).putInt(2835).putInt(2835).putInt(monochrome ? 2 : 0).putInt(0);
                if (monochrome) {
                    header.putInt(0).putInt(0xFFFFFF);
                }
                out.write(header.array());
                byte[] row = new byte[rowBytes];
                for (int y = monochrome && invert ? 0 : h - 1; y >= 0 && y < h; y += monochrome && invert ? 1 : -1) {
                    java.util.Arrays.fill(row, (byte) 0);
                    for (int x = 0; x < w; x++) {
                        int p = pixels[y * w + x];
                        if (monochrome) {
                            if (!IsDarkPixel(p)) {
                                row[x >> 3] |= (byte) (0x80 >> (x & 7));
                            }
                        } else {
                            if (invert) {
                                p = ~p;
                            }
                            row[x * 3] = (byte) p;
                            row[x * 3 + 1] = (byte) (p >> 8);
                            row[x * 3 + 2] = (byte) (p >> 16);
                        }
                    }
                    out.write(row);
                }
                return;
            }
            // PCX, run-length encoded: 1 plane of 1 bit (monochrome) or 3 planes of 8 bits
            int planes = monochrome ? 1 : 3;
            int bytesPerLine = monochrome ? ((w + 15) / 16) * 2 : ((w + 1) / 2) * 2;
            java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(128).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            header.put((byte) 10).put((byte) 5).put((byte) 1).put((byte) (monochrome ? 1 : 8));
            header.putShort((short) 0).putShort((short) 0).putShort((short) (w - 1)).putShort((short) (h - 1));
            header.putShort((short) 200).putShort((short) 200);
            header.put(new byte[] {0, 0, 0, (byte) 255, (byte) 255, (byte) 255});
            header.position(65);
            header.put((byte) planes).putShort((short) bytesPerLine).putShort((short) 1);
            out.write(header.array());
            byte[] line = new byte[bytesPerLine];
            for (int y = 0; y < h; y++) {
                for (int plane = 0; plane < planes; plane++) {
                    java.util.Arrays.fill(line, monochrome ? (byte) 0xFF : (byte) 0);
                    for (int x = 0; x < w; x++) {
                        int p = pixels[y * w + x];
                        if (monochrome) {
                            if (IsDarkPixel(p) != invert) {
                                line[x >> 3] &= (byte) ~(0x80 >> (x & 7));
                            }
                        } else {
                            line[x] = (byte) ((invert ? ~p : p) >> (16 - 8 * plane));
                        }
                    }
                    for (int i = 0; i < bytesPerLine; ) {
                        int run = 1;
                        while (i + run < bytesPerLine && run < 63 && line[i + run] == line[i]) {
                            run++;
                        }
                        if (run > 1 || (line[i] & 0xC0) == 0xC0) {
                            out.write(0xC0 | run);
                        }
                        out.write(line[i]);
                        i += run;
                    }
                }
            }
        } finally {
            out.close();
        }
    }

    /** The name of an internal symbology id; "" for an id without one. */
    public static String symbologyName(int id)
    {
        int[] ids = {1, 2, 3, 4, 13, 15, 16, 19, 21, 23, 25, 26, 34, 68, 108};
        String[] names = {"EAN-13", "EAN-8", "UPC-A", "UPC-E", "CODE39", "Interleaved 2of5", "Discrete 2of5",
                "CODABAR", "MSI", "CODE128", "CODE93", "CODE11", "GS1-128", "Chinese 2of5", "UPC-E1"};
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return names[i];
            }
        }
        return "";
    }

    /** Writes the bitmap as a GIF: 2 colours when monochrome, else 3-3-2 RGB; LZW codes of fixed width (a clear code keeps the table small). */
    static void writeGif(android.graphics.Bitmap bitmap, boolean monochrome, boolean invert, java.io.OutputStream out) throws java.io.IOException
    {
        int w = bitmap.getWidth(), h = bitmap.getHeight(), bits = monochrome ? 2 : 8, clear = 1 << bits;
        java.io.ByteArrayOutputStream gif = new java.io.ByteArrayOutputStream();
        gif.write("GIF89a".getBytes("US-ASCII"));
        gif.write(new byte[] {(byte) w, (byte) (w >> 8), (byte) h, (byte) (h >> 8), (byte) (0xF0 | (bits - 1)), 0, 0});
        for (int i = 0; i < clear; i++) {
            int c = monochrome ? (i == 0 ? 0xFFFFFF : 0) : ((i >> 5) * 255 / 7) << 16 | ((i >> 2 & 7) * 255 / 7) << 8 | (i & 3) * 255 / 3;
            gif.write(new byte[] {(byte) (c >> 16), (byte) (c >> 8), (byte) c});
        }
        gif.write(new byte[] {0x2C, 0, 0, 0, 0, (byte) w, (byte) (w >> 8), (byte) h, (byte) (h >> 8), 0, (byte) bits});
        java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
        long acc = 0;
        int accBits = 0, count = 0;
        for (int i = -1; i <= w * h; i++) {
            int code;
            if (i == w * h) code = clear + 1;
            else if (i < 0 || count == clear - 2) { code = clear; count = 0; if (i >= 0) i--; }
            else {
                int p = bitmap.getPixel(i % w, i / w);
                if (invert) p = ~p;
                code = monochrome ? (IsDarkPixel(p) ? 1 : 0) : (p >> 16 & 0xE0) | (p >> 11 & 0x1C) | (p >> 6 & 3);
                count++;
            }
            acc |= (long) code << accBits;
            for (accBits += bits + 1; accBits >= 8; accBits -= 8, acc >>= 8) data.write((int) acc);
        }
        if (accBits > 0) data.write((int) acc);
        byte[] codeBytes = data.toByteArray();
        for (int i = 0; i < codeBytes.length; i += 255) {
            gif.write(Math.min(255, codeBytes.length - i));
            gif.write(codeBytes, i, Math.min(255, codeBytes.length - i));
        }
        gif.write(new byte[] {0, 0x3B});
        out.write(gif.toByteArray());
    }
}
