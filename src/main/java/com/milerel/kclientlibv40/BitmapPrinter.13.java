package com.milerel.kclientlibv40;
import android.graphics.pdf.PdfDocument;
import android.os.Build;

public class BitmapPrinter
{
    PdfDocument.PageInfo m_pageInfo;
    int m_nPassMode;
    int m_nMeasurePass;
    CMyFormDlg m_pFormDialog = null;
    boolean m_bTestMode;
    PrinterLink m_pFormData = null;
    BmpFileReader m_pSession;

    double m_y;
    String m_sCommand;
    int m_nState;

    int m_nPageNumber;
    String m_sFontName;
    boolean m_bItalic;
    boolean m_bBold;
    String m_sEncoding;
    double m_fFontSize;
    int m_nFontColor;
    String m_sText;

    boolean m_bAccepting;
    boolean m_bCapturing;
    boolean m_bAutoHeight;

    double m_yHeightOfLastOp;
    int m_nTextItemCount;
    boolean m_bAutoPageBreak;

    boolean m_bInPlaceholder;

    boolean m_bInBlock;

    double m_yScale;
    double m_xPageWidth;
    double m_yPageHeight;
    double m_md10OrigPageHeight;
    double m_md10PrintAreaLeft;
    double m_md10PrintAreaTop;
    double m_md10OrigPrintAreaBottom;

    boolean m_bDryRun;
	int m_nNumberOfCopies;

    HPDFDOC m_PdfDoc;

    String m_sExternalRef;
    String m_sTypeName;
    String m_sSerNumber;
    String m_sDocNumber;
    String m_sDefaultText;
    String m_sDataSource;
    String m_sTimeSource;
    String m_sCurrencySource;
    String m_sQtySource;

    double m_xText;
    double m_yText;

    double m_yLastOp;

    int m_nTempFileCounter;

    boolean CreatePdf(String sSrcFile, StringHolder pPdfFullFileName, boolean bLoadFormData, boolean bLoadID)
    {
    	// On API 19 and later the whole job goes to exportPdfFile, so everything below runs only
    	// on older platforms.
    	if (android.os.Build.VERSION.SDK_INT>=19)
    		return exportPdfFile(sSrcFile, pPdfFullFileName, bLoadFormData, bLoadID);

        m_yText = 0;
        m_bAccepting = true;
        m_bCapturing = false;
        m_bInPlaceholder = false;
        m_bInBlock = false;
        m_bAutoHeight = false;
        m_sDefaultText = "";
        m_nTextItemCount = 0;
        m_sDataSource = "YYYY-MM-DD";
        m_sTimeSource = "HH:MM:SS";
        m_sCurrencySource = ".";
        m_sQtySource = "";
        m_y = 0;
        m_bAutoPageBreak = false;
        m_nPageNumber = 1;
        m_nTempFileCounter = 0;
        m_yHeightOfLastOp = 0;
        m_nMeasurePass = m_nPassMode = -1;
        m_sFontName = "Times-Roman";
        m_bBold = m_bItalic = false;
        m_sEncoding = "";
        m_nFontColor = 0xFF000000;
        m_fFontSize = 10;
        m_yScale = 2.834645669291339; //  points per millimetre
        m_yHeightOfLastOp = 0;

        String[] asParms = new String[60];
        StringHolder pCommand = new StringHolder("");
        IntRef xnParmCount = new IntRef(0);

        BmpFileReader pSession = new BmpFileReader(500);
        pSession.testMode = m_bTestMode;
        if (pSession.testMode) pSession.testValue = "xpto";

        if (!pSession.open(sSrcFile))
        {
            LogError(681, CDadosCarregados.formatMessage(0, sSrcFile,1,""));
            return false;
        }

        m_pSession = pSession;

        StringHolder Date = new StringHolder("");
        StringHolder Time = new StringHolder("");
        CUtil.getDateTime(Date, Time);

        // Without a holder the output name is the literal UNDEFINED.
        String sPdfFullFileName = (pPdfFullFileName!=null ? pPdfFullFileName.value : "UNDEFINED");

        sPdfFullFileName = sPdfFullFileName.replace("[<DATE>]",Date.value);
        sPdfFullFileName = sPdfFullFileName.replace("[<TIME>]",Time.value);
        sPdfFullFileName = sPdfFullFileName.replace("[<EXR>]",m_sExternalRef);
        sPdfFullFileName = sPdfFullFileName.replace("[<TIP>]",m_sTypeName);
        // Both TIP and TPD expand to the same type name.
        sPdfFullFileName = sPdfFullFileName.replace("[<TPD>]",m_sTypeName);
        sPdfFullFileName = sPdfFullFileName.replace("[<SER>]",m_sSerNumber);
        sPdfFullFileName = sPdfFullFileName.replace("[<NUM>]",m_sDocNumber);
        sPdfFullFileName = sPdfFullFileName.replace("[<PRINTER_TYPE>]",CUtil.getPrinterTypeName(CDadosCarregados.printerType));

        sPdfFullFileName = CUtil.resolveFileName(sPdfFullFileName);

        // The caller gets back the name actually used, with placeholders expanded.
        if (pPdfFullFileName!=null)
            pPdfFullFileName.value = sPdfFullFileName;

        m_PdfDoc = new HPDFDOC();

        if(!m_PdfDoc.Init())
        {
            LogError(304,"ERROR: cannot create pdf object!");
            m_PdfDoc.Free();
            return false;
        }

        if(!m_PdfDoc.CreateFirstPage())
        {
            LogError(305,"ERROR: cannot create pdf page!");
            m_PdfDoc.Free();
            return false;
        }

        applyFont();

        // The header tags are optional but must come in this order: NI, then PR, then PP. Each one
        // consumed reads the next tag, and running out of tags fails.
        if (!GetNextTag(pCommand, asParms, xnParmCount))
        {
            LogError(306, CDadosCarregados.getMessage(4));
            m_PdfDoc.Free();
            return false;
        }

        if (pCommand.value.equalsIgnoreCase("NI"))
        {
            if (xnParmCount.value!=1)
            {
                LogError(307, CDadosCarregados.formatMessage(5, "NI",-1,""));
                m_PdfDoc.Free();
                return false;
            }

            // A negative count means not yet set, so NI is read only on the first pass and later
            // passes keep the decremented count.
            if (m_nNumberOfCopies<0)
                m_nNumberOfCopies = CUtil.StringToInt(asParms[0]);

            if (!GetNextTag(pCommand, asParms, xnParmCount))
            {
                LogError(308, CDadosCarregados.getMessage(4));
                m_PdfDoc.Free();
                return false;
            }
        }

        // Loading form data forces a single copy, overriding any NI value.
        if (bLoadFormData)
            m_nNumberOfCopies = 1;

        if (pCommand.value.equalsIgnoreCase("PR"))
        {
            m_yScale = CUtil.StringToDouble(asParms[0]);
            if (!GetNextTag(pCommand, asParms, xnParmCount))
            {
                LogError(309, CDadosCarregados.getMessage(4));
                m_PdfDoc.Free();
                return false;
            }
        }

        RestoreAllLinesPsnm();

        m_yLastOp = m_xText = 0;

        // --------------------------------------------
        if (pCommand.value.equalsIgnoreCase("PP"))
        {
            if (xnParmCount.value!=6)
            {
                LogError(310, CDadosCarregados.formatMessage(5, "PP",-1,""));
                m_PdfDoc.Free();
                return false;
            }
            double fPageWidth = CUtil.StringToDouble(asParms[0]);
			double fPageHeight = CUtil.StringToDouble(asParms[1]);
            m_md10OrigPageHeight = fPageHeight;
            // The height as given is kept in m_md10OrigPageHeight before a zero height is replaced
            // by 560.
            if (fPageHeight==0) fPageHeight = 560;
            m_xPageWidth = fPageWidth;

            m_md10PrintAreaLeft = CUtil.StringToDouble(asParms[2]);
            m_md10PrintAreaTop = CUtil.StringToDouble(asParms[3]);

            m_md10OrigPrintAreaBottom = CUtil.StringToDouble(asParms[5]);

            m_yPageHeight = fPageHeight;

            // Sizes are in millimetres and scaled to points; at the default scale a 210 mm width
            // becomes about 595.3 points.
            m_PdfDoc.SetPageSize(m_xPageWidth*m_yScale, m_yPageHeight*m_yScale);

            // The font is applied again after the page size changes.
            applyFont();

            if (!GetNextTag(pCommand, asParms, xnParmCount))
            {
                LogError(311, CDadosCarregados.getMessage(4));
                m_PdfDoc.Free();
                return false;
            }
        }
        else //  page defaults
        {
            // Without PP the page is 210 by 297 mm, about 595.3 by 841.9 points at the default
            // scale.
            m_yPageHeight = 297;
            m_xPageWidth = 210;
            m_md10PrintAreaLeft = m_md10PrintAreaTop = m_md10OrigPrintAreaBottom= 0;

            m_PdfDoc.SetPageSize(m_xPageWidth*m_yScale, m_yPageHeight*m_yScale);

            applyFont();

        }

        // Tags are read until EF, and end of input before EF is an error. While not accepting,
        // tags are skipped.
        while (true)
        {
            if (pCommand.value.equalsIgnoreCase("EF")) break;

            if (!m_bAccepting)
            {
                if (!GetNextTag(pCommand, asParms, xnParmCount))
                {
                    LogError(316, CDadosCarregados.getMessage(10));
                    m_PdfDoc.Free();
                    return false;
                }
                continue;
            }
            if (!GetNextTag(pCommand, asParms, xnParmCount))
            {
                LogError(318, CDadosCarregados.getMessage(10));
                m_PdfDoc.Free();
                return false;
            }
        }

        // A dry run discards the document without writing a file but still reports success.
        if(m_bDryRun)
        {
            m_PdfDoc.Free();
            m_PdfDoc = null;

            pSession.close();
            return true;
        }

        if(!m_PdfDoc.Save(sPdfFullFileName))
        {
            LogError(319,"Error creating PDF file!");
            m_PdfDoc.Free();
            m_PdfDoc = null;

            pSession.close();
            return false;
        }

        m_PdfDoc.Free();
        m_PdfDoc = null;

        pSession.close();

        // A form-data load produces a single file and skips the copy countdown.
        if (bLoadFormData)
            return true;

        // Each copy is a full recursive pass that reopens the source and rebuilds the PDF, so
        // recursion depth equals the copy count. Because the resolved name was written back into
        // pPdfFullFileName, later passes start from it and do not re-expand the placeholders.
        m_nNumberOfCopies--;

        if (m_nNumberOfCopies>0)
            return CreatePdf(sSrcFile, pPdfFullFileName, bLoadFormData, bLoadID);

        return true;
    }

    //  Maps the font name and bold/italic flags to a standard PDF font name
    void resolveStandardFont()
    {
        // Matching is by case-insensitive substring, and any name that matches no family is left
        // unchanged. Each resolved name still contains its family keyword, so calling this again
        // with other bold or italic flags still maps correctly.
        String sUpperFontName = m_sFontName.toUpperCase();
        if (sUpperFontName.indexOf("COURIER")>=0)
        {
            if (m_bBold)
        	{
                if (m_bItalic)
                    m_sFontName = "Courier-BoldOblique";
        		else	//  Bold
                	m_sFontName = "Courier-Bold";
        	}
        	else		//  Not Bold
        	{
                if (m_bItalic)
                    m_sFontName = "Courier-Oblique";
        		else	//  Normal
                    m_sFontName = "Courier";
        	}
        }
        else if (sUpperFontName.indexOf("HELVETICA")>=0 || sUpperFontName.indexOf("ARIAL")>=0)
        {
        	if (m_bBold)	//  Bold
        	{
                if (m_bItalic)
                    m_sFontName = "Helvetica-BoldOblique";
        		else	//  Bold
                	m_sFontName = "Helvetica-Bold";
        	}
        	else		//  Not Bold
        	{
                if (m_bItalic)
                    m_sFontName = "Helvetica-Oblique";
        		else	//  Normal
                    m_sFontName = "Helvetica";
        	}
        }
        else if (sUpperFontName.indexOf("TIMES")>=0)
        {
        	if (m_bBold)	//  Bold
        	{
                if (m_bItalic)
                    m_sFontName = "Times-BoldItalic";
        		else	//  Bold
                	m_sFontName = "Times-Bold";
        	}
        	else		//  Not Bold
        	{
                if (m_bItalic)
                    m_sFontName = "Times-Italic";
        		else	//  Normal
                    m_sFontName = "Times-Roman";
        	}
        }
        else if (sUpperFontName.indexOf("SYMBOL")>=0)
        {
            m_sFontName = "Symbol";
        }
        else if (sUpperFontName.indexOf("ZAP")>=0 || sUpperFontName.indexOf("DINGBATS")>=0)
        {
            m_sFontName = "ZapfDingbats";
        }

    }
    /**
     * Needs m_PdfDoc to exist, and it may rewrite m_sFontName to a standard PDF name.
     */
    void applyFont()
    {
        resolveStandardFont();

        m_PdfDoc.SetPDFFont(m_sText,m_sFontName,m_fFontSize);
    }

}
