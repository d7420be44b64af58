package com.milerel.kclientlibv40;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.pdf.PdfDocument;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class BitmapPrinter 
{
	//constants
	static final int MAX_LINES = 100; //number of entries in aliasNames and aliasValues
	/**
	 * lookupTable has 2 rows of MAX_CHARS entries each.
	 */
	static final int MAX_CHARS = 260; //number of columns in lookupTable
	
	//variables for dialog form
	CMyFormDlg formDialog = null; 
	PrinterLink formData = null;
	
	//object instances
	PdfDocument pdfDocument = null;
	PdfDocument.PageInfo pageInfo;
	PdfDocument.Page page;

	//variables
	String pendingText = ""; //accumulated error text
	boolean cancelled = false;
	boolean testMode = false;
	String basePath; 
	boolean autoBreak = true; //true = errors are also shown in the form dialog
	BmpFileReader session = null;
	String lineText = "";
	int itemCount = 20;
	String[] aliasNames = new String[MAX_LINES];
	String[] aliasValues = new String[MAX_LINES];
	
	HPDFDOC pdfDoc = null;
	
	//system variables
	String exrValue = "";
	String sourceText = "";
	String serialValue = "";
	String numberValue = "";
	
	//setup parameter
	boolean aborted = false;
	int lineWidth = 0;
	int rowCount = 0;
	int[][] lookupTable = new int[2][MAX_CHARS];

	String dateFormat = "YYYY-MM-DD";
	String timeFormat = "HH:MM:SS";
	String decimalSeparator = ".";
	String thousandsSeparator = "";
	String carriageReturn = "\r";
	String escapeChar = "\n";
	String lineEnd = "\r\n";
	String lineEnd2 = "\r\n";
	int tempFileCounter = 0;
	String baseName = "";
	int pageCount = 1;
	StringBuilder placeholderBuffer = null;
	StringBuilder footerBuffer = null;
	StringBuilder listBuffer = null;
	boolean capturing = false;
	boolean inPlaceholder = false;
	boolean inBlock = false;
	double baseOffset = 0;
	String sourceName = "";
	String fallbackText = "";
	int passMode = -1;
	int measurePass = -1;
	int pageNumber = 1;
	double currentY = 0;
	double baseY = 0;
	boolean accepting = true;
	boolean autoHeight = false;
	int columns = 0;
	int copies = -1;
	String output = "";
	String captureBuffer = "";
	String fontName = "";
	String encoding = "";
	double fontSize = 10;
	double charWidth = 10;
	double lineHeight = 10;
	double dotsPerUnit = 8;
	double marginLeft = 0;
	double marginTop = 0;
	double marginRight = 0;
	double marginBottom = 0;
	double cursorX = 0;
	double cursorY = 0;
	double originX = 0;
	double originY = 0;
	double areaWidth = 0;
	double areaHeight = 0;
	double lastHeight = 0;
	boolean underline = false;
	boolean bold = false;
	boolean italic = false;
	boolean inverse = false;
	int fontColor = 0xFF000000; //opaque black
	double scale = 8;
	double defaultHeight = 0;
	boolean dryRun = false;
	int pageTotal = 0;
	boolean needsRetry = false;
	boolean autoPage = false;
	int[] blockStarts = new int[itemCount];
	String[] fieldValues = new String[itemCount];
	int[] itemStates = new int[itemCount];
	String[] labelDefinitions = new String[itemCount];
	double[] blockHeights = new double[itemCount];
	boolean[] flags = new boolean[itemCount];
	boolean[] placeholderActive = new boolean[itemCount];
	Element[] blocks = new Element[itemCount];

	int bufLength = 0;
	int bufCapacity = 8192;
	char[] charBuf = new char[bufCapacity];
	StringHolder commandText = new StringHolder("");
	StringHolder labelIndexHolder = new StringHolder("");
	//output buffer that is sent to the printer
	int outCapacity = 8192;
	int bufferLength = 0;
	/**
	 * The buffer may be replaced with a larger one by ensureCapacity and replaceText, so
	 * references to it must not be kept across appends.
	 */
	byte[] buffer = new byte[outCapacity];
	
	int maxRetries = 3;
	//network or bluetooth printer connection
	Socket socket = null;
	BluetoothSocket bluetoothSocket = null;
	OutputStream outStream = null;
	InputStream inStream = null;
	//bluetooth COM port connection
	BluetoothSocket btPortSocket = null;
	OutputStream btPortOut = null;
	//Serial port connection
	SerialPort serialPort = null;
	String deviceName;
	
	public BitmapPrinter( String basePath, boolean autoBreak, PrinterLink formData, CMyFormDlg formDialog ) 
		{
		//constructor - set pointers to data and prepopulate buffers
		
		this.basePath = basePath;
		this.autoBreak = autoBreak;
		this.formData = formData;
		this.formDialog = formDialog; //form dialog components for reporting
		deviceName = "";
		
		// Every slot gets a non-null value up front. The arrays were sized from itemCount when the
		// fields were initialised, so changing itemCount later does not resize them.
		for( int i = 0; i< itemCount; i++ ) {
			blocks[i] = new Element();
			blocks[i].data = null;
			itemStates[i] = -1;
			blockHeights[i] = 0.0;
			flags[i] = false;
			labelDefinitions[i] = "";
			blockStarts[i] = -1;
			placeholderActive[i] = false;
			fieldValues[i] = "";
		}
		
		for(int k = 0; k < MAX_LINES; k++ ) {
			aliasNames[k] = "";
			aliasValues[k] = "";
		}
	}
	
	
	//support methods

	void restoreLines () { //copies every entry of aliasValues into aliasNames

		for(int i=0; i < MAX_LINES; i++ ) {
			aliasNames[i] = aliasValues[i];
		}
	}
	
	/**
	 * Messages are kept as "code:message", joined by CRLF. Only the first one after pendingText
	 * was cleared is shown in the dialog, and only when autoBreak is set.
	 */
	void logError( final int code, final String message ) {
		//internal logger of errors during processing

		if( pendingText.equals("") ) {
			pendingText = CUtil.IntToString(code) + ":" + message;
			if( this.autoBreak )
				CUtil.showMessage(pendingText, formDialog); //only the first error is shown to the user
		} else {
			pendingText = pendingText + "\r\n" + CUtil.IntToString(code) + ":" + message;
		}
	}

	
	//branching to redirect document to the configured output
	
	boolean exportFile( String inputFilename, String exr, String tip, String serValue, String numValue, StringHolder outputFilename, boolean pdfMode, boolean interactive, String fallbackText, String customText ) {
		//dispatches the document to the output selected by the configured printer type
		
		pendingText = "";
		if( !dryRun ) {
			this.cancelled = false;
			this.needsRetry = false;
			this.pageTotal = 1;
			if( !loadTemplate( inputFilename ) ) {
				return false;
			}
			
			// The first call measures the document with dryRun set and pageTotal at 99. The nested
			// call skips this block because dryRun is set, so the recursion is one level deep.
			// Afterwards pageTotal holds the counted pages.
			if( this.needsRetry ) { //run a dry pass first, then continue with the counted pages
				this.dryRun = true;
				this.pageTotal = 99;
				if( !exportFile( inputFilename, exr, tip, serValue,numValue, outputFilename, pdfMode, interactive, fallbackText, customText ) ) {
					return false;
				}
				this.dryRun = false;
				this.pageTotal = this.pageNumber;
			}
		}
		
		exrValue= exr;
		sourceText = tip;
		serialValue = serValue;
		numberValue = numValue;
		this.aborted = false;
		this.lineWidth = 0;
		this.lastHeight = 0;
		// With no '/' in the name, lineText is empty; otherwise it comes from the text before the
		// last slash.
		int lastSlashPosition = inputFilename.lastIndexOf('/');
		if( lastSlashPosition < 0 ) {
			this.lineText = "";
		} else {
			this.lineText = CUtil.left( inputFilename, lastSlashPosition );
		}
	
		
		// The check order sets priority. A form dialog wins over everything, then pdfMode or type
		// -7, then the printer type. A type matched by none of the checks returns true with no
		// output.
		if( this.formData != null ) {
			return renderDocument( inputFilename, false, false, false, 0, true, fallbackText);
		}
		
		if( pdfMode || CDadosCarregados.printerType == -7 ) {
			return CreatePdf( inputFilename, outputFilename, pdfMode, interactive );
		}
		
		if( CDadosCarregados.printerType == -1 || CDadosCarregados.printerType == -21 ) {
			return renderDocument( 0, inputFilename, customText );
		}

		if( CDadosCarregados.printerType == -11 || CDadosCarregados.printerType == -12 || CDadosCarregados.printerType == -13 || CDadosCarregados.printerType == -14 ) {
			this.pageCount = 1;
			StringHolder outputDate = new StringHolder("");
			StringHolder outputTime = new StringHolder("");				
			CUtil.getDateTime(outputDate, outputTime);

			// A caller-supplied name takes precedence over the default per format. The
			// placeholders are substituted before fixFileName, so the substituted values are
			// cleaned as well. Both [<TIP>] and [<TPD>] take sourceText.
			if( outputFilename != null ) {
				this.baseName = outputFilename.value;
			} else if( CDadosCarregados.printerType == -11 ) {
				this.baseName = "UNDEFINED.BMP";
			} else if( CDadosCarregados.printerType == -12 ) {
				this.baseName = "UNDEFINED.JPG";
			} else if( CDadosCarregados.printerType == -13 ) {
				this.baseName = "UNDEFINED.GIF";
			} else if( CDadosCarregados.printerType == -14 ) {
				this.baseName = "UNDEFINED.PCX";
			}
			this.baseName = this.baseName.replace("[<DATE>]", outputDate.value);
			this.baseName = this.baseName.replace("[<TIME>]", outputTime.value);
			this.baseName = this.baseName.replace("[<EXR>]", this.exrValue);
			this.baseName = this.baseName.replace("[<TIP>]", this.sourceText);
			this.baseName = this.baseName.replace("[<TPD>]", this.sourceText);
			this.baseName = this.baseName.replace("[<SER>]", this.serialValue);
			this.baseName = this.baseName.replace("[<NUM>]", this.numberValue);
			this.baseName = this.baseName.replace("[<PRINTER_TYPE>]", CUtil.IntToString(CDadosCarregados.printerType));
			this.baseName = CUtil.fixFileName(baseName);
			if( outputFilename != null ) {
				outputFilename.value = this.baseName;
			}
			
			return renderDocument( inputFilename, false, false, false, 0 , false, "");
		} else
		if( CDadosCarregados.printerType == -3 || CDadosCarregados.printerType == -4 || CDadosCarregados.printerType == -5 ) {
			return printLabel( inputFilename, customText );
		} else
		if( CDadosCarregados.printerType == -15 || CDadosCarregados.printerType == -16 || CDadosCarregados.printerType == -17 ) {
			return printZebraLabels( inputFilename );
		}		
		if( CDadosCarregados.printerType == -18 ) {
			return printPdfDocument( inputFilename, fallbackText ); 
		}		
		if( CDadosCarregados.printerType == -20 ) {
			return printZebraImages( inputFilename );	 
		}
		if( CDadosCarregados.printerType == -23 ) {
			return printPclImages( inputFilename );
		}
		if( CDadosCarregados.printerType == -24 ) {
			return printEscPages( inputFilename );
		}
		if( CDadosCarregados.printerType == -25 || CDadosCarregados.printerType == -29 ) {
			return printRasterPages( inputFilename );
		}
		if( CDadosCarregados.printerType == -26 ) {
			return printViaJaPrinter( inputFilename );
		}
		if( CDadosCarregados.printerType == -27 ) {
			return printEscBitmap( inputFilename);  	
		}
		if( CDadosCarregados.printerType == -30 ) {
			return processPrintFile( inputFilename, customText );
		}
		if( CDadosCarregados.printerType == -31 ) {
			return printEscBitmapPages( inputFilename );	 
		}
		
		return true;
	}
	

	//general purpose methods for establishing remote connections and transfer of data
	
	boolean connectDevice( StringHolder s ) {
		//initialize device connection
		
		if ( CDadosCarregados.connectionType == 5 ) {
			//connect to remote printer device using bluetooth
			
			BluetoothAdapter bluetoothAdapter = CDadosCarregados.bluetoothAdapter;
			if( bluetoothAdapter == null ) {
				s.value = "Error retrieving Bluetooth Adapter instance!";
                return false;
			}
			
			if( !bluetoothAdapter.isEnabled() ) {
				s.value = "Bluetooth Adapter is disabled!";
                return false;
			}
			
			// A dash-separated or lower-case address is normalised first. Example:
			// "aa-bb-cc-dd-ee-ff" becomes "AA:BB:CC:DD:EE:FF", the upper-case colon form that
			// checkBluetoothAddress accepts.
			String bluetoothDeviceAddress = CDadosCarregados.printerAddress.replace('-',':').toUpperCase().trim();
			if( !BluetoothAdapter.checkBluetoothAddress(bluetoothDeviceAddress) ) {
	            s.value = "Invalid Bluetooth MAC address!";
	            return false;
			}
	
			BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(bluetoothDeviceAddress);
	        if( bluetoothDevice == null ) {
	           	s.value = "Error connecting to Bluetooth device!";
	           	return false;
	        }
	        
        	BluetoothSocket btSocket = CUtil.connectBluetooth(bluetoothAdapter, bluetoothDevice, CDadosCarregados.bluetoothConnectMode, s);
	        if( btSocket == null ) {
	           	s.value = "Error connecting to Bluetooth device!\r\n" + s.value;
	           	return false;
	        }
        	bluetoothSocket = btSocket;
	       
            try {
            	outStream = bluetoothSocket.getOutputStream();
            } catch( Exception e ) { 
            	disconnect();
                s.value = "Error retrieving outputstream!" + "\r\n" + e.getMessage();
                return false;
            }
            try {
            	inStream = bluetoothSocket.getInputStream(); 
            } catch( Exception e ) {
            	// outStream was already opened, so it is closed before disconnect clears the
            	// connection.
            	try { outStream.close(); } catch(Exception e0) {} 
            	disconnect();
                s.value = "Error retrieving inputstream!" + "\r\n" + e.getMessage(); 
                return false;
            }

		
		} else {
			//connect to remote printer device using TCP/IP protocol on printer port
			byte [] address = new byte[4];
		
			String stString = CDadosCarregados.printerAddress;
			int iPort = CUtil.StringToInt(CDadosCarregados.printerPort);
			
			/* Extract each IP number and validate it */
			int p1 = stString.indexOf('.');
			boolean bIsIP = false;
			if ( p1 > 0 ) {
				String stDigit = CUtil.left(stString, p1);
				if ( !stDigit.equals("") && CUtil.isDigits(stDigit, stDigit.length()) ) {
			 		if ( CUtil.StringToInt(stDigit) >= 0 && CUtil.StringToInt(stDigit) <= 255 ) {
			 			// Values above 127 wrap to negative bytes, for example 200 becomes -56.
			 			// getByAddress reads the raw bits, so the address stays correct.
			 			address[0] = (byte)CUtil.StringToInt(stDigit);

			 			int p2 = stString.indexOf('.', ( p1 + 1) );
			 			if ( p2 > 0 ) {
			 				stDigit = CUtil.mid(stString, ( p1 + 1), p2 - p1 - 1);
			 				if ( !stDigit.equals("") && CUtil.isDigits(stDigit, stDigit.length()) ) {
			 		 			if ( CUtil.StringToInt(stDigit) >= 0 && CUtil.StringToInt(stDigit) <= 255 ) {
			 		 				address[1] = (byte)CUtil.StringToInt(stDigit);
			 		 				
			 		 				int p3 = stString.indexOf('.', ( p2 + 1) );
			 		 				if ( p3 > 0 ) {
			 		 				stDigit = CUtil.mid(stString, ( p2 + 1), p3 - p2 - 1);
			 		 				if ( !stDigit.equals("") && CUtil.isDigits(stDigit, stDigit.length()) ) {
			 		 					if ( CUtil.StringToInt(stDigit) >= 0 && CUtil.StringToInt(stDigit) <= 255 ) {
			 		 						address[2] = (byte)CUtil.StringToInt(stDigit);
			 		 						stDigit = CUtil.substringFrom(stString, (p3 + 1));
			 		 						if ( !stDigit.equals("") && CUtil.isDigits(stDigit, stDigit.length()) ) {
			 		 							if ( CUtil.StringToInt(stDigit) >= 0 && CUtil.StringToInt(stDigit) <= 255 ) {
			 		 								address[3] = (byte)CUtil.StringToInt(stDigit);
			 		 								bIsIP = true;
			 		 							}
			 		 						}
			 		 					}
			 		 				}
			 		 				}
			 		 			}
			 				}	
			 			}
			 		}
			 	}		 	
			}
			
			InetSocketAddress socketAddress = null;
	
			if (bIsIP) {
				try {			
				 	socketAddress = new InetSocketAddress(InetAddress.getByAddress(address), iPort);
				} catch (UnknownHostException e) {
					s.value = "Unable to connect to host!" + "\r\n" + e.getMessage(); 
					return false;
				} 
			} else {
				try {
			  		//not a numeric address, so resolve the host name
			  		socketAddress = new InetSocketAddress(InetAddress.getByName(stString), iPort);
				} catch (UnknownHostException e) {
					s.value = "Unable to connect to host!" + "\r\n" + e.getMessage(); 
					return false;
				}
			}
		
			socket = new Socket();
			try {		
				// The connect attempt gives up after 10 s. On failure socket is reset to null so
				// that disconnect does not act on it.
				socket.connect( socketAddress, 10000 );
			} catch( Exception e ) {
				socket = null;
				s.value = "Error connecting the socket!" + "\r\n" + e.getMessage(); 
				return false;
			}
		
			try {
				// Linger of 10 s makes close wait up to 10 s for unsent data. The read timeout
				// stops a read on inStream from blocking for more than 10 s.
				socket.setSoLinger(true, 10);
				socket.setSoTimeout(10000);
			} catch( Exception e ) {
				this.disconnect();
				s.value = "Error configuring the socket!" + "\r\n" + e.getMessage(); 
				return false;
			}
			
			try {
				outStream = socket.getOutputStream();
			} catch( IOException e ) {
				this.disconnect(); 
				s.value = "Error retrieving outputstream!" + "\r\n" + e.getMessage(); 
				return false;
			}
			try {
				inStream = socket.getInputStream();
			} catch (IOException e) {
				try { outStream.close(); } catch(IOException e0) {} 
				this.disconnect(); 
				s.value = "Error retrieving inputstream!" + "\r\n" + e.getMessage(); 
				return false;
			}
			
		}//done with TCP/IP style connection

		return true;
	} 
	
	boolean disconnect() {
		//disconnect from remote device
		
		if( socket == null && bluetoothSocket == null ) { 
			return true; 
		}
		if( outStream != null ) {
			// The stream is flushed before closing. Errors during teardown are ignored so every
			// remaining resource still gets released.
			try { 
				outStream.flush();
				outStream.close(); 
				
			} catch( Exception e ) {
			}
			outStream = null; 
		}
		if( inStream != null ) {
			try {
				
				inStream.close();
			} catch( Exception e ) {
			}
			inStream = null; 
		}
		if( socket != null ) {
			try {
				
				socket.shutdownInput(); 
			} catch( Exception e ) {
			}
			try {
				
				socket.shutdownOutput();
			} catch( Exception e ) {
			}
			try {
				
				socket.close();
			} catch( Exception e ) {
			}
			socket = null;
		}
		if( bluetoothSocket != null ) {
			try { 
				bluetoothSocket.close(); 
			} catch( Exception e ) {
			}
			bluetoothSocket = null;
		}
		
		return true;
	} 
	
	boolean writeString( String s ) {
		return writeRaw( CUtil.stringToBytes(s), 0, s.length() );
	}

	/**
	 * Errors are swallowed and reported only as false. The caller logs a generic message and
	 * disconnects.
	 */
	boolean writeRaw( byte[] data, int offset, int length ) {
		try {
			outStream.write( data, offset, length );
		} catch( Exception e ) {
			return false;
		} 

		return true;
	}
	
	//Direct connection to port and serial port availability
	boolean openPort( StringHolder errorText ) {
		//establish connection to serial port or to bluetooth device

		if( CDadosCarregados.connectionType == 4 || CDadosCarregados.connectionType == 5 ) {
			return connectDevice(errorText);
		}

		// Any earlier serial or Bluetooth port connection is closed before a new one is opened.
		closePort();

		String stPort =CDadosCarregados.serialPortName;

		// A port name with exactly five ':' is treated as a Bluetooth MAC address rather than a
		// serial device path.
		if ( CUtil.countChar(stPort, ':') == 5 ) { 
			//port name is a bluetooth MAC address
			if( btPortSocket != null ) {
				try { btPortSocket.close(); } catch(Exception e) {}
			
				btPortSocket = null;
			}
			
			BluetoothAdapter bluetoothAdapter = CDadosCarregados.bluetoothAdapter;
			if( bluetoothAdapter == null ) {
				 errorText.value = "Error retrieving Bluetooth Adapter instance!";
				 return false;
			}
			
			if( !bluetoothAdapter.isEnabled() ) {
				 errorText.value = "Bluetooth Adapter is disabled!";
				 return false;
			} 
			
			String bluetoothDeviceAddress = stPort.toUpperCase();
			bluetoothDeviceAddress = bluetoothDeviceAddress.replace('-', ':');
			bluetoothDeviceAddress = bluetoothDeviceAddress.toUpperCase().trim();
			if( !BluetoothAdapter.checkBluetoothAddress(bluetoothDeviceAddress) ) {
	             errorText.value = "Invalid Bluetooth MAC address!";
	             return false;
			}
	
			BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(bluetoothDeviceAddress);
	        if( bluetoothDevice == null ) {
	             errorText.value = "Error connecting to Bluetooth device!";
	             return false;
	        }
	        
        	StringHolder connectError = new StringHolder("");
        	BluetoothSocket btSocket = CUtil.connectBluetooth(bluetoothAdapter, bluetoothDevice, CDadosCarregados.bluetoothConnectMode, connectError);
	        if( btSocket == null ) {
	        	 errorText.value = "Error connecting to Bluetooth device!\r\n" + connectError.value;
	        	 return false;
	        }
	        
        	btPortOut = null;
        	try {
        		btPortOut = btSocket.getOutputStream();
        	} catch( Exception ex ) { 
        		
        		 errorText.value = "Port not open or not available\r\n"+ex.getMessage();
        		 try { btSocket.close(); } catch(Exception e0) {}
			
        		 return false;
        	}
        	
        	// btPortSocket is set only after its output stream was obtained, so a failed open
        	// leaves no half-open port behind.
        	btPortSocket = btSocket;
	        
		} else {
			//connect to COM using appropriate serial port setting 
			int sp = 9600;
			if( CDadosCarregados.baudRateIndex == 1 ) {
				sp = 1200; 
			} else 
			if( CDadosCarregados.baudRateIndex == 2 ) {
				sp = 2400; 
			} else
			if( CDadosCarregados.baudRateIndex == 3 ) {
				sp = 4800;
			} else
			if( CDadosCarregados.baudRateIndex == 4 ) {
				sp = 9600; 
			} else
			if( CDadosCarregados.baudRateIndex == 5 ) {
				sp = 14400;
			} else
			if( CDadosCarregados.baudRateIndex == 6 ) {
				sp = 19200; 
			} else
			if( CDadosCarregados.baudRateIndex == 7 ) {
				sp = 38400;
			} else
			if( CDadosCarregados.baudRateIndex == 8 ) {
				sp = 57600;
			} else
			if( CDadosCarregados.baudRateIndex == 9 ) {
				sp = 115200; 
			}
		
			String portName = stPort;
			// An empty port name is replaced by a name derived from the numeric printerPort
			// setting.
			if ( stPort.equals("") ) { 
				portName = CUtil.getSerialPortName(CUtil.StringToInt(CDadosCarregados.printerPort));
            }
			
			try {
				serialPort = new SerialPort( new File(portName), sp, 0 );
				
			} catch( Exception e ) { 
				errorText.value = "Error opening port!" + "\r\n" + e.getMessage(); 
				serialPort = null;
				return false;
			}
		}

		return true;
	} //end open port method
	
	
	boolean closePort() { //close current connection to serial port or to bluetooth device
		
		if( CDadosCarregados.connectionType == 4 || CDadosCarregados.connectionType == 5 ) {
			return disconnect();
		}
	
		// When a close throws, the method returns false at once and the reference stays set.
		if( btPortSocket != null ) {
			try {
				btPortSocket.close(); 
			} catch( Exception e ) { 
				return false;
			}
			btPortSocket = null;
		}
		
		if( serialPort != null ) {
			try { 
				serialPort.close();
			} catch( Exception e ) { 
				return false;
			} 
			serialPort = null;
		}
		
		return true;
	}
	
	boolean writePort( byte[] data, int offset, int length, StringHolder errorText ) {
		//write content of buffer to port

		if( length <= 0 ) { 
			return true; 
		}
		
		// An open serial port takes precedence over the Bluetooth port stream.
		if( serialPort != null ) {
			try {
				serialPort.getOutputStream().write( data, offset, length ); 
			} catch( Exception e ) { 
				errorText.value = "Error writing to port!"+"\r\n"+e.getMessage(); 
				return false;
			} 
			return true;
		}
			
		if( btPortOut == null ) {
			errorText.value = "Port not open!"; 
			return false;
		}
		
		try {
			btPortOut.write( data, offset, length );
		} catch( Exception e ) { 
			errorText.value = "Error writing to port!"+"\r\n"+e.getMessage();
			return false;
		}
	
		return true;
	}
	
	//processing and traffic control for sending result to port including retries of connection and data transfer
	boolean sendBuffer( final int chunkSize, final int delay ) { //send the buffer to the port in chunks of chunkSize bytes
		
		boolean b = false;
		int i = 0;
		
		//connect to port with max number of retries
		while( CDadosCarregados.connectionType != 4 && CDadosCarregados.connectionType != 5 ) {
			StringHolder s = new StringHolder("");
			
			b = openPort(s);
			
			if( !b ) {
				if( i < maxRetries ) {
					CUtil.sleep( 3000 ); //wait 3 sec
					i++;
				 	continue;
				}
				this.logError( 601, CDadosCarregados.getErrorText(15) + "\r\n" + s.toString() );
				return false;
			} else {
				break; 
			}
		}
		
		//connect to network or bluetooth device with max number of retries
		while( CDadosCarregados.connectionType == 4 || CDadosCarregados.connectionType == 5 ) {
			StringHolder s = new StringHolder("");
			b = connectDevice(s);
			
			if( !b ) {
				if( i < maxRetries ) { 
					CUtil.sleep( 3000 ); //wait 3 sec
					i++;
					continue;
				}
				this.logError( 195, CDadosCarregados.getErrorText(15) + "\r\n" + s.value );
				return false;
			} else {
				break; 
			}
		}
		
		// The zero is written one past the data and is never sent, because the chunk loop stops at
		// bufferLength. The 10 spare bytes kept by ensureCapacity make this index valid.
		buffer[bufferLength] = 0x00; //null terminate data
		int chunkLength = 0;
		// chunkSize must be positive, otherwise k never advances. Example: 1000 bytes with
		// chunkSize 256 go out as 256, 256, 256 and 232.
		for( int k = 0; k < bufferLength; ) {
			chunkLength = this.bufferLength - k;
			if( chunkLength > chunkSize ) {
				chunkLength = chunkSize;
			}
			
			if( CDadosCarregados.connectionType != 4 && CDadosCarregados.connectionType != 5 ) {
				StringHolder s = new StringHolder("");
				
				b = writePort( buffer, k, chunkLength, s );
				if( !b ) {
					this.logError( 602, CDadosCarregados.getErrorText(21) + "\r\n" + s.value );
					closePort();
					return false;
				}
			} else {
				b = writeRaw( buffer, k, chunkLength );
				if( !b ) {
					this.logError( 198, CDadosCarregados.getErrorText(21) );
					disconnect();
					return false;
				}
			} 
	
			// There is always at least a 10 ms pause between chunks, even when delay is zero or
			// negative.
			if( delay > 0 ) {
				CUtil.sleep( delay );
			} else {
				CUtil.sleep( 10 );
			}
				
			k += chunkLength;
		}
		
		// Before the link is closed the code waits sendDelay, or 5 s when that is not set, giving
		// the device time to take in the last chunk.
		if( CDadosCarregados.connectionType != 4 && CDadosCarregados.connectionType != 5 ) {
			//disconnect from port
			if( CDadosCarregados.sendDelay > 0 ) { 
				CUtil.sleep( CDadosCarregados.sendDelay );
			} else {
				CUtil.sleep( 5000 );//wait 5 sec
			}
			closePort();
		} else {
			//disconnect from device
			if( CDadosCarregados.sendDelay > 0 ) {
				CUtil.sleep( CDadosCarregados.sendDelay );
			} else {
				CUtil.sleep( 5000 );//wait 5 sec
			}
			disconnect();
		}

		return true;
	} //end send buffer
	
	
	//buffer management
	void appendText( final String s ) { //add an ascii system string
		byte[] buf = CUtil.stringToBytes(s); 		
		appendBytes( buf, buf.length );
	}
	
	void appendBytes( final byte[] data, final int length ) { 
		ensureCapacity(length); 
		System.arraycopy( data, 0, buffer, bufferLength, length );
		bufferLength += length; 
	}
	
	void appendByte( final byte value ) { //add a single byte
		ensureCapacity(1); 
		buffer[bufferLength] = value;
		bufferLength++; 
	}
	
	void appendChar( final char c ) { //add a single character
		ensureCapacity(1); 
		buffer[bufferLength] = CUtil.charToByte(c);
		bufferLength++; 
	}
	
	/**
	 * Grows the output buffer by doubling until bufferLength + extra + 10 bytes fit. The 10 spare
	 * bytes guarantee that buffer[bufferLength] always exists, which sendBuffer relies on for its
	 * terminating zero. Example: capacity 8192, length 8180, extra 5 needs 8195, so the buffer
	 * grows to 16384.
	 */
	void ensureCapacity( final int extra ) {
		//reallocates a larger buffer if extra more bytes do not fit

		if( bufferLength+extra+10 > outCapacity ) {
			int newCapacity  = outCapacity * 2;
			
			while( bufferLength+extra+10 > newCapacity ) {
				newCapacity = newCapacity * 2;
			}
			byte[] newBuffer = new byte[newCapacity]; 
			System.arraycopy( buffer, 0, newBuffer, 0, bufferLength );
			
			buffer = newBuffer;
			outCapacity = newCapacity;
			System.gc();
		}
	}
	
	void replaceText( final String search, final String replacement ) { 
		//replaces every occurrence of search with replacement in current data buffer

		if( search.equals("") ) {
			return;
		}
		byte[] searchData = CUtil.stringToBytes(search);
		// Lengths are counted in characters of the search and replacement strings and then used as
		// byte counts in the buffer.
		int romoveAmount = search.length();
		byte[] insertData = CUtil.stringToBytes(replacement);
		int insertAmount = replacement.length();

		int delta = insertAmount - romoveAmount;
		if( delta > 0 ) {
			ensureCapacity(delta); 
		}
		
		// Each pass searches again from the start of the buffer, so text produced by one
		// replacement is scanned again on the next pass.
		int matchPosition = CUtil.indexOf( buffer, bufferLength, searchData, romoveAmount );
		while( matchPosition >= 0 ) {
			// Every match rebuilds the whole buffer at the current capacity: the prefix, then the
			// replacement, then the tail shifted by delta.
			byte[] newBuffer = new byte[this.outCapacity];
			if( matchPosition > 0 ) {
				System.arraycopy( this.buffer, 0, newBuffer, 0, matchPosition );
			}
			
			System.arraycopy( insertData, 0, newBuffer, matchPosition, insertAmount );
			if( (this.bufferLength-matchPosition-romoveAmount) > 0 ) {
				System.arraycopy( this.buffer, (matchPosition+romoveAmount), newBuffer, (matchPosition+insertAmount), (bufferLength-matchPosition-romoveAmount) );
			}
			
			this.buffer = newBuffer;
			this.bufferLength += delta;
			// After a growing replacement, capacity is topped up again so the next match still has
			// room for another delta bytes.
			if( delta > 0 ) {
				ensureCapacity(delta);
			}
		
			matchPosition = CUtil.indexOf( buffer, bufferLength, searchData, romoveAmount );
		}
	}

} //end class
