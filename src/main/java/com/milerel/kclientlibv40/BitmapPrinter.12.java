package com.milerel.kclientlibv40;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;

import java.io.File;
import java.io.FileOutputStream;

public class BitmapPrinter {

   /**
    * Appends a 1-bit BMP file to the output as a binary graphic-field command, turning its
    * bottom-up rows into top-down order. Returns false after logging on any open or format error,
    * and the reader is closed on every path past a successful open.
    */
   boolean printBmpFile(String sourcePath) {

      BmpFileReader bmpFileReader = new BmpFileReader(1000);

      if(!bmpFileReader.open(sourcePath)) {
         logError(819, "Error opening temporary image file for printing!");

         return false;
      }

      ByteCell byteCell = new ByteCell((byte)0);

      StringHolder readStringHolder = new StringHolder("");
      StringHolder readFileOffsetStringHolder = new StringHolder("");
      StringHolder headerLengthStringHolder = new StringHolder("");
      StringHolder widthStringHolder = new StringHolder("");
      StringHolder heightStringHolder = new StringHolder("");

      int readCount = bmpFileReader.read(2, readStringHolder);

      if(readCount != 2) {
         logError(135, "Invalid BMP file format!");

         bmpFileReader.close();
         return false;
      }

      if(!readStringHolder.value.equals("BM")) {
         logError(136, "Invalid BMP file format!");

         bmpFileReader.close();
         return false;
      }

      // The file size and reserved fields are read and not used.
      readCount = bmpFileReader.read(8, readStringHolder);

      if(readCount != 8) {
         logError(137, "Invalid BMP file format!");

         bmpFileReader.close();
         return false;
      }

      readCount = bmpFileReader.read(4, readFileOffsetStringHolder);

      if(readCount != 4) {
         logError(138, "Invalid BMP file format!");

         bmpFileReader.close();
         return false;
      }

      readCount = bmpFileReader.read(4, headerLengthStringHolder);

      if(readCount != 4) {
         logError(139, "Invalid BMP file format!");

         bmpFileReader.close();
         return false;
      }

      readCount = bmpFileReader.read(4, widthStringHolder);

      if(readCount != 4) {
         logError(140, "Invalid BMP file format!");

         bmpFileReader.close();
         return false;
      }

      readCount = bmpFileReader.read(4, heightStringHolder);

      if(readCount != 4) {
         logError(141, "Invalid BMP file format!");

         bmpFileReader.close();
         return false;
      }

      // The planes field is read and discarded.
      readCount = bmpFileReader.read(2, readStringHolder);

      if(readCount != 2) {
         logError(142, "Invalid BMP file format!");

         bmpFileReader.close();
         return false;
      }

      readCount = bmpFileReader.read(2, readStringHolder);

      // The bit count, stored little-endian, must be 1, so only 1-bit monochrome bitmaps are
      // accepted.
      if(readCount != 2 || !readStringHolder.value.equals(new StringBuilder().append((char)1).append((char)0).toString())) {
         logError(143, "Invalid BMP file format!");

         bmpFileReader.close();
         return false;
      }

      int headerLength = (int)readLittleEndian(headerLengthStringHolder.value, 4);
      // The first 16 bytes of the info header (size, width, height, planes, bit count) are already
      // read, so a 40-byte header leaves 24 bytes to skip.
      int bytesToRead = headerLength - 16;

      readCount = bmpFileReader.read(bytesToRead, readStringHolder);

      if (readCount != bytesToRead) {
         logError(144, "Invalid BMP file format!");

         bmpFileReader.close();
         return false;
      }

      // Only the first palette byte is checked. When it is 0, every data byte is inverted below.
      readCount = bmpFileReader.read(1, readStringHolder);

      if (readCount != 1) {
         logError(143, "Invalid BMP file format!");

         bmpFileReader.close();
         return false;
      }

      boolean invertColors = false;
      if (readStringHolder.value.charAt(0) == (char)0) {
         invertColors = true;
      }

      // This skips the rest of the palette up to the pixel data by subtracting the 14-byte file
      // header, the info header and the one palette byte already read. Offset 62 with a 40-byte
      // header leaves 62 - 14 - 40 - 1 = 7 bytes.
      int imageDataBytesToRead = (int)readLittleEndian(readFileOffsetStringHolder.value, 4) - 14 - headerLength - 1;

      readCount = bmpFileReader.read(imageDataBytesToRead, readStringHolder);

      if (readCount != imageDataBytesToRead) {
         logError(144, "Invalid BMP file format!");

         bmpFileReader.close();
         return false;
      }

      int width = (int)readLittleEndian(widthStringHolder.value, 4);
      int height = (int)readLittleEndian(heightStringHolder.value, 4);

      // Width 100 and height 50 give rowBytes 13 and 650 bytes of output. The BMP row is padded to
      // a multiple of 4, which makes it 16 bytes.
      double rowBytes = Math.ceil((double)width / 8.0);
      double rowCount = (double)height;
      double bytesRead = rowCount * rowBytes;
      int bytesToRead2 = (int)Math.ceil(rowBytes / 4.0) * 4;
      byte[] remainderBitMask = new byte[]{(byte)0xFF,
                                           (byte)0xFE,
                                           (byte)0xFC,
                                           (byte)0xF8,
                                           (byte)0xF0,
                                           (byte)0xE0,
                                           (byte)0xC0,
                                           (byte)0x80,
                                           (byte)0x00};

      // The header carries the total byte count twice and then the bytes per row, which is 650,
      // 650 and 13 for a 100 x 50 image. The raw bytes follow it.
      this.appendText("^GFB," +
                      CUtil.DoubleToString(bytesRead,12,0) + "," +
                      CUtil.DoubleToString(bytesRead,12,0) + "," +
                      CUtil.DoubleToString(rowBytes,12,0) + ",");

      // Room for the whole bitmap is reserved up front because rows are written out of order.
      this.ensureCapacity((int)bytesRead);

      // BMP rows are stored bottom-up, so rows are written from the end of the buffer backwards
      this.bufferLength += bytesRead;
      // bufferLength is first moved past the whole image so its end can be saved, then set to the
      // start of the last row, where the first BMP row belongs.
      int savePosition = this.bufferLength;
      this.bufferLength -= rowBytes;
      int rowPosition = this.bufferLength;
      int saveLength = 0;

      // Bytes are consumed until readByte reports the end of the file.
      while(bmpFileReader.readByte(byteCell)) {
         double saveLengthDouble = (double)saveLength;

         // Every byte of a row except the last is copied as read, inverted when needed.
         if (saveLengthDouble < (rowBytes - 1.0)) {
            if (invertColors) {
               int byteValue = CUtil.unsignedByte(byteCell.value);
               // unsignedByte, ~ and the byte cast keep only the low 8 bits, so this equals XOR
               // with 0xFF.
               byteValue = ~byteValue;
               byteCell.value = (byte)byteValue;
            }

            appendByte(byteCell.value);
         }
         else if (saveLengthDouble == (rowBytes - 1.0)) {
            if (invertColors) {
               int byteValue = CUtil.unsignedByte(byteCell.value);
               byteValue = ~byteValue;
               byteCell.value = (byte)byteValue;
            }

            // Masking comes after the inversion, so the unused bits of the last byte end up 0
            // whatever the palette polarity.
            int byteValue2 = CUtil.unsignedByte(byteCell.value);
            // The mask index is the number of unused bits in the last row byte. Width 100 gives
            // rowBytes 13 and 8 * 13 - 100 = 4, so mask 0xF0 keeps the 4 real pixels and clears
            // the rest.
            int byteValue3 = CUtil.unsignedByte(remainderBitMask[8 * (int)rowBytes - width]);
            int byteValue4 = byteValue2 & byteValue3;

            byteCell.value = (byte)byteValue4;

            appendByte(byteCell.value);
         }

         ++saveLength;

         // After a full padded BMP row (16 bytes for width 100), writing moves one row earlier.
         // The padding bytes past rowBytes are read but never appended.
         if (saveLength >= bytesToRead2) {
            rowPosition -= rowBytes;
            bufferLength = rowPosition;
            saveLength = 0;
         }
      }

      // Writing ends at the first row, so restoring the saved end makes the length cover every
      // row.
      bufferLength = savePosition;

      bmpFileReader.close();

      return true;
   }

   /**
    * Each char must hold one byte value from 0 to 255, and source needs at least length chars. For
    * example, chars 0x3E, 0x01, 0, 0 give 62 + 256 = 318. Up to 8 bytes fit in the long.
    */
   long readLittleEndian(String source,
                              int length) {
      // little-endian bytes to number
      long returnValue = 0;
      long value;

      for(int index = 0; index < length; ++index) {
         value = (long)source.charAt(index);

         // Multiplying by 256 index times is a left shift by 8 * index bits.
         for (long increment = 0; increment < index; ++increment) {
            value *= 256;
         }

         returnValue += value;
      }

      return returnValue;
   }

   /**
    * Renders barCodeStr as a barcode image and writes it to destinationBmpFilePath in the form
    * chosen by imageFormat. Returns "" on success, otherwise an error message.
    */
   String renderBarcodeImage(String destinationBmpFilePath,
                             String barCodeStr,
                             int barCodeTypeIdx,
                             int widthPt,
                             int heightPt,
                             boolean isResizable,
                             int barPt,
                             double barRatio,
                             int rotationDegrees,
                             int areaTextSize,
                             boolean areVerticalLines,
                             int imageFormat) {

      BitmapHolder barCodeBitmapHolder = new BitmapHolder(null);

      int barCodeWidth = 0;
      int barCodeHeight = 0;

      boolean fixedWidth = false;
      boolean percentageWidth = false;

      // For quarter turns the box is swapped, so the barcode is drawn unrotated at the right size
      // and the rotation at the end gives the requested orientation.
      if(rotationDegrees == 90 || rotationDegrees == 270) {
         int rotationBuffer = widthPt;
         widthPt = heightPt;
         heightPt = rotationBuffer;
      }

      switch(barCodeTypeIdx) {
         case 1: {

            Code128Renderer code128Renderer = new Code128Renderer();

            code128Renderer.render(barCodeStr,
                                   barPt,
                                   heightPt,
                                   null,
                                   barCodeBitmapHolder,
                                   imageFormat,
                                   0,
                                   0,
                                   0,
                                   heightPt,
                                   false,
                                   ((char) 29));

            // Linear symbologies keep the renderer's own width and are rescaled only when
            // isResizable and widthPt > 0.
            barCodeWidth = code128Renderer.getWidth();
            barCodeHeight = heightPt;
            fixedWidth = true;

            code128Renderer.dispose();
            break;
         }

         case 2: {

            Code39Renderer code39Renderer = new Code39Renderer();

            code39Renderer.render(barCodeStr,
                                  barPt,
                                  heightPt,
                                  null,
                                  barCodeBitmapHolder,
                                  imageFormat,
                                  0,
                                  0,
                                  0,
                                  heightPt,
                                  -1,
                                  barRatio);

            barCodeWidth = code39Renderer.getWidth();
            barCodeHeight = heightPt;
            fixedWidth = true;

            code39Renderer.dispose();
            break;
         }

         case 3: {

            Ean13Renderer ean13Renderer = new Ean13Renderer();

            ean13Renderer.render(barCodeStr,
                                 barPt,
                                 heightPt,
                                 null,
                                 barCodeBitmapHolder,
                                 imageFormat,
                                 0,
                                 0,
                                 0,
                                 heightPt,
                                 -1,
                                 3.0);

            barCodeWidth = ean13Renderer.getWidth();
            barCodeHeight = heightPt;
            fixedWidth = true;

            ean13Renderer.dispose();
            break;
         }

         case 4: {

            Interleaved2of5Renderer interleaved2of5Renderer = new Interleaved2of5Renderer();

            interleaved2of5Renderer.render(barCodeStr,
                                           barPt,
                                           heightPt,
                                           null,
                                           barCodeBitmapHolder,
                                           imageFormat,
                                           0,
                                           0,
                                           0,
                                           heightPt,
                                           -1,
                                           barRatio);

            barCodeWidth = interleaved2of5Renderer.getWidth();
            barCodeHeight = heightPt;
            fixedWidth = true;

            interleaved2of5Renderer.dispose();
            break;
         }

         case 5: {

            Code93Renderer code93Renderer = new Code93Renderer();

            code93Renderer.render(barCodeStr,
                                  barPt,
                                  heightPt,
                                  null,
                                  barCodeBitmapHolder,
                                  imageFormat,
                                  0,
                                  0,
                                  0,
                                  heightPt,
                                  -1,
                                  barRatio);

            barCodeWidth = code93Renderer.getWidth();
            barCodeHeight = heightPt;
            fixedWidth = true;

            code93Renderer.dispose();
            break;
         }

         case 6: {
            Bitmap scanBitmap;
            com.google.zxing.BarcodeFormat barCodeFormatType = com.google.zxing.BarcodeFormat.PDF_417;
            com.google.zxing.pdf417.PDF417Writer Pdf417Writer = new com.google.zxing.pdf417.PDF417Writer();
            com.google.zxing.common.BitMatrix outMatrix;
            com.google.zxing.common.BitMatrix inMatrix;
            int rotateWidth;
            int rotateHeight;

            try {
               // Encoding at size 0 gives the natural module grid. Encoding again at that size
               // times barPt makes each module barPt pixels.
               outMatrix = Pdf417Writer.encode(barCodeStr, barCodeFormatType, 0, 0, null);

               int scaleFactor = barPt;
               inMatrix = Pdf417Writer.encode(barCodeStr, barCodeFormatType, outMatrix.getWidth() * scaleFactor, outMatrix.getHeight() * scaleFactor, null);

               rotateWidth = inMatrix.getWidth();
               rotateHeight = inMatrix.getHeight();
               int[] outPixels = new int[rotateWidth * rotateHeight];

               for (int yIndex = 0; yIndex < rotateHeight; yIndex++) {
                  int offset = yIndex * rotateWidth;
                  for (int xIndex = 0; xIndex < rotateWidth; xIndex++) {
                     outPixels[offset + xIndex] = inMatrix.get(xIndex, yIndex) ? Color.BLACK : Color.WHITE;
                  }
               }

               scanBitmap = Bitmap.createBitmap(rotateWidth, rotateHeight, Bitmap.Config.ARGB_8888);
               scanBitmap.setPixels(outPixels, 0, rotateWidth, 0, 0, rotateWidth, rotateHeight);

               barCodeWidth = rotateWidth;
               barCodeHeight = rotateHeight;
            } catch (Exception ex) {
               barCodeWidth = 0;
               break;
            }

            try {
               barCodeBitmapHolder.bitmap = Bitmap.createBitmap(barCodeWidth, barCodeHeight, Bitmap.Config.ARGB_8888);

               // -1 is 0xFFFFFFFF, opaque white, the same as Color.WHITE.
               barCodeBitmapHolder.bitmap.eraseColor(-1);

               Canvas canvas = new Canvas(barCodeBitmapHolder.bitmap);
               Rect srcRect = new Rect(0, 0, rotateWidth, rotateHeight);
               Rect dstRect = new Rect(0, 0, rotateWidth, rotateHeight);
               canvas.drawBitmap(scanBitmap, srcRect, dstRect, null);
            } catch (Exception ex) {}

            // PDF417 sets neither fixedWidth nor percentageWidth. It is therefore scaled in the
            // last branch below to heightPt, and to widthPt when resizable.
            break;
         }

         case 7: {
            Bitmap scanBitmap;
            com.google.zxing.BarcodeFormat barCodeFormatType = com.google.zxing.BarcodeFormat.DATA_MATRIX;
            com.google.zxing.datamatrix.DataMatrixWriter dataMatrixWriter = new com.google.zxing.datamatrix.DataMatrixWriter();
            com.google.zxing.common.BitMatrix outMatrix;
            int rotateWidth;
            int rotateHeight;

            // Data Matrix is encoded once and enlarged through the destination rectangle, so a 16
            // x 16 grid with barPt 5 becomes 80 x 80.
            percentageWidth = true;

            try {
               outMatrix = dataMatrixWriter.encode(barCodeStr,
                                                   barCodeFormatType,
                                                   0,
                                                   0,
                                                   null);

               rotateWidth = outMatrix.getWidth();
               rotateHeight = outMatrix.getHeight();

               int[] outPixels = new int[rotateWidth * rotateHeight];

               for(int y = 0; y < rotateHeight; y++) {
                  int offset = y * rotateWidth;
                  for(int x = 0; x < rotateWidth; x++) {
                     outPixels[offset + x] = (outMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                  }
               }

               scanBitmap = Bitmap.createBitmap(rotateWidth,
                                                rotateHeight,
                                                Bitmap.Config.ARGB_8888);
               scanBitmap.setPixels(outPixels, 0, rotateWidth, 0, 0, rotateWidth, rotateHeight);

               barCodeWidth = rotateWidth * barPt;
               barCodeHeight = barPt * rotateHeight;
            }
            catch (Exception ex) {
               barCodeWidth = 0;
               break;
            }

            try {
               barCodeBitmapHolder.bitmap = Bitmap.createBitmap(barCodeWidth, barCodeHeight, Bitmap.Config.ARGB_8888);

               barCodeBitmapHolder.bitmap.eraseColor(Color.WHITE);

               Canvas canvas = new Canvas(barCodeBitmapHolder.bitmap);
               Rect srcRect = new Rect(0, 0, rotateWidth, rotateHeight);
               Rect dstRect = new Rect(0, 0, barCodeWidth, barCodeHeight);
               canvas.drawBitmap(scanBitmap, srcRect, dstRect, null);
            }
            catch (Exception ex) {}

            break;
         }

         case 8: {
            Bitmap scanBitmap;
            com.google.zxing.BarcodeFormat barCodeFormatType = com.google.zxing.BarcodeFormat.QR_CODE;
            com.google.zxing.qrcode.QRCodeWriter qRCodeWriter = new com.google.zxing.qrcode.QRCodeWriter();
            com.google.zxing.common.BitMatrix outMatrix;
            com.google.zxing.common.BitMatrix inMatrix;
            int rotateWidth;
            int rotateHeight;

            // QR is sized like PDF417 and then scaled with its aspect ratio kept.
            percentageWidth = true;

            try {
               outMatrix = qRCodeWriter.encode(
                       barCodeStr,
                       barCodeFormatType,
                       0,
                       0,
                       null);

               int scaledFactor = barPt;

               inMatrix = qRCodeWriter.encode(barCodeStr, barCodeFormatType, outMatrix.getWidth() * scaledFactor, outMatrix.getHeight() * scaledFactor, null);

               rotateWidth = inMatrix.getWidth();
               rotateHeight = inMatrix.getHeight();

               int[] outPixels = new int[rotateWidth * rotateHeight];

               for(int y = 0; y < rotateHeight; y++) {
                  int offset = y * rotateWidth;
                  for(int x = 0; x < rotateWidth; x++) {
                     outPixels[offset + x] = (inMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                  }
               }

               scanBitmap = Bitmap.createBitmap(rotateWidth,
                                                rotateHeight,
                                                Bitmap.Config.ARGB_8888);
               scanBitmap.setPixels(outPixels, 0, rotateWidth, 0, 0, rotateWidth, rotateHeight);

               barCodeWidth = rotateWidth;
               barCodeHeight = rotateHeight;
            }

            catch (Exception ex) {
               barCodeWidth = 0;
               break;
            }

            try {
               barCodeBitmapHolder.bitmap = Bitmap.createBitmap(barCodeWidth, barCodeHeight, Bitmap.Config.ARGB_8888);

               barCodeBitmapHolder.bitmap.eraseColor(Color.WHITE);

               Canvas canvas = new Canvas(barCodeBitmapHolder.bitmap);
               Rect srcRect = new Rect(0, 0, rotateWidth, rotateHeight);
               Rect dstRect = new Rect(0, 0, rotateWidth, rotateHeight);
               canvas.drawBitmap(scanBitmap, srcRect, dstRect, null);
            }

            catch (Exception ex) {}

            break;
         }

         case 9: {

            // Codabar input is cut to its first 12 characters.
            barCodeStr = CUtil.left(barCodeStr,
                                          12);

            CodabarRenderer codaBarRenderer = new CodabarRenderer();

            codaBarRenderer.render(barCodeStr,
                                   barPt,
                                   heightPt,
                                   0,
                                   null,
                                   barCodeBitmapHolder,
                                   imageFormat,
                                   0,
                                   0,
                                   0,
                                   heightPt,
                                   -1,
                                   barRatio);

            barCodeWidth = codaBarRenderer.getWidth();
            barCodeHeight = heightPt;
            fixedWidth = true;

            codaBarRenderer.dispose();
            break;
         }

         default:
            return "Invalid barcode type or barcode type not supported in current printer engine!";
      }

      if(barCodeBitmapHolder.bitmap == null) {
         return "Image was not generated!";
      }

      if(fixedWidth) {
         if(isResizable) {
            if(widthPt > 0) {
               barCodeBitmapHolder.bitmap = Bitmap.createScaledBitmap(barCodeBitmapHolder.bitmap, widthPt, heightPt, true);
            }
         }
      }
      else if(percentageWidth) {
         // Both sides of the box must be positive; otherwise the image keeps its generated size.
         // The smaller factor keeps the symbol inside the box, so 100 x 100 in a 200 x 150 box
         // scales by 1.5 to 150 x 150.
         if(widthPt > 0) {
            if(heightPt > 0) {
               double expansionFactorWidth = (double) widthPt / (double) barCodeWidth;
               double expansionFactorHeight = (double) heightPt / (double) barCodeHeight;

               double useExpansionFactor;

               if(expansionFactorWidth < expansionFactorHeight) {
                  useExpansionFactor = expansionFactorWidth;

               } else {
                  useExpansionFactor = expansionFactorHeight;
               }

               barCodeBitmapHolder.bitmap = Bitmap.createScaledBitmap(barCodeBitmapHolder.bitmap, (int) ((double) barCodeWidth * useExpansionFactor), (int) ((double) barCodeHeight * useExpansionFactor), true);
            }
         }
      } else {
         // heightPt is always applied here. The width is widthPt when resizable, otherwise the
         // generated width.
         barCodeBitmapHolder.bitmap = Bitmap.createScaledBitmap(barCodeBitmapHolder.bitmap, (isResizable ? widthPt : barCodeWidth), heightPt, true);
      }

      // Rotation comes after scaling, so the box swapped at the start ends up in the requested
      // orientation.
      if(rotationDegrees != 0) {
         Matrix rotationMatrix = new Matrix();
         rotationMatrix.postRotate(rotationDegrees);
         barCodeBitmapHolder.bitmap = Bitmap.createBitmap(barCodeBitmapHolder.bitmap, 0, 0, barCodeBitmapHolder.bitmap.getWidth(), barCodeBitmapHolder.bitmap.getHeight(), rotationMatrix, true);
      }

      // Format 3 always returns an error, and any format not listed writes nothing yet still
      // returns "".
      switch(imageFormat) {
         case 1: {
            try {
               CUtil.saveBitmap(barCodeBitmapHolder.bitmap, destinationBmpFilePath, false, false);
            }

            catch (Exception ex) {
               return "Unable to save destination file image or conversion error!\r\n" + ex.getMessage();
            }

            catch (OutOfMemoryError ex) {
               return "Unable to save destination file image or conversion error!\r\nOut of memory!\r\n" + ex.getMessage();
            }

            break;
         }

         case 2: {
            try {
               File pictureFile = new File(destinationBmpFilePath);

               // An existing file is overwritten because the stream is opened without append.
               pictureFile.createNewFile();

               FileOutputStream fos = new FileOutputStream(pictureFile);

               barCodeBitmapHolder.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

               fos.flush();
               fos.close();
            }

            catch (Exception ex) {
               return "Unable to save destination file image or conversion error!\r\n" + ex.getMessage();
            }

            catch (OutOfMemoryError ex) {
               return "Unable to save destination file image or conversion error!\r\nOut of memory!\r\n" + ex.getMessage();
            }

            break;
         }

         case 3: {
            try {
               return "Unable to save destination file image or conversion error!\r\nUnsupported file format GIF on Android!";
            }

            catch (Exception ex) {
               return "Unable to save destination file image or conversion error!\r\n" + ex.getMessage();
            }

            catch (OutOfMemoryError ex) {
               return "Unable to save destination file image or conversion error!\r\nOut of memory!\r\n" + ex.getMessage();
            }
         }

         case 4: {
            try {
               CUtil.writeBitmap(barCodeBitmapHolder.bitmap, destinationBmpFilePath);
            }

            catch (Exception ex) {
               return "Unable to save destination file image or conversion error!\r\n" + ex.getMessage();
            }

            catch (OutOfMemoryError ex) {
               return "Unable to save destination file image or conversion error!\r\nOut of memory!\r\n" + ex.getMessage();
            }

            break;
         }

         case 5: {
            try {
               File pictureFile = new File(destinationBmpFilePath);

               pictureFile.createNewFile();

               FileOutputStream fos = new FileOutputStream(pictureFile);

               barCodeBitmapHolder.bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

               fos.flush();
               fos.close();
            }

            catch (Exception ex) {
               return "Unable to save destination file image or conversion error!\r\n" + ex.getMessage();
            }

            catch (OutOfMemoryError ex) {
               return "Unable to save destination file image or conversion error!\r\nOut of memory!\r\n" + ex.getMessage();
            }

            break;
         }
      }

      return "";
   }

   /**
    * Renders pdfFilePath into a new PdfDocument and hands it to the system print service. Returns
    * false after logging on any failure.
    */
   boolean printPdfDocument(final String pdfFilePath,
                            String entitulo) {
      // PdfDocument and PrintManager need API level 19.
      if(Build.VERSION.SDK_INT >= 19) {
         try {
            PrintManager printManager = (PrintManager)formDialog.getSystemService("print");

            if(printManager == null) {
               logError(985, "Error accessing PrintManager service!");

               return false;
            }

            // The field is set before renderDocument and cleared on every exit from the try, so it
            // holds a document only during one call.
            pdfDocument = new PdfDocument();

            if(!renderDocument(pdfFilePath,
                               false,
                               false,
                               false,
                               2.834645669291339,
                               false,
                               "")) {
               pdfDocument = null;

               return false;
            }

            // In a dry run the document is rendered, but no print job is started.
            if(!dryRun) {
               String prnJobName;

               String resolvedFilePath = CUtil.resolvePath(pdfFilePath);

               // The job name is taken from the last path segment after the final '/', or from the
               // whole path when there is no '/'.
               int finalSlashIndex = resolvedFilePath.lastIndexOf('/');

               if(finalSlashIndex >= 0) {
                  prnJobName = CUtil.substringFrom(resolvedFilePath,
                                                   finalSlashIndex + 1);
               } else {
                  prnJobName = resolvedFilePath;
               }

               prnJobName = CUtil.beforeLast(prnJobName,
                                             ".");

               prnJobName = prnJobName + " Document";

               // The document passes to the adapter, which the print service calls after print()
               // returns, so it is not closed here.
               PrintDocumentAdapter pda = new PrintAdapter(formDialog,
                    pdfDocument,
                    prnJobName);

               printManager.print(prnJobName, pda, null);
            }

            pdfDocument = null;

            return true;
         }

         catch (Exception ex) {
            logError(986, "Error executing print job!\r\n" + CUtil.exceptionToString(ex));

            pdfDocument = null;

            return false;
         }
      } else {
         logError(987, "Native printing not supported on this Android version!");

         return false;
      }
   }

   /**
    * Renders pdfFilePath to a PdfDocument and writes it to the file named by pdfFileName after
    * placeholder substitution. Returns false after logging on failure.
    */
   boolean exportPdfFile(final String pdfFilePath,
                         StringHolder pdfFileName,
                         boolean optionFlag,
                         boolean extraFlag) {
      if(Build.VERSION.SDK_INT >= 19) {
         try {
            pdfDocument = new PdfDocument();

            if(!renderDocument(pdfFilePath,
                               false,
                               false,
                               false,
                               2.834645669291339,
                               false,
                               "")) {
               pdfDocument = null;

               return false;
            }

            if(!dryRun) {
               String printJobName;

               StringHolder date = new StringHolder("");
               StringHolder time = new StringHolder("");

               // With a null pdfFileName the name template is "UNDEFINED" and no path is reported
               // back.
               String formName = "UNDEFINED";

               if(pdfFileName != null) {
                  formName = pdfFileName.value;
               }

               CUtil.getDateTime(date,
                                     time);

               printJobName = formName;

               // Every replacement value must be non-null, because String.replace throws on a null
               // replacement even when the placeholder is absent. The catch below turns that into
               // a false return.
               printJobName = printJobName.replace("[<DATE>]", date.value);
               printJobName = printJobName.replace("[<TIME>]", time.value);
               printJobName = printJobName.replace("[<EXR>]", exrValue);
               printJobName = printJobName.replace("[<TIP>]", sourceText);
               // Both placeholders take sourceText.
               printJobName = printJobName.replace("[<TPD>]", sourceText);
               printJobName = printJobName.replace("[<SER>]", serialValue);
               printJobName = printJobName.replace("[<NUM>]", numberValue);
               printJobName = printJobName.replace("[<PRINTER_TYPE>]", CUtil.IntToString(CDadosCarregados.printerType));

               String resolvedFilePath = CUtil.resolvePath(printJobName);
               printJobName = resolvedFilePath;

               // On success pdfFileName carries back the resolved path that was written.
               if(pdfFileName != null) {
                  pdfFileName.value = printJobName;
               }

               // The file is opened without append, so an existing file is replaced.
               FileOutputStream fileOutputStream = new FileOutputStream(printJobName,
                                                                        false);
            
               pdfDocument.writeTo(fileOutputStream);

               fileOutputStream.close();
            }
            else {

               // Close any page left open...

               try {
                  pdfDocument.finishPage(page);
               }
               catch(Exception ex) {}
            }

            // Both paths close the document here, since nothing keeps it after an export.
            pdfDocument.close();

            pdfDocument = null;

            return true;
         }

         catch (Exception ex) {
            logError(983, "Error creating PDF file!\r\n" + CUtil.exceptionToString(ex));

            pdfDocument = null;

            return false;
         }
      } else {
         logError(984, "Native PDF not supported on this Android version!");

         return false;
      }
   }

}
