/*
 * Drives a barcode scanner service purely through broadcast intents and receives its replies as a
 * BroadcastReceiver. initialize checks the manufacturer, registers for the service broadcast,
 * saves the power setting and sends output mode and end character settings; release sends the
 * opposite settings, restores power and unregisters. scan and readEnabledSymbologies send a
 * request and then block on a lock object with a timeout, while onReceive, on the thread that
 * delivers broadcasts, stores the reply and notifies that lock. Scanner ids are mapped to internal
 * symbology ids by toInternalSymbology, and code-type names by symbologyIdFromName; scans that
 * arrive while no scan call waits are posted to the event manager instead.
 */
package com.milerel.kclientlibv40;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.provider.Settings;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class M3ScannerManager extends BroadcastReceiver {
	private Context scannerContext = null;
	/**
	 * Read from system settings in initialize, defaulting to 1, and written back as the power
	 * state by release.
	 */
	private boolean powerOnAtStart = true;
	// M3 scanner symbology ids
	private int symbologyCodes[] = { 1,2,12,4,3,7,0,8,9,10,11,6,5,408,
							338,340,339};
	private boolean scannerOn = false;
	/**
	 * True only while scan runs; onReceive uses it to decide whether scan data fills scanData or
	 * is posted as an event.
	 */
	private boolean waitingForScan = false;
	private Object scanLock = null;
	/**
	 * scanLock and scanDone are recreated by each scan call; scanDone lets scan tell a notified
	 * wait from a timeout.
	 */
	private AtomicBoolean scanDone = null;
	private String scanData = "";	// data of the last scan, its symbology is converted to the internal id
	private int scanCodeType = 0;
	/**
	 * Non-null only while readEnabledSymbologies waits for one parameter reply; onReceive writes
	 * paramValue under this lock.
	 */
	private Object paramLock = null;
	private int paramValue = -1;
	
	/**
	 * tag and field are sent along with scans that arrive while no scan call is waiting.
	 */
	public String tag = "";
	public String field = "";
	
	public String errorMessage = "";


	public int initialize(Context context) {
		
		// On another manufacturer, -908 is returned with the detected name in errorMessage and
		// nothing is registered.
		if (!android.os.Build.MANUFACTURER.toUpperCase().startsWith("M3")) {
			errorMessage = "This is not an M3 device!\r\nDetected Device:" + Build.MANUFACTURER;
			return -908;
		}
		
		// release acts only when a context is held, so calling initialize twice first drops the
		// earlier registration instead of registering the receiver twice.
		release();
		
		try {
			scannerContext = context;
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.android.server.scannerservice.broadcast");
			context.registerReceiver(this, filter);
			
			// Saved before the scanner is switched off, so release can put it back.
			powerOnAtStart = (Settings.System.getInt(context.getContentResolver(),"M3SCANNER_POWER_ON",1) == 1);

			// switch the scanner off
			Intent intent = new Intent("com.android.server.scannerservice.m3onoff");
			// The scanner starts off; scan powers it up for its own duration unless setScannerOn
			// already turned it on.
			intent.putExtra("scanneronoff", 0);
			scannerContext.sendOrderedBroadcast(intent, null);
			
			intent = new Intent("com.android.server.scannerservice.settingchange");
			intent.putExtra("setting", "output_mode");
			intent.putExtra("output_mode_value", 2);
			scannerContext.sendOrderedBroadcast(intent, null);
			
			intent = new Intent("com.android.server.scannerservice.settingchange");
			intent.putExtra("setting", "end_char");
			intent.putExtra("end_char_value", 6);
			scannerContext.sendOrderedBroadcast(intent, null);
			
			scannerOn = false;
			
		} catch (Exception e) {
			errorMessage = "Error creating initializing scanner manager!\r\n"+CUtil.exceptionToString(e);
			return -908;			
		}	
		waitingForScan = false;
		
		return 0;	
	}

	public int release() {
		// called on api release AND initialize 
		
		Intent intent;
		try {
			if (scannerContext != null) {
				intent = new Intent("com.android.server.scannerservice.settingchange");
				intent.putExtra("setting", "output_mode");
				intent.putExtra("output_mode_value", 1);
				scannerContext.sendOrderedBroadcast(intent, null);
	
				intent = new Intent("com.android.server.scannerservice.settingchange");
				intent.putExtra("setting", "end_char");
				intent.putExtra("end_char_value", 0);
				scannerContext.sendOrderedBroadcast(intent, null);
	
				intent = new Intent("com.android.server.scannerservice.m3onoff");
				intent.putExtra("scanneronoff", powerOnAtStart ? 1 : 0); 	// restore power on / off setting
				scannerContext.sendOrderedBroadcast(intent, null);
				
				// Clearing scannerContext makes every later call except initialize fail with -912
				// and makes onReceive ignore further broadcasts.
				scannerContext.unregisterReceiver(this);
				scannerContext = null;
			}
			return 0;		
		} catch (Exception e) {
			errorMessage = "Error releasing scanner manager API!\r\n"+CUtil.exceptionToString(e);
			return -911;
		}			
	}

	public int setScannerOn(boolean isOn) {
		if (scannerContext == null) {
			errorMessage = "Not connected to scanner!";
			return -912;
		}
		
		Intent intent = new Intent("com.android.server.scannerservice.m3onoff");
		intent.putExtra("scanneronoff", isOn ? 1 : 0);
		scannerContext.sendOrderedBroadcast(intent, null);
		
		// Remembered so scan knows whether it must power the scanner on and off itself.
		scannerOn = isOn;
		return 0;		
	}
	

	int enableSymbologies(int[] symIds, int count) {
		
		if (scannerContext == null) {
			errorMessage = "Not connected to scanner!";
			return -912;
		}
		
		// The caller's array is sorted in place so binarySearch can test membership; each scanner
		// symbology is then set to 1 if its internal id is listed and to 0 otherwise, so ids {1,
		// 13} enable EAN-13 and CODE39 and disable the rest.
		Arrays.sort(symIds);
		
		for (int m3Id:symbologyCodes) {
			int internalId = toInternalSymbology(m3Id);
			if  (internalId > 0) {
				Intent intent = new Intent("android.intent.action.SCANNER_PARAMETER");
				intent.putExtra("symbology", m3Id);
				intent.putExtra("value", (Arrays.binarySearch(symIds, internalId) >= 0 ? 1 : 0));
				scannerContext.sendOrderedBroadcast(intent, null);
				
			}
		}
		
		return 0;	
	}
	
	int readEnabledSymbologies(SymbologyList symbologies, IntRef symbologyCount) {
		
		if (scannerContext == null) {
			errorMessage = "Not connected to scanner!";
			return -912;
		}
		
		// 128 slots exceed the 17 entries in symbologyCodes, so count can't overflow the array.
		int[] syms = new int[128];
		int count = 0;
		for (int m3Id:symbologyCodes) {
			int internalId = toInternalSymbology(m3Id);
			if  (internalId > 0) {
				// A fresh lock for each query; the request is sent with value -1, and the reply's
				// value arrives through onReceive.
				paramLock = new Object();
				paramValue = -1;
				
				Intent intent = new Intent("android.intent.action.SCANNER_PARAMETER");
				intent.putExtra("symbology", m3Id);
				intent.putExtra("value", -1);
				scannerContext.sendOrderedBroadcast(intent, null);

				synchronized (paramLock) {
					// Waits up to one second; a missing reply leaves paramValue at -1, so only a
					// reply of 1 adds the internal id.
					try {paramLock.wait(1000L);} catch (Exception e) {}
					paramLock = null;					
					if (paramValue == 1) {
						syms[count] = internalId;
						++count;
					}					
				}
			}
		}
		symbologies.values = syms;
		symbologyCount.value = count;
		
		return 0;				
	}

	int scan(int mSecTimeout, boolean useTrigger, StringHolder dataResult, IntRef symResult) {
		
		if (scannerContext == null) {
			errorMessage = "Not connected to scanner!";
			return -912;
		}		

		scanLock = new Object();
		scanDone = new AtomicBoolean(false);
		// waitingForScan is set before power-on and trigger, so a result arriving at once is
		// routed to this call.
		waitingForScan = true;
		boolean oldScannerPowerOn = scannerOn;
		if (!oldScannerPowerOn) {
			Intent intent = new Intent("com.android.server.scannerservice.m3onoff");
			intent.putExtra("scanneronoff", 1); 	// force power on
			scannerContext.sendOrderedBroadcast(intent, null);
		}
		
		if (useTrigger) {
			Intent intent = new Intent("android.intent.action.M3SCANNER_BUTTON_DOWN",null);
	        scannerContext.sendOrderedBroadcast(intent, null);
		}
		
		synchronized (scanLock) {
			// wait returns on notify or after mSecTimeout milliseconds, with 0 meaning no limit;
			// scanDone, set by onReceive before it notifies, tells the two apart, and on timeout
			// power and trigger are restored before -903 is returned.
			try {scanLock.wait(mSecTimeout);} catch (Exception e) {}
			if (!scanDone.get()) {				
				if (!oldScannerPowerOn) {
					Intent intent = new Intent("com.android.server.scannerservice.m3onoff");
					intent.putExtra("scanneronoff", 0); 	// restore power on / off setting
					scannerContext.sendOrderedBroadcast(intent, null);					
				}
				if (useTrigger) {
					Intent intent = new Intent("android.intent.action.M3SCANNER_BUTTON_UP",null);
					scannerContext.sendOrderedBroadcast(intent, null);
				}
				waitingForScan = false;
				errorMessage = "Timeout waiting for scan!";
				return -903;
			}		
		}
		
		// On success the data and internal symbology id reach the caller before the scanner's
		// power and trigger are put back.
		dataResult.value = scanData;
		symResult.value = scanCodeType;
		
		if (!oldScannerPowerOn) {
			Intent intent = new Intent("com.android.server.scannerservice.m3onoff");
			intent.putExtra("scanneronoff", 0); 	// restore power on / off setting
			scannerContext.sendOrderedBroadcast(intent, null);
		}
			
		if (useTrigger) {
			Intent intent = new Intent("android.intent.action.M3SCANNER_BUTTON_UP",null);
			scannerContext.sendOrderedBroadcast(intent, null);
		}
		waitingForScan = false;		
		return 0;		
	}
	
	int symbologyIdFromName(String name) {
		
		// Maps the code-type name from a scan broadcast to the internal id, ignoring case; unknown
		// names give 0.
		if (name.equalsIgnoreCase("EAN-13")) {
			return 1;
		}
		else if (name.equalsIgnoreCase("EAN-8")) {
			return 2;
		}
		else if (name.equalsIgnoreCase("UPC-A")) {
			return 3;
		}
		else if (name.equalsIgnoreCase("UPC-E")) {
			return 4;
		}
		else if (name.equalsIgnoreCase("CODE39")) {
			return 13;
		}
		else if (name.equalsIgnoreCase("Interleaved 2of5")) {
			return 15;
		}
		else if (name.equalsIgnoreCase("Discrete 2of5")) {
			return 16;
		}
		else if (name.equalsIgnoreCase("CODABAR")) {
			return 19;
		}
		else if (name.equalsIgnoreCase("MSI")) {
			return 21;
		}
		else if (name.equalsIgnoreCase("CODE128")) {
			return 23;
		}
		else if (name.equalsIgnoreCase("CODE93")) {
			return 25;
		}
		else if (name.equalsIgnoreCase("CODE11")) {
			return 26;
		}
		else if (name.equalsIgnoreCase("GS1-128")) {
			return 34;
		}
		else if (name.equalsIgnoreCase("Chinese 2of5")) {
			return 68;
		}
		else if (name.equalsIgnoreCase("UPC-E1")) {
			return 108;
		}
		
		return 0;
	}
	

	@Override
	public void onReceive (Context context, Intent intent)  {
		if (scannerContext != null) {
			// Broadcasts carrying scan data are scan results; those without it are treated as
			// replies to a parameter query.
			if (intent.getAction().equals("com.android.server.scannerservice.broadcast")) {
				String data = intent.getExtras().getString("m3scannerdata");
				if (data != null) {
					String symbology = intent.getExtras().getString("m3scanner_code_type");
					if (waitingForScan) {						
						scanData =  data;
						scanCodeType = symbologyIdFromName(symbology);
						scanDone.set(true);
						synchronized (scanLock) {scanLock.notify();}
					}	
					else {
						// With no scan waiting, the data goes to the event manager with tag, field
						// and the symbology's name.
						CDadosCarregados.eventManager.postEvent(tag,data,field, CUtil.symbologyName(symbologyIdFromName(symbology)));
					}
				}
				else {
					// The lock is copied to a local because readEnabledSymbologies sets paramLock
					// to null after its wait; a reply with no pending query is dropped.
					Object lock = paramLock;
					if (lock != null) {
						synchronized (lock) {
							paramValue = intent.getExtras().getInt("value", -1);
							lock.notify();
						}
					}
				}
			}	
		}
	}
	
	/**
	 * Ids without a case come back negated, so 20 becomes -20, and callers skip them by testing
	 * for a positive result; the named cases give the same ids as symbologyIdFromName.
	 */
	int toInternalSymbology(int symbology) {
		// maps an M3 scanner symbology id to the internal symbology id
		switch (symbology) {
		case 0:
			return 13;	// CODE39
		case 1:
			return 3;	// UPC-A
		case 2:
			return 4;	// UPC-E
		case 3:
			return 1;	// EAN-13
		case 4:
			return 2;	// EAN-8
		case 5:
			return 16;	// Discrete 2of5
		case 6:
			return 15;	// Interleaved 2of5
		case 7:
			return 19;	// CODABAR
		case 8:
			return 23;	// CODE128
		case 9:
			return 25;	// CODE93
		case 10:
			return 26;	// CODE11
		case 11:
			return 21;	// MSI
		case 12:
			return 108;	// UPC-E1
		case 338:
			return 37;
		case 339:
			return 38;
		case 340:
			return 39;
		case 408:
			return 68;	// Chinese 2of5
		default:
			// negative ids for symbologies without an internal id
			return -symbology;
		}
	}
	
}
