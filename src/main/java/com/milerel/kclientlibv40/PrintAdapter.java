/*
 * Hands an already drawn PdfDocument to Android's print framework, which calls onLayout, then
 * onWrite, then onFinish. The layout step reports one document named jobName. The write step
 * copies the document to the file the system gives. The finish step closes the document, so an
 * adapter serves a single job.
 */
package com.milerel.kclientlibv40;

import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.FileOutputStream;

/*
  PrintAdapter.java

  Hands a finished PdfDocument to the system print service; the adapter owns the document and closes it when done.
*/
public class PrintAdapter extends PrintDocumentAdapter
{
    private final PdfDocument document;
    private final String jobName;

    public PrintAdapter(CMyFormDlg form, PdfDocument document, String jobName)
    {
        this.document = document;
        this.jobName = jobName;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal,
                         LayoutResultCallback callback, Bundle extras)
    {
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }
        // The true flag tells the framework the content has changed, so it goes on to ask for a
        // write.
        callback.onLayoutFinished(new PrintDocumentInfo.Builder(jobName)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal,
                        WriteResultCallback callback)
    {
        try (FileOutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
            document.writeTo(out);
            // The whole document is written whatever ranges were asked for, so ALL_PAGES is
            // reported.
            callback.onWriteFinished(new PageRange[] {PageRange.ALL_PAGES});
        } catch (Exception e) {
            callback.onWriteFailed(CUtil.exceptionToString(e));
        }
    }

    @Override
    public void onFinish()
    {
        document.close();
    }
}
