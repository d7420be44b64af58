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
        if (!query.execute("Select TERVAL From MFTER Where TERPAR='" + param.replace("'", "''") + "'")) {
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

    /** Opens and connects a serial port profile socket to the device (mode 1: insecure); null with the error in error. */
    public static android.bluetooth.BluetoothSocket connectBluetoothDevice(android.bluetooth.BluetoothAdapter adapter,
            android.bluetooth.BluetoothDevice device, int mode, StringHolder error)
    {
        try {
            android.bluetooth.BluetoothSocket socket = mode == 1
                    ? device.createInsecureRfcommSocketToServiceRecord(CDadosCarregados.SPP_UUID)
                    : device.createRfcommSocketToServiceRecord(CDadosCarregados.SPP_UUID);
            socket.connect();
            return socket;
        } catch (Exception e) {
            error.value = exceptionToString(e);
            return null;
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

    /** True when the first count characters of the text are all digits. */
    public static boolean isNumeric(String text, int count)
    {
        if (text.length() < count) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static void sleep(int ms)
    {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
