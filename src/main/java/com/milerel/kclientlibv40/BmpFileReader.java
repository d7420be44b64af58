package com.milerel.kclientlibv40;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;

/*
  BmpFileReader.java

  Reads a layout or bitmap file byte by byte, one char (0 to 255) a byte. encoded and key tell that the file is
  encoded and with which key; this build reads every file as it is.
*/
public class BmpFileReader
{
    public boolean encoded;
    public String key = "";
    private final int bufferSize;
    private InputStream input;

    public BmpFileReader(int bufferSize)
    {
        this.bufferSize = bufferSize;
    }

    public boolean open(String path)
    {
        close();
        try {
            input = new BufferedInputStream(new FileInputStream(path), Math.max(bufferSize, 1));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Closes the file; closing again does nothing. */
    public void close()
    {
        if (input != null) {
            try {
                input.close();
            } catch (Exception ignored) {
            }
            input = null;
        }
    }

    /** Reads the next n bytes into out, one char a byte; returns how many were read. */
    public int read(int n, StringHolder out)
    {
        StringBuilder text = new StringBuilder();
        int b;
        while (text.length() < n && (b = next()) >= 0) {
            text.append((char) b);
        }
        out.value = text.toString();
        return text.length();
    }

    /** The next byte; false at the end of the file, with out left as it is. */
    public boolean readByte(ByteCell out)
    {
        int b = next();
        if (b < 0) {
            return false;
        }
        out.value = (byte) b;
        return true;
    }

    /** The next byte as a char; false at the end of the file. */
    public boolean readChar(CharHolder out)
    {
        int b = next();
        if (b < 0) {
            return false;
        }
        out.value = (char) b;
        return true;
    }

    private int next()
    {
        try {
            return input == null ? -1 : input.read();
        } catch (Exception e) {
            return -1;
        }
    }
}
