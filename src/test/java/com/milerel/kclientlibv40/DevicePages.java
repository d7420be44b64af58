package com.milerel.kclientlibv40;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/* Test helper: a printer on 127.0.0.1 that keeps the bytes it is sent, and decoders of the page images of the printer
   languages (page[y][x] true = a black dot). */
final class DevicePages
{
    static final class Listener
    {
        final ServerSocket server;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final Thread reader;

        Listener() throws IOException
        {
            server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
            reader = new Thread(() -> {
                try {
                    while (true) {
                        try (Socket s = server.accept()) {
                            s.getInputStream().transferTo(bytes);
                        }
                    }
                } catch (IOException closed) {
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        byte[] take() throws Exception
        {
            server.close();
            reader.join(5000);
            return bytes.toByteArray();
        }
    }

    static int u(byte[] b, int i)
    {
        return b[i] & 0xFF;
    }

    static int find(byte[] b, String s, int from)
    {
        outer:
        for (int i = from; i + s.length() <= b.length; i++) {
            for (int k = 0; k < s.length(); k++) {
                if (b[i + k] != (byte) s.charAt(k)) continue outer;
            }
            return i;
        }
        throw new AssertionError("not sent: " + s);
    }

    /** The decimal number at i, up to the first other char. */
    static int num(byte[] b, int i)
    {
        int n = 0;
        while (b[i] >= '0' && b[i] <= '9') n = n * 10 + b[i++] - '0';
        return n;
    }

    static void row(boolean[][] page, int y, byte[] bits, int off, boolean oneIsBlack)
    {
        for (int x = 0; x < page[y].length; x++) page[y][x] = ((bits[off + x / 8] >> (7 - x % 8) & 1) == 1) == oneIsBlack;
    }

    /** A 1-bit PCX file at p; 0 is black, as in its palette. */
    static boolean[][] pcx(byte[] b, int p)
    {
        int w = u(b, p + 8) + 256 * u(b, p + 9) + 1, h = u(b, p + 10) + 256 * u(b, p + 11) + 1, bpl = u(b, p + 66) + 256 * u(b, p + 67);
        boolean[][] page = new boolean[h][w];
        byte[] line = new byte[bpl];
        for (int y = 0, i = p + 128; y < h; y++) {
            for (int x = 0; x < bpl; ) {
                int c = u(b, i++), n = 1;
                if ((c & 0xC0) == 0xC0) { n = c & 0x3F; c = u(b, i++); }
                while (n-- > 0) line[x++] = (byte) c;
            }
            row(page, y, line, 0, false);
        }
        return page;
    }

    /** ZPL ^GFB binary graphic field. */
    static boolean[][] zpl(byte[] b)
    {
        int i = find(b, "^GFB,", 0) + 5, total = num(b, i);
        i = find(b, ",", find(b, ",", i) + 1) + 1;
        int rowBytes = num(b, i);
        i = find(b, ",", i) + 1;
        boolean[][] page = new boolean[total / rowBytes][rowBytes * 8];
        for (int y = 0; y < page.length; y++) row(page, y, b, i + y * rowBytes, true);
        return page;
    }

    /** PCL raster: ESC*r<h>T ESC*r<w>S, rows ESC*b1m<n>W in mode 1 (count+1, byte) pairs or ESC*b<n>Y blank rows. */
    static boolean[][] pcl(byte[] b)
    {
        int h = num(b, find(b, "\033*r", find(b, "\033*t150R", 0)) + 3);
        int w = num(b, find(b, "\033*r", find(b, "T", find(b, "\033*t150R", 0))) + 3);
        boolean[][] page = new boolean[h][w];
        int i = find(b, "\033*r1U", 0) + 5;
        for (int y = 0; y < h; ) {
            i = find(b, "\033*b", i) + 3;
            if (b[i] != '1' || b[i + 1] != 'm') { y += num(b, i); i++; continue; }
            int n = num(b, i += 2);
            i = find(b, "W", i) + 1;
            byte[] line = new byte[w + 8];
            for (int k = 0, x = 0; k < n; k += 2) for (int r = 0; r <= u(b, i + k); r++) line[x++] = b[i + k + 1];
            row(page, y++, line, 0, true);
            i += n;
        }
        return page;
    }

    /** ESC/POS bit image: bands ESC $ nL nH, ESC * 33 nL nH, 3 bytes a column (top dot = high bit), each printed where
        the paper stands, then ESC J n feeds n dots. */
    static boolean[][] escBands(byte[] b)
    {
        java.util.List<boolean[]> rows = new java.util.ArrayList<>();
        int y = 0;
        for (int i = find(b, "\033$", 0); b[i] == 27 && b[i + 1] == '$'; ) {
            int w = u(b, i + 7) + 256 * u(b, i + 8);
            while (rows.size() < y + 24) rows.add(new boolean[w]);
            for (int x = 0; x < w; x++) for (int dot = 0; dot < 24; dot++) rows.get(y + dot)[x] |= (u(b, i + 9 + 3 * x + dot / 8) >> (7 - dot % 8) & 1) == 1;
            i += 9 + 3 * w;
            y += u(b, i + 2);
            i += 3;
        }
        return rows.toArray(new boolean[0][]);
    }

    /** ESC/POS raster GS v 0 m xL xH yL yH and its rows, in bands. */
    static boolean[][] gsv0(byte[] b)
    {
        java.util.List<boolean[]> rows = new java.util.ArrayList<>();
        for (int i = find(b, "\035v0", 0); b[i] == 29 && b[i + 1] == 'v'; ) {
            int w = u(b, i + 4) + 256 * u(b, i + 5), h = u(b, i + 6) + 256 * u(b, i + 7);
            boolean[][] band = new boolean[h][w * 8];
            for (int y = 0; y < h; y++) row(band, y, b, i + 8 + y * w, true);
            rows.addAll(java.util.Arrays.asList(band));
            i += 8 + w * h;
        }
        return rows.toArray(new boolean[0][]);
    }

    /** ESC X 3 nW nH bands of run-length rows (192+n: n copies of a byte, 128+n: n bytes), ended by ESC X 2 nH. */
    static boolean[][] escX(byte[] b)
    {
        java.util.List<boolean[]> rows = new java.util.ArrayList<>();
        for (int i = find(b, "\033X3", 0); b[i] == 27 && b[i + 1] == 'X' && b[i + 2] == '3'; i += 4) {
            int w = u(b, i + 3), h = u(b, i + 4);
            i += 5;
            for (int y = 0; y < h; y++) {
                byte[] line = new byte[w];
                for (int x = 0; x < w; ) {
                    int c = u(b, i++);
                    if (c >= 192) { for (int r = 0; r < c - 192; r++) line[x++] = b[i]; i++; }
                    else for (int r = 0; r < c - 128; r++) line[x++] = b[i++];
                }
                boolean[][] one = new boolean[1][w * 8];
                row(one, 0, line, 0, true);
                rows.add(one[0]);
            }
        }
        return rows.toArray(new boolean[0][]);
    }

    /** PackBits: n < 128 then n+1 bytes; n >= 128 then 257-n copies of one byte; into out from o, up to len bytes. */
    static int unpack(byte[] b, int i, byte[] out, int len)
    {
        for (int x = 0; x < len; ) {
            int c = u(b, i++);
            if (c < 128) for (int r = 0; r <= c; r++) out[x++] = b[i++];
            else { for (int r = 0; r < 257 - c; r++) out[x++] = b[i]; i++; }
        }
        return i;
    }

    /** Raster rows 'g' 0 n and n bytes of PackBits, after the compression mode M 2, up to the print command. */
    static boolean[][] rasterG(byte[] b, int widthBytes)
    {
        java.util.List<boolean[]> rows = new java.util.ArrayList<>();
        for (int i = find(b, "M\002", 0) + 2; b[i] == 'g'; i += 3 + u(b, i + 2)) {
            byte[] line = new byte[widthBytes];
            unpack(b, i + 3, line, widthBytes);
            boolean[][] one = new boolean[1][widthBytes * 8];
            row(one, 0, line, 0, true);
            rows.add(one[0]);
        }
        return rows.toArray(new boolean[0][]);
    }

    /** ESC v n w blocks: n rows of w bytes, PackBits across the rows of the block. */
    static boolean[][] escV(byte[] b)
    {
        java.util.List<boolean[]> rows = new java.util.ArrayList<>();
        for (int i = find(b, "\033v", 0); i < b.length && b[i] == 27 && b[i + 1] == 'v'; ) {
            int h = u(b, i + 2), w = u(b, i + 3);
            byte[] block = new byte[h * w];
            i = unpack(b, i + 4, block, h * w);
            boolean[][] band = new boolean[h][w * 8];
            for (int y = 0; y < h; y++) row(band, y, block, y * w, true);
            rows.addAll(java.util.Arrays.asList(band));
        }
        return rows.toArray(new boolean[0][]);
    }
}
