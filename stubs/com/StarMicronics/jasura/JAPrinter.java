// Stand-in for the Star Micronics printer SDK's JAPrinter (a device): it keeps the bitmaps it is sent as printed
// pages; paper is always present and the printer online.
package com.StarMicronics.jasura;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class JAPrinter
{
    /** The printer's status: o no paper, b offline. */
    public static class Status
    {
        public boolean o;
        public boolean b;
    }

    private final List<Bitmap> page = new ArrayList<Bitmap>();
    /** The pages that came out of the printer, each the bitmaps it was sent for the page. */
    public static final List<List<Bitmap>> pages = new ArrayList<List<Bitmap>>();
    private boolean open;
    private int setting;

    /** Opens the connection to the printer. */
    public void a()
    {
        open = true;
    }

    /** A setting for the job. */
    public void b(int value)
    {
        setting = value;
    }

    public Status c()
    {
        Status status = new Status();
        status.b = !open;
        return status;
    }

    /** Prints the bitmap. */
    public void a(Bitmap bitmap)
    {
        if (!open) {
            throw new IllegalStateException("Printer is not open!");
        }
        page.add(bitmap);
    }

    /** Ends the page. */
    public void a(boolean feed)
    {
        pages.add(new ArrayList<Bitmap>(page));
        page.clear();
    }

    /** Closes the connection. */
    public void b()
    {
        open = false;
    }
}
