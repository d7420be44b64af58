package com.milerel.kclientlibv40;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import java.io.File;
import java.io.FileInputStream;

/**
 * Executes two-letter layout commands for one form. Output goes either through a PrinterLink or
 * onto a PageSurface's canvas and paint. Positions in commands are form units; scale turns them
 * into device pixels, and cursorX and cursorY are added as a pixel origin afterwards.
 */
public class BitmapPrinter
{
    // NEW FIELDS (P10)
    boolean pageDirty;
    double lineSpacing;

    /**
     * Runs one parsed command. Returns false after logging an error; otherwise true, including for
     * commands this method does not recognise. dryRun and this.dryRun skip all drawing while still
     * doing measurement and position bookkeeping.
     */
    boolean applyCommand(StringHolder cmdText, String[] args,
            IntRef argCount, PageSurface canvas, boolean dryRun, boolean reflow, boolean last)
    {
        StringHolder tagOut = new StringHolder("");
        StringHolder pendingSink = new StringHolder("");

        // The tag must parse first. The tag's text part arrives in tagOut, and several commands
        // use it instead of an argument.
        if (!this.readTag(cmdText, args, argCount, tagOut))
        {
            return false;
        }

        // /IF and EL are handled before the accepting check. Otherwise a branch that is being
        // skipped could never be closed or switched.
        if (cmdText.value.equalsIgnoreCase("/IF")
                || cmdText.value.equalsIgnoreCase("EL"))
        {
            return this.handleConditionCommand(cmdText, args, argCount);
        }
        // While a condition is false, every other command, nested IF included, is consumed without
        // effect.
        if (!this.accepting)
        {
            return true;
        }
        // When last is set, only NI, PR and PP are let through. Anything else is error 572.
        if (last
                && !cmdText.value.equalsIgnoreCase("NI")
                && !cmdText.value.equalsIgnoreCase("PR")
                && !cmdText.value.equalsIgnoreCase("PP"))
        {
            this.logError(572, "Only \"NI\" or \"PR\" can be executed before the \"PP\"!");
            return false;
        }
        // Output goes to the printer link when one is attached, except while simulating
        boolean usePrinterLink = this.formData != null;
        if (this.dryRun)
        {
            usePrinterLink = false;
        }

        // Drawing and state commands run only outside a block and when no buffering is active.
        // Otherwise they fall through to the structural commands below and end up returning true
        // without effect.
        if (!this.inBlock && !this.hasFlag())
        {
            if (cmdText.value.equalsIgnoreCase("IF")
                    || cmdText.value.equalsIgnoreCase("IA")
                    || cmdText.value.equalsIgnoreCase("IO"))
            {
                return this.handleConditionCommand(cmdText, args, argCount);
            }
            // These commands are handed to handleSettingCommand together with the tag text.
            if (cmdText.value.equalsIgnoreCase("SQ")
                    || cmdText.value.equalsIgnoreCase("DM")
                    || cmdText.value.equalsIgnoreCase("HM")
                    || cmdText.value.equalsIgnoreCase("DS")
                    || cmdText.value.equalsIgnoreCase("TS")
                    || cmdText.value.equalsIgnoreCase("NL")
                    || cmdText.value.equalsIgnoreCase("MM")
                    || cmdText.value.equalsIgnoreCase("SP")
                    || cmdText.value.equalsIgnoreCase("CR")
                    || cmdText.value.equalsIgnoreCase("PI"))
            {
                return this.handleSettingCommand(cmdText, args, argCount, tagOut);
            }
            // EP takes no arguments. It finishes the current page and restarts layout at the top
            // of the next.
            if (cmdText.value.equalsIgnoreCase("EP"))
            {
                if (argCount.value != 0)
                {
                    this.logError(670, CDadosCarregados.formatErrorText(5, "EP", -1, ""));
                    return false;
                }
                // The measuring pass runs only when the page height is not automatic and
                // measurePass is below zero.
                if (!this.autoHeight
                        && this.measurePass < 0
                        && !this.flowMeasure(canvas, dryRun, reflow))
                {
                    return false;
                }
                if (usePrinterLink)
                {
                    if (0 != this.formData.endPage(pendingSink))
                    {
                        this.logError(729, pendingSink.value);
                        return false;
                    }
                }
                else if (!this.flushPage(canvas, dryRun, reflow, true))
                {
                    return false;
                }
                // Positions are reset and the page number is incremented before flowAll. Content
                // flowed onto the new page then starts at the top and reads the new number.
                this.baseY = 0;
                this.currentY = 0;
                ++this.pageNumber;
                return this.flowAll(canvas, dryRun, reflow);
            }
            if (cmdText.value.equalsIgnoreCase("BD"))
            {
                if (argCount.value != 1)
                {
                    this.logError(573, CDadosCarregados.formatErrorText(5, "BD", -1, ""));
                    return false;
                }
                // Style flags are on when the argument parses to a non-zero integer. The printer
                // link receives the whole font each time because setFont takes every attribute at
                // once.
                this.bold = CUtil.StringToInt(args[0]) != 0;
                if (usePrinterLink)
                {
                    if (0 != this.formData.setFont(this.fontSize, this.bold,
                            this.italic, this.underline, this.fontName, pendingSink))
                    {
                        this.logError(730, pendingSink.value);
                        return false;
                    }
                }
                else
                {
                    canvas.paint.setFakeBoldText(this.bold);
                }
                return true;
            }
            if (cmdText.value.equalsIgnoreCase("IT"))
            {
                if (argCount.value != 1)
                {
                    this.logError(574, CDadosCarregados.formatErrorText(5, "IT", -1, ""));
                    return false;
                }
                this.italic = CUtil.StringToInt(args[0]) != 0;
                if (usePrinterLink)
                {
                    if (0 != this.formData.setFont(this.fontSize, this.bold,
                            this.italic, this.underline, this.fontName, pendingSink))
                    {
                        this.logError(731, pendingSink.value);
                        return false;
                    }
                }
                return true;
            }
            if (cmdText.value.equalsIgnoreCase("UN"))
            {
                if (argCount.value != 1)
                {
                    this.logError(575, CDadosCarregados.formatErrorText(5, "UN", -1, ""));
                    return false;
                }
                this.underline = CUtil.StringToInt(args[0]) != 0;
                if (usePrinterLink)
                {
                    if (0 != this.formData.setFont(this.fontSize, this.bold,
                            this.italic, this.underline, this.fontName, pendingSink))
                    {
                        this.logError(732, pendingSink.value);
                        return false;
                    }
                }
                else
                {
                    canvas.paint.setUnderlineText(this.underline);
                }
                return true;
            }
            if (cmdText.value.equalsIgnoreCase("ST"))
            {
                if (argCount.value != 1)
                {
                    this.logError(576, CDadosCarregados.formatErrorText(5, "ST", -1, ""));
                    return false;
                }
                // On the canvas, the ST value becomes strike-through on the paint.
                this.inverse = CUtil.StringToInt(args[0]) != 0;
                if (usePrinterLink)
                {
                    if (0 != this.formData.setFont(this.fontSize, this.bold,
                            this.italic, this.underline, this.fontName, pendingSink))
                    {
                        this.logError(733, pendingSink.value);
                        return false;
                    }
                }
                else
                {
                    canvas.paint.setStrikeThruText(this.inverse);
                }
                return true;
            }
            if (cmdText.value.equalsIgnoreCase("FN"))
            {
                if (argCount.value != 1)
                {
                    this.logError(577, CDadosCarregados.formatErrorText(5, "FN", -1, ""));
                    return false;
                }
                this.fontName = args[0];
                if (usePrinterLink)
                {
                    if (0 != this.formData.setFont(this.fontSize, this.bold,
                            this.italic, this.underline, this.fontName, pendingSink))
                    {
                        this.logError(734, pendingSink.value);
                        return false;
                    }
                }
                else
                {
                    Typeface font = CUtil.getTypeface(this.fontName, Typeface.NORMAL);
                    canvas.paint.setTypeface(font);
                }
                return true;
            }
            if (cmdText.value.equalsIgnoreCase("FS"))
            {
                if (argCount.value != 1)
                {
                    this.logError(578, CDadosCarregados.formatErrorText(5, "FS", -1, ""));
                    return false;
                }
                // The point size is truncated to an integer, and so is the DPI derived from scale.
                // The absolute value is kept, so the result is always a non-negative pixel height.
                this.fontSize = Math.abs(CUtil.PointsToHeight(
                        (int) CUtil.StringToDouble(args[0]),
                        (int) CUtil.ScaleToDpi(this.scale)));
                if (usePrinterLink)
                {
                    if (0 != this.formData.setFont(this.fontSize, this.bold,
                            this.italic, this.underline, this.fontName, pendingSink))
                    {
                        this.logError(735, pendingSink.value);
                        return false;
                    }
                }
                else
                {
                    canvas.paint.setTextSize((float) this.fontSize);
                }
                return true;
            }
            if (cmdText.value.equalsIgnoreCase("FC"))
            {
                if (argCount.value != 1)
                {
                    this.logError(579, CDadosCarregados.formatErrorText(5, "FC", -1, ""));
                    return false;
                }
                // The colour is nine digits in three-digit groups: red, green, blue. "255128000"
                // gives rgb(255, 128, 0). The printer link receives the raw string.
                this.fontColor = Color.rgb(
                        CUtil.StringToInt(CUtil.left(args[0], 3)),
                        CUtil.StringToInt(CUtil.mid(args[0], 3, 3)),
                        CUtil.StringToInt(CUtil.mid(args[0], 6, 3)));
                if (usePrinterLink)
                {
                    if (0 != this.formData.setTextColor(args[0], pendingSink))
                    {
                        this.logError(736, pendingSink.value);
                        return false;
                    }
                }
                else
                {
                    canvas.paint.setColor(this.fontColor);
                }
                this.pageDirty = true;
                return true;
            }
            if (cmdText.value.equalsIgnoreCase("IM"))
            {
                if (argCount.value != 5)
                {
                    this.logError(580, CDadosCarregados.formatErrorText(5, "IM", -1, ""));
                    return false;
                }
                double yPos = CUtil.StringToDouble(args[1]);
                double reqWidth = CUtil.StringToDouble(args[2]);
                double reqHeight = CUtil.StringToDouble(args[3]);
                String stretchMode = args[4];
                // The file name comes from the tag text, not from the arguments. A name not
                // starting with "/" is taken relative to lineText.
                String fileName = CUtil.convertPath(tagOut.value);
                if (!fileName.startsWith("/"))
                {
                    fileName = this.lineText + "/" + fileName;
                }
                // In modes 2 and 3, a missing file name or missing file skips the image silently
                // and returns success. In modes 0 and 1 the decode goes ahead, and an exception is
                // reported as error 581.
                if (stretchMode.equals("2") || stretchMode.equals("3"))
                {
                    if (tagOut.value.length() == 0)
                    {
                        return true;
                    }
                    if (!CUtil.fileExists(fileName))
                    {
                        return true;
                    }
                }
                Bitmap bitmap = null;
                int srcHeight;
                int srcWidth;
                try
                {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first decode reads only the image size, without allocating pixels. That
                    // size is all the measuring passes and the printer link need.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(fileName, options);
                    srcHeight = options.outHeight;
                    srcWidth = options.outWidth;
                    // Pixels are decoded only when this pass draws on the canvas. On every other
                    // path bitmap stays null and is never used.
                    if (!usePrinterLink && !dryRun && !this.dryRun)
                    {
                        options.inMutable = true;
                        options.inJustDecodeBounds = false;
                        bitmap = BitmapFactory.decodeFile(fileName, options);
                    }
                }
                catch (Exception ex)
                {
                    this.logError(581, "Unable to load image file!\r\n"
                            + ex.getMessage());
                    return false;
                }
                // Modes 1 and 3 fit the image into the requested box. With no width or height
                // given there is nothing to fit into, so they fall back to mode 0, which uses the
                // image's own size.
                if ((stretchMode.equals("1") || stretchMode.equals("3"))
                        && (reqWidth == 0 && reqHeight == 0))
                {
                    stretchMode = "0";
                }
                // Requested sizes are converted from form units to pixels before fitting. srcWidth
                // and srcHeight are already in pixels.
                reqWidth *= this.scale;
                reqHeight *= this.scale;
                if (stretchMode.equals("1") || stretchMode.equals("3"))
                {
                    DoubleHolder fitW = new DoubleHolder(reqWidth);
                    DoubleHolder fitH = new DoubleHolder(reqHeight);
                    this.scaleToFit(srcWidth, srcHeight, reqWidth, reqHeight, fitW, fitH);
                    reqWidth = fitW.value;
                    reqHeight = fitH.value;
                }
                // A zero dimension after fitting means the image's own pixel size. For example,
                // reqWidth 0 with a 300-pixel-wide file gives outWidth 300.
                double outWidth = reqWidth == 0 ? srcWidth : reqWidth;
                double outHeight = reqHeight == 0 ? srcHeight : reqHeight;
                // The pixel height is converted back to form units because ensureSpace, currentY
                // and lastHeight all work in form units.
                double measureHeight = outHeight / this.scale;
                // ensureSpace receives the raw y, negative codes included, plus the height in form
                // units. It runs before y is resolved, so the resolution below reads baseY,
                // currentY and lastHeight as they are after that call.
                if (!this.ensureSpace(yPos, measureHeight, canvas, dryRun, reflow))
                {
                    return false;
                }
                // Vertical position codes, as used throughout: a value of zero or more is relative
                // to baseY and becomes the new currentY. -1 reuses currentY (same row as the
                // previous item). -2 moves currentY down by lastHeight (the row below it).
                // Example: baseY 100, currentY 40, lastHeight 12. y = 5 gives 105 and currentY
                // 105; -1 gives 40; -2 gives 52 and currentY 52. Here any other negative value is
                // used as it stands.
                if (yPos >= 0)
                {
                    yPos += this.baseY;
                    this.currentY = yPos;
                }
                else if (yPos == -1.0)
                {
                    yPos = this.currentY;
                }
                else if (yPos == -2.0)
                {
                    yPos = this.currentY += this.lastHeight;
                }
                if (usePrinterLink)
                {
                    if (!dryRun && !this.dryRun)
                    {
                        // The x argument is parsed as an integer, so a fractional x is truncated
                        // while y keeps its fraction. Positions become pixels as cursor + value *
                        // scale, then are cast to int.
                        if (0 != this.formData.drawImage(fileName,
                                (int) (this.cursorX + CUtil.StringToInt(args[0]) * this.scale),
                                (int) (this.cursorY + yPos * this.scale), (int) outWidth,
                                (int) outHeight, pendingSink))
                        {
                            this.logError(737, pendingSink.value);
                            return false;
                        }
                    }
                }
                else if (!dryRun && !this.dryRun)
                {
                    canvas.canvas.drawBitmap(bitmap,
                            new Rect(0, 0, srcWidth, srcHeight), new Rect(
                            (int) (this.cursorX + CUtil.StringToInt(args[0])
                                    * this.scale),
                            (int) (this.cursorY + yPos * this.scale),
                            (int) (this.cursorX + CUtil.StringToInt(args[0])
                                    * this.scale + outWidth),
                            (int) (this.cursorY + yPos * this.scale + outHeight)),
                            canvas.paint);
                }
                // lastHeight is stored in form units so a following -2 position moves below the
                // image.
                this.lastHeight = outHeight / this.scale;
                this.pageDirty = true;
                return true;
            }
            if (cmdText.value.equalsIgnoreCase("IB"))
            {
                if (argCount.value != 14)
                {
                    this.logError(689, CDadosCarregados.formatErrorText(5, "IB", -1, ""));
                    return false;
                }
                // The image content is the resolved field after field substitution. An empty
                // result draws nothing and leaves lastHeight and the counter untouched.
                String content = this.applyCharMap(this.formatField(args[0], args[1],
                        "N", "-1"));
                if (content.equals(""))
                {
                    return true;
                }
                // All temporary images go into a KPrinter_Temp folder in basePath's directory. The
                // folder is created on first use.
                if (!(new File(CUtil.formatDirPath(this.basePath, false)
                        + "KPrinter_Temp")).exists())
                {
                    (new File(CUtil.formatDirPath(this.basePath, false)
                            + "KPrinter_Temp")).mkdirs();
                }
                // The counter gives every IB call its own file within this object's lifetime. With
                // tempFileCounter 3 the name ends in KPrinter_TempFile_3.bmp. The backslash path
                // is passed through convertPath like other paths here.
                String srcPath = CUtil.convertPath(CUtil.formatDirPath(this.basePath, false)
                        + "KPrinter_Temp\\KPrinter_TempFile_"
                        + CUtil.IntToString(this.tempFileCounter) + ".bmp");
                ++this.tempFileCounter;
                int imageType = CUtil.StringToInt(args[2]);
                CUtil.StringToInt(args[3]);
                // The y position is parsed as an integer here, unlike the other commands, so
                // fractional values are truncated.
                double yPos = CUtil.StringToInt(args[4]);
                double reqWidth = CUtil.StringToDouble(args[5]);
                double reqHeight = CUtil.StringToDouble(args[6]);
                boolean forceScale = args[7].equals("1")
                        || args[7].equals("Y");
                int zoomX = CUtil.StringToInt(args[8]);
                double zoom = CUtil.StringToDouble(args[9]);
                int rotation = CUtil.StringToInt(args[10]);
                boolean forceBitmap = args[11].equals("1")
                        || args[11].equals("Y");
                int density = CUtil.StringToInt(args[12]);
                boolean showDialog = args[13].equals("1")
                        || args[13].equals("Y");
                // zoomX values of 1 or below are raised to 2. Any rotation other than 90, 180 or
                // 270 becomes 0.
                if (zoomX <= 1)
                {
                    zoomX = 2;
                }
                if (rotation != 90 && (rotation != 180 && rotation != 270))
                {
                    rotation = 0;
                }
                // Width and height reach renderBarcodeImage in pixels, truncated to int. A non-empty
                // returned string is an error message; an empty one means the file was written.
                pendingSink.value = this.renderBarcodeImage(srcPath,
                        content, imageType, (int) (this.scale * reqWidth),
                        (int) (this.scale * reqHeight), forceScale, zoomX, zoom, rotation,
                        density, forceBitmap, 1);
                if (!pendingSink.value.equals(""))
                {
                    this.logError(690, CDadosCarregados.getErrorText(23) + "\r\n" + pendingSink.value);
                    return false;
                }
                Bitmap bitmap;
                try
                {
                    // The generated file is always fully decoded, even on dry runs, because its
                    // size decides how much space is reserved.
                    bitmap = BitmapFactory
                            .decodeStream(new FileInputStream(srcPath));
                }
                catch (Exception ex)
                {
                    this.logError(691, "Unable to load image file!\r\n"
                            + ex.getMessage());
                    return false;
                }
                // The requested sizes are truncated to whole form units. A zero height reserves
                // the decoded bitmap's height converted back to form units.
                int heightUnits = (int) reqHeight;
                int widthUnits = (int) reqWidth;
                double spaceHeight = heightUnits == 0
                        ? bitmap.getHeight() / this.scale
                        : heightUnits;
                if (!this.ensureSpace(yPos, spaceHeight, canvas, dryRun, reflow))
                {
                    return false;
                }
                if (yPos >= 0)
                {
                    yPos += this.baseY;
                    this.currentY = yPos;
                }
                else if (yPos == -1.0)
                {
                    yPos = this.currentY;
                }
                else if (yPos == -2.0)
                {
                    yPos = this.currentY += this.lastHeight;
                }
                // Zero width or height falls back to the bitmap's own pixel size. These sizes go
                // to the printer link and into lastHeight.
                int widthPx = widthUnits == 0
                        ? bitmap.getWidth()
                        : (int) (widthUnits * this.scale);
                int heightPx = heightUnits == 0
                        ? bitmap.getHeight()
                        : (int) (heightUnits * this.scale);
                if (usePrinterLink)
                {
                    if (!dryRun && !this.dryRun
                            && (0 != this.formData.drawImage(srcPath,
                            (int) (this.cursorX + CUtil.StringToInt(args[3]) * this.scale),
                            (int) (this.cursorY + yPos * this.scale), widthPx,
                            heightPx, pendingSink)))
                    {
                        this.logError(737, pendingSink.value);
                        return false;
                    }
                }
                else if (!dryRun && !this.dryRun)
                {
                    canvas.canvas.drawBitmap(bitmap,
                            new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                            new Rect(
                                    (int) (this.cursorX + CUtil.StringToInt(args[3])
                                            * this.scale),
                                    (int) (this.cursorY + yPos * this.scale),
                                    (int) (this.cursorX + CUtil.StringToInt(args[3])
                                            * this.scale + bitmap.getWidth()),
                                    (int) (this.cursorY + yPos * this.scale
                                            + bitmap.getHeight())), canvas.paint);
                }
                // lastHeight is in form units, so a following -2 position moves below the image.
                this.lastHeight = heightPx / this.scale;
                return true;
            }
            if (cmdText.value.equalsIgnoreCase("CX"))
            {
                if (argCount.value != 5)
                {
                    this.logError(583, CDadosCarregados.formatErrorText(5, "CX", -1, ""));
                    return false;
                }
                double destY = CUtil.StringToDouble(args[1]);
                double destToY = CUtil.StringToDouble(args[3]);

                // For an absolute y, args[3] is the bottom edge, so the reserved height is the
                // difference. For a negative y code, args[3] is itself the height below the
                // resolved row.
                if (destY >= 0)
                {
                    if (!this.ensureSpace(destY, destToY - destY, canvas, dryRun, reflow))
                    {
                        return false;
                    }
                }
                else if (!this.ensureSpace(destY, destToY, canvas, dryRun, reflow))
                {
                    return false;
                }

                // Example: y = -1, currentY 40, args[3] = 20 gives a rectangle from 40 to 60. y =
                // 10 with baseY 100 and args[3] = 30 gives 110 to 130.
                if (destY >= 0)
                {
                    destToY += this.baseY;
                    this.currentY = destY += this.baseY;
                }
                else if (destY == -1.0)
                {
                    destY = this.currentY;
                    destToY = destY + destToY;
                }
                else if (destY < -1.0)
                {
                    destY = this.currentY += this.lastHeight;
                    destToY = destY + destToY;
                }
                // bounds keeps fractional pixels for the printer link. rect holds the same box
                // truncated to whole pixels for the canvas.
                LayoutBounds bounds = new LayoutBounds(
                        this.cursorX + CUtil.StringToInt(args[0]) * this.scale,
                        this.cursorY + destY * this.scale,
                        this.cursorX + CUtil.StringToInt(args[2]) * this.scale,
                        this.cursorY + destToY * this.scale);
                Rect rect = new Rect(
                        (int) (this.cursorX + CUtil.StringToInt(args[0]) * this.scale),
                        (int) (this.cursorY + destY * this.scale),
                        (int) (this.cursorX + CUtil.StringToInt(args[2]) * this.scale),
                        (int) (this.cursorY + destToY * this.scale));
                if (!dryRun && !this.dryRun)
                {
                    if (usePrinterLink)
                    {
                        if (0 != this.formData.drawRectangle(bounds, pendingSink))
                        {
                            this.logError(739, pendingSink.value);
                            return false;
                        }
                    }
                    else
                    {
                        // Anti-aliasing is off for the outline so each nested one-pixel rectangle
                        // lands on whole pixels. STROKE draws only the border. The paint is then
                        // returned to FILL_AND_STROKE with anti-aliasing on.
                        canvas.paint.setAntiAlias(false);
                        canvas.paint.setStyle(Paint.Style.STROKE);
                        canvas.canvas.drawRect(rect, canvas.paint);
                        canvas.paint.setStyle(Paint.Style.FILL_AND_STROKE);
                        canvas.paint.setAntiAlias(true);
                    }
                }

                // Border thickness: one rectangle per pixel, each shrunk by one
                int remainingLines;
                if (CUtil.StringToInt(args[4]) == 0)
                {
                    remainingLines = 1;
                }
                else
                {
                    remainingLines = (int) (CUtil.StringToInt(args[4]) * this.scale);
                }
                // Thickness 0 draws a single outline. Otherwise thickness * scale outlines are
                // drawn, each one pixel inside the last. Thickness 2 at scale 3 gives 6 outlines.
                // The loop stops early once the box has no width or height left.
                for (int i = 1; i < remainingLines; ++i)
                {
                    bounds.deflate(1, 1, 1, 1);
                    if (bounds.getHeight() <= 0 || bounds.getWidth() <= 0)
                    {
                        break;
                    }
                    if (!dryRun && !this.dryRun)
                    {
                        rect.set(bounds.getLeft(), bounds.getTop(), bounds.getRight(),
                                bounds.getBottom());
                        if (usePrinterLink)
                        {
                            if (0 != this.formData.drawRectangle(bounds, pendingSink))
                            {
                                this.logError(740, pendingSink.value);
                                return false;
                            }
                        }
                        else
                        {
                            canvas.paint.setAntiAlias(false);
                            canvas.paint.setStyle(Paint.Style.STROKE);
                            canvas.canvas.drawRect(rect, canvas.paint);
                            canvas.paint.setStyle(Paint.Style.FILL_AND_STROKE);
                            canvas.paint.setAntiAlias(true);
                        }
                    }
                }
                // lastHeight is the rectangle's height in form units.
                this.lastHeight = destToY - destY;
                return true;
            }
            if (cmdText.value.equalsIgnoreCase("CF"))
            {
                if (argCount.value != 4)
                {
                    this.logError(584, CDadosCarregados.formatErrorText(5, "CF", -1, ""));
                    return false;
                }
                // y is the centre of the circle, and the radius (truncated to an integer here) is
                // the height handed to ensureSpace.
                double yPos = CUtil.StringToDouble(args[1]);
                double reqHeight = CUtil.StringToInt(args[2]);
                if (!this.ensureSpace(yPos, reqHeight, canvas, dryRun, reflow))
                {
                    return false;
                }
                if (yPos >= 0)
                {
                    yPos += this.baseY;
                    this.currentY = yPos;
                }
                else if (yPos == -1.0)
                {
                    yPos = this.currentY;
                }
                else if (yPos < -1.0)
                {
                    yPos = this.currentY += this.lastHeight;
                }
                double radius = CUtil.StringToDouble(args[2]);
                // The box is the centre plus or minus the radius, scaled. With x = 50, y = 30,
                // radius 10 and scale 2, it runs from cursorX + 80 to cursorX + 120 across and
                // from cursorY + 40 to cursorY + 80 down.
                LayoutBounds bounds = new LayoutBounds(this.cursorX
                        + (CUtil.StringToDouble(args[0]) - radius) * this.scale,
                        this.cursorY + (yPos - radius) * this.scale,
                        this.cursorX + (CUtil.StringToDouble(args[0]) + radius)
                                * this.scale,
                        this.cursorY + (yPos + radius) * this.scale);
                RectF oval = new RectF(bounds.getLeft(), bounds.getTop(), bounds.getRight(),
                        bounds.getBottom());
                if (!dryRun && !this.dryRun)
                {
                    if (usePrinterLink)
                    {
                        if (0 != this.formData.drawEllipse(bounds, pendingSink))
                        {
                            this.logError(741, pendingSink.value);
                            return false;
                        }
                    }
                    else
                    {
                        canvas.paint.setStyle(Paint.Style.STROKE);
                        canvas.canvas.drawOval(oval, canvas.paint);
                        canvas.paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    }
                }

                int remainingRadius;
                if (CUtil.StringToInt(args[3]) == 0)
                {
                    remainingRadius = 1;
                }
                else
                {
                    remainingRadius = (int) (CUtil.StringToDouble(args[3]) * this.scale);
                }
                // As for rectangles, thickness * scale concentric ovals are drawn, each shrunk by
                // one pixel per side. Thickness 0 draws a single oval.
                for (int i = 1; i < remainingRadius; ++i)
                {
                    bounds.deflate(1, 1, 1, 1);
                    if (bounds.getHeight() <= 0 || bounds.getWidth() <= 0)
                    {
                        break;
                    }
                    if (!dryRun && !this.dryRun)
                    {
                        oval.set(bounds.getLeft(), bounds.getTop(), bounds.getRight(),
                                bounds.getBottom());
                        if (usePrinterLink)
                        {
                            if (0 != this.formData.drawEllipse(bounds, pendingSink))
                            {
                                this.logError(741, pendingSink.value);
                                return false;
                            }
                        }
                        else
                        {
                            canvas.paint.setStyle(Paint.Style.STROKE);
                            canvas.canvas.drawOval(oval, canvas.paint);
                            canvas.paint.setStyle(Paint.Style.FILL_AND_STROKE);
                        }
                    }
                }
                // lastHeight is the diameter in form units.
                this.lastHeight = radius * 2;
                return true;
            }
            if (cmdText.value.equalsIgnoreCase("LN"))
            {
                if (argCount.value != 5)
                {
                    this.logError(585, CDadosCarregados.formatErrorText(5, "LN", -1, ""));
                    return false;
                }
                double yPos = CUtil.StringToDouble(args[1]);
                double yEnd = CUtil.StringToDouble(args[3]);
                // Only a leading minus sign on the width sets this. The width itself is its
                // absolute value scaled to pixels, or 1 pixel when it is 0.
                boolean vertical = CUtil.left(args[4], 1).equals("-");
                double lineWidth = CUtil.StringToDouble(args[4]) == 0 ? 1
                        : Math.abs(CUtil.StringToDouble(args[4])) * this.scale;
                // With an absolute start, the space reserved is the span between the two y values
                // in whichever order they come. With a negative code, args[3] is an offset from
                // the resolved row and is reserved as given.
                if (yPos >= 0)
                {
                    if (yPos < yEnd)
                    {
                        if (!this.ensureSpace(yPos, yEnd - yPos, canvas, dryRun, reflow))
                        {
                            return false;
                        }
                    }
                    else if (!this.ensureSpace(yEnd, yPos - yEnd, canvas, dryRun, reflow))
                    {
                        return false;
                    }
                    yPos += this.baseY;
                    yEnd += this.baseY;
                    this.currentY = yPos;
                }
                else if (yPos == -1.0)
                {
                    if (!this.ensureSpace(yPos, yEnd, canvas, dryRun, reflow))
                    {
                        return false;
                    }
                    // For -1 and below, the end y is relative to the resolved start. y = -1,
                    // currentY 40 and args[3] = 5 give a line from 40 to 45.
                    yEnd += yPos = this.currentY;
                }
                else if (yPos < -1.0)
                {
                    if (!this.ensureSpace(yPos, yEnd, canvas, dryRun, reflow))
                    {
                        return false;
                    }
                    yEnd += yPos = this.currentY += this.lastHeight;
                }
                // The pixel coordinates here exclude cursorX and cursorY, which are added only
                // when the line is drawn.
                if (!dryRun && !this.dryRun)
                {
                    int xStart = (int) (CUtil.StringToDouble(args[0]) * this.scale);
                    int yStart = (int) (yPos * this.scale);
                    int xEnd = (int) (CUtil.StringToDouble(args[2]) * this.scale);
                    int yEndPx = (int) (yEnd * this.scale);
                    if (vertical)
                    {
                        // A leading minus on the width shifts a zero-length-in-x line so that its
                        // thickness ends on the next whole form unit past x. For example, x = 10,
                        // scale 2 and width -2 (lineWidth 4) give ceil(4 / 2) = 2, so (10 + 2) * 2
                        // - 4 = 20. A width of -1.5 (lineWidth 3) gives 24 - 3 = 21.
                        if (xStart == xEnd)
                        {
                            xEnd = (int) ((CUtil.StringToDouble(args[0]) + Math
                                    .ceil(lineWidth / (double) this.scale))
                                    * this.scale)
                                    - (int) lineWidth;
                            xStart = xEnd;
                        }
                        else if (yStart == yEndPx)
                        {
                            // The same minus-sign shift for a line whose ends share a row: the
                            // thickness ends on the next whole form unit below the resolved y.
                            // These coordinates still exclude cursorX and cursorY, which are added
                            // only when drawing.
                            yEndPx = (int) ((Math.ceil(lineWidth
                                    / (double) this.scale) + yPos) * this.scale)
                                    - (int) lineWidth;
                            yStart = yEndPx;
                        }
                    }
                    if (usePrinterLink)
                    {
                        if (0 != this.formData.drawLine(
                                (int) (this.cursorX + xStart),
                                (int) (this.cursorY + yStart),
                                (int) (this.cursorX + xEnd),
                                (int) (this.cursorY + yEndPx), (int) lineWidth,
                                pendingSink))
                        {
                            this.logError(742, pendingSink.value);
                            return false;
                        }
                    }
                    else
                    {
                        // A stroke is centred on its path, so the canvas path moves a straight
                        // line by half its width. The line then covers the given coordinate
                        // onward. A width of 4 at x = 20 covers 20..24 instead of 18..22. The
                        // printer link receives the unshifted coordinates.
                        if (xStart == xEnd)
                        {
                            xStart += (int) Math.floor(lineWidth / 2);
                            xEnd = xStart;
                        }
                        else if (yStart == yEndPx)
                        {
                            yStart += (int) Math.floor(lineWidth / 2);
                            yEndPx = yStart;
                        }
                        // Anti-aliasing is off so the stroke lands on whole pixels. Afterwards the
                        // paint goes back to FILL_AND_STROKE with anti-aliasing on, the state
                        // every drawing step in this method leaves it in.
                        canvas.paint.setAntiAlias(false);
                        canvas.paint.setStyle(Paint.Style.STROKE);
                        Paint.Cap capStyle = canvas.paint.getStrokeCap();
                        // BUTT caps keep the line from running half a width past each end. The
                        // previous cap and stroke width are put back after the draw, because every
                        // other command shares this paint.
                        canvas.paint.setStrokeCap(Paint.Cap.BUTT);
                        float strokeWidth = canvas.paint.getStrokeWidth();
                        canvas.paint.setStrokeWidth((int) lineWidth);
                        canvas.canvas.drawLine(
                                (float) (this.cursorX + xStart),
                                (float) (this.cursorY + yStart),
                                (float) (this.cursorX + xEnd),
                                (float) (this.cursorY + yEndPx), canvas.paint);
                        canvas.paint.setStrokeWidth(strokeWidth);
                        canvas.paint.setStrokeCap(capStyle);
                        canvas.paint.setStyle(Paint.Style.FILL_AND_STROKE);
                        canvas.paint.setAntiAlias(true);
                    }
                }
                // lastHeight is the vertical extent of the line in form units. It is negative when
                // the end lies above the start.
                this.lastHeight = yEnd - yPos;
                return true;
            }
            if (cmdText.value.equalsIgnoreCase("CT"))
            {
                if (argCount.value != 4)
                {
                    this.logError(586, CDadosCarregados.formatErrorText(5, "CT", -1, ""));
                    return false;
                }
                tagOut.value = this.applyCharMap(tagOut.value);
                // While AP capture is active, the substituted text is appended to the capture
                // buffer and nothing is measured or drawn.
                if (this.capturing)
                {
                    this.captureBuffer += tagOut.value;
                    return true;
                }
                double yPos = CUtil.StringToDouble(args[2]);
                LayoutBounds bounds = new LayoutBounds();
                double textHeight;
                if (usePrinterLink)
                {
                    // The printer link reports height in pixels. Dividing by scale gives form
                    // units, as on the canvas path.
                    IntRef height = new IntRef(0);
                    if (0 != this.formData.measureText(tagOut.value,
                            1056, height, pendingSink))
                    {
                        this.logError(743, pendingSink.value);
                        return false;
                    }
                    textHeight = height.value / this.scale;
                }
                else
                {
                    textHeight = this.measureTextHeight(canvas, tagOut.value)
                            / this.scale;
                }
                // The row pitch is 1.4 times the text height. For example, text 10 units high
                // reserves 14 units and sets lastHeight to 14. The drawing box itself is only
                // textHeight tall.
                double lineHeight = textHeight * 1.4;
                if (!this.ensureSpace(yPos, lineHeight, canvas, dryRun, reflow))
                {
                    return false;
                }
                if (yPos >= 0)
                {
                    yPos += this.baseY;
                    this.currentY = yPos;
                }
                else if (yPos == -1.0)
                {
                    yPos = this.currentY;
                }
                else
                {
                    yPos = this.currentY += this.lastHeight;
                }
                // Alignment in the low bits: 2 = right, 1 = center, 0 = left
                int flags;
                if (args[0].equalsIgnoreCase("R"))
                {
                    flags = 34;
                }
                else if (args[0].equalsIgnoreCase("C"))
                {
                    flags = 33;
                }
                else
                {
                    flags = 32;
                }
                bounds.set(
                        this.cursorX + CUtil.StringToDouble(args[1]) * this.scale,
                        this.cursorY + yPos * this.scale,
                        this.cursorX + (CUtil.StringToDouble(args[1]) + CUtil.StringToDouble(args[3]))
                                * this.scale,
                        this.cursorY + (yPos + textHeight) * this.scale);
                if (!dryRun && !this.dryRun)
                {
                    if (usePrinterLink)
                    {
                        if (0 != this.formData.drawText(tagOut.value, bounds, flags,
                                pendingSink))
                        {
                            this.logError(744, pendingSink.value);
                            return false;
                        }
                    }
                    else
                    {
                        // The canvas path does not wrap. The text is cut to the characters that
                        // fit the box width, measured with the current paint.
                        tagOut.value = CUtil.left(tagOut.value,
                                canvas.paint.breakText(tagOut.value, true,
                                        bounds.getWidth(), null));
                        // drawText places the baseline, so it is set one text height below the top
                        // of the box. Right and centre alignment anchor at the right edge and at
                        // the midpoint.
                        if ((flags & 2) != 0)
                        {
                            canvas.paint.setTextAlign(Paint.Align.RIGHT);
                            canvas.canvas.drawText(tagOut.value, bounds.getRight(),
                                    (float) (bounds.getTop() + textHeight * this.scale),
                                    canvas.paint);
                        }
                        else if ((flags & 1) != 0)
                        {
                            canvas.paint.setTextAlign(Paint.Align.CENTER);
                            canvas.canvas.drawText(tagOut.value, bounds.getLeft()
                                    + bounds.getWidth() / 2,
                                    (float) (bounds.getTop() + textHeight * this.scale),
                                    canvas.paint);
                        }
                        else
                        {
                            canvas.paint.setTextAlign(Paint.Align.LEFT);
                            canvas.canvas.drawText(tagOut.value, bounds.getLeft(),
                                    (float) (bounds.getTop() + textHeight * this.scale),
                                    canvas.paint);
                        }
                    }
                }
                this.lastHeight = lineHeight;
                return true;
            }
            if (cmdText.value.equalsIgnoreCase("CA"))
            {
                if (argCount.value != 8)
                {
                    this.logError(587, CDadosCarregados.formatErrorText(5, "CA", -1, ""));
                    return false;
                }
                // The text comes from formatField over args 0, 1, 2 and 7. Args 3 to 6 give
                // alignment, x, y and width.
                tagOut.value = this.formatField(args[0],
                        args[1], args[2], args[7]);
                tagOut.value = this.applyCharMap(tagOut.value);
                if (this.capturing)
                {
                    this.captureBuffer += tagOut.value;
                    return true;
                }
                double yPos = CUtil.StringToDouble(args[5]);
                LayoutBounds bounds = new LayoutBounds();
                double textHeight;
                if (usePrinterLink)
                {
                    IntRef height = new IntRef(0);
                    if (0 != this.formData.measureText(tagOut.value,
                            1056, height, pendingSink))
                    {
                        this.logError(745, pendingSink.value);
                        return false;
                    }
                    textHeight = height.value / this.scale;
                }
                else
                {
                    textHeight = this.measureTextHeight(canvas, tagOut.value)
                            / this.scale;
                }
                double lineHeight = textHeight * 1.4;
                if (!this.ensureSpace(yPos, lineHeight, canvas, dryRun, reflow))
                {
                    return false;
                }
                if (yPos >= 0)
                {
                    yPos += this.baseY;
                    this.currentY = yPos;
                }
                else if (yPos == -1.0)
                {
                    yPos = this.currentY;
                }
                else
                {
                    yPos = this.currentY += this.lastHeight;
                }
                int flags;
                if (args[3].equalsIgnoreCase("R"))
                {
                    flags = 34;
                }
                else if (args[3].equalsIgnoreCase("C"))
                {
                    flags = 33;
                }
                else
                {
                    flags = 32;
                }
                bounds.set(
                        this.cursorX + CUtil.StringToDouble(args[4]) * this.scale,
                        this.cursorY + yPos * this.scale,
                        this.cursorX + (CUtil.StringToDouble(args[4]) + CUtil.StringToDouble(args[6]))
                                * this.scale,
                        this.cursorY + (yPos + textHeight) * this.scale);
                if (!dryRun && !this.dryRun)
                {
                    if (usePrinterLink)
                    {
                        if (0 != this.formData.drawText(tagOut.value, bounds, flags,
                                pendingSink))
                        {
                            this.logError(746, pendingSink.value);
                            return false;
                        }
                    }
                    else
                    {
                        tagOut.value = CUtil.left(tagOut.value,
                                canvas.paint.breakText(tagOut.value, true,
                                        bounds.getWidth(), null));
                        if ((flags & 2) != 0)
                        {
                            canvas.paint.setTextAlign(Paint.Align.RIGHT);
                            canvas.canvas.drawText(tagOut.value, bounds.getRight(),
                                    (float) (bounds.getTop() + textHeight * this.scale),
                                    canvas.paint);
                        }
                        else if ((flags & 1) != 0)
                        {
                            canvas.paint.setTextAlign(Paint.Align.CENTER);
                            canvas.canvas.drawText(tagOut.value, bounds.getLeft()
                                    + bounds.getWidth() / 2,
                                    (float) (bounds.getTop() + textHeight * this.scale),
                                    canvas.paint);
                        }
                        else
                        {
                            canvas.paint.setTextAlign(Paint.Align.LEFT);
                            canvas.canvas.drawText(tagOut.value, bounds.getLeft(),
                                    (float) (bounds.getTop() + textHeight * this.scale),
                                    canvas.paint);
                        }
                    }
                }
                // An empty field leaves lastHeight unchanged, so a following -2 position still
                // moves by the height of the item before it.
                if (!tagOut.value.equals(""))
                {
                    this.lastHeight = lineHeight;
                }
                return true;
            }
            if (cmdText.value.equalsIgnoreCase("CM"))
            {
                if (argCount.value != 9)
                {
                    this.logError(588, CDadosCarregados.formatErrorText(5, "CM", -1, ""));
                    return false;
                }
                // Args 8 is the box height in form units. Args 6 is the width passed to takeLine
                // and used for the box.
                String fieldText = this.formatField(args[0], args[1],
                        args[2], args[7]);
                double maxHeight = CUtil.StringToDouble(args[8]);
                String text = this.applyCharMap(fieldText);
                if (this.capturing)
                {
                    this.captureBuffer += text;
                    return true;
                }
                // A negative max height, or one that does not parse as a number at or above zero,
                // selects line-by-line output. Otherwise the text is confined to a box of that
                // height.
                if (!(maxHeight >= 0.0))
                {
                    // No fixed height: print line by line, each on its own row
                    StringHolder remaining = new StringHolder(this.normalizeNewlines(text));
                    String line = this.takeLine(usePrinterLink, canvas, remaining,
                            CUtil.StringToDouble(args[6]));
                    boolean firstLine = true;
                    // The loop runs while takeLine returned text or something remains. An empty
                    // line taken from the middle of the text therefore still uses a row.
                    while (!line.equals("") || !remaining.value.equals(""))
                    {
                        double lineYPos = CUtil.StringToDouble(args[5]);
                        // Every line after the first moves down. A -1 position becomes -2, so it
                        // follows the previous line. baseY is also raised by the last line height,
                        // which pushes absolute positions down. baseY keeps these additions after
                        // the command returns, so later absolute positions on the page are offset
                        // by them too.
                        if (!firstLine)
                        {
                            if (lineYPos == -1.0)
                            {
                                lineYPos = -2.0;
                            }
                            this.baseY += this.lastHeight;
                        }
                        LayoutBounds bounds = new LayoutBounds();
                        double textHeight;
                        if (usePrinterLink)
                        {
                            IntRef height = new IntRef(0);
                            if (0 != this.formData.measureText(line,
                                    1056, height, pendingSink))
                            {
                                this.logError(1007, pendingSink.value);
                                return false;
                            }
                            textHeight = height.value / this.scale;
                        }
                        else
                        {
                            textHeight = this.measureTextHeight(canvas, line) / this.scale;
                        }
                        double lineHeight = textHeight * 1.4;
                        if (!this.ensureSpace(lineYPos, lineHeight, canvas,
                                dryRun, reflow))
                        {
                            return false;
                        }
                        if (lineYPos >= 0)
                        {
                            lineYPos += this.baseY;
                            this.currentY = lineYPos;
                        }
                        else if (lineYPos == -1.0)
                        {
                            lineYPos = this.currentY;
                        }
                        else
                        {
                            lineYPos = this.currentY += this.lastHeight;
                        }
                        int flags;
                        if (args[3].equalsIgnoreCase("R"))
                        {
                            flags = 34;
                        }
                        else if (args[3].equalsIgnoreCase("C"))
                        {
                            flags = 33;
                        }
                        else
                        {
                            flags = 32;
                        }
                        bounds.set(
                                this.cursorX + CUtil.StringToDouble(args[4]) * this.scale,
                                this.cursorY + lineYPos * this.scale,
                                this.cursorX + (CUtil.StringToDouble(args[4]) + CUtil.StringToDouble(args[6]))
                                        * this.scale,
                                this.cursorY + (lineYPos + textHeight) * this.scale);
                        if (!dryRun && !this.dryRun)
                        {
                            if (usePrinterLink)
                            {
                                if (0 != this.formData.drawText(line, bounds,
                                        flags, pendingSink))
                                {
                                    this.logError(1006, pendingSink.value);
                                    return false;
                                }
                            }
                            else
                            {
                                String clipped = CUtil.left(line,
                                        canvas.paint.breakText(line, true,
                                                bounds.getWidth(), null));
                                if ((flags & 2) != 0)
                                {
                                    canvas.paint.setTextAlign(Paint.Align.RIGHT);
                                    canvas.canvas.drawText(clipped,
                                            bounds.getRight(),
                                            (float) (bounds.getTop() + textHeight
                                                    * this.scale), canvas.paint);
                                }
                                else if ((flags & 1) != 0)
                                {
                                    canvas.paint.setTextAlign(Paint.Align.CENTER);
                                    canvas.canvas.drawText(clipped,
                                            bounds.getLeft() + bounds.getWidth() / 2,
                                            (float) (bounds.getTop() + textHeight
                                                    * this.scale), canvas.paint);
                                }
                                else
                                {
                                    canvas.paint.setTextAlign(Paint.Align.LEFT);
                                    canvas.canvas.drawText(clipped,
                                            bounds.getLeft(),
                                            (float) (bounds.getTop() + textHeight
                                                    * this.scale), canvas.paint);
                                }
                            }
                        }
                        this.lastHeight = lineHeight;
                        line = this.takeLine(usePrinterLink, canvas, remaining,
                                CUtil.StringToDouble(args[6]));
                        firstLine = false;
                    }
                    return true;
                }
                double yPos = CUtil.StringToDouble(args[5]);
                if (!this.ensureSpace(yPos, maxHeight, canvas, dryRun, reflow))
                {
                    return false;
                }
                if (yPos >= 0)
                {
                    yPos += this.baseY;
                    this.currentY = yPos;
                }
                else if (yPos == -1.0)
                {
                    yPos = this.currentY;
                }
                else
                {
                    yPos = this.currentY += this.lastHeight;
                }
                // Alignment in the low bits: 2 = right, 1 = center, 0 = left
                int flags;
                // The bits above the low two differ from the single-line commands (16 here, 32
                // there) and only reach the printer link through drawText. The canvas path reads
                // just the low two bits.
                if (args[3].equalsIgnoreCase("R"))
                {
                    flags = 18;
                }
                else if (args[3].equalsIgnoreCase("C"))
                {
                    flags = 17;
                }
                else
                {
                    flags = 16;
                }
                LayoutBounds bounds = new LayoutBounds();
                bounds.set(this.cursorX + CUtil.StringToDouble(args[4]) * this.scale,
                        this.cursorY + yPos * this.scale,
                        this.cursorX
                                + (CUtil.StringToDouble(args[4]) + CUtil.StringToDouble(args[6]))
                                * this.scale,
                        this.cursorY + yPos * this.scale + this.scale * maxHeight);
                if (!dryRun && !this.dryRun)
                {
                    if (!usePrinterLink)
                    {
                        double usedHeight = 0.0;
                        while (!text.equals(""))
                        {
                            // breakText returns how many leading characters of the remaining text
                            // fit in the box width with the current paint. That count is the cut
                            // point when no earlier line break is found.
                            int numberOfChars = canvas.paint.breakText(text,
                                    true, bounds.getWidth(), null);
                            String line;
                            String rest;
                            // An explicit line break takes priority over the width limit only when
                            // it falls inside the characters that fit. CR LF is tested first, so
                            // the pair is consumed as one break (two characters) instead of ending
                            // one line at CR and starting the next with a stray LF.
                            int position = text.indexOf("\r\n");
                            if ((position >= 0) && (position < numberOfChars))
                            {
                                line = CUtil.left(text, position);
                                rest = CUtil.substringFrom(text, position + 2);
                            }
                            else if (((position = text.indexOf("\r")) >= 0)
                                    && (position < numberOfChars))
                            {
                                line = CUtil.left(text, position);
                                rest = CUtil.substringFrom(text, position + 1);
                            }
                            else if (((position = text.indexOf("\n")) >= 0)
                                    && (position < numberOfChars))
                            {
                                line = CUtil.left(text, position);
                                rest = CUtil.substringFrom(text, position + 1);
                            }
                            else
                            {
                                line = CUtil.left(text, numberOfChars);
                                rest = CUtil.substringFrom(text, numberOfChars);
                            }
                            double textHeight = this.measureTextHeight(canvas,
                                    line) / this.scale;
                            // Each row takes 1.4 times the measured text height. Output stops at
                            // the first row that would pass maxHeight, and the rest of the text is
                            // dropped. For example, maxHeight 30 with rows of 14 prints two lines
                            // (28), because a third would reach 42.
                            double nextHeight = usedHeight + textHeight * 1.4;
                            if (nextHeight > maxHeight)
                            {
                                break;
                            }
                            if ((flags & 2) != 0)
                            {
                                canvas.paint.setTextAlign(Paint.Align.RIGHT);
                                // The baseline of each row sits one text height below the space
                                // already used, since drawText places text on its baseline, not
                                // its top.
                                canvas.canvas.drawText(line, bounds.getRight(),
                                        (float) (bounds.getTop() + (usedHeight + textHeight)
                                                * this.scale), canvas.paint);
                            }
                            else if ((flags & 1) != 0)
                            {
                                canvas.paint.setTextAlign(Paint.Align.CENTER);
                                canvas.canvas.drawText(line, bounds.getLeft()
                                        + bounds.getWidth() / 2,
                                        (float) (bounds.getTop() + (usedHeight + textHeight)
                                                * this.scale), canvas.paint);
                            }
                            else
                            {
                                canvas.paint.setTextAlign(Paint.Align.LEFT);
                                canvas.canvas.drawText(line, bounds.getLeft(),
                                        (float) (bounds.getTop() + (usedHeight + textHeight)
                                                * this.scale), canvas.paint);
                            }
                            text = rest;
                            usedHeight = nextHeight;
                        }
                    }
                    else if (0 != this.formData.drawText(text, bounds, flags,
                            pendingSink))
                    {
                        this.logError(748, pendingSink.value);
                        return false;
                    }
                }
                // lastHeight is the full box height even when fewer rows were printed, so a
                // following -2 position lands below the box.
                this.lastHeight = maxHeight;
                return true;
            }
            if (cmdText.value.equalsIgnoreCase("DN"))
            {
                if (argCount.value != 5)
                {
                    this.logError(589, CDadosCarregados.formatErrorText(5, "DN", -1, ""));
                    return false;
                }
                // DN prints only when itemCount equals args[0]. On any other count it returns
                // success without touching position or lastHeight.
                if (this.itemCount != CUtil.StringToInt(args[0]))
                {
                    return true;
                }
                tagOut.value = this.applyCharMap(tagOut.value);
                if (this.capturing)
                {
                    this.captureBuffer += tagOut.value;
                    return true;
                }
                double yPos = CUtil.StringToDouble(args[3]);
                LayoutBounds bounds = new LayoutBounds();
                double textHeight;
                if (usePrinterLink)
                {
                    IntRef height = new IntRef(0);
                    if (0 != this.formData.measureText(tagOut.value,
                            1056, height, pendingSink))
                    {
                        this.logError(749, pendingSink.value);
                        return false;
                    }
                    textHeight = height.value / this.scale;
                }
                else
                {
                    textHeight = this.measureTextHeight(canvas, tagOut.value)
                            / this.scale;
                }
                double lineHeight = textHeight * 1.4;
                if (!this.ensureSpace(yPos, lineHeight, canvas, dryRun, reflow))
                {
                    return false;
                }
                if (yPos >= 0)
                {
                    yPos += this.baseY;
                    this.currentY = yPos;
                }
                else if (yPos == -1.0)
                {
                    yPos = this.currentY;
                }
                else
                {
                    yPos = this.currentY += this.lastHeight;
                }
                int flags;
                if (args[1].equalsIgnoreCase("R"))
                {
                    flags = 34;
                }
                else if (args[1].equalsIgnoreCase("C"))
                {
                    flags = 33;
                }
                else
                {
                    flags = 32;
                }
                bounds.set(
                        this.cursorX + CUtil.StringToDouble(args[2]) * this.scale,
                        this.cursorY + yPos * this.scale,
                        this.cursorX + CUtil.StringToInt(args[2]) * this.scale
                                + CUtil.StringToInt(args[4]) * this.scale,
                        this.cursorY + (yPos + textHeight) * this.scale);
                if (!dryRun && !this.dryRun)
                {
                    if (usePrinterLink)
                    {
                        if (0 != this.formData.drawText(tagOut.value, bounds, flags,
                                pendingSink))
                        {
                            this.logError(750, pendingSink.value);
                            return false;
                        }
                    }
                    else
                    {
                        tagOut.value = CUtil.left(tagOut.value,
                                canvas.paint.breakText(tagOut.value, true,
                                        bounds.getWidth(), null));
                        if ((flags & 2) != 0)
                        {
                            canvas.paint.setTextAlign(Paint.Align.RIGHT);
                            canvas.canvas.drawText(tagOut.value, bounds.getRight(),
                                    (float) (bounds.getTop() + textHeight * this.scale),
                                    canvas.paint);
                        }
                        else if ((flags & 1) != 0)
                        {
                            canvas.paint.setTextAlign(Paint.Align.CENTER);
                            canvas.canvas.drawText(tagOut.value, bounds.getLeft()
                                    + bounds.getWidth() / 2,
                                    (float) (bounds.getTop() + textHeight * this.scale),
                                    canvas.paint);
                        }
                        else
                        {
                            canvas.paint.setTextAlign(Paint.Align.LEFT);
                            canvas.canvas.drawText(tagOut.value, bounds.getLeft(),
                                    (float) (bounds.getTop() + textHeight * this.scale),
                                    canvas.paint);
                        }
                    }
                }
                this.lastHeight = lineHeight;
                return true;
            }
            if (cmdText.value.equalsIgnoreCase("AP"))
            {
                if (argCount.value != 0)
                {
                    this.logError(590, CDadosCarregados.formatErrorText(5, "AP", -1, ""));
                    return false;
                }
                // AP starts a fresh capture. Until /AP, the text commands append their output here
                // instead of drawing, and BR appends CR LF.
                this.captureBuffer = "";
                this.capturing = true;
                return true;
            }
            if (cmdText.value.equalsIgnoreCase("/AP"))
            {
                if (argCount.value != 4)
                {
                    this.logError(591, CDadosCarregados.formatErrorText(5, "/AP", -1, ""));
                    return false;
                }
                // /AP ends the capture and prints everything gathered as a single line, measured,
                // positioned and aligned like CT. On the canvas path it is cut to the box width.
                this.capturing = false;
                double yPos = CUtil.StringToDouble(args[2]);
                LayoutBounds bounds = new LayoutBounds();
                double textHeight;
                if (usePrinterLink)
                {
                    IntRef height = new IntRef(0);
                    if (0 != this.formData.measureText(this.captureBuffer,
                            1056, height, pendingSink))
                    {
                        this.logError(753, pendingSink.value);
                        return false;
                    }
                    textHeight = height.value / this.scale;
                }
                else
                {
                    textHeight = this.measureTextHeight(canvas,
                            this.captureBuffer) / this.scale;
                }
                // Capture is switched off before measuring, and the buffer is left as it is. The
                // next AP clears it.
                String finalText = this.captureBuffer;
                double lineHeight = textHeight * 1.4;
                if (!this.ensureSpace(yPos, lineHeight, canvas, dryRun, reflow))
                {
                    return false;
                }
                if (yPos >= 0)
                {
                    yPos += this.baseY;
                    this.currentY = yPos;
                }
                else if (yPos == -1.0)
                {
                    yPos = this.currentY;
                }
                else
                {
                    yPos = this.currentY += this.lastHeight;
                }
                int flags;
                if (args[0].equalsIgnoreCase("R"))
                {
                    flags = 34;
                }
                else if (args[0].equalsIgnoreCase("C"))
                {
                    flags = 33;
                }
                else
                {
                    flags = 32;
                }
                bounds.set(
                        this.cursorX + CUtil.StringToDouble(args[1]) * this.scale,
                        this.cursorY + yPos * this.scale,
                        this.cursorX + (CUtil.StringToDouble(args[1]) + CUtil.StringToDouble(args[3]))
                                * this.scale,
                        this.cursorY + (yPos + textHeight) * this.scale);
                if (!dryRun && !this.dryRun)
                {
                    if (usePrinterLink)
                    {
                        if (0 != this.formData.drawText(finalText, bounds, flags,
                                pendingSink))
                        {
                            this.logError(754, pendingSink.value);
                            return false;
                        }
                    }
                    else
                    {
                        finalText = CUtil.left(finalText,
                                canvas.paint.breakText(finalText, true,
                                        bounds.getWidth(), null));
                        if ((flags & 2) != 0)
                        {
                            canvas.paint.setTextAlign(Paint.Align.RIGHT);
                            canvas.canvas.drawText(finalText, bounds.getRight(),
                                    (float) (bounds.getTop() + textHeight * this.scale),
                                    canvas.paint);
                        }
                        else if ((flags & 1) != 0)
                        {
                            canvas.paint.setTextAlign(Paint.Align.CENTER);
                            canvas.canvas.drawText(finalText, bounds.getLeft()
                                    + bounds.getWidth() / 2,
                                    (float) (bounds.getTop() + textHeight * this.scale),
                                    canvas.paint);
                        }
                        else
                        {
                            canvas.paint.setTextAlign(Paint.Align.LEFT);
                            canvas.canvas.drawText(finalText, bounds.getLeft(),
                                    (float) (bounds.getTop() + textHeight * this.scale),
                                    canvas.paint);
                        }
                    }
                }
                this.lastHeight = lineHeight;
                return true;
            }
            if (cmdText.value.equalsIgnoreCase("BR"))
            {
                // BR accepts no argument, which advances by lastHeight, or one argument giving the
                // advance in form units.
                if (argCount.value != 0 && argCount.value != 1)
                {
                    this.logError(592, CDadosCarregados.formatErrorText(5, "BR", -1, ""));
                    return false;
                }
                // Inside a capture BR only adds a line break to the captured text and moves
                // nothing.
                if (this.capturing)
                {
                    this.captureBuffer = this.captureBuffer + "\r\n";
                    return true;
                }
                double advanceY = argCount.value == 0 ? this.lastHeight
                        : CUtil.StringToDouble(args[0]);
                // Here ensureSpace receives the already-resolved currentY, not a position code.
                if (!this.ensureSpace(this.currentY, advanceY, canvas, dryRun, reflow))
                {
                    return false;
                }
                this.currentY += advanceY;
                // After the advance, lastHeight becomes one line of the current font, measured on
                // "X". A following -2 position or bare BR then moves by one text line.
                if (usePrinterLink)
                {
                    IntRef height = new IntRef(0);
                    if (0 != this.formData.measureText("X",
                            1056, height, pendingSink))
                    {
                        this.logError(755, pendingSink.value);
                        return false;
                    }
                    this.lastHeight = height.value;
                    this.lastHeight /= this.scale;
                }
                else
                {
                    this.lastHeight = this.measureTextHeight(canvas, "X") * 1.4
                            / this.scale;
                }
                return true;
            }
            if (cmdText.value.equalsIgnoreCase("DA"))
            {
                if (argCount.value != 4)
                {
                    this.logError(593, CDadosCarregados.formatErrorText(5, "DA", -1, ""));
                    return false;
                }
                StringHolder dateText = new StringHolder("");
                StringHolder timeText = new StringHolder("");
                // getDateTime fills both the date and time buffers. DA uses the date with
                // dateFormat, HA the time with timeFormat.
                CUtil.getDateTime(dateText, timeText);
                tagOut.value = CUtil.formatDate(dateText.value, this.dateFormat);
                if (this.capturing)
                {
                    this.captureBuffer += tagOut.value;
                    return true;
                }
                double yPos = CUtil.StringToDouble(args[2]);
                LayoutBounds bounds = new LayoutBounds();
                double textHeight;
                if (usePrinterLink)
                {
                    IntRef height = new IntRef(0);
                    if (0 != this.formData.measureText(tagOut.value,
                            1056, height, pendingSink))
                    {
                        this.logError(756, pendingSink.value);
                        return false;
                    }
                    textHeight = height.value / this.scale;
                }
                else
                {
                    textHeight = this.measureTextHeight(canvas,
                            tagOut.value) / this.scale;
                }
                double lineHeight = textHeight * 1.4;
                if (!this.ensureSpace(yPos, lineHeight, canvas, dryRun, reflow))
                {
                    return false;
                }
                if (yPos >= 0)
                {
                    yPos += this.baseY;
                    this.currentY = yPos;
                }
                else if (yPos == -1.0)
                {
                    yPos = this.currentY;
                }
                else
                {
                    yPos = this.currentY += this.lastHeight;
                }
                int flags;
                if (args[0].equalsIgnoreCase("R"))
                {
                    flags = 34;
                }
                else if (args[0].equalsIgnoreCase("C"))
                {
                    flags = 33;
                }
                else
                {
                    flags = 32;
                }
                bounds.set(
                        this.cursorX + CUtil.StringToDouble(args[1]) * this.scale,
                        this.cursorY + yPos * this.scale,
                        this.cursorX + (CUtil.StringToDouble(args[1]) + CUtil.StringToDouble(args[3]))
                                * this.scale,
                        this.cursorY + (yPos + textHeight) * this.scale);
                if (!dryRun && !this.dryRun)
                {
                    if (usePrinterLink)
                    {
                        if (0 != this.formData.drawText(tagOut.value, bounds, flags,
                                pendingSink))
                        {
                            this.logError(757, pendingSink.value);
                            return false;
                        }
                    }
                    else
                    {
                        tagOut.value = CUtil.left(
                                tagOut.value,
                                canvas.paint.breakText(tagOut.value, true,
                                        bounds.getWidth(), null));
                        if ((flags & 2) != 0)
                        {
                            canvas.paint.setTextAlign(Paint.Align.RIGHT);
                            canvas.canvas.drawText(tagOut.value, bounds.getRight(),
                                    (float) (bounds.getTop() + textHeight * this.scale),
                                    canvas.paint);
                        }
                        else if ((flags & 1) != 0)
                        {
                            canvas.paint.setTextAlign(Paint.Align.CENTER);
                            canvas.canvas.drawText(tagOut.value, bounds.getLeft()
                                    + bounds.getWidth() / 2,
                                    (float) (bounds.getTop() + textHeight * this.scale),
                                    canvas.paint);
                        }
                        else
                        {
                            canvas.paint.setTextAlign(Paint.Align.LEFT);
                            canvas.canvas.drawText(tagOut.value, bounds.getLeft(),
                                    (float) (bounds.getTop() + textHeight * this.scale),
                                    canvas.paint);
                        }
                    }
                }
                this.lastHeight = lineHeight;
                return true;
            }
            if (cmdText.value.equalsIgnoreCase("HA"))
            {
                if (argCount.value != 4)
                {
                    this.logError(594, CDadosCarregados.formatErrorText(5, "HA", -1, ""));
                    return false;
                }
                StringHolder dateText = new StringHolder("");
                StringHolder timeText = new StringHolder("");
                CUtil.getDateTime(dateText, timeText);
                tagOut.value = CUtil.formatTime(timeText.value,
                        this.timeFormat);
                if (this.capturing)
                {
                    this.captureBuffer += tagOut.value;
                    return true;
                }
                double yPos = CUtil.StringToDouble(args[2]);
                LayoutBounds bounds = new LayoutBounds();
                double textHeight;
                if (usePrinterLink)
                {
                    IntRef height = new IntRef(0);
                    if (0 != this.formData.measureText(tagOut.value,
                            1056, height, pendingSink))
                    {
                        this.logError(758, pendingSink.value);
                        return false;
                    }
                    textHeight = height.value / this.scale;
                }
                else
                {
                    textHeight = this.measureTextHeight(canvas,
                            tagOut.value) / this.scale;
                }
                double lineHeight = textHeight * 1.4;
                if (!this.ensureSpace(yPos, lineHeight, canvas, dryRun, reflow))
                {
                    return false;
                }
                if (yPos >= 0)
                {
                    yPos += this.baseY;
                    this.currentY = yPos;
                }
                else if (yPos == -1.0)
                {
                    yPos = this.currentY;
                }
                else
                {
                    yPos = this.currentY += this.lastHeight;
                }
                int flags;
                if (args[0].equalsIgnoreCase("R"))
                {
                    flags = 34;
                }
                else if (args[0].equalsIgnoreCase("C"))
                {
                    flags = 33;
                }
                else
                {
                    flags = 32;
                }
                bounds.set(
                        this.cursorX + CUtil.StringToDouble(args[1]) * this.scale,
                        this.cursorY + yPos * this.scale,
                        this.cursorX + (CUtil.StringToDouble(args[1]) + CUtil.StringToDouble(args[3]))
                                * this.scale,
                        this.cursorY + (yPos + textHeight) * this.scale);
                if (!dryRun && !this.dryRun)
                {
                    if (usePrinterLink)
                    {
                        if (0 != this.formData.drawText(tagOut.value, bounds, flags,
                                pendingSink))
                        {
                            this.logError(759, pendingSink.value);
                            return false;
                        }
                    }
                    else
                    {
                        tagOut.value = CUtil.left(
                                tagOut.value,
                                canvas.paint.breakText(tagOut.value, true,
                                        bounds.getWidth(), null));
                        if ((flags & 2) != 0)
                        {
                            canvas.paint.setTextAlign(Paint.Align.RIGHT);
                            canvas.canvas.drawText(tagOut.value, bounds.getRight(),
                                    (float) (bounds.getTop() + textHeight * this.scale),
                                    canvas.paint);
                        }
                        else if ((flags & 1) != 0)
                        {
                            canvas.paint.setTextAlign(Paint.Align.CENTER);
                            canvas.canvas.drawText(tagOut.value, bounds.getLeft()
                                    + bounds.getWidth() / 2,
                                    (float) (bounds.getTop() + textHeight * this.scale),
                                    canvas.paint);
                        }
                        else
                        {
                            canvas.paint.setTextAlign(Paint.Align.LEFT);
                            canvas.canvas.drawText(tagOut.value, bounds.getLeft(),
                                    (float) (bounds.getTop() + textHeight * this.scale),
                                    canvas.paint);
                        }
                    }
                }
                this.lastHeight = lineHeight;
                return true;
            }
            if (cmdText.value.equalsIgnoreCase("PN"))
            {
                if (argCount.value != 4)
                {
                    this.logError(595, CDadosCarregados.formatErrorText(5, "PN", -1, ""));
                    return false;
                }
                // PN prints the running page number, which EP increments. PT below prints
                // pageTotal the same way.
                tagOut.value = CUtil.IntToString(this.pageNumber);
                if (this.capturing)
                {
                    this.captureBuffer += tagOut.value;
                    return true;
                }
                double yPos = CUtil.StringToDouble(args[2]);
                LayoutBounds bounds = new LayoutBounds();
                double textHeight;
                if (usePrinterLink)
                {
                    IntRef height = new IntRef(0);
                    if (0 != this.formData.measureText(tagOut.value,
                            1056, height, pendingSink))
                    {
                        this.logError(760, pendingSink.value);
                        return false;
                    }
                    textHeight = height.value / this.scale;
                }
                else
                {
                    textHeight = this.measureTextHeight(canvas,
                            tagOut.value) / this.scale;
                }
                double lineHeight = textHeight * 1.4;
                if (!this.ensureSpace(yPos, lineHeight, canvas, dryRun, reflow))
                {
                    return false;
                }
                if (yPos >= 0)
                {
                    yPos += this.baseY;
                    this.currentY = yPos;
                }
                else if (yPos == -1.0)
                {
                    yPos = this.currentY;
                }
                else
                {
                    yPos = this.currentY += this.lastHeight;
                }
                int flags;
                if (args[0].equalsIgnoreCase("R"))
                {
                    flags = 34;
                }
                else if (args[0].equalsIgnoreCase("C"))
                {
                    flags = 33;
                }
                else
                {
                    flags = 32;
                }
                bounds.set(
                        this.cursorX + CUtil.StringToDouble(args[1]) * this.scale,
                        this.cursorY + yPos * this.scale,
                        this.cursorX + (CUtil.StringToDouble(args[1]) + CUtil.StringToDouble(args[3]))
                                * this.scale,
                        this.cursorY + (yPos + textHeight) * this.scale);
                if (!dryRun && !this.dryRun)
                {
                    if (usePrinterLink)
                    {
                        if (0 != this.formData.drawText(tagOut.value, bounds, flags,
                                pendingSink))
                        {
                            this.logError(761, pendingSink.value);
                            return false;
                        }
                    }
                    else
                    {
                        tagOut.value = CUtil.left(
                                tagOut.value,
                                canvas.paint.breakText(tagOut.value, true,
                                        bounds.getWidth(), null));
                        if ((flags & 2) != 0)
                        {
                            canvas.paint.setTextAlign(Paint.Align.RIGHT);
                            canvas.canvas.drawText(tagOut.value, bounds.getRight(),
                                    (float) (bounds.getTop() + textHeight * this.scale),
                                    canvas.paint);
                        }
                        else if ((flags & 1) != 0)
                        {
                            canvas.paint.setTextAlign(Paint.Align.CENTER);
                            canvas.canvas.drawText(tagOut.value, bounds.getLeft()
                                    + bounds.getWidth() / 2,
                                    (float) (bounds.getTop() + textHeight * this.scale),
                                    canvas.paint);
                        }
                        else
                        {
                            canvas.paint.setTextAlign(Paint.Align.LEFT);
                            canvas.canvas.drawText(tagOut.value, bounds.getLeft(),
                                    (float) (bounds.getTop() + textHeight * this.scale),
                                    canvas.paint);
                        }
                    }
                }
                this.lastHeight = lineHeight;
                return true;
            }
            if (cmdText.value.equalsIgnoreCase("PT"))
            {
                if (argCount.value != 4)
                {
                    this.logError(880, CDadosCarregados.formatErrorText(5, "PT", -1, ""));
                    return false;
                }
                tagOut.value = CUtil.IntToString(this.pageTotal);
                if (this.capturing)
                {
                    this.captureBuffer += tagOut.value;
                    return true;
                }
                double yPos = CUtil.StringToDouble(args[2]);
                LayoutBounds bounds = new LayoutBounds();
                double textHeight;
                if (usePrinterLink)
                {
                    IntRef height = new IntRef(0);
                    if (0 != this.formData.measureText(tagOut.value,
                            1056, height, pendingSink))
                    {
                        this.logError(760, pendingSink.value);
                        return false;
                    }
                    textHeight = height.value / this.scale;
                }
                else
                {
                    textHeight = this.measureTextHeight(canvas,
                            tagOut.value) / this.scale;
                }
                double lineHeight = textHeight * 1.4;
                if (!this.ensureSpace(yPos, lineHeight, canvas, dryRun, reflow))
                {
                    return false;
                }
                if (yPos >= 0)
                {
                    yPos += this.baseY;
                    this.currentY = yPos;
                }
                else if (yPos == -1.0)
                {
                    yPos = this.currentY;
                }
                else
                {
                    yPos = this.currentY += this.lastHeight;
                }
                int flags;
                if (args[0].equalsIgnoreCase("R"))
                {
                    flags = 34;
                }
                else if (args[0].equalsIgnoreCase("C"))
                {
                    flags = 33;
                }
                else
                {
                    flags = 32;
                }
                bounds.set(
                        this.cursorX + CUtil.StringToDouble(args[1]) * this.scale,
                        this.cursorY + yPos * this.scale,
                        this.cursorX + (CUtil.StringToDouble(args[1]) + CUtil.StringToDouble(args[3]))
                                * this.scale,
                        this.cursorY + (yPos + textHeight) * this.scale);
                if (!dryRun && !this.dryRun)
                {
                    if (usePrinterLink)
                    {
                        if (0 != this.formData.drawText(tagOut.value, bounds, flags,
                                pendingSink))
                        {
                            this.logError(761, pendingSink.value);
                            return false;
                        }
                    }
                    else
                    {
                        tagOut.value = CUtil.left(
                                tagOut.value,
                                canvas.paint.breakText(tagOut.value, true,
                                        bounds.getWidth(), null));
                        if ((flags & 2) != 0)
                        {
                            canvas.paint.setTextAlign(Paint.Align.RIGHT);
                            canvas.canvas.drawText(tagOut.value, bounds.getRight(),
                                    (float) (bounds.getTop() + textHeight * this.scale),
                                    canvas.paint);
                        }
                        else if ((flags & 1) != 0)
                        {
                            canvas.paint.setTextAlign(Paint.Align.CENTER);
                            canvas.canvas.drawText(tagOut.value, bounds.getLeft()
                                    + bounds.getWidth() / 2,
                                    (float) (bounds.getTop() + textHeight * this.scale),
                                    canvas.paint);
                        }
                        else
                        {
                            canvas.paint.setTextAlign(Paint.Align.LEFT);
                            canvas.canvas.drawText(tagOut.value, bounds.getLeft(),
                                    (float) (bounds.getTop() + textHeight * this.scale),
                                    canvas.paint);
                        }
                    }
                }
                this.lastHeight = lineHeight;
                return true;
            }
            // TP takes no arguments and has no effect beyond the argument check.
            if (cmdText.value.equalsIgnoreCase("TP"))
            {
                if (argCount.value != 0)
                {
                    this.logError(596, CDadosCarregados.formatErrorText(5, "TP", -1, ""));
                    return false;
                }
                return true;
            }
        }

        // The commands from here on are handled even inside blocks and while buffering. This keeps
        // nesting of PH, PD and LP tracked when drawing is suspended.
        if (cmdText.value.equalsIgnoreCase("PH"))
        {
            this.inPlaceholder = true;
            this.placeholderBuffer = new StringBuilder();
            return true;
        }
        if (cmdText.value.equalsIgnoreCase("/PH"))
        {
            this.inPlaceholder = false;
            this.sourceName = this.placeholderBuffer.toString();
            this.placeholderBuffer = null;
            // An empty capture is kept as it is. Otherwise the tail is cut back through the last
            // "<".
            if (this.sourceName.equals(""))
            {
                return true;
            }
            // Drop the trailing closing tag
            while (!this.sourceName.endsWith("<"))
            {
                this.sourceName = CUtil.left(this.sourceName,
                        this.sourceName.length() - 1);
            }
            // After the loop the text ends in "<", and this removes it. "abc<xyz" becomes "abc".
            this.sourceName = CUtil.left(this.sourceName,
                    this.sourceName.length() - 1);
            return true;
        }
        if (cmdText.value.equalsIgnoreCase("PF"))
        {
            this.autoHeight = true;
            this.baseY = 0;
            return true;
        }
        if (cmdText.value.equalsIgnoreCase("/PF"))
        {
            return true;
        }
        if (cmdText.value.equalsIgnoreCase("PD"))
        {
            if (argCount.value != 1)
            {
                this.logError(724, CDadosCarregados.formatErrorText(5, "PD", -1, ""));
                return false;
            }
            // The argument is one-based, so it is reduced by 1 before blockIndex.
            int index = this.blockIndex(
                    CUtil.StringToInt(args[0]) - 1);
            this.placeholderActive[index] = true;
            this.fieldValues[index] = "";
            // The index is pushed on a stack, so /PD closes the most recently opened PD. PD pairs
            // can nest.
            CUtil.pushValue(this.commandText, CUtil.IntToString(index));
            return true;
        }
        if (cmdText.value.equalsIgnoreCase("/PD"))
        {
            StringHolder indexText = new StringHolder("0");
            CUtil.popValue(this.commandText, indexText);
            int index = CUtil.StringToInt(indexText.value);
            this.placeholderActive[index] = false;
            if (this.fieldValues[index].equals(""))
            {
                return true;
            }
            // As with /PH, the captured value is cut back through its last "<".
            while (!this.fieldValues[index].endsWith("<"))
            {
                this.fieldValues[index] = CUtil.left(this.fieldValues[index],
                        this.fieldValues[index].length() - 1);
            }
            this.fieldValues[index] = CUtil.left(this.fieldValues[index],
                    this.fieldValues[index].length() - 1);
            return true;
        }
        if (cmdText.value.equalsIgnoreCase("LP"))
        {
            if (argCount.value != 2)
            {
                this.logError(597, CDadosCarregados.formatErrorText(5, "LP", -1, ""));
                return false;
            }
            int index = this.blockIndex(
                    CUtil.StringToInt(args[0]) - 1);
            this.blockHeights[index] = CUtil.StringToDouble(args[1]);
            // A new list buffer is started only at the outermost level. Nested LP blocks write
            // into the buffer already open.
            if (!this.hasFlag())
            {
                this.listBuffer = new StringBuilder();
            }
            this.flags[index] = true;
            this.labelDefinitions[index] = "";
            // The index stack lets /LP close the innermost open LP.
            CUtil.pushValue(this.labelIndexHolder, CUtil.IntToString(index));
            return true;
        }
        if (cmdText.value.equalsIgnoreCase("/LP"))
        {
            StringHolder indexText = new StringHolder("0");
            CUtil.popValue(this.labelIndexHolder, indexText);
            int index = CUtil.StringToInt(indexText.value);
            // flags[index] is cleared before the hasFlag checks below, so those checks see the
            // state with this block already closed.
            this.flags[index] = false;
            if (!this.hasFlag())
            {
                if (null == this.listBuffer)
                {
                    this.labelDefinitions[index] = "";
                }
                else
                {
                    this.labelDefinitions[index] = this.listBuffer
                            .toString();
                }
                this.listBuffer = null;
            }
            if (this.labelDefinitions[index].equals(""))
            {
                return true;
            }
            // The loop also stops on an empty string, so text with no "<" is cut down to nothing.
            while (!this.labelDefinitions[index].endsWith("<")
                    && !this.labelDefinitions[index].equals(""))
            {
                this.labelDefinitions[index] = CUtil.left(
                        this.labelDefinitions[index],
                        this.labelDefinitions[index].length() - 1);
            }
            this.labelDefinitions[index] = CUtil.left(
                    this.labelDefinitions[index],
                    this.labelDefinitions[index].length() - 1);
            // Only the outermost /LP flows the finished block onto the page. Inner blocks are just
            // stored.
            if (!this.hasFlag())
            {
                return this.flowBlockUntilDone(index, canvas, dryRun, reflow);
            }
            return true;
        }
        // Any command not matched above is accepted without effect.
        return true;
    }
}
