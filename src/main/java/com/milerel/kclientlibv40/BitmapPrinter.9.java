package com.milerel.kclientlibv40;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Build;

//====================================================================
// Flow, measuring and page-flushing routines that lay out items and send them to the page.
//====================================================================
public class BitmapPrinter {
    // NEW FIELDS (P9)
    double pageWidth, pageHeight;

    boolean flowBlock(int ixItem, PageSurface ps, boolean gotMsg, boolean gotCancel) {
        StringHolder retData = new StringHolder("");

        String[] sExecBlockCmd = new String[60];
        IntRef iExecBlockCmd = new IntRef(0);
        // blockStarts stays 0 while the block runs, so other code can tell it is in progress.
        blockStarts[ixItem] = 0; // no blocks processed yet
        boolean res = applyCommand(retData, sExecBlockCmd, iExecBlockCmd, ps, gotMsg, gotCancel, false);
        // Process all blocks
        while (res) {
            if (!accepting) {
                res = applyCommand(retData, sExecBlockCmd, iExecBlockCmd, ps, gotMsg, gotCancel, false);
            } else {
                res = applyCommand(retData, sExecBlockCmd, iExecBlockCmd, ps, gotMsg, gotCancel, false);
            }
        }

        blockStarts[ixItem] = -1; // done

        return true;
    }

    // Runs the flow, then every item that is still pending
    boolean flowAll(PageSurface ps, boolean gotMsg, boolean gotCancel) {
        StringHolder retData = new StringHolder("");

        String[] sExecBlockCmd = new String[60];
        IntRef iExecBlockCmd = new IntRef(0);
        passMode = 0;
        boolean res = applyCommand(retData, sExecBlockCmd, iExecBlockCmd, ps, gotMsg, gotCancel, false);
        // Process all blocks
        while (res) {
            if (!accepting) {
                res = applyCommand(retData, sExecBlockCmd, iExecBlockCmd, ps, gotMsg, gotCancel, false);
            } else {
                res = applyCommand(retData, sExecBlockCmd, iExecBlockCmd, ps, gotMsg, gotCancel, false);
            }
        }

        // Items still at 0 or above were not finished by the flow and are run one by one.
        passMode = -1;
        for (int i = 0; i < itemCount; i++) if (itemStates[i] >= 0) {
            // wasn't flushed yet
            if (!flowBlock(i, ps, gotMsg, gotCancel)) {
                return false;
            }
        }

        return true;
    }

    /**
     * With no flow offset there is nothing to measure.
     */
    boolean flowMeasure(PageSurface ps, boolean gotMsg, boolean gotCancel) {
        if (baseOffset == 0.0) return true;
        StringHolder retData = new StringHolder("");

        String[] sExecBlockCmd = new String[60];
        IntRef iExecBlockCmd = new IntRef(0);
        // measurePass stays 0 for the whole run so that ensureSpace measures against the full page
        // height. It goes back to -1 afterwards.
        measurePass = 0;
        baseY = 0;
        boolean res = applyCommand(retData, sExecBlockCmd, iExecBlockCmd, ps, gotMsg, gotCancel, false);
        // Process all blocks
        while (res) {
            if (!accepting) {
                res = applyCommand(retData, sExecBlockCmd, iExecBlockCmd, ps, gotMsg, gotCancel, false);
            } else {
                res = applyCommand(retData, sExecBlockCmd, iExecBlockCmd, ps, gotMsg, gotCancel, false);
            }
        }
        measurePass = -1;

        return true;
    }

    // Flows a single block repeatedly until its element is done
    boolean flowBlockUntilDone(int ixBlock, PageSurface ps, boolean gotMsg, boolean gotCancel) {
        StringHolder retData = new StringHolder("");

        String[] sExecBlockCmd = new String[60];
        IntRef iExecBlockCmd = new IntRef(0);

        itemStates[ixBlock] = 0;

        // Process current item
        while (!blocks[ixBlock].done) {
            // Add space as required
            if (blockHeights[ixBlock] > 0) {
                // -2 makes ensureSpace also count lastHeight, so the whole block stays on one
                // page.
                ensureSpace(-2.0, blockHeights[ixBlock], ps, gotMsg, gotCancel);
            }
            boolean res = applyCommand(retData, sExecBlockCmd, iExecBlockCmd, ps, gotMsg, gotCancel, false);
            // Process block commands
            while (res) {
                if (!accepting) {
                    res = applyCommand(retData, sExecBlockCmd, iExecBlockCmd, ps, gotMsg, gotCancel, false);
                } else {
                    res = applyCommand(retData, sExecBlockCmd, iExecBlockCmd, ps, gotMsg, gotCancel, false);
                }
            }
            // baseY advances one block height per pass. After the loop one height is taken back.
            // Example: height 10 and three passes give +30 then -10, a net +20. If the element is
            // already done, the loop never runs and baseY still drops by 10.
            baseY += blockHeights[ixBlock]; // move to next position
            itemStates[ixBlock] = 0; // collect again
            CUtil.moveNext(blocks[ixBlock]);
        }

        baseY -= blockHeights[ixBlock]; // put back where we were
        itemStates[ixBlock] = -1; // processed
        return true;
    }

    boolean flushPage(PageSurface ps, boolean gotMsg, boolean gotCancel, boolean createNewPage) {
        // Nothing is written and pageCount is not incremented when a message is pending or on a
        // dry run.
        if (gotMsg || dryRun) {
            return true; // nothing to output
        }

        // PDF output?
        if (pdfDocument != null) {
            // Flush PDF page and start next
            if (Build.VERSION.SDK_INT >= 19) {
                pdfDocument.finishPage(page);
                if (createNewPage) {
                    page = pdfDocument.startPage(pageInfo);
                    ps.canvas = page.getCanvas();
                    ps.canvas.translate((float) (marginLeft * scale), (float) (marginRight * scale));
                }
            }
            return true; // done
        }

        // Get image format for the current output device
        int setFileType;
        if ((CDadosCarregados.printerType == -11) || (CDadosCarregados.printerType == -6)) {
            setFileType = CDadosCarregados.primaryImageFormat;
        } else if (CDadosCarregados.printerType == -12) {
            setFileType = CDadosCarregados.secondaryImageFormat;
        } else if (CDadosCarregados.printerType == -13) {
            setFileType = CDadosCarregados.tertiaryImageFormat;
        } else if (CDadosCarregados.printerType == -14) {
            setFileType = CDadosCarregados.quaternaryImageFormat;
        } else if (CDadosCarregados.printerType == -7) {
            setFileType = CDadosCarregados.quinaryImageFormat;
        } else if ((CDadosCarregados.printerType == -3) || (CDadosCarregados.printerType == -15)) {
            setFileType = CDadosCarregados.quaternaryImageFormat;
        } else if ((CDadosCarregados.printerType == -4) || (CDadosCarregados.printerType == -17)) {
            setFileType = CDadosCarregados.primaryImageFormat;
        } else if ((CDadosCarregados.printerType == -5) || (CDadosCarregados.printerType == -17)) {
            setFileType = CDadosCarregados.quaternaryImageFormat;
        } else if (CDadosCarregados.printerType == -1) {
            setFileType = CDadosCarregados.primaryImageFormat;
        } else if (CDadosCarregados.printerType == -20) {
            setFileType = CDadosCarregados.quaternaryImageFormat;
        } else if (CDadosCarregados.printerType == -22) {
            setFileType = CDadosCarregados.primaryImageFormat;
        } else if (CDadosCarregados.printerType == -23) {
            setFileType = CDadosCarregados.quaternaryImageFormat;
        } else if (CDadosCarregados.printerType == -24) {
            setFileType = CDadosCarregados.primaryImageFormat;
        } else if (CDadosCarregados.printerType == -25) {
            setFileType = CDadosCarregados.primaryImageFormat;
        } else if (CDadosCarregados.printerType == -26) {
            setFileType = CDadosCarregados.primaryImageFormat;
        } else if (CDadosCarregados.printerType == -27) {
            setFileType = CDadosCarregados.primaryImageFormat;
        } else if (CDadosCarregados.printerType == -29) {
            setFileType = CDadosCarregados.primaryImageFormat;
        } else if (CDadosCarregados.printerType == -31) {
            setFileType = CDadosCarregados.primaryImageFormat;
        } else {
            setFileType = CDadosCarregados.primaryImageFormat;
        }

        // Pages are saved as multi-page unless cancelled is set and gotCancel is not.
        boolean multiPage = (gotCancel || (!cancelled));

        if ((setFileType != CDadosCarregados.secondaryImageFormat) && (setFileType != CDadosCarregados.tertiaryImageFormat) && (setFileType != CDadosCarregados.quaternaryImageFormat)) {
            int otherFileType = CDadosCarregados.quinaryImageFormat;
        }

        // Append 3 digits
        int extPos = baseName.lastIndexOf('.');
        String fName;
        if (extPos < 0) {
            fName = CUtil.resolveFileName(baseName + "_" + CUtil.padNumber(pageCount, 3));
        } else {
            fName = CUtil.resolveFileName(CUtil.left(baseName, extPos) + "_" + CUtil.padNumber(pageCount, 3) + CUtil.substringFrom(baseName, extPos));
        }

        String err = "";
        Bitmap subImg = null;

        // This clamp writes back to the pageWidth field, so it also holds for later pages.
        if ((CDadosCarregados.printerType == -6) && ((pageWidth > (72 * scale)))) {
            pageWidth = (72 * scale);
        }

        double bakPageWidth = pageWidth;
        double bakMarginLeft = marginLeft, bakMarginRight = marginRight;
        double bakScale = scale;

        // calculate current page height without top/bottom margins
        int curPageHeight = (int) (((pageHeight > 0 ? pageHeight : defaultHeight) - marginTop - marginBottom) * scale);
        int tmpDBid = CDadosCarregados.printerType;
        try {
            // have any margins?
            if ((marginLeft > 0) || (marginTop > 0) || (marginRight > 0) || (marginBottom > 0)) {
                // Add margins by copying the page into a larger white bitmap
                subImg = Bitmap.createBitmap((int) (pageWidth * scale), (int) (curPageHeight + (marginTop * scale) + (marginBottom * scale)), Bitmap.Config.ARGB_8888);
                subImg.eraseColor(0xFFFFFFFF);
                int[] pixels;
                pixels = new int[ps.bitmap.getWidth() * ps.bitmap.getHeight()];
                ps.bitmap.getPixels(pixels, 0, ps.bitmap.getWidth(), 0, 0, ps.bitmap.getWidth(), ps.bitmap.getHeight());
                subImg.setPixels(pixels, 0, ps.bitmap.getWidth(), (int) (marginLeft * scale), (int) (marginTop * scale), ps.bitmap.getWidth(), ps.bitmap.getHeight());
            } else {
                subImg = ps.bitmap;
            }

            // Only wider-than-high pages are rotated, a quarter turn. A failure here ends the call
            // with false before anything is saved.
            if ((CDadosCarregados.printerType == -23) && (pageWidth > 0) && (pageHeight > 0) && (pageWidth > pageHeight)) {
                // Convert Portrait to Landscape
                try {
                    // Create matrix object & rotate
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    // Rotate
                    subImg = Bitmap.createBitmap(subImg, 0, 0, subImg.getWidth(), subImg.getHeight(), matrix, true);
                } catch (Exception ex) {
                    err = ex.getMessage();
                } catch (OutOfMemoryError ex) {
                    err = ex.getMessage();
                }

                if (!err.equals("")) {
                    logError(862, "Error rotating image to landscape!\r\n" + err);
                    return false;
                }
            }
            boolean inverted;
            if ((CDadosCarregados.printerType == -29) || (CDadosCarregados.printerType == -31)) {
                inverted = true;
            } else {
                inverted = false;
            }
            CUtil.saveBitmap(subImg, setFileType, multiPage, fName, inverted);
        } catch (Exception ex) {
            logError(696, "Error creating image from memory!\r\n" + ex.getMessage());
            return false;
        } catch (OutOfMemoryError ex) {
            logError(846, "Error creating image from memory!\r\nOut of memory!\r\n" + ex.getMessage());
        }

        // Continue with more pages?
        if (createNewPage) {
            // The surface is reused for the next page, so it is wiped to opaque white.
            ps.canvas.drawColor(0xFFFFFFFF); // clear
        }

        pageCount++;

        return true;
    }

    boolean ensureSpace(double ypos, double spaceRequired, PageSurface ps, boolean gotMsg, boolean gotCancel) {
        if (pageHeight <= 0)
            return true; // disabled when variable height is used

        // Within a flow with a nonzero offset, and outside measuring, that offset caps the usable
        // height. While measuring (measurePass 0) or with autoHeight, the page height inside the
        // margins is used instead.
        double maxH = ((!autoHeight) && (baseOffset != 0) && (measurePass < 0)) ? baseOffset : (pageHeight - marginTop - marginBottom); // use the flow offset if set, otherwise the height within the margins
        // The 0.1 tolerance lets content that fills the page exactly still fit despite floating
        // point drift.
        maxH += 0.1; // to avoid minor rounding issues

        // -1 checks space from currentY, and -2 also counts lastHeight. Any other value is an
        // absolute position offset by baseY. Example: maxH 277.1, currentY 270, need 5, lastHeight
        // 4: -1 fits (275), -2 does not (279).
        if (ypos == -1) {
            if (maxH >= (currentY + spaceRequired)) {
                return true;
            }
        } else if (ypos == -2) {
            if (maxH >= (currentY + spaceRequired + lastHeight)) {
                return true;
            }
        } else if (maxH >= (ypos + baseY + spaceRequired)) {
            return true;
        }

        // Store current settings so they can be restored after the new page
        boolean curBold = bold, curItalic = italic, curUnderline = underline, curInverse = inverse;
        String curFontName = fontName;
        double curFontSize = fontSize;
        int curFontColor = fontColor;

        // Generate flow info now
        if ((!autoHeight) && (measurePass < 0)) {
            if (!flowMeasure(ps, gotMsg, gotCancel)) {
                return false;
            }
        }

        // Call endPage on printer or flush page
        StringHolder retData = new StringHolder("");
        boolean isPrinter = (formData != null);
        if (dryRun) isPrinter = false; // not really drawing anything if dry-run
        // On a dry run nothing is fed or flushed, but positions are still reset and pageNumber
        // still advances, so page counting matches a real run.
        if (!dryRun) {
            if (isPrinter) {
                if (formData.endPage(retData) != 0) {
                    logError(728, retData.value);
                    return false;
                }
            } else if (!flushPage(ps, gotMsg, gotCancel, true)) {
                return false;
            }
        }
        baseY = 0;
        currentY = 0;
        pageNumber++;

        // Now process again on the new page
        if (!flowAll(ps, gotMsg, gotCancel)) {
            return false;
        }

        // Restore formatting/font/size if it was changed
        if ((bold != curBold) || (italic != curItalic) || (underline != curUnderline) || (inverse != curInverse) || (!fontName.equals(curFontName)) || (fontSize != curFontSize)) {
            bold = curBold;
            italic = curItalic;
            underline = curUnderline;
            inverse = curInverse;
            fontName = curFontName;
            fontSize = curFontSize;
            if (isPrinter) {
                // Change font
                if (formData.setFont(fontSize, bold, italic, underline, fontName, retData) !=0) {
                    logError(788, retData.value);
                    return false;
                }
            } else {
                ps.paint.setFakeBoldText(bold);
                ps.paint.setUnderlineText(underline);
                ps.paint.setStrikeThruText(inverse);
                // The typeface is requested with style 0. Bold, underline and inverse go through
                // the paint flags instead.
                Typeface tf = CUtil.getTypeface(fontName, 0);
                ps.paint.setTypeface(tf);
            }
        }

        if (fontColor != curFontColor) {
            fontColor = curFontColor;
            if (isPrinter) {
                // Change font color
                if (formData.setTextColor(CUtil.padNumber(Color.red(fontColor),3) + CUtil.padNumber(Color.green(fontColor),3) + CUtil.padNumber(Color.blue(fontColor),3), retData) !=0) {
                    logError(789, retData.value);
                    return false;
                }
            } else {
                ps.paint.setColor(fontColor);
            }
        }

        return true;
    }

    /**
     * Returns the width in layout units, pixels divided by scale. A failed printer measurement
     * returns 0, so the text counts as fitting.
     */
    double measureWidth(boolean isPrinter, PageSurface ps, String text1) {
        if (isPrinter) {
            IntRef sizeW = new IntRef(0);
            StringHolder retData = new StringHolder("");
            if (formData.measureTextWidth(text1, 0x0420, sizeW, retData) != 0) {
                return 0;
            } else {
                return sizeW.value / scale;
            }
        } else {
            Paint paint = ps.paint;
            return paint.measureText(text1) / scale;
        }
    }

    /**
     * Cuts the next line off the front of text and leaves the rest in text. Empty input gives "".
     */
    String takeLine(boolean isPrinter, PageSurface ps, StringHolder text, double maxWidth) {
        if (text.value.equals("")) {
            return "";
        }

        int p = text.value.indexOf(13);
        // A CR ends the line only if the text before it fits. Otherwise the text is wrapped at
        // spaces and the CR stays in the remaining text.
        if (p >= 0) {
            if (measureWidth(isPrinter, ps, CUtil.left(text.value, p)) <= maxWidth) {
                String result = CUtil.left(text.value, p);
                text.value = CUtil.substringFrom(text.value, p + 1);
                return result;
            }
        }

        String result;
        p = text.value.indexOf(' ');
        if (p < 0) {
            result = text.value;
            text.value = "";
            return result;
        }

        result = CUtil.left(text.value, p);
        text.value = CUtil.substringFrom(text.value, p + 1);
        // A first word wider than maxWidth is still returned alone, since words are never split.
        if (measureWidth(isPrinter, ps, result) > maxWidth) {
            return result;
        }
        // Words are added while the line still fits. Example: if "aa bb" fits but "aa bb cc" does
        // not, "aa bb" is returned and text keeps "cc".
        while (true) {
            p = text.value.indexOf(' ');
            double widthToCompare;
            if (p < 0) {
                widthToCompare = measureWidth(isPrinter, ps, result + " " + text.value);
            } else {
                widthToCompare = measureWidth(isPrinter, ps, result + " " + CUtil.left(text.value, p));
            }
            if (widthToCompare > maxWidth) {
                return result;
            }
            if (p < 0) break;
            result += (" " + CUtil.left(text.value, p));
            text.value = CUtil.substringFrom(text.value, p + 1);
        }
        result += (" " + text.value);
        text.value = "";
        return result;
    }

    /**
     * The result is in pixels, not divided by scale as measureWidth is. The sample mixes capitals
     * and a descender so the height covers both.
     */
    double measureTextHeight(PageSurface ps, String text1) {
        // Height of a fixed sample string in the current font
        Rect bnds = new Rect();
        ps.paint.getTextBounds("XI1|", 0, ("XI1|").length(), bnds);

        return bnds.height();
    }
}
