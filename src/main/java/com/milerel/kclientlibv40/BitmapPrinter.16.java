package com.milerel.kclientlibv40;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.pdf.PdfDocument;

import com.StarMicronics.jasura.JAPrinter;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class BitmapPrinter {
    // NEW FIELDS (P16)
    boolean printOnly;
    String stopMessage;
    String imageBuffer;
    boolean isChunkedMode;
    String statusText;

    boolean printBmpRaster(String source) {
        BmpFileReader BMPFile = new BmpFileReader(1000);
        if (!BMPFile.open(source)) {
            logError(849, "Error opening temporary image file for printing!");
            return false;
        }
        ByteCell sbSource = new ByteCell((byte) 0);
        StringHolder byteString = new StringHolder("");
        StringHolder BMPoffset = new StringHolder("");
        StringHolder BMPheaderSize = new StringHolder("");
        StringHolder BMPimageWidth = new StringHolder("");
        StringHolder BMPimageHeight = new StringHolder("");
        // check that file is in supported format
        if (BMPFile.read(2, byteString) != 2) {
            logError(850, "Invalid BMP file format!");
            BMPFile.close();
            return false;
        }
        if (!byteString.value.equals("BM")) {
            logError(851, "Invalid BMP file format!");
            BMPFile.close();
            return false;
        }
        if (BMPFile.read(8, byteString) != 8) {
            logError(852, "Invalid BMP file format!");
            BMPFile.close();
            return false;
        }
        if (BMPFile.read(4, BMPoffset) != 4) {
            logError(853, "Invalid BMP file format!");
            BMPFile.close();
            return false;
        }
        if (BMPFile.read(4, BMPheaderSize) != 4) {
            logError(854, "Invalid BMP file format!");
            BMPFile.close();
            return false;
        }
        if (BMPFile.read(4, BMPimageWidth) != 4) {
            logError(858, "Invalid BMP file format!");
            BMPFile.close();
            return false;
        }
        if (BMPFile.read(4, BMPimageHeight) != 4) {
            logError(856, "Invalid BMP file format!");
            BMPFile.close();
            return false;
        }
        // read planes
        if (BMPFile.read(2, byteString) != 2) {
            logError(857, "Invalid BMP file format!");
            BMPFile.close();
            return false;
        }
        // read bit depth and abort if not 1
        if (BMPFile.read(2, byteString) != 2 || !byteString.value.equals(String.valueOf('\u0001') + String.valueOf('\0'))) {
            logError(858, "Invalid BMP file format!");
            BMPFile.close();
            return false;
        }
        // skip the rest of the header
        int BMPheaderSize_ = (int)readLittleEndian(BMPheaderSize.value, 4);
        if (BMPFile.read(BMPheaderSize_ - 16, byteString) != BMPheaderSize_ - 16) {
            logError(859, "Invalid BMP file format!");
            BMPFile.close();
            return false;
        }
        // first palette byte: if it is 0, the bits have to be inverted
        if (BMPFile.read(1, byteString) != 1) {
            logError(860, "Invalid BMP file format!");
            BMPFile.close();
            return false;
        }
        boolean blackIsZero = byteString.value.charAt(0) == (char)0;
        // skip to the data
        int skipBytes = (int)readLittleEndian(BMPoffset.value, 4) - 14 - BMPheaderSize_ - 1;
        if (BMPFile.read(skipBytes, byteString) != skipBytes) {
            logError(861, "Invalid BMP file format!");
            BMPFile.close();
            return false;
        }
        int BMPimageWidth_ = (int)readLittleEndian(BMPimageWidth.value, 4);
        int BMPimageHeight_ = (int)readLittleEndian(BMPimageHeight.value, 4);
        double BMPRowBytes = Math.ceil(BMPimageWidth_ / 8.0);
        // rows in the file are padded to 4 bytes
        int BMPWidthBytes = (int)Math.ceil(BMPRowBytes / 4.0) * 4;
        // masks clearing the unused bits of the last byte in a row
        byte[] masks = new byte[] {(byte)0xFF, (byte)0xFE, (byte)0xFC, (byte)0xF8, (byte)0xF0, (byte)0xE0, (byte)0xC0, (byte)0x80, 0x00};
        // prep bitmap export
        String esc = String.valueOf((char)27);
        int blockSize = CDadosCarregados.printerBlockSize;
        int printerModel = CDadosCarregados.printerType;
        double BMPpageSizeBytes = BMPimageHeight_ * BMPRowBytes;
        if (printerModel == -29) {
            int nBandSize = 248;
            if (BMPimageHeight_ > 248) {
                int nBands = BMPimageHeight_ / 248;
                int nLastBand = BMPimageHeight_ % 248;
            }
            else {
                nBandSize = BMPimageHeight_;
            }
            int nRowsDone = 0;
            byte prevC = 0;
            // export
            while (nRowsDone < BMPimageHeight_) {
                int nBandHeight = Math.min(nBandSize, BMPimageHeight_ - nRowsDone);
                int nWidth = (int)BMPRowBytes;
                char cBandHeight = (char)nBandHeight;
                appendText(esc + "X3" + String.valueOf((char)nWidth) + String.valueOf(cBandHeight));
                // text to be added to buffer
                String str = "";
                // repeats of the last byte, -1 while nothing is pending
                int nByteRepeats = -1;
                int nColumn = 0;
                int nBandRows = 0;
                int nRowByte = 0;
                while (BMPFile.readByte(sbSource)) {
                    if (nColumn < BMPRowBytes - 1.0) {
                        if (blackIsZero) sbSource.value = (byte) ~CUtil.unsignedByte(sbSource.value);
                    }
                    else if (nColumn == BMPRowBytes - 1.0) {
                        if (blackIsZero) sbSource.value = (byte) ~CUtil.unsignedByte(sbSource.value);
                        sbSource.value = (byte)(CUtil.unsignedByte(sbSource.value) & CUtil.unsignedByte(masks[nWidth * 8 - BMPimageWidth_]));
                    }
                    // write it to buffer - with compression
                    if (nByteRepeats == -1) {
                        str = String.valueOf((char)sbSource.value);
                        prevC = sbSource.value;
                        nByteRepeats = 0;
                    }
                    else {
                        // check if the current char equals the previous char
                        if (prevC == sbSource.value) {
                            // increase repeats counter and concat current char to buffer string
                            nByteRepeats++;
                            str += String.valueOf((char)sbSource.value);
                        }
                        else {
                            // add buffer string to output if repeats counter >= 2
                            if (nByteRepeats >= 2) {
                                // add buffer string without the repeating part, if not empty
                                if (str.length() > nByteRepeats + 1) appendText(String.valueOf((char)((str.length() + 128) - (nByteRepeats + 1))) + CUtil.left(str, str.length() - (nByteRepeats + 1)));
                                // add the repeating part to output
                                appendText(String.valueOf((char)((nByteRepeats + 192) + 1)) + CUtil.right(str, 1));
                                str = String.valueOf((char)sbSource.value);
                                prevC = sbSource.value;
                            }
                            else {
                                str += String.valueOf((char)sbSource.value);
                                prevC = sbSource.value;
                            }
                            nByteRepeats = 0;
                        }
                        if (str.length() >= 62 && nByteRepeats < 2 || nByteRepeats + 1 >= 62) {
                            if (nByteRepeats >= 2) {
                                // add buffer string without the repeating part, if not empty
                                if (str.length() > nByteRepeats + 1) appendText(String.valueOf((char)((str.length() + 128) - (nByteRepeats + 1))) + CUtil.left(str, str.length() - (nByteRepeats + 1)));
                                // add the repeating part to output
                                appendText(String.valueOf((char)((nByteRepeats + 192) + 1)) + CUtil.right(str, 1));
                            }
                            else appendText(String.valueOf((char)(str.length() + 128)) + CUtil.left(str, str.length()));
                            str = "";
                            nByteRepeats = -1;
                        }
                    }
                    // move to next byte
                    nRowByte++;
                    nColumn++;
                    if (nRowByte >= BMPWidthBytes) {
                        // flush the stored bytes at the end of the row
                        if (str.length() > 0) {
                            if (nByteRepeats >= 2) {
                                // add buffer string without the repeating part, if not empty
                                if (str.length() > nByteRepeats + 1) appendText(String.valueOf((char)((str.length() + 128) - (nByteRepeats + 1))) + CUtil.left(str, str.length() - (nByteRepeats + 1)));
                                // add the repeating part to output
                                appendText(String.valueOf((char)((nByteRepeats + 192) + 1)) + CUtil.right(str, 1));
                            }
                            else appendText(String.valueOf((char)(str.length() + 128)) + CUtil.left(str, str.length()));
                            str = "";
                            nByteRepeats = -1;
                        }
                        nRowsDone++;
                        nBandRows++;
                        nColumn = 0;
                        nRowByte = 0;
                    }
                    // break loop when the block has been printed
                    if (nBandRows >= nBandSize) break;
                }
                // add EOL
                appendText(esc + "X2" + String.valueOf(cBandHeight));
            }
        }
        else {
            int BandHeight;
            boolean banded;
            if (blockSize > 0) {
                blockSize -= 100;
                BandHeight = (blockSize <= 0 ? 1028 : blockSize) / BMPWidthBytes;
                banded = BMPimageHeight_ > BandHeight;
            }
            else {
                banded = false;
                BandHeight = 0;
            }
            int nBands;
            if (banded) {
                nBands = BMPimageHeight_ / BandHeight;
                if (BMPimageHeight_ % BandHeight > 0) nBands++;
            }
            else {
                BandHeight = BMPimageHeight_;
                nBands = 1;
            }
            int nHeaderBytes = nBands * 8;
            ensureCapacity((int)(BMPpageSizeBytes + nHeaderBytes));
            // bands are placed backwards from the end, since BMP rows run bottom-up
            int dataFromIdx;
            int dataEndIdx = dataFromIdx = bufferLength + (int)BMPpageSizeBytes + nHeaderBytes;
            int nRowsDone = 0;
            // dump data
            while (nRowsDone < BMPimageHeight_) {
                int nBandHeight = Math.min(BandHeight, BMPimageHeight_ - nRowsDone);
                int nLengthBytes = (int)(nBandHeight * BMPRowBytes);
                dataFromIdx -= nLengthBytes + 8;
                bufferLength = dataFromIdx;
                int nWidth = (int)BMPRowBytes;
                appendText(String.valueOf((char)0x1D) + "v0" + String.valueOf((char)0) + String.valueOf((char)(nWidth % 256)) + String.valueOf((char)(nWidth / 256)) + String.valueOf((char)(nBandHeight % 256)) + String.valueOf((char)(nBandHeight / 256)));
                // start at the last row of the band
                int dataInIdx = bufferLength = bufferLength + nLengthBytes - nWidth;
                int nColumn = 0;
                int nBandRows = 0;
                int nRowByte = 0;
                while (BMPFile.readByte(sbSource)) {
                    // write it to buffer
                    if (nColumn < BMPRowBytes - 1.0) {
                        if (blackIsZero) sbSource.value = (byte) ~CUtil.unsignedByte(sbSource.value);
                    }
                    else if (nColumn == BMPRowBytes - 1.0) {
                        if (blackIsZero) sbSource.value = (byte) ~CUtil.unsignedByte(sbSource.value);
                        sbSource.value = (byte)(CUtil.unsignedByte(sbSource.value) & CUtil.unsignedByte(masks[nWidth * 8 - BMPimageWidth_]));
                    }
                    appendByte(sbSource.value);
                    // move to next byte
                    nRowByte++;
                    nColumn++;
                    if (nRowByte >= BMPWidthBytes) {
                        dataInIdx = bufferLength = (int)(dataInIdx - BMPRowBytes);
                        nRowsDone++;
                        nBandRows++;
                        nColumn = 0;
                        nRowByte = 0;
                    }
                    // break loop when the block has been printed
                    if (nBandRows >= BandHeight) break;
                }
            }
            bufferLength = dataEndIdx;
        }
        appendText("\r");
        // clean up and finish
        BMPFile.close();
        return true;
    }

    boolean printViaJaPrinter(String srcFile) {
        JAPrinter jaPrnt = null;
        (new File(CUtil.formatDirPath(basePath, false) + "KPrinter_Temp")).mkdirs();
        baseName = CUtil.resolvePath(CUtil.formatDirPath(basePath, false) + "KPrinter_Temp\\KPrinter_ASURA.BMP");
        int thisPage = 1;
        pageCount = thisPage;
        if (!renderDocument(srcFile, false, true, false, 8.0, false, "")) return false;
        try {
            // start job
            jaPrnt = new JAPrinter();
            jaPrnt.a();
            jaPrnt.b(16);
            thisPage = 1;
        }
        catch (Exception e) {
            logError(863, "Error connecting to printer!\r\n" + e.getMessage());
            return false;
        }
        catch (Error e) {
            logError(866, "Error connecting to printer!\r\n" + e.getMessage());
            return false;
        }
        while (thisPage < pageCount) {
            String bmpName = CUtil.resolvePath(CUtil.formatDirPath(basePath, false) + "KPrinter_Temp\\KPrinter_ASURA_" + CUtil.zeroPad(thisPage, 3) + ".BMP");
            try {
                if (jaPrnt.c().o) {
                    logError(867, "Error printing!\r\nNo paper detected!");
                }
                else if (jaPrnt.c().b) {
                    logError(868, "Error printing!\r\nPrinter is offline!");
                }
                else {
                    Bitmap bm = BitmapFactory.decodeFile(bmpName);
                    if (bm.getHeight() > 3000) {
                        // cut in bands
                        int bandPosY = 0;
                        int bandHeight;
                        while (bandPosY < bm.getHeight()) {
                            bandHeight = Math.min(3000, bm.getHeight() - bandPosY);
                            jaPrnt.a(Bitmap.createBitmap(bm, 0, bandPosY, bm.getWidth(), bandHeight));
                            bandPosY += bandHeight;
                        }
                    }
                    else jaPrnt.a(bm);
                    jaPrnt.a(true);
                    CUtil.sleep(250);
                    if (!jaPrnt.c().o) {
                        thisPage++;
                        continue;
                    }
                    logError(869, "Error printing!\r\nNo paper detected!");
                }
            }
            catch (Exception e) {
                logError(864, "Error sending data to printer!\r\n" + e.getMessage());
                try {
                    jaPrnt.b();
                }
                catch (Exception e1) {}
                return false;
            }
            // close job after a printing error
            try {
                jaPrnt.b();
            }
            catch (Exception e) {}
            return false;
        }
        // close job
        try {
            jaPrnt.b();
        }
        catch (Exception e) {
            logError(865, "Error disconnecting from printer!\r\n" + e.getMessage());
            return false;
        }
        // repeat for extra copies
        copies--;
        if (copies > 0) return printViaJaPrinter(srcFile);
        return true;
    }

    boolean printEscBitmap(String srcFile) {
        (new File(CUtil.formatDirPath(basePath, false) + "KPrinter_Temp")).mkdirs();
        baseName = CUtil.resolvePath(CUtil.formatDirPath(basePath, false) + "KPrinter_Temp\\KPrinter_ESC.BMP");
        pageCount = 1;
        if (!renderDocument(srcFile, false, true, true, 8.0, false, "")) return false;
        if (dryRun) return true;
        int bmpPage = 1;
        String esc = String.valueOf((char)27);
        while (bmpPage < pageCount) {
            bufferLength = 0;
            // prepare and send
            String bmpName = CUtil.resolvePath(CUtil.formatDirPath(basePath, false) + "KPrinter_Temp\\KPrinter_ESC_" + CUtil.zeroPad(bmpPage, 3) + ".BMP");
            ensureCapacity(500);
            // leading zero bytes
            Arrays.fill(buffer, 0, 350, (byte) 0);
            bufferLength = 350;
            appendText(esc + "@");
            appendText(esc + "i" + "a" + String.valueOf((char)1));
            // init printer
            appendText(esc + "iUw" + String.valueOf((char)1) + "?" + String.valueOf((char)3) + "h" + String.valueOf((char)0) + String.valueOf((char)0) + "f" + String.valueOf((char)0x16) + String.valueOf((char)0) + "?" + String.valueOf((char)3));
            Arrays.fill(buffer, bufferLength, bufferLength + 117, (byte) 0);
            bufferLength += 117;
            // export
            if (!sendEscBitmapRle(bmpName)) return false;
            // reset printer
            appendText(String.valueOf((char)0x1A));
            appendText(esc + "@");
            // send data
            if (!sendBuffer(512, CDadosCarregados.printerSendOption)) return false;
            // print next page
            bmpPage++;
        }
        // repeat for extra copies
        copies--;
        if (copies > 0) return printEscBitmap(srcFile);
        return true;
    }

    boolean sendEscBitmapRle(String bmpName) {
        BmpFileReader BMPFile = new BmpFileReader(1000);
        if (!BMPFile.open(bmpName)) {
            logError(885, "Error opening temporary image file for printing!");
            return false;
        }
        ByteCell sbSource = new ByteCell((byte) 0);
        StringHolder byteString = new StringHolder("");
        StringHolder BMPoffset = new StringHolder("");
        StringHolder BMPheaderSize = new StringHolder("");
        StringHolder BMPimageWidth = new StringHolder("");
        StringHolder BMPimageHeight = new StringHolder("");
        // check that file is in supported format
        if (BMPFile.read(2, byteString) != 2) {
            logError(886, "Invalid BMP file format!");
            BMPFile.close();
            return false;
        }
        if (!byteString.value.equals("BM")) {
            logError(887, "Invalid BMP file format!");
            BMPFile.close();
            return false;
        }
        if (BMPFile.read(8, byteString) != 8) {
            logError(888, "Invalid BMP file format!");
            BMPFile.close();
            return false;
        }
        if (BMPFile.read(4, BMPoffset) != 4) {
            logError(889, "Invalid BMP file format!");
            BMPFile.close();
            return false;
        }
        if (BMPFile.read(4, BMPheaderSize)!= 4) {
            logError(890, "Invalid BMP file format!");
            BMPFile.close();
            return false;
        }
        if (BMPFile.read(4, BMPimageWidth) != 4) {
            logError(891, "Invalid BMP file format!");
            BMPFile.close();
            return false;
        }
        if (BMPFile.read(4, BMPimageHeight)!= 4) {
            logError(892, "Invalid BMP file format!");
            BMPFile.close();
            return false;
        }
        // read planes
        if (BMPFile.read(2, byteString) != 2) {
            logError(893, "Invalid BMP file format!");
            BMPFile.close();
            return false;
        }
        // read bit depth and abort if not 1
        if (BMPFile.read(2, byteString) != 2 || !byteString.value.equals(String.valueOf('\u0001') + String.valueOf('\0'))) {
            logError(894, "Invalid BMP file format!");
            BMPFile.close();
            return false;
        }
        // skip the rest of the header
        int BMPheaderSize_ = (int)readLittleEndian(BMPheaderSize.value, 4);
        if (BMPFile.read(BMPheaderSize_ - 16, byteString) != BMPheaderSize_ - 16) {
            logError(895, "Invalid BMP file format!");
            BMPFile.close();
            return false;
        }
        // first palette byte: if it is 0, the bits have to be inverted
        if (BMPFile.read(1, byteString) != 1) {
            logError(896, "Invalid BMP file format!");
            BMPFile.close();
            return false;
        }
        boolean blackIsZero = byteString.value.charAt(0) == (char)0;
        // skip to the data
        int skipBytes = (int)readLittleEndian(BMPoffset.value, 4) - 14 - BMPheaderSize_ - 1;
        if (BMPFile.read(skipBytes, byteString) != skipBytes) {
            logError(897, "Invalid BMP file format!");
            BMPFile.close();
            return false;
        }
        int BMPimageWidth_ = (int)readLittleEndian(BMPimageWidth.value, 4);
        int BMPimageHeight_ = (int)readLittleEndian(BMPimageHeight.value, 4);
        double BMPRowBytes = Math.ceil(BMPimageWidth_ / 8.0);
        int BMPWidthBytes = (int)BMPRowBytes;
        Math.ceil(BMPRowBytes / 4.0);
        // raster header
        appendText(String.valueOf((char)27) + "iz" + String.valueOf((char)0x86) + String.valueOf((char)10) + String.valueOf((char)0x66) + String.valueOf((char)0));
        // row count, little endian
        byte[] bSize = ByteBuffer.allocate(4).putInt(BMPimageHeight_).array();
        appendBytes(new byte[] {bSize[3], bSize[2], bSize[1], bSize[0]}, 4);
        appendText(String.valueOf((char)0) + String.valueOf((char)0));
        appendText(String.valueOf((char)27) + "id" + String.valueOf((char)0) + String.valueOf((char)0));
        appendText("M" + String.valueOf((char)2));
        // dump data, one run-length coded command per row
        byte[] outBuffer = new byte[3 + BMPWidthBytes * 2];
        outBuffer[0] = 'g';
        outBuffer[1] = 0x00;
        outBuffer[2] = 0x00;
        // position of the count byte of the current run of direct bytes
        int nCountIdx = 0;
        byte prevByte = 0;
        boolean endReached = false;
        do {
            boolean firstChar = true;
            byte nByteRepeats = 0;
            byte nLiterals = 0;
            int nWriteIdx = 3;
            for (int srcIdx = 0; srcIdx < BMPWidthBytes; srcIdx++) {
                if (!BMPFile.readByte(sbSource)) {
                    endReached = true;
                    break;
                }
                if (blackIsZero) sbSource.value = (byte) ~CUtil.unsignedByte(sbSource.value);
                if (firstChar) {
                    prevByte = sbSource.value;
                    firstChar = false;
                }
                else {
                    if (sbSource.value == prevByte) {
                        nByteRepeats++;
                        // a repeat ends the direct bytes: store their count
                        if (nLiterals > 0) {
                            nLiterals--;
                            outBuffer[nCountIdx] = nLiterals;
                            nLiterals = 0;
                            nCountIdx = 0;
                        }
                        continue;
                    }
                    if (nByteRepeats == 0) {
                        // add single byte
                        if (nLiterals == 0) {
                            // count is written later, when we know how many bytes follow
                            nCountIdx = nWriteIdx;
                            outBuffer[nWriteIdx++] = 0;
                        }
                        outBuffer[nWriteIdx++] = prevByte;
                        nLiterals++;
                    }
                    else {
                        // write the repeat sequence
                        outBuffer[nWriteIdx++] = (byte) (nByteRepeats * -1);
                        outBuffer[nWriteIdx++] = prevByte;
                        nLiterals = 0;
                    }
                    prevByte = sbSource.value;
                }
                nByteRepeats = 0;
            }
            if (!firstChar) {
                // add final byte
                if (nByteRepeats == 0) {
                    if (nLiterals == 0) {
                        // no direct bytes before
                        outBuffer[nWriteIdx++] = 0;
                    }
                    else {
                        outBuffer[nCountIdx] = nLiterals;
                    }
                    outBuffer[nWriteIdx++] = prevByte;
                }
                else {
                    // write the repeat sequence
                    outBuffer[nWriteIdx++] = (byte) (nByteRepeats * -1);
                    outBuffer[nWriteIdx++] = prevByte;
                }
                // set the row data length
                outBuffer[2] = (byte)(nWriteIdx - 3);
                // write to buffer
                appendBytes(outBuffer, nWriteIdx);
            }
        } while (!endReached);
        // clean up and finish
        BMPFile.close();
        return true;
    }

    boolean printEscBitmapPages(String srcFile) {
        (new File(CUtil.formatDirPath(basePath, false) + "KPrinter_Temp")).mkdirs();
        baseName = CUtil.resolvePath(CUtil.formatDirPath(basePath, false) + "KPrinter_Temp\\KPrinter_ESC.BMP");
        pageCount = 1;
        if (!renderDocument(srcFile, false, true, true, 8.0, false, "")) return false;
        if (dryRun) return true;
        int bmpPage = 1;
        while (bmpPage < pageCount) {
            bufferLength = 0;
            // prepare and send
            String bmpName = CUtil.resolvePath(CUtil.formatDirPath(basePath, false) + "KPrinter_Temp\\KPrinter_ESC_" + CUtil.zeroPad(bmpPage, 3) + ".BMP");
            if (!printBmp(bmpName)) return false;
            if (!sendBuffer(512, CDadosCarregados.printerSendOption)) return false;
            // print next page
            bmpPage++;
        }
        // repeat for extra copies
        copies--;
        if (copies > 0) return printEscBitmapPages(srcFile);
        return true;
    }

}
