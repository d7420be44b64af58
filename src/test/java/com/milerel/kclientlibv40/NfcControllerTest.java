/*
 * Tests NfcController with Tag objects whose INfcTag service is a dynamic proxy. transceive
 * commands are served from a byte array, ndefWrite stores its message in `written`, and every
 * other call returns 0, true or null. The first test covers enabling and stopping foreground
 * dispatch, reading an NDEF message into form.variables[3] with its events, writing a message to
 * the tag, and setting a push message. The second test detects the type, reads the UID, and writes
 * and reads data on three tag kinds, including a MIFARE Classic write that crosses a sector edge.
 */
package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.os.Bundle;
import android.os.Looper;

import com.visacar.visacar.KClientDlg;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class NfcControllerTest
{
    /**
     * readUid reports these eight bytes as the hex text "E004010012345678".
     */
    static final byte[] UID = {(byte) 0xE0, 4, 1, 0, 0x12, 0x34, 0x56, 0x78};
    NdefMessage written;

    /**
     * A tag in the field: its memory answers the tag's commands, unit bytes a block (ISO 15693: flags 0x20 first).
     * A MIFARE Classic 4K (unit 16) reads and writes only blocks of the sector last authenticated.
     */
    Tag tag(final byte[] memory, final int unit, int[] techs, Bundle... extras)
    {
        // One-element array so the lambda can change it; it holds the sector of the last 0x60
        // command, -1 before any.
        final int[] sector = {-1};
        INfcTag chip = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[] {INfcTag.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("transceive")) {
                        // The command bytes are the call's second argument.
                        byte[] cmd = (byte[]) args[1];
                        boolean nfcV = cmd[0] == 0x20;
                        // An ISO 15693 frame has the opcode at index 1 and the block at index 10,
                        // after the flags and the 8 UID bytes, with data from index 11; other
                        // frames have the opcode at 0, the block at 1 and data from 2. at is block
                        // × unit, e.g. block 62 with unit 16 is byte 992.
                        int op = cmd[nfcV ? 1 : 0] & 0xFF, at = (cmd[nfcV ? 10 : 1] & 0xFF) * unit, from = nfcV ? 11 : 2;
                        // Blocks under 128 fall in 4-block sectors, higher blocks in 16-block
                        // sectors from sector 32: block 62 is in sector 15, block 64 in sector 16,
                        // block 130 in sector 32.
                        int block = cmd[1] & 0xFF, blockSector = block < 128 ? block / 4 : 32 + (block - 128) / 16;
                        // Only with unit 16: a 0x60 command records the sector, and any other
                        // command outside that sector fails, so a controller crossing sectors must
                        // authenticate again.
                        if (unit == 16 && op == 0x60) {
                            sector[0] = blockSector;
                        } else if (unit == 16 && blockSector != sector[0]) {
                            return new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
                        }
                        byte[] answer = new byte[0];
                        // A read returns 16 bytes for 0x30, or for ISO 15693 one status byte
                        // followed by the 4-byte block.
                        if (op == 0x30 || (nfcV && op == 0x20)) {
                            answer = new byte[nfcV ? 5 : 16];
                            System.arraycopy(memory, at, answer, nfcV ? 1 : 0, nfcV ? 4 : 16);
                        } else if (op == 0xA0 || op == 0xA2 || (nfcV && op == 0x21)) {
                            // Writes copy the whole payload after the header into memory at the
                            // addressed offset; ISO 15693 answers with one status byte.
                            System.arraycopy(cmd, from, memory, at, cmd.length - from);
                            answer = new byte[nfcV ? 1 : 0];
                        }
                        return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, answer);
                    }
                    if (method.getName().equals("ndefWrite")) {
                        written = (NdefMessage) args[1];
                    }
                    Class<?> type = method.getReturnType();
                    // connect and the other calls succeed this way: ints give 0, booleans true,
                    // everything else null.
                    return type == int.class ? 0 : type == boolean.class ? Boolean.TRUE : null;
                });
        Tag tag = new Tag(UID, techs, extras, 1, 0L, chip);
        tag.setTechnologyDisconnected();
        // Robolectric's connect() leaves the tag's technology to the test: the last one is in use
        tag.setConnectedTechnology(techs[techs.length - 1]);
        return tag;
    }

    /**
     * Extras read by NfcA: the SAK and a 2-byte ATQA; the tests use SAK 0x18 for the Classic 4K
     * tag and 0 for Ultralight.
     */
    static Bundle nfcA(int sak)
    {
        Bundle extras = new Bundle();
        extras.putShort("sak", (short) sak);
        extras.putByteArray("atqa", new byte[2]);
        return extras;
    }

    @Test
    public void readsAnNdefTagIntoTheTargetAndWritesMessagesToTags() throws Exception
    {
        // Both the hardware flag and the package feature are set so getDefaultAdapter returns an
        // adapter.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        ActivityController<KClientDlg> started = Robolectric.buildActivity(KClientDlg.class).setup();
        KClientDlg form = started.get();
        shadowOf(form.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(form);
        shadowOf(adapter).setEnabled(false);
        NfcController nfc = new NfcController();
        // With the adapter off, startDispatch returns this text; "3" is the index of the form
        // variable that received messages go to.
        assertEquals("NFC is disabled!", nfc.startDispatch(form, "3"));
        shadowOf(adapter).setEnabled(true);
        assertEquals("", nfc.startDispatch(form, "3"));
        assertEquals(form, shadowOf(adapter).getEnabledActivity());
        // Stored in the static field, the controller is the one that the intents given to the
        // activity below reach.
        CDadosCarregados.nfcController = nfc;

        NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("en", "hello"));
        // A tag whose only technology is 6, NDEF, with empty memory; the message comes in the
        // intent's extras.
        Tag tag = tag(new byte[0], 0, new int[] {6}, new Bundle());
        started.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {message}));
        shadowOf(Looper.getMainLooper()).idle();
        // The variable holds the message's bytes as a string through CUtil.bytesToString; the read
        // raises N_(1) then N_(3).
        assertEquals(CUtil.bytesToString(message.toByteArray()), form.variables[3]);
        assertEquals(Arrays.asList("0,-2,N_(1)", "0,-2,N_(3)"), form.raisedEvents);

        NdefMessage reply = new NdefMessage(NdefRecord.createUri("http://127.0.0.1/"));
        // Takes the message in the same string form, writes it through ndefWrite on the last tag,
        // and raises N_(4).
        assertEquals("", nfc.writeTagMessage(CUtil.bytesToString(reply.toByteArray())));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(reply, written);
        assertEquals("0,-2,N_(4)", form.raisedEvents.get(2));

        assertEquals("", nfc.setPushMessage(CUtil.bytesToString(reply.toByteArray())));
        assertEquals(reply, shadowOf(adapter).getNdefPushMessage());
        // Firing the adapter's push-complete callback raises N_(4) again.
        shadowOf(adapter).getOnNdefPushCompleteCallback().onNdefPushComplete(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0,-2,N_(4)", form.raisedEvents.get(3));

        assertEquals("", nfc.stopDispatch());
        assertEquals(form, shadowOf(adapter).getDisabledActivity());
    }

    @Test
    public void readsTheUidAndTheMemoryOfTheTagKindsItKnows() throws Exception
    {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        ActivityController<KClientDlg> started = Robolectric.buildActivity(KClientDlg.class).setup();
        shadowOf(started.get().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(started.get())).setEnabled(true);
        CDadosCarregados.nfcController = new NfcController();
        // An empty target: no form variable is named for messages.
        assertEquals("", CDadosCarregados.nfcController.startDispatch(started.get(), ""));
        Tag[] tags = {tag(new byte[4096], 16, new int[] {1, 8}, nfcA(0x18), null), // MIFARE Classic 4K: 16-byte blocks
                tag(new byte[4096], 4, new int[] {1, 9}, nfcA(0), null), // MIFARE Ultralight: 4-byte pages
                tag(new byte[4096], 4, new int[] {5}, new Bundle())}; // ISO 15693: 4-byte blocks
        // kind 1, 2 and 3 match the order of tags; each round reads the UID, then writes 19 bytes
        // from 130 and reads them back.
        for (int kind = 1; kind <= 3; kind++) {
            started.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tags[kind - 1]));
            IntRef type = new IntRef(0);
            assertEquals("", CDadosCarregados.nfcController.detectTagType(type));
            assertEquals(kind, type.value);
            StringHolder text = new StringHolder("");
            assertEquals("", CDadosCarregados.nfcController.readUid(kind, text));
            assertEquals("E004010012345678", text.value);
            assertEquals("", CDadosCarregados.nfcController.writeData(kind, 130, "ABCDEFGHIJKLMNOPQRS"));
            assertEquals("", CDadosCarregados.nfcController.readData(kind, 130, 19, text));
            assertEquals("ABCDEFGHIJKLMNOPQRS", text.value);
        }
        // MIFARE Classic 4K: data from block 62 on runs into the next sector at block 64
        started.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tags[0]));
        StringHolder text = new StringHolder("");
        String data = "0123456789ABCDEF0123456789abcdef0123456789";
        // 42 bytes from block 62 fill blocks 62 and 63 of sector 15 and 10 bytes of block 64 in
        // sector 16, so the write and read only pass if the controller authenticates the new
        // sector.
        assertEquals("", CDadosCarregados.nfcController.writeData(1, 62, data));
        assertEquals("", CDadosCarregados.nfcController.readData(1, 62, 42, text));
        assertEquals(data, text.value);
        started.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tags[2]));
        // Asking for kind 1 of the ISO 15693 tag gives this message.
        assertEquals("Tag is not Mifare Classic!", CDadosCarregados.nfcController.readUid(1, new StringHolder("")));
    }
}
