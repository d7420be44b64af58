package com.milerel.kclientlibv40;
import android.graphics.pdf.PdfDocument;
import android.os.Build;

public class BitmapPrinter
{
    // NEW FIELDS (P13)
    double pageWidth;
    double pageHeight;
    double baseY2;
    String m_sCommand;
    int m_nState;
    String m_sText;

    boolean CreatePdf(String sSrcFile, StringHolder pPdfFullFileName, boolean bLoadFormData, boolean bLoadID)
    {
    	// On API 19 and later the whole job goes to exportPdfFile, so everything below runs only
    	// on older platforms.
    	if (android.os.Build.VERSION.SDK_INT>=19)
    		return exportPdfFile(sSrcFile, pPdfFullFileName, bLoadFormData, bLoadID);

        currentY = 0;
        accepting = true;
        capturing = false;
        inPlaceholder = false;
        inBlock = false;
        autoHeight = false;
        sourceName = "";
        rowCount = 0;
        dateFormat = "YYYY-MM-DD";
        timeFormat = "HH:MM:SS";
        decimalSeparator = ".";
        thousandsSeparator = "";
        baseY = 0;
        autoPage = false;
        pageNumber = 1;
        tempFileCounter = 0;
        lastHeight = 0;
        measurePass = passMode = -1;
        fontName = "Times-Roman";
        bold = italic = false;
        encoding = "";
        fontColor = 0xFF000000;
        fontSize = 10;
        scale = 2.834645669291339; //  points per millimetre
        lastHeight = 0;

        String[] asParms = new String[60];
        StringHolder pCommand = new StringHolder("");
        IntRef xnParmCount = new IntRef(0);

        BmpFileReader pSession = new BmpFileReader(500);
        pSession.encoded = testMode;
        if (pSession.encoded) pSession.key = "xpto";

        if (!pSession.open(sSrcFile))
        {
            logError(681, CDadosCarregados.formatErrorText(0, sSrcFile,1,""));
            return false;
        }

        session = pSession;

        StringHolder Date = new StringHolder("");
        StringHolder Time = new StringHolder("");
        CUtil.getDateTime(Date, Time);

        // Without a holder the output name is the literal UNDEFINED.
        String sPdfFullFileName = (pPdfFullFileName!=null ? pPdfFullFileName.value : "UNDEFINED");

        sPdfFullFileName = sPdfFullFileName.replace("[<DATE>]",Date.value);
        sPdfFullFileName = sPdfFullFileName.replace("[<TIME>]",Time.value);
        sPdfFullFileName = sPdfFullFileName.replace("[<EXR>]",exrValue);
        sPdfFullFileName = sPdfFullFileName.replace("[<TIP>]",sourceText);
        // Both TIP and TPD expand to the same type name.
        sPdfFullFileName = sPdfFullFileName.replace("[<TPD>]",sourceText);
        sPdfFullFileName = sPdfFullFileName.replace("[<SER>]",serialValue);
        sPdfFullFileName = sPdfFullFileName.replace("[<NUM>]",numberValue);
        sPdfFullFileName = sPdfFullFileName.replace("[<PRINTER_TYPE>]",CUtil.IntToString(CDadosCarregados.printerType));

        sPdfFullFileName = CUtil.resolvePath(sPdfFullFileName);

        // The caller gets back the name actually used, with placeholders expanded.
        if (pPdfFullFileName!=null)
            pPdfFullFileName.value = sPdfFullFileName;

        pdfDoc = new HPDFDOC();

        if(!pdfDoc.Init())
        {
            logError(304,"ERROR: cannot create pdf object!");
            pdfDoc.Free();
            return false;
        }

        if(!pdfDoc.CreateFirstPage())
        {
            logError(305,"ERROR: cannot create pdf page!");
            pdfDoc.Free();
            return false;
        }

        applyFont();

        // The header tags are optional but must come in this order: NI, then PR, then PP. Each one
        // consumed reads the next tag, and running out of tags fails.
        if (!executeTag(pCommand, asParms, xnParmCount))
        {
            logError(306, CDadosCarregados.getErrorText(4));
            pdfDoc.Free();
            return false;
        }

        if (pCommand.value.equalsIgnoreCase("NI"))
        {
            if (xnParmCount.value!=1)
            {
                logError(307, CDadosCarregados.formatErrorText(5, "NI",-1,""));
                pdfDoc.Free();
                return false;
            }

            // A negative count means not yet set, so NI is read only on the first pass and later
            // passes keep the decremented count.
            if (copies<0)
                copies = CUtil.StringToInt(asParms[0]);

            if (!executeTag(pCommand, asParms, xnParmCount))
            {
                logError(308, CDadosCarregados.getErrorText(4));
                pdfDoc.Free();
                return false;
            }
        }

        // Loading form data forces a single copy, overriding any NI value.
        if (bLoadFormData)
            copies = 1;

        if (pCommand.value.equalsIgnoreCase("PR"))
        {
            scale = CUtil.StringToDouble(asParms[0]);
            if (!executeTag(pCommand, asParms, xnParmCount))
            {
                logError(309, CDadosCarregados.getErrorText(4));
                pdfDoc.Free();
                return false;
            }
        }

        restoreLines();

        cursorY = cursorX = 0;

        // --------------------------------------------
        if (pCommand.value.equalsIgnoreCase("PP"))
        {
            if (xnParmCount.value!=6)
            {
                logError(310, CDadosCarregados.formatErrorText(5, "PP",-1,""));
                pdfDoc.Free();
                return false;
            }
            double fPageWidth = CUtil.StringToDouble(asParms[0]);
			double fPageHeight = CUtil.StringToDouble(asParms[1]);
            baseY2 = fPageHeight;
            // The height as given is kept in baseY2 before a zero height is replaced
            // by 560.
            if (fPageHeight==0) fPageHeight = 560;
            pageWidth = fPageWidth;

            marginLeft = CUtil.StringToDouble(asParms[2]);
            marginTop = CUtil.StringToDouble(asParms[3]);

            marginBottom = CUtil.StringToDouble(asParms[5]);

            pageHeight = fPageHeight;

            // Sizes are in millimetres and scaled to points; at the default scale a 210 mm width
            // becomes about 595.3 points.
            pdfDoc.SetPageSize(pageWidth*scale, pageHeight*scale);

            // The font is applied again after the page size changes.
            applyFont();

            if (!executeTag(pCommand, asParms, xnParmCount))
            {
                logError(311, CDadosCarregados.getErrorText(4));
                pdfDoc.Free();
                return false;
            }
        }
        else //  page defaults
        {
            // Without PP the page is 210 by 297 mm, about 595.3 by 841.9 points at the default
            // scale.
            pageHeight = 297;
            pageWidth = 210;
            marginLeft = marginTop = marginBottom= 0;

            pdfDoc.SetPageSize(pageWidth*scale, pageHeight*scale);

            applyFont();

        }

        // Tags are read until EF, and end of input before EF is an error. While not accepting,
        // tags are skipped.
        while (true)
        {
            if (pCommand.value.equalsIgnoreCase("EF")) break;

            if (!accepting)
            {
                if (!executeTag(pCommand, asParms, xnParmCount))
                {
                    logError(316, CDadosCarregados.getErrorText(10));
                    pdfDoc.Free();
                    return false;
                }
                continue;
            }
            if (!executeTag(pCommand, asParms, xnParmCount))
            {
                logError(318, CDadosCarregados.getErrorText(10));
                pdfDoc.Free();
                return false;
            }
        }

        // A dry run discards the document without writing a file but still reports success.
        if(dryRun)
        {
            pdfDoc.Free();
            pdfDoc = null;

            pSession.close();
            return true;
        }

        if(!pdfDoc.Save(sPdfFullFileName))
        {
            logError(319,"Error creating PDF file!");
            pdfDoc.Free();
            pdfDoc = null;

            pSession.close();
            return false;
        }

        pdfDoc.Free();
        pdfDoc = null;

        pSession.close();

        // A form-data load produces a single file and skips the copy countdown.
        if (bLoadFormData)
            return true;

        // Each copy is a full recursive pass that reopens the source and rebuilds the PDF, so
        // recursion depth equals the copy count. Because the resolved name was written back into
        // pPdfFullFileName, later passes start from it and do not re-expand the placeholders.
        copies--;

        if (copies>0)
            return CreatePdf(sSrcFile, pPdfFullFileName, bLoadFormData, bLoadID);

        return true;
    }

    //  Maps the font name and bold/italic flags to a standard PDF font name
    void resolveStandardFont()
    {
        // Matching is by case-insensitive substring, and any name that matches no family is left
        // unchanged. Each resolved name still contains its family keyword, so calling this again
        // with other bold or italic flags still maps correctly.
        String sUpperFontName = fontName.toUpperCase();
        if (sUpperFontName.indexOf("COURIER")>=0)
        {
            if (bold)
        	{
                if (italic)
                    fontName = "Courier-BoldOblique";
        		else	//  Bold
                	fontName = "Courier-Bold";
        	}
        	else		//  Not Bold
        	{
                if (italic)
                    fontName = "Courier-Oblique";
        		else	//  Normal
                    fontName = "Courier";
        	}
        }
        else if (sUpperFontName.indexOf("HELVETICA")>=0 || sUpperFontName.indexOf("ARIAL")>=0)
        {
        	if (bold)	//  Bold
        	{
                if (italic)
                    fontName = "Helvetica-BoldOblique";
        		else	//  Bold
                	fontName = "Helvetica-Bold";
        	}
        	else		//  Not Bold
        	{
                if (italic)
                    fontName = "Helvetica-Oblique";
        		else	//  Normal
                    fontName = "Helvetica";
        	}
        }
        else if (sUpperFontName.indexOf("TIMES")>=0)
        {
        	if (bold)	//  Bold
        	{
                if (italic)
                    fontName = "Times-BoldItalic";
        		else	//  Bold
                	fontName = "Times-Bold";
        	}
        	else		//  Not Bold
        	{
                if (italic)
                    fontName = "Times-Italic";
        		else	//  Normal
                    fontName = "Times-Roman";
        	}
        }
        else if (sUpperFontName.indexOf("SYMBOL")>=0)
        {
            fontName = "Symbol";
        }
        else if (sUpperFontName.indexOf("ZAP")>=0 || sUpperFontName.indexOf("DINGBATS")>=0)
        {
            fontName = "ZapfDingbats";
        }

    }
    /**
     * Needs pdfDoc to exist, and it may rewrite fontName to a standard PDF name.
     */
    void applyFont()
    {
        resolveStandardFont();

        pdfDoc.SetPDFFont(m_sText,fontName,fontSize);
    }

}
