/*
 * Wraps the Android NFC adapter for a CMyFormDlg activity. startDispatch enables foreground
 * dispatch so that tag intents come back to that activity, and handleIntent, fed those intents,
 * notifies forms through ActionDispatcher, copies NDEF payloads into a read target and keeps the
 * last tag in a shared field. Two exclusive output modes share pushMessage and pushMode: mode 1
 * registers the message with the adapter for push, and mode 2 holds it and writes it to tags.
 * detectTagType, readUid, readData and writeData work on the stored tag through raw Mifare
 * Classic, Mifare Ultralight or ISO 15693 access. Every public method returning String gives "" on
 * success and an error text otherwise.
 */
package com.milerel.kclientlibv40;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcV;
import android.os.Handler;
import android.os.Parcelable;

public class NfcController 
{
	/**
	 * Non-null only after a successful startDispatch and until stopDispatch or a failed start;
	 * most public methods bail out or return an error while it is null.
	 */
	NfcAdapter adapter = null;
	private NdefMessage pushMessage = null;
	/**
	 * 0 means no message, 1 means pushMessage is registered with the adapter for push, and 2 means
	 * pushMessage waits to be written to tags. clearPushMessage resets it to 0.
	 */
	private int pushMode = 0;
	private CMyFormDlg activity = null;
	/**
	 * Target name handed to SetTarget for NDEF payloads; null or empty turns payload reading off
	 * in handleIntent.
	 */
	private String readTarget;
	/**
	 * Set only by handleIntent, from the intent's tag extra; the read, write and detect methods
	 * all act on whatever it holds.
	 */
	private Tag tag = null;
	/**
	 * suspend sets this to null, so a non-null value means foreground dispatch was last enabled.
	 */
	PendingIntent pendingIntent = null;
	
	public String startDispatch(final CMyFormDlg activity, String readTarget) 
	{
		// getDefaultAdapter returns null on a device without NFC.
		adapter = NfcAdapter.getDefaultAdapter(activity);
		if(adapter==null)
			return "Failed to initialize nfc device, or no nfc device available!";
		
		if(!adapter.isEnabled()) {
			// Reset so that a non-null adapter always means NFC is usable.
			adapter = null;
			return "NFC is disabled!";
		}

		this.readTarget = readTarget;
		this.activity = activity;
		try {
			// SINGLE_TOP makes tag intents reach the running activity instance instead of starting
			// a new one.
			Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			pendingIntent = PendingIntent.getActivity(activity, 0, intent, 0);

			// Null filters and tech lists send every discovered tag to this activity while it is
			// in the foreground.
			adapter.enableForegroundDispatch( activity, pendingIntent, null, null);
			adapter.setNdefPushMessage(null, activity);
			
			return "";
		}
		catch(Exception e) {
			adapter = null;
			return CUtil.exceptionToString(e);
		}
	}
	
	
	public String stopDispatch() 
	{
		if(adapter!=null) {
			try {
				// Errors are swallowed so teardown always reaches the reset below.
				adapter.disableForegroundDispatch(this.activity);
			}
			catch(Exception e) {
			}
			
			// Must run before adapter is nulled, because clearPushMessage returns early without an
			// adapter.
			clearPushMessage();
			adapter = null;
		}
		return "";
	}

	
	public void suspend(CMyFormDlg activity) 
	{
		if(adapter==null)
			return;
		
		// A null pendingIntent means dispatch was already disabled, so it is not disabled twice.
		if(pendingIntent!=null) {
			try {
				adapter.disableForegroundDispatch(this.activity);
			}
			catch(Exception e) {
			}
			pendingIntent = null;
		}
		
		try {
			adapter.setOnNdefPushCompleteCallback(null, this.activity);
			// pushMode and pushMessage are left as they are, so resume can register the same
			// message again.
			adapter.setNdefPushMessage(null, activity);
		}
		catch(Exception e) {
		}
	}

	
	public void resume(CMyFormDlg activity) 
	{
		if(adapter==null)
			return;
		// The new activity instance is kept, and later calls such as clearPushMessage use it.
		this.activity = activity;

		try {
			Intent intent = new Intent(this.activity, this.activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			pendingIntent = PendingIntent.getActivity(this.activity, 0, intent, 0);
			adapter.enableForegroundDispatch( this.activity, pendingIntent, null, null);
		}
		catch(Exception e) {
		}
		
		try {
			// Only mode 1 needs registration with the adapter; a mode 2 message is held in this
			// object alone.
			if(pushMode==1) {
				adapter.setNdefPushMessage(pushMessage, this.activity);
				
				adapter.setOnNdefPushCompleteCallback(new NfcAdapter.OnNdefPushCompleteCallback() {
				 
					@Override
	                public void onNdefPushComplete(NfcEvent event) 
	                {
						// The push callback is not assumed to run on the UI thread, so the
						// dispatch is posted through the form's uiHandler.
						final CMyFormDlg form = CMyFormDlg.getFormFor("N_(4)");
						if(form!=null) {
							CUtil.runOnUiThread(true, form.uiHandler, new UiAction() {
								@Override
								public void run() {
									new ActionDispatcher(new Handler(),form).dispatch(
											form.currentScreen, -2, "N_(4)");
								}
							});
						}
	                }
	            }, this.activity);
			}
		}
		catch(Exception e) {
		}
	}

	
	public String clearPushMessage() 
	{
		if(adapter==null)
			return "Not connected to NFC device!";
		// Only mode 1 registered anything with the adapter, so only then are the message and
		// callback removed.
		if(pushMode==1) {
			adapter.setOnNdefPushCompleteCallback(null, activity);
			adapter.setNdefPushMessage(null, activity);
		}
		else if(pushMode==2) {
			// tag write mode registers nothing with the adapter
		}
		pushMode = 0;
		pushMessage = null;
		return "";
	}

	
	public String writeTagMessage(String msg) 
	{
		if(adapter==null)
			return "Not connected to NFC device!";

		// Clearing first drops any mode 1 registration, so the new message is written but no
		// longer pushed.
		clearPushMessage();
		
		try {
			// The string's bytes are parsed as a complete NDEF message; on failure the error is
			// returned and pushMode stays 0 from the clear above.
			pushMessage = new NdefMessage(CUtil.stringToBytes(msg));
		}
		catch(Exception e) {
			return "Invalid NDef Message!\r\n" + CUtil.exceptionToString(e);
		}
		
		pushMode = 2;
		// A tag already held is written at once; the result of that write is not reported here.
		// While the mode stays 2, handleIntent also writes each tag discovered later.
		if(tag!=null)
			writeNdef(tag, pushMessage);
		
		return "";
	}

	
	private void writeNdef(Tag tag, NdefMessage ndefMessage)
    {
		// Ndef.get returns null for a tag without NDEF support, and then nothing is written and no
		// form is notified.
		Ndef ndef = Ndef.get(tag);
	    
	    if (ndef != null) {
	        // If the tag is already formatted, just write the message to it
	        try {
	            ndef.connect();

	            ndef.writeNdefMessage(ndefMessage);
	 
	            ndef.close();

				// The form is notified only after the message has been written and the connection
				// closed.
				final CMyFormDlg form = CMyFormDlg.getFormFor("N_(4)");
				if(form!=null) {
					CUtil.runOnUiThread(true, form.uiHandler, new UiAction() {
						@Override
						public void run() {
							new ActionDispatcher(new Handler(),form).dispatch(
									form.currentScreen, -2, "N_(4)");
						}
					});
				}
	        } 
	        catch (Exception e) {
	            // On failure the connection is closed and the method returns quietly, so callers
	            // are not told the write failed.
	            try {
	                ndef.close();
	            }
	            catch (Exception e1) {
	            }
	            return;
	        }
	    }
    }

	
	public String setPushMessage(String msg) 
	{
		if(adapter==null)
			return "Not connected to NFC device!";
		// Clearing first ends mode 2, so the message is pushed but no longer written to tags.
		clearPushMessage();
		
		try {
			pushMessage = new NdefMessage(CUtil.stringToBytes(msg));
			adapter.setNdefPushMessage(pushMessage, activity);
			
			adapter.setOnNdefPushCompleteCallback(new NfcAdapter.OnNdefPushCompleteCallback() {
			 
				@Override
                public void onNdefPushComplete(NfcEvent event) 
                {
					final CMyFormDlg form = CMyFormDlg.getFormFor("N_(4)");
					if(form!=null) {
						CUtil.runOnUiThread(true, form.uiHandler, new UiAction() {
							@Override
							public void run() {
								new ActionDispatcher(new Handler(),form).dispatch(
										form.currentScreen, -2, "N_(4)");
							}
						});
					}
                }
            }, activity);
			
			// The mode is set only after both registrations succeed; if either throws, pushMode
			// stays 0 from the clear, although pushMessage may already hold the parsed message.
			pushMode = 1;
			return "";
		}
		catch(Exception e) {
			return CUtil.exceptionToString(e);
		}
	}

	
	public void handleIntent(Intent intent)
	{
		Parcelable[] rawMsgs;
		NdefMessage msg;
		
		Tag discoveredTag = null;
		
		// Only these three actions are handled; any other action leaves tag unchanged and writes
		// nothing.
		if(intent.getAction().equals(	// user placed tag on device
				android.nfc.NfcAdapter.ACTION_NDEF_DISCOVERED)) {
			final CMyFormDlg form = CMyFormDlg.getFormFor("N_(1)");
			if(form!=null) {
				new ActionDispatcher(new Handler(),form).dispatch(
						form.currentScreen, -2, "N_(1)");
			}

			// NDEF payloads are read only when a read target is set and a form is found for that
			// key.
			if(readTarget!=null && !readTarget.equals(""))
			{
				CMyFormDlg targetForm = CMyFormDlg.getFormFor("N_(3)");
				if(targetForm!=null) {
					rawMsgs = intent.getParcelableArrayExtra(
							android.nfc.NfcAdapter.EXTRA_NDEF_MESSAGES);
					if (rawMsgs != null) {
						// Each message sets the same target and fires a dispatch, so with several
						// messages the target ends up holding the last one.
						for(int i=0; i<rawMsgs.length; i++) {
							msg = (NdefMessage)rawMsgs[i];
							if(msg!=null) { // read the target
								targetForm.SetTarget(readTarget, CUtil.bytesToString(msg.toByteArray()), true, true, null);
								new ActionDispatcher(new Handler(),targetForm).dispatch(
										targetForm.currentScreen, -2, "N_(3)");
							}
						}
					}
				}
			}
			
			// Stored so that later read, write and detect calls use this tag.
			discoveredTag = (Tag)intent.getParcelableExtra(android.nfc.NfcAdapter.EXTRA_TAG);
			tag = discoveredTag;
		}
		
		else if(intent.getAction().equals(	// user placed tag on device
				android.nfc.NfcAdapter.ACTION_TAG_DISCOVERED)) {
			final CMyFormDlg form = CMyFormDlg.getFormFor("N_(1)");
			if(form!=null) {
				new ActionDispatcher(new Handler(),form).dispatch(
						form.currentScreen, -2, "N_(1)");
			}

			discoveredTag = (Tag)intent.getParcelableExtra(android.nfc.NfcAdapter.EXTRA_TAG);
			tag = discoveredTag;
		}
		
		else if(intent.getAction().equals(	// user placed tag on device
				android.nfc.NfcAdapter.ACTION_TECH_DISCOVERED)) {
			final CMyFormDlg form = CMyFormDlg.getFormFor("N_(1)");
			if(form!=null) {
				new ActionDispatcher(new Handler(),form).dispatch(
						form.currentScreen, -2, "N_(1)");
			}

			discoveredTag = (Tag)intent.getParcelableExtra(android.nfc.NfcAdapter.EXTRA_TAG);
			tag = discoveredTag;
		}
		
		// In mode 2 each newly discovered tag receives pushMessage.
		if(discoveredTag!=null) {
			if(pushMode==2) {	// write message of tag
				writeNdef(discoveredTag, pushMessage);
			}
		}
	}

	
	public String detectTagType(IntRef tagType) 
	{
		if(adapter==null)
			return "Not connected to NFC device!";
		
		if(tag==null)
			return "No tag present!";
		
		String[] techs = tag.getTechList();
		
		// The first matching entry in the tag's own tech order wins. Codes 1, 2 and 3 are the
		// tagType values that readUid, readData and writeData accept, and tagType is left as it
		// was when nothing matches.
		for(String t : techs) {
			if(t.equals(MifareClassic.class.getName())) {
				tagType.value = 1;
				return "";
			}
			if(t.equals(MifareUltralight.class.getName())) {
				tagType.value = 2;
				return "";
			}
			if(t.equals(NfcV.class.getName())) {
				tagType.value = 3;
				return "";
			}
		}
		return "Unknown tag type or tag type is currently not supported by Corvane!";
	}


	public String readUid(int tagType, StringHolder uid) 
	{
		if(adapter==null)
			return "Not connected to NFC device!";
		
		if(tag==null)
			return "No tag present!";
		
		if(tagType==1)	// Mifare classic
		{
			MifareClassic tech = MifareClassic.get(tag);
			if(tech==null)
				return "Tag is not Mifare Classic!";
			// All three branches produce the UID the same way; the tech check only confirms that
			// the tag supports the requested type.
			uid.value = CUtil.toHex(CUtil.bytesToString(tag.getId()));
			return "";
		}
		else if(tagType==2)	// Mifare Ultralight
		{
			MifareUltralight tech = MifareUltralight.get(tag);
			if(tech==null)
				return "Tag is not Mifare Ultralight!";
			uid.value = CUtil.toHex(CUtil.bytesToString(tag.getId()));
			return "";
		}
		else if(tagType==3)	// Iso15693
		{
			NfcV tech = NfcV.get(tag);
			if(tech==null)
				return "Tag is not ISO15693!";
			uid.value = CUtil.toHex(CUtil.bytesToString(tag.getId()));
			return "";
		}
		else
			return "Unknown tag type or tag type is currently not supported by Corvane!";
	}
	
	
	public String readData(int tagType, int fromAddress, int len, 
			StringHolder data)
	{
		if(adapter==null)
			return "Not connected to NFC device!";
		
		if(tag==null)
			return "No tag present!";
		
		if(tagType==1)	// Mifare classic
		{
			MifareClassic tech = MifareClassic.get(tag);
			if(tech==null)
				return "Tag is not Mifare Classic!";
			
			// Cleared before connecting, so after an exception it holds whatever was read before
			// the failure.
			data.value = "";
			
			try {
				tech.connect();
				
				try {
					// The sector of the start block is authenticated here, each later sector when the
					// read reaches it, with the default key A. If that fails, the failure is ignored
					// and the following read throws instead.
					tech.authenticateSectorWithKeyA(
							tech.blockToSector(fromAddress), 
							MifareClassic.KEY_DEFAULT);
				}
				catch(Exception e) {
				}
				
				byte[] result;
				// Example: fromAddress 3 and len 40 read block 3 (16 bytes), then block 4, which
				// starts sector 1 and is authenticated first (16 bytes), then block 5 (8 bytes),
				// for 40 in total.
				while(len>0) {
					result = tech.readBlock(fromAddress);
					data.value += CUtil.bytesToString(result, Math.min(MifareClassic.BLOCK_SIZE, len));
					
					len -= Math.min(MifareClassic.BLOCK_SIZE, len);
					fromAddress += 1;	// next block
					// A block that starts a sector needs that sector authenticated before it can
					// be read.
					if(len>0 && tech.sectorToBlock(tech.blockToSector(fromAddress))==fromAddress)
						tech.authenticateSectorWithKeyA(tech.blockToSector(fromAddress), MifareClassic.KEY_DEFAULT);
				}

				tech.close();
				return "";
			}
			catch(Exception e) {
				try {
					tech.close();
				}
				catch(Exception e1) {
				}
				return CUtil.exceptionToString(e);
			}
		}
		else if(tagType==2)	// ulta lite
		{
			MifareUltralight tech = MifareUltralight.get(tag);
			if(tech==null)
				return "Tag is not Mifare Ultralight!";
			
			data.value = "";
			
			try {
				tech.connect();
				
				byte[] result;
				while(len>0) {
					// Example: readPages returns 16 bytes, four 4-byte pages, so fromAddress 4 and
					// len 20 take 16 bytes from pages 4 to 7, then 4 bytes starting at page 8.
					result = tech.readPages(fromAddress);
					data.value += CUtil.bytesToString(result, Math.min(16, len));
					
					len -= Math.min(16, len);
					fromAddress += 4;	// readPages returns four pages
				}

				tech.close();
				return "";
			}
			catch(Exception e) {
				try {
					tech.close();
				}
				catch(Exception e1) {
				}
				return CUtil.exceptionToString(e);
			}
		}
		else if(tagType==3)	// iso15693
		{
			NfcV tech = NfcV.get(tag);
			if(tech==null)
				return "Tag is not ISO15693!";
			
			data.value = "";
			
			try {
				byte[] uid = tag.getId();
				tech.connect();
				
				byte[] result;
				while(len>0) {
					result = readIso15693Block(tech, fromAddress, uid);
					// Each ISO 15693 block is counted as 4 bytes, the same size that
					// writeIso15693Block requires.
					data.value += CUtil.bytesToString(result, Math.min(4, len));
					
					len -= Math.min(4, len);
					fromAddress += 1;	// next block
				}

				tech.close();
				return "";
			}
			catch(Exception e) {
				try {
					tech.close();
				}
				catch(Exception e1) {
				}
				return CUtil.exceptionToString(e);
			}
		}
		else
			return "Unknown tag type or tag type is currently not supported by Corvane!";
	}
	
	
	public String writeData(int tagType, int toAddress, String data) 
							
	{
		if(adapter==null)
			return "Not connected to NFC device!";
		
		if(tag==null)
			return "No tag present!";
		
		if(tagType==1)	// Mifare classic
		{
			MifareClassic tech = MifareClassic.get(tag);
			if(tech==null)
				return "Tag is not Mifare Classic!";

			byte[] blockBytes;
			int block = toAddress;

			int pos = 0;
			// The length of data in characters sets how many bytes are written in total.
			int len = data.length();
			
			try {
				tech.connect();
				
				try {
					tech.authenticateSectorWithKeyA(
							tech.blockToSector(toAddress), 
							MifareClassic.KEY_DEFAULT);
				}
				catch(Exception e) {
				}
				
				// Example: 20 characters written at block 1 fill block 1 with the first 16, then
				// read block 2 and overwrite only its first 4 bytes.
				while(len>0) {
					if(len<MifareClassic.BLOCK_SIZE) {
						// partial block: keep the rest of the existing contents
						blockBytes = tech.readBlock(block);
						System.arraycopy(CUtil.stringToBytes(CUtil.mid(data, pos, len)), 
								0, blockBytes, 0, len);
						pos += len;
						// Sets len to zero, so the partial block is always the last one written.
						len -= len;
					}
					else {
						blockBytes = CUtil.stringToBytes(CUtil.mid(data, pos, MifareClassic.BLOCK_SIZE));
						pos += MifareClassic.BLOCK_SIZE;
						len -= MifareClassic.BLOCK_SIZE;
					}
					tech.writeBlock(block, blockBytes);
					
					block += 1;	// next block
					// a block that starts a sector needs that sector authenticated first
					if(len>0 && tech.sectorToBlock(tech.blockToSector(block))==block)
						tech.authenticateSectorWithKeyA(tech.blockToSector(block), MifareClassic.KEY_DEFAULT);
				}
				
				tech.close();
				return "";
			}
			catch(Exception e) {
				try {
					tech.close();
				}
				catch(Exception e1) {
				}
				return CUtil.exceptionToString(e);
			}
		}
		else if(tagType==2)	// Mifare Ultralight
		{
			MifareUltralight tech = MifareUltralight.get(tag);
			if(tech==null)
				return "Tag is not Mifare Ultralight!";
			
			byte[] pageBytes;
			byte[] pagesRead;

			int pos = 0;
			int len = data.length();
			
			try {
				tech.connect();
				
				// writePage takes one 4-byte page, while readPages returns four pages.
				while(len>0) {
					if(len<MifareUltralight.PAGE_SIZE) {
						// partial page: keep the rest of the existing contents
						pagesRead = tech.readPages(toAddress);
						pageBytes = new byte[MifareUltralight.PAGE_SIZE];
						System.arraycopy(pagesRead, 0, pageBytes, 0, MifareUltralight.PAGE_SIZE);
						System.arraycopy(CUtil.stringToBytes(CUtil.mid(data, pos, len)), 
								0, pageBytes, 0, len);
						pos += len;
						len -= len;
					}
					else {
						// Example: 6 characters written at page 4 fill page 4 with the first 4
						// characters, then keep page 5's last 2 bytes and replace its first 2.
						pageBytes = CUtil.stringToBytes(CUtil.mid(data, pos, MifareUltralight.PAGE_SIZE));
						pos += MifareUltralight.PAGE_SIZE;
						len -= MifareUltralight.PAGE_SIZE;
					}
					tech.writePage(toAddress, pageBytes);
					
					toAddress += 1;	// next page
				}
				
				tech.close();
				return "";
			}
			catch(Exception e) {
				try {
					tech.close();
				}
				catch(Exception e1) {
				}
				return CUtil.exceptionToString(e);
			}
		}
		else if(tagType==3)	// iso15693
		{
			NfcV tech = NfcV.get(tag);
			if(tech==null)
				return "Tag is not ISO15693!";
			
			byte[] blockBytes;

			int pos = 0;
			int len = data.length();
			
			try {
				// The UID is needed to address the tag in every command, so it is read once before
				// the loop.
				byte[] uid = tag.getId();
				tech.connect();
				
				while(len>0) {
					if(len<4) {
						// partial block: keep the rest of the existing contents
						// The block read back is reused as the write buffer, so its length must be
						// 4 for writeIso15693Block to accept it.
						blockBytes = readIso15693Block(tech, toAddress, uid);
						System.arraycopy(CUtil.stringToBytes(CUtil.mid(data, pos, len)), 
								0, blockBytes, 0, len);
						pos += len;
						len -= len;
					}
					else {
						blockBytes = CUtil.stringToBytes(CUtil.mid(data, pos, 4));
						pos += 4;
						len -= 4;
					}
					writeIso15693Block(tech, toAddress, blockBytes, uid);
					
					toAddress += 1;	// next block
				}
				
				tech.close();
				return "";
			}
			catch(Exception e) {
				try {
					tech.close();
				}
				catch(Exception e1) {
				}
				return CUtil.exceptionToString(e);
			}
		}
		else
			return "Unknown tag type or tag type is currently not supported by Corvane!";
	}


	private byte[] readIso15693Block(NfcV tech, int blockAddress, byte[] uid) 
			throws Exception
	{
		byte[] cmd = new byte[] {
				(byte) 0x20,			//Request flags: addressed mode
				(byte) 0x20,			//READ SINGLE BLOCK
				(byte) 0, (byte) 0,		//8byte UID, filled in below
				(byte) 0, (byte) 0,
				(byte) 0, (byte) 0,
				(byte) 0, (byte) 0,
				(byte) (blockAddress & 0xFF) };	//Block address;
		
		// The tag's 8-byte UID fills bytes 2 to 9 of the command, after the flags and command
		// bytes and before the block address.
		System.arraycopy(uid, 0, cmd, 2, 8);
		
		byte[] result = tech.transceive(cmd);
		
		if(result.length<1)
			throw new Exception("Invalid response length received from "
					+ "tag to read command!");

		// A response whose first byte is non-zero is an error; up to its first two bytes are shown
		// in hex.
		if(result[0]!=0)
			throw new Exception("Error received from read command(" +
					CUtil.toHex(CUtil.bytesToString(result, Math.min(result.length,2))) + ")!");

		if(result.length==1)
			return null;	// status byte only, no data
		
		// The leading flags byte is removed, so only the block's data is returned.
		byte[] blockData = new byte[result.length-1];
		System.arraycopy(result, 1, blockData, 0, result.length-1);
		return blockData;
	}

	
	private void writeIso15693Block(NfcV tech, int toAddress, byte[] values, 
			byte[] uid) throws Exception
	{
		// The fixed layout below holds exactly 4 data bytes at offsets 11 to 14.
		if(values.length!=4)
			throw new Exception("Can only write 4 bytes to ISO15693!");
		
		byte[] cmd = new byte[] {
				(byte) 0x20,			//Request flags: addressed mode
				(byte) 0x21,			//WRITE SINGLE BLOCK
				(byte) 0, (byte) 0,		//8byte UID, filled in below
				(byte) 0, (byte) 0,
				(byte) 0, (byte) 0,
				(byte) 0, (byte) 0,
				(byte) (toAddress & 0xFF),	//Block address;
				(byte) 0, (byte) 0, (byte) 0, (byte) 0};	//4byte block contents
		
		System.arraycopy(uid, 0, cmd, 2, 8);
		// The block contents follow the address byte at offset 10.
		System.arraycopy(values, 0, cmd, 11, 4);
		
		byte[] result = tech.transceive(cmd);
		
		if(result.length<1)
			throw new Exception("Invalid response length received from "
					+ "tag to write command!");

		// A non-zero first byte from the tag means the write failed, and it is raised as an
		// exception that the caller turns into an error text.
		if(result[0]!=0)
			throw new Exception("Error received from write command(" +
					CUtil.toHex(CUtil.bytesToString(result, Math.min(result.length,2))) + ")!");
	}
}
