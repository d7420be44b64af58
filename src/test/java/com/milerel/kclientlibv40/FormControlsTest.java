/*
 * Tests the form's controls on a KClientDlg activity that is rebuilt before each test and set to
 * screen 4. Each test first gives a control its design bounds in the first layout slot, then
 * attaches it to the form's layout, then drives it with synthetic taps or direct calls. Raised
 * events collect in form.raisedEvents as "screen,recordId,event" strings, so every expected event
 * begins with the 4 set up here. The canvas test also checks pixels of the backing bitmap and the
 * bytes of the files it saves.
 */
package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.visacar.visacar.KClientDlg;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/* The form's controls as the form runs them: created, given their design fields, attached to its layout, used. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormControlsTest
{
    /**
     * The activity under test; KClientDlg is assigned to it, so KClientDlg has CMyFormDlg as a
     * supertype.
     */
    private CMyFormDlg form;

    @Before
    public void bringUpForm()
    {
        // setup() takes the activity through creation to a resumed, visible state, so its layout
        // exists before any control is attached.
        form = Robolectric.buildActivity(KClientDlg.class).setup().get();
        // Becomes the first field of every raised event, as in "4,11,X1".
        form.currentScreen = 4;
    }

    /**
     * Fills bounds[0], the slot used while form.layoutIndex stays 0, and returns the same field so
     * that construction and design fit in one expression.
     */
    private <T extends BaseField> T design(T field, int left, int top, int width, int height)
    {
        field.appState = form;
        field.bounds[0].setLeft(left);
        field.bounds[0].setTop(top);
        field.bounds[0].setWidth(width);
        field.bounds[0].setHeight(height);
        return field;
    }

    private void attach(BaseField field)
    {
        // Passing the current child count appends the view after those already attached; idling
        // the main looper then runs any work the attach posted before the test checks.
        field.attachView(form.layout, form.layout.getChildCount(), form, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(View view)
    {
        // DOWN then UP at (5,5) in the view's own coordinates, 50 ms apart, well under the
        // platform's long-press timeout, so the pair makes a click and not a long click; the idle
        // delivers the click, which the view posts.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AbsoluteLayout.LayoutParams place(BaseField field)
    {
        // Assumes the attached view carries AbsoluteLayout params; any other kind would make this
        // cast throw.
        return (AbsoluteLayout.LayoutParams) field.getView().getLayoutParams();
    }

    @Test
    public void buttonShowsItsCaptionAndRaisesClickAndLongClick()
    {
        ButtonElement button = design(new ButtonElement(), 10, 20, 140, 50);
        button.caption = "Send";
        button.recordId = 11;
        // Semicolon-separated event list: the tap below raises X1 and the long click raises X18,
        // in that order.
        button.setEvents("X1;X18");
        attach(button);
        assertEquals("Send", button.button.getText().toString());
        // The design bounds reach the layout params unchanged as x, y, width and height.
        assertEquals(Arrays.asList(10, 20, 140, 50), Arrays.asList(place(button).x, place(button).y,
                place(button).width, place(button).height));
        tap(button.button);
        button.button.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("4,11,X1", "4,11,X18"), form.raisedEvents);

        // While form.busy is set a tap raises nothing; busy is cleared before disabling, so the
        // second tap checks setEnabled alone and the count stays at the two earlier events.
        form.busy = true;
        tap(button.button);
        form.busy = false;
        button.setEnabled(false);
        tap(button.button);
        assertEquals(2, form.raisedEvents.size());
    }

    @Test
    public void buttonsKeepTheirOwnBackgroundsAndACanvasWithoutOneHasNoColour()
    {
        ButtonElement button = design(new ButtonElement(), 0, 0, 100, 40);
        // A second button, so that a colour change on one can be checked not to reach the other's
        // background.
        ButtonElement other = design(new ButtonElement(), 0, 50, 100, 40);
        attach(button);
        attach(other);
        // "-1" gives a transparent ColorDrawable rather than a tint.
        button.setBackgroundColor("-1");
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) button.button.getBackground()).getColor());
        // Nine digits, three per channel: "255128000" is red 255, green 128, blue 0, applied as a
        // MULTIPLY filter over the button's own background; "000128000" tints the other button
        // green.
        button.setBackgroundColor("255128000");
        other.setBackgroundColor("000128000");
        assertEquals(new PorterDuffColorFilter(Color.rgb(255, 128, 0), PorterDuff.Mode.MULTIPLY), button.button.getBackground().getColorFilter());
        // "-2" removes the other button's filter, while this button keeps its own, so the two
        // backgrounds are not one shared drawable.
        other.setBackgroundColor("-2");
        assertNull(other.button.getBackground().getColorFilter());
        assertTrue(button.button.getBackground().getColorFilter() != null);

        CanvasGraphic canvas = design(new CanvasGraphic(), 0, 100, 50, 50);
        attach(canvas);
        // A canvas given no backgroundColor ends with a transparent ColorDrawable.
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) canvas.view.getBackground()).getColor());
    }

    @Test
    public void canvasCheckBoxAndSwitchKeepTheBackgroundGivenThem()
    {
        CanvasGraphic canvas = design(new CanvasGraphic(), 0, 0, 50, 50);
        ControlField box = design(new ControlField(), 0, 60, 100, 40);
        ControlField toggle = design(new ControlField(), 0, 110, 100, 40);
        toggle.controlType = ControlField.ControlType.SWITCH;
        // Set before attaching, so the attach itself applies the colour; for these three the
        // colour becomes a plain ColorDrawable, not a filter as on buttons.
        canvas.backgroundColor = box.backgroundColor = toggle.backgroundColor = "255128000";
        attach(canvas);
        attach(box);
        attach(toggle);
        int orange = Color.rgb(255, 128, 0);
        // The switch's background is read from its outer view, the check box's from its inner
        // control.
        assertEquals(Arrays.asList(orange, orange, orange), Arrays.asList(((ColorDrawable) canvas.view.getBackground()).getColor(),
                ((ColorDrawable) box.control.getBackground()).getColor(), ((ColorDrawable) toggle.getView().getBackground()).getColor()));
    }

    @Test
    public void checkBoxToggleAndSwitchWriteTheirVariablesAndRaiseCheckEvents()
    {
        // i = 0..2 picks the three ControlType constants after the first in declaration order,
        // each field 50 px below the last (80, 130, 180) with its own record, global slot and form
        // variable.
        for (int i = 0; i < 3; i++) {
            ControlField field = design(new ControlField(), 10, 80 + 50 * i, 200, 45);
            field.controlType = ControlField.ControlType.values()[i + 1];
            field.recordId = 20 + i;
            field.globalVariableIndex = 500 + i;
            field.formVariableIndex = 30 + i;
            // "1" makes the control start checked.
            field.value = "1";
            field.setEvents("X8;X9");
            attach(field);
            assertTrue(field.control.isShown() && field.control.isChecked());
            // Each tap writes the new state both to the static defaultStrings slot and to the form
            // variable: "0" on unchecking, "1" on checking.
            tap(field.control);
            assertEquals("0", CDadosCarregados.defaultStrings[500 + i]);
            assertEquals("0", form.variables[30 + i]);
            tap(field.control);
            assertEquals("1", CDadosCarregados.defaultStrings[500 + i]);
            assertEquals("1", form.variables[30 + i]);
            // Unchecking raises X9 and checking X8; the form is shared across the loop, so field
            // i's two events sit at indices 2i and 2i + 1.
            assertEquals(Arrays.asList("4," + (20 + i) + ",X9", "4," + (20 + i) + ",X8"),
                    form.raisedEvents.subList(2 * i, 2 * i + 2));
        }
    }

    @Test
    public void checkBoxRaisesFocusEventsAndOnlyTheEventsAskedFor()
    {
        ControlField first = design(new ControlField(), 10, 10, 200, 45);
        ControlField second = design(new ControlField(), 10, 60, 200, 45);
        first.recordId = 1;
        second.recordId = 2;
        first.setEvents("X2;X3");
        second.setEvents("X2;X3");
        attach(first);
        attach(second);
        // Touch-mode focusability lets requestFocus succeed without a keyboard.
        first.control.setFocusableInTouchMode(true);
        second.control.setFocusableInTouchMode(true);
        // Focus on the first raises its X2; moving focus to the second raises X3 for the first,
        // then X2 for the second.
        first.control.requestFocus();
        second.control.requestFocus();
        // The tap still checks the box, but with only X2 and X3 asked for it adds no event, so the
        // list ends at three.
        tap(second.control);
        assertTrue(second.control.isChecked());
        assertEquals(Arrays.asList("4,1,X2", "4,1,X3", "4,2,X2"), form.raisedEvents);
    }

    @Test
    public void valueTextsOfACheckBox()
    {
        ControlField field = design(new ControlField(), 0, 0, 100, 40);
        attach(field);
        // " 0.5" (with its leading space) and "yes" count as checked like "1"; "0", "0.0", the
        // empty string, "no" and "False" count as unchecked; getValue always answers "1" or "0".
        // The input is the assertion message, so a failure names it.
        for (String text : new String[] {"1", " 0.5", "yes", "0", "0.0", "", "no", "False"}) {
            field.setValue(text);
            boolean checked = text.equals("1") || text.equals(" 0.5") || text.equals("yes");
            assertEquals(text, checked ? "1" : "0", field.getValue());
        }
    }

    @Test
    public void layoutSwitchPlacesControlsByTheSecondLayout()
    {
        ControlField field = design(new ControlField(), 10, 20, 200, 40);
        field.controlType = ControlField.ControlType.SWITCH;
        // The second layout slot, used once form.layoutIndex is 1.
        field.bounds[1].setLeft(30);
        field.bounds[1].setTop(5);
        field.bounds[1].setWidth(150);
        field.bounds[1].setHeight(35);
        attach(field);
        form.layoutIndex = 1;
        // refreshLayout reapplies the bounds of the slot now selected, moving the switch to (30,5)
        // at 150 x 35.
        field.refreshLayout();
        assertEquals(Arrays.asList(30, 5, 150, 35), Arrays.asList(place(field).x, place(field).y,
                place(field).width, place(field).height));
        // deviceType is static, so the finally block restores 0 even if setLeft throws, keeping
        // the change out of later tests.
        CDadosCarregados.deviceType = 2;
        try {
            field.setLeft(100);
        } finally {
            CDadosCarregados.deviceType = 0;
        }
        // With deviceType 2, setLeft stores the value passed through form.adjustHorizontal; only x
        // changes in the params, while y, width and height keep slot 1's values.
        assertEquals(form.adjustHorizontal(100), field.getLeft());
        assertEquals(Arrays.asList(form.adjustHorizontal(100), 5, 150, 35), Arrays.asList(place(field).x,
                place(field).y, place(field).width, place(field).height));
    }

    @Test
    public void canvasDrawsAndSavesItsDrawing() throws Exception
    {
        CanvasGraphic canvas = design(new CanvasGraphic(), 0, 0, 300, 200);
        // White background, which the pixel at (200,160) must still show after all the drawing.
        canvas.backgroundColor = "255255255";
        attach(canvas);
        File picture = new File(form.getFilesDir(), "picture.png");
        // A 40 x 30 opaque teal PNG in the files folder serves as the source for drawImage below.
        Bitmap teal = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        teal.eraseColor(0xFF00AAAA);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            teal.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A zero-sized fill before any other drawing; the test only needs it not to throw.
        canvas.drawFilledRect(0, 0, 0, 0);
        // A 3-pixel red line across row 100, so (150,100) is red.
        canvas.drawLine(0, 100, 299, 100, Color.RED, 3, 1);
        // Rectangle 60 x 40 from (20,20): (50,40) lies in the yellow fill and (20,40) on the blue
        // left edge.
        canvas.drawRect(20, 20, 60, 40, Color.BLUE, 2, true, Color.YELLOW);
        // Ellipse 100 x 60 from (150,10), centred at (200,40), filled green.
        canvas.drawEllipse(150, 10, 100, 60, Color.GREEN, 2, true, Color.GREEN);
        canvas.setFont("", 20, 0, 1, Color.BLACK);
        // The box is 120 wide from x 10, so the text must wrap: black pixels below row 145 show a
        // second line, and none right of x 131, one past the box's edge at 130, shows it stayed
        // inside.
        canvas.drawText("one two three four five six", 10, 120, 120, 80);
        // An empty string means success; the 40 x 30 image placed at (250,150) covers (260,160).
        assertEquals("", canvas.drawImage(250, 150, 0, 0, 1, picture.getPath(), 0, 3, 0));
        Bitmap drawn = canvas.view.bitmap;
        assertEquals(Arrays.asList(Color.RED, Color.YELLOW, Color.BLUE, Color.GREEN, 0xFF00AAAA, Color.WHITE),
                Arrays.asList(drawn.getPixel(150, 100), drawn.getPixel(50, 40), drawn.getPixel(20, 40),
                        drawn.getPixel(200, 40), drawn.getPixel(260, 160), drawn.getPixel(200, 160)));
        boolean secondLine = false;
        boolean pastWidth = false;
        for (int y = 120; y < 200; y++) {
            for (int x = 0; x < 240; x++) {
                if (drawn.getPixel(x, y) == Color.BLACK) {
                    secondLine |= y > 145;
                    pastWidth |= x > 131;
                }
            }
        }
        assertTrue(secondLine && !pastWidth);

        // Formats 1, 2 and 5 are read back with BitmapFactory; the thresholds leave room for an
        // encoding that does not keep colours exactly.
        for (int format : new int[] {1, 2, 5}) {
            File file = new File(form.getFilesDir(), "drawing." + format);
            canvas.saveImage(file.getPath(), format);
            byte[] saved = Files.readAllBytes(file.toPath());
            int yellow = BitmapFactory.decodeByteArray(saved, 0, saved.length).getPixel(50, 40);
            assertTrue(Color.red(yellow) > 240 && Color.green(yellow) > 240 && Color.blue(yellow) < 30);
        }
        File tiff = new File(form.getFilesDir(), "drawing.tif");
        // Format 4 writes a TIFF: "II" and 42 open a little-endian TIFF header.
        canvas.saveImage(tiff.getPath(), 4);
        byte[] data = Files.readAllBytes(tiff.toPath());
        // Pixel data starts at byte 128 with 3 bytes a pixel, row by row over 300 columns: (40 ×
        // 300 + 50) × 3 + 128 = 36278 for (50,40), whose yellow reads as bytes -1, -1, 0.
        int yellow = 128 + (40 * 300 + 50) * 3;
        assertEquals(Arrays.asList((byte) 'I', (byte) 'I', (byte) 42, (byte) -1, (byte) -1, (byte) 0),
                Arrays.asList(data[0], data[1], data[2], data[yellow], data[yellow + 1], data[yellow + 2]));
        assertFalse(canvas.monochrome);
        // After unbind, drawing again must still not throw.
        canvas.unbind();
        canvas.drawFilledRect(0, 0, 0, 0);
    }
}
