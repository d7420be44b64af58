// Host stand-in (Robolectric only, registered in src/test/resources/robolectric.properties): Android's print service
// behind PrintManager, which Robolectric lacks. Like the print spooler, print() runs the adapter it is handed on the main
// thread after print() returns (onStart, onLayout, onWrite into a PDF file it keeps, onFinish) and records the job in
// `jobs`: its name, and its file once the adapter has written it. print() answers null, as PrintManager does without a service.
package com.milerel.host;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class ShadowPrintManager
{
    /** A job handed to print(): its name, and the PDF file the adapter wrote (null until written). */
    public static class Job { public String name; public File file; }

    public final List<Job> jobs = new ArrayList<Job>();

    @Implementation
    protected PrintJob print(String printJobName, final PrintDocumentAdapter adapter, PrintAttributes attributes) {
        final Job job = new Job();
        job.name = printJobName;
        jobs.add(job);
        final PrintAttributes attrs = attributes != null ? attributes : new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4).setResolution(new PrintAttributes.Resolution("host", "host", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        final CancellationSignal cancel = new CancellationSignal();
        new Handler(Looper.getMainLooper()).post(() -> {
            adapter.onStart();
            adapter.onLayout(null, attrs, cancel, new PrintDocumentAdapter.LayoutResultCallback() {
                @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                    try {
                        final File file = File.createTempFile("printjob", ".pdf");
                        file.deleteOnExit();
                        final ParcelFileDescriptor fd = ParcelFileDescriptor.open(file,
                                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE);
                        adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, fd, cancel, new PrintDocumentAdapter.WriteResultCallback() {
                            @Override public void onWriteFinished(PageRange[] pages) { job.file = file; adapter.onFinish(); }
                            @Override public void onWriteFailed(CharSequence error) { adapter.onFinish(); }
                            @Override public void onWriteCancelled() { adapter.onFinish(); }
                        });
                    } catch (java.io.IOException e) {
                        adapter.onFinish();
                    }
                }
                @Override public void onLayoutFailed(CharSequence error) { adapter.onFinish(); }
                @Override public void onLayoutCancelled() { adapter.onFinish(); }
            }, new Bundle());
        });
        return null;
    }
}
