package com.milerel.kclientlibv40;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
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
import java.io.FileOutputStream;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.FileInputStream;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.graphics.RectF;
import android.graphics.Canvas;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import java.util.Arrays;
import com.StarMicronics.jasura.JAPrinter;
import java.nio.ByteBuffer;

public class BitmapPrinter 
{
	//constants
	static final int MEMORY_VAR_COUNT = 100; //number of entries in memoryValues and initialMemoryValues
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
	String errorLog = ""; //accumulated error text
	boolean colorUsed = false;
	boolean testMode = false;
	String basePath; 
	boolean autoBreak = true; //true = errors are also shown in the form dialog
	BmpFileReader layoutReader = null;
	String layoutDir = "";
	int itemCount = 20;
	String[] memoryValues = new String[MEMORY_VAR_COUNT];
	String[] initialMemoryValues = new String[MEMORY_VAR_COUNT];
	
	HPDFDOC pdfDoc = null;
	
	//system variables
	String exrValue = "";
	String tipValue = "";
	String serialValue = "";
	String numberValue = "";
	
	//setup parameter
	boolean heightMeasured = false;
	int lineWidth = 0;
	int charMapCount = 0;
	int[][] lookupTable = new int[2][MAX_CHARS];

	String dateFormat = "YYYY-MM-DD";
	String timeFormat = "HH:MM:SS";
	String decimalSeparator = ".";
	String thousandsSeparator = "";
	String carriageReturn = "\r";
	String lineFeed = "\n";
	String lineEnd = "\r\n";
	String lineEnd2 = "\r\n";
	int tempFileCounter = 0;
	String baseName = "";
	int pageCount = 1;
	StringBuilder pageHeaderBuffer = null;
	StringBuilder footerBuffer = null;
	StringBuilder listBuffer = null;
	boolean capturing = false;
	boolean inPageHeader = false;
	boolean inFooter = false;
	double footerTop = 0;
	String pageHeaderText = "";
	String footerText = "";
	int pageHeaderReadPos = -1;
	int footerReadPos = -1;
	int pageNumber = 1;
	double currentY = 0;
	double baseY = 0;
	boolean accepting = true;
	boolean autoHeight = false;
	int pageGapLines = 0;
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
	boolean strikeThrough = false;
	int fontColor = Color.BLACK;
	double scale = 8;
	double defaultHeight = 0;
	boolean dryRun = false;
	int pageTotal = 0;
	boolean needsPageCount = false;
	boolean autoPage = false;
	int[] placeholderReadPos = new int[itemCount];
	String[] placeholderTexts = new String[itemCount];
	int[] itemStates = new int[itemCount];
	String[] listTexts = new String[itemCount];
	double[] blockHeights = new double[itemCount];
	boolean[] listRecording = new boolean[itemCount];
	boolean[] placeholderActive = new boolean[itemCount];
	Element[] blocks = new Element[itemCount];

	int bufLength = 0;
	int bufCapacity = 8192;
	char[] charBuf = new char[bufCapacity];
	StringHolder placeholderStack = new StringHolder("");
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
	//page settings and layout state read by the output engines
	double pageWidth;
	double pageHeight;
	/**
	 * Set to pageHeight by the PP command.
	 */
	double givenPageHeight;
	double lineCounter;
	double contentHeight;
	boolean pageDirty;
	/**
	 * Either empty or a name ending in a dot; see PI.
	 */
	String tablePrefix;
	String subProjectPrefix = "";
	String pdfFontEncoding;
	String printerPort;
	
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
			listRecording[i] = false;
			listTexts[i] = "";
			placeholderReadPos[i] = -1;
			placeholderActive[i] = false;
			placeholderTexts[i] = "";
		}
		
		for(int k = 0; k < MEMORY_VAR_COUNT; k++ ) {
			memoryValues[k] = "";
			initialMemoryValues[k] = "";
		}
	}
	
	
	//support methods

	void restoreMemoryValues () { //copies every entry of initialMemoryValues into memoryValues

		for(int i=0; i < MEMORY_VAR_COUNT; i++ ) {
			memoryValues[i] = initialMemoryValues[i];
		}
	}
	
	/**
	 * Messages are kept as "code:message", joined by CRLF. Only the first one after errorLog
	 * was cleared is shown in the dialog, and only when autoBreak is set.
	 */
	void logError( final int code, final String message ) {
		//internal logger of errors during processing

		if( errorLog.equals("") ) {
			errorLog = CUtil.intToString(code) + ":" + message;
			if( this.autoBreak )
				CUtil.showError(errorLog, formDialog); //only the first error is shown to the user
		} else {
			errorLog = errorLog + "\r\n" + CUtil.intToString(code) + ":" + message;
		}
	}

	
	//branching to redirect document to the configured output
	
	boolean exportFile( String inputFilename, String exr, String tip, String serValue, String numValue, StringHolder outputFilename, boolean pdfMode, boolean interactive, String documentName, String customText ) {
		//dispatches the document to the output selected by the configured printer type
		
		errorLog = "";
		if( !dryRun ) {
			this.colorUsed = false;
			this.needsPageCount = false;
			this.pageTotal = 1;
			if( !loadTemplate( inputFilename ) ) {
				return false;
			}
			
			// The first call measures the document with dryRun set and pageTotal at 99. The nested
			// call skips this block because dryRun is set, so the recursion is one level deep.
			// Afterwards pageTotal holds the counted pages.
			if( this.needsPageCount ) { //run a dry pass first, then continue with the counted pages
				this.dryRun = true;
				this.pageTotal = 99;
				if( !exportFile( inputFilename, exr, tip, serValue,numValue, outputFilename, pdfMode, interactive, documentName, customText ) ) {
					this.dryRun = false;
					return false;
				}
				this.dryRun = false;
				this.pageTotal = this.pageNumber;
			}
		}
		
		exrValue= exr;
		tipValue = tip;
		serialValue = serValue;
		numberValue = numValue;
		this.heightMeasured = false;
		this.lineWidth = 0;
		this.lastHeight = 0;
		// With no '/' in the name, layoutDir is empty; otherwise it comes from the text before the
		// last slash.
		int lastSlashPosition = inputFilename.lastIndexOf('/');
		if( lastSlashPosition < 0 ) {
			this.layoutDir = "";
		} else {
			this.layoutDir = CUtil.left( inputFilename, lastSlashPosition );
		}
	
		
		// The check order sets priority. A form dialog wins over everything, then pdfMode or type
		// -7, then the printer type. A type matched by none of the checks returns true with no
		// output.
		if( this.formData != null ) {
			return renderDocument( inputFilename, false, false, false, 0, true, documentName);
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
			// placeholders are substituted before CUtil.resolvePath, so the substituted values are
			// cleaned as well. Both [<TIP>] and [<TPD>] take tipValue.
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
			this.baseName = this.baseName.replace("[<TIP>]", this.tipValue);
			this.baseName = this.baseName.replace("[<TPD>]", this.tipValue);
			this.baseName = this.baseName.replace("[<SER>]", this.serialValue);
			this.baseName = this.baseName.replace("[<NUM>]", this.numberValue);
			this.baseName = this.baseName.replace("[<PRINTER_TYPE>]", CUtil.intToString(CDadosCarregados.printerType));
			this.baseName = CUtil.resolvePath(baseName);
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
			return printPdfDocument( inputFilename, documentName ); 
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
	
	boolean connectDevice( StringHolder errorText ) {
		//initialize device connection
		
		if ( CDadosCarregados.connectionType == 5 ) {
			//connect to remote printer device using bluetooth
			
			BluetoothAdapter bluetoothAdapter = CDadosCarregados.bluetoothAdapter;
			if( bluetoothAdapter == null ) {
				errorText.value = "Error retrieving Bluetooth Adapter instance!";
                return false;
			}
			
			if( !bluetoothAdapter.isEnabled() ) {
				errorText.value = "Bluetooth Adapter is disabled!";
                return false;
			}
			
			// A dash-separated or lower-case address is normalised first. Example:
			// "aa-bb-cc-dd-ee-ff" becomes "AA:BB:CC:DD:EE:FF", the upper-case colon form that
			// checkBluetoothAddress accepts.
			String bluetoothDeviceAddress = CDadosCarregados.printerAddress.replace('-',':').toUpperCase().trim();
			if( !BluetoothAdapter.checkBluetoothAddress(bluetoothDeviceAddress) ) {
	            errorText.value = "Invalid Bluetooth MAC address!";
	            return false;
			}
	
			BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(bluetoothDeviceAddress);
	        if( bluetoothDevice == null ) {
	           	errorText.value = "Error connecting to Bluetooth device!";
	           	return false;
	        }
	        
        	BluetoothSocket btSocket = CUtil.connectBluetooth(bluetoothAdapter, bluetoothDevice, CDadosCarregados.bluetoothConnectMode, errorText);
	        if( btSocket == null ) {
	           	errorText.value = "Error connecting to Bluetooth device!\r\n" + errorText.value;
	           	return false;
	        }
        	bluetoothSocket = btSocket;
	       
            try {
            	outStream = bluetoothSocket.getOutputStream();
            } catch( Exception e ) { 
            	disconnect();
                errorText.value = "Error retrieving outputstream!" + "\r\n" + e.getMessage();
                return false;
            }
            try {
            	inStream = bluetoothSocket.getInputStream(); 
            } catch( Exception e ) {
            	// outStream was already opened, so it is closed before disconnect clears the
            	// connection.
            	try { outStream.close(); } catch(Exception e0) {} 
            	disconnect();
                errorText.value = "Error retrieving inputstream!" + "\r\n" + e.getMessage(); 
                return false;
            }

		
		} else {
			//connect to remote printer device using TCP/IP protocol on printer port
			byte [] address = new byte[4];
		
			String host = CDadosCarregados.printerAddress;
			int iPort = CUtil.StringToInt(CDadosCarregados.printerPort);
			
			/* Extract each IP number and validate it */
			int p1 = host.indexOf('.');
			boolean bIsIP = false;
			if ( p1 > 0 ) {
				String stDigit = CUtil.left(host, p1);
				if ( !stDigit.equals("") && CUtil.isDigits(stDigit, stDigit.length()) ) {
			 		if ( CUtil.StringToInt(stDigit) >= 0 && CUtil.StringToInt(stDigit) <= 255 ) {
			 			// Values above 127 wrap to negative bytes, for example 200 becomes -56.
			 			// getByAddress reads the raw bits, so the address stays correct.
			 			address[0] = (byte)CUtil.StringToInt(stDigit);

			 			int p2 = host.indexOf('.', ( p1 + 1) );
			 			if ( p2 > 0 ) {
			 				stDigit = CUtil.mid(host, ( p1 + 1), p2 - p1 - 1);
			 				if ( !stDigit.equals("") && CUtil.isDigits(stDigit, stDigit.length()) ) {
			 		 			if ( CUtil.StringToInt(stDigit) >= 0 && CUtil.StringToInt(stDigit) <= 255 ) {
			 		 				address[1] = (byte)CUtil.StringToInt(stDigit);
			 		 				
			 		 				int p3 = host.indexOf('.', ( p2 + 1) );
			 		 				if ( p3 > 0 ) {
			 		 				stDigit = CUtil.mid(host, ( p2 + 1), p3 - p2 - 1);
			 		 				if ( !stDigit.equals("") && CUtil.isDigits(stDigit, stDigit.length()) ) {
			 		 					if ( CUtil.StringToInt(stDigit) >= 0 && CUtil.StringToInt(stDigit) <= 255 ) {
			 		 						address[2] = (byte)CUtil.StringToInt(stDigit);
			 		 						stDigit = CUtil.mid(host, (p3 + 1));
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
					errorText.value = "Unable to connect to host!" + "\r\n" + e.getMessage(); 
					return false;
				} 
			} else {
				try {
			  		//not a numeric address, so resolve the host name
			  		socketAddress = new InetSocketAddress(InetAddress.getByName(host), iPort);
				} catch (UnknownHostException e) {
					errorText.value = "Unable to connect to host!" + "\r\n" + e.getMessage(); 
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
				errorText.value = "Error connecting the socket!" + "\r\n" + e.getMessage(); 
				return false;
			}
		
			try {
				// Linger of 10 s makes close wait up to 10 s for unsent data. The read timeout
				// stops a read on inStream from blocking for more than 10 s.
				socket.setSoLinger(true, 10);
				socket.setSoTimeout(10000);
			} catch( Exception e ) {
				this.disconnect();
				errorText.value = "Error configuring the socket!" + "\r\n" + e.getMessage(); 
				return false;
			}
			
			try {
				outStream = socket.getOutputStream();
			} catch( IOException e ) {
				this.disconnect(); 
				errorText.value = "Error retrieving outputstream!" + "\r\n" + e.getMessage(); 
				return false;
			}
			try {
				inStream = socket.getInputStream();
			} catch (IOException e) {
				try { outStream.close(); } catch(IOException e0) {} 
				this.disconnect(); 
				errorText.value = "Error retrieving inputstream!" + "\r\n" + e.getMessage(); 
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
			int baudRate = 9600;
			if( CDadosCarregados.baudRateIndex == 1 ) {
				baudRate = 1200; 
			} else 
			if( CDadosCarregados.baudRateIndex == 2 ) {
				baudRate = 2400; 
			} else
			if( CDadosCarregados.baudRateIndex == 3 ) {
				baudRate = 4800;
			} else
			if( CDadosCarregados.baudRateIndex == 4 ) {
				baudRate = 9600; 
			} else
			if( CDadosCarregados.baudRateIndex == 5 ) {
				baudRate = 14400;
			} else
			if( CDadosCarregados.baudRateIndex == 6 ) {
				baudRate = 19200; 
			} else
			if( CDadosCarregados.baudRateIndex == 7 ) {
				baudRate = 38400;
			} else
			if( CDadosCarregados.baudRateIndex == 8 ) {
				baudRate = 57600;
			} else
			if( CDadosCarregados.baudRateIndex == 9 ) {
				baudRate = 115200; 
			}
		
			String portName = stPort;
			// An empty port name is replaced by a name derived from the numeric printerPort
			// setting.
			if ( stPort.equals("") ) { 
				portName = CUtil.getSerialPortName(CUtil.StringToInt(CDadosCarregados.printerPort));
            }
			
			try {
				serialPort = new SerialPort( new File(portName), baudRate, 0 );
				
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
		
		boolean ok = false;
		int retries = 0;
		
		//connect to port with max number of retries
		while( CDadosCarregados.connectionType != 4 && CDadosCarregados.connectionType != 5 ) {
			StringHolder errorText = new StringHolder("");
			
			ok = openPort(errorText);
			
			if( !ok ) {
				if( retries < maxRetries ) {
					CUtil.sleep( 3000 ); //wait 3 sec
					retries++;
				 	continue;
				}
				this.logError( 601, CDadosCarregados.getErrorText(15) + "\r\n" + errorText.toString() );
				return false;
			} else {
				break; 
			}
		}
		
		//connect to network or bluetooth device with max number of retries
		while( CDadosCarregados.connectionType == 4 || CDadosCarregados.connectionType == 5 ) {
			StringHolder errorText = new StringHolder("");
			ok = connectDevice(errorText);
			
			if( !ok ) {
				if( retries < maxRetries ) { 
					CUtil.sleep( 3000 ); //wait 3 sec
					retries++;
					continue;
				}
				this.logError( 195, CDadosCarregados.getErrorText(15) + "\r\n" + errorText.value );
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
				StringHolder errorText = new StringHolder("");
				
				ok = writePort( buffer, k, chunkLength, errorText );
				if( !ok ) {
					this.logError( 602, CDadosCarregados.getErrorText(21) + "\r\n" + errorText.value );
					closePort();
					return false;
				}
			} else {
				ok = writeRaw( buffer, k, chunkLength );
				if( !ok ) {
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
		int removeAmount = search.length();
		byte[] insertData = CUtil.stringToBytes(replacement);
		int insertAmount = replacement.length();

		int delta = insertAmount - removeAmount;
		if( delta > 0 ) {
			ensureCapacity(delta); 
		}
		
		// Each pass searches on after the text just inserted, so a replacement that holds the
		// search text is not replaced again.
		int matchPosition = CUtil.indexOf( buffer, 0, bufferLength, searchData, removeAmount );
		while( matchPosition >= 0 ) {
			// Every match rebuilds the whole buffer at the current capacity: the prefix, then the
			// replacement, then the tail shifted by delta.
			byte[] newBuffer = new byte[this.outCapacity];
			if( matchPosition > 0 ) {
				System.arraycopy( this.buffer, 0, newBuffer, 0, matchPosition );
			}
			
			System.arraycopy( insertData, 0, newBuffer, matchPosition, insertAmount );
			if( (this.bufferLength-matchPosition-removeAmount) > 0 ) {
				System.arraycopy( this.buffer, (matchPosition+removeAmount), newBuffer, (matchPosition+insertAmount), (bufferLength-matchPosition-removeAmount) );
			}
			
			this.buffer = newBuffer;
			this.bufferLength += delta;
			// After a growing replacement, capacity is topped up again so the next match still has
			// room for another delta bytes.
			if( delta > 0 ) {
				ensureCapacity(delta);
			}
		
			matchPosition = CUtil.indexOf( buffer, matchPosition + insertAmount, bufferLength, searchData, removeAmount );
		}
	}


	/**
	 * Template state and text formatting for printing. Per-block data lives in parallel arrays indexed
	 * by block number, which blockIndex grows together.
	 */

    /**
     * Multiplies a numeric string by dotsPerUnit and returns the result as text.
     */
    String scaleValue(String value) {
        return CUtil.DoubleToString(CUtil.StringToDouble(value) * dotsPerUnit, 12, 3);
    }

    /**
     * Opens the tagged template, resets the capture state and reads tags until EF, the end of
     * input, or the footer's closing tag. Returns false only when the file cannot be opened or a
     * tag has the wrong argument count. The reader is closed on every return after a successful
     * open.
     */
    boolean loadTemplate(String fileName)
    {
        BmpFileReader reader = new BmpFileReader(500);
        reader.encoded = testMode;
        if (reader.encoded) {
            reader.key = "xpto";
        }
        // If the file cannot be loaded, abort.
        if (!reader.open(fileName)) {
			logError(697, CDadosCarregados.formatErrorText(0, fileName, 1, ""));
            return false;
        }
        layoutReader = reader;
        capturing = false;
        inPageHeader = false;
        inFooter = false;
        footerTop = 0.0;
        pageHeaderText = "";
        footerText = "";
        String[] tagValues = new String[60];
        StringHolder tag = new StringHolder("");
        StringHolder tagData = new StringHolder("");
        IntRef argc = new IntRef(0);
        // Read tags until the end-of-file tag "EF".
        while (readTag(tag, tagValues, argc, tagData) && !tag.value.equalsIgnoreCase("EF")) {
            if (tag.value.equalsIgnoreCase("FC")) {
                if (argc.value != 1) {
					logError(787, CDadosCarregados.formatErrorText(5, "FC", -1, ""));
                    reader.close();
                    return false;
                }
                // A non-zero FC argument sets colorUsed; zero leaves it as it was, so an earlier
                // true is not cleared.
                if (CUtil.StringToInt(tagValues[0]) != 0) {
                    colorUsed = true;
                }
            }
            if (tag.value.equalsIgnoreCase("PT")) {
                needsPageCount = true;
            }
            // A footer tag starts capturing the footer text.
            if (tag.value.equalsIgnoreCase("PF")) {
                if (argc.value != 1) {
					logError(698, CDadosCarregados.formatErrorText(5, "PF", -1, ""));
                    reader.close();
                    return false;
                }
                inFooter = true;
                footerBuffer = new StringBuilder();
                // A later PF replaces both the offset and the buffer.
                footerTop = CUtil.StringToDouble(tagValues[0]);
            }
            // The end of the footer stops processing the file.
            if (tag.value.equalsIgnoreCase("/PF")) {
                if (argc.value != 0) {
					logError(699, CDadosCarregados.formatErrorText(5, "/PF", -1, ""));
                    reader.close();
                    return false;
                }
                inFooter = false;
                footerText = footerBuffer.toString();
                footerBuffer = null;
                // An empty footer returns at once, without trimming.
                if (footerText.equals("")) {
                    reader.close();
                    return true;
                }
                // Cut the captured text back to the start of the closing tag.
                while (!footerText.endsWith("<")) {
                    footerText = CUtil.left(footerText, (footerText.length() - 1));
                }
                footerText = CUtil.left(footerText, (footerText.length() - 1));
                reader.close();
                return true;
            }
        }
        reader.close();
        return true;
    }

    /**
     * Right-aligns the value within the given width. Printer types measured by
     * character count are padded with spaces; the others delegate to fitValue.
     */
    String padValue(String value, double width) {
        String temp = value;
        double w = 0.0;
        double limit = width;
        // A negative width is treated as 0, so a character-count type trims any value to empty.
        if (limit < 0) limit = 0;

        if (CDadosCarregados.printerType == -1 || CDadosCarregados.printerType == -2
                || CDadosCarregados.printerType == -6 || CDadosCarregados.printerType == -22
                || CDadosCarregados.printerType == -9 || CDadosCarregados.printerType == -21) {
            w = temp.length();
        } else if (CDadosCarregados.printerType == -3 || CDadosCarregados.printerType == -5) {
            return fitValue(temp, limit);
        } else if (CDadosCarregados.printerType == -4) {
            return temp;
        } else if (CDadosCarregados.printerType == -30) {
            return fitValue(temp, limit);
        }

        // Character-count types keep the leftmost characters when the value is too long and add
        // leading spaces when it is short: ("42", 5) gives "   42" and ("123456", 4) gives "1234".
        if (w > limit) {
            while (w > limit) {
                temp = CUtil.left(temp, (temp.length() - 1));
                if (CDadosCarregados.printerType == -1 || CDadosCarregados.printerType == -2
                        || CDadosCarregados.printerType == -6 || CDadosCarregados.printerType == -22
                        || CDadosCarregados.printerType == -9 || CDadosCarregados.printerType == -21) {
                    w = temp.length();
                }
            }
        } else if (w < limit) {
            while (w < limit) {
                temp = " " + temp;
                if (CDadosCarregados.printerType == -1 || CDadosCarregados.printerType == -2
                        || CDadosCarregados.printerType == -6 || CDadosCarregados.printerType == -22
                        || CDadosCarregados.printerType == -9 || CDadosCarregados.printerType == -21) {
                    w = temp.length();
                }
            }
            if (!(CDadosCarregados.printerType == -1 || CDadosCarregados.printerType == -2
                    || CDadosCarregados.printerType == -6 || CDadosCarregados.printerType == -22
                    || CDadosCarregados.printerType == -9 || CDadosCarregados.printerType == -21)) {
                temp = CUtil.right(temp, (temp.length() - 1));
            }
        }

        return temp;
    }

    // Trims the value to the given width; types -1 and -2 also pad it on the right.
    String fitValue(String value, double width) {
        String temp = value;
        double w = 0.0;
        double limit = width;
        if (limit < 0) limit = 0;

        // Types -3 and -30 measure with measureText and measureWidth instead of counting
        // characters; -4 returns the value unchanged.
        if (CDadosCarregados.printerType == -1 || CDadosCarregados.printerType == -2
                || CDadosCarregados.printerType == -6 || CDadosCarregados.printerType == -22
                || CDadosCarregados.printerType == -9 || CDadosCarregados.printerType == -21) {
            w = temp.length();
        } else if (CDadosCarregados.printerType == -3 || CDadosCarregados.printerType == -5) {
            w = measureText(temp);
        } else if (CDadosCarregados.printerType == -4) {
            return temp;
        } else if (CDadosCarregados.printerType == -30) {
            w = measureWidth(temp);
        }

        if (w > limit) {
            while (w > limit) {
                temp = CUtil.left(temp, (temp.length() - 1));
                if (CDadosCarregados.printerType == -1 || CDadosCarregados.printerType == -2
                        || CDadosCarregados.printerType == -6 || CDadosCarregados.printerType == -22
                        || CDadosCarregados.printerType == -9 || CDadosCarregados.printerType == -21) {
                    w = temp.length();
                } else if (CDadosCarregados.printerType == -3 || CDadosCarregados.printerType == -5) {
                    w = measureText(temp);
                } else if (CDadosCarregados.printerType == -30) {
                    w = measureWidth(temp);
                }
            }
        } else if (w < limit) {
            // Only -1 and -2 pad. Types -6, -22 and -9 return a short value as is: ("ab", 4) gives
            // "ab  " for type -1 and "ab" for type -6.
            if (CDadosCarregados.printerType == -1 || CDadosCarregados.printerType == -2) {
                while (w < limit) {
                    temp = temp + " ";
                    w = temp.length();
                }
            }
        }

        return temp;
    }

    // Centers the value within the given width.
    String centerValue(String value, double width) {
        String temp = value;
        double w = 0.0;
        double limit = width;
        if (limit < 0) limit = 0;

        if (CDadosCarregados.printerType == -1 || CDadosCarregados.printerType == -2
                || CDadosCarregados.printerType == -6 || CDadosCarregados.printerType == -22
                || CDadosCarregados.printerType == -9 || CDadosCarregados.printerType == -21) {
            w = temp.length();
        } else if (CDadosCarregados.printerType == -3 || CDadosCarregados.printerType == -5) {
            return fitValue(temp, limit);
        } else if (CDadosCarregados.printerType == -4) {
            return temp;
        } else if (CDadosCarregados.printerType == -30) {
            return fitValue(temp, limit);
        }

        if (w > limit) {
            while (w > limit) {
                temp = CUtil.left(temp, (temp.length() - 1));
                if (CDadosCarregados.printerType == -1 || CDadosCarregados.printerType == -2
                        || CDadosCarregados.printerType == -6 || CDadosCarregados.printerType == -22
                        || CDadosCarregados.printerType == -9 || CDadosCarregados.printerType == -21) {
                    w = temp.length();
                }
            }
        } else if (w < limit) {
            // Each pass adds one space per side, so the width grows by 2 and can overshoot by one:
            // ("ab", 5) reaches 6 and then loses its trailing space, giving "  ab ".
            while (w < limit) {
                temp = " " + temp + " ";
                if (CDadosCarregados.printerType == -1 || CDadosCarregados.printerType == -2
                        || CDadosCarregados.printerType == -6 || CDadosCarregados.printerType == -22
                        || CDadosCarregados.printerType == -9 || CDadosCarregados.printerType == -21) {
                    w = temp.length();
                }
            }
            if (w > limit) {
                temp = CUtil.left(temp, (temp.length() - 1));
                if (CDadosCarregados.printerType == -1 || CDadosCarregados.printerType == -2
                        || CDadosCarregados.printerType == -6 || CDadosCarregados.printerType == -22
                        || CDadosCarregados.printerType == -9 || CDadosCarregados.printerType == -21) {
                    w = temp.length();
                }
                if (w > limit) {
                    temp = CUtil.mid(temp, 1);
                }
            }
        }

        return temp;
    }

    // Turns CR LF and lone LF line breaks into CR.
    String normalizeNewlines(String value) {
        StringBuilder sb = new StringBuilder();
        // skipNext drops the LF of a CR LF pair, and a lone CR is kept: "a\r\nb\nc" gives
        // "a\rb\rc".
        boolean skipNext = false;
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (!skipNext) {
                if ((chars[i] == '\r') && (i < chars.length - 1) && (chars[i+1] == '\n')) {
                    skipNext = true;
                    sb.append('\r');
                } else if (chars[i] == '\n') {
                    sb.append('\r');
                } else {
                    sb.append(chars[i]);
                }
            } else {
                skipNext = false;
            }
        }
        return sb.toString();
    }

    // Takes the next line of at most nCol characters off the holder, breaking at CR or spaces.
    String takeWrappedLine(StringHolder value, int nCol) {
        String line;
        int crPos, spacePos, nextSpace, newLength;

        if (value.value.equals("")) {
            return "";
        }

        // A CR is honoured only when the text before it fits in nCol; otherwise the text is
        // word-wrapped and the CR counts as an ordinary character.
        crPos = value.value.indexOf('\r');
        if ((crPos < 0) || (CUtil.left(value.value, crPos).length() > nCol)) {
            spacePos = value.value.indexOf(' ');
            if (spacePos >= 0) {
                line = CUtil.left(value.value, spacePos);
                value.value = CUtil.mid(value.value, spacePos + 1);
                if (line.length() > nCol) {
                    return CUtil.left(line, nCol);
                }
                // Words are added while the line, with one space between words, stays within nCol:
                // "the quick brown fox" with nCol 10 gives "the quick" and leaves "brown fox".
                while (true) {
                    nextSpace = value.value.indexOf(' ');
                    if (nextSpace >= 0) {
                        newLength = (line + " " + CUtil.left(value.value, nextSpace)).length();
                    } else {
                        newLength = (line + " " + value.value).length();
                    }
                    if (newLength <= nCol) {
                        if (nextSpace >= 0) {
                            line = line + " " + CUtil.left(value.value, nextSpace);
                            value.value = CUtil.mid(value.value, nextSpace + 1);
                        } else {
                            line = line + " " + value.value;
                            value.value = "";
                            break;
                        }
                    } else {
                        break;
                    }
                }
            } else {
                line = CUtil.left(value.value, nCol);
                value.value = "";
            }
        } else {
            line = CUtil.left(value.value, crPos);
            value.value = CUtil.mid(value.value, crPos + 1);
        }
        return line;
    }

    /**
     * Replaces lookupTable[0][i] with lookupTable[1][i] for the first charMapCount columns in order,
     * so a later pair can remap a character produced by an earlier one: a to b, then b to c, turns
     * "a" into "c".
     */
    String applyCharMap(String value) {
        String temp = value;
        for (int i = 0; i < charMapCount; i++) {
            temp = temp.replace((char) lookupTable[0][i], (char) lookupTable[1][i]);
        }
        return temp;
    }

    /**
     * True when any of the first itemCount listRecording entries is set.
     */
    boolean isRecordingList() {
        boolean found = false;
        for(int i = 0; i < itemCount; i++) {
            if (listRecording[i]) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Evaluates a left-to-right expression with +, -, * and / over field references,
     * [RC], [MMn], [<MMn>], [<RVARn>], [<RVAR(n)>] and numeric literals.
     */
    String evaluateFormula(Element block, String value) {
        // No operator precedence: "2+3*4" gives 20, not 14. A bare number is a field reference, so
        // a constant must be bracketed, as "[3]". Operator characters are searched for anywhere in
        // the string, brackets included.
        String nextOp, op, subField, operand, field;
        int opPos, timesPos, dividePos, plusPos, minusPos, index, start;
        boolean bFirst;
        double fResult;
        double fAcc;
        double operandValue;
        fResult = 0;
        fAcc = 0;
        op = "";
        opPos = 0;
        bFirst = true;
        while (opPos != -1) {
            // Before the first operand the search starts at index 0, even when an operator was
            // found at index 0.
            if (bFirst) {
                opPos = -1;
            }
            start = opPos + 1;
            plusPos = value.indexOf('+', start);
            minusPos = value.indexOf('-', start);
            timesPos = value.indexOf('*', start);
            dividePos = value.indexOf('/', start);
            // A missing operator is pushed to 100000, so the nearest operator found wins the
            // comparisons below.
            if (plusPos == -1) plusPos = 100000;
            if (minusPos == -1) minusPos = 100000;
            if (timesPos == -1) timesPos = 100000;
            if (dividePos == -1) dividePos = 100000;
            if ((plusPos < minusPos) && (plusPos < timesPos) && (plusPos < dividePos)) {
                opPos = plusPos;
                nextOp = "+";
            } else if ((minusPos < timesPos) && (minusPos < dividePos)) {
                opPos = minusPos;
                nextOp = "-";
            } else if (timesPos < dividePos) {
                opPos = timesPos;
                nextOp = "*";
            } else {
                opPos = dividePos;
                nextOp = "/";
            }
            if (opPos == 100000) {
                opPos = -1;
            }
            // The operand runs from the previous operator to the next one
            if (opPos != -1) {
                operand = CUtil.mid(value, start, opPos - start);
            } else {
                operand = CUtil.mid(value, start, value.length());
            }
            // operandValue starts at 1.0, so an [MM], [<MM>] or RVAR index outside 0..99 contributes 1,
            // not 0.
            operandValue = 1.0;
            if (bFirst) {
                // Check for the presence of a RESERVED 'variable'; a leading operator applies to 0
                if (operand.equals("")) {
                    fAcc = 0;
                } else if (CUtil.left(operand, 4).equalsIgnoreCase("[RC]")) {
                    fAcc = block.recordCount;
                } else if (!operand.startsWith("[")) {
                    // not a variable: process as a field reference
                    subField = "";
                    // A sub-field index may follow the field number after '.'
                    if (operand.indexOf('.') > 0) {
                        subField = CUtil.getToken(operand, 1, '.');
                        operand = CUtil.getToken(operand, 0, '.');
                    }
                    // Check for an out of range field reference
                    if (block != null) {
                        field = CUtil.getFieldValue(block, CUtil.StringToInt(operand));
                    } else if ((CUtil.StringToInt(operand) < 0) || (CUtil.StringToInt(operand) > 9)) {
                        field = "1";
                    } else {
                        field = memoryValues[CUtil.StringToInt(operand)];
                    }
                    if (!subField.equals("")) {
                        index = CUtil.StringToInt(subField);
                        // The sub-field is token index of the field split on character 7.
                        field = CUtil.getToken(field, index, (char) 7);
                    }
                    fAcc = CUtil.StringToDouble(field);
                } else {
                    // it is a variable
                    operand = CUtil.left(operand, (operand.length() - 1));
                    operand = CUtil.right(operand, (operand.length() - 1));
                    if (CUtil.left(operand, 2).equalsIgnoreCase("MM")) {
                        index = CUtil.StringToInt(CUtil.mid(operand, 2));
                        if ((index >= 0) && (index < MEMORY_VAR_COUNT)) {
                            operandValue = CUtil.StringToDouble(memoryValues[index]);
                        }
                        fAcc = operandValue;
                    } else if (CUtil.left(operand, 3).equalsIgnoreCase("<MM")) {
                        index = CUtil.StringToInt(CUtil.between("<MM", operand, ">", false));
                        if ((index >= 0) && (index < MEMORY_VAR_COUNT)) {
                            operandValue = CUtil.StringToDouble(memoryValues[index]);
                        }
                        fAcc = operandValue;
                    } else if (CUtil.left(operand, 5).equalsIgnoreCase("<RVAR")) {
                        if (CUtil.left(operand, 6).equalsIgnoreCase("<RVAR(")) {
                            index = CUtil.StringToInt(CUtil.between("<RVAR(", operand, ")>", false));
                        } else {
                            index = CUtil.StringToInt(CUtil.between("<RVAR", operand, ">", false));
                        }
                        if ((index >= 0) && (index < MEMORY_VAR_COUNT)) {
                            operandValue = CUtil.StringToDouble(memoryValues[index]);
                        }
                        fAcc = operandValue;
                    } else {
                        // Process numeric literal
                        fAcc = CUtil.StringToDouble(operand);
                    }
                }
                // The first operand only seeds the result; nextOp is applied to the operand that
                // follows it.
                op = nextOp;
                fResult = fAcc;
                bFirst = false;
                continue;
            }
            if (CUtil.left(operand, 4).equalsIgnoreCase("[RC]")) {
                operandValue = block.recordCount;
            } else if (!operand.startsWith("[")) {
                // not a variable: process as a field reference
                subField = "";
                // A sub-field index may follow the field number after '.'
                if (operand.indexOf('.') > 0) {
                    subField = CUtil.getToken(operand, 1, '.');
                    operand = CUtil.getToken(operand, 0, '.');
                }
                // Check for an out of range field reference
                if (block != null) {
                    field = CUtil.getFieldValue(block, CUtil.StringToInt(operand));
                } else if ((CUtil.StringToInt(operand) < 0) || (CUtil.StringToInt(operand) > 9)) {
                    field = "1";
                } else {
                    field = memoryValues[CUtil.StringToInt(operand)];
                }
                if (!subField.equals("")) {
                    index = CUtil.StringToInt(subField);
                    field = CUtil.getToken(field, index, (char) 7);
                }
                operandValue = CUtil.StringToDouble(field);
            } else {
                // it is a variable
                operand = CUtil.left(operand, (operand.length() - 1));
                operand = CUtil.right(operand, (operand.length() - 1));
                if (CUtil.left(operand, 2).equalsIgnoreCase("MM")) {
                    index = CUtil.StringToInt(CUtil.mid(operand, 2));
                    if ((index >= 0) && (index < MEMORY_VAR_COUNT)) {
                        operandValue = CUtil.StringToDouble(memoryValues[index]);
                    }
                } else if (CUtil.left(operand, 3).equalsIgnoreCase("<MM")) {
                    index = CUtil.StringToInt(CUtil.between("<MM", operand, ">", false));
                    if ((index >= 0) && (index < MEMORY_VAR_COUNT)) {
                        operandValue = CUtil.StringToDouble(memoryValues[index]);
                    }
                } else if (CUtil.left(operand, 5).equalsIgnoreCase("<RVAR")) {
                    if (CUtil.left(operand, 6).equalsIgnoreCase("<RVAR(")) {
                        index = CUtil.StringToInt(CUtil.between("<RVAR(", operand, ")>", false));
                    } else {
                        index = CUtil.StringToInt(CUtil.between("<RVAR", operand, ">", false));
                    }
                    if ((index >= 0) && (index < MEMORY_VAR_COUNT)) {
                        operandValue = CUtil.StringToDouble(memoryValues[index]);
                    }
                } else {
                    // Process numeric literal
                    operandValue = CUtil.StringToDouble(operand);
                }
            }
            // Apply the operator that preceded this operand
            if (op.equals("+")) {
                fAcc += operandValue;
            } else if (op.equals("-")) {
                fAcc -= operandValue;
            } else if (op.equals("*")) {
                fAcc *= operandValue;
            } else if (op.equals("/")) {
                // A zero divisor yields an infinite or NaN double; no exception is thrown.
                fAcc /= operandValue;
            } else {
                fAcc = fResult;
            }
            op = nextOp;
            fResult = fAcc;
        }
        return CUtil.DoubleToString(fResult, 12, 5);
    }

    /**
     * Resolves a field number, or a formula when tipo is "C", from memoryValues for block 0 or from
     * the element of block blockNumber-1, then rounds and formats it. value may start with D, H,
     * M, Y or A to choose the final format.
     */
    String formatField(String blockNumber, String value, String tipo, String decimals) {
        String subField, result;
        int p, p1;
        int blockSlot = 0;
        int blockNo;
        String prefix;

        // Get the format prefix character out of the value.
        prefix = CUtil.left(value, 1);
        if (prefix.equalsIgnoreCase("D") || prefix.equalsIgnoreCase("H") || prefix.equalsIgnoreCase("M")
                || prefix.equalsIgnoreCase("Y") || prefix.equalsIgnoreCase("A")) {
            value = CUtil.mid(value, 1);
        }

        blockNo = CUtil.StringToInt(blockNumber);
        // A sub-field index may follow the field number after '.'
        subField = "";
        // For formulas the '.' split is skipped, since evaluateFormula handles sub-fields and
        // bracketed decimals itself.
        if (!tipo.equalsIgnoreCase("C")) {
            p1 = value.indexOf('.');
            if (p1 > 0) {
                subField = CUtil.getToken(value, 1, '.');
                value = CUtil.getToken(value, 0, '.');
            }
        }
        p1 = CUtil.StringToInt(value);
        // Get value out of field number
        if (blockNo == 0) {
            // Block 0 reads memoryValues directly; an index outside 0..99 gives an empty string. A
            // formula is evaluated over memoryValues.
            if (tipo.equalsIgnoreCase("C")) {
                result = evaluateFormula(null, value);
            } else if ((p1 < 0) || (p1 >= MEMORY_VAR_COUNT)) {
                result = "";
            } else {
                result = memoryValues[p1];
            }
        } else {
            // blockIndex may replace the per-block arrays, so blocks is read only after this call.
            blockSlot = blockIndex(blockNo - 1);
            if (tipo.equalsIgnoreCase("C")) {
                result = evaluateFormula(blocks[blockSlot], value);
            } else {
                result = CUtil.getFieldValue(blocks[blockSlot], p1);
            }
        }
        if (!subField.equals("")) {
            p = CUtil.StringToInt(subField);
            result = CUtil.getToken(result, p, (char) 7);
        }
        // Round to the requested decimals and apply the separators
        p = CUtil.StringToInt(decimals);
        // A negative decimals count leaves the text unformatted. The order matters: padDecimals
        // looks for '.', so it runs before the separator swap, and applyThousandsSeparator looks
        // for decimalSeparator, so it runs after it.
        if (p >= 0) {
            double rounded = CUtil.round(CUtil.StringToDouble(result), p);
            result = CUtil.DoubleToString(rounded, 12, p);
            result = padDecimals(result, p);
            result = result.replace(".", decimalSeparator);
            result = applyThousandsSeparator(result);
        }
        // Format according to the prefix character
        if (prefix.equalsIgnoreCase("D")) {
            if (!result.equals("")) {
                result = CUtil.formatDate(result, dateFormat);
            }
        } else if (prefix.equalsIgnoreCase("H")) {
            if (!result.equals("")) {
                result = CUtil.formatTime(result, timeFormat);
            }
        } else if (prefix.equalsIgnoreCase("M")) {
            // M joins characters 0-3 and 4-5 with '-': "123456" gives "1234-56".
            result = CUtil.left(result, 4) + "-" + CUtil.mid(result, 4, 2);
        } else if (prefix.equalsIgnoreCase("Y")) {
            result = CUtil.left(result, 4);
        } else if (prefix.equalsIgnoreCase("A")) {
            // A takes the characters at positions 0, 10, 20 and 30.
            result = CUtil.mid(result, 0, 1) + CUtil.mid(result, 10, 1) + CUtil.mid(result, 20, 1) + CUtil.mid(result, 30, 1);
        }
        return result;
    }

    /**
     * Groups the integer part in threes from the right and keeps everything from the first
     * decimalSeparator on unchanged. With "," and ".", "-1234567.5" gives "-1,234,567.5". An empty
     * thousandsSeparator returns the value unchanged.
     */
    String applyThousandsSeparator(String value) {
        String grouped, integerPart, decimalPart;
        int separatorPos;
        if (thousandsSeparator.equals("")) {
            return value;
        }

        integerPart = "";
        decimalPart = "";
        separatorPos = value.indexOf(decimalSeparator);
        if (separatorPos >= 0) {
            integerPart = CUtil.left(value, separatorPos);
            decimalPart = CUtil.mid(value, separatorPos);
        } else {
            integerPart = value;
            decimalPart = "";
        }

        value = integerPart;
        grouped = "";
        while(!value.equals("")) {
            if (value.length() > 3) {
                grouped = thousandsSeparator + CUtil.right(value, 3) + grouped;
                value = CUtil.left(value, value.length() - 3);
            } else {
                grouped = value + grouped;
                value = "";
            }
        }

        // A minus sign can end up alone in the leftmost group, as when "-123456" becomes
        // "-,123,456"; this folds it back to "-123,456".
        if (CUtil.left(grouped, (thousandsSeparator.length() + 1)).equals("-" + thousandsSeparator)) {
            grouped = grouped.replace("-" + thousandsSeparator, "-");
        }
        return grouped + decimalPart;
    }

    /**
     * Pads with zeros to decimals digits after '.': ("3", 2) gives "3.00" and ("3.5", 2) gives "3.50".
     * It never removes digits, and decimals 0 returns the value unchanged.
     */
    String padDecimals(String value, int decimals) {
        String padded = value;
        int zeros = decimals;
        int dotPos;
        if (decimals == 0) return padded;

        dotPos = value.indexOf('.');
        if (dotPos < 0) {
            // if no decimal separator, add
            padded = padded + ".";
        } else {
            zeros = decimals - (padded.length() - dotPos - 1);
        }
        for(int j = 0; j < zeros; j++) {
            padded = padded + "0";
        }
        return padded;
    }

    // Clamps the block number to 0..99 and grows the per-block arrays to hold it.
    int blockIndex(int num) {
        Element[] newBlocks;
        int[] newItemStates;
        double[] newBlockHeights;
        boolean[] newListRecording;
        String[] newListTexts;
        int[] newPlaceholderReadPos;
        boolean[] newPlaceholderActive;
        String[] newPlaceholderTexts;
        int nNum = num;

        // Negative numbers map to block 0 without growing the arrays.
        if (num < 0) {
            return 0;
        } else if (num > 99) {
            nNum = 99;
        }

        // The eight per-block arrays are kept at length itemCount. With itemCount 0 the copy loop
        // does not run, so the arrays may still be null on the first growth.
        if (nNum >= itemCount) {
            newBlocks = new Element[nNum + 1];
            newItemStates = new int[nNum + 1];
            newBlockHeights = new double[nNum + 1];
            newListRecording = new boolean[nNum + 1];
            newListTexts = new String[nNum + 1];
            newPlaceholderReadPos = new int[nNum + 1];
            newPlaceholderActive = new boolean[nNum + 1];
            newPlaceholderTexts = new String[nNum + 1];
            // Existing entries are copied into new Element objects, so an Element reference taken
            // before the arrays grow no longer refers to an entry of blocks.
            for(int i = 0; i < itemCount ; i++) {
                newBlocks[i] = new Element();
                newBlocks[i].recordCount = blocks[i].recordCount;
                newBlocks[i].currentRow = blocks[i].currentRow;
                newBlocks[i].done = blocks[i].done;
                newBlocks[i].data = blocks[i].data;
                newBlocks[i].columnCount = blocks[i].columnCount;
                newBlocks[i].keepOpen = blocks[i].keepOpen;
                newItemStates[i] = itemStates[i];
                newBlockHeights[i] = blockHeights[i];
                newListRecording[i] = listRecording[i];
                newListTexts[i] = listTexts[i];
                newPlaceholderReadPos[i] = placeholderReadPos[i];
                newPlaceholderActive[i] = placeholderActive[i];
                newPlaceholderTexts[i] = placeholderTexts[i];
            }
            for(int i = itemCount; i <= nNum ; i++) {
                newBlocks[i] = new Element();
                newBlocks[i].data = null;
                // New slots start with itemStates and placeholderReadPos at -1, empty strings and false
                // flags.
                newItemStates[i] = -1;
                newBlockHeights[i] = 0.0;
                newListRecording[i] = false;
                newListTexts[i] = "";
                newPlaceholderReadPos[i] = -1;
                newPlaceholderActive[i] = false;
                newPlaceholderTexts[i] = "";
            }
            blocks = newBlocks;
            itemStates = newItemStates;
            blockHeights = newBlockHeights;
            listRecording = newListRecording;
            listTexts = newListTexts;
            placeholderReadPos = newPlaceholderReadPos;
            placeholderActive = newPlaceholderActive;
            placeholderTexts = newPlaceholderTexts;
            itemCount = nNum + 1;
            System.gc();
        }
        return nNum;
    }


	/**
	 * Holds the state that the form commands read and change: the condition flag, memory variables,
	 * formats, positions and query results.
	 */

    /**
     * Handles IF, IA, IO, EL and /IF, which set accepting. Returns false only after reporting a
     * wrong argument count. Any other command returns true and leaves the flag alone.
     */
    boolean handleConditionCommand(StringHolder command, String[] args, IntRef argCount) {
        boolean isIf = command.value.equalsIgnoreCase("IF");
        // falseValue is never changed, so each ternary below yields just the comparison result.
        boolean falseValue = false;
        if (isIf) {
            if (argCount.value != 4) {
                logError(19, CDadosCarregados.formatErrorText(5, "IF", -1, ""));
                return false;
            }
            // The left operand comes from formatField on args[0] and args[1]. args[2] is the
            // operator letter and args[3] the right operand.
            String leftValue = formatField(args[0], args[1], "N", "-1");
            String rightValue = args[3];
            // Strip the surrounding quotes
            if (rightValue.startsWith("'")) {
                // Only the leading quote is tested. The last character is dropped whatever it is,
                // so "'abc'" gives "abc".
                String trimmed = CUtil.left(rightValue, rightValue.length() - 1);
                rightValue = CUtil.right(trimmed, trimmed.length() - 1);
            }
            // For "[MM12]", the last character and the three-letter tag are cut, leaving "12". An
            // index outside 0 to 99 gives an empty string.
            if (CUtil.left(rightValue, 3).equalsIgnoreCase("[MM")) {
                String trimmed = CUtil.left(rightValue, rightValue.length() - 1);
                int index = CUtil.StringToInt(CUtil.right(trimmed, trimmed.length() - 3));
                if (index >= 0 && index < MEMORY_VAR_COUNT) {
                    rightValue = memoryValues[index];
                } else {
                    rightValue = "";
                }
            }
            // The tag checks run in sequence on the current value. A memory variable whose content
            // is itself a later tag is therefore looked up again. For example, "[<MM7>]" loses two
            // characters at the end and four at the front, leaving "7".
            if (CUtil.left(rightValue, 4).equalsIgnoreCase("[<MM")) {
                String trimmed = CUtil.left(rightValue, rightValue.length() - 2);
                int index = CUtil.StringToInt(CUtil.right(trimmed, trimmed.length() - 4));
                if (index >= 0 && index < MEMORY_VAR_COUNT) {
                    rightValue = memoryValues[index];
                } else {
                    rightValue = "";
                }
            }
            // "[<RVAR(3)>]" loses three characters at the end and seven at the front. "[<RVAR3>]"
            // loses two and six. Both leave "3".
            if (CUtil.left(rightValue, 6).equalsIgnoreCase("[<RVAR")) {
                String trimmed;
                if (CUtil.left(rightValue, 7).equalsIgnoreCase("[<RVAR(")) {
                    String inner = CUtil.left(rightValue, rightValue.length() - 3);
                    trimmed = CUtil.right(inner, inner.length() - 7);
                } else {
                    String inner = CUtil.left(rightValue, rightValue.length() - 2);
                    trimmed = CUtil.right(inner, inner.length() - 6);
                }
                int index = CUtil.StringToInt(trimmed);
                if (index >= 0 && index < MEMORY_VAR_COUNT) {
                    rightValue = memoryValues[index];
                } else {
                    rightValue = "";
                }
            }
            // Letters A to F compare both sides as numbers through StringToDouble. G and H compare
            // the strings exactly, with case. Any other letter leaves accepting as it was.
            if (args[2].equalsIgnoreCase("A")) {
                accepting = CUtil.StringToDouble(leftValue) > CUtil.StringToDouble(rightValue) ? true : falseValue;
            } else if (args[2].equalsIgnoreCase("B")) {
                accepting = CUtil.StringToDouble(leftValue) < CUtil.StringToDouble(rightValue) ? true : falseValue;
            } else if (args[2].equalsIgnoreCase("C")) {
                accepting = CUtil.StringToDouble(leftValue) == CUtil.StringToDouble(rightValue) ? true : falseValue;
            } else if (args[2].equalsIgnoreCase("D")) {
                accepting = CUtil.StringToDouble(leftValue) >= CUtil.StringToDouble(rightValue) ? true : falseValue;
            } else if (args[2].equalsIgnoreCase("E")) {
                accepting = CUtil.StringToDouble(leftValue) <= CUtil.StringToDouble(rightValue) ? true : falseValue;
            } else if (args[2].equalsIgnoreCase("F")) {
                accepting = CUtil.StringToDouble(leftValue) != CUtil.StringToDouble(rightValue) ? true : falseValue;
            } else if (args[2].equalsIgnoreCase("G")) {
                accepting = leftValue.equals(rightValue);
            } else if (args[2].equalsIgnoreCase("H")) {
                accepting = !leftValue.equals(rightValue);
            }
            return true;
        }
        if (command.value.equalsIgnoreCase("IA")) {
            // IA and IO take two full comparisons of four arguments each, args[0] to args[3] and
            // args[4] to args[7].
            if (argCount.value != 8) {
                logError(20, CDadosCarregados.formatErrorText(5, "IA", -1, ""));
                return false;
            }
            String leftValue = formatField(args[0], args[1], "N", "-1");
            String rightValue = args[3];
            if (rightValue.startsWith("'")) {
                String trimmed = CUtil.left(rightValue, rightValue.length() - 1);
                rightValue = CUtil.right(trimmed, trimmed.length() - 1);
            }
            if (CUtil.left(rightValue, 3).equalsIgnoreCase("[MM")) {
                String trimmed = CUtil.left(rightValue, rightValue.length() - 1);
                int index = CUtil.StringToInt(CUtil.right(trimmed, trimmed.length() - 3));
                if (index >= 0 && index < MEMORY_VAR_COUNT) {
                    rightValue = memoryValues[index];
                } else {
                    rightValue = "";
                }
            }
            if (CUtil.left(rightValue, 4).equals("[<MM")) {
                String trimmed = CUtil.left(rightValue, rightValue.length() - 2);
                int index = CUtil.StringToInt(CUtil.right(trimmed, trimmed.length() - 4));
                if (index >= 0 && index < MEMORY_VAR_COUNT) {
                    rightValue = memoryValues[index];
                } else {
                    rightValue = "";
                }
            }
            if (CUtil.left(rightValue, 6).equals("[<RVAR")) {
                String trimmed;
                if (CUtil.left(rightValue, 7).equals("[<RVAR(")) {
                    String inner = CUtil.left(rightValue, rightValue.length() - 3);
                    trimmed = CUtil.right(inner, inner.length() - 7);
                } else {
                    String inner = CUtil.left(rightValue, rightValue.length() - 2);
                    trimmed = CUtil.right(inner, inner.length() - 6);
                }
                int index = CUtil.StringToInt(trimmed);
                if (index >= 0 && index < MEMORY_VAR_COUNT) {
                    rightValue = memoryValues[index];
                } else {
                    rightValue = "";
                }
            }
            boolean firstResult;
            if (args[2].equalsIgnoreCase("A")) {
                if (CUtil.StringToDouble(leftValue) > CUtil.StringToDouble(rightValue)) {
                    firstResult = true;
                } else {
                    firstResult = false;
                }
            } else if (args[2].equalsIgnoreCase("B")) {
                if (CUtil.StringToDouble(leftValue) < CUtil.StringToDouble(rightValue)) {
                    firstResult = true;
                } else {
                    firstResult = false;
                }
            } else if (args[2].equalsIgnoreCase("C")) {
                if (CUtil.StringToDouble(leftValue) == CUtil.StringToDouble(rightValue)) {
                    firstResult = true;
                } else {
                    firstResult = false;
                }
            } else if (args[2].equalsIgnoreCase("D")) {
                if (CUtil.StringToDouble(leftValue) >= CUtil.StringToDouble(rightValue)) {
                    firstResult = true;
                } else {
                    firstResult = false;
                }
            } else if (args[2].equalsIgnoreCase("E")) {
                if (CUtil.StringToDouble(leftValue) <= CUtil.StringToDouble(rightValue)) {
                    firstResult = true;
                } else {
                    firstResult = false;
                }
            } else if (!args[2].equalsIgnoreCase("F")) {
                if (args[2].equalsIgnoreCase("G")) {
                    firstResult = leftValue.equals(rightValue);
                } else if (args[2].equalsIgnoreCase("H")) {
                    firstResult = !leftValue.equals(rightValue);
                } else {
                    // An unknown operator letter counts as true in IA and IO, while in IF it
                    // leaves accepting unchanged.
                    firstResult = true;
                }
            } else if (CUtil.StringToDouble(leftValue) == CUtil.StringToDouble(rightValue)) {
                firstResult = false;
            } else {
                firstResult = true;
            }
            String secondLeftValue = formatField(args[4], args[5], "N", "-1");
            String secondRightValue = args[7];
            if (secondRightValue.startsWith("'")) {
                String trimmed = CUtil.left(secondRightValue, secondRightValue.length() - 1);
                secondRightValue = CUtil.right(trimmed, trimmed.length() - 1);
            }
            if (CUtil.left(secondRightValue, 3).equalsIgnoreCase("[MM")) {
                String trimmed = CUtil.left(secondRightValue, secondRightValue.length() - 1);
                int index = CUtil.StringToInt(CUtil.right(trimmed, trimmed.length() - 3));
                if (index >= 0 && index < MEMORY_VAR_COUNT) {
                    secondRightValue = memoryValues[index];
                } else {
                    secondRightValue = "";
                }
            }
            if (CUtil.left(secondRightValue, 4).equalsIgnoreCase("[<MM")) {
                String trimmed = CUtil.left(secondRightValue, secondRightValue.length() - 2);
                int index = CUtil.StringToInt(CUtil.right(trimmed, trimmed.length() - 4));
                if (index >= 0 && index < MEMORY_VAR_COUNT) {
                    secondRightValue = memoryValues[index];
                } else {
                    secondRightValue = "";
                }
            }
            if (CUtil.left(secondRightValue, 6).equalsIgnoreCase("[<RVAR")) {
                String trimmed;
                if (CUtil.left(secondRightValue, 7).equalsIgnoreCase("[<RVAR(")) {
                    String inner = CUtil.left(secondRightValue, secondRightValue.length() - 3);
                    trimmed = CUtil.right(inner, inner.length() - 7);
                } else {
                    String inner = CUtil.left(secondRightValue, secondRightValue.length() - 2);
                    trimmed = CUtil.right(inner, inner.length() - 6);
                }
                int index = CUtil.StringToInt(trimmed);
                if (index >= 0 && index < MEMORY_VAR_COUNT) {
                    secondRightValue = memoryValues[index];
                } else {
                    secondRightValue = "";
                }
            }
            boolean secondResult;
            if (args[6].equalsIgnoreCase("A")) {
                if (CUtil.StringToDouble(secondLeftValue) > CUtil.StringToDouble(secondRightValue)) {
                    secondResult = true;
                } else {
                    secondResult = false;
                }
            } else if (args[6].equalsIgnoreCase("B")) {
                if (CUtil.StringToDouble(secondLeftValue) < CUtil.StringToDouble(secondRightValue)) {
                    secondResult = true;
                } else {
                    secondResult = false;
                }
            } else if (args[6].equalsIgnoreCase("C")) {
                if (CUtil.StringToDouble(secondLeftValue) == CUtil.StringToDouble(secondRightValue)) {
                    secondResult = true;
                } else {
                    secondResult = false;
                }
            } else if (args[6].equalsIgnoreCase("D")) {
                if (CUtil.StringToDouble(secondLeftValue) >= CUtil.StringToDouble(secondRightValue)) {
                    secondResult = true;
                } else {
                    secondResult = false;
                }
            } else if (args[6].equalsIgnoreCase("E")) {
                if (CUtil.StringToDouble(secondLeftValue) <= CUtil.StringToDouble(secondRightValue)) {
                    secondResult = true;
                } else {
                    secondResult = false;
                }
            } else if (!args[6].equalsIgnoreCase("F")) {
                if (args[6].equalsIgnoreCase("G")) {
                    secondResult = secondLeftValue.equals(secondRightValue);
                } else if (args[6].equalsIgnoreCase("H")) {
                    secondResult = !secondLeftValue.equals(secondRightValue);
                } else {
                    secondResult = true;
                }
            } else if (CUtil.StringToDouble(secondLeftValue) == CUtil.StringToDouble(secondRightValue)) {
                secondResult = false;
            } else {
                secondResult = true;
            }
            // Both comparisons are always evaluated. IA needs both to hold.
            accepting = firstResult && secondResult ? true : falseValue;
            return true;
        }
        if (command.value.equalsIgnoreCase("IO")) {
            if (argCount.value != 8) {
                logError(21, CDadosCarregados.formatErrorText(5, "IO", -1, ""));
                return false;
            }
            String leftValue = formatField(args[0], args[1], "N", "-1");
            String rightValue = args[3];
            if (rightValue.startsWith("'")) {
                String trimmed = CUtil.left(rightValue, rightValue.length() - 1);
                rightValue = CUtil.right(trimmed, trimmed.length() - 1);
            }
            if (CUtil.left(rightValue, 3).equalsIgnoreCase("[MM")) {
                String trimmed = CUtil.left(rightValue, rightValue.length() - 1);
                int index = CUtil.StringToInt(CUtil.right(trimmed, trimmed.length() - 3));
                if (index >= 0 && index < MEMORY_VAR_COUNT) {
                    rightValue = memoryValues[index];
                } else {
                    rightValue = "";
                }
            }
            if (CUtil.left(rightValue, 4).equals("[<MM")) {
                String trimmed = CUtil.left(rightValue, rightValue.length() - 2);
                int index = CUtil.StringToInt(CUtil.right(trimmed, trimmed.length() - 4));
                if (index >= 0 && index < MEMORY_VAR_COUNT) {
                    rightValue = memoryValues[index];
                } else {
                    rightValue = "";
                }
            }
            if (CUtil.left(rightValue, 6).equals("[<RVAR")) {
                String trimmed;
                if (CUtil.left(rightValue, 7).equals("[<RVAR(")) {
                    String inner = CUtil.left(rightValue, rightValue.length() - 3);
                    trimmed = CUtil.right(inner, inner.length() - 7);
                } else {
                    String inner = CUtil.left(rightValue, rightValue.length() - 2);
                    trimmed = CUtil.right(inner, inner.length() - 6);
                }
                int index = CUtil.StringToInt(trimmed);
                if (index >= 0 && index < MEMORY_VAR_COUNT) {
                    rightValue = memoryValues[index];
                } else {
                    rightValue = "";
                }
            }
            boolean firstResult;
            if (args[2].equalsIgnoreCase("A")) {
                if (CUtil.StringToDouble(leftValue) > CUtil.StringToDouble(rightValue)) {
                    firstResult = true;
                } else {
                    firstResult = false;
                }
            } else if (args[2].equalsIgnoreCase("B")) {
                if (CUtil.StringToDouble(leftValue) < CUtil.StringToDouble(rightValue)) {
                    firstResult = true;
                } else {
                    firstResult = false;
                }
            } else if (args[2].equalsIgnoreCase("C")) {
                if (CUtil.StringToDouble(leftValue) == CUtil.StringToDouble(rightValue)) {
                    firstResult = true;
                } else {
                    firstResult = false;
                }
            } else if (args[2].equalsIgnoreCase("D")) {
                if (CUtil.StringToDouble(leftValue) >= CUtil.StringToDouble(rightValue)) {
                    firstResult = true;
                } else {
                    firstResult = false;
                }
            } else if (args[2].equalsIgnoreCase("E")) {
                if (CUtil.StringToDouble(leftValue) <= CUtil.StringToDouble(rightValue)) {
                    firstResult = true;
                } else {
                    firstResult = false;
                }
            } else if (!args[2].equalsIgnoreCase("F")) {
                if (args[2].equalsIgnoreCase("G")) {
                    firstResult = leftValue.equals(rightValue);
                } else if (args[2].equalsIgnoreCase("H")) {
                    firstResult = !leftValue.equals(rightValue);
                } else {
                    firstResult = true;
                }
            } else if (CUtil.StringToDouble(leftValue) == CUtil.StringToDouble(rightValue)) {
                firstResult = false;
            } else {
                firstResult = true;
            }
            String secondLeftValue = formatField(args[4], args[5], "N", "-1");
            String secondRightValue = args[7];
            if (secondRightValue.startsWith("'")) {
                String trimmed = CUtil.left(secondRightValue, secondRightValue.length() - 1);
                secondRightValue = CUtil.right(trimmed, trimmed.length() - 1);
            }
            if (CUtil.left(secondRightValue, 3).equalsIgnoreCase("[MM")) {
                String trimmed = CUtil.left(secondRightValue, secondRightValue.length() - 1);
                int index = CUtil.StringToInt(CUtil.right(trimmed, trimmed.length() - 3));
                if (index >= 0 && index < MEMORY_VAR_COUNT) {
                    secondRightValue = memoryValues[index];
                } else {
                    secondRightValue = "";
                }
            }
            if (CUtil.left(secondRightValue, 4).equalsIgnoreCase("[<MM")) {
                String trimmed = CUtil.left(secondRightValue, secondRightValue.length() - 2);
                int index = CUtil.StringToInt(CUtil.right(trimmed, trimmed.length() - 4));
                if (index >= 0 && index < MEMORY_VAR_COUNT) {
                    secondRightValue = memoryValues[index];
                } else {
                    secondRightValue = "";
                }
            }
            if (CUtil.left(secondRightValue, 6).equalsIgnoreCase("[<RVAR")) {
                String trimmed;
                if (CUtil.left(secondRightValue, 7).equalsIgnoreCase("[<RVAR(")) {
                    String inner = CUtil.left(secondRightValue, secondRightValue.length() - 3);
                    trimmed = CUtil.right(inner, inner.length() - 7);
                } else {
                    String inner = CUtil.left(secondRightValue, secondRightValue.length() - 2);
                    trimmed = CUtil.right(inner, inner.length() - 6);
                }
                int index = CUtil.StringToInt(trimmed);
                if (index >= 0 && index < MEMORY_VAR_COUNT) {
                    secondRightValue = memoryValues[index];
                } else {
                    secondRightValue = "";
                }
            }
            boolean secondResult;
            if (args[6].equalsIgnoreCase("A")) {
                if (CUtil.StringToDouble(secondLeftValue) > CUtil.StringToDouble(secondRightValue)) {
                    secondResult = true;
                } else {
                    secondResult = false;
                }
            } else if (args[6].equalsIgnoreCase("B")) {
                if (CUtil.StringToDouble(secondLeftValue) < CUtil.StringToDouble(secondRightValue)) {
                    secondResult = true;
                } else {
                    secondResult = false;
                }
            } else if (args[6].equalsIgnoreCase("C")) {
                if (CUtil.StringToDouble(secondLeftValue) == CUtil.StringToDouble(secondRightValue)) {
                    secondResult = true;
                } else {
                    secondResult = false;
                }
            } else if (args[6].equalsIgnoreCase("D")) {
                if (CUtil.StringToDouble(secondLeftValue) >= CUtil.StringToDouble(secondRightValue)) {
                    secondResult = true;
                } else {
                    secondResult = false;
                }
            } else if (args[6].equalsIgnoreCase("E")) {
                if (CUtil.StringToDouble(secondLeftValue) <= CUtil.StringToDouble(secondRightValue)) {
                    secondResult = true;
                } else {
                    secondResult = false;
                }
            } else if (!args[6].equalsIgnoreCase("F")) {
                if (args[6].equalsIgnoreCase("G")) {
                    secondResult = secondLeftValue.equals(secondRightValue);
                } else if (args[6].equalsIgnoreCase("H")) {
                    secondResult = !secondLeftValue.equals(secondRightValue);
                } else {
                    secondResult = true;
                }
            } else if (CUtil.StringToDouble(secondLeftValue) == CUtil.StringToDouble(secondRightValue)) {
                secondResult = false;
            } else {
                secondResult = true;
            }
            // IO needs either comparison to hold.
            accepting = firstResult || secondResult ? true : falseValue;
            return true;
        }
        if (command.value.equalsIgnoreCase("EL")) {
            if (argCount.value != 0) {
                logError(1005, CDadosCarregados.formatErrorText(5, "EL", -1, ""));
                return false;
            }
            // EL flips the flag, so a true test becomes false after EL and a false one becomes
            // true.
            accepting ^= true;
            return true;
        }
        if (command.value.equalsIgnoreCase("/IF")) {
            if (argCount.value != 0) {
                logError(22, CDadosCarregados.formatErrorText(5, "/IF", -1, ""));
                return false;
            }
            // There is one flag and no stack. /IF always sets it back to true, whatever it held
            // before the matching IF.
            accepting = true;
            return true;
        }
        return true;
    }

    /**
     * Handles the setting commands. Returns false after reporting a wrong argument count or a
     * failed query. Unknown commands return true.
     */
    boolean handleSettingCommand(StringHolder command, String[] args, IntRef argCount, StringHolder parameters) {
        if (command.value.equalsIgnoreCase("SQ")) {
            StringHolder queryText = new StringHolder("");
            if (argCount.value != 1 && argCount.value != 2) {
                logError(43, CDadosCarregados.formatErrorText(5, "SQ", -1, ""));
                return false;
            }
            // args[0] is a 1-based query slot, turned 0-based before blockIndex.
            int resultIndex = blockIndex(CUtil.StringToInt(args[0]) - 1);
            queryText.value = parameters.value;
            // Connection 0 is used when no second argument is given.
            int connectionIndex = argCount.value == 2 ? CUtil.StringToInt(args[1]) : 0;
            // The SQL run is whatever queryText holds after expandMacros, not parameters.value as
            // passed in.
            if (!expandMacros(queryText)) {
                logError(44, CDadosCarregados.getErrorText(7));
                return false;
            }
            String error = runQuery(blocks[resultIndex], connectionIndex, queryText.value);
            if (!error.equals("")) {
                // The report puts the message, the SQL text and the error from runQuery on
                // separate CRLF lines.
                logError(46, CDadosCarregados.getErrorText(8) + "\r\n" + queryText.value + "\r\n" + error);
                return false;
            }
            // runQuery leaves currentRow at -1. A row is fetched right after it succeeds.
            CUtil.moveNext(blocks[resultIndex]);
            return true;
        }
        if (command.value.equalsIgnoreCase("DM")) {
            if (argCount.value != 1) {
                logError(35, CDadosCarregados.formatErrorText(5, "DM", -1, ""));
                return false;
            }
            dateFormat = args[0];
            return true;
        }
        if (command.value.equalsIgnoreCase("HM")) {
            if (argCount.value != 1) {
                logError(36, CDadosCarregados.formatErrorText(5, "HM", -1, ""));
                return false;
            }
            timeFormat = args[0];
            return true;
        }
        if (command.value.equalsIgnoreCase("DS")) {
            if (argCount.value != 1) {
                logError(37, CDadosCarregados.formatErrorText(5, "DS", -1, ""));
                return false;
            }
            decimalSeparator = args[0];
            return true;
        }
        if (command.value.equalsIgnoreCase("TS")) {
            if (argCount.value != 1) {
                logError(37, CDadosCarregados.formatErrorText(5, "TS", -1, ""));
                return false;
            }
            thousandsSeparator = args[0];
            return true;
        }
        if (command.value.equalsIgnoreCase("NL")) {
            if (argCount.value != 2) {
                logError(37, CDadosCarregados.formatErrorText(5, "NL", -1, ""));
                return false;
            }
            // Up to two character codes make up the line break
            char first = (char) CUtil.StringToInt(args[0]);
            char second = (char) CUtil.StringToInt(args[1]);
            // A code counts only when above zero. For example, 13 and 10 give "\r\n", 0 and 10
            // give "\n", and 0 and 0 give an empty break.
            if (first > '\0') {
                if (second > '\0') {
                    lineEnd2 = String.valueOf(first) + String.valueOf(second);
                } else {
                    lineEnd2 = String.valueOf(first);
                }
            } else if (second > '\0') {
                lineEnd2 = String.valueOf(second);
            } else {
                lineEnd2 = "";
            }
            return true;
        }
        if (command.value.equalsIgnoreCase("MM")) {
            if (argCount.value != 3 && argCount.value != 5) {
                logError(42, CDadosCarregados.formatErrorText(5, "MM", -1, ""));
                return false;
            }
            int target = CUtil.StringToInt(args[0]);
            // An out-of-range target skips the command but still returns true.
            if (target >= 0 && target < MEMORY_VAR_COUNT) {
                // The target is emptied before its source is read. So copying a variable onto
                // itself (MM 5 0 5) leaves it empty, and a source index outside 0 to 99 leaves it
                // empty too.
                memoryValues[target] = "";
                int source = CUtil.StringToInt(args[1]);
                int column = CUtil.StringToInt(args[2]);
                if (source == 0) {
                    // Copy from another memory variable
                    if (column >= 0 && column < MEMORY_VAR_COUNT) {
                        memoryValues[target] = memoryValues[column];
                    }
                } else {
                    // A non-zero source is a 1-based query slot, and args[2] is the column passed
                    // to getFieldValue.
                    int resultIndex = blockIndex(source - 1);
                    memoryValues[target] = CUtil.getFieldValue(blocks[resultIndex], column);
                }
                // With five arguments the value is padded to length args[3] with the character
                // whose code is args[4]. For example, 8 and 48 pad to eight with '0'.
                if (argCount.value == 5) {
                    memoryValues[target] = CUtil.PadString(memoryValues[target], CUtil.StringToInt(args[3]), String.valueOf((char) CUtil.StringToInt(args[4])));
                }
            }
            return true;
        }
        if (command.value.equalsIgnoreCase("SP")) {
            if (argCount.value != 1) {
                logError(61, CDadosCarregados.formatErrorText(5, "SP", -1, ""));
                return false;
            }
            CUtil.sleep(CUtil.StringToInt(args[0]));
            return true;
        }
        if (command.value.equalsIgnoreCase("CR")) {
            if (argCount.value != 2) {
                logError(34, CDadosCarregados.formatErrorText(5, "CR", -1, ""));
                return false;
            }
            // Each CR appends one pair at charMapCount, so both rows of lookupTable need room at
            // that index. Nothing here resets the count.
            lookupTable[0][charMapCount] = CUtil.StringToInt(args[0]);
            lookupTable[1][charMapCount] = CUtil.StringToInt(args[1]);
            charMapCount++;
            return true;
        }
        if (command.value.equalsIgnoreCase("PI")) {
            if (argCount.value != 1) {
                logError(936, CDadosCarregados.formatErrorText(5, "PI", -1, ""));
                return false;
            }
            tablePrefix = args[0];
            // An empty prefix stays empty, and the default database gives no prefix. Any other
            // name gets a dot, so "sales" becomes "sales.". runQuery passes the prefix to
            // query.open.
            if (!tablePrefix.equals("")) {
                if (tablePrefix.equals(CDadosCarregados.defaultDatabase)) {
                    tablePrefix = "";
                } else {
                    tablePrefix = tablePrefix + ".";
                }
            }
            return true;
        }
        return true;
    }

    String runQuery(Element result, int connectionIndex, String sql) {
        // Release the cursor of a previous query
        if (result.data != null) {
            // A cursor flagged keepOpen is not closed here, only released.
            if (!result.keepOpen) {
                ((QueryCursor) result.data).close();
            }
            result.data = null;
        }
        SqlQuery query = new SqlQuery();
        // On either failure below, the old cursor is already gone, while recordCount, columnCount and
        // currentRow still hold the previous query's values.
        if (!query.open(tablePrefix, CUtil.intToString(connectionIndex), "", true)) {
            return CDadosCarregados.getErrorText(18);
        }
        // Returns the query's error text on failure and an empty string on success.
        if (!query.execute(sql)) {
            return query.errorMessage;
        }
        // keepOpen tells the next runQuery on this slot whether to close the old cursor or only
        // drop the reference.
        result.keepOpen = !query.closeOnRelease;
        if (query.getRowCount() > 0) {
            // With no rows the cursor stays null, though the counts below are still set.
            result.data = query.getCursor();
        }
        result.recordCount = query.getRowCount();
        result.columnCount = query.getColumnCount();
        // -1 means no row has been fetched yet.
        result.currentRow = -1;
        // The cursor now belongs to result. The query's own reference is cleared before close, so
        // the query no longer holds it.
        query.cursor = null;
        query.close();
        return "";
    }

	/**
	 * Builds a text print job from a tag-based input file into output, then sends it to the device
	 * in chunks or writes it to a file, once per copy.
	 */

	/**
	 * Replaces each bracketed name such as [<NUM>] with its value; the brackets are not copied.
	 * Any other bracketed text, such as an SQL name in brackets, is kept with its brackets.
	 * Returns false without changing data when the text holds neither "SELECT" (any case) nor '{'.
	 */
	boolean expandMacros(StringHolder data) {
		// Expande alguns comandos
		StringBuilder expanded = new StringBuilder();

		// Only texts containing "SELECT" or '{' are expanded
		String upperText = data.value.toUpperCase();

		if ((upperText.indexOf("SELECT") < 0) && (upperText.indexOf('{') < 0))
			return false;

		int i = 0;
		// value of the last expanded tag
		String value = "";

		while (i < data.value.length()) {
			char ch = data.value.charAt(i);

			if (ch == '[') {
				i++;
				String name = "";

				while (i < data.value.length()) {
					ch = data.value.charAt(i);
					if (ch == ']')
						break;
					name = name + String.valueOf(ch);
					i++;
				}

				// An unclosed '[' returns false before the assignment below, so data.value stays
				// unchanged.
				if (ch != ']')
					return false;

				if (name.equalsIgnoreCase("<DA>")) {
					StringHolder date = new StringHolder("");
					CUtil.getDateTime(date, new StringHolder(""));
					value = date.value;
				} else if (name.equalsIgnoreCase("<HA>")) {
					StringHolder date = new StringHolder("");
					StringHolder time = new StringHolder("");
					CUtil.getDateTime(date, time);
					value = time.value;
				} else if (name.equalsIgnoreCase("<EXR>")) {
					value = exrValue;
				} else if (name.equalsIgnoreCase("<TIP>")) {
					value = tipValue;
				} else if (name.equalsIgnoreCase("<TPD>")) {
					value = tipValue;
				} else if (name.equalsIgnoreCase("<SER>")) {
					value = serialValue;
				} else if (name.equalsIgnoreCase("<NUM>")) {
					value = numberValue;
				} else if (name.equalsIgnoreCase("<PRINTER_TYPE>")) {
					value = CUtil.intToString(CDadosCarregados.printerType);
				} else if ((CUtil.left(name, 3).equals("<MM")) && (CUtil.right(name, 1).equals(">"))) {
					int index = CUtil.StringToInt(CUtil.between("<MM", name, ">", false));
					// Alias indices run 0..99, so memoryValues must hold at least 100 entries.
					if ((index >= 0) && (index < MEMORY_VAR_COUNT)) {
						value = memoryValues[index];
					} else {
						value = "";
					}
				} else if (CUtil.left(name, 5).equalsIgnoreCase("<RVAR") && CUtil.right(name, 1).equals(">")) {
					int index;
					// Both <RVAR(n)> and <RVARn> are accepted.
					if (CUtil.left(name, 6).equalsIgnoreCase("<RVAR(") && CUtil.right(name, 2).equals(")>")) {
						index = CUtil.StringToInt(CUtil.between("<RVAR(", name, ")>", false));
					} else {
						index = CUtil.StringToInt(CUtil.between("<RVAR", name, ">", false));
					}

					if ((index >= 0) && (index < MEMORY_VAR_COUNT)) {
						value = memoryValues[index];
					} else {
						value = "";
					}
				} else {
					// any other bracketed name is kept as written
					value = "[" + name + "]";
				}
				expanded.append(value);
			} else {
				expanded.append(ch);
			}

			i++;
		}

		data.value = expanded.toString();

		return true;
	}

	/**
	 * The label is exactly two characters, optionally after '/', followed by ' ' or '>'. For
	 * example, "<NI 1>" gives tag "NI" with params ["1"]. Any text before '<' is skipped, and end
	 * of input or a malformed tag returns false. outParams needs a free slot past the last param,
	 * because translateTag shifts params right by one; renderDocument passes 60 slots.
	 */
	boolean readTag(StringHolder outTag, String[] outParams, IntRef outParamCnt, StringHolder outPayload) {
		CharHolder charHolder = new CharHolder((char) 0);

		// Search for the tag start
		if (!readChar(charHolder))
			return false; // didn't find the tag start

		while (charHolder.value != '<') {
			if (!readChar(charHolder))
				return false; // didn't find a tag
		}

		// get the tag label chars
		outTag.value = "";

		if (!readChar(charHolder))
			return false;

		if (charHolder.value == '>' || charHolder.value == ' ')
			return false;

		outTag.value = String.valueOf(charHolder.value);

		if (charHolder.value == '/') {
			if (!readChar(charHolder))
				return false;
			if (charHolder.value == '>' || charHolder.value == ' ')
				return false;

			outTag.value = outTag.value + String.valueOf(charHolder.value);
		}

		if (!readChar(charHolder))
			return false;
		if (charHolder.value == '>' || charHolder.value == ' ')
			return false;

		outTag.value = outTag.value + String.valueOf(charHolder.value);

		// get tag params
		outParamCnt.value = 0;

		if (!readChar(charHolder))
			return false;
		if (charHolder.value == '>') // no tag params
		{
			translateTag(outTag, outParams, outParamCnt, outPayload);
			return true;
		} else if (charHolder.value != ' ')
			return false;

		while (charHolder.value != '>') {
			// Get the next tag param
			if (!readChar(charHolder))
				return false;

			// Every param is built in the shared charBuf starting at 0.
			bufLength = 0;

			boolean quoted;

			while (true) {
				// delimiter reached
				if (charHolder.value == '>' || charHolder.value == ' ') {
					quoted = false;
					break;
				}

				// a tag param enclosed by double quotes
				if (charHolder.value == '"') {
					if (!readChar(charHolder))
						return false;

					while (charHolder.value != '"') {
						ensureBufferCapacity(1);
						charBuf[bufLength] = charHolder.value;
						bufLength++;
						if (!readChar(charHolder))
							return false;
					}
				}
				// a tag param enclosed by single quotes
				else if (charHolder.value == '\'') {
					if (!readChar(charHolder))
						return false;

					while (charHolder.value != '\'') {
						ensureBufferCapacity(1);
						charBuf[bufLength] = charHolder.value;
						bufLength++;
						if (!readChar(charHolder))
							return false;
					}
				} else {
					// nested tag <...>: spaces and delimiters inside it are kept
					if (charHolder.value == '<') {
						ensureBufferCapacity(1);
						charBuf[bufLength] = charHolder.value;
						bufLength++;
						if (!readChar(charHolder))
							return false;

						while (charHolder.value != '>') {
							ensureBufferCapacity(1);
							charBuf[bufLength] = charHolder.value;
							bufLength++;
							if (!readChar(charHolder))
								return false;
						}
					}

					ensureBufferCapacity(1);
					charBuf[bufLength] = charHolder.value;
					bufLength++;

					if (!readChar(charHolder))
						return false;
					continue;
				}

				quoted = true;
				break;
			} // while param chars

			outParams[outParamCnt.value] = String.valueOf(charBuf, 0, bufLength);

			// Repeated spaces yield empty unquoted params, which are dropped, but a quoted ""
			// still counts. For example, <XX a  ""> gives 2 params.
			if (quoted || !outParams[outParamCnt.value].equals("")) {
				outParamCnt.value++;
			}
		} // while tags

		// CT tag: read data until the </CT> tag
		if (outTag.value.equalsIgnoreCase("CT")) {
			bufLength = 0;

			while (charHolder.value != '<') {
				if (!readChar(charHolder))
					return false;

				if (charHolder.value != '<') {
					ensureBufferCapacity(1);
					charBuf[bufLength] = charHolder.value;
					bufLength++;
				}
			}
			outPayload.value = String.valueOf(charBuf, 0, bufLength);

			if (!readChar(charHolder))
				return false;
			if (charHolder.value != '/')
				return false;
			if (!readChar(charHolder))
				return false;
			if (charHolder.value != 'C')
				return false;
			if (!readChar(charHolder))
				return false;
			if (charHolder.value != 'T')
				return false;
			if (!readChar(charHolder))
				return false;
			if (charHolder.value != '>')
				return false;
		}

		// DN tag: read data until the </DN> tag
		if (outTag.value.equalsIgnoreCase("DN")) {
			bufLength = 0;

			while (charHolder.value != '<') {
				if (!readChar(charHolder))
					return false;
				if (charHolder.value != '<') {
					ensureBufferCapacity(1);
					charBuf[bufLength] = charHolder.value;
					bufLength++;
				}
			}
			outPayload.value = String.valueOf(charBuf, 0, bufLength);

			if (!readChar(charHolder))
				return false;
			if (charHolder.value != '/')
				return false;
			if (!readChar(charHolder))
				return false;
			if (charHolder.value != 'D')
				return false;
			if (!readChar(charHolder))
				return false;
			if (charHolder.value != 'N')
				return false;
			if (!readChar(charHolder))
				return false;
			if (charHolder.value != '>')
				return false;
		}

		// SQ tag: read the SQL until the </SQ> tag; a "<" inside double quotes is kept
		if (outTag.value.equalsIgnoreCase("SQ")) {
			bufLength = 0;
			boolean quoting = false;

			// A '<' is taken as the end only outside double quotes. The quote characters stay in
			// the payload.
			while ((charHolder.value != '<') || (quoting)) {
				if (!readChar(charHolder))
					return false;
				if ((charHolder.value != '<') || (quoting)) {
					ensureBufferCapacity(1);
					charBuf[bufLength] = charHolder.value;
					bufLength++;
				}
				if (charHolder.value == '"')
					quoting = !quoting;
			}

			outPayload.value = String.valueOf(charBuf, 0, bufLength);

			if (!readChar(charHolder))
				return false;
			if (charHolder.value != '/')
				return false;
			if (!readChar(charHolder))
				return false;
			if (charHolder.value != 'S')
				return false;
			if (!readChar(charHolder))
				return false;
			if (charHolder.value != 'Q')
				return false;
			if (!readChar(charHolder))
				return false;
			if (charHolder.value != '>')
				return false;

			if (accepting) {
				outPayload.value = expandSql(outPayload.value);
			}
		}

		// IM tag: with 6 params the first one is expanded into the payload,
		// with 5 params the payload is read until the </IM> tag
		if (outTag.value.equalsIgnoreCase("IM")) {
			// With 6 params, the first is expanded even when not accepting. It is then removed and
			// the rest move down one slot.
			if (outParamCnt.value == 6) {
				outPayload.value = expandSql(outParams[0]);

				outParams[0] = outParams[1];
				outParams[1] = outParams[2];
				outParams[2] = outParams[3];
				outParams[3] = outParams[4];
				outParams[4] = outParams[5];
				outParamCnt.value = 5;
			} else if (outParamCnt.value == 5) {
				bufLength = 0;
				boolean quoting = false;

				while ((charHolder.value != '<') || (quoting)) {
					if (!readChar(charHolder))
						return false;
					if ((charHolder.value != '<') || (quoting)) {
						ensureBufferCapacity(1);
						charBuf[bufLength] = charHolder.value;
						bufLength++;
					}
					if (charHolder.value == '"')
						quoting = !quoting;
				}
				outPayload.value = String.valueOf(charBuf, 0, bufLength);

				if (!readChar(charHolder))
					return false;
				if (charHolder.value != '/')
					return false;
				if (!readChar(charHolder))
					return false;
				if (charHolder.value != 'I')
					return false;
				if (!readChar(charHolder))
					return false;
				if (charHolder.value != 'M')
					return false;
				if (!readChar(charHolder))
					return false;
				if (charHolder.value != '>')
					return false;

				if (accepting) {
					outPayload.value = expandSql(outPayload.value);
				}
			}
		}

		translateTag(outTag, outParams, outParamCnt, outPayload);

		return true;
	}

	/**
	 * Sources are tried in a fixed order: label text, pending text, the lowest active header, the
	 * highest active record, then the file. A position of -1 marks a source as inactive. An active
	 * source that is used up returns false instead of falling through to the next one.
	 */
	boolean readChar(CharHolder data) {
		// read back the current label text
		if (pageHeaderReadPos >= 0) {
			if (pageHeaderReadPos >= pageHeaderText.length())
				return false;
			data.value = pageHeaderText.charAt(pageHeaderReadPos);
			pageHeaderReadPos++;
			return true;
		}
		// read back the pending text
		if (footerReadPos >= 0) {
			if (footerReadPos >= footerText.length())
				return false;
			data.value = footerText.charAt(footerReadPos);
			footerReadPos++;
			return true;
		}
		// read head characters
		for (int i = 0; i < itemCount; i++) {
			if (placeholderReadPos[i] >= 0) {
				if (placeholderReadPos[i] >= placeholderTexts[i].length())
					return false;

				data.value = placeholderTexts[i].charAt(placeholderReadPos[i]);
				placeholderReadPos[i]++;
				return true;
			}
		}

		// read label records chars
		for (int i = itemCount - 1; i >= 0; i--) {
			if (itemStates[i] >= 0) {
				if (itemStates[i] >= listTexts[i].length())
					return false;

				data.value = listTexts[i].charAt(itemStates[i]);
				itemStates[i]++;

				// A record character is also copied into the captures of the deeper levels,
				// stopping at the first header-label level.
				for (int j = i + 1; j < itemCount; j++) {
					if (listRecording[j])
						listBuffer.append(data.value);
					if (placeholderActive[j])
						placeholderTexts[j] = placeholderTexts[j] + String.valueOf(data.value);
					if (listRecording[j])
						break;
				}
				return true;
			}
		}

		// no header or label to process, process a source character
		boolean ret = layoutReader.readChar(data);
		if (ret) {
			if (inFooter)
				footerBuffer.append(data.value);
			if (inPageHeader)
				pageHeaderBuffer.append(data.value);

			// A file character is mirrored into the open block and header buffers. It also goes to
			// each level's capture from level 0 up to the first header-label level.
			for (int j = 0; j < itemCount; j++) {
				if (listRecording[j])
					listBuffer.append(data.value);
				if (placeholderActive[j])
					placeholderTexts[j] = placeholderTexts[j] + String.valueOf(data.value);
				if (listRecording[j])
					break;
			}
		}
		return ret;
	}

	// Translates alias tags into their base tags
	void translateTag(StringHolder tag, String[] outParams, IntRef outParamCnt, StringHolder outPayload) {
		int i;

		// S1, S2 and S3 become SQ with "1", "2" or "3" prepended, and the last original param
		// becomes the payload. For example, <S1 x y> gives SQ with params [1, x] and payload y.
		if (tag.value.equalsIgnoreCase("S1")) {
			for (i = outParamCnt.value; i > 0; i--) {
				outParams[i] = outParams[i - 1];
			}
			outParams[0] = "1";
			tag.value = "SQ";
			outParamCnt.value++;
			outPayload.value = outParams[outParamCnt.value - 1];
			outParamCnt.value--;
		} else if (tag.value.equalsIgnoreCase("S2")) {
			for (i = outParamCnt.value; i > 0; i--) {
				outParams[i] = outParams[i - 1];
			}
			outParams[0] = "2";
			tag.value = "SQ";
			outParamCnt.value++;
			outPayload.value = outParams[outParamCnt.value - 1];
			outParamCnt.value--;
		} else if (tag.value.equalsIgnoreCase("S3")) {
			for (i = outParamCnt.value; i > 0; i--) {
				outParams[i] = outParams[i - 1];
			}
			outParams[0] = "3";
			tag.value = "SQ";
			outParamCnt.value++;
			outPayload.value = outParams[outParamCnt.value - 1];
			outParamCnt.value--;
		} else if (tag.value.equalsIgnoreCase("PD")) {
			// A PD tag with no params defaults to "2".
			if (outParamCnt.value == 0) {
				outParams[0] = "2";
				outParamCnt.value++;
			}
		} else if (tag.value.equalsIgnoreCase("DT")) {
			// DT and D2 become LP with "2" or "3" inserted as the first param.
			outParams[1] = outParams[0];
			outParams[0] = "2";
			tag.value = "LP";
			outParamCnt.value++;
		} else if (tag.value.equalsIgnoreCase("/DT")) {
			tag.value = "/LP";
		} else if (tag.value.equalsIgnoreCase("D2")) {
			outParams[1] = outParams[0];
			outParams[0] = "3";
			tag.value = "LP";
			outParamCnt.value++;
		} else if (tag.value.equalsIgnoreCase("/D2")) {
			tag.value = "/LP";
		}
	}

	/**
	 * Keeps at least 10 spare chars, doubling the capacity as needed. For example, bufLength 30, size
	 * 1 and capacity 40 give 80. bufCapacity must be positive, or the doubling never ends.
	 */
	void ensureBufferCapacity(int size) {
		if (bufLength + size + 10 > bufCapacity) // fields growth capacity
		{
			int newCapacity = bufCapacity * 2;
			while (bufLength + size + 10 > newCapacity) {
				newCapacity = newCapacity * 2;
			}

			char[] newBuffer = new char[newCapacity];
			System.arraycopy(charBuf, 0, newBuffer, 0, bufLength);
			charBuf = newBuffer;
			bufCapacity = newCapacity;
		}
	}

	String expandSql(String text) {
		String expanded;

		// With no form dialog, the only expansion is removing double quotes. Placeholders are
		// replaced in both cases.
		if (formDialog == null) {
			expanded = text.replace("\"", "");
		} else {
			// Each call evaluates with fresh temp vars and a zeroed error state, and reloads the
			// project variables for subProjectPrefix.
			TempVars newTemp = new TempVars();

			newTemp.errorState = new ErrorInfo();
			newTemp.errorState.subCode = 0;
			newTemp.errorState.code = 0;
			newTemp.errorState.message = "";
			newTemp.errorState.detail = "";
			newTemp.recordCount = new IntRef(0);
			newTemp.popup = new IntRef(0);
			newTemp.subProjectPrefix = subProjectPrefix;

			StringArrayRef lista_var = new StringArrayRef(null);
			BooleanArrayRef lista_var_string = new BooleanArrayRef(null);

			CDadosCarregados.getVariableArrays(subProjectPrefix, lista_var, lista_var_string);

			newTemp.variaveisProject = lista_var.value;
			newTemp.variaveisStringProject = lista_var_string.value;

			expanded = formDialog.script.expandExpressions(text, newTemp,
					1, 1, null, true, false, "", null, 0, memoryValues, MEMORY_VAR_COUNT);
		}

		return replacePlaceholders(expanded);
	}

	/**
	 * The tokens include the closing "]>", so [<RVAR1>] never matches inside [<RVAR10>].
	 * String.replace throws on a null replacement, so these fields and each memoryValues entry
	 * reached by the loop must be non-null.
	 */
	String replacePlaceholders(String data) {
		// Replaces the fixed placeholders and the report variables
		String result = data.replace("[<EXR>]", exrValue);
		result = result.replace("[<TIP>]", tipValue);
		result = result.replace("[<TPD>]", tipValue);
		result = result.replace("[<SER>]", serialValue);
		result = result.replace("[<NUM>]", numberValue);
		result = result.replace("[<PRINTER_TYPE>]", CUtil.intToString(CDadosCarregados.printerType));

		// The loop stops early once no "[<" remains.
		for (int i = 0; (i < MEMORY_VAR_COUNT) && (result.indexOf("[<") >= 0); i++) {
			result = result.replace("[<MM" + CUtil.intToString(i) + ">]", memoryValues[i]);
			result = result.replace("[<RVAR" + CUtil.intToString(i) + ">]", memoryValues[i]);
			result = result.replace("[<RVAR(" + CUtil.intToString(i) + ")>]", memoryValues[i]);
		}

		return result;
	}

	/**
	 * Resets all parse state, reads tags until EF, pads the page, and then delivers the text.
	 * Every failure is logged and returns false.
	 */
	boolean renderDocument(int mode, String inFilePath, String outFilePath) {
		pageNumber = 1;
		currentY = 0.0;
		accepting = true;
		capturing = false;
		inPageHeader = false;
		inFooter = false;
		autoHeight = false;
		pageHeaderText = "";
		baseY = 0.0;
		autoPage = false;

		pageHeaderReadPos = -1;
		footerReadPos = -1;

		charMapCount = 0;
		dateFormat = "YYYY-MM-DD";
		timeFormat = "HH:MM:SS";
		decimalSeparator = ".";
		thousandsSeparator = "";

		pageGapLines = 0;
		output = "";

		String[] crtTagParams = new String[60];
		StringHolder crtTag = new StringHolder("");

		IntRef crtTagParamCnt = new IntRef(0);

		lineCounter = 1.0;
		pageHeight = 0.0;

		BmpFileReader reader = new BmpFileReader(500);
		reader.encoded = testMode;
		if (reader.encoded)
			reader.key = "xpto";

		if (!reader.open(inFilePath)) {
			logError(199, CDadosCarregados.formatErrorText(0, inFilePath, 1, ""));
			return false;
		}
		layoutReader = reader;

		// get NI tag (optional): <NI 1>
		if (!processCommand(crtTag, crtTagParams, crtTagParamCnt)) {
			logError(200, CDadosCarregados.getErrorText(4));
			reader.close();
			return false;
		}

		if (crtTag.value.equalsIgnoreCase("NI")) {
			if (crtTagParamCnt.value != 1) {
				logError(201, CDadosCarregados.formatErrorText(5, "NI", -1, ""));
				reader.close();
				return false;
			}
			// A negative count means the count is unset, so NI only applies on the first pass. For
			// example, copies -1 and <NI 3> give 3. The recursive second pass sees 2 and ignores
			// NI.
			if (copies < 0)
				copies = CUtil.StringToInt(crtTagParams[0]);

			if (!processCommand(crtTag, crtTagParams, crtTagParamCnt)) {
				logError(202, CDadosCarregados.getErrorText(4));
				reader.close();
				return false;
			}
		}

		// get PR tag (optional): <PR =0>
		if (crtTag.value.equalsIgnoreCase("PR"))
			if (!processCommand(crtTag, crtTagParams, crtTagParamCnt)) {
				logError(203, CDadosCarregados.getErrorText(4));
				reader.close();
				return false;
			}

		restoreMemoryValues();
		cursorX = 0.0;
		cursorY = 0.0;

		// get PP <PP WIDTH HEIGHT MARGIN_LEFT MARGIN_TOP MARGIN_RIGHT MARGIN_BOTTOM>
		if (crtTag.value.equalsIgnoreCase("PP")) {
			pageWidth = CUtil.StringToDouble(crtTagParams[0]);
			pageHeight = CUtil.StringToDouble(crtTagParams[1]);
			marginLeft = CUtil.StringToDouble(crtTagParams[2]);
			marginTop = CUtil.StringToDouble(crtTagParams[3]);
			marginRight = CUtil.StringToDouble(crtTagParams[4]);
			marginBottom = CUtil.StringToDouble(crtTagParams[5]);

			givenPageHeight = pageHeight;

			// A fractional top margin rounds up: 1.5 gives 2 blank lines.
			if (marginTop > 0) {
				for (int i = 0; i < marginTop; i++)
					output = output + " " + lineEnd2;
			}

			// The left margin is truncated: 2.7 gives 2 spaces.
			if (marginLeft > 0)
				output = output + CUtil.replicate(" ", (int) marginLeft);

			if (!processCommand(crtTag, crtTagParams, crtTagParamCnt)) {
				logError(204, CDadosCarregados.getErrorText(4));
				reader.close();
				return false;
			}
		}

		// Both branches do the same thing and differ only in the logged error code.
		while (!(crtTag.value.equalsIgnoreCase("EF"))) {
			if (!accepting) {
				if (!processCommand(crtTag, crtTagParams, crtTagParamCnt)) {
					logError(209, CDadosCarregados.getErrorText(10));
					reader.close();
					return false;
				}
			} else {
				if (!processCommand(crtTag, crtTagParams, crtTagParamCnt)) {
					logError(211, CDadosCarregados.getErrorText(10));
					reader.close();
					return false;
				}
			}
		}

		if (pageHeight > 0) {
			// lineCounter starts at 1. For example, a height of 60 with a top margin of 2 adds 57
			// line ends.
			while (lineCounter < (pageHeight - marginTop)) {
				output = output + lineEnd2;
				lineCounter = lineCounter + 1.0;
			}
		}

		for (int i = 0; i < pageGapLines; i++)
			output = output + lineEnd2;
		output = output + CDadosCarregados.printTerminator;

		// A dry run builds the text without sending it and returns before copies is decremented,
		// so it never repeats.
		if (dryRun) {
			reader.close();
			return true;
		}

		if (outFilePath.equals("")) {
			// establish communication with the output device
			for (int retry = 0; true; retry++) {
				if ((CDadosCarregados.connectionType == 4) || (CDadosCarregados.connectionType == 5)) {
					StringHolder connectResult = new StringHolder("");

					if (!connectDevice(connectResult)) {
						if (retry >= maxRetries) {
							logError(212, CDadosCarregados.getErrorText(15) + "\r\n" + connectResult.value);
							reader.close();
							return false;
						}

						CUtil.sleep(3000);
						continue;
					}
				} else if (mode == 0) {
					StringHolder openResult = new StringHolder("");

					if (!openPort(openResult)) {
						if (retry >= maxRetries) {
							logError(214, CDadosCarregados.getErrorText(15) + "\r\n" + openResult.value);
							reader.close();
							return false;
						}

						CUtil.sleep(3000);
						continue;
					}
				}

				break;
			}

			// sends the data
			for (int i = 0; true; i++) {
				// The text goes out in 100-char chunks. For example, 250 chars give 100, 100 and
				// 50, and the empty fourth chunk ends the loop.
				String prnData = CUtil.mid(output, i * 100, 100);

				if (prnData.equals(""))
					break;

				if ((CDadosCarregados.connectionType == 4) || (CDadosCarregados.connectionType == 5)) {
					if (!writeString(prnData)) {
						logError(213, CDadosCarregados.getErrorText(21));
						disconnect();
						reader.close();
						return false;
					} else {
						// A non-positive sendDelay falls back to 250 ms after each chunk.
						if (CDadosCarregados.sendDelay <= 0)
							CUtil.sleep(250);
						else
							CUtil.sleep(CDadosCarregados.sendDelay);
					}
				} else if (mode == 0) {
					StringHolder errorMessage = new StringHolder("");
					if (!writePort(CUtil.stringToBytes(prnData), 0, prnData.length(), errorMessage)) {
						logError(603, CDadosCarregados.getErrorText(21) + "\r\n" + errorMessage);
						reader.close();
						closePort();
						return false;
					} else {
						if (CDadosCarregados.sendDelay <= 0)
							CUtil.sleep(250);
						else
							CUtil.sleep(CDadosCarregados.sendDelay);
					}
				}
			}

			// A final delay comes before the link is released, so the last chunk is not cut off.
			if ((CDadosCarregados.connectionType == 4) || (CDadosCarregados.connectionType == 5)) {
				if (CDadosCarregados.sendDelay <= 0)
					CUtil.sleep(250);
				else
					CUtil.sleep(CDadosCarregados.sendDelay);

				disconnect();
			} else if (mode == 0) {
				if (CDadosCarregados.sendDelay <= 0)
					CUtil.sleep(250);
				else
					CUtil.sleep(CDadosCarregados.sendDelay);

				closePort();
			}
		} else {
			// File output writes the whole text at once, with no chunking or delays.
			FileOutputStream f;
			try {
				f = new FileOutputStream(outFilePath);
			} catch (Exception e) {
				logError(717, "Unable to open output file!");
				reader.close();
				return false;
			}

			byte[] fileBuf = CUtil.stringToBytes(output);

			try {
				f.write(fileBuf);
			} catch (Exception e) {
				logError(718, "Unable to write to output file!");
				try {
					f.close();
				} catch (Exception e2) {
				}
				reader.close();
				return false;
			}

			try {
				f.close();
			} catch (Exception e2) {
			}
		}

		reader.close();

		// Each further copy reopens and reparses the input file and rebuilds output from
		// scratch.
		copies--;

		if (copies > 0)
			return renderDocument(mode, inFilePath, outFilePath);
		return true;
	}


    /**
     * Starts a page: blank lines for pageGapLines and marginTop, the left indent, then the header
     * commands until processCommand returns false. After that, every item whose state is not
     * negative is rendered.
     */
    boolean layoutPage() {
        StringHolder ptlabel = new StringHolder("");
        String[] ptargs = new String[60];
        IntRef ptnargs = new IntRef(0);
        boolean retvalue;

        pageHeaderReadPos = 0;
        for (int i = 0; i < pageGapLines; i++)
            output += " " + lineEnd2;
        if (marginTop > 0) {
            for (int i = 0; i < marginTop; i++)
                output += " " + lineEnd2;
        }
        if (marginLeft > 0.0)
            output += CUtil.replicate(" ", (int) (marginLeft));

        retvalue = processCommand(ptlabel, ptargs, ptnargs);
        while (retvalue) {
            if (!accepting)
                retvalue = processCommand(ptlabel, ptargs, ptnargs);
            else
                retvalue = processCommand(ptlabel, ptargs, ptnargs);
        }
        pageHeaderReadPos = -1;
        // A state of -1 marks an item with nothing to render.
        for (int i = 0; i < itemCount; i++) {
            if (itemStates[i] >= 0) {
                retvalue = renderItem(i);
                if (!retvalue)
                    return false;
            }
        }
        return true;
    }

    boolean fillToBottom() {
        StringHolder ptlabel = new StringHolder("");
        String[] ptargs = new String[60];
        IntRef ptnargs = new IntRef(0);
        boolean retvalue;

        if (footerTop == 0.0)
            return true;
        // footerReadPos at 0 makes advanceLine use the full printable height and skip the footer
        // fill during this pass. It is set back to -1 before padding.
        footerReadPos = 0;
        baseY = 0;
        retvalue = processCommand(ptlabel, ptargs, ptnargs);
        while (retvalue) {
            if (!accepting)
                retvalue = processCommand(ptlabel, ptargs, ptnargs);
            else
                retvalue = processCommand(ptlabel, ptargs, ptnargs);
        }
        footerReadPos = -1;
        // Pads with bare line breaks, with no left margin, until lineCounter reaches pageHeight -
        // marginTop. Example: pageHeight 66 and marginTop 3 stop at 63.
        while (lineCounter < (pageHeight - marginTop))
        {
            output += lineEnd2;
            lineCounter++;
        }
        return true;
    }

    /**
     * placeholderReadPos holds 0 during the pass and -1 afterwards. This method always returns true.
     */
    boolean renderItem(int ri_itemnr) {
        StringHolder ptlabel = new StringHolder("");
        String[] ptargs = new String[60];
        IntRef ptnargs = new IntRef(0);
        boolean retvalue;

        placeholderReadPos[ri_itemnr] = 0;
        retvalue = processCommand(ptlabel, ptargs, ptnargs);
        while (retvalue) {
            if (!accepting)
                retvalue = processCommand(ptlabel, ptargs, ptnargs);
            else
                retvalue = processCommand(ptlabel, ptargs, ptnargs);
        }
        placeholderReadPos[ri_itemnr] = -1;
        return true;
    }

    boolean renderElement(int re_itemnr) {
        StringHolder ptlabel = new StringHolder("");
        String[] ptargs = new String[60];
        IntRef ptnargs = new IntRef(0);
        boolean retvalue;

        // The state is 0 while records are being rendered and -1 once the block is finished.
        itemStates[re_itemnr] = 0;
        boolean anyRow = !blocks[re_itemnr].done;
        while (!(blocks[re_itemnr].done)) {
            retvalue = processCommand(ptlabel, ptargs, ptnargs);
            while (retvalue) {
                if (!accepting)
                    retvalue = processCommand(ptlabel, ptargs, ptnargs);
                else
                    retvalue = processCommand(ptlabel, ptargs, ptnargs);
            }
            baseY += blockHeights[re_itemnr];
            itemStates[re_itemnr] = 0;

            CUtil.moveNext(blocks[re_itemnr]);
        }
        // The loop adds one block height per record, so this takes back the last one and leaves
        // baseY at the start of the last block. Example: height 2, three records, starting at 10
        // gives 16, then 14. If the block is already finished, no pass runs and baseY stays.
        if (anyRow)
            baseY = baseY - blockHeights[re_itemnr];
        itemStates[re_itemnr] = -1;
        return true;
    }

    boolean advanceLine() {
        int endpos;
        boolean breakBeforeFooter;

        // With pageHeight 0 there is no paging, and each call just writes a break and the left
        // indent.
        if (pageHeight > 0.0) {
            // The page ends at the printable height (pageHeight - marginTop - marginBottom) when
            // autoHeight is set, when there is no footer offset, or while measuring. Otherwise it
            // ends at footerTop, and one extra break is written before the footer fill. Example:
            // pageHeight 66 with both margins 3 gives endpos 60, so the break fires when
            // lineCounter reaches 60. The int cast truncates, so 60.5 becomes 60.
            if ((autoHeight) || (footerTop == 0.0) || (footerReadPos >= 0)) {
                endpos = (int) (pageHeight - marginTop - marginBottom);
                breakBeforeFooter = false;
            } else {
                endpos = (int) footerTop;
                breakBeforeFooter = true;
            }
            if ((lineCounter + 1) > endpos) {
                if ((breakBeforeFooter)) {
                    lineCounter++;
                    output += lineEnd2;
                    if (marginLeft > 0.0)
                        output += CUtil.replicate(" ", (int) (marginLeft));
                }

                // fillToBottom is skipped while footerReadPos >= 0. fillToBottom runs its command
                // pass with footerReadPos at 0, so any advanceLine it reaches cannot call back into
                // fillToBottom.
                if ((!autoHeight) && (footerReadPos < 0)) {
                    if (!fillToBottom())
                        return false;
                }
                // The counter resets before layoutPage so that lines written by the page header
                // count against the new page. The break written at the end of this method still
                // follows the header.
                lineCounter = 1;
                pageNumber++;
                output += lineEnd2;
                if (!layoutPage())
                    return false;
            }
        }
        lineCounter++;
        output += lineEnd2;
        if (marginLeft > 0.0)
            output += CUtil.replicate(" ", (int) (marginLeft));
        return true;
    }

    /**
     * Handles one tag. Returns false at the end of input, after a logged argument-count error, or
     * when output fails; otherwise returns true.
     */
    boolean processCommand(StringHolder ptlabel, String[] ptargs, IntRef ptnargs) {
        int count;
        double offset;
        StringHolder payload = new StringHolder("");

        if (!readTag(ptlabel, ptargs, ptnargs, payload))
            return false;

        // /IF and EL reach handleConditionCommand even while accepting is false, so a skipped branch can
        // still be switched or closed. Every other tag is ignored until accepting is true again.
        if ((ptlabel.value.equalsIgnoreCase("/IF")) | (ptlabel.value.equalsIgnoreCase("EL"))) {
            return handleConditionCommand(ptlabel, ptargs, ptnargs);
        }
        if (!accepting) {
            return true;
        }
        // Inside a block or while collecting, output tags fall through to the tags below this
        // group, which are handled at any time.
        if (!inFooter && !isRecordingList()) {
            if ((ptlabel.value.equalsIgnoreCase("IF")) | (ptlabel.value.equalsIgnoreCase("IA")) | (ptlabel.value.equalsIgnoreCase("IO"))) {
                return handleConditionCommand(ptlabel, ptargs, ptnargs);
            }
            if ((ptlabel.value.equalsIgnoreCase("SQ")) | (ptlabel.value.equalsIgnoreCase("DM"))|
                    (ptlabel.value.equalsIgnoreCase("HM")) | (ptlabel.value.equalsIgnoreCase("DS"))|
                    (ptlabel.value.equalsIgnoreCase("TS")) | (ptlabel.value.equalsIgnoreCase("NL"))|
                    (ptlabel.value.equalsIgnoreCase("MM")) | (ptlabel.value.equalsIgnoreCase("SP"))|
                    (ptlabel.value.equalsIgnoreCase("CR")) | (ptlabel.value.equalsIgnoreCase("PI"))) {
                return handleSettingCommand(ptlabel, ptargs, ptnargs, payload);
            }
            // Unlike the other tags, PP does not check the argument count. It reads six values and
            // falls through to the final return true.
            if (ptlabel.value.equalsIgnoreCase("PP")) {
                pageWidth = CUtil.StringToDouble(ptargs[0]);
                pageHeight = CUtil.StringToDouble(ptargs[1]);
                marginLeft = CUtil.StringToDouble(ptargs[2]);
                marginTop = CUtil.StringToDouble(ptargs[3]);
                marginRight = CUtil.StringToDouble(ptargs[4]);
                marginBottom = CUtil.StringToDouble(ptargs[5]);
            }
            if (ptlabel.value.equalsIgnoreCase("EP"))
            {
                if (ptnargs.value != 0)
                {
                    logError(668, CDadosCarregados.formatErrorText(5,"EP",-1,""));
                    return false;
                }
                // The footer is filled first. The page is then padded to the full pageHeight, with
                // no bottom margin subtracted.
                if (!autoHeight  & !(footerReadPos >= 0))
                {
                    if (!fillToBottom())
                        return false;
                }
                // A pageHeight of 0 means continuous output, with no page to pad.
                if (pageHeight==0)
                {
                    return true;
                }
                while (lineCounter < (pageHeight - 0))
                {
                    lineCounter++;
                    output += lineEnd2;
                    if (marginLeft>0)
                        output += CUtil.replicate(" ", (int)(marginLeft) );
                }
            }
            // Takes four arguments: [0] alignment, [2] offset, [3] width. The text itself comes
            // back from readTag in payload.
            if (ptlabel.value.equalsIgnoreCase("CT")) {
                if (ptnargs.value != 4) {
                    logError(226, CDadosCarregados.formatErrorText(5, "CT", -1, ""));
                    return false;
                }
                payload.value = applyCharMap(payload.value);
                // While capturing, text is added raw. Alignment and width are applied once to the
                // whole buffer at /AP, and no line is advanced here.
                if ((capturing)) {
                    captureBuffer += payload.value;
                    return true;
                }
                // The usual alignment rule: "R" goes through padValue, "C" through
                // centerValue, and any other value through fitValue. An offset argument
                // of -2 starts a new line before the text; any other value appends to the current
                // line.
                if (ptargs[0].equalsIgnoreCase("R"))
                    payload.value = padValue(payload.value, CUtil.StringToDouble(ptargs[3]));
                else if (ptargs[0].equalsIgnoreCase("C"))
                    payload.value = centerValue(payload.value, CUtil.StringToDouble(ptargs[3]));
                else
                    payload.value = fitValue(payload.value, CUtil.StringToDouble(ptargs[3]));
                if (CUtil.StringToDouble(ptargs[2]) == -2.0) {

                    if (!advanceLine()) return false;
                }
                output += payload.value;
                return true;
            }
            if (ptlabel.value.equalsIgnoreCase("CA")) {
                if (ptnargs.value != 8) {
                    logError(227, CDadosCarregados.formatErrorText(5, "CA", -1, ""));
                    return false;
                }
                // Takes eight arguments: the field is built from [0], [1], [2] and [7]; [3] is the
                // alignment, [5] the offset and [6] the width.
                payload.value = formatField(ptargs[0], ptargs[1], ptargs[2], ptargs[7]);
                payload.value = applyCharMap(payload.value);
                if ((capturing)) {
                    captureBuffer += payload.value;
                    return true;
                }
                if (ptargs[3].equalsIgnoreCase("R"))
                    payload.value = padValue(payload.value, CUtil.StringToDouble(ptargs[6]));
                else if (ptargs[3].equalsIgnoreCase("C"))
                    payload.value = centerValue(payload.value, CUtil.StringToDouble(ptargs[6]));
                else
                    payload.value = fitValue(payload.value, CUtil.StringToDouble(ptargs[6]));
                if (CUtil.StringToDouble(ptargs[5]) == -2.0)
                {
                    if (!advanceLine()) return false;
                }
                output += payload.value;
                return true;
            }
            if (ptlabel.value.equalsIgnoreCase("CM")) {
                if (ptnargs.value != 9) {
                    logError(228, CDadosCarregados.formatErrorText(5, "CM", -1, ""));
                    return false;
                }
                payload.value = formatField(ptargs[0], ptargs[1], ptargs[2], ptargs[7]);
                count = CUtil.StringToInt(ptargs[8]);
                offset = CUtil.StringToDouble(ptargs[5]);
                payload.value = applyCharMap(payload.value);
                if ((capturing)) {
                    captureBuffer += payload.value;
                    return true;
                }
                // A negative line count prints every wrapped line with alignment applied. A count
                // of 0 or more prints at most that many lines and does not align them. Example: a
                // count of 2 with text that wraps into 4 lines prints 2.
                if (count < 0) {
                    payload.value = normalizeNewlines(payload.value);
                    String lineText = takeWrappedLine(payload, CUtil.StringToInt(ptargs[6]));
                    boolean firstLine = true;
                    while (!((lineText == "") && (payload.value == ""))) {
                        if (ptargs[3].equalsIgnoreCase("R"))
                            lineText = padValue(lineText, CUtil.StringToDouble(ptargs[6]));
                        else if (ptargs[3].equalsIgnoreCase("C"))
                            lineText = centerValue(lineText, CUtil.StringToDouble(ptargs[6]));
                        else
                            lineText = fitValue(lineText, CUtil.StringToDouble(ptargs[6]));
                        // Every wrapped line after the first starts a new line. The first starts
                        // one only when the offset is -2.
                        if ((offset == -2.0) || (!firstLine)) {

                            if (!advanceLine()) return false;
                        }
                        output += lineText;
                        lineText = takeWrappedLine(payload, CUtil.StringToInt(ptargs[6]));
                        firstLine = false;
                    }
                } else {
                    payload.value = normalizeNewlines(payload.value);
                    String lineText = takeWrappedLine(payload, CUtil.StringToInt(ptargs[6]));
                    int lineCount = 0;
                    boolean firstLine = true;
                    while ((!lineText.equals("")) && (lineCount < count)) {
                        if ((offset == -2.0) || (!firstLine)) {

                            if (!advanceLine()) return false;
                        }
                        output += lineText;
                        lineText = takeWrappedLine(payload, CUtil.StringToInt(ptargs[6]));
                        lineCount++;
                        firstLine = false;
                    }
                }
                return true;
            }
            if (ptlabel.value.equalsIgnoreCase("DN")) {
                if (ptnargs.value != 5)
                {
                    logError(229, CDadosCarregados.formatErrorText(5, "DN", -1, ""));
                    return false;
                }
                // Printed only when argument [0] equals the copies value; otherwise the tag is
                // skipped silently.
                if (copies != CUtil.StringToInt(ptargs[0])) return true;
                payload.value = applyCharMap(payload.value);
                if ((capturing)) {
                    captureBuffer += payload.value;
                    return true;
                }
                if (ptargs[1].equalsIgnoreCase("R"))
                    payload.value = padValue(payload.value, CUtil.StringToDouble(ptargs[4]));
                else if (ptargs[1].equalsIgnoreCase("C"))
                    payload.value = centerValue(payload.value, CUtil.StringToDouble(ptargs[4]));
                else
                    payload.value = fitValue(payload.value, CUtil.StringToDouble(ptargs[4]));
                if (CUtil.StringToDouble(ptargs[3]) == -2.0) {

                    if (!advanceLine()) return false;
                }
                output += payload.value;
                return true;
            }
            // Clears the buffer and starts a capture. Text tags then append to the buffer until
            // /AP.
            if (ptlabel.value.equalsIgnoreCase("AP")) {
                if (ptnargs.value != 0) {
                    logError(243, CDadosCarregados.formatErrorText(5, "AP", -1, ""));
                    return false;
                }
                captureBuffer = "";
                capturing = true;
                return true;
            }
            if (ptlabel.value.equalsIgnoreCase("/AP")) {
                if (ptnargs.value != 4) {
                    logError(244, CDadosCarregados.formatErrorText(5, "/AP", -1, ""));
                    return false;
                }
                // Capture ends, and the whole buffer is aligned as a single string before it is
                // written.
                capturing = false;
                if (ptargs[0].equalsIgnoreCase("R"))
                    captureBuffer = padValue(captureBuffer, CUtil.StringToDouble(ptargs[3]));
                else if (ptargs[0].equalsIgnoreCase("C"))
                    captureBuffer = centerValue(captureBuffer, CUtil.StringToDouble(ptargs[3]));
                else
                    captureBuffer = fitValue(captureBuffer, CUtil.StringToDouble(ptargs[3]));
                payload.value = captureBuffer;
                if (CUtil.StringToDouble(ptargs[2]) == -2.0) {

                    if (!advanceLine()) return false;
                }
                output += payload.value;
                return true;
            }
            if (ptlabel.value.equalsIgnoreCase("BR")) {
                if ((ptnargs.value != 0) & (ptnargs.value != 1)) {
                    logError(245, CDadosCarregados.formatErrorText(5, "BR", -1, ""));
                    return false;
                }
                // A fractional count is truncated. A count of zero or less writes no break.
                if (ptnargs.value == 1)
                    count = (int) CUtil.StringToDouble(ptargs[0]);
                else
                    count = 1;
                // Inside a capture, breaks are added to the buffer without calling advanceLine, so
                // lineCounter does not count them.
                if ((capturing)) {
                    for (int i = 0; i < count; i++)
                        captureBuffer += lineEnd2;
                    return true;
                }
                for (int i = 0; i < count; i++) {

                    if (!advanceLine()) return false;
                }
                return true;
            }
            if (ptlabel.value.equalsIgnoreCase("DA")) {
                if (ptnargs.value != 4) {
                    logError(246, CDadosCarregados.formatErrorText(5, "DA", -1, ""));
                    return false;
                }
                StringHolder date = new StringHolder("");
                StringHolder time = new StringHolder("");

                // getDateTime fills both the date and the time. DA formats the date with
                // dateFormat, and HA formats the time with timeFormat.
                CUtil.getDateTime(date, time);
                date.value = CUtil.formatDate(date.value, dateFormat);
                if (capturing) {
                    captureBuffer += date.value;
                    return true;
                }
                if (ptargs[0].equalsIgnoreCase("R"))
                    date.value = padValue(date.value, CUtil.StringToDouble(ptargs[3]));
                else if (ptargs[0].equalsIgnoreCase("C"))
                    date.value = centerValue(date.value, CUtil.StringToDouble(ptargs[3]));
                else
                    date.value = fitValue(date.value, CUtil.StringToDouble(ptargs[3]));
                if (CUtil.StringToDouble(ptargs[2]) == -2.0) {

                    if (!advanceLine()) return false;
                }
                output += date.value;
                return true;
            }
            if (ptlabel.value.equalsIgnoreCase("HA")) {
                if (ptnargs.value != 4) {
                    logError(247, CDadosCarregados.formatErrorText(5, "HA", -1, ""));
                    return false;
                }
                StringHolder date = new StringHolder("");
                StringHolder time = new StringHolder("");
                CUtil.getDateTime(date, time);
                time.value = CUtil.formatTime(time.value, timeFormat);
                if (capturing) {
                    captureBuffer += time.value;
                    return true;
                }
                if (ptargs[0].equalsIgnoreCase("R"))
                    time.value = padValue(time.value, CUtil.StringToDouble(ptargs[3]));
                else if (ptargs[0].equalsIgnoreCase("C"))
                    time.value = centerValue(time.value, CUtil.StringToDouble(ptargs[3]));
                else
                    time.value = fitValue(time.value, CUtil.StringToDouble(ptargs[3]));
                if (CUtil.StringToDouble(ptargs[2]) == -2.0) {

                    if (!advanceLine()) return false;
                }
                output += time.value;
                return true;
            }
            if (ptlabel.value.equalsIgnoreCase("PN")) {
                if (ptnargs.value != 4) {
                    logError(248, CDadosCarregados.formatErrorText(5, "PN", -1, ""));
                    return false;
                }
                String pageText = CUtil.intToString(pageNumber);
                if (capturing) {
                    captureBuffer += pageText;
                    return true;
                }
                if (ptargs[0].equalsIgnoreCase("R"))
                    pageText = padValue(pageText, CUtil.StringToDouble(ptargs[3]));
                else if (ptargs[0].equalsIgnoreCase("C"))
                    pageText = centerValue(pageText, CUtil.StringToDouble(ptargs[3]));
                else
                    pageText = fitValue(pageText, CUtil.StringToDouble(ptargs[3]));
                if (CUtil.StringToDouble(ptargs[2]) == -2.0) {

                    if (!advanceLine()) return false;
                }
                output += pageText;
                return true;
            }
            if (ptlabel.value.equalsIgnoreCase("PT")) {
                if (ptnargs.value != 4) {
                    logError(881, CDadosCarregados.formatErrorText(5, "PT", -1, ""));
                    return false;
                }
                String totalText = CUtil.intToString(pageTotal);
                if (capturing) {
                    captureBuffer += totalText;
                    return true;
                }
                if (ptargs[0].equalsIgnoreCase("R"))
                    totalText = padValue(totalText, CUtil.StringToDouble(ptargs[3]));
                else if (ptargs[0].equalsIgnoreCase("C"))
                    totalText = centerValue(totalText, CUtil.StringToDouble(ptargs[3]));
                else
                    totalText = fitValue(totalText, CUtil.StringToDouble(ptargs[3]));
                if (CUtil.StringToDouble(ptargs[2]) == -2.0) {

                    if (!advanceLine()) return false;
                }
                output += totalText;
                return true;
            }
            if (ptlabel.value.equalsIgnoreCase("CO")) {
                if (ptnargs.value != 1) {
                    logError(250, CDadosCarregados.formatErrorText(5, "CO", -1, ""));
                    return false;
                }
                // layoutPage writes this many blank lines at the top of every new page, and
                // renderDocument writes them once more after the last page.
                pageGapLines = CUtil.StringToInt(ptargs[0]);
                return true;
            }

            if (ptlabel.value.equalsIgnoreCase("TP")) {
                if ((ptnargs.value != 0) & (ptnargs.value != 1)) {
                    logError(251, CDadosCarregados.formatErrorText(5, "TP", -1, ""));
                    return false;
                }
                // The offset argument is read as an int. An offset of 0 pads with bare breaks to
                // the full page, while other offsets go through advanceLine, which can start a new
                // page.
                if (ptnargs.value == 1)
                    offset = CUtil.StringToInt(ptargs[0]);
                else
                    offset = 0.0;
                if (pageHeight==0)
                {
                    return true;
                }
                if (offset==0)
                {
                    while (lineCounter < (pageHeight - offset))
                    {
                        lineCounter++;
                        output += lineEnd2;
                        if (marginLeft>0)
                            output += CUtil.replicate(" ", (int)(marginLeft) );
                    }
                } else {
                    // A target above the current line is taken on the next page; one below the
                    // page's last line ends the page.
                    int lastPage = lineCounter < (pageHeight - offset) ? pageNumber : pageNumber + 1;
                    while ((lineCounter != (pageHeight - offset)) && (pageNumber <= lastPage))
                    {
                        if (!advanceLine())
                            return false;
                    }
                }
                return true;
            }
        }
        if (ptlabel.value.equalsIgnoreCase("PH")) {
            inPageHeader = true;
            pageHeaderBuffer = new StringBuilder();
            return true;
        }
        if (ptlabel.value.equalsIgnoreCase("/PH")) {
            inPageHeader = false;
            pageHeaderText = pageHeaderBuffer.toString();
            pageHeaderBuffer = null;
            // Empty text is kept as is; otherwise the trailing characters back to the last '<' are
            // removed below.
            if (pageHeaderText.equals(""))
                return true;
            // strip the closing tag that was collected along with the text; stops on an empty
            // string as well
            while (!(pageHeaderText.endsWith("<")) && !pageHeaderText.equals(""))
                pageHeaderText = CUtil.left(pageHeaderText, pageHeaderText.length() - 1);
            pageHeaderText = CUtil.left(pageHeaderText, pageHeaderText.length() - 1);
            return true;
        }
        if (ptlabel.value.equalsIgnoreCase("PD")) {
            if (ptnargs.value != 1) {
                logError(721, CDadosCarregados.formatErrorText(5, "PD", -1, ""));
                return false;
            }
            // The 1-based number is converted the same way as in LP. The index is pushed on
            // placeholderStack for the matching /PD.
            count = blockIndex(CUtil.StringToInt(ptargs[0]) - 1);
            placeholderActive[count] = true;
            placeholderTexts[count] = "";
            CUtil.pushValue(placeholderStack, CUtil.intToString(count));
            return true;
        }
        if (ptlabel.value.equalsIgnoreCase("/PD")) {
            StringHolder psindex = new StringHolder("0");
            // Pops the index pushed by the matching PD.
            CUtil.popValue(placeholderStack, psindex);
            count = CUtil.StringToInt(psindex.value);
            placeholderActive[count] = false;
            // An empty value is left as is; otherwise it is trimmed back to the last '<' like /PH.
            if (placeholderTexts[count].equals(""))
                return true;
            while (!(placeholderTexts[count].endsWith("<")) && !placeholderTexts[count].equals(""))
                placeholderTexts[count] = CUtil.left(placeholderTexts[count], placeholderTexts[count].length() - 1);
            placeholderTexts[count] = CUtil.left(placeholderTexts[count], placeholderTexts[count].length() - 1);
            return true;
        }
        if (ptlabel.value.equalsIgnoreCase("PF")) {
            while (lineCounter < footerTop) {
                if (!advanceLine())
                    return false;
            }
            // After the footer position is reached, autoHeight makes advanceLine use the printable
            // height and skip the footer fill. baseY restarts at 0.
            autoHeight = true;
            baseY = 0;
            return true;
        }
        if (ptlabel.value.equalsIgnoreCase("/PF")) {
            return true;
        }
        if (ptlabel.value.equalsIgnoreCase("LP")) {
            if (ptnargs.value != 2) {
                logError(252, CDadosCarregados.formatErrorText(5, "LP", -1, ""));
                return false;
            }
            // The tag gives a 1-based block number, which is made zero-based before the lookup.
            count = blockIndex(CUtil.StringToInt(ptargs[0]) - 1);
            blockHeights[count] = CUtil.StringToDouble(ptargs[1]);
            // Only an LP that is not inside collection starts a new listBuffer. Nested LP tags
            // append to the same buffer.
            if (!isRecordingList())
                listBuffer = new StringBuilder();
            listRecording[count] = true;
            listTexts[count] = "";
            // The zero-based index is pushed so that the matching /LP pops the same block, even
            // when blocks are nested.
            CUtil.pushValue(labelIndexHolder, CUtil.intToString(count));
            return true;
        }
        if (ptlabel.value.equalsIgnoreCase("/LP")) {
            StringHolder indexStr = new StringHolder("0");
            CUtil.popValue(labelIndexHolder, indexStr);
            count = CUtil.StringToInt(indexStr.value);
            listRecording[count] = false;
            if (!isRecordingList()) {
                if (listBuffer == null)
                    listTexts[count] = "";
                else
                    listTexts[count] = listBuffer.toString();
                listBuffer = null;
            }
            // When isRecordingList() is true, the definition keeps the empty value set by LP, so this
            // returns without rendering. Only the outer /LP renders.
            if (listTexts[count].equals(""))
                return true;
            // Trims back to the last '<' to drop the collected closing tag. This loop also stops
            // on an empty string.
            while (!((listTexts[count].endsWith("<")) | (listTexts[count].equals(""))))
                listTexts[count] = CUtil.left(listTexts[count], listTexts[count].length() - 1);
            listTexts[count] = CUtil.left(listTexts[count], listTexts[count].length() - 1);
            if (!(isRecordingList())) {
                return renderElement(count);
            }
            return true;
        }
        return true;
    }

    /**
     * Fonts "0", "2", "6" and "7" are measured as fixed width: length times the width of a space.
     * Other fonts sum the width of each character. Example: 10 characters, space width 12 and
     * dotsPerUnit 8 give 15.
     */
    double measureText(String text) {
        if (fontName.equals("0"))
            return text.length() * charWidth(' ') / dotsPerUnit;
        if (fontName.equals("2"))
            return text.length() * charWidth(' ') / dotsPerUnit;
        if (fontName.equals("6"))
            return text.length() * charWidth(' ') / dotsPerUnit;
        if (fontName.equals("7"))
            return text.length() * charWidth(' ') / dotsPerUnit;

        double total = 0.0;
        for (int i = 0; i < text.length(); i++)
            total += charWidth(text.charAt(i));
        return total / dotsPerUnit;
    }



    // Width of a single character for the current font name and size.
    double charWidth(char ch) {
        // Font "0" width depends only on size. Sizes 1, 3 and 5 give 16, sizes 4 and 6 give 32,
        // and any other size, including 0 and 2, gives 8.
        if(this.fontName.equals("0")) {
            double width = 8.0;
            if(this.fontSize == 1.0) {
                width = 16.0;
            }

            if(this.fontSize == 2.0) {
                width = 8.0;
            }

            if(this.fontSize == 3.0) {
                width = 16.0;
            }

            if(this.fontSize == 4.0) {
                width = 32.0;
            }

            if(this.fontSize == 5.0) {
                width = 16.0;
            }

            if(this.fontSize == 6.0) {
                width = 32.0;
            }

            return width;
        }

        // Font "1" uses one proportional table for every size. Characters that are not listed are
        // 24 wide.
        if(this.fontName.equals("1")) {
            switch(ch) {
                case ' ':
                    return 15.0;
                case '!':
                case '*':
                case '/':
                case 'L':
                case 'a':
                case 'g':
                case 'n':
                case 'z':
                    return 17.0;
                case '"':
                case ')':
                case '0':
                case '9':
                case '<':
                case '?':
                case 'd':
                    return 19.0;
                case '#':
                case '$':
                case '6':
                case '8':
                case '=':
                case 'J':
                    return 21.0;
                case '%':
                case '&':
                case '2':
                case '5':
                case 'H':
                case 'O':
                case 'S':
                case 'V':
                case 'w':
                    return 23.0;
                case '\'':
                case ',':
                case '.':
                    return 10.0;
                case '\u009b':
                case '(':
                case 'e':
                case '|':
                    return 14.0;
                case '+':
                case '>':
                case 'G':
                case 'u':
                case 'y':
                    return 18.0;
                case '-':
                case '3':
                case '4':
                case 'C':
                case 'F':
                case 'Y':
                    return 20.0;
                case '1':
                case 'I':
                case '[':
                case 'b':
                case 'h':
                case 'k':
                case 's':
                case 'v':
                case 'x':
                    return 16.0;
                case '7':
                case '@':
                case 'E':
                    return 22.0;
                case ':':
                case 'j':
                    return 8.0;
                case ';':
                    return 13.0;
                case 'A':
                case 'B':
                case 'N':
                case 'P':
                case 'Q':
                case 'R':
                case '\\':
                case 'm':
                    return 26.0;
                case 'D':
                    return 25.0;
                case 'M':
                    return 28.0;
                case 'T':
                    return 28.0;
                case 'U':
                    return 25.0;
                case 'W':
                    return 28.0;
                case 'X':
                    return 25.0;
                case 'Z':
                    return 25.0;
                case ']':
                case 'f':
                case 't':
                    return 12.0;
                case '^':
                    return 27.0;
                case '`':
                    return 29.0;
                case 'c':
                    return 15.0;
                case 'i':
                    return 9.0;
                case 'l':
                    return 11.0;
                case 'o':
                    return 15.0;
                case 'p':
                    return 15.0;
                case 'q':
                    return 15.0;
                case 'r':
                    return 11.0;
                case '{':
                    return 13.0;
                case '}':
                    return 13.0;
                case '~':
                    return 13.0;
                default:
                    return 24.0;
            }
        }

        if(this.fontName.equals("2")) {
            return 20.0;
        }

        // Font "4" sizes 0 and 1 use the narrower table further down. Every other size uses this
        // wider one, where letters, digits and any unlisted character are 51 wide.
        if(this.fontName.equals("4")) {
            if(this.fontSize != 0.0 && this.fontSize != 1.0) {
                switch(ch) {
                    case '`':
                        return 31.0;
                    case '|':
                    case ' ':
                    case ',':
                    case '.':
                    case '/':
                        return 26.0;
                    case '\u009b':
                        return 40.0;
                    case '!':
                        return 31.0;
                    case '"':
                        return 44.0;
                    case '$':
                        return 40.0;
                    case '%':
                        return 82.0;
                    case '\'':
                        return 22.0;
                    case '(':
                        return 31.0;
                    case ')':
                        return 31.0;
                    case '*':
                        return 36.0;
                    case '+':
                        return 54.0;
                    case '-':
                        return 31.0;
                    case '0':
                        return 51.0;
                    case '1':
                        return 51.0;
                    case '2':
                        return 51.0;
                    case '3':
                        return 51.0;
                    case '4':
                        return 51.0;
                    case '5':
                        return 51.0;
                    case '6':
                        return 51.0;
                    case '7':
                        return 51.0;
                    case '8':
                        return 51.0;
                    case '9':
                        return 51.0;
                    case ':':
                        return 31.0;
                    case ';':
                        return 31.0;
                    case '<':
                        return 54.0;
                    case '=':
                        return 54.0;
                    case '>':
                        return 54.0;
                    case '?':
                        return 56.0;
                    default:
                        return 51.0;
                }
            }

            switch(ch) {
                case ' ':
                case '/':
                case 'I':
                case '[':
                case '\\':
                case ']':
                case '|':
                    return 12.0;
                case '!':
                    return 13.0;
                case '"':
                    return 15.0;
                case '%':
                    return 37.0;
                case '&':
                    return 28.0;
                case '\'':
                    return 8.0;
                case '(':
                case ')':
                case '-':
                case '`':
                case '{':
                case '}':
                    return 14.0;
                case '*':
                    return 17.0;
                case '+':
                    return 25.0;
                case ',':
                    return 11.0;
                case '.':
                    return 11.0;
                case ':':
                    return 11.0;
                case ';':
                    return 11.0;
                case '<':
                    return 25.0;
                case '=':
                    return 25.0;
                case '>':
                    return 25.0;
                case '?':
                case 'a':
                case 'b':
                case 'g':
                case 'o':
                case 'p':
                case 'q':
                    return 24.0;
                case '@':
                    return 43.0;
                case 'A':
                    return 28.0;
                case 'B':
                    return 29.0;
                case 'C':
                case 'D':
                case 'H':
                case 'R':
                case 'w':
                    return 30.0;
                case 'E':
                    return 28.0;
                case 'F':
                case 'T':
                    return 26.0;
                case 'G':
                    return 32.0;
                case 'J':
                case '^':
                case 'd':
                case 's':
                case 'v':
                case 'x':
                case 'y':
                    return 21.0;
                case 'K':
                    return 28.0;
                case 'M':
                    return 35.0;
                case 'N':
                    return 31.0;
                case 'O':
                    return 32.0;
                case 'P':
                    return 28.0;
                case 'Q':
                    return 32.0;
                case 'S':
                    return 27.0;
                case 'U':
                    return 29.0;
                case 'V':
                    return 27.0;
                case 'W':
                    return 39.0;
                case 'X':
                    return 27.0;
                case 'Y':
                    return 28.0;
                case 'Z':
                    return 25.0;
                case 'c':
                case 'k':
                    return 22.0;
                case 'f':
                    return 13.0;
                case 'i':
                case 'j':
                case 'l':
                    return 10.0;
                case 'm':
                    return 35.0;
                case 'r':
                    return 15.0;
                case 't':
                    return 13.0;
                case 'z':
                    return 20.0;
                case '~':
                    return 25.0;
                default:
                    return 23.0;
            }
        }

        // Font "5" splits on size the same way as font "4". In the wider table, unlisted
        // characters keep the starting width of 21.
        if(this.fontName.equals("5")) {
            if(this.fontSize != 0.0 && this.fontSize != 1.0) {
                double width = 21.0;
                switch(ch) {
                    case ' ':
                    case '/':
                    case ':':
                    case ';':
                    case '\\':
                    case 'i':
                    case 'j':
                        width = 12.0;
                        break;
                    case '!':
                    case '(':
                    case ')':
                    case '-':
                    case '[':
                    case ']':
                    case '`':
                    case 'f':
                        width = 14.0;
                        break;
                    case '"':
                    case 'J':
                        width = 17.0;
                        break;
                    case '%':
                        width = 35.0;
                        break;
                    case '&':
                        width = 33.0;
                        break;
                    case '\'':
                        width = 10.0;
                        break;
                    case '+':
                    case '<':
                    case '=':
                    case '>':
                        width = 24.0;
                        break;
                    case ',':
                        width = 11.0;
                        break;
                    case '.':
                        width = 11.0;
                        break;
                    case '?':
                    case 'e':
                        width = 19.0;
                        break;
                    case '@':
                        width = 39.0;
                        break;
                    case 'A':
                    case 'D':
                    case 'G':
                    case 'K':
                    case 'N':
                    case 'O':
                    case 'Q':
                    case 'U':
                    case 'V':
                    case 'X':
                    case 'Y':
                    case 'w':
                        width = 30.0;
                        break;
                    case 'B':
                        width = 28.0;
                        break;
                    case 'C':
                        width = 28.0;
                        break;
                    case 'E':
                    case 'L':
                    case 'Z':
                        width = 26.0;
                        break;
                    case 'F':
                    case 'P':
                    case 'S':
                        width = 23.0;
                        break;
                    case 'H':
                        width = 31.0;
                        break;
                    case 'I':
                        width = 15.0;
                        break;
                    case 'M':
                        width = 37.0;
                        break;
                    case 'R':
                        width = 28.0;
                        break;
                    case 'T':
                        width = 25.0;
                        break;
                    case 'W':
                        width = 40.0;
                        break;
                    case '^':
                    case 'a':
                    case 'g':
                    case '{':
                    case '}':
                        width = 20.0;
                        break;
                    case 'b':
                    case 'd':
                    case 'h':
                    case 'n':
                    case 'p':
                    case 'q':
                    case 'u':
                    case '~':
                        width = 22.0;
                        break;
                    case 'c':
                    case 'z':
                        width = 18.0;
                        break;
                    case 'l':
                        width = 11.0;
                        break;
                    case 'm':
                        width = 33.0;
                        break;
                    case 'r':
                        width = 15.0;
                        break;
                    case 's':
                        width = 16.0;
                        break;
                    case 't':
                        width = 13.0;
                        break;
                    case '|':
                        width = 8.0;
                        break;
                    default:
                        break;
                }

                return width;
            }

            switch(ch) {
                case '\u009b':
                    return 14.0;
                case ' ':
                    return 6.0;
                case '!':
                case '(':
                case ')':
                case ':':
                case ';':
                case '[':
                case ']':
                case '`':
                case 'f':
                case 't':
                    return 8.0;
                case '"':
                case '$':
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                case '?':
                case 'J':
                case '_':
                case 'a':
                case 'g':
                case 'v':
                case 'x':
                case 'y':
                    return 12.0;
                case '#':
                    return 13.0;
                case '%':
                case 'G':
                case 'H':
                case 'K':
                case 'O':
                case 'Q':
                    return 19.0;
                case '&':
                case 'm':
                    return 21.0;
                case '\'':
                    return 7.0;
                case '*':
                    return 13.0;
                case '+':
                case '<':
                case '=':
                case '>':
                case 'S':
                case 'd':
                case 'h':
                case 'n':
                case 'p':
                case 'q':
                case 'u':
                    return 14.0;
                case ',':
                case '.':
                case 'I':
                case '^':
                case 's':
                case '{':
                case '}':
                    return 10.0;
                case '/':
                    return 7.0;
                case '@':
                    return 23.0;
                case 'A':
                case 'C':
                case 'D':
                case 'N':
                case 'R':
                case 'U':
                case 'V':
                case 'X':
                case 'Y':
                case 'w':
                    return 18.0;
                case 'E':
                case 'Z':
                    return 17.0;
                case 'F':
                    return 15.0;
                case 'M':
                case 'W':
                    return 24.0;
                case 'P':
                    return 15.0;
                case '\\':
                    return 7.0;
                case 'b':
                    return 13.0;
                case 'c':
                    return 11.0;
                case 'e':
                    return 11.0;
                case 'i':
                    return 7.0;
                case 'j':
                    return 7.0;
                case 'k':
                    return 15.0;
                case 'l':
                    return 7.0;
                case 'o':
                    return 13.0;
                case 'r':
                    return 11.0;
                case 'z':
                    return 11.0;
                case '|':
                    return 5.0;
                case '~':
                    return 20.0;
                default:
                    return 16.0;
            }
        }

        if(this.fontName.equals("6")) {
            return 28.0;
        }

        if(this.fontName.equals("7")) {
            return 12.0;
        }

        // Any other font name returns dotsPerUnit, so its width follows the resolution rather than
        // the character.
        return this.dotsPerUnit;
    }

    // Height of a text line for the current font name and size, divided by dotsPerUnit.
    double fontHeight() {
        // Under printer type -4 callers get -1 rather than a height.
        if(CDadosCarregados.printerType == -4) {
            return -1.0;
        }

        double height;
        if(this.fontName.equals("0")) {
            height = 450.0;
            if(this.fontSize == 0.0) {
                height = 9.0;
            }

            if(this.fontSize == 1.0) {
                height = 9.0;
            }

            if(this.fontSize == 2.0) {
                height = 18.0;
            }

            if(this.fontSize == 3.0) {
                height = 18.0;
            }

            if(this.fontSize == 4.0) {
                height = 18.0;
            }

            if(this.fontSize == 5.0) {
                height = 36.0;
            }

            if(this.fontSize == 6.0) {
                height = 36.0;
            }

            // Font "0" adds 8 dots of spacing to every size. For example, size 3 gives 18 + 8 = 26
            // dots, which is 3.25 units at 8 dots per unit.
            height += 8.0;
        }
        else if(this.fontName.equals("1")) {
            height = 48.0;
        }
        else if(this.fontName.equals("2")) {
            height = 450.0;
            if(this.fontSize == 0.0) {
                height = 12.0;
            }

            if(this.fontSize == 1.0) {
                height = 24.0;
            }
        }
        else if(this.fontName.equals("4")) {
            height = 450.0;
            if(this.fontSize == 0.0) {
                height = 47.0;
            }

            if(this.fontSize == 1.0) {
                height = 94.0;
            }

            if(this.fontSize == 2.0) {
                height = 45.0;
            }

            if(this.fontSize == 3.0) {
                height = 90.0;
            }

            if(this.fontSize == 4.0) {
                height = 180.0;
            }

            if(this.fontSize == 5.0) {
                height = 270.0;
            }

            if(this.fontSize == 6.0) {
                height = 360.0;
            }

            if(this.fontSize == 7.0) {
                height = 450.0;
            }
        }
        else if(this.fontName.equals("5")) {
            height = 450.0;
            if(this.fontSize == 0.0) {
                height = 28.0;
            }

            if(this.fontSize == 1.0) {
                height = 52.0;
            }

            if(this.fontSize == 2.0) {
                height = 46.0;
            }

            if(this.fontSize == 3.0) {
                height = 92.0;
            }
        }
        else if(this.fontName.equals("6")) {
            height = 27.0;
        }
        else if(!this.fontName.equals("7")) {
            // Any font name not handled above uses dotsPerUnit as its height, so the result is
            // exactly 1.0.
            height = this.dotsPerUnit;
        }
        else {
            height = 450.0;
            if(this.fontSize == 0.0) {
                height = 24.0;
            }

            if(this.fontSize == 1.0) {
                height = 48.0;
            }
        }

        // If dotsPerUnit is 0, double division yields Infinity or NaN rather than throwing.
        return height / this.dotsPerUnit;
    }

    /**
     * Reads a label data file command by command and composes the printer stream. Any header
     * commands come first and EF ends the file. The result is then written to dest_file_name, or
     * sent when that name is empty. Returns false after logging on any open, read, write or send
     * failure.
     */
    boolean printLabel(String file_name, String dest_file_name) {
        int timeout;
        String[] args = new String[60];
        BmpFileReader reader = new BmpFileReader(500);
        reader.encoded = this.testMode;
        if(reader.encoded) {
            reader.key = "xpto";
        }

        // All layout state is reset on every call because the recursive call for further copies
        // reuses this instance.
        this.pageNumber = 1;
        this.currentY = 0;
        this.accepting = true;
        this.capturing = false;
        this.inPageHeader = false;
        this.inFooter = false;
        this.autoHeight = false;
        this.pageHeaderText = "";
        this.baseY = 0;
        this.autoPage = false;
        this.tempFileCounter = 0;
        this.lastHeight = 0;
        this.pageHeaderReadPos = -1;
        this.footerReadPos = -1;
        this.charMapCount = 0;
        this.dateFormat = "YYYY-MM-DD";
        this.timeFormat = "HH:MM";
        this.decimalSeparator = ".";
        this.thousandsSeparator = "";
        this.bufferLength = 0;
        // The resolution defaults to 8 when there is no PR. It is reset on every call, so a PR
        // from an earlier file does not carry over.
        this.dotsPerUnit = 8;
        // Printer type -4 starts with font "D" and a fixed lineHeight of 2.25, because fontHeight
        // returns -1 for this type.
        if(CDadosCarregados.printerType == -4) {
            this.fontName = "D";
            this.fontSize = 1.25;
            this.lineHeight = 2.25;
        }
        else {
            this.fontName = "0";
            this.fontSize = 3;
            this.lineHeight = this.fontHeight();
        }

        StringHolder command = new StringHolder("");
        IntRef argCount = new IntRef(0);
        // If the file cannot be opened, this returns before layoutReader is assigned, so
        // layoutReader still refers to the previous reader.
        if(!reader.open(file_name)) {
            this.logError(180, CDadosCarregados.formatErrorText(0, file_name, 1, ""));
            return false;
        }

        // layoutReader is set before the first command is read, so it refers to this file's reader for
        // the whole run.
        this.layoutReader = reader;
        if(!this.processLabelCommand(command, args, argCount)) {
            this.logError(181, CDadosCarregados.getErrorText(4));
            reader.close();
            return false;
        }

        // NI, PR and PP are each optional, but they are recognized only in this order at the start
        // of the file. Each one that matches reads the next command. A header command that appears
        // out of order is handed to the main loop instead.
        if(command.value.equalsIgnoreCase("NI")) {
            if(argCount.value != 1) {
                this.logError(182, CDadosCarregados.formatErrorText(5, "NI", -1, ""));
                reader.close();
                return false;
            }

            // NI fills copies only while it is negative. The recursive calls for later copies
            // therefore keep the count already being decremented instead of reading it from the
            // file again.
            if(this.copies < 0) {
                this.copies = CUtil.StringToInt(args[0]);
            }

            if(!this.processLabelCommand(command, args, argCount)) {
                this.logError(183, CDadosCarregados.getErrorText(4));
                reader.close();
                return false;
            }
        }

        if(command.value.equalsIgnoreCase("PR")) {
            if(argCount.value != 1) {
                this.logError(184, CDadosCarregados.formatErrorText(5, "PR", -1, ""));
                reader.close();
                return false;
            }

            this.dotsPerUnit = CUtil.StringToInt(args[0]);
            // the first line height is in units of this resolution
            if(CDadosCarregados.printerType != -4) {
                this.lineHeight = this.fontHeight();
            }
            if(!this.processLabelCommand(command, args, argCount)) {
                this.logError(185, CDadosCarregados.getErrorText(4));
                reader.close();
                return false;
            }
        }

        this.restoreMemoryValues();
        this.cursorX = 0;
        this.cursorY = 0;
        // PP takes exactly six values: width, height, then left, top, right and bottom margins.
        // These are in units that are later multiplied by dotsPerUnit. A height of 0 means the
        // label length follows the content.
        if(command.value.equalsIgnoreCase("PP")) {
            if(argCount.value != 6) {
                this.logError(186, CDadosCarregados.formatErrorText(5, "PP", -1, ""));
                reader.close();
                return false;
            }

            if(!args[1].equals("0")) {
                String pageHeightText = args[1];
            }

            this.pageWidth = CUtil.StringToDouble(args[0]);
            this.pageHeight = CUtil.StringToDouble(args[1]);
            this.marginLeft = CUtil.StringToDouble(args[2]);
            this.marginTop = CUtil.StringToDouble(args[3]);
            this.marginRight = CUtil.StringToDouble(args[4]);
            this.marginBottom = CUtil.StringToDouble(args[5]);
            this.givenPageHeight = this.pageHeight;
            // This placeholder marks where the paper header goes; it is filled in once the layout
            // is finished. Only a PP command appends it, so a file without PP gets no paper header
            // at this spot.
            this.appendText("[PAPEL]");
            // Printer type -3 starts baseY at the top margin, while other types keep 0.
            if(CDadosCarregados.printerType == -3) {
                this.baseY = this.marginTop;
            }

            if(CDadosCarregados.printerType == -4) {
                this.applyZplFont();
            }

            if(!this.processLabelCommand(command, args, argCount)) {
                this.logError(187, CDadosCarregados.getErrorText(4));
                reader.close();
                return false;
            }
        }

        // Process commands until the end-of-file command
        while(!command.value.equalsIgnoreCase("EF")) {
            if(this.accepting) {
                if(!this.processLabelCommand(command, args, argCount)) {
                    this.logError(194, CDadosCarregados.getErrorText(10));
                    reader.close();
                    return false;
                }
            }
            else if(!this.processLabelCommand(command, args, argCount)) {
                this.logError(192, CDadosCarregados.getErrorText(10));
                reader.close();
                return false;
            }
        }

        // Printer type -4 ends with "^XZ"; every other type ends with PRINT followed by
        // carriageReturn and lineFeed.
        if(CDadosCarregados.printerType == -4) {
            this.appendText("^XZ");
        }
        else {
            this.appendText(("PRINT" + this.carriageReturn) + this.lineFeed);
        }

        StringBuilder paper;
        if(CDadosCarregados.printerType == -4) {
            // With a page height of 0, the label length comes from the content: (marginTop +
            // currentY + lineHeight) * dotsPerUnit + 1, in whole dots. For example, marginTop 2,
            // currentY 40, lineHeight 3.25 and dotsPerUnit 8 give 45.25 * 8 + 1 = 363.
            if(this.pageHeight == 0) {
                paper = new StringBuilder();
                paper.append("^XA^MNN^MUD^PON^LL");
                paper.append(CUtil.DoubleToString((this.marginTop + this.currentY + this.lineHeight) * this.dotsPerUnit + 1, 12, 0));
                paper.append("^LH");
                paper.append(CUtil.DoubleToString(this.marginLeft * this.dotsPerUnit, 12, 0));
                paper.append(",");
                paper.append(CUtil.DoubleToString(this.marginTop * this.dotsPerUnit, 12, 0));
            }
            else {
                paper = new StringBuilder();
                paper.append("^XA^MNN^MUD^PON^LL");
                paper.append(CUtil.DoubleToString(this.pageHeight * this.dotsPerUnit, 12, 0));
                paper.append("^LH");
                paper.append(CUtil.DoubleToString(this.marginLeft * this.dotsPerUnit, 12, 0));
                paper.append(",");
                paper.append(CUtil.DoubleToString(this.marginTop * this.dotsPerUnit, 12, 0));
            }
        }
        else if(this.pageHeight == 0) {
            paper = new StringBuilder();
            paper.append("! ");
            paper.append(CUtil.DoubleToString(this.marginLeft * this.dotsPerUnit, 12, 3));
            paper.append(" 200 200 ");
            paper.append(CUtil.DoubleToString((this.currentY + this.lineHeight + 1) * this.dotsPerUnit, 12, 3));
            paper.append(" 1");
            paper.append(this.carriageReturn);
            paper.append(this.lineFeed);
        }
        else {
            paper = new StringBuilder();
            paper.append("! ");
            paper.append(CUtil.DoubleToString(this.marginLeft * this.dotsPerUnit, 12, 3));
            paper.append(" 200 200 ");
            paper.append(CUtil.DoubleToString(this.pageHeight * this.dotsPerUnit, 12, 3));
            paper.append(" 1");
            paper.append(this.carriageReturn);
            paper.append(this.lineFeed);
        }

        // This has to run after the trailer and all content are appended, so that a
        // content-derived length uses the final currentY.
        this.replaceText("[PAPEL]", paper.toString());
        reader.close();
        // A dry run stops after the output is composed. It writes or sends nothing and does not
        // decrement copies, so only one pass is composed.
        if(this.dryRun) {
            return true;
        }

        // A non-empty destination name selects the file; an empty one sends the stream instead.
        if(!dest_file_name.equals("")) {
            FileOutputStream stream;
            try {
                stream = new FileOutputStream(dest_file_name);
            }
            catch(Exception unused) {
                this.logError(715, "Unable to open output file!");
                reader.close();
                return false;
            }

            // The file receives the first bufferLength bytes of buffer, not the output string
            // itself. CUtil.stringToBytes is called on output just before the write.
            CUtil.stringToBytes(this.output);
            try {
                stream.write(this.buffer, 0, this.bufferLength);
            }
            catch(Exception unused) {
                this.logError(716, "Unable to write to output file!");
                try {
                    stream.close();
                }
                catch(Exception ignored) {
                }

                reader.close();
                return false;
            }

            try {
                stream.close();
            }
            catch(Exception unused) {
            }
        }
        else {
            // A sendTimeout of 0 or less falls back to 10.
            if(CDadosCarregados.sendTimeout > 0) {
                timeout = CDadosCarregados.sendTimeout;
            }
            else {
                timeout = 10;
            }

            // On failure this returns false without decrementing copies.
            if(!this.sendBuffer(512, timeout)) {
                return false;
            }
        }

        // Each finished print lowers copies by one, and printLabel calls itself while copies stays
        // above 0. Every remaining copy re-reads and re-composes the whole file, so copies 3 gives
        // three nested calls.
        --this.copies;
        if(this.copies > 0) {
            return this.printLabel(file_name, dest_file_name);
        }

        return true;
    }

    // Marks the block at the given index as active while its commands are read,
    // then marks it as finished.
    boolean readFieldBlock(int index) {
        StringHolder command = new StringHolder("");
        String[] args = new String[60];
        IntRef argCount = new IntRef(0);
        this.placeholderReadPos[index] = 0;
        boolean more = this.processLabelCommand(command, args, argCount);
        // Both branches make the same call whatever accepting holds.
        while(more) {
            if(this.accepting) {
                more = this.processLabelCommand(command, args, argCount);
            }
            else {
                more = this.processLabelCommand(command, args, argCount);
            }
        }

        this.placeholderReadPos[index] = -1;
        return true;
    }

	/**
	 * Builds label commands for two printer families. Printer type -4 gets ZPL, one ^XA...^XZ block
	 * per label. Other types get line-based commands ended by carriageReturn and lineFeed. Positions
	 * are kept in units and multiplied by dotsPerUnit only when written.
	 */

    /**
     * Prints the header lines with pageHeaderReadPos 0, then reprints every open group (state >= 0).
     * Returns false as soon as one reprint fails.
     */
    boolean printHeader() {
        StringHolder command = new StringHolder("");
        String[] args = new String[60];
        IntRef argCount = new IntRef(0);
        pageHeaderReadPos = 0;
        for (boolean more = processLabelCommand(command, args, argCount); more; more = !accepting ? processLabelCommand(command, args, argCount) : processLabelCommand(command, args, argCount)) {}
        pageHeaderReadPos = -1;
        // Reprint the headers of the groups that are currently open
        for (int group = 0; group < itemCount; group++) {
            if (itemStates[group] >= 0 && !readFieldBlock(group)) {
                return false;
            }
        }
        return true;
    }

    boolean printFooter() {
        // A footerTop of 0 means there is no footer.
        if (footerTop == 0.0) {
            return true;
        }
        StringHolder command = new StringHolder("");
        String[] args = new String[60];
        IntRef argCount = new IntRef(0);
        // While footerReadPos is 0, ensureSpace measures footer lines against the full printable
        // height, so they cannot trigger another footer.
        footerReadPos = 0;
        // Footer rows are placed without any group offset.
        baseY = 0.0;
        for (boolean more = processLabelCommand(command, args, argCount); more; more = !accepting ? processLabelCommand(command, args, argCount) : processLabelCommand(command, args, argCount)) {}
        footerReadPos = -1;
        return true;
    }

    /**
     * Prints every remaining record, advancing baseY by the group height each time. State -1
     * afterwards marks the group closed, so printHeader skips it.
     */
    boolean printGroupRows(int group) {
        StringHolder command = new StringHolder("");
        String[] args = new String[60];
        IntRef argCount = new IntRef(0);
        itemStates[group] = 0;
        boolean anyRow = !blocks[group].done;
        while (!blocks[group].done) {
            for (boolean more = processLabelCommand(command, args, argCount); more; more = !accepting ? processLabelCommand(command, args, argCount) : processLabelCommand(command, args, argCount)) {}
            baseY += blockHeights[group];
            itemStates[group] = 0;
            CUtil.moveNext(blocks[group]);
        }
        // Takes back the advance made after the last record, leaving baseY at that record's row.
        // With no record there was no advance.
        if (anyRow)
            baseY -= blockHeights[group];
        itemStates[group] = -1;
        return true;
    }

    // Starts a new label when the next line would not fit on the current one
    boolean ensureSpace(double top, double height) {
        // A page height of 0 or less turns off page breaks.
        if (pageHeight <= 0.0) {
            return true;
        }
        // The limit is the footer top while a footer exists, is not suppressed and is not itself
        // being printed. Otherwise it is the printable height. The extra 0.1 absorbs rounding, so
        // pageHeight 100 with margins of 5 gives 90.1.
        double limit = (!autoHeight && footerTop != 0.0 && footerReadPos < 0 ? footerTop : pageHeight - marginTop - marginBottom) + 0.1;
        // A top of -1 tests the current line, -2 the line after it, and any other value an
        // absolute row shifted by baseY. With top 20, baseY 65 and height 6 the need is 91,
        // which exceeds 90.1, so a new label starts.
        if (top == -1.0) {
            if (limit >= currentY + height) {
                return true;
            }
        } else if (top == -2.0) {
            if (limit >= currentY + height + lastHeight) {
                return true;
            }
        } else if (limit >= top + baseY + height) {
            return true;
        }
        // The footer and header may change the text attributes, so they are saved here and
        // restored once the header is done.
        boolean savedBold = this.bold;
        boolean savedItalic = this.italic;
        boolean savedUnderline = this.underline;
        boolean savedStrikeThrough = this.strikeThrough;
        String savedFontName = this.fontName;
        double savedFontSize = this.fontSize;
        int savedFontColor = this.fontColor;
        if (!autoHeight && footerReadPos < 0 && !printFooter()) {
            return false;
        }
        String paperSetup;
        if (CDadosCarregados.printerType == -4) {
            appendText("^XZ");
            // On ZPL the margins become the label home through ^LH, so rows start at 0. Other
            // printers get the top margin through baseY instead.
            baseY = 0.0;
            // With pageHeight 50 and dotsPerUnit 8 this sends ^LL400.
            paperSetup = "^XA^MNN^MUD^PON^LL" + CUtil.DoubleToString(pageHeight * dotsPerUnit, 12, 0) + "^LH"
                    + CUtil.DoubleToString(marginLeft * dotsPerUnit, 12, 0) + "," + CUtil.DoubleToString(marginTop * dotsPerUnit, 12, 0);
        } else {
            appendText("PRINT" + carriageReturn + lineFeed);
            baseY = marginTop;
            paperSetup = "! " + CUtil.DoubleToString(marginLeft * dotsPerUnit, 12, 3) + " 200 200 " + CUtil.DoubleToString(pageHeight * dotsPerUnit, 12, 3) + " 1"
                    + carriageReturn + lineFeed;
        }
        replaceText("[PAPEL]", paperSetup);
        appendText("[PAPEL]");
        currentY = 0.0;
        // The new page is counted before its header is printed.
        pageNumber++;
        if (!printHeader()) {
            return false;
        }
        // Restore the text attributes that were active before the page break
        if (this.bold != savedBold) {
            this.bold = savedBold;
        }
        if (this.italic != savedItalic) {
            this.italic = savedItalic;
        }
        if (this.underline != savedUnderline) {
            this.underline = savedUnderline;
            if (CDadosCarregados.printerType == -3) {
                if (savedUnderline) {
                    appendText("UNDERLINE ON" + carriageReturn + lineFeed);
                } else {
                    appendText("UNDERLINE OFF" + carriageReturn + lineFeed);
                }
            }
        }
        if (this.strikeThrough != savedStrikeThrough) {
            this.strikeThrough = savedStrikeThrough;
        }
        if (!this.fontName.equals(savedFontName) || this.fontSize != savedFontSize) {
            this.fontName = savedFontName;
            this.fontSize = savedFontSize;
            if (CDadosCarregados.printerType == -4) {
                applyZplFont();
            } else {
                lineHeight = fontHeight();
            }
        }
        if (this.fontColor != savedFontColor) {
            this.fontColor = savedFontColor;
        }
        return true;
    }

    /**
     * Builds one command per type: 1 Code 128, 2 Code 39, 3 Code 93, 4 Interleaved 2 of 5, 5
     * Codabar, 6 PDF417, 7 Data Matrix, 8 QR, 9 EAN-13. Any other type returns an empty string.
     */
    String buildBarcode(String data, int type, int x, int y, int width, int height, boolean showText, int moduleWidth, double ratio, int rotation, boolean checkDigit, int errorLevel) {
        String barcodeData = data;
        String result = "";
        if (CDadosCarregados.printerType == -4) {
            String orientation = "N";
            // Rotations other than 90, 180 and 270 print unrotated.
            if (rotation == 90) {
                orientation = "R";
            } else if (rotation == 180) {
                orientation = "I";
            } else if (rotation == 270) {
                orientation = "B";
            }
            String fieldOrigin = "^FO" + CUtil.intToString((int) (x * dotsPerUnit)) + "," + CUtil.intToString((int) (y * dotsPerUnit));
            // The ^BY ratio is clamped to 2..3 and then truncated, so 2.5 is sent as 2.
            if (ratio < 2.0) {
                ratio = 2.0;
            } else if (ratio > 3.0) {
                ratio = 3.0;
            }
            String command;
            if (type == 1) {
                String moduleText = CUtil.intToString(moduleWidth);
                String ratioText = CUtil.intToString((int) ratio);
                double heightValue = height;
                // Heights go out in dots; height 10 with dotsPerUnit 8 gives 80.
                String prefix = fieldOrigin + "^BY" + moduleText + "," + ratioText + "," + CUtil.intToString((int) (dotsPerUnit * heightValue));
                command = new StringBuilder().append(prefix).append("^BC").append(orientation).append(",")
                        .append(CUtil.intToString((int) (heightValue * dotsPerUnit))).append(",N,N,").append(checkDigit ? "Y" : "N").append(",A").toString();
            } else if (type == 2) {
                barcodeData = filterBarcodeData(type, data);
                String moduleText = CUtil.intToString(moduleWidth);
                String ratioText = CUtil.intToString((int) ratio);
                double heightValue = height;
                String prefix = fieldOrigin + "^BY" + moduleText + "," + ratioText + "," + CUtil.intToString((int) (dotsPerUnit * heightValue));
                command = new StringBuilder().append(prefix).append("^B3").append(orientation).append(",").append(checkDigit ? "Y" : "N")
                        .append(",").append(CUtil.intToString((int) (heightValue * dotsPerUnit))).append(",N,N").toString();
            } else if (type == 3) {
                barcodeData = filterBarcodeData(type, data);
                String moduleText = CUtil.intToString(moduleWidth);
                String ratioText = CUtil.intToString((int) ratio);
                double heightValue = height;
                String prefix = fieldOrigin + "^BY" + moduleText + "," + ratioText + "," + CUtil.intToString((int) (dotsPerUnit * heightValue));
                command = new StringBuilder().append(prefix).append("^BA").append(orientation).append(",")
                        .append(CUtil.intToString((int) (heightValue * dotsPerUnit))).append(",N,N,").append(checkDigit ? "Y" : "N").toString();
            } else if (type == 4) {
                String moduleText = CUtil.intToString(moduleWidth);
                String ratioText = CUtil.intToString((int) ratio);
                double heightValue = height;
                String prefix = fieldOrigin + "^BY" + moduleText + "," + ratioText + "," + CUtil.intToString((int) (dotsPerUnit * heightValue));
                command = new StringBuilder().append(prefix).append("^B2").append(orientation).append(",")
                        .append(CUtil.intToString((int) (heightValue * dotsPerUnit))).append(",N,N,").append(checkDigit ? "Y" : "N").toString();
            } else if (type == 5) {
                String moduleText = CUtil.intToString(moduleWidth);
                String ratioText = CUtil.intToString((int) ratio);
                double heightValue = height;
                String prefix = fieldOrigin + "^BY" + moduleText + "," + ratioText + "," + CUtil.intToString((int) (dotsPerUnit * heightValue));
                command = new StringBuilder().append(prefix).append("^BK").append(orientation).append(",").append(checkDigit ? "Y" : "N")
                        .append(",").append(CUtil.intToString((int) (heightValue * dotsPerUnit))).append(",N,N").toString();
            } else if (type == 6) {
                // PDF417 security level: a negative value becomes 4 and anything above 8 becomes
                // 8.
                if (errorLevel < 0) {
                    errorLevel = 4;
                } else if (errorLevel > 8) {
                    errorLevel = 8;
                }
                String prefix = fieldOrigin + "^BY" + CUtil.intToString(moduleWidth) + "," + CUtil.intToString((int) ratio) + "," + CUtil.intToString((int) (height * dotsPerUnit));
                command = prefix + "^B7" + orientation + ",," + CUtil.intToString(errorLevel) + ",,,";
            } else if (type == 7) {
                String prefix = fieldOrigin + "^BY" + CUtil.intToString(moduleWidth) + "," + CUtil.intToString((int) ratio) + "," + CUtil.intToString((int) (height * dotsPerUnit));
                command = prefix + "^BX" + orientation + "," + CUtil.intToString(moduleWidth) + ",200,,,,";
            } else if (type == 8) {
                String errorCorrection = "M";
                // Levels 0 to 3 map to L, M, Q and H, and anything else to M. The letter and "A,"
                // are put in front of the data as the QR field expects.
                if (errorLevel == 0) {
                    errorCorrection = "L";
                } else if (errorLevel == 1) {
                    errorCorrection = "M";
                } else if (errorLevel == 2) {
                    errorCorrection = "Q";
                } else if (errorLevel == 3) {
                    errorCorrection = "H";
                }
                command = fieldOrigin + "^BQ,2," + CUtil.intToString(moduleWidth);
                barcodeData = errorCorrection + "A," + data;
            } else {
                if (type != 9) {
                    return "";
                }
                barcodeData = filterBarcodeData(type, data);
                String moduleText = CUtil.intToString(moduleWidth);
                String ratioText = CUtil.intToString((int) ratio);
                double heightValue = height;
                String prefix = fieldOrigin + "^BY" + moduleText + "," + ratioText + "," + CUtil.intToString((int) (dotsPerUnit * heightValue));
                command = prefix + "^BE" + orientation + "," + CUtil.intToString((int) (heightValue * dotsPerUnit)) + ",N,N";
            }
            result = command + "^FD" + barcodeData + "^FS";
        } else {
            if (type != 1 && type != 2 && type != 3 && type != 4 && type != 5 && type != 9) {
                if (type == 6) {
                    if (errorLevel < 0) {
                        errorLevel = 4;
                    } else if (errorLevel > 8) {
                        errorLevel = 8;
                    }
                    result = "B PDF-417 " + CUtil.intToString((int) (x * dotsPerUnit)) + " " + CUtil.intToString((int) (y * dotsPerUnit)) + " " + CUtil.intToString(moduleWidth)
                            + " " + CUtil.intToString(moduleWidth) + " 3 " + CUtil.intToString(errorLevel) + " " + carriageReturn + lineFeed + data + carriageReturn + lineFeed + "ENDPDF";
                    if (rotation == 90 || rotation == 270) {
                        result = "V" + result;
                    }
                } else if (type == 8) {
                    String errorCorrection = "M";
                    if (errorLevel == 0) {
                        errorCorrection = "L";
                    } else if (errorLevel == 1) {
                        errorCorrection = "M";
                    } else if (errorLevel == 2) {
                        errorCorrection = "Q";
                    } else if (errorLevel == 3) {
                        errorCorrection = "H";
                    }
                    result = "B QR " + CUtil.intToString((int) (x * dotsPerUnit)) + " " + CUtil.intToString((int) (y * dotsPerUnit)) + " 2 " + CUtil.intToString(moduleWidth) + " "
                            + carriageReturn + lineFeed + errorCorrection + "A," + data + carriageReturn + lineFeed + "ENDQR";
                    if (rotation == 90 || rotation == 270) {
                        result = "V" + result;
                    }
                }
            } else {
                String symbology = "128";
                if (type == 1) {
                    symbology = "128";
                } else if (type == 2) {
                    symbology = checkDigit ? "F39C" : "F39";
                } else if (type == 3) {
                    symbology = "93";
                } else if (type == 4) {
                    symbology = "I2OF5";
                } else if (type == 5) {
                    symbology = checkDigit ? "CODABAR16" : "CODABAR";
                    // Codabar needs start and stop characters
                    if (!data.startsWith("A") && !data.startsWith("B") && !data.startsWith("C") && !data.startsWith("D")) {
                        barcodeData = "A" + data;
                    }
                    if (!barcodeData.endsWith("A") && !barcodeData.endsWith("B") && !barcodeData.endsWith("C") && !barcodeData.endsWith("D")) {
                        barcodeData = barcodeData + "B";
                    }
                } else if (type == 9) {
                    symbology = "EAN13";
                }
                String ratioCode = "3";
                // Exact ratios 1.5 to 3.5 map to codes 0 to 4. Other values within 2..3 become
                // tenths, so 2.2 sends "22". Anything else sends "3".
                if (ratio == 1.5) {
                    ratioCode = "0";
                } else if (ratio == 2.0) {
                    ratioCode = "1";
                } else if (ratio == 2.5) {
                    ratioCode = "2";
                } else if (ratio == 3.0) {
                    ratioCode = "3";
                } else if (ratio == 3.5) {
                    ratioCode = "4";
                } else if (ratio >= 2.0 && ratio <= 3.0) {
                    ratioCode = CUtil.intToString((int) (ratio * 10.0));
                }
                result = "B " + symbology + " " + CUtil.intToString(moduleWidth) + " " + ratioCode + " " + CUtil.intToString((int) (height * dotsPerUnit)) + " "
                        + CUtil.intToString((int) (x * dotsPerUnit)) + " " + CUtil.intToString((int) (y * dotsPerUnit)) + " " + barcodeData;
                // 90 and 270 prefix the command with V; 180 is not distinguished from 0.
                if (rotation == 90 || rotation == 270) {
                    result = "V" + result;
                }
            }
            // Types that produced no command stay empty instead of becoming a bare line end.
            if (!result.equals("")) {
                result = result + carriageReturn + lineFeed;
            }
        }
        return result;
    }

    /**
     * Returns data with every character kept, whatever the type.
     */
    String filterBarcodeData(int type, String data) {
        String filtered = "";
        int length = data.length();
        for (int index = 0; index < length; index++) {
            filtered = filtered + data.charAt(index);
        }
        return filtered;
    }

    // Selects the ZPL font, rounding the size to the font's size step
    void applyZplFont() {
        double scaledSize = fontSize * dotsPerUnit;
        boolean isFontA = fontName.equalsIgnoreCase("A");
        double step = 13.0;
        double heightFactor = 1.8;
        if (!isFontA) {
            if (fontName.equalsIgnoreCase("B")) {
                step = 17.0;
                heightFactor = 0.647;
            } else if (fontName.equalsIgnoreCase("C") || fontName.equalsIgnoreCase("D")) {
                step = 10.0;
            } else if (fontName.equalsIgnoreCase("E")) {
                step = 15.0;
                heightFactor = 1.86667;
            } else if (fontName.equalsIgnoreCase("F")) {
                heightFactor = 2.0;
            } else if (fontName.equalsIgnoreCase("G")) {
                step = 40.0;
                heightFactor = 1.5;
            } else if (fontName.equalsIgnoreCase("H")) {
                heightFactor = 1.615;
            } else {
                // Unknown font names use step 5 and height factor 1.8, the same as A.
                step = 5.0;
            }
        } else {
            step = 5.0;
        }
        // The size is floored to a multiple of the font's step, with one step as the minimum. For
        // fontSize 3, dotsPerUnit 8 and font A: 24 dots becomes 20, fontSize becomes 2.5 and
        // lineHeight 1.8 * 20 / 8 * 1.1 = 4.95.
        double size = Math.floor(scaledSize / step) * step;
        if (size == 0.0) {
            size = step;
        }
        // Line height adds 10% to the glyph height. fontSize is stored rounded so later width and
        // height calculations use the size actually sent.
        lineHeight = heightFactor * size / dotsPerUnit * 1.1;
        fontSize = size / dotsPerUnit;
        appendText("^CF" + fontName + ",," + CUtil.DoubleToString(size, 12, 0));
    }

    // Cuts the text to the number of characters of the current ZPL font that fit in the width
    String fitZplText(String text, double width) {
        boolean isFontA = fontName.equalsIgnoreCase("A");
        double charWidth = 1.0;
        if (isFontA) {
            // A fontSize of 0 uses a fixed default width in dots. Otherwise a character is the
            // size in dots plus the font's gap.
            charWidth = fontSize == 0.0 ? 6.0 / (float) dotsPerUnit : (fontSize * dotsPerUnit + 1.0) / (float) dotsPerUnit;
        } else if (fontName.equalsIgnoreCase("B")) {
            charWidth = fontSize == 0.0 ? 9.0 / (float) dotsPerUnit : (fontSize * dotsPerUnit + 2.0) / (float) dotsPerUnit;
        } else if (fontName.equalsIgnoreCase("C")) {
            charWidth = fontSize == 0.0 ? 12.0 / (float) dotsPerUnit : (fontSize * dotsPerUnit + 2.0) / (float) dotsPerUnit;
        } else if (fontName.equalsIgnoreCase("D")) {
            charWidth = fontSize == 0.0 ? 12.0 / (float) dotsPerUnit : (fontSize * dotsPerUnit + 2.0) / (float) dotsPerUnit;
        } else if (fontName.equalsIgnoreCase("E")) {
            charWidth = fontSize == 0.0 ? 20.0 / (float) dotsPerUnit : (fontSize * dotsPerUnit + 5.0) / (float) dotsPerUnit;
        } else if (fontName.equalsIgnoreCase("F")) {
            charWidth = fontSize == 0.0 ? 16.0 / (float) dotsPerUnit : (fontSize * dotsPerUnit + 3.0) / (float) dotsPerUnit;
        } else if (fontName.equalsIgnoreCase("G")) {
            charWidth = fontSize == 0.0 ? 48.0 / (float) dotsPerUnit : (fontSize * dotsPerUnit + 8.0) / (float) dotsPerUnit;
        } else if (fontName.equalsIgnoreCase("H")) {
            charWidth = fontSize == 0.0 ? 19.0 / (float) dotsPerUnit : (fontSize * dotsPerUnit + 6.0) / (float) dotsPerUnit;
        }
        // One character is held back. Font A at fontSize 2.5 and dotsPerUnit 8 gives a width of 21
        // / 8 = 2.625, so a width of 30 allows floor(11.4) - 1 = 10 characters.
        int maxChars = (int) Math.floor(width / charWidth) - 1;
        if (text.length() > maxChars) {
            return CUtil.left(text, maxChars);
        }
        return text;
    }

    boolean printText(String text, String alignment, String x, String y, String width) {
        String formatted;
        if (CDadosCarregados.printerType == -4) {
            // ZPL cuts the text by font character width and aligns it with ^FB. Other printers go
            // through the alignment helpers with the width truncated to an integer.
            formatted = fitZplText(text, CUtil.StringToDouble(width));
        } else if (alignment.equalsIgnoreCase("R")) {
            formatted = padValue(text, (double) CUtil.StringToInt(width));
        } else if (alignment.equalsIgnoreCase("C")) {
            formatted = centerValue(text, (double) CUtil.StringToInt(width));
        } else {
            formatted = fitValue(text, (double) CUtil.StringToInt(width));
        }
        // A fractional y is truncated here but kept whole for the space check.
        int row = CUtil.StringToInt(y);
        // This runs before any position is written because a page break resets currentY and
        // yOffset. A y of -1 or -2 picks the current-line and next-line checks, matching the row
        // branches below.
        ensureSpace(CUtil.StringToDouble(y), lineHeight + 1.0);
        if (CDadosCarregados.printerType == -3 || CDadosCarregados.printerType == -5) {
            if (alignment.equalsIgnoreCase("C")) {
                // CENTER and RIGHT take the right edge, x + width + leftMargin, in dots. LEFT is
                // sent after the text so the alignment does not carry over to later lines.
                appendText("CENTER "
                        + CUtil.DoubleToString((CUtil.StringToDouble(x) + CUtil.StringToDouble(width) + marginLeft) * dotsPerUnit, 12, 0)
                        + carriageReturn + lineFeed);
            } else if (alignment.equalsIgnoreCase("R")) {
                appendText("RIGHT "
                        + CUtil.DoubleToString((CUtil.StringToDouble(x) + CUtil.StringToDouble(width) + marginLeft) * dotsPerUnit, 12, 0)
                        + carriageReturn + lineFeed);
            }
        }
        // A row of -1 reuses the previous line, any other negative row moves to the next line
        if (row >= 0) {
            if (CDadosCarregados.printerType == -4) {
                appendText("^FO" + scaleValue(x) + "," + CUtil.DoubleToString((row + baseY) * dotsPerUnit, 12, 0) + "^FB" + scaleValue(width) + ",1,0," + alignment + "^FD"
                        + formatted + "^FS");
            } else {
                appendText("TEXT " + fontName + " " + CUtil.DoubleToString(fontSize, 12, 0) + " " + scaleValue(x) + " "
                        + scaleValue(CUtil.DoubleToString(row + baseY, 12, 3)) + " " + formatted + carriageReturn + lineFeed);
            }
            currentY = row + baseY;
        } else if (row == -1) {
            if (CDadosCarregados.printerType == -4) {
                appendText("^FO" + scaleValue(x) + "," + CUtil.DoubleToString(currentY * dotsPerUnit, 12, 0) + "^FB" + scaleValue(width) + ",1,0," + alignment + "^FD" + formatted
                        + "^FS");
            } else {
                appendText("TEXT " + fontName + " " + CUtil.DoubleToString(fontSize, 12, 0) + " " + scaleValue(x) + " "
                        + scaleValue(CUtil.DoubleToString(currentY, 12, 3)) + " " + formatted + carriageReturn + lineFeed);
            }
        } else {
            // Advances by the height of the previously printed line, not the current one.
            currentY += lastHeight;
            if (CDadosCarregados.printerType == -4) {
                appendText("^FO" + scaleValue(x) + "," + CUtil.DoubleToString(currentY * dotsPerUnit, 12, 0) + "^FB" + scaleValue(width) + ",1,0," + alignment + "^FD" + formatted
                        + "^FS");
            } else {
                appendText("TEXT " + fontName + " " + CUtil.DoubleToString(fontSize, 12, 0) + " " + scaleValue(x) + " "
                        + scaleValue(CUtil.DoubleToString(currentY, 12, 3)) + " " + formatted + carriageReturn + lineFeed);
            }
        }
        if ((CDadosCarregados.printerType == -3 || CDadosCarregados.printerType == -5) && (alignment.equalsIgnoreCase("C") || alignment.equalsIgnoreCase("R"))) {
            appendText("LEFT" + carriageReturn + lineFeed);
        }
        // Kept for the next row -2 and for the -2 check in ensureSpace.
        lastHeight = lineHeight;
        return true;
    }

    // Takes from the text the next line that fits in the width, breaking at line ends or spaces
    String nextWrappedLine(StringHolder text, int maxWidth) {
        if (text.value.equals("")) {
            return "";
        }
        // A CR breaks the line only when the text before it fits, and only the CR is consumed, so
        // a following LF stays at the start. If it does not fit, breaking at spaces continues
        // across it.
        int lineEnd = text.value.indexOf('\r');
        if (lineEnd >= 0
                && (CDadosCarregados.printerType == -3 ? measureText(CUtil.left(text.value, lineEnd)) : CUtil.left(text.value, lineEnd).length()) <= maxWidth) {
            String line = CUtil.left(text.value, lineEnd);
            lineEnd++;
            text.value = CUtil.mid(text.value, lineEnd);
            return line;
        }
        int spacePos = text.value.indexOf(' ');
        // With no space left, the text is cut to fit and the rest is dropped.
        if (spacePos < 0) {
            String line = fitValue(text.value, (double) maxWidth);
            text.value = "";
            return line;
        }
        String line = CUtil.left(text.value, spacePos);
        spacePos++;
        text.value = CUtil.mid(text.value, spacePos);
        double lineWidth = CDadosCarregados.printerType == -3 ? measureText(line) : line.length();
        double limit = maxWidth;
        // A first word wider than the limit is cut, and its overflow is lost.
        if (lineWidth > limit) {
            return fitValue(line, limit);
        }
        // Words are added while they fit. With width 10 and "ab cd efgh ij" this returns "ab cd
        // efgh" and leaves "ij".
        while (true) {
            int nextSpace = text.value.indexOf(' ');
            if ((nextSpace < 0 ? CDadosCarregados.printerType == -3 ? measureText(line + " " + text.value) : (line + " " + text.value).length()
                    : CDadosCarregados.printerType == -3 ? measureText(line + " " + CUtil.left(text.value, nextSpace))
                    : (line + " " + CUtil.left(text.value, nextSpace)).length()) > limit) {
                return line;
            }
            if (nextSpace < 0) {
                break;
            }
            line = line + " " + CUtil.left(text.value, nextSpace);
            nextSpace++;
            text.value = CUtil.mid(text.value, nextSpace);
        }
        line = line + " " + text.value;
        text.value = "";
        return line;
    }

	/**
	 * Turns the tags of a print template into label printer commands.
	 */

	/**
	 * Handles one template tag. readTag fills tag with the tag name, args with its
	 * fields, argCount with the field count and tagText with any inline text; a failed read returns
	 * false. Each tag checks for an exact field count and otherwise logs an error and returns
	 * false, which stops the run.
	 */
	boolean processLabelCommand(StringHolder tag,String[] args,IntRef argCount)
	{
		StringHolder tagText = new StringHolder("");
		if (readTag(tag,args,argCount,tagText))
		{
			// /IF and EL go to handleConditionCommand before the accepting check so that a rejected branch
			// can still be switched or closed; every other tag is ignored while accepting is
			// false.
			if (tag.value.equalsIgnoreCase("/IF") || tag.value.equalsIgnoreCase("EL"))
				return handleConditionCommand(tag,args,argCount);
			if (!accepting)
				return true;
			if (!inFooter && !isRecordingList())
			{
				if (tag.value.equalsIgnoreCase("IF") || tag.value.equalsIgnoreCase("IA") || tag.value.equalsIgnoreCase("IO")) 
					return handleConditionCommand(tag,args,argCount);
				else if (tag.value.equalsIgnoreCase("SQ") || tag.value.equalsIgnoreCase("DM") || tag.value.equalsIgnoreCase("HM") || tag.value.equalsIgnoreCase("DS") || tag.value.equalsIgnoreCase("TS") || tag.value.equalsIgnoreCase("NL") || tag.value.equalsIgnoreCase("MM") || tag.value.equalsIgnoreCase("SP") || tag.value.equalsIgnoreCase("CR") || tag.value.equalsIgnoreCase("PI"))
					return handleSettingCommand(tag,args,argCount,tagText);
				else if (tag.value.equalsIgnoreCase("MD"))
				{
					if (argCount.value != 1)
					{
						logError(90,CDadosCarregados.formatErrorText(5,"MD",-1,""));
						return false;
					}
					if (CDadosCarregados.printerType == -4)
						appendText("^MD-60^MD" + CUtil.intToString(CUtil.StringToInt(args[0]) + 30));
					return true;
				}
				else if (tag.value.equalsIgnoreCase("EP"))
				{
					//End Page
					if (argCount.value != 0)
					{
						logError(667,CDadosCarregados.formatErrorText(5, "EP", -1, ""));
						return false;
					}
					// The page end is prepared here only when PF has not switched to automatic
					// height and footerReadPos is negative.
					if (!autoHeight && footerReadPos < 0)
						if (!printFooter())
							return false;
					StringBuilder commandBuilder = new StringBuilder("");
					if (CDadosCarregados.printerType == -4)
					{
						appendText("^XZ");
						// This header carries both margins in its ^LH part, so absolute Y restarts
						// at 0. The other language has no such origin, so baseY takes marginTop
						// instead.
						baseY = 0;
						// With pageHeight 0 the page length comes from the used height. For
						// example, marginTop 2, currentY 30, lineHeight 4 and 8 dots per unit give
						// (2+30+4)*8+1 = 289 dots.
						if (pageHeight != 0.0)
							commandBuilder.append("^XA^MNN^MUD^PON^LL" + CUtil.DoubleToString(pageHeight * dotsPerUnit, 12, 0) + "^LH" + CUtil.DoubleToString(marginLeft * dotsPerUnit, 12, 0) + "," + CUtil.DoubleToString(marginTop * dotsPerUnit, 12, 0));
						else
							commandBuilder.append("^XA^MNN^MUD^PON^LL" + CUtil.DoubleToString((marginTop + currentY + lineHeight) * dotsPerUnit + 1.0, 12, 0) + "^LH" + CUtil.DoubleToString(marginLeft * dotsPerUnit, 12, 0) + "," + CUtil.DoubleToString(marginTop * dotsPerUnit, 12, 0));
					}
					else
					{
						appendText("PRINT" + carriageReturn + lineFeed);
						baseY = marginTop;
						if (pageHeight != 0.0)
							commandBuilder.append("! " + CUtil.DoubleToString(marginLeft * dotsPerUnit, 12, 3) + " 200 200 " + CUtil.DoubleToString(pageHeight * dotsPerUnit, 12, 3) + " 1" + carriageReturn + lineFeed);
						else
							commandBuilder.append("! " + CUtil.DoubleToString(marginLeft * dotsPerUnit, 12, 3) + " 200 200 " + CUtil.DoubleToString((currentY + lineHeight + 1.0) * dotsPerUnit, 12, 3) + " 1" + carriageReturn + lineFeed);
					}
					// The header for the page just closed is built now, once its final height is
					// known, and put in place of the [PAPEL] marker. A new marker is appended to
					// hold the header of the next page. EP, TP and BR all keep this same order.
					replaceText("[PAPEL]",commandBuilder.toString());
					appendText("[PAPEL]");
					currentY = 0;
					pageNumber++;
					if (!printHeader())
						return false;
					return true;
				}
				else if (tag.value.equalsIgnoreCase("UN"))
				{
					//Underline
					if (argCount.value != 1)
					{
						logError(131,CDadosCarregados.formatErrorText(5, "UN", -1, ""));
						return false;
					}
					underline = args[0].equals("Y") || args[0].equals("1");
					if (CDadosCarregados.printerType == -3)
						if (args[0].equals("Y") || args[0].equals("1"))
							appendText("UNDERLINE ON" + carriageReturn + lineFeed);
						else
							appendText("UNDERLINE OFF" + carriageReturn + lineFeed);
					return true;
				}
				else if (tag.value.equalsIgnoreCase("FN"))
				{
					//Font Name
					if (argCount.value != 1)
					{
						logError(132,CDadosCarregados.formatErrorText(5, "FN", -1, ""));
						return false;
					}
					fontName = args[0];
					// In the other language lineHeight is recomputed here, so later breaks and
					// wrapping use the new font's height.
					if (CDadosCarregados.printerType == -4)
						applyZplFont();
					else
						lineHeight = fontHeight();
					return true;
				}
				else if (tag.value.equalsIgnoreCase("FS"))
				{
					//Font Size
					if (argCount.value != 1)
					{
						logError(133,CDadosCarregados.formatErrorText(5, "FS", -1, ""));
						return false;
					}
					fontSize = CUtil.StringToDouble(args[0]);
					if (CDadosCarregados.printerType == -4)
						applyZplFont();
					else
						lineHeight = fontHeight();
					return true;
				}
				else if (tag.value.equalsIgnoreCase("IM"))
				{
					//Image
					if (argCount.value != 5)
					{
						logError(134,CDadosCarregados.formatErrorText(5, "IM", -1, ""));
						return false;
					}
					String imagePath = CUtil.resolvePath(tagText.value);
					// A path starting with [LOADED] names an image already held by the printer. It
					// is referenced by the rest of the path instead of being read and sent as
					// bitmap data.
					if (!CUtil.left(imagePath,8).equalsIgnoreCase("[LOADED]"))
					{
						if (!imagePath.startsWith("/"))
							imagePath = layoutDir + "/" + imagePath;
						String scaleMode = args[4];
						// In scale modes 2 and 3, an empty name or a missing file skips the image
						// and carries on. In the other modes a missing file is logged as error 810
						// and stops the run.
						if (scaleMode.equals("2") || scaleMode.equals("3"))
						{
							if (tagText.value.length() == 0)
								return true;
							if (!CUtil.fileExists(imagePath))
								return true;
						}
						Bitmap imageBitmap;
						try
						{
							if (!CUtil.fileExists(imagePath))
								throw new Exception("Image file not found!");
							InputStream inputStream = new FileInputStream(imagePath);
							imageBitmap = BitmapFactory.decodeStream(inputStream);
							inputStream.close();
							if (imageBitmap == null)
								throw new Exception("Error loading image file!");
						}
						catch (Exception e)
						{
							logError(810,"Error opening image file for printing!\r\n" + e.getMessage());
							return false;
						}
						double targetY = CUtil.StringToDouble(args[1]);
						int targetWidth = CUtil.StringToInt(args[2]);
						int targetHeight = CUtil.StringToInt(args[3]);
						// Fit scaling needs at least one target size; with both zero the image
						// keeps its own size.
						if ((scaleMode.equals("1") || scaleMode.equals("3")) && targetWidth == 0 && targetHeight == 0)
							scaleMode = "0";
						if (scaleMode.equals("1") || scaleMode.equals("3"))
						{
							DoubleHolder fitWidth = new DoubleHolder(targetWidth);
							DoubleHolder fitHeight = new DoubleHolder(targetHeight);
							scaleToFit((double)imageBitmap.getWidth() / dotsPerUnit,(double)imageBitmap.getHeight() / dotsPerUnit,fitWidth.value,fitHeight.value,fitWidth,fitHeight);
							targetWidth = (int)fitWidth.value;
							targetHeight = (int)fitHeight.value;
						}
						// A zero size means the image's own size in units, e.g. 400 pixels at 8
						// dots per unit gives 50. The bitmap is rescaled only when the target
						// differs from that.
						if (targetWidth == 0)
							targetWidth = (int)((double)imageBitmap.getWidth() / dotsPerUnit);
						if (targetHeight == 0)
							targetHeight = (int)((double)imageBitmap.getHeight() / dotsPerUnit);
						if ((double)targetWidth != (double)imageBitmap.getWidth() / dotsPerUnit || targetHeight != (double)imageBitmap.getHeight() / dotsPerUnit)
							imageBitmap = Bitmap.createScaledBitmap(imageBitmap,(int)((double)targetWidth * dotsPerUnit),(int)((double)targetHeight * dotsPerUnit),true);
						if (!ensureSpace(targetY,(double)targetHeight))
							return false;
						double imageY;
						// Y rule shared by IM, IB, CX, LN and CF. A value of zero or more is an
						// offset from baseY. -1 reuses currentY, so the item sits on the same line
						// as the previous one. Any other negative value first moves currentY down
						// by lastHeight. lastHeight then takes this item's height for the next
						// relative item.
						if (targetY >= 0.0)
							imageY = targetY + baseY;
						else if (targetY == -1.0)
							imageY = currentY;
						else
						{
							currentY += lastHeight;
							imageY = currentY;
						}
						lastHeight = (double)targetHeight;
						int imageWidth = imageBitmap.getWidth();
						int imageHeight = imageBitmap.getHeight();
						// Each row is packed into whole bytes, so a 100-pixel row takes
						// ceil(100/8) = 13 bytes, and a 50-row image declares 650 bytes in total.
						// The declared sizes must match the bytes written below.
						double rowBytes = Math.ceil((double)imageWidth / 8.0);
						if (CDadosCarregados.printerType == -4)
							appendText("^FO" + scaleValue(args[0]) + "," + scaleValue(CUtil.DoubleToString(imageY, 12, 3)) + "^GFB," + CUtil.DoubleToString((double)imageHeight * rowBytes, 12, 0) + "," + CUtil.DoubleToString((double)imageHeight * rowBytes, 12, 0) + "," + CUtil.DoubleToString(rowBytes, 12, 0) + ",");
						else
							appendText("CG " + CUtil.DoubleToString(rowBytes, 12, 0) + " " + CUtil.intToString(imageHeight) + " " + scaleValue(args[0]) + " " + scaleValue(CUtil.DoubleToString(imageY, 12, 3)) + " ");
						int[] pixels = new int[imageBitmap.getWidth() * imageBitmap.getHeight()];
						imageBitmap.getPixels(pixels,0,imageBitmap.getWidth(),0,0,imageBitmap.getWidth(),imageBitmap.getHeight());
						int[] bitMask = new int[] { 128, 64, 32, 16, 8, 4, 2, 1 };
						int pixelIndex = 0;
						for (int row = 0; row < imageHeight; row++)
						{
							int bitPosition = 0;
							int accumulator = 0;
							// The leftmost pixel of each group of eight goes into the high bit
							// 128. Dark pixels set bits and light ones leave them zero.
							for (int column = 0; column < imageWidth; column++)
							{
								if (CUtil.IsDarkPixel(pixels[pixelIndex]))
									accumulator |= bitMask[bitPosition];
								bitPosition++;
								pixelIndex++;
								if (bitPosition >= 8)
								{
									appendChar((char)accumulator);
									bitPosition = 0;
									accumulator = 0;
								}
							}
							// A row whose width is not a multiple of 8 ends with a partly filled
							// byte whose unused low bits stay zero. This keeps every row on a byte
							// boundary, matching rowBytes.
							if (bitPosition != 0)
								appendChar((char)accumulator);
						}
						// For a relative Y the image height in units is added to currentY, on top
						// of any lastHeight advance taken above.
						if (CUtil.StringToDouble(args[1]) < 0.0)
							currentY += ((double)imageHeight / dotsPerUnit);
					}
					else
					{
						double commandY = CUtil.StringToDouble(args[1]);
						CUtil.StringToInt(args[2]);
						double commandHeight = CUtil.StringToInt(args[3]);
						if (!ensureSpace(commandY,commandHeight))
							return false;
						double imageY;
						if (commandY >= 0.0)
							imageY = commandY + baseY;
						else if (commandY == -1.0)
							imageY = currentY;
						else
						{
							currentY += lastHeight;
							imageY = currentY;
						}
						lastHeight = commandHeight;
						if (CDadosCarregados.printerType == -4)
							appendText("^FO" + scaleValue(args[0]) + "," + scaleValue(CUtil.DoubleToString(imageY,12,3)) + "^XG" + CUtil.mid(imagePath, 8) + ",1,1");
						else
							appendText("PCX " + scaleValue(args[0]) + " " + scaleValue(CUtil.DoubleToString(imageY,12,3)) + " !<" + CUtil.mid(imagePath,8));
					}
					if (CDadosCarregados.printerType != -4)
						appendText(carriageReturn + lineFeed);
					return true;
				}
				else if (tag.value.equalsIgnoreCase("IB"))
				{
					//Barcode printed as an image
					if (argCount.value != 14)
					{
						logError(686,CDadosCarregados.formatErrorText(5, "IB", -1, ""));
						return false;
					}
					String barcodeData = applyCharMap(formatField(args[0],args[1],"N","-1"));
					// Empty barcode data prints nothing and succeeds.
					if (barcodeData.equals(""))
						return true;
					int barcodeType = CUtil.StringToInt(args[2]);
					int xPos = CUtil.StringToInt(args[3]);
					double yArg = CUtil.StringToDouble(args[4]);
					double widthInUnits = CUtil.StringToDouble(args[5]);
					double heightInUnits = CUtil.StringToDouble(args[6]);
					boolean includeText = args[7].equals("1") || args[7].equals("Y");
					int moduleWidth = CUtil.StringToInt(args[8]);
					double ratio = CUtil.StringToDouble(args[9]);
					int requestedRotation = CUtil.StringToInt(args[10]);
					boolean checksum = args[11].equals("1") || args[11].equals("Y");
					int errorLevel = CUtil.StringToInt(args[12]);
					boolean useCommands = args[13].equals("1") || args[13].equals("Y");
					if (!ensureSpace(yArg,heightInUnits))
						return false;
					double barcodeY;
					if (yArg >= 0.0)
						barcodeY = yArg + baseY;
					else if (yArg == -1.0)
						barcodeY = currentY;
					else
					{
						currentY += lastHeight;
						barcodeY = currentY;
					}
					lastHeight = heightInUnits;
					// When useCommands is set, a native barcode command is tried first. An empty result
					// falls back to rendering the barcode as an image.
					if (useCommands)
					{
						String labelCommand = buildBarcode(barcodeData,barcodeType,xPos,(int)barcodeY,(int)widthInUnits,(int)heightInUnits,includeText,moduleWidth,ratio,requestedRotation,checksum,errorLevel);
						if (!labelCommand.equals(""))
						{
							appendText(labelCommand);
							return true;
						}
					}
					// Each call gets its own numbered temporary bitmap under KPrinter_Temp below
					// basePath, so several barcodes in one run do not share a file.
					new File(CUtil.formatDirPath(basePath,false) + "KPrinter_Temp").mkdirs();
					String tempFilePath = CUtil.resolvePath(CUtil.formatDirPath(basePath,false) + "KPrinter_Temp\\KPrinter_TempFile_" + CUtil.intToString(tempFileCounter) + ".bmp");
					tempFileCounter++;
					int rotation = requestedRotation;
					// Only quarter turns are passed on; any other rotation value becomes 0.
					if (!(rotation == 90 || rotation == 180 || rotation == 270))
						rotation = 0;
					String errorMessage = renderBarcodeImage(tempFilePath,barcodeData,barcodeType,(int)(widthInUnits * dotsPerUnit),(int)(dotsPerUnit * heightInUnits),includeText,moduleWidth,ratio,rotation,errorLevel,checksum,1);
					if (!errorMessage.equals(""))
					{
						logError(687,CDadosCarregados.getErrorText(23) + "\r\n" + errorMessage);
						return false;
					}
					Bitmap imageBitmap;
					try
					{
						InputStream inputStream = new FileInputStream(tempFilePath);
						imageBitmap = BitmapFactory.decodeStream(inputStream);
						inputStream.close();
					}
					catch (Exception e)
					{
						logError(605,"Error opening image file for printing!\r\n" + e.getMessage());
						return false;
					}
					double targetY = CUtil.StringToDouble(args[4]);
					int scaledWidth = (int)((double)imageBitmap.getWidth() / dotsPerUnit);
					int scaledHeight = (int)((double)imageBitmap.getHeight() / dotsPerUnit);
					if (scaledWidth == 0 || scaledHeight == 0)
					{
						scaledWidth = (int)((double)imageBitmap.getWidth() / dotsPerUnit);
						scaledHeight = (int)((double)imageBitmap.getHeight() / dotsPerUnit);
					}
					else
						imageBitmap = Bitmap.createScaledBitmap(imageBitmap,(int)((double)scaledWidth * dotsPerUnit),(int)((double)scaledHeight * dotsPerUnit),true);
					// Room is checked again with the height of the rendered bitmap, which can
					// differ from the requested height checked earlier.
					heightInUnits = (double)scaledHeight;
					// A Y below -1 has already moved currentY down above, so here it is taken as
					// the current line.
					if (!ensureSpace(targetY < -1.0 ? -1.0 : targetY,heightInUnits))
						return false;
					double imageY;
					if (targetY >= 0.0)
						imageY = targetY + baseY;
					else
						imageY = currentY;
					lastHeight = heightInUnits;
					int bitmapWidth = imageBitmap.getWidth();
					int bitmapHeight = imageBitmap.getHeight();
					double rowBytes = Math.ceil((double)bitmapWidth / 8.0);
					if (CDadosCarregados.printerType == -4)
						appendText("^FO" + scaleValue(args[3]) + "," + scaleValue(CUtil.DoubleToString(imageY,12,3)) + "^GFB," + CUtil.DoubleToString((double)bitmapHeight * rowBytes,12,0) + "," + CUtil.DoubleToString((double)bitmapHeight * rowBytes,12,0) + "," + CUtil.DoubleToString(rowBytes,12,0) + ",");
					else
						appendText("CG " + CUtil.DoubleToString(rowBytes, 12, 0) + " " + CUtil.intToString(bitmapHeight) + " " + scaleValue(args[3]) + " " + scaleValue(CUtil.DoubleToString(imageY,12,3)) + " ");
					int[] pixels = new int[imageBitmap.getWidth() * imageBitmap.getHeight()];
					imageBitmap.getPixels(pixels,0,imageBitmap.getWidth(),0,0,imageBitmap.getWidth(),imageBitmap.getHeight());
					int[] bitMask = new int[] { 128, 64, 32, 16, 8, 4, 2, 1 };
					int pixelIndex = 0;
					for (int row = 0; row < bitmapHeight; row++)
					{
						int bitPosition = 0;
						int accumulator = 0;
						for (int column = 0; column < bitmapWidth; column++)
						{
							if (CUtil.IsDarkPixel(pixels[pixelIndex]))
								accumulator |= bitMask[bitPosition];
							bitPosition++;
							pixelIndex++;
							if (bitPosition >= 8)
							{
								appendChar((char)accumulator);
								bitPosition = 0;
								accumulator = 0;
							}
						}
						if (bitPosition != 0)
							appendChar((char)accumulator);
					}
					if (CUtil.StringToDouble(args[4]) < 0.0)
						currentY += ((double)bitmapHeight / dotsPerUnit);
					if (CDadosCarregados.printerType != -4)
						appendText(carriageReturn + lineFeed);
					return true;
				}
				else if (tag.value.equalsIgnoreCase("CX"))
				{
					//Box
					if (argCount.value != 5)
					{
						logError(145,CDadosCarregados.formatErrorText(5, "CX", -1, ""));
						return false;
					}
					double commandX = CUtil.StringToDouble(args[0]);
					double commandY = CUtil.StringToDouble(args[1]);
					double commandWidth = CUtil.StringToDouble(args[2]);
					double commandHeight = CUtil.StringToDouble(args[3]);
					if (commandY >= 0.0)
					{
						// With a non-negative Y the fourth field is an absolute bottom edge, so
						// the room needed is bottom minus top. With a relative Y it is a height.
						if (!ensureSpace(commandY,commandHeight - commandY))
							return false;
					}
					else
					{
						if (!ensureSpace(commandY,commandHeight))
							return false;
					}
					double boxTop;
					double boxBottom;
					if (commandY >= 0.0)
					{
						boxTop = commandY + baseY;
						boxBottom = commandHeight + baseY;
						currentY = boxTop;
					}
					else if (commandY == -1.0)
					{
						boxTop = currentY;
						boxBottom = commandHeight + boxTop;
					}
					else
					{
						currentY += lastHeight;
						boxTop = currentY;
						boxBottom = commandHeight + boxTop;
					}
					double boxHeight = lastHeight = boxBottom - boxTop;
					String lineThickness;
					if (CUtil.StringToDouble(args[4]) == 0.0)
						lineThickness = "1";
					else if (CDadosCarregados.printerType == -4)
						lineThickness = args[4];
					else
						lineThickness = CUtil.DoubleToString(dotsPerUnit * CUtil.StringToDouble(args[4]),12,0);
					// The third field is a right edge: a box from x 10 to 60 is sent as 50 units
					// wide. A zero thickness is sent as 1 dot.
					if (CDadosCarregados.printerType == -4)
						appendText("^FO" + scaleValue(args[0]) + "," + scaleValue(CUtil.DoubleToString(boxTop,12,0)) + "^GB" + scaleValue(CUtil.DoubleToString(commandWidth - commandX,12,2)) + "," + scaleValue(CUtil.DoubleToString(boxHeight,12,2)) + "," + lineThickness + "^FS");
					else
						appendText("BOX " + scaleValue(args[0]) + " " + scaleValue(CUtil.DoubleToString(boxTop,12,3)) + " " + scaleValue(args[2]) + " " + scaleValue(CUtil.DoubleToString(boxBottom,12,3)) + " " + lineThickness + carriageReturn + lineFeed);
					return true;
				}
				else if (tag.value.equalsIgnoreCase("LN"))
				{
					//Line
					if (argCount.value != 5)
					{
						logError(146,CDadosCarregados.formatErrorText(5, "LN", -1, ""));
						return false;
					}
					double startX = CUtil.StringToDouble(args[0]);
					double startY = CUtil.StringToDouble(args[1]);
					double endX = CUtil.StringToDouble(args[2]);
					double endY = CUtil.StringToDouble(args[3]);
					double resolvedStartY;
					double resolvedEndY;
					// Room is checked from the upper of the two ends over the vertical span, so a
					// line drawn upward needs the same space as one drawn downward.
					if (startY >= 0.0)
					{
						if (startY < endY)
						{
							if (!ensureSpace(startY,endY - startY))
								return false;
						}
						else
						{
							if (!ensureSpace(endY,startY - endY))
								return false;
						}
						resolvedStartY = startY + baseY;
						resolvedEndY = endY + baseY;
						currentY = Math.min(resolvedStartY,resolvedEndY);
					}
					else if (startY == -1.0)
					{
						if (!ensureSpace(startY,endY))
							return false;
						resolvedStartY = currentY;
						resolvedEndY = endY + resolvedStartY;
					}
					else
					{
						if (!ensureSpace(startY,endY))
							return false;
						currentY += lastHeight;
						resolvedStartY = currentY;
						resolvedEndY = endY + resolvedStartY;
					}
					lastHeight = Math.abs(resolvedEndY - resolvedStartY);
					int direction = endX < startX ? -1 : endX == startX ? 0 : 1;
					// A thickness written with a leading minus marks a dashed line; the thickness
					// itself uses the absolute value.
					boolean dashed = CUtil.left(args[4],1).equals("-");
					double lineThickness = CUtil.StringToDouble(args[4]) != 0.0  ? Math.abs(CUtil.StringToDouble(args[4])) * dotsPerUnit : 1.0;
					double startXDots = CUtil.StringToDouble(args[0]) * dotsPerUnit;
					double startYDots = dotsPerUnit * resolvedStartY;
					double endXDots = CUtil.StringToDouble(args[2]) * dotsPerUnit;
					double endYDots = dotsPerUnit * resolvedEndY;
					if (dashed)
					{
						if (startXDots == endXDots)
						{
							// For a dashed vertical line the X is shifted so the thick edge ends
							// at the next whole unit. For example, x 10, thickness 1.5 and 8 dots
							// per unit give 12 dots, and (10 + 2) * 8 - 12 = 84 dots instead of
							// 80. Horizontal dashed lines get the same shift on Y.
							startXDots = CUtil.StringToDouble(args[0]) + Math.ceil(lineThickness / dotsPerUnit);
							startXDots = startXDots * dotsPerUnit - lineThickness;
							endXDots = startXDots;
						}
						else if (startYDots == endYDots)
						{
							startYDots = resolvedStartY + Math.ceil(lineThickness / dotsPerUnit);
							startYDots = startYDots * dotsPerUnit - lineThickness;
							endYDots = startYDots;
						}
					}
					if (CDadosCarregados.printerType == -4)
					{
						// When the end lies above the start, the line is drawn from the end's Y
						// with the R orientation so the height sent stays positive.
						if (resolvedEndY < resolvedStartY)
							appendText("^FO" + CUtil.DoubleToString(startXDots,12,3) + "," + CUtil.DoubleToString(endYDots,12,0) + "^GD" + CUtil.DoubleToString(endXDots - startXDots,12,2) + "," + CUtil.DoubleToString(startYDots - endYDots,12,0) + "," + CUtil.DoubleToString(lineThickness,12,0) + ",B,R^FS");
						else
							appendText("^FO" + CUtil.DoubleToString(startXDots,12,3) + "," + CUtil.DoubleToString(startYDots,12,0) + "^GD" + CUtil.DoubleToString(endXDots - startXDots,12,2) + "," + CUtil.DoubleToString(endYDots - startYDots,12,0) + "," + CUtil.DoubleToString(lineThickness,12,0) + ",B,L^FS");
					}
					else
						appendText("L " + CUtil.DoubleToString(startXDots,12,3) + " " + CUtil.DoubleToString(startYDots,12,3) + " " + CUtil.DoubleToString(endXDots,12,3) + " " + CUtil.DoubleToString(endYDots,12,3) + " " + CUtil.DoubleToString(lineThickness,12,0) + carriageReturn + lineFeed);
					return true;
				}
				else if (tag.value.equalsIgnoreCase("CF"))
				{
					//Circle
					if (argCount.value != 4)
					{
						logError(210,CDadosCarregados.formatErrorText(5, "CF", -1, ""));
						return false;
					}
					double commandY = CUtil.StringToDouble(args[1]);
					if (!ensureSpace(commandY,CUtil.StringToDouble(args[2])))
						return false;
					if (commandY >= 0.0)
					{
						commandY += baseY;
						currentY = commandY;
					}
					else if (commandY == -1.0)
						commandY = currentY;
					else if (commandY < -1.0)
					{
						currentY += lastHeight;
						commandY = currentY;
					}
					lastHeight = CUtil.StringToDouble(args[2]);
					String lineThickness;
					if (CUtil.StringToDouble(args[3]) == 0.0)
						lineThickness = "1";
					else
						lineThickness = CUtil.DoubleToString(CUtil.StringToDouble(args[3]) * dotsPerUnit,12,0);
					double radius = CUtil.StringToDouble(args[2]);
					double cornerX = CUtil.StringToDouble(args[0]) - radius;
					double cornerY = commandY - radius;
					// The origin is the top-left corner of the circle's bounding square, the
					// center minus the radius. The size sent is the diameter, e.g. radius 5 at 8
					// dots per unit gives 80. Only this language emits a circle; for the others
					// only the position fields change.
					if (CDadosCarregados.printerType == -4)
						appendText("^FO" + scaleValue(CUtil.DoubleToString(cornerX,12,0)) + "," + scaleValue(CUtil.DoubleToString(cornerY,12,0)) + "^GC" + CUtil.DoubleToString(radius * dotsPerUnit * 2.0,12,0) + "," + lineThickness + ",B^FS");
					return true;
				}
				else if (tag.value.equalsIgnoreCase("CT"))
				{
					//Text
					if (argCount.value != 4)
					{
						logError(151,CDadosCarregados.formatErrorText(5, "CT", -1, ""));
						return false;
					}
					tagText.value = applyCharMap(tagText.value);
					// Inside an AP block, text is added to captureBuffer instead of being printed;
					// /AP prints the collected text as one field.
					if (capturing)
						captureBuffer += tagText.value;
					else
						return printText(tagText.value,args[0],args[1],args[2],args[3]);
					return true;
				}
				else if (tag.value.equalsIgnoreCase("CA"))
				{
					//MultiField Text
					if (argCount.value != 8)
					{
						logError(152,CDadosCarregados.formatErrorText(5, "CA", -1, ""));
						return false;
					}
					String fieldText = formatField(args[0],args[1],args[2],args[7]);
					if (capturing)
						captureBuffer += fieldText;
					else
						return printText(fieldText,args[3],args[4],args[5],args[6]);
					return true;
				}
				else if (tag.value.equalsIgnoreCase("CM"))
				{
					//Multiline MultiField Text
					if (argCount.value != 9)
					{
						logError(153,CDadosCarregados.formatErrorText(5, "CM", -1, ""));
						return false;
					}
					StringHolder multilineText = new StringHolder(formatField(args[0],args[1],args[2],args[7]));
					double maxHeight = CUtil.StringToDouble(args[8]);
					multilineText.value = applyCharMap(multilineText.value);
					if (capturing)
					{
						captureBuffer += multilineText.value;
						return true;
					}
					// A negative height prints every wrapped line.
					if (!(maxHeight >= 0.0))
					{
						multilineText.value = normalizeNewlines(multilineText.value);
						String lineValue = nextWrappedLine(multilineText,(int)CUtil.StringToDouble(args[6]));
						boolean firstLine = true;
						while (!lineValue.equals("") || !multilineText.value.equals(""))
						{
							if (firstLine)
								firstLine = false;
							else
							{
								// After the first line, a -1 Y becomes -2 so later lines move down
								// by lastHeight instead of reusing the same line. baseY moves down
								// as well.
								if (args[5].equals("-1"))
									args[5] = "-2";
								baseY += lastHeight;
							}
							if (!printText(lineValue,args[3],args[4],args[5],args[6]))
								return false;
							lineValue = nextWrappedLine(multilineText,(int)CUtil.StringToDouble(args[6]));
						}
						return true;
					}
					// Print wrapped lines only while they fit above the given height
					double maxY = currentY + maxHeight;
					multilineText.value = normalizeNewlines(multilineText.value);
					String lineValue = nextWrappedLine(multilineText,(int)CUtil.StringToDouble(args[6]));
					String lineY = args[5];
					// With no text or no room, printText still runs once with empty text so the
					// field's positioning is applied.
					if (lineValue.equals("") || currentY + lineHeight >= maxY)
						return printText("",args[3],args[4],args[5],args[6]);
					while (!lineValue.equals("") && currentY + lineHeight < maxY)
					{
						if (!lineValue.equals(""))
							if (!printText(lineValue,args[3],args[4],lineY,args[6]))
								return false;
						lineValue = nextWrappedLine(multilineText,(int)CUtil.StringToDouble(args[6]));
						// Only the first line uses the template's vertical value; later lines
						// always advance with -2.
						lineY = "-2";
					}
					return true;
				}
				else if (tag.value.equalsIgnoreCase("BC"))
				{
					//Barcode
					if (argCount.value != 9)
					{
						logError(154,CDadosCarregados.formatErrorText(5, "BC", -1, ""));
						return false;
					}
					String barcodeData = formatField(args[0],args[1],"N","-1");
					double yPosition = CUtil.StringToDouble(args[4]);
					// A non-negative Y is absolute from baseY and -1 stays on the current line.
					// Any other negative value moves down by the barcode height in the eighth
					// field plus one.
					if (yPosition >= 0.0)
						currentY = yPosition + baseY;
					else if (yPosition != -1.0)
						currentY += (CUtil.StringToDouble(args[7]) + 1.0);
					// The BT and BT OFF pair around the barcode is sent only when the ninth field
					// is exactly "Y".
					if (args[8].equals("Y"))
						appendText("BT " + fontName + " " + CUtil.DoubleToString(fontSize,12,0) + " 1" + carriageReturn + lineFeed);
					appendText("B " + args[2] + " " + args[5] + " " + args[6] + " " + args[7] + " " + scaleValue(args[3]) + " " + scaleValue(CUtil.DoubleToString(currentY,12,2)) + " " + barcodeData + carriageReturn + lineFeed);
					if (args[8].equals("Y"))
						appendText("BT OFF" + carriageReturn + lineFeed);
					return true;
				}
				else if (tag.value.equalsIgnoreCase("DN"))
				{
					//Text printed only when the number matches
					if (argCount.value != 5)
					{
						logError(155,CDadosCarregados.formatErrorText(5, "DN", -1, ""));
						return false;
					}
					int copiesToMatch = CUtil.StringToInt(args[0]);
					// The text prints only when copies equals the number in the first field;
					// otherwise the tag is skipped with success.
					if (copies != copiesToMatch)
						return true;
					tagText.value = applyCharMap(tagText.value);
					if (capturing)
						captureBuffer += tagText.value;
					else
						return printText(tagText.value,args[1],args[2],args[3],args[4]);
					return true;
				}
				else if (tag.value.equalsIgnoreCase("AP"))
				{
					//Start Data Capture
					if (argCount.value != 0)
					{
						logError(169,CDadosCarregados.formatErrorText(5, "AP", -1, ""));
						return false;
					}
					// Capture starts empty each time, so a second AP discards text collected since
					// the previous one.
					captureBuffer = "";
					capturing = true;
					return true;
				}
				else if (tag.value.equalsIgnoreCase("/AP"))
				{
					//Stop Data Capture
					if (argCount.value != 4)
					{
						logError(170,CDadosCarregados.formatErrorText(5, "/AP", -1, ""));
						return false;
					}
					capturing = false;
					return printText(captureBuffer,args[0],args[1],args[2],args[3]);
				}
				else if (tag.value.equalsIgnoreCase("BR"))
				{
					//Line Break
					if (argCount.value != 0 && argCount.value != 1)
					{
						logError(171,CDadosCarregados.formatErrorText(5, "BR", -1, ""));
						return false;
					}
					if (capturing)
					{
						// Inside a capture, a break adds CRLF to the captured text and moves
						// nothing.
						captureBuffer += "\r\n";
						return true;
					}
					double advanceHeight;
					// Without a field, the break advances by the height of the last printed item.
					if (argCount.value == 0)
						advanceHeight = lastHeight;
					else
						advanceHeight = CUtil.StringToDouble(args[0]);
					// A break starts a new page only with a fixed pageHeight, when the advance
					// plus one unit would pass the bottom margin. For example, pageHeight 100,
					// marginBottom 5, currentY 90 and an advance of 5 break, since 95 < 96. With
					// pageHeight 0 the page just grows.
					if (pageHeight - marginBottom < currentY + advanceHeight + 1.0 && pageHeight != 0.0)
					{
						StringBuilder commandBuilder;
						if (CDadosCarregados.printerType == -4)
						{
							appendText("^XZ");
							baseY = 0;
							commandBuilder = new StringBuilder("^XA^MNN^MUD^PON^LL" + CUtil.DoubleToString(pageHeight * dotsPerUnit, 12, 0) + "^LH" + CUtil.DoubleToString(marginLeft * dotsPerUnit, 12, 0) + "," + CUtil.DoubleToString(marginTop * dotsPerUnit, 12, 0));
						}
						else
						{
							appendText("PRINT" + carriageReturn + lineFeed);
							baseY = marginTop;
							commandBuilder = new StringBuilder("! " + CUtil.DoubleToString(marginLeft * dotsPerUnit, 12, 3) + " 200 200 " + CUtil.DoubleToString(pageHeight * dotsPerUnit, 12, 3) + " 1" + carriageReturn + lineFeed);
						}
						replaceText("[PAPEL]",commandBuilder.toString());
						appendText("[PAPEL]");
						currentY = 0;
						pageNumber++;
						if (!printHeader())
							return false;
					}
					// After a page break currentY restarts at 0 and the advance is still applied,
					// so the next line lands one advance below the top.
					currentY += advanceHeight;
					// The next BR without a field advances by one text line.
					lastHeight = lineHeight;
					return true;
				}
				else if (tag.value.equalsIgnoreCase("DA"))
				{
					//Date
					if (argCount.value != 4)
					{
						logError(172,CDadosCarregados.formatErrorText(5, "DA", -1, ""));
						return false;
					}
					StringHolder dateValue = new StringHolder("");
					CUtil.getDateTime(dateValue,new StringHolder(""));
					dateValue.value = CUtil.formatDate(dateValue.value,dateFormat);
					if (capturing)
						captureBuffer += dateValue.value;
					else
						return printText(dateValue.value,args[0],args[1],args[2],args[3]);
					return true;
				}
				else if (tag.value.equalsIgnoreCase("HA"))
				{
					//Time
					if (argCount.value != 4)
					{
						logError(173,CDadosCarregados.formatErrorText(5, "HA", -1, ""));
						return false;
					}
					StringHolder dateValue = new StringHolder("");
					StringHolder timeValue = new StringHolder("");
					CUtil.getDateTime(dateValue,timeValue);
					timeValue.value = CUtil.formatTime(timeValue.value,timeFormat);
					if (capturing)
						captureBuffer += timeValue.value;
					else
						return printText(timeValue.value,args[0],args[1],args[2],args[3]);
					return true;
				}
				else if (tag.value.equalsIgnoreCase("PN"))
				{
					//Page Number
					if (argCount.value != 4)
					{
						logError(174,CDadosCarregados.formatErrorText(5, "PN", -1, ""));
						return false;
					}
					String pageText = CUtil.intToString(pageNumber);
					if (capturing)
						captureBuffer += pageText;
					else
						return printText(pageText,args[0],args[1],args[2],args[3]);
					return true;
				}
				else if (tag.value.equalsIgnoreCase("PT"))
				{
					//Page Total
					if (argCount.value != 4)
					{
						logError(879,CDadosCarregados.formatErrorText(5, "PT", -1, ""));
						return false;
					}
					String pageTotalText = CUtil.intToString(pageTotal);
					if (capturing)
						captureBuffer += pageTotalText;
					else
						return printText(pageTotalText,args[0],args[1],args[2],args[3]);
					return true;
				}
				else if (tag.value.equalsIgnoreCase("TP"))
				{
					//Page break
					if (argCount.value != 0)
					{
						logError(176,CDadosCarregados.formatErrorText(5, "TP", -1, ""));
						return false;
					}
					// Same page change as EP, but without printFooter.
					StringBuilder commandBuilder;
					if (CDadosCarregados.printerType == -4)
					{
						appendText("^XZ");
						baseY = 0;
						if (pageHeight != 0.0)
							commandBuilder = new StringBuilder("^XA^MNN^MUD^PON^LL" + CUtil.DoubleToString(pageHeight * dotsPerUnit, 12, 0) + "^LH" + CUtil.DoubleToString(marginLeft * dotsPerUnit, 12, 0) + "," + CUtil.DoubleToString(marginTop * dotsPerUnit, 12, 0));
						else
							commandBuilder = new StringBuilder("^XA^MNN^MUD^PON^LL" + CUtil.DoubleToString((marginTop + currentY + lineHeight) * dotsPerUnit + 1.0, 12, 0) + "^LH" + CUtil.DoubleToString(marginLeft * dotsPerUnit, 12, 0) + "," + CUtil.DoubleToString(marginTop * dotsPerUnit, 12, 0));
					}
					else
					{
						appendText("PRINT" + carriageReturn + lineFeed);
						baseY = marginTop;
						if (pageHeight != 0.0)
							commandBuilder = new StringBuilder("! " + CUtil.DoubleToString(marginLeft * dotsPerUnit, 12, 3) + " 200 200 " + CUtil.DoubleToString(pageHeight * dotsPerUnit, 12, 3) + " 1" + carriageReturn + lineFeed);
						else
							commandBuilder = new StringBuilder("! " + CUtil.DoubleToString(marginLeft * dotsPerUnit, 12, 3) + " 200 200 " + CUtil.DoubleToString((currentY + lineHeight + 1.0) * dotsPerUnit, 12, 3) + " 1" + carriageReturn + lineFeed);
					}
					replaceText("[PAPEL]",commandBuilder.toString());
					appendText("[PAPEL]");
					currentY = 0;
					pageNumber++;
					if (!printHeader())
						return false;
				}
			}
			// These block tags are also reached inside a block or while output is suspended, as
			// long as accepting is true.
			if (tag.value.equalsIgnoreCase("PH"))
			{
				//Start capturing into the placeholder buffer
				inPageHeader = true;
				pageHeaderBuffer = new StringBuilder();
				return true;
			}
			else if (tag.value.equalsIgnoreCase("/PH"))
			{
				//Stop capturing; drop the trailing tag
				inPageHeader = false;
				pageHeaderText = pageHeaderBuffer.toString();
				pageHeaderBuffer = null;
				if (pageHeaderText.equals(""))
					return true;
				// The collected text ends with the closing tag itself. Everything from the last
				// "<" on is cut off, so "abc<tag" becomes "abc"; text with no "<" becomes empty.
				while (!pageHeaderText.endsWith("<") && !pageHeaderText.equals(""))
					pageHeaderText = CUtil.left(pageHeaderText,pageHeaderText.length() - 1);
				pageHeaderText = CUtil.left(pageHeaderText,pageHeaderText.length() - 1);
				return true;
			}
			else if (tag.value.equalsIgnoreCase("PF"))
			{
				// PF turns on automatic height, which skips printFooter at EP, and makes
				// absolute Y start at 0.
				autoHeight = true;
				baseY = 0;
				return true;
			}
			else if (tag.value.equalsIgnoreCase("/PF"))
			{
				return true;
			}
			else if (tag.value.equalsIgnoreCase("PD"))
			{
				//Placeholder
				if (argCount.value != 1)
				{
					logError(720,CDadosCarregados.formatErrorText(5, "PD", -1, ""));
					return false;
				}
				int placeholderIndex = CUtil.StringToInt(args[0]) - 1;
				placeholderIndex = blockIndex(placeholderIndex);
				// The 1-based template index is normalized before use. It is pushed as text so /PD
				// closes the most recently opened PD.
				placeholderActive[placeholderIndex] = true;
				this.placeholderTexts[placeholderIndex] = "";
				CUtil.pushValue(this.placeholderStack,CUtil.intToString(placeholderIndex));
				return true;
			}
			else if (tag.value.equalsIgnoreCase("/PD"))
			{
				//End Placeholder
				StringHolder placeholderHolder = new StringHolder("0");
				CUtil.popValue(this.placeholderStack,placeholderHolder);
				int placeholderIndex = CUtil.StringToInt(placeholderHolder.value);
				placeholderActive[placeholderIndex] = false;
				if (this.placeholderTexts[placeholderIndex].equals(""))
					return true;
				while (!this.placeholderTexts[placeholderIndex].endsWith("<") && !this.placeholderTexts[placeholderIndex].equals(""))
					this.placeholderTexts[placeholderIndex] = CUtil.left(this.placeholderTexts[placeholderIndex],this.placeholderTexts[placeholderIndex].length() - 1);
				this.placeholderTexts[placeholderIndex] = CUtil.left(this.placeholderTexts[placeholderIndex],this.placeholderTexts[placeholderIndex].length() - 1);
				return true;
			}
			else if (tag.value.equalsIgnoreCase("LP"))
			{
				//Label
				if (argCount.value != 2)
				{
					logError(177,CDadosCarregados.formatErrorText(5, "LP", -1, ""));
					return false;
				}
				int labelNumber = CUtil.StringToInt(args[0]) - 1;
				labelNumber = blockIndex(labelNumber);
				blockHeights[labelNumber] = CUtil.StringToDouble(args[1]);
				// A new listBuffer is started only while output is not suspended. If output is
				// still suspended at /LP, the label keeps the empty definition set below and
				// nothing is printed.
				if (!isRecordingList())
					listBuffer = new StringBuilder();
				listRecording[labelNumber] = true;
				listTexts[labelNumber] = "";
				CUtil.pushValue(labelIndexHolder,CUtil.intToString(labelNumber));
				return true;
			}
			else if (tag.value.equalsIgnoreCase("/LP"))
			{
				//End label
				StringHolder labelNumberHolder = new StringHolder("0");
				CUtil.popValue(labelIndexHolder,labelNumberHolder);
				int labelNumber = CUtil.StringToInt(labelNumberHolder.value);
				listRecording[labelNumber] = false;
				if (!isRecordingList())
				{
					if (listBuffer == null)
						listTexts[labelNumber] = "";
					else
						listTexts[labelNumber] = listBuffer.toString();
					listBuffer = null;
				}
				if (listTexts[labelNumber].equals(""))
					return true;
				// Same trim as for placeholders; the empty check stops the loop on text with no
				// "<".
				while (!listTexts[labelNumber].endsWith("<") && !listTexts[labelNumber].equals(""))
					listTexts[labelNumber] = CUtil.left(listTexts[labelNumber],listTexts[labelNumber].length() - 1);
				listTexts[labelNumber] = CUtil.left(listTexts[labelNumber],listTexts[labelNumber].length() - 1);
				// The label is printed as soon as its definition is complete.
				if (!isRecordingList())
					return printGroupRows(labelNumber);
				else
					return true;
			}
			return true;
		}
		return false;
	}// processLabelCommand


	//====================================================================
	// Flow, measuring and page-flushing routines that lay out items and send them to the page.
	//====================================================================

    boolean flowBlock(int ixItem, PageSurface ps, boolean measureOnly, boolean forceMonochrome) {
        StringHolder cmdText = new StringHolder("");

        String[] args = new String[60];
        IntRef argCount = new IntRef(0);
        // placeholderReadPos stays 0 while the block runs, so other code can tell it is in progress.
        placeholderReadPos[ixItem] = 0; // no blocks processed yet
        boolean res = applyCommand(cmdText, args, argCount, ps, measureOnly, forceMonochrome, false);
        // Process all blocks
        while (res) {
            if (!accepting) {
                res = applyCommand(cmdText, args, argCount, ps, measureOnly, forceMonochrome, false);
            } else {
                res = applyCommand(cmdText, args, argCount, ps, measureOnly, forceMonochrome, false);
            }
        }

        placeholderReadPos[ixItem] = -1; // done

        return true;
    }

    // Runs the flow, then every item that is still pending
    boolean flowAll(PageSurface ps, boolean measureOnly, boolean forceMonochrome) {
        StringHolder cmdText = new StringHolder("");

        String[] args = new String[60];
        IntRef argCount = new IntRef(0);
        pageHeaderReadPos = 0;
        boolean res = applyCommand(cmdText, args, argCount, ps, measureOnly, forceMonochrome, false);
        // Process all blocks
        while (res) {
            if (!accepting) {
                res = applyCommand(cmdText, args, argCount, ps, measureOnly, forceMonochrome, false);
            } else {
                res = applyCommand(cmdText, args, argCount, ps, measureOnly, forceMonochrome, false);
            }
        }

        // Items still at 0 or above were not finished by the flow and are run one by one.
        pageHeaderReadPos = -1;
        for (int i = 0; i < itemCount; i++) if (itemStates[i] >= 0) {
            // wasn't flushed yet
            if (!flowBlock(i, ps, measureOnly, forceMonochrome)) {
                return false;
            }
        }

        return true;
    }

    /**
     * With no flow offset there is nothing to measure.
     */
    boolean flowMeasure(PageSurface ps, boolean measureOnly, boolean forceMonochrome) {
        if (footerTop == 0.0) return true;
        StringHolder cmdText = new StringHolder("");

        String[] args = new String[60];
        IntRef argCount = new IntRef(0);
        // footerReadPos stays 0 for the whole run so that ensureSpace measures against the full page
        // height. It goes back to -1 afterwards.
        footerReadPos = 0;
        baseY = 0;
        boolean res = applyCommand(cmdText, args, argCount, ps, measureOnly, forceMonochrome, false);
        // Process all blocks
        while (res) {
            if (!accepting) {
                res = applyCommand(cmdText, args, argCount, ps, measureOnly, forceMonochrome, false);
            } else {
                res = applyCommand(cmdText, args, argCount, ps, measureOnly, forceMonochrome, false);
            }
        }
        footerReadPos = -1;

        return true;
    }

    // Flows a single block repeatedly until its element is done
    boolean flowBlockUntilDone(int ixBlock, PageSurface ps, boolean measureOnly, boolean forceMonochrome) {
        StringHolder cmdText = new StringHolder("");

        String[] args = new String[60];
        IntRef argCount = new IntRef(0);

        itemStates[ixBlock] = 0;
        boolean anyRow = !blocks[ixBlock].done;

        // Process current item
        while (!blocks[ixBlock].done) {
            // Add space as required
            if (blockHeights[ixBlock] > 0) {
                // -2 makes ensureSpace also count lastHeight, so the whole block stays on one
                // page.
                ensureSpace(-2.0, blockHeights[ixBlock], ps, measureOnly, forceMonochrome);
            }
            boolean res = applyCommand(cmdText, args, argCount, ps, measureOnly, forceMonochrome, false);
            // Process block commands
            while (res) {
                if (!accepting) {
                    res = applyCommand(cmdText, args, argCount, ps, measureOnly, forceMonochrome, false);
                } else {
                    res = applyCommand(cmdText, args, argCount, ps, measureOnly, forceMonochrome, false);
                }
            }
            // baseY advances one block height per pass. After the loop one height is taken back.
            // Example: height 10 and three passes give +30 then -10, a net +20. If the element is
            // already done, the loop never runs and baseY stays.
            baseY += blockHeights[ixBlock]; // move to next position
            itemStates[ixBlock] = 0; // collect again
            CUtil.moveNext(blocks[ixBlock]);
        }

        if (anyRow)
            baseY -= blockHeights[ixBlock]; // put back where we were
        itemStates[ixBlock] = -1; // processed
        return true;
    }

    boolean flushPage(PageSurface ps, boolean measureOnly, boolean forceMonochrome, boolean createNewPage) {
        // Nothing is written and pageCount is not incremented when the pass only measures or on a
        // dry run.
        if (measureOnly || dryRun) {
            return true; // nothing to output
        }

        // PDF output?
        if (pdfDocument != null) {
            // Flush PDF page and start next
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                pdfDocument.finishPage(page);
                if (createNewPage) {
                    page = pdfDocument.startPage(pageInfo);
                    ps.canvas = page.getCanvas();
                    ps.canvas.translate((float) (marginLeft * scale), (float) (marginTop * scale));
                }
            }
            return true; // done
        }

        // Get image format for the current output device
        int imageFormat;
        if ((CDadosCarregados.printerType == -11) || (CDadosCarregados.printerType == -6)) {
            imageFormat = CDadosCarregados.primaryImageFormat;
        } else if (CDadosCarregados.printerType == -12) {
            imageFormat = CDadosCarregados.secondaryImageFormat;
        } else if (CDadosCarregados.printerType == -13) {
            imageFormat = CDadosCarregados.tertiaryImageFormat;
        } else if (CDadosCarregados.printerType == -14) {
            imageFormat = CDadosCarregados.quaternaryImageFormat;
        } else if (CDadosCarregados.printerType == -7) {
            imageFormat = CDadosCarregados.quinaryImageFormat;
        } else if ((CDadosCarregados.printerType == -3) || (CDadosCarregados.printerType == -15)) {
            imageFormat = CDadosCarregados.quaternaryImageFormat;
        } else if ((CDadosCarregados.printerType == -4) || (CDadosCarregados.printerType == -16)) {
            imageFormat = CDadosCarregados.primaryImageFormat;
        } else if ((CDadosCarregados.printerType == -5) || (CDadosCarregados.printerType == -17)) {
            imageFormat = CDadosCarregados.quaternaryImageFormat;
        } else if (CDadosCarregados.printerType == -1) {
            imageFormat = CDadosCarregados.primaryImageFormat;
        } else if (CDadosCarregados.printerType == -20) {
            imageFormat = CDadosCarregados.quaternaryImageFormat;
        } else if (CDadosCarregados.printerType == -22) {
            imageFormat = CDadosCarregados.primaryImageFormat;
        } else if (CDadosCarregados.printerType == -23) {
            imageFormat = CDadosCarregados.quaternaryImageFormat;
        } else if (CDadosCarregados.printerType == -24) {
            imageFormat = CDadosCarregados.primaryImageFormat;
        } else if (CDadosCarregados.printerType == -25) {
            imageFormat = CDadosCarregados.primaryImageFormat;
        } else if (CDadosCarregados.printerType == -26) {
            imageFormat = CDadosCarregados.primaryImageFormat;
        } else if (CDadosCarregados.printerType == -27) {
            imageFormat = CDadosCarregados.primaryImageFormat;
        } else if (CDadosCarregados.printerType == -29) {
            imageFormat = CDadosCarregados.primaryImageFormat;
        } else if (CDadosCarregados.printerType == -31) {
            imageFormat = CDadosCarregados.primaryImageFormat;
        } else {
            imageFormat = CDadosCarregados.primaryImageFormat;
        }

        // Pages are saved monochrome unless colorUsed is set and forceMonochrome is not.
        boolean monochrome = (forceMonochrome || (!colorUsed));

        // Append 3 digits
        int extPos = baseName.lastIndexOf('.');
        String fName;
        if (extPos < 0) {
            fName = CUtil.resolvePath(baseName + "_" + CUtil.padNumber(pageCount, 3));
        } else {
            fName = CUtil.resolvePath(CUtil.left(baseName, extPos) + "_" + CUtil.padNumber(pageCount, 3) + CUtil.mid(baseName, extPos));
        }

        String err = "";
        Bitmap pageImage = null;

        // This clamp writes back to the pageWidth field, so it also holds for later pages.
        if ((CDadosCarregados.printerType == -6) && ((pageWidth > (72 * scale)))) {
            pageWidth = (72 * scale);
        }

        // calculate current page height without top/bottom margins
        int curPageHeight = (int) (((pageHeight > 0 ? pageHeight : defaultHeight) - marginTop - marginBottom) * scale);
        try {
            // have any margins?
            if ((marginLeft > 0) || (marginTop > 0) || (marginRight > 0) || (marginBottom > 0)) {
                // Add margins by copying the page into a larger white bitmap
                pageImage = Bitmap.createBitmap((int) (pageWidth * scale), (int) (curPageHeight + (marginTop * scale) + (marginBottom * scale)), Bitmap.Config.ARGB_8888);
                pageImage.eraseColor(Color.WHITE);
                int[] pixels;
                pixels = new int[ps.bitmap.getWidth() * ps.bitmap.getHeight()];
                ps.bitmap.getPixels(pixels, 0, ps.bitmap.getWidth(), 0, 0, ps.bitmap.getWidth(), ps.bitmap.getHeight());
                pageImage.setPixels(pixels, 0, ps.bitmap.getWidth(), (int) (marginLeft * scale), (int) (marginTop * scale), ps.bitmap.getWidth(), ps.bitmap.getHeight());
            } else {
                pageImage = ps.bitmap;
            }

            // Only wider-than-high pages are rotated, a quarter turn. A failure here ends the call
            // with false before anything is saved.
            if ((CDadosCarregados.printerType == -23) && (pageWidth > 0) && (pageHeight > 0) && (pageWidth > pageHeight)) {
                // Convert Portrait to Landscape
                try {
                    // Create matrix object & rotate
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    // Rotate
                    pageImage = Bitmap.createBitmap(pageImage, 0, 0, pageImage.getWidth(), pageImage.getHeight(), matrix, true);
                } catch (Exception ex) {
                    err = ex.getMessage();
                } catch (OutOfMemoryError ex) {
                    err = ex.getMessage();
                }

                if (!err.equals("")) {
                    logError(862, "Error rotating image to landscape!\r\n" + err);
                    return false;
                }
            }
            boolean inverted;
            if ((CDadosCarregados.printerType == -27) || (CDadosCarregados.printerType == -29) || (CDadosCarregados.printerType == -31)) {
                inverted = true;
            } else {
                inverted = false;
            }
            CUtil.saveBitmap(pageImage, imageFormat, monochrome, fName, inverted);
        } catch (Exception ex) {
            logError(696, "Error creating image from memory!\r\n" + ex.getMessage());
            return false;
        } catch (OutOfMemoryError ex) {
            logError(846, "Error creating image from memory!\r\nOut of memory!\r\n" + ex.getMessage());
            return false;
        }

        // Continue with more pages?
        if (createNewPage) {
            // The surface is reused for the next page, so it is wiped to opaque white.
            ps.canvas.drawColor(Color.WHITE); // clear
        }

        pageCount++;

        return true;
    }

    boolean ensureSpace(double ypos, double spaceRequired, PageSurface ps, boolean measureOnly, boolean forceMonochrome) {
        if (pageHeight <= 0)
            return true; // disabled when variable height is used

        // Within a flow with a nonzero offset, and outside measuring, that offset caps the usable
        // height. While measuring (footerReadPos 0) or with autoHeight, the page height inside the
        // margins is used instead.
        double maxH = ((!autoHeight) && (footerTop != 0) && (footerReadPos < 0)) ? footerTop : (pageHeight - marginTop - marginBottom); // use the flow offset if set, otherwise the height within the margins
        // The 0.1 tolerance lets content that fills the page exactly still fit despite floating
        // point drift.
        maxH += 0.1; // to avoid minor rounding issues

        // -1 checks space from currentY, and -2 also counts lastHeight. Any other value is an
        // absolute position offset by baseY. Example: maxH 277.1, currentY 270, need 5, lastHeight
        // 4: -1 fits (275), -2 does not (279).
        if (ypos == -1) {
            if (maxH >= (currentY + spaceRequired)) {
                return true;
            }
        } else if (ypos == -2) {
            if (maxH >= (currentY + spaceRequired + lastHeight)) {
                return true;
            }
        } else if (maxH >= (ypos + baseY + spaceRequired)) {
            return true;
        }

        // Store current settings so they can be restored after the new page
        boolean curBold = bold, curItalic = italic, curUnderline = underline, curStrikeThrough = strikeThrough;
        String curFontName = fontName;
        double curFontSize = fontSize;
        int curFontColor = fontColor;

        // Generate flow info now
        if ((!autoHeight) && (footerReadPos < 0)) {
            if (!flowMeasure(ps, measureOnly, forceMonochrome)) {
                return false;
            }
        }

        // Call endPage on printer or flush page
        StringHolder errorText = new StringHolder("");
        boolean isPrinter = (formData != null);
        if (dryRun) isPrinter = false; // not really drawing anything if dry-run
        // On a dry run nothing is fed or flushed, but positions are still reset and pageNumber
        // still advances, so page counting matches a real run.
        if (!dryRun) {
            if (isPrinter) {
                if (formData.endPage(errorText) != 0) {
                    logError(728, errorText.value);
                    return false;
                }
            } else if (!flushPage(ps, measureOnly, forceMonochrome, true)) {
                return false;
            }
        }
        baseY = 0;
        currentY = 0;
        pageNumber++;

        // Now process again on the new page
        if (!flowAll(ps, measureOnly, forceMonochrome)) {
            return false;
        }

        // Restore formatting/font/size if it was changed
        if ((bold != curBold) || (italic != curItalic) || (underline != curUnderline) || (strikeThrough != curStrikeThrough) || (!fontName.equals(curFontName)) || (fontSize != curFontSize)) {
            bold = curBold;
            italic = curItalic;
            underline = curUnderline;
            strikeThrough = curStrikeThrough;
            fontName = curFontName;
            fontSize = curFontSize;
            if (isPrinter) {
                // Change font
                if (formData.setFont(fontSize, bold, italic, underline, fontName, errorText) !=0) {
                    logError(788, errorText.value);
                    return false;
                }
            } else {
                ps.paint.setFakeBoldText(bold);
                ps.paint.setUnderlineText(underline);
                ps.paint.setStrikeThruText(strikeThrough);
                // The typeface is requested with style NORMAL. Bold, underline and strike-through go through
                // the paint flags instead.
                Typeface tf = CUtil.getTypeface(fontName, Typeface.NORMAL);
                ps.paint.setTypeface(tf);
                ps.paint.setTextSize((float) fontSize);
            }
        }

        if (fontColor != curFontColor) {
            fontColor = curFontColor;
            if (isPrinter) {
                // Change font color
                if (formData.setTextColor(CUtil.padNumber(Color.red(fontColor),3) + CUtil.padNumber(Color.green(fontColor),3) + CUtil.padNumber(Color.blue(fontColor),3), errorText) !=0) {
                    logError(789, errorText.value);
                    return false;
                }
            } else {
                ps.paint.setColor(fontColor);
            }
        }

        return true;
    }

    /**
     * Returns the width in layout units, pixels divided by scale. A failed printer measurement
     * returns 0, so the text counts as fitting.
     */
    double measureWidth(boolean isPrinter, PageSurface ps, String text) {
        if (isPrinter) {
            IntRef sizeW = new IntRef(0);
            StringHolder errorText = new StringHolder("");
            if (formData.measureTextWidth(text, 0x0420, sizeW, errorText) != 0) {
                return 0;
            } else {
                return sizeW.value / scale;
            }
        } else {
            Paint paint = ps.paint;
            return paint.measureText(text) / scale;
        }
    }

    /**
     * Cuts the next line off the front of text and leaves the rest in text. Empty input gives "".
     */
    String takeLine(boolean isPrinter, PageSurface ps, StringHolder text, double maxWidth) {
        if (text.value.equals("")) {
            return "";
        }

        int p = text.value.indexOf('\r');
        // A CR ends the line only if the text before it fits. Otherwise the text is wrapped at
        // spaces and the CR stays in the remaining text.
        if (p >= 0) {
            if (measureWidth(isPrinter, ps, CUtil.left(text.value, p)) <= maxWidth) {
                String result = CUtil.left(text.value, p);
                text.value = CUtil.mid(text.value, p + 1);
                return result;
            }
        }

        String result;
        p = text.value.indexOf(' ');
        if (p < 0) {
            result = text.value;
            text.value = "";
            return result;
        }

        result = CUtil.left(text.value, p);
        text.value = CUtil.mid(text.value, p + 1);
        // A first word wider than maxWidth is still returned alone, since words are never split.
        if (measureWidth(isPrinter, ps, result) > maxWidth) {
            return result;
        }
        // Words are added while the line still fits. Example: if "aa bb" fits but "aa bb cc" does
        // not, "aa bb" is returned and text keeps "cc".
        while (true) {
            p = text.value.indexOf(' ');
            double widthToCompare;
            if (p < 0) {
                widthToCompare = measureWidth(isPrinter, ps, result + " " + text.value);
            } else {
                widthToCompare = measureWidth(isPrinter, ps, result + " " + CUtil.left(text.value, p));
            }
            if (widthToCompare > maxWidth) {
                return result;
            }
            if (p < 0) break;
            result += (" " + CUtil.left(text.value, p));
            text.value = CUtil.mid(text.value, p + 1);
        }
        result += (" " + text.value);
        text.value = "";
        return result;
    }

    /**
     * The result is in pixels, not divided by scale as measureWidth is. The sample mixes capitals
     * and a descender so the height covers both.
     */
    double measureTextHeight(PageSurface ps, String text) {
        // Height of a fixed sample string in the current font
        Rect bounds = new Rect();
        ps.paint.getTextBounds("XI1|", 0, ("XI1|").length(), bounds);

        return bounds.height();
    }

	/**
	 * Executes two-letter layout commands for one form. Output goes either through a PrinterLink or
	 * onto a PageSurface's canvas and paint. Positions in commands are form units; scale turns them
	 * into device pixels, and cursorX and cursorY are added as a pixel origin afterwards.
	 */

    /**
     * Runs one parsed command. Returns false after logging an error; otherwise true, including for
     * commands this method does not recognise. dryRun and this.dryRun skip all drawing while still
     * doing measurement and position bookkeeping.
     */
    boolean applyCommand(StringHolder cmdText, String[] args,
            IntRef argCount, PageSurface surface, boolean dryRun, boolean forceMonochrome, boolean headerOnly)
    {
        StringHolder tagOut = new StringHolder("");
        StringHolder errorText = new StringHolder("");

        // The tag must parse first. The tag's text part arrives in tagOut, and several commands
        // use it instead of an argument.
        if (!this.readTag(cmdText, args, argCount, tagOut))
        {
            return false;
        }

        // /IF and EL are handled before the accepting check. Otherwise a branch that is being
        // skipped could never be closed or switched.
        if (cmdText.value.equalsIgnoreCase("/IF")
                || cmdText.value.equalsIgnoreCase("EL"))
        {
            return this.handleConditionCommand(cmdText, args, argCount);
        }
        // While a condition is false, every other command, nested IF included, is consumed without
        // effect.
        if (!this.accepting)
        {
            return true;
        }
        // When headerOnly is set, only NI, PR and PP are let through. Anything else is error 572.
        if (headerOnly
                && !cmdText.value.equalsIgnoreCase("NI")
                && !cmdText.value.equalsIgnoreCase("PR")
                && !cmdText.value.equalsIgnoreCase("PP"))
        {
            this.logError(572, "Only \"NI\" or \"PR\" can be executed before the \"PP\"!");
            return false;
        }
        // Output goes to the printer link when one is attached, except while simulating
        boolean usePrinterLink = this.formData != null;
        if (this.dryRun)
        {
            usePrinterLink = false;
        }

        // Drawing and state commands run only outside a block and when no buffering is active.
        // Otherwise they fall through to the structural commands below and end up returning true
        // without effect.
        if (!this.inFooter && !this.isRecordingList())
        {
            if (cmdText.value.equalsIgnoreCase("IF")
                    || cmdText.value.equalsIgnoreCase("IA")
                    || cmdText.value.equalsIgnoreCase("IO"))
            {
                return this.handleConditionCommand(cmdText, args, argCount);
            }
            // These commands are handed to handleSettingCommand together with the tag text.
            if (cmdText.value.equalsIgnoreCase("SQ")
                    || cmdText.value.equalsIgnoreCase("DM")
                    || cmdText.value.equalsIgnoreCase("HM")
                    || cmdText.value.equalsIgnoreCase("DS")
                    || cmdText.value.equalsIgnoreCase("TS")
                    || cmdText.value.equalsIgnoreCase("NL")
                    || cmdText.value.equalsIgnoreCase("MM")
                    || cmdText.value.equalsIgnoreCase("SP")
                    || cmdText.value.equalsIgnoreCase("CR")
                    || cmdText.value.equalsIgnoreCase("PI"))
            {
                return this.handleSettingCommand(cmdText, args, argCount, tagOut);
            }
            // EP takes no arguments. It finishes the current page and restarts layout at the top
            // of the next.
            if (cmdText.value.equalsIgnoreCase("EP"))
            {
                if (argCount.value != 0)
                {
                    this.logError(670, CDadosCarregados.formatErrorText(5, "EP", -1, ""));
                    return false;
                }
                // The measuring pass runs only when the page height is not automatic and
                // footerReadPos is below zero.
                if (!this.autoHeight
                        && this.footerReadPos < 0
                        && !this.flowMeasure(surface, dryRun, forceMonochrome))
                {
                    return false;
                }
                if (usePrinterLink)
                {
                    if (0 != this.formData.endPage(errorText))
                    {
                        this.logError(729, errorText.value);
                        return false;
                    }
                }
                else if (!this.flushPage(surface, dryRun, forceMonochrome, true))
                {
                    return false;
                }
                // Positions are reset and the page number is incremented before flowAll. Content
                // flowed onto the new page then starts at the top and reads the new number.
                this.baseY = 0;
                this.currentY = 0;
                ++this.pageNumber;
                return this.flowAll(surface, dryRun, forceMonochrome);
            }
            if (cmdText.value.equalsIgnoreCase("BD"))
            {
                if (argCount.value != 1)
                {
                    this.logError(573, CDadosCarregados.formatErrorText(5, "BD", -1, ""));
                    return false;
                }
                // Style flags are on when the argument parses to a non-zero integer. The printer
                // link receives the whole font each time because setFont takes every attribute at
                // once.
                this.bold = CUtil.StringToInt(args[0]) != 0;
                if (usePrinterLink)
                {
                    if (0 != this.formData.setFont(this.fontSize, this.bold,
                            this.italic, this.underline, this.fontName, errorText))
                    {
                        this.logError(730, errorText.value);
                        return false;
                    }
                }
                else
                {
                    surface.paint.setFakeBoldText(this.bold);
                }
                return true;
            }
            if (cmdText.value.equalsIgnoreCase("IT"))
            {
                if (argCount.value != 1)
                {
                    this.logError(574, CDadosCarregados.formatErrorText(5, "IT", -1, ""));
                    return false;
                }
                this.italic = CUtil.StringToInt(args[0]) != 0;
                if (usePrinterLink)
                {
                    if (0 != this.formData.setFont(this.fontSize, this.bold,
                            this.italic, this.underline, this.fontName, errorText))
                    {
                        this.logError(731, errorText.value);
                        return false;
                    }
                }
                return true;
            }
            if (cmdText.value.equalsIgnoreCase("UN"))
            {
                if (argCount.value != 1)
                {
                    this.logError(575, CDadosCarregados.formatErrorText(5, "UN", -1, ""));
                    return false;
                }
                this.underline = CUtil.StringToInt(args[0]) != 0;
                if (usePrinterLink)
                {
                    if (0 != this.formData.setFont(this.fontSize, this.bold,
                            this.italic, this.underline, this.fontName, errorText))
                    {
                        this.logError(732, errorText.value);
                        return false;
                    }
                }
                else
                {
                    surface.paint.setUnderlineText(this.underline);
                }
                return true;
            }
            if (cmdText.value.equalsIgnoreCase("ST"))
            {
                if (argCount.value != 1)
                {
                    this.logError(576, CDadosCarregados.formatErrorText(5, "ST", -1, ""));
                    return false;
                }
                // On the canvas, the ST value becomes strike-through on the paint.
                this.strikeThrough = CUtil.StringToInt(args[0]) != 0;
                if (usePrinterLink)
                {
                    if (0 != this.formData.setFont(this.fontSize, this.bold,
                            this.italic, this.underline, this.fontName, errorText))
                    {
                        this.logError(733, errorText.value);
                        return false;
                    }
                }
                else
                {
                    surface.paint.setStrikeThruText(this.strikeThrough);
                }
                return true;
            }
            if (cmdText.value.equalsIgnoreCase("FN"))
            {
                if (argCount.value != 1)
                {
                    this.logError(577, CDadosCarregados.formatErrorText(5, "FN", -1, ""));
                    return false;
                }
                this.fontName = args[0];
                if (usePrinterLink)
                {
                    if (0 != this.formData.setFont(this.fontSize, this.bold,
                            this.italic, this.underline, this.fontName, errorText))
                    {
                        this.logError(734, errorText.value);
                        return false;
                    }
                }
                else
                {
                    Typeface font = CUtil.getTypeface(this.fontName, Typeface.NORMAL);
                    surface.paint.setTypeface(font);
                }
                return true;
            }
            if (cmdText.value.equalsIgnoreCase("FS"))
            {
                if (argCount.value != 1)
                {
                    this.logError(578, CDadosCarregados.formatErrorText(5, "FS", -1, ""));
                    return false;
                }
                // The point size is truncated to an integer, and so is the DPI derived from scale.
                // The absolute value is kept, so the result is always a non-negative pixel height.
                this.fontSize = Math.abs(CUtil.PointsToHeight(
                        (int) CUtil.StringToDouble(args[0]),
                        (int) CUtil.ScaleToDpi(this.scale)));
                if (usePrinterLink)
                {
                    if (0 != this.formData.setFont(this.fontSize, this.bold,
                            this.italic, this.underline, this.fontName, errorText))
                    {
                        this.logError(735, errorText.value);
                        return false;
                    }
                }
                else
                {
                    surface.paint.setTextSize((float) this.fontSize);
                }
                return true;
            }
            if (cmdText.value.equalsIgnoreCase("FC"))
            {
                if (argCount.value != 1)
                {
                    this.logError(579, CDadosCarregados.formatErrorText(5, "FC", -1, ""));
                    return false;
                }
                // The colour is nine digits in three-digit groups: red, green, blue. "255128000"
                // gives rgb(255, 128, 0). The printer link receives the raw string.
                this.fontColor = Color.rgb(
                        CUtil.StringToInt(CUtil.left(args[0], 3)),
                        CUtil.StringToInt(CUtil.mid(args[0], 3, 3)),
                        CUtil.StringToInt(CUtil.mid(args[0], 6, 3)));
                if (usePrinterLink)
                {
                    if (0 != this.formData.setTextColor(args[0], errorText))
                    {
                        this.logError(736, errorText.value);
                        return false;
                    }
                }
                else
                {
                    surface.paint.setColor(this.fontColor);
                }
                this.pageDirty = true;
                return true;
            }
            if (cmdText.value.equalsIgnoreCase("IM"))
            {
                if (argCount.value != 5)
                {
                    this.logError(580, CDadosCarregados.formatErrorText(5, "IM", -1, ""));
                    return false;
                }
                double yPos = CUtil.StringToDouble(args[1]);
                double reqWidth = CUtil.StringToDouble(args[2]);
                double reqHeight = CUtil.StringToDouble(args[3]);
                String stretchMode = args[4];
                // The file name comes from the tag text, not from the arguments. A name not
                // starting with "/" is taken relative to layoutDir.
                String fileName = CUtil.resolvePath(tagOut.value);
                if (!fileName.startsWith("/"))
                {
                    fileName = this.layoutDir + "/" + fileName;
                }
                // In modes 2 and 3, a missing file name or missing file skips the image silently
                // and returns success. In modes 0 and 1 the decode goes ahead, and an exception or
                // a file that does not decode is reported as error 581.
                if (stretchMode.equals("2") || stretchMode.equals("3"))
                {
                    if (tagOut.value.length() == 0)
                    {
                        return true;
                    }
                    if (!CUtil.fileExists(fileName))
                    {
                        return true;
                    }
                }
                Bitmap bitmap = null;
                int srcHeight;
                int srcWidth;
                try
                {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first decode reads only the image size, without allocating pixels. That
                    // size is all the measuring passes and the printer link need.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(fileName, options);
                    srcHeight = options.outHeight;
                    srcWidth = options.outWidth;
                    // Pixels are decoded only when this pass draws on the canvas. On every other
                    // path bitmap stays null and is never used.
                    if (!usePrinterLink && !dryRun && !this.dryRun)
                    {
                        options.inMutable = true;
                        options.inJustDecodeBounds = false;
                        bitmap = BitmapFactory.decodeFile(fileName, options);
                        if (bitmap == null)
                        {
                            throw new IOException(fileName);
                        }
                    }
                }
                catch (Exception ex)
                {
                    this.logError(581, "Unable to load image file!\r\n"
                            + ex.getMessage());
                    return false;
                }
                // Modes 1 and 3 fit the image into the requested box. With no width or height
                // given there is nothing to fit into, so they fall back to mode 0, which uses the
                // image's own size.
                if ((stretchMode.equals("1") || stretchMode.equals("3"))
                        && (reqWidth == 0 && reqHeight == 0))
                {
                    stretchMode = "0";
                }
                // Requested sizes are converted from form units to pixels before fitting. srcWidth
                // and srcHeight are already in pixels.
                reqWidth *= this.scale;
                reqHeight *= this.scale;
                if (stretchMode.equals("1") || stretchMode.equals("3"))
                {
                    DoubleHolder fitW = new DoubleHolder(reqWidth);
                    DoubleHolder fitH = new DoubleHolder(reqHeight);
                    this.scaleToFit(srcWidth, srcHeight, reqWidth, reqHeight, fitW, fitH);
                    reqWidth = fitW.value;
                    reqHeight = fitH.value;
                }
                // A zero dimension after fitting means the image's own pixel size. For example,
                // reqWidth 0 with a 300-pixel-wide file gives outWidth 300.
                double outWidth = reqWidth == 0 ? srcWidth : reqWidth;
                double outHeight = reqHeight == 0 ? srcHeight : reqHeight;
                // The pixel height is converted back to form units because ensureSpace, currentY
                // and lastHeight all work in form units.
                double measureHeight = outHeight / this.scale;
                // ensureSpace receives the raw y, negative codes included, plus the height in form
                // units. It runs before y is resolved, so the resolution below reads baseY,
                // currentY and lastHeight as they are after that call.
                if (!this.ensureSpace(yPos, measureHeight, surface, dryRun, forceMonochrome))
                {
                    return false;
                }
                // Vertical position codes, as used throughout: a value of zero or more is relative
                // to baseY and becomes the new currentY. -1 reuses currentY (same row as the
                // previous item). -2 or below moves currentY down by lastHeight (the row below it).
                // Example: baseY 100, currentY 40, lastHeight 12. y = 5 gives 105 and currentY
                // 105; -1 gives 40; -2 gives 52 and currentY 52.
                if (yPos >= 0)
                {
                    yPos += this.baseY;
                    this.currentY = yPos;
                }
                else if (yPos == -1.0)
                {
                    yPos = this.currentY;
                }
                else if (yPos < -1.0)
                {
                    yPos = this.currentY += this.lastHeight;
                }
                if (usePrinterLink)
                {
                    if (!dryRun && !this.dryRun)
                    {
                        // The x argument is parsed as an integer, so a fractional x is truncated
                        // while y keeps its fraction. Positions become pixels as cursor + value *
                        // scale, then are cast to int.
                        if (0 != this.formData.drawImage(fileName,
                                (int) (this.cursorX + CUtil.StringToInt(args[0]) * this.scale),
                                (int) (this.cursorY + yPos * this.scale), (int) outWidth,
                                (int) outHeight, errorText))
                        {
                            this.logError(737, errorText.value);
                            return false;
                        }
                    }
                }
                else if (!dryRun && !this.dryRun)
                {
                    surface.canvas.drawBitmap(bitmap,
                            new Rect(0, 0, srcWidth, srcHeight), new Rect(
                            (int) (this.cursorX + CUtil.StringToInt(args[0])
                                    * this.scale),
                            (int) (this.cursorY + yPos * this.scale),
                            (int) (this.cursorX + CUtil.StringToInt(args[0])
                                    * this.scale + outWidth),
                            (int) (this.cursorY + yPos * this.scale + outHeight)),
                            surface.paint);
                }
                // lastHeight is stored in form units so a following -2 position moves below the
                // image.
                this.lastHeight = outHeight / this.scale;
                this.pageDirty = true;
                return true;
            }
            if (cmdText.value.equalsIgnoreCase("IB"))
            {
                if (argCount.value != 14)
                {
                    this.logError(689, CDadosCarregados.formatErrorText(5, "IB", -1, ""));
                    return false;
                }
                // The image content is the resolved field after field substitution. An empty
                // result draws nothing and leaves lastHeight and the counter untouched.
                String content = this.applyCharMap(this.formatField(args[0], args[1],
                        "N", "-1"));
                if (content.equals(""))
                {
                    return true;
                }
                // All temporary images go into a KPrinter_Temp folder in basePath's directory. The
                // folder is created on first use.
                if (!(new File(CUtil.formatDirPath(this.basePath, false)
                        + "KPrinter_Temp")).exists())
                {
                    (new File(CUtil.formatDirPath(this.basePath, false)
                            + "KPrinter_Temp")).mkdirs();
                }
                // The counter gives every IB call its own file within this object's lifetime. With
                // tempFileCounter 3 the name ends in KPrinter_TempFile_3.bmp. The backslash path
                // is passed through CUtil.resolvePath like other paths here.
                String srcPath = CUtil.resolvePath(CUtil.formatDirPath(this.basePath, false)
                        + "KPrinter_Temp\\KPrinter_TempFile_"
                        + CUtil.intToString(this.tempFileCounter) + ".bmp");
                ++this.tempFileCounter;
                int barcodeType = CUtil.StringToInt(args[2]);
                CUtil.StringToInt(args[3]);
                // The y position is parsed as an integer here, unlike the other commands, so
                // fractional values are truncated.
                double yPos = CUtil.StringToInt(args[4]);
                double reqWidth = CUtil.StringToDouble(args[5]);
                double reqHeight = CUtil.StringToDouble(args[6]);
                boolean forceScale = args[7].equals("1")
                        || args[7].equals("Y");
                int moduleWidth = CUtil.StringToInt(args[8]);
                double ratio = CUtil.StringToDouble(args[9]);
                int rotation = CUtil.StringToInt(args[10]);
                boolean checkDigit = args[11].equals("1")
                        || args[11].equals("Y");
                int errorLevel = CUtil.StringToInt(args[12]);
                boolean useCommands = args[13].equals("1")
                        || args[13].equals("Y");
                // moduleWidth values of 1 or below are raised to 2. Any rotation other than 90, 180
                // or 270 becomes 0.
                if (moduleWidth <= 1)
                {
                    moduleWidth = 2;
                }
                if (rotation != 90 && (rotation != 180 && rotation != 270))
                {
                    rotation = 0;
                }
                // Width and height reach renderBarcodeImage in pixels, truncated to int. A non-empty
                // returned string is an error message; an empty one means the file was written.
                errorText.value = this.renderBarcodeImage(srcPath,
                        content, barcodeType, (int) (this.scale * reqWidth),
                        (int) (this.scale * reqHeight), forceScale, moduleWidth, ratio, rotation,
                        errorLevel, checkDigit, 1);
                if (!errorText.value.equals(""))
                {
                    this.logError(690, CDadosCarregados.getErrorText(23) + "\r\n" + errorText.value);
                    return false;
                }
                Bitmap bitmap;
                try (FileInputStream srcStream = new FileInputStream(srcPath))
                {
                    // The generated file is always fully decoded, even on dry runs, because its
                    // size decides how much space is reserved.
                    bitmap = BitmapFactory
                            .decodeStream(srcStream);
                }
                catch (Exception ex)
                {
                    this.logError(691, "Unable to load image file!\r\n"
                            + ex.getMessage());
                    return false;
                }
                // The requested sizes are truncated to whole form units. A zero height reserves
                // the decoded bitmap's height converted back to form units.
                int heightUnits = (int) reqHeight;
                int widthUnits = (int) reqWidth;
                double spaceHeight = heightUnits == 0
                        ? bitmap.getHeight() / this.scale
                        : heightUnits;
                if (!this.ensureSpace(yPos, spaceHeight, surface, dryRun, forceMonochrome))
                {
                    return false;
                }
                if (yPos >= 0)
                {
                    yPos += this.baseY;
                    this.currentY = yPos;
                }
                else if (yPos == -1.0)
                {
                    yPos = this.currentY;
                }
                else if (yPos < -1.0)
                {
                    yPos = this.currentY += this.lastHeight;
                }
                // Zero width or height falls back to the bitmap's own pixel size. These sizes go
                // to the printer link and into lastHeight.
                int widthPx = widthUnits == 0
                        ? bitmap.getWidth()
                        : (int) (widthUnits * this.scale);
                int heightPx = heightUnits == 0
                        ? bitmap.getHeight()
                        : (int) (heightUnits * this.scale);
                if (usePrinterLink)
                {
                    if (!dryRun && !this.dryRun
                            && (0 != this.formData.drawImage(srcPath,
                            (int) (this.cursorX + CUtil.StringToInt(args[3]) * this.scale),
                            (int) (this.cursorY + yPos * this.scale), widthPx,
                            heightPx, errorText)))
                    {
                        this.logError(737, errorText.value);
                        return false;
                    }
                }
                else if (!dryRun && !this.dryRun)
                {
                    surface.canvas.drawBitmap(bitmap,
                            new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                            new Rect(
                                    (int) (this.cursorX + CUtil.StringToInt(args[3])
                                            * this.scale),
                                    (int) (this.cursorY + yPos * this.scale),
                                    (int) (this.cursorX + CUtil.StringToInt(args[3])
                                            * this.scale + bitmap.getWidth()),
                                    (int) (this.cursorY + yPos * this.scale
                                            + bitmap.getHeight())), surface.paint);
                }
                // lastHeight is in form units, so a following -2 position moves below the image.
                this.lastHeight = heightPx / this.scale;
                return true;
            }
            if (cmdText.value.equalsIgnoreCase("CX"))
            {
                if (argCount.value != 5)
                {
                    this.logError(583, CDadosCarregados.formatErrorText(5, "CX", -1, ""));
                    return false;
                }
                double destY = CUtil.StringToDouble(args[1]);
                double destToY = CUtil.StringToDouble(args[3]);

                // For an absolute y, args[3] is the bottom edge, so the reserved height is the
                // difference. For a negative y code, args[3] is itself the height below the
                // resolved row.
                if (destY >= 0)
                {
                    if (!this.ensureSpace(destY, destToY - destY, surface, dryRun, forceMonochrome))
                    {
                        return false;
                    }
                }
                else if (!this.ensureSpace(destY, destToY, surface, dryRun, forceMonochrome))
                {
                    return false;
                }

                // Example: y = -1, currentY 40, args[3] = 20 gives a rectangle from 40 to 60. y =
                // 10 with baseY 100 and args[3] = 30 gives 110 to 130.
                if (destY >= 0)
                {
                    destToY += this.baseY;
                    this.currentY = destY += this.baseY;
                }
                else if (destY == -1.0)
                {
                    destY = this.currentY;
                    destToY = destY + destToY;
                }
                else if (destY < -1.0)
                {
                    destY = this.currentY += this.lastHeight;
                    destToY = destY + destToY;
                }
                // bounds keeps fractional pixels for the printer link. rect holds the same box
                // truncated to whole pixels for the canvas.
                LayoutBounds bounds = new LayoutBounds(
                        this.cursorX + CUtil.StringToInt(args[0]) * this.scale,
                        this.cursorY + destY * this.scale,
                        this.cursorX + CUtil.StringToInt(args[2]) * this.scale,
                        this.cursorY + destToY * this.scale);
                Rect rect = new Rect(
                        (int) (this.cursorX + CUtil.StringToInt(args[0]) * this.scale),
                        (int) (this.cursorY + destY * this.scale),
                        (int) (this.cursorX + CUtil.StringToInt(args[2]) * this.scale),
                        (int) (this.cursorY + destToY * this.scale));
                if (!dryRun && !this.dryRun)
                {
                    if (usePrinterLink)
                    {
                        if (0 != this.formData.drawRectangle(bounds, errorText))
                        {
                            this.logError(739, errorText.value);
                            return false;
                        }
                    }
                    else
                    {
                        // Anti-aliasing is off for the outline so each nested one-pixel rectangle
                        // lands on whole pixels. STROKE draws only the border. The paint is then
                        // returned to FILL_AND_STROKE with anti-aliasing on.
                        surface.paint.setAntiAlias(false);
                        surface.paint.setStyle(Paint.Style.STROKE);
                        surface.canvas.drawRect(rect, surface.paint);
                        surface.paint.setStyle(Paint.Style.FILL_AND_STROKE);
                        surface.paint.setAntiAlias(true);
                    }
                }

                // Border thickness: one rectangle per pixel, each shrunk by one
                int thicknessPx;
                if (CUtil.StringToInt(args[4]) == 0)
                {
                    thicknessPx = 1;
                }
                else
                {
                    thicknessPx = (int) (CUtil.StringToInt(args[4]) * this.scale);
                }
                // Thickness 0 draws a single outline. Otherwise thickness * scale outlines are
                // drawn, each one pixel inside the last. Thickness 2 at scale 3 gives 6 outlines.
                // The loop stops early once the box has no width or height left.
                for (int i = 1; i < thicknessPx; ++i)
                {
                    bounds.deflate(1, 1, 1, 1);
                    if (bounds.getHeight() <= 0 || bounds.getWidth() <= 0)
                    {
                        break;
                    }
                    if (!dryRun && !this.dryRun)
                    {
                        rect.set(bounds.getLeft(), bounds.getTop(), bounds.getRight(),
                                bounds.getBottom());
                        if (usePrinterLink)
                        {
                            if (0 != this.formData.drawRectangle(bounds, errorText))
                            {
                                this.logError(740, errorText.value);
                                return false;
                            }
                        }
                        else
                        {
                            surface.paint.setAntiAlias(false);
                            surface.paint.setStyle(Paint.Style.STROKE);
                            surface.canvas.drawRect(rect, surface.paint);
                            surface.paint.setStyle(Paint.Style.FILL_AND_STROKE);
                            surface.paint.setAntiAlias(true);
                        }
                    }
                }
                // lastHeight is the rectangle's height in form units.
                this.lastHeight = destToY - destY;
                return true;
            }
            if (cmdText.value.equalsIgnoreCase("CF"))
            {
                if (argCount.value != 4)
                {
                    this.logError(584, CDadosCarregados.formatErrorText(5, "CF", -1, ""));
                    return false;
                }
                // y is the centre of the circle, and the radius (truncated to an integer here) is
                // the height handed to ensureSpace.
                double yPos = CUtil.StringToDouble(args[1]);
                double reqHeight = CUtil.StringToInt(args[2]);
                if (!this.ensureSpace(yPos, reqHeight, surface, dryRun, forceMonochrome))
                {
                    return false;
                }
                if (yPos >= 0)
                {
                    yPos += this.baseY;
                    this.currentY = yPos;
                }
                else if (yPos == -1.0)
                {
                    yPos = this.currentY;
                }
                else if (yPos < -1.0)
                {
                    yPos = this.currentY += this.lastHeight;
                }
                double radius = CUtil.StringToDouble(args[2]);
                // The box is the centre plus or minus the radius, scaled. With x = 50, y = 30,
                // radius 10 and scale 2, it runs from cursorX + 80 to cursorX + 120 across and
                // from cursorY + 40 to cursorY + 80 down.
                LayoutBounds bounds = new LayoutBounds(this.cursorX
                        + (CUtil.StringToDouble(args[0]) - radius) * this.scale,
                        this.cursorY + (yPos - radius) * this.scale,
                        this.cursorX + (CUtil.StringToDouble(args[0]) + radius)
                                * this.scale,
                        this.cursorY + (yPos + radius) * this.scale);
                RectF oval = new RectF(bounds.getLeft(), bounds.getTop(), bounds.getRight(),
                        bounds.getBottom());
                if (!dryRun && !this.dryRun)
                {
                    if (usePrinterLink)
                    {
                        if (0 != this.formData.drawEllipse(bounds, errorText))
                        {
                            this.logError(741, errorText.value);
                            return false;
                        }
                    }
                    else
                    {
                        surface.paint.setStyle(Paint.Style.STROKE);
                        surface.canvas.drawOval(oval, surface.paint);
                        surface.paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    }
                }

                int thicknessPx;
                if (CUtil.StringToInt(args[3]) == 0)
                {
                    thicknessPx = 1;
                }
                else
                {
                    thicknessPx = (int) (CUtil.StringToDouble(args[3]) * this.scale);
                }
                // As for rectangles, thickness * scale concentric ovals are drawn, each shrunk by
                // one pixel per side. Thickness 0 draws a single oval.
                for (int i = 1; i < thicknessPx; ++i)
                {
                    bounds.deflate(1, 1, 1, 1);
                    if (bounds.getHeight() <= 0 || bounds.getWidth() <= 0)
                    {
                        break;
                    }
                    if (!dryRun && !this.dryRun)
                    {
                        oval.set(bounds.getLeft(), bounds.getTop(), bounds.getRight(),
                                bounds.getBottom());
                        if (usePrinterLink)
                        {
                            if (0 != this.formData.drawEllipse(bounds, errorText))
                            {
                                this.logError(741, errorText.value);
                                return false;
                            }
                        }
                        else
                        {
                            surface.paint.setStyle(Paint.Style.STROKE);
                            surface.canvas.drawOval(oval, surface.paint);
                            surface.paint.setStyle(Paint.Style.FILL_AND_STROKE);
                        }
                    }
                }
                // lastHeight is the diameter in form units.
                this.lastHeight = radius * 2;
                return true;
            }
            if (cmdText.value.equalsIgnoreCase("LN"))
            {
                if (argCount.value != 5)
                {
                    this.logError(585, CDadosCarregados.formatErrorText(5, "LN", -1, ""));
                    return false;
                }
                double yPos = CUtil.StringToDouble(args[1]);
                double yEnd = CUtil.StringToDouble(args[3]);
                // Only a leading minus sign on the width sets this. The width itself is its
                // absolute value scaled to pixels, or 1 pixel when it is 0.
                boolean dashed = CUtil.left(args[4], 1).equals("-");
                double lineWidth = CUtil.StringToDouble(args[4]) == 0 ? 1
                        : Math.abs(CUtil.StringToDouble(args[4])) * this.scale;
                // With an absolute start, the space reserved is the span between the two y values
                // in whichever order they come. With a negative code, args[3] is an offset from
                // the resolved row and is reserved as given.
                if (yPos >= 0)
                {
                    if (yPos < yEnd)
                    {
                        if (!this.ensureSpace(yPos, yEnd - yPos, surface, dryRun, forceMonochrome))
                        {
                            return false;
                        }
                    }
                    else if (!this.ensureSpace(yEnd, yPos - yEnd, surface, dryRun, forceMonochrome))
                    {
                        return false;
                    }
                    yPos += this.baseY;
                    yEnd += this.baseY;
                    this.currentY = yPos;
                }
                else if (yPos == -1.0)
                {
                    if (!this.ensureSpace(yPos, yEnd, surface, dryRun, forceMonochrome))
                    {
                        return false;
                    }
                    // For -1 and below, the end y is relative to the resolved start. y = -1,
                    // currentY 40 and args[3] = 5 give a line from 40 to 45.
                    yEnd += yPos = this.currentY;
                }
                else if (yPos < -1.0)
                {
                    if (!this.ensureSpace(yPos, yEnd, surface, dryRun, forceMonochrome))
                    {
                        return false;
                    }
                    yEnd += yPos = this.currentY += this.lastHeight;
                }
                // The pixel coordinates here exclude cursorX and cursorY, which are added only
                // when the line is drawn.
                if (!dryRun && !this.dryRun)
                {
                    int xStart = (int) (CUtil.StringToDouble(args[0]) * this.scale);
                    int yStart = (int) (yPos * this.scale);
                    int xEnd = (int) (CUtil.StringToDouble(args[2]) * this.scale);
                    int yEndPx = (int) (yEnd * this.scale);
                    if (dashed)
                    {
                        // A leading minus on the width shifts a zero-length-in-x line so that its
                        // thickness ends on the next whole form unit past x. For example, x = 10,
                        // scale 2 and width -2 (lineWidth 4) give ceil(4 / 2) = 2, so (10 + 2) * 2
                        // - 4 = 20. A width of -1.5 (lineWidth 3) gives 24 - 3 = 21.
                        if (xStart == xEnd)
                        {
                            xEnd = (int) ((CUtil.StringToDouble(args[0]) + Math
                                    .ceil(lineWidth / this.scale))
                                    * this.scale)
                                    - (int) lineWidth;
                            xStart = xEnd;
                        }
                        else if (yStart == yEndPx)
                        {
                            // The same minus-sign shift for a line whose ends share a row: the
                            // thickness ends on the next whole form unit below the resolved y.
                            // These coordinates still exclude cursorX and cursorY, which are added
                            // only when drawing.
                            yEndPx = (int) ((Math.ceil(lineWidth
                                    / this.scale) + yPos) * this.scale)
                                    - (int) lineWidth;
                            yStart = yEndPx;
                        }
                    }
                    if (usePrinterLink)
                    {
                        if (0 != this.formData.drawLine(
                                (int) (this.cursorX + xStart),
                                (int) (this.cursorY + yStart),
                                (int) (this.cursorX + xEnd),
                                (int) (this.cursorY + yEndPx), (int) lineWidth,
                                errorText))
                        {
                            this.logError(742, errorText.value);
                            return false;
                        }
                    }
                    else
                    {
                        // A stroke is centred on its path, so the canvas path moves a straight
                        // line by half its width. The line then covers the given coordinate
                        // onward. A width of 4 at x = 20 covers 20..24 instead of 18..22. The
                        // printer link receives the unshifted coordinates.
                        if (xStart == xEnd)
                        {
                            xStart += (int) Math.floor(lineWidth / 2);
                            xEnd = xStart;
                        }
                        else if (yStart == yEndPx)
                        {
                            yStart += (int) Math.floor(lineWidth / 2);
                            yEndPx = yStart;
                        }
                        // Anti-aliasing is off so the stroke lands on whole pixels. Afterwards the
                        // paint goes back to FILL_AND_STROKE with anti-aliasing on, the state
                        // every drawing step in this method leaves it in.
                        surface.paint.setAntiAlias(false);
                        surface.paint.setStyle(Paint.Style.STROKE);
                        Paint.Cap capStyle = surface.paint.getStrokeCap();
                        // BUTT caps keep the line from running half a width past each end. The
                        // previous cap and stroke width are put back after the draw, because every
                        // other command shares this paint.
                        surface.paint.setStrokeCap(Paint.Cap.BUTT);
                        float strokeWidth = surface.paint.getStrokeWidth();
                        surface.paint.setStrokeWidth((int) lineWidth);
                        surface.canvas.drawLine(
                                (float) (this.cursorX + xStart),
                                (float) (this.cursorY + yStart),
                                (float) (this.cursorX + xEnd),
                                (float) (this.cursorY + yEndPx), surface.paint);
                        surface.paint.setStrokeWidth(strokeWidth);
                        surface.paint.setStrokeCap(capStyle);
                        surface.paint.setStyle(Paint.Style.FILL_AND_STROKE);
                        surface.paint.setAntiAlias(true);
                    }
                }
                // lastHeight is the vertical extent of the line in form units. It is negative when
                // the end lies above the start.
                this.lastHeight = yEnd - yPos;
                return true;
            }
            if (cmdText.value.equalsIgnoreCase("CT"))
            {
                if (argCount.value != 4)
                {
                    this.logError(586, CDadosCarregados.formatErrorText(5, "CT", -1, ""));
                    return false;
                }
                tagOut.value = this.applyCharMap(tagOut.value);
                // While AP capture is active, the substituted text is appended to the capture
                // buffer and nothing is measured or drawn.
                if (this.capturing)
                {
                    this.captureBuffer += tagOut.value;
                    return true;
                }
                double yPos = CUtil.StringToDouble(args[2]);
                LayoutBounds bounds = new LayoutBounds();
                double textHeight;
                if (usePrinterLink)
                {
                    // The printer link reports height in pixels. Dividing by scale gives form
                    // units, as on the canvas path.
                    IntRef height = new IntRef(0);
                    if (0 != this.formData.measureText(tagOut.value,
                            1056, height, errorText))
                    {
                        this.logError(743, errorText.value);
                        return false;
                    }
                    textHeight = height.value / this.scale;
                }
                else
                {
                    textHeight = this.measureTextHeight(surface, tagOut.value)
                            / this.scale;
                }
                // The row pitch is 1.4 times the text height. For example, text 10 units high
                // reserves 14 units and sets lastHeight to 14. The drawing box itself is only
                // textHeight tall.
                double lineHeight = textHeight * 1.4;
                if (!this.ensureSpace(yPos, lineHeight, surface, dryRun, forceMonochrome))
                {
                    return false;
                }
                if (yPos >= 0)
                {
                    yPos += this.baseY;
                    this.currentY = yPos;
                }
                else if (yPos == -1.0)
                {
                    yPos = this.currentY;
                }
                else
                {
                    yPos = this.currentY += this.lastHeight;
                }
                // Alignment in the low bits: 2 = right, 1 = center, 0 = left
                int flags;
                if (args[0].equalsIgnoreCase("R"))
                {
                    flags = 34;
                }
                else if (args[0].equalsIgnoreCase("C"))
                {
                    flags = 33;
                }
                else
                {
                    flags = 32;
                }
                bounds.set(
                        this.cursorX + CUtil.StringToDouble(args[1]) * this.scale,
                        this.cursorY + yPos * this.scale,
                        this.cursorX + (CUtil.StringToDouble(args[1]) + CUtil.StringToDouble(args[3]))
                                * this.scale,
                        this.cursorY + (yPos + textHeight) * this.scale);
                if (!dryRun && !this.dryRun)
                {
                    if (usePrinterLink)
                    {
                        if (0 != this.formData.drawText(tagOut.value, bounds, flags,
                                errorText))
                        {
                            this.logError(744, errorText.value);
                            return false;
                        }
                    }
                    else
                    {
                        // The canvas path does not wrap. The text is cut to the characters that
                        // fit the box width, measured with the current paint.
                        tagOut.value = CUtil.left(tagOut.value,
                                surface.paint.breakText(tagOut.value, true,
                                        bounds.getWidth(), null));
                        // drawText places the baseline, so it is set one text height below the top
                        // of the box. Right and centre alignment anchor at the right edge and at
                        // the midpoint.
                        if ((flags & 2) != 0)
                        {
                            surface.paint.setTextAlign(Paint.Align.RIGHT);
                            surface.canvas.drawText(tagOut.value, bounds.getRight(),
                                    (float) (bounds.getTop() + textHeight * this.scale),
                                    surface.paint);
                        }
                        else if ((flags & 1) != 0)
                        {
                            surface.paint.setTextAlign(Paint.Align.CENTER);
                            surface.canvas.drawText(tagOut.value, bounds.getLeft()
                                    + bounds.getWidth() / 2,
                                    (float) (bounds.getTop() + textHeight * this.scale),
                                    surface.paint);
                        }
                        else
                        {
                            surface.paint.setTextAlign(Paint.Align.LEFT);
                            surface.canvas.drawText(tagOut.value, bounds.getLeft(),
                                    (float) (bounds.getTop() + textHeight * this.scale),
                                    surface.paint);
                        }
                    }
                }
                this.lastHeight = lineHeight;
                return true;
            }
            if (cmdText.value.equalsIgnoreCase("CA"))
            {
                if (argCount.value != 8)
                {
                    this.logError(587, CDadosCarregados.formatErrorText(5, "CA", -1, ""));
                    return false;
                }
                // The text comes from formatField over args 0, 1, 2 and 7. Args 3 to 6 give
                // alignment, x, y and width.
                tagOut.value = this.formatField(args[0],
                        args[1], args[2], args[7]);
                tagOut.value = this.applyCharMap(tagOut.value);
                if (this.capturing)
                {
                    this.captureBuffer += tagOut.value;
                    return true;
                }
                double yPos = CUtil.StringToDouble(args[5]);
                LayoutBounds bounds = new LayoutBounds();
                double textHeight;
                if (usePrinterLink)
                {
                    IntRef height = new IntRef(0);
                    if (0 != this.formData.measureText(tagOut.value,
                            1056, height, errorText))
                    {
                        this.logError(745, errorText.value);
                        return false;
                    }
                    textHeight = height.value / this.scale;
                }
                else
                {
                    textHeight = this.measureTextHeight(surface, tagOut.value)
                            / this.scale;
                }
                double lineHeight = textHeight * 1.4;
                if (!this.ensureSpace(yPos, lineHeight, surface, dryRun, forceMonochrome))
                {
                    return false;
                }
                if (yPos >= 0)
                {
                    yPos += this.baseY;
                    this.currentY = yPos;
                }
                else if (yPos == -1.0)
                {
                    yPos = this.currentY;
                }
                else
                {
                    yPos = this.currentY += this.lastHeight;
                }
                int flags;
                if (args[3].equalsIgnoreCase("R"))
                {
                    flags = 34;
                }
                else if (args[3].equalsIgnoreCase("C"))
                {
                    flags = 33;
                }
                else
                {
                    flags = 32;
                }
                bounds.set(
                        this.cursorX + CUtil.StringToDouble(args[4]) * this.scale,
                        this.cursorY + yPos * this.scale,
                        this.cursorX + (CUtil.StringToDouble(args[4]) + CUtil.StringToDouble(args[6]))
                                * this.scale,
                        this.cursorY + (yPos + textHeight) * this.scale);
                if (!dryRun && !this.dryRun)
                {
                    if (usePrinterLink)
                    {
                        if (0 != this.formData.drawText(tagOut.value, bounds, flags,
                                errorText))
                        {
                            this.logError(746, errorText.value);
                            return false;
                        }
                    }
                    else
                    {
                        tagOut.value = CUtil.left(tagOut.value,
                                surface.paint.breakText(tagOut.value, true,
                                        bounds.getWidth(), null));
                        if ((flags & 2) != 0)
                        {
                            surface.paint.setTextAlign(Paint.Align.RIGHT);
                            surface.canvas.drawText(tagOut.value, bounds.getRight(),
                                    (float) (bounds.getTop() + textHeight * this.scale),
                                    surface.paint);
                        }
                        else if ((flags & 1) != 0)
                        {
                            surface.paint.setTextAlign(Paint.Align.CENTER);
                            surface.canvas.drawText(tagOut.value, bounds.getLeft()
                                    + bounds.getWidth() / 2,
                                    (float) (bounds.getTop() + textHeight * this.scale),
                                    surface.paint);
                        }
                        else
                        {
                            surface.paint.setTextAlign(Paint.Align.LEFT);
                            surface.canvas.drawText(tagOut.value, bounds.getLeft(),
                                    (float) (bounds.getTop() + textHeight * this.scale),
                                    surface.paint);
                        }
                    }
                }
                // An empty field leaves lastHeight unchanged, so a following -2 position still
                // moves by the height of the item before it.
                if (!tagOut.value.equals(""))
                {
                    this.lastHeight = lineHeight;
                }
                return true;
            }
            if (cmdText.value.equalsIgnoreCase("CM"))
            {
                if (argCount.value != 9)
                {
                    this.logError(588, CDadosCarregados.formatErrorText(5, "CM", -1, ""));
                    return false;
                }
                // Args 8 is the box height in form units. Args 6 is the width passed to takeLine
                // and used for the box.
                String fieldText = this.formatField(args[0], args[1],
                        args[2], args[7]);
                double maxHeight = CUtil.StringToDouble(args[8]);
                String text = this.applyCharMap(fieldText);
                if (this.capturing)
                {
                    this.captureBuffer += text;
                    return true;
                }
                // A negative max height, or one that does not parse as a number at or above zero,
                // selects line-by-line output. Otherwise the text is confined to a box of that
                // height.
                if (!(maxHeight >= 0.0))
                {
                    // No fixed height: print line by line, each on its own row
                    StringHolder remaining = new StringHolder(this.normalizeNewlines(text));
                    String line = this.takeLine(usePrinterLink, surface, remaining,
                            CUtil.StringToDouble(args[6]));
                    boolean firstLine = true;
                    // The loop runs while takeLine returned text or something remains. An empty
                    // line taken from the middle of the text therefore still uses a row.
                    while (!line.equals("") || !remaining.value.equals(""))
                    {
                        double lineYPos = CUtil.StringToDouble(args[5]);
                        // Every line after the first moves down. A -1 position becomes -2, so it
                        // follows the previous line. baseY is also raised by the last line height,
                        // which pushes absolute positions down. baseY keeps these additions after
                        // the command returns, so later absolute positions on the page are offset
                        // by them too.
                        if (!firstLine)
                        {
                            if (lineYPos == -1.0)
                            {
                                lineYPos = -2.0;
                            }
                            this.baseY += this.lastHeight;
                        }
                        LayoutBounds bounds = new LayoutBounds();
                        double textHeight;
                        if (usePrinterLink)
                        {
                            IntRef height = new IntRef(0);
                            if (0 != this.formData.measureText(line,
                                    1056, height, errorText))
                            {
                                this.logError(1007, errorText.value);
                                return false;
                            }
                            textHeight = height.value / this.scale;
                        }
                        else
                        {
                            textHeight = this.measureTextHeight(surface, line) / this.scale;
                        }
                        double lineHeight = textHeight * 1.4;
                        if (!this.ensureSpace(lineYPos, lineHeight, surface,
                                dryRun, forceMonochrome))
                        {
                            return false;
                        }
                        if (lineYPos >= 0)
                        {
                            lineYPos += this.baseY;
                            this.currentY = lineYPos;
                        }
                        else if (lineYPos == -1.0)
                        {
                            lineYPos = this.currentY;
                        }
                        else
                        {
                            lineYPos = this.currentY += this.lastHeight;
                        }
                        int flags;
                        if (args[3].equalsIgnoreCase("R"))
                        {
                            flags = 34;
                        }
                        else if (args[3].equalsIgnoreCase("C"))
                        {
                            flags = 33;
                        }
                        else
                        {
                            flags = 32;
                        }
                        bounds.set(
                                this.cursorX + CUtil.StringToDouble(args[4]) * this.scale,
                                this.cursorY + lineYPos * this.scale,
                                this.cursorX + (CUtil.StringToDouble(args[4]) + CUtil.StringToDouble(args[6]))
                                        * this.scale,
                                this.cursorY + (lineYPos + textHeight) * this.scale);
                        if (!dryRun && !this.dryRun)
                        {
                            if (usePrinterLink)
                            {
                                if (0 != this.formData.drawText(line, bounds,
                                        flags, errorText))
                                {
                                    this.logError(1006, errorText.value);
                                    return false;
                                }
                            }
                            else
                            {
                                String clipped = CUtil.left(line,
                                        surface.paint.breakText(line, true,
                                                bounds.getWidth(), null));
                                if ((flags & 2) != 0)
                                {
                                    surface.paint.setTextAlign(Paint.Align.RIGHT);
                                    surface.canvas.drawText(clipped,
                                            bounds.getRight(),
                                            (float) (bounds.getTop() + textHeight
                                                    * this.scale), surface.paint);
                                }
                                else if ((flags & 1) != 0)
                                {
                                    surface.paint.setTextAlign(Paint.Align.CENTER);
                                    surface.canvas.drawText(clipped,
                                            bounds.getLeft() + bounds.getWidth() / 2,
                                            (float) (bounds.getTop() + textHeight
                                                    * this.scale), surface.paint);
                                }
                                else
                                {
                                    surface.paint.setTextAlign(Paint.Align.LEFT);
                                    surface.canvas.drawText(clipped,
                                            bounds.getLeft(),
                                            (float) (bounds.getTop() + textHeight
                                                    * this.scale), surface.paint);
                                }
                            }
                        }
                        this.lastHeight = lineHeight;
                        line = this.takeLine(usePrinterLink, surface, remaining,
                                CUtil.StringToDouble(args[6]));
                        firstLine = false;
                    }
                    return true;
                }
                double yPos = CUtil.StringToDouble(args[5]);
                if (!this.ensureSpace(yPos, maxHeight, surface, dryRun, forceMonochrome))
                {
                    return false;
                }
                if (yPos >= 0)
                {
                    yPos += this.baseY;
                    this.currentY = yPos;
                }
                else if (yPos == -1.0)
                {
                    yPos = this.currentY;
                }
                else
                {
                    yPos = this.currentY += this.lastHeight;
                }
                // Alignment in the low bits: 2 = right, 1 = center, 0 = left
                int flags;
                // The bits above the low two differ from the single-line commands (16 here, 32
                // there) and only reach the printer link through drawText. The canvas path reads
                // just the low two bits.
                if (args[3].equalsIgnoreCase("R"))
                {
                    flags = 18;
                }
                else if (args[3].equalsIgnoreCase("C"))
                {
                    flags = 17;
                }
                else
                {
                    flags = 16;
                }
                LayoutBounds bounds = new LayoutBounds();
                bounds.set(this.cursorX + CUtil.StringToDouble(args[4]) * this.scale,
                        this.cursorY + yPos * this.scale,
                        this.cursorX
                                + (CUtil.StringToDouble(args[4]) + CUtil.StringToDouble(args[6]))
                                * this.scale,
                        this.cursorY + yPos * this.scale + this.scale * maxHeight);
                if (!dryRun && !this.dryRun)
                {
                    if (!usePrinterLink)
                    {
                        double usedHeight = 0.0;
                        while (!text.equals(""))
                        {
                            // breakText returns how many leading characters of the remaining text
                            // fit in the box width with the current paint. That count is the cut
                            // point when no earlier line break is found.
                            int numberOfChars = surface.paint.breakText(text,
                                    true, bounds.getWidth(), null);
                            String line;
                            String rest;
                            // An explicit line break takes priority over the width limit only when
                            // it falls inside the characters that fit. CR LF is tested first, so
                            // the pair is consumed as one break (two characters) instead of ending
                            // one line at CR and starting the next with a stray LF.
                            int position = text.indexOf("\r\n");
                            if ((position >= 0) && (position < numberOfChars))
                            {
                                line = CUtil.left(text, position);
                                rest = CUtil.mid(text, position + 2);
                            }
                            else if (((position = text.indexOf("\r")) >= 0)
                                    && (position < numberOfChars))
                            {
                                line = CUtil.left(text, position);
                                rest = CUtil.mid(text, position + 1);
                            }
                            else if (((position = text.indexOf("\n")) >= 0)
                                    && (position < numberOfChars))
                            {
                                line = CUtil.left(text, position);
                                rest = CUtil.mid(text, position + 1);
                            }
                            else
                            {
                                line = CUtil.left(text, numberOfChars);
                                rest = CUtil.mid(text, numberOfChars);
                            }
                            double textHeight = this.measureTextHeight(surface,
                                    line) / this.scale;
                            // Each row takes 1.4 times the measured text height. Output stops at
                            // the first row that would pass maxHeight, and the rest of the text is
                            // dropped. For example, maxHeight 30 with rows of 14 prints two lines
                            // (28), because a third would reach 42.
                            double nextHeight = usedHeight + textHeight * 1.4;
                            if (nextHeight > maxHeight)
                            {
                                break;
                            }
                            if ((flags & 2) != 0)
                            {
                                surface.paint.setTextAlign(Paint.Align.RIGHT);
                                // The baseline of each row sits one text height below the space
                                // already used, since drawText places text on its baseline, not
                                // its top.
                                surface.canvas.drawText(line, bounds.getRight(),
                                        (float) (bounds.getTop() + (usedHeight + textHeight)
                                                * this.scale), surface.paint);
                            }
                            else if ((flags & 1) != 0)
                            {
                                surface.paint.setTextAlign(Paint.Align.CENTER);
                                surface.canvas.drawText(line, bounds.getLeft()
                                        + bounds.getWidth() / 2,
                                        (float) (bounds.getTop() + (usedHeight + textHeight)
                                                * this.scale), surface.paint);
                            }
                            else
                            {
                                surface.paint.setTextAlign(Paint.Align.LEFT);
                                surface.canvas.drawText(line, bounds.getLeft(),
                                        (float) (bounds.getTop() + (usedHeight + textHeight)
                                                * this.scale), surface.paint);
                            }
                            text = rest;
                            usedHeight = nextHeight;
                        }
                    }
                    else if (0 != this.formData.drawText(text, bounds, flags,
                            errorText))
                    {
                        this.logError(748, errorText.value);
                        return false;
                    }
                }
                // lastHeight is the full box height even when fewer rows were printed, so a
                // following -2 position lands below the box.
                this.lastHeight = maxHeight;
                return true;
            }
            if (cmdText.value.equalsIgnoreCase("DN"))
            {
                if (argCount.value != 5)
                {
                    this.logError(589, CDadosCarregados.formatErrorText(5, "DN", -1, ""));
                    return false;
                }
                // DN prints only when itemCount equals args[0]. On any other count it returns
                // success without touching position or lastHeight.
                if (this.itemCount != CUtil.StringToInt(args[0]))
                {
                    return true;
                }
                tagOut.value = this.applyCharMap(tagOut.value);
                if (this.capturing)
                {
                    this.captureBuffer += tagOut.value;
                    return true;
                }
                double yPos = CUtil.StringToDouble(args[3]);
                LayoutBounds bounds = new LayoutBounds();
                double textHeight;
                if (usePrinterLink)
                {
                    IntRef height = new IntRef(0);
                    if (0 != this.formData.measureText(tagOut.value,
                            1056, height, errorText))
                    {
                        this.logError(749, errorText.value);
                        return false;
                    }
                    textHeight = height.value / this.scale;
                }
                else
                {
                    textHeight = this.measureTextHeight(surface, tagOut.value)
                            / this.scale;
                }
                double lineHeight = textHeight * 1.4;
                if (!this.ensureSpace(yPos, lineHeight, surface, dryRun, forceMonochrome))
                {
                    return false;
                }
                if (yPos >= 0)
                {
                    yPos += this.baseY;
                    this.currentY = yPos;
                }
                else if (yPos == -1.0)
                {
                    yPos = this.currentY;
                }
                else
                {
                    yPos = this.currentY += this.lastHeight;
                }
                int flags;
                if (args[1].equalsIgnoreCase("R"))
                {
                    flags = 34;
                }
                else if (args[1].equalsIgnoreCase("C"))
                {
                    flags = 33;
                }
                else
                {
                    flags = 32;
                }
                bounds.set(
                        this.cursorX + CUtil.StringToDouble(args[2]) * this.scale,
                        this.cursorY + yPos * this.scale,
                        this.cursorX + CUtil.StringToInt(args[2]) * this.scale
                                + CUtil.StringToInt(args[4]) * this.scale,
                        this.cursorY + (yPos + textHeight) * this.scale);
                if (!dryRun && !this.dryRun)
                {
                    if (usePrinterLink)
                    {
                        if (0 != this.formData.drawText(tagOut.value, bounds, flags,
                                errorText))
                        {
                            this.logError(750, errorText.value);
                            return false;
                        }
                    }
                    else
                    {
                        tagOut.value = CUtil.left(tagOut.value,
                                surface.paint.breakText(tagOut.value, true,
                                        bounds.getWidth(), null));
                        if ((flags & 2) != 0)
                        {
                            surface.paint.setTextAlign(Paint.Align.RIGHT);
                            surface.canvas.drawText(tagOut.value, bounds.getRight(),
                                    (float) (bounds.getTop() + textHeight * this.scale),
                                    surface.paint);
                        }
                        else if ((flags & 1) != 0)
                        {
                            surface.paint.setTextAlign(Paint.Align.CENTER);
                            surface.canvas.drawText(tagOut.value, bounds.getLeft()
                                    + bounds.getWidth() / 2,
                                    (float) (bounds.getTop() + textHeight * this.scale),
                                    surface.paint);
                        }
                        else
                        {
                            surface.paint.setTextAlign(Paint.Align.LEFT);
                            surface.canvas.drawText(tagOut.value, bounds.getLeft(),
                                    (float) (bounds.getTop() + textHeight * this.scale),
                                    surface.paint);
                        }
                    }
                }
                this.lastHeight = lineHeight;
                return true;
            }
            if (cmdText.value.equalsIgnoreCase("AP"))
            {
                if (argCount.value != 0)
                {
                    this.logError(590, CDadosCarregados.formatErrorText(5, "AP", -1, ""));
                    return false;
                }
                // AP starts a fresh capture. Until /AP, the text commands append their output here
                // instead of drawing, and BR appends CR LF.
                this.captureBuffer = "";
                this.capturing = true;
                return true;
            }
            if (cmdText.value.equalsIgnoreCase("/AP"))
            {
                if (argCount.value != 4)
                {
                    this.logError(591, CDadosCarregados.formatErrorText(5, "/AP", -1, ""));
                    return false;
                }
                // /AP ends the capture and prints everything gathered as a single line, measured,
                // positioned and aligned like CT. On the canvas path it is cut to the box width.
                this.capturing = false;
                double yPos = CUtil.StringToDouble(args[2]);
                LayoutBounds bounds = new LayoutBounds();
                double textHeight;
                if (usePrinterLink)
                {
                    IntRef height = new IntRef(0);
                    if (0 != this.formData.measureText(this.captureBuffer,
                            1056, height, errorText))
                    {
                        this.logError(753, errorText.value);
                        return false;
                    }
                    textHeight = height.value / this.scale;
                }
                else
                {
                    textHeight = this.measureTextHeight(surface,
                            this.captureBuffer) / this.scale;
                }
                // Capture is switched off before measuring, and the buffer is left as it is. The
                // next AP clears it.
                String finalText = this.captureBuffer;
                double lineHeight = textHeight * 1.4;
                if (!this.ensureSpace(yPos, lineHeight, surface, dryRun, forceMonochrome))
                {
                    return false;
                }
                if (yPos >= 0)
                {
                    yPos += this.baseY;
                    this.currentY = yPos;
                }
                else if (yPos == -1.0)
                {
                    yPos = this.currentY;
                }
                else
                {
                    yPos = this.currentY += this.lastHeight;
                }
                int flags;
                if (args[0].equalsIgnoreCase("R"))
                {
                    flags = 34;
                }
                else if (args[0].equalsIgnoreCase("C"))
                {
                    flags = 33;
                }
                else
                {
                    flags = 32;
                }
                bounds.set(
                        this.cursorX + CUtil.StringToDouble(args[1]) * this.scale,
                        this.cursorY + yPos * this.scale,
                        this.cursorX + (CUtil.StringToDouble(args[1]) + CUtil.StringToDouble(args[3]))
                                * this.scale,
                        this.cursorY + (yPos + textHeight) * this.scale);
                if (!dryRun && !this.dryRun)
                {
                    if (usePrinterLink)
                    {
                        if (0 != this.formData.drawText(finalText, bounds, flags,
                                errorText))
                        {
                            this.logError(754, errorText.value);
                            return false;
                        }
                    }
                    else
                    {
                        finalText = CUtil.left(finalText,
                                surface.paint.breakText(finalText, true,
                                        bounds.getWidth(), null));
                        if ((flags & 2) != 0)
                        {
                            surface.paint.setTextAlign(Paint.Align.RIGHT);
                            surface.canvas.drawText(finalText, bounds.getRight(),
                                    (float) (bounds.getTop() + textHeight * this.scale),
                                    surface.paint);
                        }
                        else if ((flags & 1) != 0)
                        {
                            surface.paint.setTextAlign(Paint.Align.CENTER);
                            surface.canvas.drawText(finalText, bounds.getLeft()
                                    + bounds.getWidth() / 2,
                                    (float) (bounds.getTop() + textHeight * this.scale),
                                    surface.paint);
                        }
                        else
                        {
                            surface.paint.setTextAlign(Paint.Align.LEFT);
                            surface.canvas.drawText(finalText, bounds.getLeft(),
                                    (float) (bounds.getTop() + textHeight * this.scale),
                                    surface.paint);
                        }
                    }
                }
                this.lastHeight = lineHeight;
                return true;
            }
            if (cmdText.value.equalsIgnoreCase("BR"))
            {
                // BR accepts no argument, which advances by lastHeight, or one argument giving the
                // advance in form units.
                if (argCount.value != 0 && argCount.value != 1)
                {
                    this.logError(592, CDadosCarregados.formatErrorText(5, "BR", -1, ""));
                    return false;
                }
                // Inside a capture BR only adds a line break to the captured text and moves
                // nothing.
                if (this.capturing)
                {
                    this.captureBuffer = this.captureBuffer + "\r\n";
                    return true;
                }
                double advanceY = argCount.value == 0 ? this.lastHeight
                        : CUtil.StringToDouble(args[0]);
                // Here ensureSpace receives the already-resolved currentY, not a position code.
                if (!this.ensureSpace(this.currentY, advanceY, surface, dryRun, forceMonochrome))
                {
                    return false;
                }
                this.currentY += advanceY;
                // After the advance, lastHeight becomes one line of the current font, measured on
                // "X". A following -2 position or bare BR then moves by one text line.
                if (usePrinterLink)
                {
                    IntRef height = new IntRef(0);
                    if (0 != this.formData.measureText("X",
                            1056, height, errorText))
                    {
                        this.logError(755, errorText.value);
                        return false;
                    }
                    this.lastHeight = height.value * 1.4;
                    this.lastHeight /= this.scale;
                }
                else
                {
                    this.lastHeight = this.measureTextHeight(surface, "X") * 1.4
                            / this.scale;
                }
                return true;
            }
            if (cmdText.value.equalsIgnoreCase("DA"))
            {
                if (argCount.value != 4)
                {
                    this.logError(593, CDadosCarregados.formatErrorText(5, "DA", -1, ""));
                    return false;
                }
                StringHolder dateText = new StringHolder("");
                StringHolder timeText = new StringHolder("");
                // getDateTime fills both the date and time buffers. DA uses the date with
                // dateFormat, HA the time with timeFormat.
                CUtil.getDateTime(dateText, timeText);
                tagOut.value = CUtil.formatDate(dateText.value, this.dateFormat);
                if (this.capturing)
                {
                    this.captureBuffer += tagOut.value;
                    return true;
                }
                double yPos = CUtil.StringToDouble(args[2]);
                LayoutBounds bounds = new LayoutBounds();
                double textHeight;
                if (usePrinterLink)
                {
                    IntRef height = new IntRef(0);
                    if (0 != this.formData.measureText(tagOut.value,
                            1056, height, errorText))
                    {
                        this.logError(756, errorText.value);
                        return false;
                    }
                    textHeight = height.value / this.scale;
                }
                else
                {
                    textHeight = this.measureTextHeight(surface,
                            tagOut.value) / this.scale;
                }
                double lineHeight = textHeight * 1.4;
                if (!this.ensureSpace(yPos, lineHeight, surface, dryRun, forceMonochrome))
                {
                    return false;
                }
                if (yPos >= 0)
                {
                    yPos += this.baseY;
                    this.currentY = yPos;
                }
                else if (yPos == -1.0)
                {
                    yPos = this.currentY;
                }
                else
                {
                    yPos = this.currentY += this.lastHeight;
                }
                int flags;
                if (args[0].equalsIgnoreCase("R"))
                {
                    flags = 34;
                }
                else if (args[0].equalsIgnoreCase("C"))
                {
                    flags = 33;
                }
                else
                {
                    flags = 32;
                }
                bounds.set(
                        this.cursorX + CUtil.StringToDouble(args[1]) * this.scale,
                        this.cursorY + yPos * this.scale,
                        this.cursorX + (CUtil.StringToDouble(args[1]) + CUtil.StringToDouble(args[3]))
                                * this.scale,
                        this.cursorY + (yPos + textHeight) * this.scale);
                if (!dryRun && !this.dryRun)
                {
                    if (usePrinterLink)
                    {
                        if (0 != this.formData.drawText(tagOut.value, bounds, flags,
                                errorText))
                        {
                            this.logError(757, errorText.value);
                            return false;
                        }
                    }
                    else
                    {
                        tagOut.value = CUtil.left(
                                tagOut.value,
                                surface.paint.breakText(tagOut.value, true,
                                        bounds.getWidth(), null));
                        if ((flags & 2) != 0)
                        {
                            surface.paint.setTextAlign(Paint.Align.RIGHT);
                            surface.canvas.drawText(tagOut.value, bounds.getRight(),
                                    (float) (bounds.getTop() + textHeight * this.scale),
                                    surface.paint);
                        }
                        else if ((flags & 1) != 0)
                        {
                            surface.paint.setTextAlign(Paint.Align.CENTER);
                            surface.canvas.drawText(tagOut.value, bounds.getLeft()
                                    + bounds.getWidth() / 2,
                                    (float) (bounds.getTop() + textHeight * this.scale),
                                    surface.paint);
                        }
                        else
                        {
                            surface.paint.setTextAlign(Paint.Align.LEFT);
                            surface.canvas.drawText(tagOut.value, bounds.getLeft(),
                                    (float) (bounds.getTop() + textHeight * this.scale),
                                    surface.paint);
                        }
                    }
                }
                this.lastHeight = lineHeight;
                return true;
            }
            if (cmdText.value.equalsIgnoreCase("HA"))
            {
                if (argCount.value != 4)
                {
                    this.logError(594, CDadosCarregados.formatErrorText(5, "HA", -1, ""));
                    return false;
                }
                StringHolder dateText = new StringHolder("");
                StringHolder timeText = new StringHolder("");
                CUtil.getDateTime(dateText, timeText);
                tagOut.value = CUtil.formatTime(timeText.value,
                        this.timeFormat);
                if (this.capturing)
                {
                    this.captureBuffer += tagOut.value;
                    return true;
                }
                double yPos = CUtil.StringToDouble(args[2]);
                LayoutBounds bounds = new LayoutBounds();
                double textHeight;
                if (usePrinterLink)
                {
                    IntRef height = new IntRef(0);
                    if (0 != this.formData.measureText(tagOut.value,
                            1056, height, errorText))
                    {
                        this.logError(758, errorText.value);
                        return false;
                    }
                    textHeight = height.value / this.scale;
                }
                else
                {
                    textHeight = this.measureTextHeight(surface,
                            tagOut.value) / this.scale;
                }
                double lineHeight = textHeight * 1.4;
                if (!this.ensureSpace(yPos, lineHeight, surface, dryRun, forceMonochrome))
                {
                    return false;
                }
                if (yPos >= 0)
                {
                    yPos += this.baseY;
                    this.currentY = yPos;
                }
                else if (yPos == -1.0)
                {
                    yPos = this.currentY;
                }
                else
                {
                    yPos = this.currentY += this.lastHeight;
                }
                int flags;
                if (args[0].equalsIgnoreCase("R"))
                {
                    flags = 34;
                }
                else if (args[0].equalsIgnoreCase("C"))
                {
                    flags = 33;
                }
                else
                {
                    flags = 32;
                }
                bounds.set(
                        this.cursorX + CUtil.StringToDouble(args[1]) * this.scale,
                        this.cursorY + yPos * this.scale,
                        this.cursorX + (CUtil.StringToDouble(args[1]) + CUtil.StringToDouble(args[3]))
                                * this.scale,
                        this.cursorY + (yPos + textHeight) * this.scale);
                if (!dryRun && !this.dryRun)
                {
                    if (usePrinterLink)
                    {
                        if (0 != this.formData.drawText(tagOut.value, bounds, flags,
                                errorText))
                        {
                            this.logError(759, errorText.value);
                            return false;
                        }
                    }
                    else
                    {
                        tagOut.value = CUtil.left(
                                tagOut.value,
                                surface.paint.breakText(tagOut.value, true,
                                        bounds.getWidth(), null));
                        if ((flags & 2) != 0)
                        {
                            surface.paint.setTextAlign(Paint.Align.RIGHT);
                            surface.canvas.drawText(tagOut.value, bounds.getRight(),
                                    (float) (bounds.getTop() + textHeight * this.scale),
                                    surface.paint);
                        }
                        else if ((flags & 1) != 0)
                        {
                            surface.paint.setTextAlign(Paint.Align.CENTER);
                            surface.canvas.drawText(tagOut.value, bounds.getLeft()
                                    + bounds.getWidth() / 2,
                                    (float) (bounds.getTop() + textHeight * this.scale),
                                    surface.paint);
                        }
                        else
                        {
                            surface.paint.setTextAlign(Paint.Align.LEFT);
                            surface.canvas.drawText(tagOut.value, bounds.getLeft(),
                                    (float) (bounds.getTop() + textHeight * this.scale),
                                    surface.paint);
                        }
                    }
                }
                this.lastHeight = lineHeight;
                return true;
            }
            if (cmdText.value.equalsIgnoreCase("PN"))
            {
                if (argCount.value != 4)
                {
                    this.logError(595, CDadosCarregados.formatErrorText(5, "PN", -1, ""));
                    return false;
                }
                // PN prints the running page number, which EP increments. PT below prints
                // pageTotal the same way.
                tagOut.value = CUtil.intToString(this.pageNumber);
                if (this.capturing)
                {
                    this.captureBuffer += tagOut.value;
                    return true;
                }
                double yPos = CUtil.StringToDouble(args[2]);
                LayoutBounds bounds = new LayoutBounds();
                double textHeight;
                if (usePrinterLink)
                {
                    IntRef height = new IntRef(0);
                    if (0 != this.formData.measureText(tagOut.value,
                            1056, height, errorText))
                    {
                        this.logError(760, errorText.value);
                        return false;
                    }
                    textHeight = height.value / this.scale;
                }
                else
                {
                    textHeight = this.measureTextHeight(surface,
                            tagOut.value) / this.scale;
                }
                double lineHeight = textHeight * 1.4;
                if (!this.ensureSpace(yPos, lineHeight, surface, dryRun, forceMonochrome))
                {
                    return false;
                }
                if (yPos >= 0)
                {
                    yPos += this.baseY;
                    this.currentY = yPos;
                }
                else if (yPos == -1.0)
                {
                    yPos = this.currentY;
                }
                else
                {
                    yPos = this.currentY += this.lastHeight;
                }
                int flags;
                if (args[0].equalsIgnoreCase("R"))
                {
                    flags = 34;
                }
                else if (args[0].equalsIgnoreCase("C"))
                {
                    flags = 33;
                }
                else
                {
                    flags = 32;
                }
                bounds.set(
                        this.cursorX + CUtil.StringToDouble(args[1]) * this.scale,
                        this.cursorY + yPos * this.scale,
                        this.cursorX + (CUtil.StringToDouble(args[1]) + CUtil.StringToDouble(args[3]))
                                * this.scale,
                        this.cursorY + (yPos + textHeight) * this.scale);
                if (!dryRun && !this.dryRun)
                {
                    if (usePrinterLink)
                    {
                        if (0 != this.formData.drawText(tagOut.value, bounds, flags,
                                errorText))
                        {
                            this.logError(761, errorText.value);
                            return false;
                        }
                    }
                    else
                    {
                        tagOut.value = CUtil.left(
                                tagOut.value,
                                surface.paint.breakText(tagOut.value, true,
                                        bounds.getWidth(), null));
                        if ((flags & 2) != 0)
                        {
                            surface.paint.setTextAlign(Paint.Align.RIGHT);
                            surface.canvas.drawText(tagOut.value, bounds.getRight(),
                                    (float) (bounds.getTop() + textHeight * this.scale),
                                    surface.paint);
                        }
                        else if ((flags & 1) != 0)
                        {
                            surface.paint.setTextAlign(Paint.Align.CENTER);
                            surface.canvas.drawText(tagOut.value, bounds.getLeft()
                                    + bounds.getWidth() / 2,
                                    (float) (bounds.getTop() + textHeight * this.scale),
                                    surface.paint);
                        }
                        else
                        {
                            surface.paint.setTextAlign(Paint.Align.LEFT);
                            surface.canvas.drawText(tagOut.value, bounds.getLeft(),
                                    (float) (bounds.getTop() + textHeight * this.scale),
                                    surface.paint);
                        }
                    }
                }
                this.lastHeight = lineHeight;
                return true;
            }
            if (cmdText.value.equalsIgnoreCase("PT"))
            {
                if (argCount.value != 4)
                {
                    this.logError(880, CDadosCarregados.formatErrorText(5, "PT", -1, ""));
                    return false;
                }
                tagOut.value = CUtil.intToString(this.pageTotal);
                if (this.capturing)
                {
                    this.captureBuffer += tagOut.value;
                    return true;
                }
                double yPos = CUtil.StringToDouble(args[2]);
                LayoutBounds bounds = new LayoutBounds();
                double textHeight;
                if (usePrinterLink)
                {
                    IntRef height = new IntRef(0);
                    if (0 != this.formData.measureText(tagOut.value,
                            1056, height, errorText))
                    {
                        this.logError(760, errorText.value);
                        return false;
                    }
                    textHeight = height.value / this.scale;
                }
                else
                {
                    textHeight = this.measureTextHeight(surface,
                            tagOut.value) / this.scale;
                }
                double lineHeight = textHeight * 1.4;
                if (!this.ensureSpace(yPos, lineHeight, surface, dryRun, forceMonochrome))
                {
                    return false;
                }
                if (yPos >= 0)
                {
                    yPos += this.baseY;
                    this.currentY = yPos;
                }
                else if (yPos == -1.0)
                {
                    yPos = this.currentY;
                }
                else
                {
                    yPos = this.currentY += this.lastHeight;
                }
                int flags;
                if (args[0].equalsIgnoreCase("R"))
                {
                    flags = 34;
                }
                else if (args[0].equalsIgnoreCase("C"))
                {
                    flags = 33;
                }
                else
                {
                    flags = 32;
                }
                bounds.set(
                        this.cursorX + CUtil.StringToDouble(args[1]) * this.scale,
                        this.cursorY + yPos * this.scale,
                        this.cursorX + (CUtil.StringToDouble(args[1]) + CUtil.StringToDouble(args[3]))
                                * this.scale,
                        this.cursorY + (yPos + textHeight) * this.scale);
                if (!dryRun && !this.dryRun)
                {
                    if (usePrinterLink)
                    {
                        if (0 != this.formData.drawText(tagOut.value, bounds, flags,
                                errorText))
                        {
                            this.logError(761, errorText.value);
                            return false;
                        }
                    }
                    else
                    {
                        tagOut.value = CUtil.left(
                                tagOut.value,
                                surface.paint.breakText(tagOut.value, true,
                                        bounds.getWidth(), null));
                        if ((flags & 2) != 0)
                        {
                            surface.paint.setTextAlign(Paint.Align.RIGHT);
                            surface.canvas.drawText(tagOut.value, bounds.getRight(),
                                    (float) (bounds.getTop() + textHeight * this.scale),
                                    surface.paint);
                        }
                        else if ((flags & 1) != 0)
                        {
                            surface.paint.setTextAlign(Paint.Align.CENTER);
                            surface.canvas.drawText(tagOut.value, bounds.getLeft()
                                    + bounds.getWidth() / 2,
                                    (float) (bounds.getTop() + textHeight * this.scale),
                                    surface.paint);
                        }
                        else
                        {
                            surface.paint.setTextAlign(Paint.Align.LEFT);
                            surface.canvas.drawText(tagOut.value, bounds.getLeft(),
                                    (float) (bounds.getTop() + textHeight * this.scale),
                                    surface.paint);
                        }
                    }
                }
                this.lastHeight = lineHeight;
                return true;
            }
            // TP takes no arguments and has no effect beyond the argument check.
            if (cmdText.value.equalsIgnoreCase("TP"))
            {
                if (argCount.value != 0)
                {
                    this.logError(596, CDadosCarregados.formatErrorText(5, "TP", -1, ""));
                    return false;
                }
                return true;
            }
        }

        // The commands from here on are handled even inside blocks and while buffering. This keeps
        // nesting of PH, PD and LP tracked when drawing is suspended.
        if (cmdText.value.equalsIgnoreCase("PH"))
        {
            this.inPageHeader = true;
            this.pageHeaderBuffer = new StringBuilder();
            return true;
        }
        if (cmdText.value.equalsIgnoreCase("/PH"))
        {
            this.inPageHeader = false;
            this.pageHeaderText = this.pageHeaderBuffer.toString();
            this.pageHeaderBuffer = null;
            // An empty capture is kept as it is. Otherwise the tail is cut back through the last
            // "<".
            if (this.pageHeaderText.equals(""))
            {
                return true;
            }
            // Drop the trailing closing tag; the empty check stops the loop on text with no "<"
            while (!this.pageHeaderText.endsWith("<") && !this.pageHeaderText.equals(""))
            {
                this.pageHeaderText = CUtil.left(this.pageHeaderText,
                        this.pageHeaderText.length() - 1);
            }
            // After the loop the text ends in "<" or is empty, and this removes the "<". "abc<xyz"
            // becomes "abc".
            this.pageHeaderText = CUtil.left(this.pageHeaderText,
                    this.pageHeaderText.length() - 1);
            return true;
        }
        if (cmdText.value.equalsIgnoreCase("PF"))
        {
            this.autoHeight = true;
            this.baseY = 0;
            return true;
        }
        if (cmdText.value.equalsIgnoreCase("/PF"))
        {
            return true;
        }
        if (cmdText.value.equalsIgnoreCase("PD"))
        {
            if (argCount.value != 1)
            {
                this.logError(724, CDadosCarregados.formatErrorText(5, "PD", -1, ""));
                return false;
            }
            // The argument is one-based, so it is reduced by 1 before blockIndex.
            int index = this.blockIndex(
                    CUtil.StringToInt(args[0]) - 1);
            this.placeholderActive[index] = true;
            this.placeholderTexts[index] = "";
            // The index is pushed on a stack, so /PD closes the most recently opened PD. PD pairs
            // can nest.
            CUtil.pushValue(this.placeholderStack, CUtil.intToString(index));
            return true;
        }
        if (cmdText.value.equalsIgnoreCase("/PD"))
        {
            StringHolder indexText = new StringHolder("0");
            CUtil.popValue(this.placeholderStack, indexText);
            int index = CUtil.StringToInt(indexText.value);
            this.placeholderActive[index] = false;
            if (this.placeholderTexts[index].equals(""))
            {
                return true;
            }
            // As with /PH, the captured value is cut back through its last "<".
            while (!this.placeholderTexts[index].endsWith("<") && !this.placeholderTexts[index].equals(""))
            {
                this.placeholderTexts[index] = CUtil.left(this.placeholderTexts[index],
                        this.placeholderTexts[index].length() - 1);
            }
            this.placeholderTexts[index] = CUtil.left(this.placeholderTexts[index],
                    this.placeholderTexts[index].length() - 1);
            return true;
        }
        if (cmdText.value.equalsIgnoreCase("LP"))
        {
            if (argCount.value != 2)
            {
                this.logError(597, CDadosCarregados.formatErrorText(5, "LP", -1, ""));
                return false;
            }
            int index = this.blockIndex(
                    CUtil.StringToInt(args[0]) - 1);
            this.blockHeights[index] = CUtil.StringToDouble(args[1]);
            // A new list buffer is started only at the outermost level. Nested LP blocks write
            // into the buffer already open.
            if (!this.isRecordingList())
            {
                this.listBuffer = new StringBuilder();
            }
            this.listRecording[index] = true;
            this.listTexts[index] = "";
            // The index stack lets /LP close the innermost open LP.
            CUtil.pushValue(this.labelIndexHolder, CUtil.intToString(index));
            return true;
        }
        if (cmdText.value.equalsIgnoreCase("/LP"))
        {
            StringHolder indexText = new StringHolder("0");
            CUtil.popValue(this.labelIndexHolder, indexText);
            int index = CUtil.StringToInt(indexText.value);
            // listRecording[index] is cleared before the isRecordingList checks below, so those checks see the
            // state with this block already closed.
            this.listRecording[index] = false;
            if (!this.isRecordingList())
            {
                if (null == this.listBuffer)
                {
                    this.listTexts[index] = "";
                }
                else
                {
                    this.listTexts[index] = this.listBuffer
                            .toString();
                }
                this.listBuffer = null;
            }
            if (this.listTexts[index].equals(""))
            {
                return true;
            }
            // The loop also stops on an empty string, so text with no "<" is cut down to nothing.
            while (!this.listTexts[index].endsWith("<")
                    && !this.listTexts[index].equals(""))
            {
                this.listTexts[index] = CUtil.left(
                        this.listTexts[index],
                        this.listTexts[index].length() - 1);
            }
            this.listTexts[index] = CUtil.left(
                    this.listTexts[index],
                    this.listTexts[index].length() - 1);
            // Only the outermost /LP flows the finished block onto the page. Inner blocks are just
            // stored.
            if (!this.isRecordingList())
            {
                return this.flowBlockUntilDone(index, surface, dryRun, forceMonochrome);
            }
            return true;
        }
        // Any command not matched above is accepted without effect.
        return true;
    }

	
	/**
	 * Renders the command file onto a bitmap, a PDF page or the printer link, then repeats itself
	 * once per remaining copy unless singlePage is set. It returns false after logging and closing
	 * the session on any failure. A dry run only measures and leaves the content height in
	 * pageHeight.
	 */
	boolean renderDocument(String fileName, boolean dryRun, boolean singlePage, boolean forceMonochrome, double scale, boolean lastCopy, String jobName) {
        Bitmap bitmap;

		IntRef dpiX;
		IntRef dpiY;
		IntRef offsetX;
		IntRef offsetY;

		boolean usePrinterLink = false;

		// A non-null formData sends output through the printer link instead of a local surface. An
		// object-level dry run always forces the local surface and clears lastCopy.
		if (formData != null) usePrinterLink = true;
		if (this.dryRun) {
			usePrinterLink = false; lastCopy = false;
		}

		this.heightMeasured = false;
		this.itemCount = 0;
		this.lastHeight = 0;

		String[] args = new String[60];
		
		StringHolder cmd = new StringHolder("");
		StringHolder err = new StringHolder("");
		
		IntRef argCount = new IntRef(0);
		
		BmpFileReader session = new BmpFileReader(500);

		session.encoded = this.testMode;
		if (session.encoded) session.key = "xpto";
		
		if (!session.open(fileName)) {
			logError(555,CDadosCarregados.formatErrorText(0,fileName,1,""));
			return false;
		}
		
		this.layoutReader = session;
		
		// The header commands are read one after another in a fixed order: optional NI (copies),
		// then optional PR (scale), then optional PP (page geometry). Placing them in any other
		// order makes the later ones fall through to the main loop.
		if (!applyCommand(cmd,args,argCount,null,dryRun,forceMonochrome,true)) {
			logError(556,CDadosCarregados.getErrorText(4));
			session.close();
			return false;
		}
		if (cmd.value.equalsIgnoreCase("NI")) {
			if (argCount.value != 1) {
				logError(557,CDadosCarregados.formatErrorText(5,"NI",-1,""));
				session.close();
				return false;
			}

			// The NI count is used only when the caller has left copies negative, so an explicit
			// copy count from the caller wins.
			if (this.copies < 0) this.copies = CUtil.StringToInt(args[0]);
			
			if (!applyCommand(cmd,args,argCount,null,dryRun,forceMonochrome,true)) {
				logError(558,CDadosCarregados.getErrorText(4));
				session.close();
				return false;
			}
		}

        // A zero scale means 4.0 units per page unit here. For example, a 210 x 297 page with no
        // margins becomes an 840 x 1188 bitmap. PR overrides this, and on the printer link a zero
        // scale is instead taken from the printer's vertical DPI.
        if (scale != 0) this.scale = scale;
		else this.scale = 4.0;
		
		if (cmd.value.equalsIgnoreCase("PR")) {
			if (argCount.value != 1) {
				logError(599,CDadosCarregados.formatErrorText(5,"PR",-1,""));
				session.close();
				return false;
			}
			this.scale = CUtil.StringToDouble(args[0]);
			if (!applyCommand(cmd, args, argCount, null, dryRun, forceMonochrome, true)) {
				logError(559,CDadosCarregados.getErrorText(4));
				session.close();
				return false;
			}
		}
			
		cursorX = 0; cursorY = 0;
		
		if (cmd.value.equalsIgnoreCase("PP")) {
			if (argCount.value != 6) {
				logError(560,CDadosCarregados.formatErrorText(5,"PP",-1,""));
				session.close();
				return false;
			}

			pageWidth = CUtil.StringToDouble(args[0]);
			pageHeight = CUtil.StringToDouble(args[1]);
			marginLeft = CUtil.StringToDouble(args[2]);
			marginTop = CUtil.StringToDouble(args[3]);
			marginRight = CUtil.StringToDouble(args[4]);
			marginBottom = CUtil.StringToDouble(args[5]);

			// givenPageHeight keeps the height given by PP. When PP has a zero height, printZebraImages
			// sends "GAP 0,0".
			givenPageHeight = pageHeight;			
		} 
		else {
            pageWidth = 210.0;
            pageHeight = 297.0;
            
            marginLeft = 0; marginTop = 0;
            marginRight = 0; marginBottom = 0;
		}

		if (CDadosCarregados.printerType == -23) {
			if (!dryRun) {
				if (pageHeight > 0 && marginTop > 0) {
					pageHeight -= 1.0;
					marginTop -= 1.0;
				}
				if (pageWidth > 0 && marginLeft > 0) {
					pageWidth -= 1.0;
					marginLeft -= 1.0;
				}
			}
		}
		else if (CDadosCarregados.printerType == -27) {
			// Widths are snapped to 72 or 104, and the difference is split into the left margin.
			// For example, width 80 becomes 104 with marginLeft += 12, and width 58 becomes 72
			// with marginLeft += 7.
			if (pageWidth > 72) {
				if (pageWidth < 104) marginLeft += (104.0 - pageWidth) / 2.0;
				pageWidth = 104.0;
			}
			else {
				if (pageWidth < 72) marginLeft += (72.0 - pageWidth) / 2.0;
				pageWidth = 72.0;
			}
		}

		// With no page height under an object-level dry run, nothing is rendered and one page is
		// reported.
		if (pageHeight == 0 && this.dryRun) {
			this.pageNumber = 1;			
			session.close();
			return true;
		}
		
		// Without a page height, run a measuring pass first
		if (pageHeight == 0 && !dryRun) {
			// The measuring pass runs with the PDF document hidden, so it draws into a throwaway
			// bitmap and starts no PDF page. That pass writes the measured height into
			// this.pageHeight, which the rest of this call then uses.
			PdfDocument saved = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				saved = this.pdfDocument;
				this.pdfDocument = null;
			}			
			
			renderDocument(fileName,true,singlePage,forceMonochrome,scale,false,"");
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) this.pdfDocument = saved;
			
			// The nested call replaced this.layoutReader with its own closed one, so this call's open
			// session must be restored before reading on.
			this.layoutReader = session;
			this.heightMeasured = true;
			this.itemCount = 0;
		}

	    // When pageHeight is zero, contentHeight is the provisional surface height used for
	    // measuring. Its value is replaced by the measured content height after the loop.
	    contentHeight = 250.0;
	    this.pageNumber = 1;
	    lastHeight = 0;
	    currentY = 0;
		this.accepting = true;
		this.capturing = false;
		this.inPageHeader = false;
		inFooter = false;
		this.autoHeight = false;
		this.pageHeaderText = "";
		this.baseY = 0;
		this.autoPage = false;
		tempFileCounter = 0;
		pageHeaderReadPos = -1;
		footerReadPos = -1;
		charMapCount = 0;
		
		dateFormat = "YYYY-MM-DD";
		timeFormat = "HH:MM:SS";
		decimalSeparator = ".";
		thousandsSeparator = "";

		strikeThrough = false;
		underline = false;
		italic = false;
		bold = false;
		fontName = "Courier New";
	    fontSize = 16.0;
	    charWidth = 16.0;
	    fontColor = Color.BLACK;

		colorUsed = false;
		
		PageSurface surface = null;
		
		// Render to an own bitmap or PDF page
		if (!usePrinterLink) {
			if (this.pdfDocument == null) {
				// The bitmap covers only the printable area, with the margins subtracted, and is
				// truncated to whole pixels.
				int surfaceWidth = (int) ((this.pageWidth - this.marginLeft - this.marginRight) * this.scale);
				
				double surfaceHeight;				
				if (this.pageHeight > 0) surfaceHeight = this.pageHeight;
				else surfaceHeight = contentHeight;				
				
				surfaceHeight = (surfaceHeight - this.marginTop - this.marginBottom) * this.scale;
				
				try {
					bitmap = Bitmap.createBitmap(surfaceWidth, (int) surfaceHeight,Bitmap.Config.ARGB_8888);
				}
				catch (Exception ex) {
					logError(561,CDadosCarregados.getErrorText(16));
					session.close();
					return false;
				}
	
				// The background is painted white only for real output. Measuring passes skip it.
				if (!dryRun && !this.dryRun) bitmap.eraseColor(Color.WHITE);
				
				Canvas canvas = new Canvas();
				canvas.setBitmap(bitmap);
				
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setDither(true);
				paint.setColor(Color.BLACK);
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				paint.setStrokeJoin(Paint.Join.BEVEL);
				paint.setStrokeCap(Paint.Cap.SQUARE);
				
				surface = new PageSurface();
				surface.bitmap = bitmap;
				surface.canvas = canvas;
				surface.paint = paint;
			}
			else {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) surface = null;
				else {					
					// A PDF page spans the full page size, unlike the bitmap. The canvas is
					// therefore translated by the margins below, so that drawing coordinates match
					// the bitmap case.
					pageInfo = new PdfDocument.PageInfo.Builder((int) (this.pageWidth * this.scale),(int) (this.pageHeight * this.scale),1).create();
	
					page = pdfDocument.startPage(pageInfo);
					
					Paint paint = new Paint();
					paint.setAntiAlias(true);
					paint.setDither(true);
					paint.setColor(Color.BLACK);
					paint.setStyle(Paint.Style.FILL_AND_STROKE);
					paint.setStrokeJoin(Paint.Join.BEVEL);
					paint.setStrokeCap(Paint.Cap.SQUARE);				
				
					surface = new PageSurface();
					surface.bitmap = null;
					surface.canvas = page.getCanvas();
					surface.paint = paint;
					
					surface.canvas.translate((float) (this.marginLeft * this.scale),(float) (this.marginTop * this.scale));
				}
			}
		}
		// Render through the printer link
		else {
			String docName = "";
			if (!dryRun) docName = jobName;
			else docName = "K_DETERMINE_HEIGHT_K";
			
			if (formData.beginDocument(docName,err) != 0) {
				logError(727,err.value);
				session.close();
				return false;
			}
			
			dpiX = new IntRef(0); dpiY = new IntRef(0); offsetX = new IntRef(0); offsetY = new IntRef(0);
			
			if (formData.getPageMetrics(dpiX,dpiY,offsetX,offsetY,err) != 0) {
				logError(725,err.value);
				session.close();
				return false;
			}
			
			if (scale == 0) this.scale = CUtil.dpiToScale((double) dpiY.value);
			
			// The cursor starts at the margin in device units, minus the printer's own unprintable
			// offset.
			cursorX = this.marginLeft * this.scale - offsetX.value;
			cursorY = this.marginTop * this.scale - offsetY.value;
		}

		restoreMemoryValues();

		if (cmd.value.equalsIgnoreCase("PP") && !applyCommand(cmd,args,argCount,surface,dryRun,forceMonochrome,false)) {
			logError(564,CDadosCarregados.getErrorText(4));
			session.close();
			return false;			
		}
		
		// Commands are applied until EF has been read. Any failing command aborts the whole
		// document.
		while (!cmd.value.equalsIgnoreCase("EF")) {
			if (!accepting) {
				if (!applyCommand(cmd,args,argCount,surface,dryRun,forceMonochrome,false)) {
					logError(569,CDadosCarregados.getErrorText(10));
					session.close();
					return false;
				}
			}
			else {				
				if (!applyCommand(cmd,args,argCount,surface,dryRun,forceMonochrome,false)) {
					logError(571,CDadosCarregados.getErrorText(10));
					session.close();
					return false;
				}				
			}			
		}
		
		if (pageHeight == 0) {
			contentHeight = currentY + lastHeight + baseY;
		}
		
		if (usePrinterLink) {
			if (formData.endDocument(err) != 0) {
				logError(726,err.value);
				session.close();
				return false;
			}
		}
		else {
			if (!flushPage(surface,dryRun,forceMonochrome,false)) {
				session.close();
				return false;
			}
		}
		
		session.close();
		
		if (dryRun || this.dryRun) {
           // The measured height includes both margins, so a later pass can subtract them again
           // like a height given by PP.
           this.pageHeight = currentY + lastHeight + baseY + this.marginTop + this.marginBottom;
           return true;
		}

		// Single-page callers handle copies themselves, so copies is not decremented here.
		if (singlePage) return true;

		this.copies = this.copies - 1;
		
		if (this.copies > 0) {
			// Each further copy reopens and re-renders the file from the start.
			return(renderDocument(fileName,false,singlePage,forceMonochrome,scale,lastCopy, jobName));
		}
		
		return true;		
	}

	/**
	 * Renders the document to PCX images at scale 8.0, then sends each image as a download
	 * followed by a print command. Pages numbered 1 up to pageCount - 1 are sent, so a pageCount
	 * still at 1 sends nothing.
	 */
	boolean printZebraImages(String fileName) {
		int readCount;
		int i;
		long fileSize;
		String pcxPath;
	    java.io.FileInputStream file;
	    
	    File tempDir = new File(CUtil.formatDirPath(this.basePath,false) + "KPrinter_Temp");
	    tempDir.mkdirs();

	    this.baseName = CUtil.resolvePath(CUtil.formatDirPath(this.basePath,false) + "KPrinter_Temp\\KPrinter_ZEBRA.PCX");
	    
	    this.pageCount = 1;
	    
		if (!renderDocument(fileName,false,true,true,8.0,false,"")) return(false);

		if (this.dryRun) return(true);
		
		// Print single images
	    
		for (i = 1; i < this.pageCount; i++) {

		    this.bufferLength = 0;
		    
		    pcxPath = CUtil.resolvePath(CUtil.formatDirPath(this.basePath,false) + "KPrinter_Temp\\KPrinter_ZEBRA_" + CUtil.padNumber(i,3) + ".PCX");
		    
		    fileSize = CUtil.getFileSize(pcxPath);
		    
		    // The DOWNLOAD line declares the file size, so the bytes appended next must be exactly
		    // the whole file.
		    appendText("DOWNLOAD F,\"KalipsoT.PCX\"," + CUtil.LongToString(fileSize) + ",");
		    buffer[bufferLength] = 0;
		    
		    try  {
		    	file = new java.io.FileInputStream(pcxPath);
		    }
		    catch (Exception ex) {
		        logError(259,"Error opening image file for printing!\r\n" + ex.getMessage());
		        return(false);        	
		    }
		    
		    // Append the PCX image to the buffer
		    while (true) {
		    	// Room for a full 8192-byte read is made before every read, because read writes
		    	// straight into buffer at bufferLength.
		    	ensureCapacity(8192);
		    	
		        try {
		        	readCount = file.read(buffer,this.bufferLength,8192);
		        }
		        catch (Exception ex) {
		            logError(260,"Error reading image file for printing!");
		            try {
		            	file.close();
		            }
		            catch (Exception ex1) {}
		            return(false);
		        }

		        if (readCount <= 0) break;

		        this.bufferLength += readCount;	            
		    }
		    
		    try {
		    	file.close();
		    }
		    catch (Exception ex) {}
	            	    
		    appendText("SIZE " + CUtil.DoubleToString(this.pageWidth,12,0) + " mm," + CUtil.DoubleToString(this.pageHeight,12,0) + " mm" + this.lineEnd);
		    
		    if (givenPageHeight == 0) appendText("GAP 0,0" + this.lineEnd);
		    appendText("CLS" + this.lineEnd);
		    appendText("PUTPCX 0,0,\"KalipsoT.PCX\"" + this.lineEnd);
		    appendText("PRINT 1,1" + this.lineEnd);
		    if (!sendBuffer(512,CDadosCarregados.sendTimeout)) return(false);
		}
		
		copies = copies - 1;
		
		// Every extra copy re-renders the document and resends all images.
		if (copies > 0) return(printZebraImages(fileName));
		
		return(true);
	}

	/**
	 * Renders the document to 1-bit PCX images and converts each run-length line into PCL
	 * compression mode 1 rows. The rows are framed by the raster commands sent before and after
	 * them.
	 */
	boolean printPclImages(String fileName) {
		byte head;
		byte runLength;
		byte runByte;
		int i;
		int j;
		int k;
		int readCount;
		int width;
		int height;
		int bytesPerLine;
		long filePos;
		int lineBytes;
		int outCount;
		int bits;
		int skip;
		int excess;
		long fileSize;
		String pcxPath;
	    java.io.FileInputStream file;
	    
	    byte[] temp;
	    byte[] line;
	    
		File tempDir = new File(CUtil.formatDirPath(this.basePath,false) + "KPrinter_Temp");
	    tempDir.mkdirs();
	            
	    this.baseName = CUtil.resolvePath(CUtil.formatDirPath(this.basePath,false) + "KPrinter_Temp\\KPrinter_PCL.PCX");
	            
	    this.pageCount = 1;
	    
		// The render scale is derived from 150 DPI to match the "*t150R" resolution sent below.
		// Both must change together.
		if (!renderDocument(fileName,false,true,true,CUtil.dpiToScale(150.0),false,"")) return(false);
		
		if (this.dryRun) return(true);
		
		String ESC = String.valueOf((char) 27);

		// Print single images
		for (i = 1; i < this.pageCount; i++) {
		    
		    this.bufferLength = 0;
		    
		    pcxPath = CUtil.resolvePath(CUtil.formatDirPath(this.basePath,false) + "KPrinter_Temp\\KPrinter_PCL_" + CUtil.padNumber(i,3) + ".PCX");
		    
		    fileSize = CUtil.getFileSize(pcxPath);
		    
		    try  {
		    	file = new java.io.FileInputStream(pcxPath);
		    }
		    catch (Exception ex) {
		    	logError(813,"Error opening image file for printing!");
		        return(false);        	
		    }
			
			// Read PCX header data
			temp = new byte[128];		    
			
		    try {
		    	readCount = file.read(temp,0,128);
		    }
		    catch (Exception ex) {
		    	logError(814,"Error reading image file header for printing!\r\n" + ex.getMessage());
		        try { file.close(); } catch (Exception ex1) {}
		        return(false);
		    }

		    if (readCount != 128) {
		    	logError(817,"Error reading image file header for printing!");
		        try { file.close(); } catch (Exception ex1) {}
		        return(false);
		    }
		    
		    // The PCX header stores Xmax and Ymax as little-endian inclusive maxima, hence the +
		    // 1. For example, bytes 0x3F 0x02 give 575, which makes a width of 576 pixels.
		    width = CUtil.unsignedByte(temp[8]) + 256 * CUtil.unsignedByte(temp[9]);
		    width = width + 1;
		    
		    height = CUtil.unsignedByte(temp[10]) + 256 * CUtil.unsignedByte(temp[11]);
		    height = height + 1; 
		    
		    bytesPerLine = CUtil.unsignedByte(temp[66]) + 256 * CUtil.unsignedByte(temp[67]);

			// PCL header
		    appendText(ESC + "E");
		    appendText(ESC + "&l0O");
		    appendText(ESC + "&l0U");
		    appendText(ESC + "&l0Z");
		    appendText(ESC + "&a0L");
		    appendText(ESC + "&a0M");
		    appendText(ESC + "&l0E");
		    appendText(ESC + "&a0H");
		    appendText(ESC + "&a0V");
		    appendText(ESC + "*r0F");
		    
		    appendText(ESC + "*t" + "150" + "R");
		    appendText(ESC + "*r" + CUtil.LongToString(height) + "T");		    
		    appendText(ESC + "*r" + CUtil.LongToString(width) + "S");		    
		    appendText(ESC + "*r1A");
		    
		    appendText(ESC + "*r1U");
		    		    
		    // Each source byte can yield one output pair, so a line needs at most twice
		    // bytesPerLine.
		    line = new byte[bytesPerLine * 2];		    
		    temp = new byte[1];		    
			
		    // Convert the PCX run-length data into compressed PCL rows
		    
		    try {
		    	// One byte is always read ahead into temp[0], and filePos is the file offset of
		    	// that byte. Data starts right after the 128-byte header.
		    	readCount = file.read(temp,0,1);
		    }
		    catch (Exception ex) {
		    	logError(815,"Error reading image file for printing!\r\n" + ex.getMessage());
		        try { file.close(); } catch (Exception ex1) {}
		        return(false);        				    		    	
		    }
		    
		    if (readCount != 1) {
		    	logError(818,"Error reading image file for printing!");
		        try { file.close(); } catch (Exception ex1) {}
		        return(false);        				    		    	
		    }
		    
		    filePos = 128;
		    
			while (filePos < fileSize) {
				lineBytes = 0; outCount = 0; k = 0; bits = 0;
							    
				while (lineBytes < bytesPerLine && filePos < fileSize) {
					head = temp[0];
			    
					// A byte with both top bits set is a run count in its low six bits, so 0xC5
					// repeats the next byte 5 times. Pixel bytes are inverted before output.
					if ((CUtil.unsignedByte(head) & 0xC0) != 0 && (CUtil.unsignedByte(head) & 0xC0) == 0xC0) {
						if ((CUtil.unsignedByte(head) & 0xC0) == 0xC0) {
							// Run of a repeated byte
						    runLength = CUtil.charToByte((char) (CUtil.unsignedByte(head) & 0x3F));
				
							lineBytes += CUtil.unsignedByte(runLength);
			
							filePos++;
							try {
						    	file.read(temp,0,1);
							}
							catch (Exception ex) {}
									
							runByte = CUtil.charToByte((char) (~ CUtil.unsignedByte(temp[0])));
							filePos++;
							try {
						    	file.read(temp,0,1);
							}
							catch (Exception ex) {}

							bits += CUtil.unsignedByte(runLength) * 8;	  
							      
							// skip counts the whole bytes of this run that lie past the image
							// width. For example, width 576 and bits 584 give skip = 1.
							if (bits > width) skip = (int) Math.ceil((bits - width) / 8.0);
							else skip = 0;
														
							if (skip < CUtil.unsignedByte(runLength)) {
								// Mode 1 pairs are a repeat count minus one, followed by the byte.
								// A run of 5 with no skip is written as 4 followed by the byte.
								line[k] = CUtil.charToByte((char) (CUtil.unsignedByte(runLength) - 1 - skip));	    
								k++;
								line[k] = runByte;
								k++;
								outCount += 2;
							}
								
							if (bits > width) {
								line[k] = 0;		
								line[k + 1] = runByte; 
								// The partial trailing byte keeps only its bits inside the width.
								// For example, excess 3 masks with 0xF8, which clears the low 3
								// bits.
								excess = (bits - width) % 8;								
								
								if (excess == 1) line[k + 1] = CUtil.charToByte((char) (CUtil.unsignedByte(line[k + 1]) & 0xFE));
								else if (excess == 2) line[k + 1] = CUtil.charToByte((char) (CUtil.unsignedByte(line[k + 1]) & 0xFC));
								else if (excess == 3) line[k + 1] = CUtil.charToByte((char) (CUtil.unsignedByte(line[k + 1]) & 0xF8));
								else if (excess == 4) line[k + 1] = CUtil.charToByte((char) (CUtil.unsignedByte(line[k + 1]) & 0xF0));
								else if (excess == 5) line[k + 1] = CUtil.charToByte((char) (CUtil.unsignedByte(line[k + 1]) & 0xE0));
								else if (excess == 6) line[k + 1] = CUtil.charToByte((char) (CUtil.unsignedByte(line[k + 1]) & 0xC0));
								else if (excess == 7) line[k + 1] = CUtil.charToByte((char) (CUtil.unsignedByte(line[k + 1]) & 0x80));
								else continue;

								k += 2;
								outCount += 2;
							}
						}		
					}
					else {
						// Single literal byte
						runByte = CUtil.charToByte((char) (~ CUtil.unsignedByte(head)));
						line[k] = 0;												
						line[k + 1] = runByte;																

						filePos++;
						try {
					    	file.read(temp,0,1);
						}
						catch (Exception ex) {}

						lineBytes++;
						bits += 8;
						
						if (bits > width) {							
							excess = bits - width;
							if (excess == 1) line[k + 1] = CUtil.charToByte((char) (CUtil.unsignedByte(line[k + 1]) & 0xFE));
							else if (excess == 2) line[k + 1] = CUtil.charToByte((char) (CUtil.unsignedByte(line[k + 1]) & 0xFC));
							else if (excess == 3) line[k + 1] = CUtil.charToByte((char) (CUtil.unsignedByte(line[k + 1]) & 0xF8));
							else if (excess == 4) line[k + 1] = CUtil.charToByte((char) (CUtil.unsignedByte(line[k + 1]) & 0xF0));
							else if (excess == 5) line[k + 1] = CUtil.charToByte((char) (CUtil.unsignedByte(line[k + 1]) & 0xE0));
							else if (excess == 6) line[k + 1] = CUtil.charToByte((char) (CUtil.unsignedByte(line[k + 1]) & 0xC0));
							else if (excess == 7) line[k + 1] = CUtil.charToByte((char) (CUtil.unsignedByte(line[k + 1]) & 0x80));
							else continue;
						}
								
						k += 2;
						outCount += 2;
					}
				}		
							
				if (line[0] == '1' && line[1] == '\0') appendText(ESC + "*b1Y");
				else {
					appendText(ESC + "*b1m" + CUtil.LongToString(outCount) + "W");
					
					for (j = 0; j < outCount; j++) appendByte(line[j]);
				}
			}
			    
		    try {
		    	file.close();
		    }
		    catch (Exception ex) {}

			appendText(ESC + "*rC");
			appendText(ESC + "E");			
			
			buffer[bufferLength] = '\0';
			
			if (!sendBuffer(512,CDadosCarregados.sendTimeout)) return(false);
		}
		
		copies = copies - 1;
		
		if (copies > 0) return(printPclImages(fileName));
		return(true);
	}

	/**
	 * Renders labels at scale 8.0. Types -3, -15, -5 and -17 get PCX images with their own command
	 * framing, and all other types get BMP images embedded through printBmpFile between ^XA and
	 * ^XZ.
	 */
	boolean printZebraLabels(String fileName) {
		int readCount;
		int i;
		long fileSize;
		String pageFile;
	    java.io.FileInputStream file;
		
	    File tempDir = new File(CUtil.formatDirPath(this.basePath,false) + "KPrinter_Temp");
	    tempDir.mkdirs();
	    
		if ((CDadosCarregados.printerType == -3) || (CDadosCarregados.printerType == -15) || (CDadosCarregados.printerType == -5) || (CDadosCarregados.printerType == -17)) {
				
		    this.baseName = CUtil.resolvePath(CUtil.formatDirPath(this.basePath,false) + "KPrinter_Temp\\KPrinter_ZEBRA.PCX");
	
		}
		else {
		
		    this.baseName = CUtil.resolvePath(CUtil.formatDirPath(this.basePath,false) + "KPrinter_Temp\\KPrinter_ZEBRA.BMP");
		}
	    
	    this.pageCount = 1;
	    
		if (!renderDocument(fileName,false,true,true,8.0,false,"")) return(false);
		if (this.dryRun) return(true);
		
		if ((CDadosCarregados.printerType == -3) || (CDadosCarregados.printerType == -15) || (CDadosCarregados.printerType == -5) || (CDadosCarregados.printerType == -17)) {
	
			// Print single images
		    for (i = 1; i < this.pageCount; i++) {
	
			    this.bufferLength = 0;

			    pageFile = CUtil.resolvePath(CUtil.formatDirPath(this.basePath,false) + "KPrinter_Temp\\KPrinter_ZEBRA_" + CUtil.padNumber(i,3) + ".PCX");
			    
			    if ((CDadosCarregados.printerType == -3) || (CDadosCarregados.printerType == -15)) {
				    appendText("! " + CUtil.DoubleToString(this.marginLeft * this.scale,12,0) + " 200 200 " + CUtil.DoubleToString(this.pageHeight * this.scale,12,0) + " 1" + this.carriageReturn + this.lineFeed);
			        appendText("PCX 0 0" + this.carriageReturn + this.lineFeed);    				    	
			    }
			    else {			    
					appendText(this.lineFeed + "N" + this.lineFeed);
					appendText("GK\"MIS_TEMP\"" + this.lineFeed);				    
					appendText("GK\"MIS_TEMP\"" + this.lineFeed);
					
				    fileSize = CUtil.getFileSize(pageFile);
				    
				    // The GM line declares the file size, so the appended bytes must be the whole
				    // file.
				    appendText("GM\"MIS_TEMP\"" + CUtil.LongToString(fileSize) + this.lineFeed);
			    }
		    
			    buffer[bufferLength] = 0;
			    			    
			    try  {
			    	file = new java.io.FileInputStream(pageFile);
			    }
			    catch (Exception ex) {
			        logError(259,"Error opening image file for printing!" + ex.getMessage());
			        return(false);        	
			    }
			    
			    // Append the PCX image to the buffer
			    while (true) {
			    	ensureCapacity(8192);

			    	try {
			    		readCount = file.read(buffer,this.bufferLength,8192);
			    	}
			    	catch (Exception ex) {
			            logError(811,"Error reading image file for printing!");
			            try {
			            	file.close();
			            }
			            catch (Exception ex1) {}
			            return(false);
			        }

			        if (readCount <= 0) break;

			        this.bufferLength += readCount;	            
			    }
			    
			    try {
			    	file.close();
			    }
			    catch (Exception ex) {}
		            	    
				if ((CDadosCarregados.printerType == -3) || (CDadosCarregados.printerType == -15)) {
					appendText("PRINT" + this.carriageReturn + this.lineFeed);
				}
				else {					
				    appendText("q" + CUtil.DoubleToString(this.pageWidth * this.scale,12,0) + this.lineFeed);
				    appendText("Q1,0" + this.lineFeed);
				    appendText("R0,0" + this.lineFeed);
			        appendText("GG0,0,\"MIS_TEMP\"" + this.lineFeed);
	
				    appendText("P1" + this.lineFeed);
			    
					appendText("GK\"MIS_TEMP\"" + this.lineFeed);				    
					appendText("GK\"MIS_TEMP\"" + this.lineFeed);		        

			    }
			    
			    if (!sendBuffer(512,CDadosCarregados.sendTimeout)) return(false);
		    }
		}
		else {
		    for (i = 1; i < this.pageCount; i++) {

		    	this.bufferLength = 0;
		    	
			    pageFile = CUtil.resolvePath(CUtil.formatDirPath(this.basePath,false) + "KPrinter_Temp\\KPrinter_ZEBRA_" + CUtil.padNumber(i,3) + ".BMP");
			    
			    // Print settings
			    
			    appendText("^XA^MNN^MUD^PON^LL" + CUtil.DoubleToString(this.pageHeight * this.scale,12,0));
			    
				if (!printBmpFile(pageFile)) return(false);
			    			    
			    appendText("^XZ");
			    
			    if (!sendBuffer(512,CDadosCarregados.sendTimeout)) return(false);
		    }
		}
		
		copies = copies - 1;
		
		// Each extra copy re-renders the document and resends every label.
		if (copies > 0) return(printZebraLabels(fileName));		

		return(true);
	}


   /**
    * Appends a 1-bit BMP file to the output as a binary graphic-field command, turning its
    * bottom-up rows into top-down order. Returns false after logging on any open or format error,
    * and the reader is closed on every path past a successful open.
    */
   boolean printBmpFile(String sourcePath) {

      BmpFileReader bmpFileReader = new BmpFileReader(1000);

      if(!bmpFileReader.open(sourcePath)) {
         logError(819, "Error opening temporary image file for printing!");

         return false;
      }

      ByteCell byteCell = new ByteCell((byte)0);

      StringHolder readStringHolder = new StringHolder("");
      StringHolder readFileOffsetStringHolder = new StringHolder("");
      StringHolder headerLengthStringHolder = new StringHolder("");
      StringHolder widthStringHolder = new StringHolder("");
      StringHolder heightStringHolder = new StringHolder("");

      int readCount = bmpFileReader.read(2, readStringHolder);

      if(readCount != 2) {
         logError(135, "Invalid BMP file format!");

         bmpFileReader.close();
         return false;
      }

      if(!readStringHolder.value.equals("BM")) {
         logError(136, "Invalid BMP file format!");

         bmpFileReader.close();
         return false;
      }

      // The file size and reserved fields are read and not used.
      readCount = bmpFileReader.read(8, readStringHolder);

      if(readCount != 8) {
         logError(137, "Invalid BMP file format!");

         bmpFileReader.close();
         return false;
      }

      readCount = bmpFileReader.read(4, readFileOffsetStringHolder);

      if(readCount != 4) {
         logError(138, "Invalid BMP file format!");

         bmpFileReader.close();
         return false;
      }

      readCount = bmpFileReader.read(4, headerLengthStringHolder);

      if(readCount != 4) {
         logError(139, "Invalid BMP file format!");

         bmpFileReader.close();
         return false;
      }

      readCount = bmpFileReader.read(4, widthStringHolder);

      if(readCount != 4) {
         logError(140, "Invalid BMP file format!");

         bmpFileReader.close();
         return false;
      }

      readCount = bmpFileReader.read(4, heightStringHolder);

      if(readCount != 4) {
         logError(141, "Invalid BMP file format!");

         bmpFileReader.close();
         return false;
      }

      // The planes field is read and discarded.
      readCount = bmpFileReader.read(2, readStringHolder);

      if(readCount != 2) {
         logError(142, "Invalid BMP file format!");

         bmpFileReader.close();
         return false;
      }

      readCount = bmpFileReader.read(2, readStringHolder);

      // The bit count, stored little-endian, must be 1, so only 1-bit monochrome bitmaps are
      // accepted.
      if(readCount != 2 || !readStringHolder.value.equals(new StringBuilder().append((char)1).append((char)0).toString())) {
         logError(143, "Invalid BMP file format!");

         bmpFileReader.close();
         return false;
      }

      int headerLength = (int)readLittleEndian(headerLengthStringHolder.value, 4);
      // The first 16 bytes of the info header (size, width, height, planes, bit count) are already
      // read, so a 40-byte header leaves 24 bytes to skip.
      int bytesToRead = headerLength - 16;

      readCount = bmpFileReader.read(bytesToRead, readStringHolder);

      if (readCount != bytesToRead) {
         logError(144, "Invalid BMP file format!");

         bmpFileReader.close();
         return false;
      }

      // Only the first palette byte is checked. When it is 0, every data byte is inverted below.
      readCount = bmpFileReader.read(1, readStringHolder);

      if (readCount != 1) {
         logError(143, "Invalid BMP file format!");

         bmpFileReader.close();
         return false;
      }

      boolean invertColors = false;
      if (readStringHolder.value.charAt(0) == (char)0) {
         invertColors = true;
      }

      // This skips the rest of the palette up to the pixel data by subtracting the 14-byte file
      // header, the info header and the one palette byte already read. Offset 62 with a 40-byte
      // header leaves 62 - 14 - 40 - 1 = 7 bytes.
      int paletteBytesToSkip = (int)readLittleEndian(readFileOffsetStringHolder.value, 4) - 14 - headerLength - 1;

      readCount = bmpFileReader.read(paletteBytesToSkip, readStringHolder);

      if (readCount != paletteBytesToSkip) {
         logError(144, "Invalid BMP file format!");

         bmpFileReader.close();
         return false;
      }

      int width = (int)readLittleEndian(widthStringHolder.value, 4);
      int height = (int)readLittleEndian(heightStringHolder.value, 4);

      // Width 100 and height 50 give rowBytes 13 and 650 bytes of output. The BMP row is padded to
      // a multiple of 4, which makes it 16 bytes.
      double rowBytes = Math.ceil((double)width / 8.0);
      double rowCount = (double)height;
      double imageByteCount = rowCount * rowBytes;
      int paddedRowBytes = (int)Math.ceil(rowBytes / 4.0) * 4;
      byte[] remainderBitMask = new byte[]{(byte)0xFF,
                                           (byte)0xFE,
                                           (byte)0xFC,
                                           (byte)0xF8,
                                           (byte)0xF0,
                                           (byte)0xE0,
                                           (byte)0xC0,
                                           (byte)0x80,
                                           (byte)0x00};

      // The header carries the total byte count twice and then the bytes per row, which is 650,
      // 650 and 13 for a 100 x 50 image. The raw bytes follow it.
      this.appendText("^GFB," +
                      CUtil.DoubleToString(imageByteCount,12,0) + "," +
                      CUtil.DoubleToString(imageByteCount,12,0) + "," +
                      CUtil.DoubleToString(rowBytes,12,0) + ",");

      // Room for the whole bitmap is reserved up front because rows are written out of order.
      this.ensureCapacity((int)imageByteCount);

      // BMP rows are stored bottom-up, so rows are written from the end of the buffer backwards
      this.bufferLength += imageByteCount;
      // bufferLength is first moved past the whole image so its end can be saved, then set to the
      // start of the last row, where the first BMP row belongs.
      int savePosition = this.bufferLength;
      this.bufferLength -= rowBytes;
      int rowPosition = this.bufferLength;
      int rowByteIndex = 0;

      // Bytes are consumed until readByte reports the end of the file.
      while(bmpFileReader.readByte(byteCell)) {
         double rowByteIndexDouble = (double)rowByteIndex;

         // Every byte of a row except the last is copied as read, inverted when needed.
         if (rowByteIndexDouble < (rowBytes - 1.0)) {
            if (invertColors) {
               int byteValue = CUtil.unsignedByte(byteCell.value);
               // unsignedByte, ~ and the byte cast keep only the low 8 bits, so this equals XOR
               // with 0xFF.
               byteValue = ~byteValue;
               byteCell.value = (byte)byteValue;
            }

            appendByte(byteCell.value);
         }
         else if (rowByteIndexDouble == (rowBytes - 1.0)) {
            if (invertColors) {
               int byteValue = CUtil.unsignedByte(byteCell.value);
               byteValue = ~byteValue;
               byteCell.value = (byte)byteValue;
            }

            // Masking comes after the inversion, so the unused bits of the last byte end up 0
            // whatever the palette polarity.
            int pixelBits = CUtil.unsignedByte(byteCell.value);
            // The mask index is the number of unused bits in the last row byte. Width 100 gives
            // rowBytes 13 and 8 * 13 - 100 = 4, so mask 0xF0 keeps the 4 real pixels and clears
            // the rest.
            int mask = CUtil.unsignedByte(remainderBitMask[8 * (int)rowBytes - width]);
            int masked = pixelBits & mask;

            byteCell.value = (byte)masked;

            appendByte(byteCell.value);
         }

         ++rowByteIndex;

         // After a full padded BMP row (16 bytes for width 100), writing moves one row earlier.
         // The padding bytes past rowBytes are read but never appended.
         if (rowByteIndex >= paddedRowBytes) {
            rowPosition -= rowBytes;
            bufferLength = rowPosition;
            rowByteIndex = 0;
         }
      }

      // Writing ends at the first row, so restoring the saved end makes the length cover every
      // row.
      bufferLength = savePosition;

      bmpFileReader.close();

      return true;
   }

   /**
    * Each char must hold one byte value from 0 to 255, and source needs at least length chars. For
    * example, chars 0x3E, 0x01, 0, 0 give 62 + 256 = 318. Up to 8 bytes fit in the long.
    */
   long readLittleEndian(String source,
                              int length) {
      // little-endian bytes to number
      long returnValue = 0;
      long value;

      for(int index = 0; index < length; ++index) {
         value = (long)source.charAt(index);

         // Multiplying by 256 index times is a left shift by 8 * index bits.
         for (long increment = 0; increment < index; ++increment) {
            value *= 256;
         }

         returnValue += value;
      }

      return returnValue;
   }

   /**
    * Renders barCodeStr as a barcode image and writes it to destinationBmpFilePath in the form
    * chosen by imageFormat. Returns "" on success, otherwise an error message.
    */
   String renderBarcodeImage(String destinationBmpFilePath,
                             String barCodeStr,
                             int barCodeTypeIdx,
                             int widthPt,
                             int heightPt,
                             boolean isResizable,
                             int barPt,
                             double barRatio,
                             int rotationDegrees,
                             int areaTextSize,
                             boolean areVerticalLines,
                             int imageFormat) {

      BitmapHolder barCodeBitmapHolder = new BitmapHolder(null);

      int barCodeWidth = 0;
      int barCodeHeight = 0;

      boolean fixedWidth = false;
      boolean percentageWidth = false;

      // For quarter turns the box is swapped, so the barcode is drawn unrotated at the right size
      // and the rotation at the end gives the requested orientation.
      if(rotationDegrees == 90 || rotationDegrees == 270) {
         int rotationBuffer = widthPt;
         widthPt = heightPt;
         heightPt = rotationBuffer;
      }

      switch(barCodeTypeIdx) {
         case 1: {

            Code128Renderer code128Renderer = new Code128Renderer();

            code128Renderer.render(barCodeStr,
                                   barPt,
                                   heightPt,
                                   null,
                                   barCodeBitmapHolder,
                                   imageFormat,
                                   0,
                                   0,
                                   0,
                                   heightPt,
                                   false,
                                   ((char) 29));

            // Linear symbologies keep the renderer's own width and are rescaled only when
            // isResizable and widthPt > 0.
            barCodeWidth = code128Renderer.getWidth();
            barCodeHeight = heightPt;
            fixedWidth = true;

            code128Renderer.dispose();
            break;
         }

         case 2: {

            Code39Renderer code39Renderer = new Code39Renderer();

            code39Renderer.render(barCodeStr,
                                  barPt,
                                  heightPt,
                                  null,
                                  barCodeBitmapHolder,
                                  imageFormat,
                                  0,
                                  0,
                                  0,
                                  heightPt,
                                  -1,
                                  barRatio);

            barCodeWidth = code39Renderer.getWidth();
            barCodeHeight = heightPt;
            fixedWidth = true;

            code39Renderer.dispose();
            break;
         }

         case 3: {

            Ean13Renderer ean13Renderer = new Ean13Renderer();

            ean13Renderer.render(barCodeStr,
                                 barPt,
                                 heightPt,
                                 null,
                                 barCodeBitmapHolder,
                                 imageFormat,
                                 0,
                                 0,
                                 0,
                                 heightPt,
                                 -1,
                                 3.0);

            barCodeWidth = ean13Renderer.getWidth();
            barCodeHeight = heightPt;
            fixedWidth = true;

            ean13Renderer.dispose();
            break;
         }

         case 4: {

            Interleaved2of5Renderer interleaved2of5Renderer = new Interleaved2of5Renderer();

            interleaved2of5Renderer.render(barCodeStr,
                                           barPt,
                                           heightPt,
                                           null,
                                           barCodeBitmapHolder,
                                           imageFormat,
                                           0,
                                           0,
                                           0,
                                           heightPt,
                                           -1,
                                           barRatio);

            barCodeWidth = interleaved2of5Renderer.getWidth();
            barCodeHeight = heightPt;
            fixedWidth = true;

            interleaved2of5Renderer.dispose();
            break;
         }

         case 5: {

            Code93Renderer code93Renderer = new Code93Renderer();

            code93Renderer.render(barCodeStr,
                                  barPt,
                                  heightPt,
                                  null,
                                  barCodeBitmapHolder,
                                  imageFormat,
                                  0,
                                  0,
                                  0,
                                  heightPt,
                                  -1,
                                  barRatio);

            barCodeWidth = code93Renderer.getWidth();
            barCodeHeight = heightPt;
            fixedWidth = true;

            code93Renderer.dispose();
            break;
         }

         case 6: {
            Bitmap matrixBitmap;
            com.google.zxing.BarcodeFormat barCodeFormatType = com.google.zxing.BarcodeFormat.PDF_417;
            com.google.zxing.pdf417.PDF417Writer pdf417Writer = new com.google.zxing.pdf417.PDF417Writer();
            com.google.zxing.common.BitMatrix baseMatrix;
            com.google.zxing.common.BitMatrix scaledMatrix;
            int matrixWidth;
            int matrixHeight;

            try {
               // Encoding at size 0 gives the natural module grid. Encoding again at that size
               // times barPt makes each module barPt pixels.
               baseMatrix = pdf417Writer.encode(barCodeStr, barCodeFormatType, 0, 0, null);

               int scaleFactor = barPt;
               scaledMatrix = pdf417Writer.encode(barCodeStr, barCodeFormatType, baseMatrix.getWidth() * scaleFactor, baseMatrix.getHeight() * scaleFactor, null);

               matrixWidth = scaledMatrix.getWidth();
               matrixHeight = scaledMatrix.getHeight();
               int[] outPixels = new int[matrixWidth * matrixHeight];

               for (int yIndex = 0; yIndex < matrixHeight; yIndex++) {
                  int offset = yIndex * matrixWidth;
                  for (int xIndex = 0; xIndex < matrixWidth; xIndex++) {
                     outPixels[offset + xIndex] = scaledMatrix.get(xIndex, yIndex) ? Color.BLACK : Color.WHITE;
                  }
               }

               matrixBitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
               matrixBitmap.setPixels(outPixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);

               barCodeWidth = matrixWidth;
               barCodeHeight = matrixHeight;
            } catch (Exception ex) {
               barCodeWidth = 0;
               break;
            }

            try {
               barCodeBitmapHolder.bitmap = Bitmap.createBitmap(barCodeWidth, barCodeHeight, Bitmap.Config.ARGB_8888);

               barCodeBitmapHolder.bitmap.eraseColor(Color.WHITE);

               Canvas canvas = new Canvas(barCodeBitmapHolder.bitmap);
               Rect srcRect = new Rect(0, 0, matrixWidth, matrixHeight);
               Rect dstRect = new Rect(0, 0, matrixWidth, matrixHeight);
               canvas.drawBitmap(matrixBitmap, srcRect, dstRect, null);
            } catch (Exception ex) {}

            // PDF417 sets neither fixedWidth nor percentageWidth. It is therefore scaled in the
            // last branch below to heightPt, and to widthPt when resizable.
            break;
         }

         case 7: {
            Bitmap matrixBitmap;
            com.google.zxing.BarcodeFormat barCodeFormatType = com.google.zxing.BarcodeFormat.DATA_MATRIX;
            com.google.zxing.datamatrix.DataMatrixWriter dataMatrixWriter = new com.google.zxing.datamatrix.DataMatrixWriter();
            com.google.zxing.common.BitMatrix baseMatrix;
            int matrixWidth;
            int matrixHeight;

            // Data Matrix is encoded once and enlarged through the destination rectangle, so a 16
            // x 16 grid with barPt 5 becomes 80 x 80.
            percentageWidth = true;

            try {
               baseMatrix = dataMatrixWriter.encode(barCodeStr,
                                                   barCodeFormatType,
                                                   0,
                                                   0,
                                                   null);

               matrixWidth = baseMatrix.getWidth();
               matrixHeight = baseMatrix.getHeight();

               int[] outPixels = new int[matrixWidth * matrixHeight];

               for(int y = 0; y < matrixHeight; y++) {
                  int offset = y * matrixWidth;
                  for(int x = 0; x < matrixWidth; x++) {
                     outPixels[offset + x] = (baseMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                  }
               }

               matrixBitmap = Bitmap.createBitmap(matrixWidth,
                                                matrixHeight,
                                                Bitmap.Config.ARGB_8888);
               matrixBitmap.setPixels(outPixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);

               barCodeWidth = matrixWidth * barPt;
               barCodeHeight = barPt * matrixHeight;
            }
            catch (Exception ex) {
               barCodeWidth = 0;
               break;
            }

            try {
               barCodeBitmapHolder.bitmap = Bitmap.createBitmap(barCodeWidth, barCodeHeight, Bitmap.Config.ARGB_8888);

               barCodeBitmapHolder.bitmap.eraseColor(Color.WHITE);

               Canvas canvas = new Canvas(barCodeBitmapHolder.bitmap);
               Rect srcRect = new Rect(0, 0, matrixWidth, matrixHeight);
               Rect dstRect = new Rect(0, 0, barCodeWidth, barCodeHeight);
               canvas.drawBitmap(matrixBitmap, srcRect, dstRect, null);
            }
            catch (Exception ex) {}

            break;
         }

         case 8: {
            Bitmap matrixBitmap;
            com.google.zxing.BarcodeFormat barCodeFormatType = com.google.zxing.BarcodeFormat.QR_CODE;
            com.google.zxing.qrcode.QRCodeWriter qrCodeWriter = new com.google.zxing.qrcode.QRCodeWriter();
            com.google.zxing.common.BitMatrix baseMatrix;
            com.google.zxing.common.BitMatrix scaledMatrix;
            int matrixWidth;
            int matrixHeight;

            // QR is sized like PDF417 and then scaled with its aspect ratio kept.
            percentageWidth = true;

            try {
               baseMatrix = qrCodeWriter.encode(
                       barCodeStr,
                       barCodeFormatType,
                       0,
                       0,
                       null);

               int scaledFactor = barPt;

               scaledMatrix = qrCodeWriter.encode(barCodeStr, barCodeFormatType, baseMatrix.getWidth() * scaledFactor, baseMatrix.getHeight() * scaledFactor, null);

               matrixWidth = scaledMatrix.getWidth();
               matrixHeight = scaledMatrix.getHeight();

               int[] outPixels = new int[matrixWidth * matrixHeight];

               for(int y = 0; y < matrixHeight; y++) {
                  int offset = y * matrixWidth;
                  for(int x = 0; x < matrixWidth; x++) {
                     outPixels[offset + x] = (scaledMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                  }
               }

               matrixBitmap = Bitmap.createBitmap(matrixWidth,
                                                matrixHeight,
                                                Bitmap.Config.ARGB_8888);
               matrixBitmap.setPixels(outPixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);

               barCodeWidth = matrixWidth;
               barCodeHeight = matrixHeight;
            }

            catch (Exception ex) {
               barCodeWidth = 0;
               break;
            }

            try {
               barCodeBitmapHolder.bitmap = Bitmap.createBitmap(barCodeWidth, barCodeHeight, Bitmap.Config.ARGB_8888);

               barCodeBitmapHolder.bitmap.eraseColor(Color.WHITE);

               Canvas canvas = new Canvas(barCodeBitmapHolder.bitmap);
               Rect srcRect = new Rect(0, 0, matrixWidth, matrixHeight);
               Rect dstRect = new Rect(0, 0, matrixWidth, matrixHeight);
               canvas.drawBitmap(matrixBitmap, srcRect, dstRect, null);
            }

            catch (Exception ex) {}

            break;
         }

         case 9: {

            // Codabar input is cut to its first 12 characters.
            barCodeStr = CUtil.left(barCodeStr,
                                          12);

            CodabarRenderer codaBarRenderer = new CodabarRenderer();

            codaBarRenderer.render(barCodeStr,
                                   barPt,
                                   heightPt,
                                   0,
                                   null,
                                   barCodeBitmapHolder,
                                   imageFormat,
                                   0,
                                   0,
                                   0,
                                   heightPt,
                                   -1,
                                   barRatio);

            barCodeWidth = codaBarRenderer.getWidth();
            barCodeHeight = heightPt;
            fixedWidth = true;

            codaBarRenderer.dispose();
            break;
         }

         default:
            return "Invalid barcode type or barcode type not supported in current printer engine!";
      }

      if(barCodeBitmapHolder.bitmap == null) {
         return "Image was not generated!";
      }

      if(fixedWidth) {
         if(isResizable) {
            if(widthPt > 0) {
               barCodeBitmapHolder.bitmap = Bitmap.createScaledBitmap(barCodeBitmapHolder.bitmap, widthPt, heightPt, true);
            }
         }
      }
      else if(percentageWidth) {
         // Both sides of the box must be positive; otherwise the image keeps its generated size.
         // The smaller factor keeps the symbol inside the box, so 100 x 100 in a 200 x 150 box
         // scales by 1.5 to 150 x 150.
         if(widthPt > 0) {
            if(heightPt > 0) {
               double expansionFactorWidth = (double) widthPt / (double) barCodeWidth;
               double expansionFactorHeight = (double) heightPt / (double) barCodeHeight;

               double useExpansionFactor;

               if(expansionFactorWidth < expansionFactorHeight) {
                  useExpansionFactor = expansionFactorWidth;

               } else {
                  useExpansionFactor = expansionFactorHeight;
               }

               barCodeBitmapHolder.bitmap = Bitmap.createScaledBitmap(barCodeBitmapHolder.bitmap, (int) ((double) barCodeWidth * useExpansionFactor), (int) ((double) barCodeHeight * useExpansionFactor), true);
            }
         }
      } else {
         // heightPt is always applied here. The width is widthPt when resizable, otherwise the
         // generated width.
         barCodeBitmapHolder.bitmap = Bitmap.createScaledBitmap(barCodeBitmapHolder.bitmap, (isResizable ? widthPt : barCodeWidth), heightPt, true);
      }

      // Rotation comes after scaling, so the box swapped at the start ends up in the requested
      // orientation.
      if(rotationDegrees != 0) {
         Matrix rotationMatrix = new Matrix();
         rotationMatrix.postRotate(rotationDegrees);
         barCodeBitmapHolder.bitmap = Bitmap.createBitmap(barCodeBitmapHolder.bitmap, 0, 0, barCodeBitmapHolder.bitmap.getWidth(), barCodeBitmapHolder.bitmap.getHeight(), rotationMatrix, true);
      }

      // Format 3 always returns an error, and any format not listed writes nothing yet still
      // returns "".
      switch(imageFormat) {
         case 1: {
            try {
               CUtil.saveBitmap(barCodeBitmapHolder.bitmap, 1, false, destinationBmpFilePath, false);
            }

            catch (Exception ex) {
               return "Unable to save destination file image or conversion error!\r\n" + ex.getMessage();
            }

            catch (OutOfMemoryError ex) {
               return "Unable to save destination file image or conversion error!\r\nOut of memory!\r\n" + ex.getMessage();
            }

            break;
         }

         case 2: {
            try {
               File pictureFile = new File(destinationBmpFilePath);

               // An existing file is overwritten because the stream is opened without append.
               pictureFile.createNewFile();

               try (FileOutputStream fos = new FileOutputStream(pictureFile)) {
                  barCodeBitmapHolder.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

                  fos.flush();
               }
            }

            catch (Exception ex) {
               return "Unable to save destination file image or conversion error!\r\n" + ex.getMessage();
            }

            catch (OutOfMemoryError ex) {
               return "Unable to save destination file image or conversion error!\r\nOut of memory!\r\n" + ex.getMessage();
            }

            break;
         }

         case 3: {
            try {
               return "Unable to save destination file image or conversion error!\r\nUnsupported file format GIF on Android!";
            }

            catch (Exception ex) {
               return "Unable to save destination file image or conversion error!\r\n" + ex.getMessage();
            }

            catch (OutOfMemoryError ex) {
               return "Unable to save destination file image or conversion error!\r\nOut of memory!\r\n" + ex.getMessage();
            }
         }

         case 4: {
            try {
               CUtil.saveBitmap(barCodeBitmapHolder.bitmap, 4, false, destinationBmpFilePath, false);
            }

            catch (Exception ex) {
               return "Unable to save destination file image or conversion error!\r\n" + ex.getMessage();
            }

            catch (OutOfMemoryError ex) {
               return "Unable to save destination file image or conversion error!\r\nOut of memory!\r\n" + ex.getMessage();
            }

            break;
         }

         case 5: {
            try {
               File pictureFile = new File(destinationBmpFilePath);

               pictureFile.createNewFile();

               try (FileOutputStream fos = new FileOutputStream(pictureFile)) {
                  barCodeBitmapHolder.bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

                  fos.flush();
               }
            }

            catch (Exception ex) {
               return "Unable to save destination file image or conversion error!\r\n" + ex.getMessage();
            }

            catch (OutOfMemoryError ex) {
               return "Unable to save destination file image or conversion error!\r\nOut of memory!\r\n" + ex.getMessage();
            }

            break;
         }
      }

      return "";
   }

   /**
    * Renders sourceFile into a new PdfDocument and hands it to the system print service. Returns
    * false after logging on any failure.
    */
   boolean printPdfDocument(final String sourceFile,
                            String entitulo) {
      // PdfDocument and PrintManager need API level 19.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
         try {
            PrintManager printManager = (PrintManager)formDialog.getSystemService(Context.PRINT_SERVICE);

            if(printManager == null) {
               logError(985, "Error accessing PrintManager service!");

               return false;
            }

            // The field is set before renderDocument and cleared on every exit from the try, so it
            // holds a document only during one call.
            pdfDocument = new PdfDocument();

            if(!renderDocument(sourceFile,
                               false,
                               false,
                               false,
                               2.834645669291339,
                               false,
                               "")) {
               pdfDocument = null;

               return false;
            }

            // In a dry run the document is rendered, but no print job is started.
            if(!dryRun) {
               String prnJobName;

               String resolvedFilePath = CUtil.resolvePath(sourceFile);

               // The job name is taken from the last path segment after the final '/', or from the
               // whole path when there is no '/'.
               int finalSlashIndex = resolvedFilePath.lastIndexOf('/');

               if(finalSlashIndex >= 0) {
                  prnJobName = CUtil.mid(resolvedFilePath,
                                                   finalSlashIndex + 1);
               } else {
                  prnJobName = resolvedFilePath;
               }

               prnJobName = CUtil.beforeLast(prnJobName,
                                             ".");

               prnJobName = prnJobName + " Document";

               // The document passes to the adapter, which the print service calls after print()
               // returns, so it is not closed here.
               PrintDocumentAdapter pda = new PrintAdapter(formDialog,
                    pdfDocument,
                    prnJobName);

               printManager.print(prnJobName, pda, null);
            } else {
               // A dry run starts no print job, so the document is closed here, its page first.
               try { pdfDocument.finishPage(page); } catch(Exception ex) {}

               pdfDocument.close();
            }

            pdfDocument = null;

            return true;
         }

         catch (Exception ex) {
            logError(986, "Error executing print job!\r\n" + CUtil.exceptionToString(ex));

            try { pdfDocument.finishPage(page); } catch(Exception ex1) {}
            try { pdfDocument.close(); } catch(Exception ex1) {}

            pdfDocument = null;

            return false;
         }
      } else {
         logError(987, "Native printing not supported on this Android version!");

         return false;
      }
   }

   /**
    * Renders sourceFile to a PdfDocument and writes it to the file named by pdfFileName after
    * placeholder substitution. Returns false after logging on failure.
    */
   boolean exportPdfFile(final String sourceFile,
                         StringHolder pdfFileName,
                         boolean loadFormData,
                         boolean loadId) {
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
         try {
            pdfDocument = new PdfDocument();

            if(!renderDocument(sourceFile,
                               false,
                               false,
                               false,
                               2.834645669291339,
                               false,
                               "")) {
               pdfDocument = null;

               return false;
            }

            if(!dryRun) {
               String pdfPath;

               StringHolder date = new StringHolder("");
               StringHolder time = new StringHolder("");

               // With a null pdfFileName the name template is "UNDEFINED" and no path is reported
               // back.
               String nameTemplate = "UNDEFINED";

               if(pdfFileName != null) {
                  nameTemplate = pdfFileName.value;
               }

               CUtil.getDateTime(date,
                                     time);

               pdfPath = nameTemplate;

               // Every replacement value must be non-null, because String.replace throws on a null
               // replacement even when the placeholder is absent. The catch below turns that into
               // a false return.
               pdfPath = pdfPath.replace("[<DATE>]", date.value);
               pdfPath = pdfPath.replace("[<TIME>]", time.value);
               pdfPath = pdfPath.replace("[<EXR>]", exrValue);
               pdfPath = pdfPath.replace("[<TIP>]", tipValue);
               // Both placeholders take tipValue.
               pdfPath = pdfPath.replace("[<TPD>]", tipValue);
               pdfPath = pdfPath.replace("[<SER>]", serialValue);
               pdfPath = pdfPath.replace("[<NUM>]", numberValue);
               pdfPath = pdfPath.replace("[<PRINTER_TYPE>]", CUtil.intToString(CDadosCarregados.printerType));

               pdfPath = CUtil.resolvePath(pdfPath);

               // On success pdfFileName carries back the resolved path that was written.
               if(pdfFileName != null) {
                  pdfFileName.value = pdfPath;
               }

               // The file is opened without append, so an existing file is replaced.
               try (FileOutputStream fileOutputStream = new FileOutputStream(pdfPath,
                                                                        false)) {
                  pdfDocument.writeTo(fileOutputStream);
               }
            }
            else {

               // Close any page left open...

               try {
                  pdfDocument.finishPage(page);
               }
               catch(Exception ex) {}
            }

            // Both paths close the document here, since nothing keeps it after an export.
            pdfDocument.close();

            pdfDocument = null;

            return true;
         }

         catch (Exception ex) {
            logError(983, "Error creating PDF file!\r\n" + CUtil.exceptionToString(ex));

            try { pdfDocument.finishPage(page); } catch(Exception ex1) {}
            try { pdfDocument.close(); } catch(Exception ex1) {}

            pdfDocument = null;

            return false;
         }
      } else {
         logError(984, "Native PDF not supported on this Android version!");

         return false;
      }
   }



    boolean CreatePdf(String sSrcFile, StringHolder pPdfFullFileName, boolean bLoadFormData, boolean bLoadID)
    {
    	// On API 19 and later the whole job goes to exportPdfFile, so everything below runs only
    	// on older platforms.
    	if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.KITKAT)
    		return exportPdfFile(sSrcFile, pPdfFullFileName, bLoadFormData, bLoadID);

        currentY = 0;
        accepting = true;
        capturing = false;
        inPageHeader = false;
        inFooter = false;
        autoHeight = false;
        pageHeaderText = "";
        charMapCount = 0;
        dateFormat = "YYYY-MM-DD";
        timeFormat = "HH:MM:SS";
        decimalSeparator = ".";
        thousandsSeparator = "";
        baseY = 0;
        autoPage = false;
        pageNumber = 1;
        tempFileCounter = 0;
        lastHeight = 0;
        footerReadPos = pageHeaderReadPos = -1;
        fontName = "Times-Roman";
        bold = italic = false;
        encoding = "";
        fontColor = Color.BLACK;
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

        layoutReader = pSession;

        StringHolder date = new StringHolder("");
        StringHolder time = new StringHolder("");
        CUtil.getDateTime(date, time);

        // Without a holder the output name is the literal UNDEFINED.
        String sPdfFullFileName = (pPdfFullFileName!=null ? pPdfFullFileName.value : "UNDEFINED");

        sPdfFullFileName = sPdfFullFileName.replace("[<DATE>]",date.value);
        sPdfFullFileName = sPdfFullFileName.replace("[<TIME>]",time.value);
        sPdfFullFileName = sPdfFullFileName.replace("[<EXR>]",exrValue);
        sPdfFullFileName = sPdfFullFileName.replace("[<TIP>]",tipValue);
        // Both TIP and TPD expand to the same type name.
        sPdfFullFileName = sPdfFullFileName.replace("[<TPD>]",tipValue);
        sPdfFullFileName = sPdfFullFileName.replace("[<SER>]",serialValue);
        sPdfFullFileName = sPdfFullFileName.replace("[<NUM>]",numberValue);
        sPdfFullFileName = sPdfFullFileName.replace("[<PRINTER_TYPE>]",CUtil.intToString(CDadosCarregados.printerType));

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

        restoreMemoryValues();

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
            givenPageHeight = fPageHeight;
            // The height as given is kept in givenPageHeight before a zero height is replaced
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

        pdfDoc.SetPDFFont(pdfFontEncoding,fontName,fontSize);
    }


	/**
	 * Lays out tag commands on PDF pages. Positions are kept in layout units measured downward from
	 * the top margin and are multiplied by scale only when drawn. PDF's y axis runs upward, so a top
	 * edge at an offset maps to (pageHeight - (offset + marginTop)) * scale.
	 */


	/*
	* Vertical offsets of the drawing and text tags:
	* >= 0 relative to the start of the block; -1 current line; other negative values below the previous element.
	*/
	boolean executeTag(StringHolder tagHolder, String[] attrs, IntRef attrCount)
	{
		// Returns false when the tag can't be read, has the wrong number of attributes, or a page,
		// image space or barcode fails. Every other path returns true, including tags that draw
		// nothing here.
		int slot;
		StringHolder payload = new StringHolder("");
		String xx;
		double dTemp;
		double dTemp_;

		if (!readTag(tagHolder, attrs, attrCount, payload))
			return false;

		// /IF and EL are handled before the accepting check, so a skipped conditional section can
		// still be switched or closed.
		if (tagHolder.value.equalsIgnoreCase("/IF") || tagHolder.value.equalsIgnoreCase("EL"))
			return handleConditionCommand(tagHolder, attrs, attrCount);

		if (!accepting)
			return true;

		// Inside a block or while a list is open, drawing and font tags are not run. They fall
		// through to the placeholder and list tags below and otherwise return true without output.
		if (!inFooter && !isRecordingList())
		{
			if (tagHolder.value.equalsIgnoreCase("IF") || tagHolder.value.equalsIgnoreCase("IA") || tagHolder.value.equalsIgnoreCase("IO"))
				return handleConditionCommand(tagHolder, attrs, attrCount);
			if (tagHolder.value.equalsIgnoreCase("SQ") || tagHolder.value.equalsIgnoreCase("DM") || tagHolder.value.equalsIgnoreCase("HM")
					|| tagHolder.value.equalsIgnoreCase("DS") || tagHolder.value.equalsIgnoreCase("TS") || tagHolder.value.equalsIgnoreCase("NL")
					|| tagHolder.value.equalsIgnoreCase("MM") || tagHolder.value.equalsIgnoreCase("SP") || tagHolder.value.equalsIgnoreCase("CR")
					|| tagHolder.value.equalsIgnoreCase("PI"))
			{
				return handleSettingCommand(tagHolder, attrs, attrCount, payload);
			}
			else if (tagHolder.value.equalsIgnoreCase("EP")) /* End Page */
			{
				if (attrCount.value != 0)
				{
					logError(1004, CDadosCarregados.formatErrorText(5, "EP", -1, ""));
					return false;
				}
				// createPage and renderAll may change the font state, so it is saved first and
				// restored afterwards. applyFont runs only when bold, italic, name or size differ,
				// and the colour is pushed straight to the document.
				boolean bold_Old = bold;
				boolean italic_Old = italic;
				boolean underline_Old = underline;
				boolean strikeThrough_Old = strikeThrough;
				String fontName_Old = fontName;
				double fontSize_Old = fontSize;
				int fontColor_Old = fontColor;
				if (!createPage()) {
					logError(669, "ERROR: cannot create pdf page!");
					return false;
				}
				// Both positions restart at the top of the new page before renderAll draws on it.
				baseY = 0;
				currentY = 0;
				pageNumber++;
				if (!renderAll())
					return false;
				/*
				* New page has been created; restore properties
				*/
				if (bold != bold_Old) {
					bold = bold_Old;
					applyFont();
				}
				if (italic != italic_Old) {
					italic = italic_Old;
					applyFont();
				}
				if (underline != underline_Old)
					underline = underline_Old;
				if (strikeThrough != strikeThrough_Old)
					strikeThrough = strikeThrough_Old;
				if (!fontName.equals(fontName_Old) || fontSize != fontSize_Old) {
					fontName = fontName_Old;
					fontSize = fontSize_Old;
					applyFont();
				}
				if (fontColor != fontColor_Old) {
					fontColor = fontColor_Old;
					pdfDoc.SetForeColor(Color.red(fontColor), Color.green(fontColor), Color.blue(fontColor));
				}
				return true;
			}
			else if (tagHolder.value.equalsIgnoreCase("BD")) /* Bold */
			{
				if (attrCount.value != 1) {
					logError(324, CDadosCarregados.formatErrorText(5, "BD", -1, ""));
					return false;
				}
				// Any non-zero integer turns bold on.
				bold = CUtil.StringToInt(attrs[0]) != 0;
				applyFont();
				return true;
			}
			else if (tagHolder.value.equalsIgnoreCase("IT")) /* Italic */
			{
				if (attrCount.value != 1) {
					logError(325, CDadosCarregados.formatErrorText(5, "IT", -1, ""));
					return false;
				}
				italic = CUtil.StringToInt(attrs[0]) != 0;
				applyFont();
				return true;
			}
			else if (tagHolder.value.equalsIgnoreCase("FN")) /* Font Name */
			{
				if (attrCount.value != 1) {
					logError(328, CDadosCarregados.formatErrorText(5, "FN", -1, ""));
					return false;
				}
				fontName = attrs[0];
				applyFont();
				return true;
			}
			else if (tagHolder.value.equalsIgnoreCase("FS")) /* Font Size */
			{
				if (attrCount.value != 1) {
					logError(329, CDadosCarregados.formatErrorText(5, "FS", -1, ""));
					return false;
				}
				fontSize = CUtil.StringToDouble(attrs[0]);
				applyFont();
				return true;
			}
			else if (tagHolder.value.equalsIgnoreCase("FC")) /* Font color, given as RRRGGGBBB */
			{
				if (attrCount.value != 1) {
					logError(330, CDadosCarregados.formatErrorText(5, "FC", -1, ""));
					return false;
				}
				// Example: "255128000" gives red 255, green 128 and blue 0.
				fontColor = Color.rgb(CUtil.StringToInt(CUtil.left(attrs[0], 3)),
						CUtil.StringToInt(CUtil.mid(attrs[0], 3, 3)),
						CUtil.StringToInt(CUtil.mid(attrs[0], 6, 3)));
				pdfDoc.SetForeColor(Color.red(fontColor), Color.green(fontColor), Color.blue(fontColor));
				return true;
			}
			/*
			* Image: IM <xPos> <offset> <width> <height> <mode>
			*		<mode>: 1 and 3 keep the aspect ratio; 2 and 3 skip a missing image
			*/
			else if (tagHolder.value.equalsIgnoreCase("IM")) {
				if (attrCount.value != 5) {
					logError(331, CDadosCarregados.formatErrorText(5, "IM", -1, ""));
					return false;
				}
				double offset = CUtil.StringToDouble(attrs[1]);
				// With autoPage set, the first element after a page change moves baseY back by its
				// own offset, so it starts at the top of the new page. Clearing the flag keeps the
				// offsets of later elements unchanged.
				if (autoPage) {
					baseY -= offset;
					autoPage = false;
				}
				DoubleHolder imgWidth = new DoubleHolder(CUtil.StringToDouble(attrs[2]));
				DoubleHolder imgHeight = new DoubleHolder(CUtil.StringToDouble(attrs[3]));
				String ratio = attrs[4];
				String imgPath = CUtil.resolvePath(payload.value);
				if (!imgPath.startsWith("/"))
					imgPath = layoutDir + "/" + imgPath;
				// Modes 2 and 3 return before lastHeight is touched, so a missing image leaves the
				// previous height for the relative offsets that follow.
				if (ratio.equals("2") || ratio.equals("3")) {
					if (payload.value.length() == 0) /* omitted */
						return true;
					if (!CUtil.fileExists(imgPath)) /* image file does not exist */
						return true;
				}
				Bitmap bmp = null;
				try {
					// A file that can't be opened or decoded leaves bmp null. Nothing is drawn,
					// but lastHeight below still takes the requested height.
					try (FileInputStream imgStream = new FileInputStream(imgPath)) {
						bmp = BitmapFactory.decodeStream(imgStream);
					}
				} catch (Exception | Error e) {
				}
				if (bmp != null) {
					// The decoded image is written again as a JPEG under layoutDir, and that copy
					// is drawn. The copy of an earlier image is removed first, so a failed save
					// draws nothing.
					xx = layoutDir + "/K_PRINT_TEMP.JPG";
					new File(xx).delete();
					try {
						CUtil.saveBitmap(bmp, 2, false, xx, false);
					} catch (Exception e) { }
					// nothing to fit when no size is given
					if ((ratio.equals("1") || ratio.equals("3"))
					&& (imgWidth.value == 0 && imgHeight.value == 0))
						ratio = "0";
					// From here the sizes are in points. ensureSpace below divides by scale again
					// because it works in layout units.
					imgWidth.value = imgWidth.value * scale;
					imgHeight.value = imgHeight.value * scale;
					if (ratio.equals("1") || ratio.equals("3"))
						scaleToFit(bmp.getWidth(), bmp.getHeight(), imgWidth.value, imgHeight.value, imgWidth, imgHeight);
					// A zero side falls back to the bitmap's pixel size.
					if (imgWidth.value == 0)
						imgWidth.value = bmp.getWidth();
					if (imgHeight.value == 0)
						imgHeight.value = bmp.getHeight();
					if (!ensureSpace(offset, imgHeight.value / scale, false))
						return false;
					// An offset of 0 or more is relative to baseY, -1 reuses currentY, and -2 or
					// below moves below the previous element by lastHeight.
					if (offset >= 0) {
						offset = offset + baseY;
						currentY = offset;
					} else if (offset == -1)
						offset = currentY;
					else if (offset < -1) {
						currentY = currentY + lastHeight;
						offset = currentY;
					}
					try {
						pdfDoc.DrawImage(
								xx,
								(CUtil.StringToDouble(attrs[0]) + marginLeft) * scale,
								(pageHeight - (offset + marginTop)) * scale - imgHeight.value,
								imgWidth.value,
								imgHeight.value);
					} catch (Exception e) { }
				}
				// Without a bitmap the requested height was never scaled, so it is taken as it is.
				lastHeight = bmp != null ? imgHeight.value / scale : imgHeight.value;
				return true;
			}
			/*
			* Barcode: IB <field> <field> <kind> <xPos> <offset> <width> <height> <inverse> <bar width>
			*		<ratio> <rotation> <readable> <check digit> <accepted>
			*/
			else if (tagHolder.value.equalsIgnoreCase("IB"))
			{
				if (attrCount.value != 14) {
					logError(693, CDadosCarregados.formatErrorText(5, "IB", -1, ""));
					return false;
				}
				String fieldText = formatField(attrs[0], attrs[1], "N", "-1");
				String output = applyCharMap(fieldText);
				if (output.equals(""))        /* omitted */
					return true;
				/*
				* Create fixed folder for printer temporary files
				*/
				new File(CUtil.formatDirPath(basePath, false) + "KPrinter_Temp").mkdirs();
				// Each barcode gets its own numbered file in KPrinter_Temp, so a later barcode
				// does not reuse an earlier one's file name.
				xx = CUtil.resolvePath(CUtil.formatDirPath(basePath, false) + "KPrinter_Temp\\KPrinter_TempFile_" + CUtil.intToString(tempFileCounter) + ".jpg");
				tempFileCounter++;
				/* Fill values */
				int kind = CUtil.StringToInt(attrs[2]);
				double displayOffsetX = CUtil.StringToDouble(attrs[3]);
				double offsetY = CUtil.StringToDouble(attrs[4]);
				double barcodeWidth = CUtil.StringToDouble(attrs[5]);
				double barcodeHeight = CUtil.StringToDouble(attrs[6]);
				// Boolean attributes accept "1" or "Y" in either case; anything else is false.
				boolean inv = attrs[7].equals("1") || attrs[7].equalsIgnoreCase("Y");
				int barWidth = CUtil.StringToInt(attrs[8]);
				double ratio = CUtil.StringToDouble(attrs[9]);
				int rotation = CUtil.StringToInt(attrs[10]);
				boolean readable = attrs[11].equals("1") || attrs[11].equalsIgnoreCase("Y");
				int checkDigit = CUtil.StringToInt(attrs[12]);
				boolean accepted = attrs[13].equals("1") || attrs[13].equalsIgnoreCase("Y");
				if (autoPage) {
					baseY -= offsetY;
					autoPage = false;
				}
				ensureSpace(offsetY, barcodeHeight, false);
				if (offsetY >= 0) {
					offsetY = offsetY + baseY;
					currentY = offsetY;
				} else if (offsetY == -1)
					offsetY = currentY;
				else if (offsetY < -1) {
					currentY = currentY + lastHeight;
					offsetY = currentY;
				}

				int effectiveBarWidth;
				// Bar widths of 0 or 1 are raised to 2.
				if (barWidth <= 1) {
					effectiveBarWidth = 2;
				} else {
					effectiveBarWidth = barWidth;
				}
				// Any rotation other than 90, 180 or 270 is drawn unrotated.
				if (rotation != 90 && rotation != 180 && rotation != 270) {
					rotation = 0;
				}
				// the barcode is rendered at four times the size and drawn at a quarter of its pixel size
				String errMessage = renderBarcodeImage(xx, output, kind, (int) (scale * (barcodeWidth * 4.0)), (int) (scale * (barcodeHeight * 4.0)),
						inv, effectiveBarWidth, ratio, rotation, checkDigit, readable, 2);
				if (!errMessage.equals("")) {
					logError(694, CDadosCarregados.getErrorText(23) + "\r\n" + errMessage);
					return false;
				}
				/*
				* Include bitmap file
				*/
				Bitmap bmp = null;
				try (FileInputStream barcodeStream = new FileInputStream(xx)) {
					bmp = BitmapFactory.decodeStream(barcodeStream);
				} catch (Exception | Error e) { }
				// Without a decoded bitmap, nothing is drawn and lastHeight keeps its previous
				// value. IB then reaches the final return true.
				if (bmp != null) {
					// Example: height 10 at scale 2 requests an 80-pixel-high image. If it comes
					// back that size, it is drawn 20 pt high and lastHeight becomes 20 / 2 = 10.
					pdfDoc.DrawImage(xx,
							(displayOffsetX + marginLeft) * scale,
							(pageHeight - (offsetY + marginTop + bmp.getHeight() / 4.0 / scale)) * scale,
							bmp.getWidth() / 4.0,
							bmp.getHeight() / 4.0);
					lastHeight = bmp.getHeight() / 4.0 / scale;
				}
			}
			/*
			* Rectangle: CX <left> <top> <right> <bottom> <line width>
			*/
			else if (tagHolder.value.equalsIgnoreCase("CX")) {
				if (attrCount.value != 5) {
					logError(333, CDadosCarregados.formatErrorText(5, "CX", -1, ""));
					return false;
				}
				// For CX and LN, attrs[1] is the top and attrs[3] the bottom. autoPage uses the
				// smaller of the two, so the higher edge lands at the top.
				dTemp = CUtil.StringToDouble(attrs[1]);
				dTemp_ = CUtil.StringToDouble(attrs[3]);
				if (autoPage) {
					baseY -= Math.min(dTemp, dTemp_);
					autoPage = false;
				}

				// With a negative top, the bottom attribute is taken as a height below the start
				// point rather than as a position.
				if (dTemp >= 0)
					ensureSpace(dTemp, dTemp_ - dTemp, false);
				else
					ensureSpace(dTemp, dTemp_, false);
				if (dTemp >= 0) {
					dTemp = dTemp + baseY;
					dTemp_ = dTemp_ + baseY;
					currentY = dTemp;
				} else if (dTemp == -1) {
					dTemp = currentY;
					dTemp_ = dTemp_ + dTemp;
				} else if (dTemp < -1) {
					currentY = currentY + lastHeight;
					dTemp = currentY;
					dTemp_ = dTemp_ + dTemp;
				}
				// The rectangle is anchored at its lower edge. Example: top 10, bottom 30, baseY
				// 0, marginTop 10, pageHeight 297 and scale 2 give y = (297 - 40) * 2 = 514 and
				// height 40.
				pdfDoc.DrawRectangle(CUtil.parseNumber(attrs[4]) * scale, (CUtil.parseNumber(attrs[0]) + marginLeft) * scale, (pageHeight - (marginTop + dTemp_)) * scale,
						(CUtil.parseNumber(attrs[2]) - CUtil.parseNumber(attrs[0])) * scale, (dTemp_ - dTemp) * scale);

				lastHeight = (dTemp_ - dTemp);
				return true;
			}
			/* Circle: CF <xPos> <offset> <radius> <line width> */
			else if (tagHolder.value.equalsIgnoreCase("CF")) {
				if (attrCount.value != 4) {
					logError(335, CDadosCarregados.formatErrorText(5, "CF", -1, ""));
					return false;
				}
				dTemp = CUtil.StringToDouble(attrs[1]);
				if (autoPage) {
					// The circle's offset is its centre, so autoPage subtracts offset minus radius
					// to bring the top of the circle to the page top.
					baseY -= dTemp - CUtil.StringToDouble(attrs[2]);
					autoPage = false;
				}
				ensureSpace(dTemp, CUtil.StringToDouble(attrs[2]), false);

				// The centre is drawn at currentY. For offset -1, currentY is left unchanged, so
				// the circle centres on the current line.
				if (dTemp >= 0)
					currentY = dTemp + baseY;
				else if (dTemp == -1)
					dTemp = currentY;
				else if (dTemp < -1)
					currentY = currentY + lastHeight;

				pdfDoc.DrawCircle(CUtil.parseNumber(attrs[3]) * scale,
						(CUtil.parseNumber(attrs[0]) + marginLeft) * scale,
						(pageHeight - (currentY + marginTop)) * scale,
						CUtil.StringToDouble(attrs[2]) * scale);
				lastHeight = CUtil.StringToInt(attrs[2]);
				return true;
			}
			/*
			* Line: LN <left> <top> <right> <bottom> <line width>
			*		<line width>: 0 draws a hairline
			*/
			else if (tagHolder.value.equalsIgnoreCase("LN")) {
				if (attrCount.value != 5) {
					logError(337, CDadosCarregados.formatErrorText(5, "LN", -1, ""));
					return false;
				}

				dTemp = CUtil.StringToDouble(attrs[1]);
				dTemp_ = CUtil.StringToDouble(attrs[3]);
				if (autoPage) {
					baseY -= Math.min(dTemp, dTemp_);
					autoPage = false;
				}

				// ensureSpace gets the higher point and the span, whichever way round top and
				// bottom are given. A zero or negative top passes the bottom attribute as a
				// height.
				if (dTemp > 0) {
					if (dTemp <= dTemp_)
						ensureSpace(dTemp, dTemp_ - dTemp, false);
					else
						ensureSpace(dTemp_, dTemp - dTemp_, false);
				} else
					ensureSpace(dTemp, dTemp_, false);
				if (dTemp >= 0) {
					dTemp = dTemp + baseY;
					dTemp_ = dTemp_ + baseY;
					currentY = dTemp;
				} else if (dTemp == -1) {
					dTemp = currentY;
					dTemp_ = dTemp_ + dTemp;
				} else if (dTemp < -1) {
					currentY = currentY + lastHeight;
					dTemp = currentY;
					dTemp_ = dTemp_ + dTemp;
				}
				double lineWidth;
				double penWidth;
				// Width 0 passes 0 to DrawLine. The 0.002 is only used for the half-width shifts
				// below.
				if (CUtil.StringToDouble(attrs[4]) == 0) {
					penWidth = 0.002f;
					lineWidth = 0;
				} else {
					penWidth = Math.abs(CUtil.StringToDouble(attrs[4])) * scale;
					lineWidth = penWidth;
				}
				// A negative width moves a vertical line right, or a horizontal line down, by the
				// width rounded up to whole layout units, then back by the pen width in points.
				// Example: x 50, width -1.5, scale 2 and no margin give pen 3 and ceil(1.5) = 2,
				// so x1 = 52 * 2 - 3 = 101.
				boolean negativeWidth = CUtil.left(attrs[4], 1).equals("-");
				double x1 = (CUtil.StringToDouble(attrs[0]) + marginLeft) * scale;
				double y1 = (pageHeight - (marginTop + dTemp)) * scale;
				double x2 = (CUtil.StringToDouble(attrs[2]) + marginLeft) * scale;
				double y2 = (pageHeight - (dTemp_ + marginTop)) * scale;
				if (negativeWidth)
				{
					if (x1 == x2) // Vertical
					{
						x1 = ((CUtil.StringToDouble(attrs[0]) + Math.ceil(penWidth / scale) + marginLeft) * scale) - penWidth;
						x2 = x1;
					} else if (y1 == y2) // Horizontal
					{
						y1 = ((pageHeight - (dTemp + Math.ceil(penWidth / scale) + marginTop)) * scale) + penWidth;
						y2 = y1;
					}
				}
				// center the stroke of vertical and horizontal lines
				if (x1 == x2) {
					x1 = x1 + (penWidth / 2);
					x2 = x1;
				} else if (y1 == y2) {
					y1 = y1 - (penWidth / 2);
					y2 = y1;
				}
				pdfDoc.DrawLine(lineWidth, x1, y1, x2, y2);
				lastHeight = (dTemp_ - dTemp);
				return true;
			}
			/*
			* Constant text: CT <align> <xPos> <offset> <length>
			*		<align>: R RIGHT; C CENTRE; otherwise LEFT
			*/
			else if (tagHolder.value.equalsIgnoreCase("CT")) {
				if (attrCount.value != 4) {
					logError(339, CDadosCarregados.formatErrorText(5, "CT", -1, ""));
					return false;
				}
				// While AP is collecting, the text is only appended to captureBuffer. Alignment,
				// position and length come from the closing /AP.
				if (capturing) {
					captureBuffer = captureBuffer + payload.value;
					return true;
				} else {
					if (attrs[0].equalsIgnoreCase("R") == true) /* right */
						payload.value = padToWidth(payload.value, CUtil.parseNumber(attrs[3]));
					else if (attrs[0].equalsIgnoreCase("C") == true) /* centre */
						payload.value = centerToWidth(payload.value, CUtil.parseNumber(attrs[3]));
					else
						payload.value = truncateToWidth(payload.value, CUtil.parseNumber(attrs[3]));
					dTemp = CUtil.StringToDouble(attrs[2]);
					if (autoPage) {
						baseY -= dTemp;
						autoPage = false;
					}
					// Line height in layout units is 1.15 times the font size divided by scale,
					// rounded to 3 decimals. Font size 10 at scale 2 gives 5.75.
					dTemp_ = CUtil.round(fontSize * 1.15 / scale, 3);
					ensureSpace(dTemp, dTemp_, false);
					// A non-negative offset is relative to baseY, -1 stays on the current line,
					// and any other negative value moves below the previous element.
					if (dTemp >= 0)
						currentY = dTemp + baseY;
					else if (dTemp != -1)
						currentY = currentY + lastHeight;
					// The y passed is the line's lower edge. Example: currentY 20, marginTop 10,
					// pageHeight 297, height 5.75 and scale 2 give (297 - 30 - 5.75) * 2 = 522.5.
					drawTextAt((CUtil.parseNumber(attrs[1]) + marginLeft) * scale, (pageHeight - (currentY + marginTop) - dTemp_) * scale, payload.value);
					lastHeight = dTemp_;
					return true;
				}
			}
			/*
			* Field text with alignment: CA <field> <field> <field> <align> <xPos> <offset> <length> <field>
			*		<align>: R RIGHT; C CENTRE; otherwise LEFT
			*/
			else if (tagHolder.value.equalsIgnoreCase("CA")) {
				if (attrCount.value != 8) {
					logError(341, CDadosCarregados.formatErrorText(5, "CA", -1, ""));
					return false;
				}
				xx = formatField(attrs[0], attrs[1], attrs[2], attrs[7]);
				if (capturing) {
					captureBuffer = captureBuffer + xx;
				} else {
					if (attrs[3].equalsIgnoreCase("R") == true) /* right */
						xx = padToWidth(xx, CUtil.parseNumber(attrs[6]));
					else if (attrs[3].equalsIgnoreCase("C") == true) /* centre */
						xx = centerToWidth(xx, CUtil.parseNumber(attrs[6]));
					else
						xx = truncateToWidth(xx, CUtil.parseNumber(attrs[6]));
					dTemp = CUtil.StringToDouble(attrs[5]);

					if (autoPage) {
						baseY -= dTemp;
						autoPage = false;
					}
					dTemp_ = CUtil.round(fontSize * 1.15 / scale, 3);
					ensureSpace(dTemp, dTemp_, false);
					if (dTemp >= 0)
						currentY = dTemp + baseY;
					else if (dTemp != -1)
						currentY = currentY + lastHeight;
					drawTextAt((CUtil.parseNumber(attrs[4]) + marginLeft) * scale, (pageHeight - (currentY + marginTop) - dTemp_) * scale, xx);
					lastHeight = dTemp_;
				}
				return true;
			}
			/*
			* Multiple line field text: CM <field> <field> <field> <align> <xPos> <offset> <length> <field> <height>
			*		<height>: negative wraps the text line by line, otherwise the text is drawn into a box of that height
			*/
			else if (tagHolder.value.equalsIgnoreCase("CM")) {
				if (attrCount.value != 9) {
					logError(786, CDadosCarregados.formatErrorText(5, "CM", -1, ""));
					return false;
				}
				xx = formatField(attrs[0], attrs[1], attrs[2], attrs[7]);
				if (capturing) {
					captureBuffer = captureBuffer + xx;
				} else {
					dTemp = CUtil.StringToDouble(attrs[5]);

					if (autoPage) {
						baseY -= dTemp;
						autoPage = false;
					}
					double boxHeight = CUtil.StringToDouble(attrs[8]);
					// The negated test also sends NaN to the wrapping branch.
					if (!(boxHeight >= 0))
					{
						StringHolder remaining = new StringHolder(normalizeNewlines(xx));
						String line = nextWrappedLinePdf(remaining, CUtil.parseNumber(attrs[6]));
						boolean isFirstLine = true;
						// The loop runs while either a line or remaining text is left, so an empty
						// line in the middle still takes up a line.
						while (!line.equals("") || !remaining.value.equals("")) {
							dTemp = CUtil.parseNumber(attrs[5]);
							if (isFirstLine)
								isFirstLine = false;
							else {
								// After the first line, -1 becomes -2 and baseY moves down by the
								// last line height. Each later line therefore goes under the
								// previous one, whatever form of offset was given.
								if (dTemp == -1)
									dTemp = -2;
								baseY = baseY + lastHeight;
							}
							if (autoPage) {
								baseY -= dTemp;
								autoPage = false;
							}
							if (attrs[3].equalsIgnoreCase("R") == true) /* right */
								line = padToWidth(line, CUtil.parseNumber(attrs[6]));
							else if (attrs[3].equalsIgnoreCase("C") == true) /* centre */
								line = centerToWidth(line, CUtil.parseNumber(attrs[6]));
							else
								line = truncateToWidth(line, CUtil.parseNumber(attrs[6]));
							dTemp_ = CUtil.round(fontSize * 1.15 / scale, 3);
							ensureSpace(dTemp, dTemp_, false);
							if (dTemp >= 0)
								currentY = dTemp + baseY;
							else if (dTemp != -1)
								currentY = currentY + lastHeight;
							drawTextAt((CUtil.parseNumber(attrs[4]) + marginLeft) * scale, (pageHeight - (currentY + marginTop) - dTemp_) * scale, line);
							lastHeight = dTemp_;
							line = nextWrappedLinePdf(remaining, CUtil.parseNumber(attrs[6]));
						}
						return true;
					}
					// fixed height
					ensureSpace(dTemp, boxHeight, false);
					if (dTemp >= 0)
						currentY = dTemp + baseY;
					else if (dTemp != -1)
						currentY = currentY + lastHeight;

					drawTextBox(
							(CUtil.parseNumber(attrs[4]) + marginLeft) * scale,
							(pageHeight - (currentY + marginTop)) * scale,
							(CUtil.parseNumber(attrs[4]) + CUtil.parseNumber(attrs[6]) + marginLeft) * scale,
							(pageHeight - (currentY + marginTop) - boxHeight) * scale,
							attrs[3],
							xx);
					lastHeight = boxHeight;
				}
				return true;
			}
			/*
			* Text for one copy only: DN <copy> <align> <xPos> <offset> <length>
			*		<align>: R RIGHT; C CENTRE; otherwise LEFT
			*/
			else if (tagHolder.value.equalsIgnoreCase("DN")) {
				if (attrCount.value != 5) {
					logError(345, CDadosCarregados.formatErrorText(5, "DN", -1, ""));
					return false;
				}
				// DN prints only for the copy whose number equals copies.
				if (copies != CUtil.StringToInt(attrs[0])) /* Ignore line */
					return true;
				if (capturing) {
					captureBuffer = captureBuffer + payload.value;
					return true;
				} else {
					if (attrs[1].equalsIgnoreCase("R") == true) /* right */
						payload.value = padToWidth(payload.value, CUtil.parseNumber(attrs[4]));
					else if (attrs[1].equalsIgnoreCase("C") == true) /* centre */
						payload.value = centerToWidth(payload.value, CUtil.parseNumber(attrs[4]));
					else
						payload.value = truncateToWidth(payload.value, CUtil.parseNumber(attrs[4]));
					dTemp = CUtil.StringToDouble(attrs[3]);
					if (autoPage) {
						baseY -= dTemp;
						autoPage = false;
					}
					dTemp_ = CUtil.round(fontSize * 1.15 / scale, 3);
					ensureSpace(dTemp, dTemp_, false);
					if (dTemp >= 0)
						currentY = dTemp + baseY;
					else if (dTemp != -1)
						currentY = currentY + lastHeight;
					drawTextAt((CUtil.parseNumber(attrs[2]) + marginLeft) * scale, (pageHeight - (currentY + marginTop) - dTemp_) * scale, payload.value);
					lastHeight = dTemp_;
					return true;
				}
			}
			/* AP: start collecting the following texts into one line */
			else if (tagHolder.value.equalsIgnoreCase("AP")) {
				if (attrCount.value != 0) {
					logError(360, CDadosCarregados.formatErrorText(5, "AP", -1, ""));
					return false;
				}
				captureBuffer = "";
				capturing = true;
				return true;
			}
			/* /AP <align> <xPos> <offset> <length>: print the collected line */
			else if (tagHolder.value.equalsIgnoreCase("/AP")) {
				if (attrCount.value != 4) {
					logError(361, CDadosCarregados.formatErrorText(5, "/AP", -1, ""));
					return false;
				}
				capturing = false;
				if (attrs[0].equalsIgnoreCase("R") == true) /* right */
					captureBuffer = padToWidth(captureBuffer, CUtil.parseNumber(attrs[3]));
				else if (attrs[0].equalsIgnoreCase("C") == true) /* centre */
					captureBuffer = centerToWidth(captureBuffer, CUtil.parseNumber(attrs[3]));
				else
					captureBuffer = truncateToWidth(captureBuffer, CUtil.parseNumber(attrs[3]));
				dTemp = CUtil.StringToDouble(attrs[2]);
				if (autoPage) {
					baseY -= dTemp;
					autoPage = false;
				}
				dTemp_ = CUtil.round(fontSize * 1.15 / scale, 3);
				xx = captureBuffer;
				ensureSpace(dTemp, dTemp_, false);
				if (dTemp >= 0)
					currentY = dTemp + baseY;
				else if (dTemp != -1)
					currentY = currentY + lastHeight;
				drawTextAt((CUtil.parseNumber(attrs[1]) + marginLeft) * scale, (pageHeight - (currentY + marginTop) - dTemp_) * scale, xx);
				lastHeight = dTemp_;
				return true;
			}
			/* Line break: BR [<height>], without a height the previous height is used */
			else if (tagHolder.value.equalsIgnoreCase("BR")) {
				if (attrCount.value != 0 && attrCount.value != 1) {
					logError(363, CDadosCarregados.formatErrorText(5, "BR", -1, ""));
					return false;
				}
				// Inside AP, a break becomes CRLF in the collected text.
				if (capturing) {
					captureBuffer += "\r\n";
					return true;
				} else {
					// Without a height, the break advances by the previous element's height.
					// lastHeight is then reset to one text line, so a second bare BR advances by a
					// text line.
					if (attrCount.value == 0)
						dTemp_ = lastHeight;
					else
						dTemp_ = CUtil.StringToDouble(attrs[0]);
					ensureSpace(currentY, dTemp_, false);
					currentY = dTemp_ + currentY;
					lastHeight = CUtil.round(fontSize * 1.15 / scale, 3);
					return true;
				}
			}
			/* Current date: DA <align> <xPos> <offset> <length> */
			else if (tagHolder.value.equalsIgnoreCase("DA")) {
				if (attrCount.value != 4) {
					logError(365, CDadosCarregados.formatErrorText(5, "DA", -1, ""));
					return false;
				}
				StringHolder sBufferHolder = new StringHolder("");
				CUtil.getDateTime(sBufferHolder, null);
				sBufferHolder.value = CUtil.formatDate(sBufferHolder.value, dateFormat);
				if (capturing) {
					captureBuffer = captureBuffer + sBufferHolder.value;
					return true;
				} else {
					if (attrs[0].equalsIgnoreCase("R") == true) /* right */
						sBufferHolder.value = padToWidth(sBufferHolder.value, CUtil.parseNumber(attrs[3]));
					else if (attrs[0].equalsIgnoreCase("C") == true) /* centre */
						sBufferHolder.value = centerToWidth(sBufferHolder.value, CUtil.parseNumber(attrs[3]));
					else
						sBufferHolder.value = truncateToWidth(sBufferHolder.value, CUtil.parseNumber(attrs[3]));
					dTemp = CUtil.StringToDouble(attrs[2]);
					if (autoPage) {
						baseY -= dTemp;
						autoPage = false;
					}
					dTemp_ = CUtil.round(fontSize * 1.15 / scale, 3);
					ensureSpace(dTemp, dTemp_, false);
					if (dTemp >= 0)
						currentY = dTemp + baseY;
					else if (dTemp != -1)
						currentY = currentY + lastHeight;
					drawTextAt((CUtil.parseNumber(attrs[1]) + marginLeft) * scale, (pageHeight - (currentY + marginTop) - dTemp_) * scale, sBufferHolder.value);
					lastHeight = dTemp_;
					return true;
				}
			}
			/* Current time: HA <align> <xPos> <offset> <length> */
			else if (tagHolder.value.equalsIgnoreCase("HA")) {
				if (attrCount.value != 4) {
					logError(367, CDadosCarregados.formatErrorText(5, "HA", -1, ""));
					return false;
				}
				StringHolder sBufferHolder = new StringHolder("");
				CUtil.getDateTime(null, sBufferHolder);
				sBufferHolder.value = CUtil.formatTime(sBufferHolder.value, timeFormat);
				if (capturing) {
					captureBuffer = captureBuffer + sBufferHolder.value;
					return true;
				} else {
					if (attrs[0].equalsIgnoreCase("R") == true) /* right */
						sBufferHolder.value = padToWidth(sBufferHolder.value, CUtil.parseNumber(attrs[3]));
					else if (attrs[0].equalsIgnoreCase("C") == true) /* centre */
						sBufferHolder.value = centerToWidth(sBufferHolder.value, CUtil.parseNumber(attrs[3]));
					else
						sBufferHolder.value = truncateToWidth(sBufferHolder.value, CUtil.parseNumber(attrs[3]));
					dTemp = CUtil.StringToDouble(attrs[2]);
					if (autoPage) {
						baseY -= dTemp;
						autoPage = false;
					}
					dTemp_ = CUtil.round(fontSize * 1.15 / scale, 3);
					ensureSpace(dTemp, dTemp_, false);
					if (dTemp >= 0)
						currentY = dTemp + baseY;
					else if (dTemp != -1)
						currentY = currentY + lastHeight;
					drawTextAt((CUtil.parseNumber(attrs[1]) + marginLeft) * scale, (pageHeight - (currentY + marginTop) - dTemp_) * scale, sBufferHolder.value);
					lastHeight = dTemp_;
					return true;
				}
			}
			/* Page number: PN <align> <xPos> <offset> <length> */
			else if (tagHolder.value.equalsIgnoreCase("PN")) {
				if (attrCount.value != 4) {
					logError(369, CDadosCarregados.formatErrorText(5, "PN", -1, ""));
					return false;
				}
				xx = CUtil.intToString(pageNumber);
				if (capturing) {
					captureBuffer = captureBuffer + xx;
					return true;
				} else {
					if (attrs[0].equalsIgnoreCase("R") == true) /* right */
						xx = padToWidth(xx, CUtil.parseNumber(attrs[3]));
					else if (attrs[0].equalsIgnoreCase("C") == true) /* centre */
						xx = centerToWidth(xx, CUtil.parseNumber(attrs[3]));
					else
						xx = truncateToWidth(xx, CUtil.parseNumber(attrs[3]));
					dTemp = CUtil.StringToDouble(attrs[2]);
					if (autoPage) {
						baseY -= dTemp;
						autoPage = false;
					}
					dTemp_ = CUtil.round(fontSize * 1.15 / scale, 3);
					ensureSpace(dTemp, dTemp_, false);
					if (dTemp >= 0)
						currentY = dTemp + baseY;
					else if (dTemp != -1)
						currentY = currentY + lastHeight;
					drawTextAt((CUtil.parseNumber(attrs[1]) + marginLeft) * scale, (pageHeight - (currentY + marginTop) - dTemp_) * scale, xx);
					lastHeight = dTemp_;
					return true;
				}
			}
			/* Page total: PT <align> <xPos> <offset> <length> */
			else if (tagHolder.value.equalsIgnoreCase("PT")) {
				if (attrCount.value != 4) {
					logError(882, CDadosCarregados.formatErrorText(5, "PT", -1, ""));
					return false;
				}
				xx = CUtil.intToString(pageTotal);
				if (capturing) {
					captureBuffer = captureBuffer + xx;
					return true;
				} else {
					if (attrs[0].equalsIgnoreCase("R") == true) /* right */
						xx = padToWidth(xx, CUtil.parseNumber(attrs[3]));
					else if (attrs[0].equalsIgnoreCase("C") == true) /* centre */
						xx = centerToWidth(xx, CUtil.parseNumber(attrs[3]));
					else
						xx = truncateToWidth(xx, CUtil.parseNumber(attrs[3]));
					dTemp = CUtil.StringToDouble(attrs[2]);
					if (autoPage) {
						baseY -= dTemp;
						autoPage = false;
					}
					dTemp_ = CUtil.round(fontSize * 1.15 / scale, 3);
					ensureSpace(dTemp, dTemp_, false);
					if (dTemp >= 0)
						currentY = dTemp + baseY;
					else if (dTemp != -1)
						currentY = currentY + lastHeight;
					drawTextAt((CUtil.parseNumber(attrs[1]) + marginLeft) * scale, (pageHeight - (currentY + marginTop) - dTemp_) * scale, xx);
					lastHeight = dTemp_;
					return true;
				}
			}
			/* TP takes no parameters and has no effect here */
			else if (tagHolder.value.equalsIgnoreCase("TP")) {
				if (attrCount.value != 0) {
					logError(372, CDadosCarregados.formatErrorText(5, "TP", -1, ""));
					return false;
				}
				return true;
			}
		}
		// These tags run even inside a block or while a list is open.
		if (tagHolder.value.equalsIgnoreCase("PH")) {
			inPageHeader = true;
			pageHeaderBuffer = new StringBuilder();
			return true;
		} else if (tagHolder.value.equalsIgnoreCase("/PH")) {
			inPageHeader = false;
			pageHeaderText = pageHeaderBuffer.toString();
			pageHeaderBuffer = null;
			if (pageHeaderText.equals("")) /* omitted */
				return true;
			// cut everything from the last '<' on
			while (true) {
				// Example: "ab<c<de" becomes "ab<c". Text with no '<' ends up empty.
				if (CUtil.right(pageHeaderText, 1).equals("<") || pageHeaderText.equals(""))
					break;
				pageHeaderText = CUtil.left(pageHeaderText, pageHeaderText.length() - 1);
			}
			pageHeaderText = CUtil.left(pageHeaderText, pageHeaderText.length() - 1);
			return true;
		} else if (tagHolder.value.equalsIgnoreCase("PF")) {
			// PF turns on autoHeight and restarts block offsets at 0.
			autoHeight = true;
			baseY = 0;
			return true;
		} else if (tagHolder.value.equalsIgnoreCase("/PF")) {
			return true;
		} else if (tagHolder.value.equalsIgnoreCase("PD")) /* Place Holder Definition */
		{
			if (attrCount.value != 1) {
				logError(722, CDadosCarregados.formatErrorText(5, "PD", -1, ""));
				return false;
			}
			// Slot numbers in the tag are 1-based. The index is pushed on placeholderStack so the
			// matching /PD pops the same slot even when tags are nested.
			slot = blockIndex(CUtil.StringToInt(attrs[0]) - 1);
			placeholderActive[slot] = true;
			placeholderTexts[slot] = "";
			CUtil.pushValue(placeholderStack, CUtil.intToString(slot));
			return true;
		} else if (tagHolder.value.equalsIgnoreCase("/PD")) {
			StringHolder indexText = new StringHolder("0");
			CUtil.popValue(placeholderStack, indexText);
			slot = CUtil.StringToInt(indexText.value);
			placeholderActive[slot] = false;
			if (placeholderTexts[slot].equals(""))
				return true;
			// The same trim as /PH: everything from the last '<' on is removed.
			while (true) {
				if (placeholderTexts[slot].endsWith("<") || placeholderTexts[slot].equals(""))
					break;
				xx = placeholderTexts[slot];
				placeholderTexts[slot] = CUtil.left(xx, xx.length() - 1);
			}
			xx = placeholderTexts[slot];
			placeholderTexts[slot] = CUtil.left(xx, xx.length() - 1);
			return true;
		} else if (tagHolder.value.equalsIgnoreCase("LP")) {
			if (attrCount.value != 2) {
				logError(373, CDadosCarregados.formatErrorText(5, "LP", -1, ""));
				return false;
			}
			// Same 1-based slot as PD. The index goes on labelIndexHolder so the matching /LP pops
			// the same slot.
			slot = blockIndex(CUtil.StringToInt(attrs[0]) - 1);
			blockHeights[slot] = CUtil.StringToDouble(attrs[1]);
			// A fresh listBuffer starts only when no list is active; otherwise the existing buffer
			// keeps collecting.
			if (!isRecordingList())
				listBuffer = new StringBuilder();
			listRecording[slot] = true;
			listTexts[slot] = "";
			CUtil.pushValue(labelIndexHolder, CUtil.intToString(slot));
			return true;
		} else if (tagHolder.value.equalsIgnoreCase("/LP")) {/* End list statement block */
			StringHolder indexText = new StringHolder("0");
			CUtil.popValue(labelIndexHolder, indexText);
			slot = CUtil.StringToInt(indexText.value);
			listRecording[slot] = false;
			// Only when no list remains active is the buffer moved into this slot and cleared. A
			// null buffer gives an empty definition.
			if (!isRecordingList()) /* flush char buffer */
			{
				if (listBuffer == null)
					listTexts[slot] = "";
				else
					listTexts[slot] = listBuffer.toString();
				listBuffer = null;
			}
			if (listTexts[slot].equals(""))
				return true;
			while (true) {
				// The empty-string test stops the trim when no '<' is present.
				if (listTexts[slot].endsWith("<") || listTexts[slot].equals(""))
					break;
				xx = listTexts[slot];
				listTexts[slot] = CUtil.left(xx, xx.length() - 1);
			}
			xx = listTexts[slot];
			listTexts[slot] = CUtil.left(xx, xx.length() - 1);
			// The row is rendered only once no list remains active.
			if (!isRecordingList())
				return renderTableRow(slot);
			return true;
		}
		return true;
	}



  boolean createPage()
  {
    return pdfDoc.NewPDFPage(pageWidth * scale, pageHeight * scale, fontSize);
  }

  /**
   * Widths from pdfDoc are in scaled units. Dividing by scale returns layout units, the inverse of
   * createPage.
   */
  float textWidth(String text)
  {
    return (float) (pdfDoc.GetTextWidth(text) / scale);
  }

  /**
   * Takes the next line from remaining.value and removes it there. Returns "" once remaining.value
   * is empty.
   */
  String nextWrappedLinePdf(StringHolder remaining, float maxWidth)
  {

    if (remaining.value.equals(""))
    { // empty
      return "";
    } // empty

    // find next line
    int nPos = remaining.value.indexOf('\r');
    // A line ending in '\r' is used only if it fits. Otherwise it falls through to word wrapping,
    // with the '\r' left inside the text.
    if (nPos >= 0)
    { // cr
      String sTemp = CUtil.left(remaining.value, nPos);
      if (textWidth(sTemp) <= maxWidth)
      {
        remaining.value = CUtil.mid(remaining.value, nPos + 1);
        return sTemp;
      }
    } // cr

    // find next word
    nPos = remaining.value.indexOf(' ');
    // With no space left, the rest is truncated to the width and everything past the cut is
    // dropped.
    if (nPos < 0)
    { // single statement
      String sTemp = truncateToWidth(remaining.value, maxWidth);
      remaining.value = "";
      return sTemp;
    } // single statement
    String sLine = CUtil.left(remaining.value, nPos);
    remaining.value = CUtil.mid(remaining.value, nPos + 1);

    // A first word wider than maxWidth is truncated and its cut-off tail is lost. The following
    // words stay in remaining.
    if (textWidth(sLine) > maxWidth)
    { // truncate to width
      sLine = truncateToWidth(sLine, maxWidth);
      return sLine;
    } // truncate to width
    else
    { // append more words
      while (true)
      { // more loop
        if ((nPos = remaining.value.indexOf(' ')) < 0)
        { // rest
          // A last word that does not fit stays in remaining for the next call.
          if (textWidth(sLine + " " + remaining.value) > maxWidth)
          { // crossed limit
            break;
          } // crossed limit
          sLine += " " + remaining.value;
          remaining.value = "";
          break;
        } // rest
        else
        { // word
          if (textWidth(sLine + " " + CUtil.left(remaining.value, nPos)) > maxWidth)
          { // crossed limit
            break;
          } // crossed limit
          sLine += " " + CUtil.left(remaining.value, nPos);
          remaining.value = CUtil.mid(remaining.value, nPos + 1);
        } // word
      } // more loop
      return sLine;
    } // append more words
  }

  /**
   * Right-aligns by padding spaces on the left until the width is reached, then drops one leading
   * space. The result is never wider than maxWidth. A negative width is treated as 0.
   */
  String padToWidth(String text, float maxWidth)
  {
    float nMaxWidth = maxWidth < 0 ? 0 : maxWidth;
    String newText = text;
    double nWidth = pdfDoc.GetTextWidth(newText) / scale;
    if (nWidth > nMaxWidth)
    { // remove chars right
      while (nWidth > nMaxWidth)
      { // cut loop
        newText = CUtil.left(newText, newText.length() - 1);
        nWidth = pdfDoc.GetTextWidth(newText) / scale;
      } // cut loop
    } // remove chars right
    else if (nWidth < nMaxWidth)
    { // pad left and trim right
      while (nWidth < nMaxWidth)
      { // pad loop
        newText = " " + newText;
        nWidth = pdfDoc.GetTextWidth(newText) / scale;
      } // pad loop
      newText = CUtil.right(newText, newText.length() - 1);
    } // pad left and trim right
    return newText;
  }

  String truncateToWidth(String text, float maxWidth)
  {
    float nMaxWidth = maxWidth < 0 ? 0 : maxWidth;
    String newText = text;
    double nWidth = pdfDoc.GetTextWidth(newText) / scale;
    if (nWidth > nMaxWidth)
    { // remove chars right
      while (nWidth > nMaxWidth)
      { // cut loop
        newText = CUtil.left(newText, newText.length() - 1);
        nWidth = pdfDoc.GetTextWidth(newText) / scale;
      } // cut loop
    } // remove chars right
    return newText;
  }

  /**
   * Pads a space on both sides per step, then drops the outer pair, so the result stays no wider
   * than maxWidth.
   */
  String centerToWidth(String text, float maxWidth)
  {
    float nMaxWidth = maxWidth < 0 ? 0 : maxWidth;
    String newText = text;
    double nWidth = pdfDoc.GetTextWidth(newText) / scale;
    if (nWidth > nMaxWidth)
    { // remove chars right
      while (nWidth > nMaxWidth)
      { // cut loop
        newText = CUtil.left(newText, newText.length() - 1);
        nWidth = pdfDoc.GetTextWidth(newText) / scale;
      } // cut loop
    } // remove chars right
    else if (nWidth < nMaxWidth)
    { // pad both sides, then trim first and last
      while (nWidth < nMaxWidth)
      { // pad loop
        newText = " " + newText + " ";
        nWidth = pdfDoc.GetTextWidth(newText) / scale;
      } // pad loop
      newText = CUtil.right(newText, newText.length() - 1);
      newText = CUtil.left(newText, newText.length() - 1);
    } // pad both sides, then trim first and last
    return newText;
  }

  /**
   * Keeps calling executeTag until it returns false, with pageHeaderReadPos 0 during the tag pass and -1
   * afterwards. Only items whose itemStates entry is not negative are rendered.
   */
  boolean renderAll()
  {
    boolean nRet = false;
    StringHolder tag = new StringHolder("");
    String[] attrs = new String[60];
    IntRef attrCount = new IntRef(0);
    pageHeaderReadPos = 0;
    for (nRet = executeTag(tag, attrs, attrCount); nRet; nRet = !accepting ? executeTag(tag, attrs, attrCount) : executeTag(tag, attrs, attrCount)) {}
    pageHeaderReadPos = -1;
    nRet = true;
    for (int nLine = 0; nLine < itemCount && nRet; nLine++)
    { // render lines
      if (itemStates[nLine] >= 0)
      { // render line
        nRet = renderLine(nLine);
      } // render line
    } // render lines
    return nRet;
  }

  /**
   * placeholderReadPos marks the line as active (0) only while its tags run. Always returns true.
   */
  boolean renderLine(int nLine)
  {
    boolean nRet = false;
    StringHolder tag = new StringHolder("");
    String[] attrs = new String[60];
    IntRef attrCount = new IntRef(0);
    placeholderReadPos[nLine] = 0;
    for (nRet = executeTag(tag, attrs, attrCount); nRet; nRet = !accepting ? executeTag(tag, attrs, attrCount) : executeTag(tag, attrs, attrCount)) {}

    placeholderReadPos[nLine] = -1;
    nRet = true;
    return nRet;
  }

  /**
   * Nothing is measured when footerTop is 0. Always returns true.
   */
  boolean measureAll()
  {
    boolean nRet = true;
    if (footerTop == 0)
    { // skip measure
      return nRet;
    } // skip measure
    StringHolder tag = new StringHolder("");
    String[] attrs = new String[60];
    IntRef attrCount = new IntRef(0);
    footerReadPos = 0;
    baseY = 0;
    for (nRet = executeTag(tag, attrs, attrCount); nRet; nRet = !accepting ? executeTag(tag, attrs, attrCount) : executeTag(tag, attrs, attrCount)) {}
    footerReadPos = -1;
    nRet = true;
    return nRet;
  }

  /**
   * Renders rows until the block reports done, checking before each row that its height fits,
   * counted from currentY plus lastHeight.
   */
  boolean renderTableRow(int nLine)
  {
    boolean nRet = false;
    StringHolder tag = new StringHolder("");
    String[] attrs = new String[60];
    IntRef attrCount = new IntRef(0);
    itemStates[nLine] = 0;
    autoPage = false;
    boolean anyRow = !blocks[nLine].done;
    do
    { // loop
      if (blocks[nLine].done)
      { // skip row
        break;
      } // skip row
      if (blockHeights[nLine] > 0)
      { // ensure space
        ensureSpace(-2, blockHeights[nLine], pageHeaderText.equals(""));
      } // ensure space
      for (nRet = executeTag(tag, attrs, attrCount); nRet; nRet = !accepting ? executeTag(tag, attrs, attrCount) : executeTag(tag, attrs, attrCount)) {}
      baseY += blockHeights[nLine];
      itemStates[nLine] = 0;
      CUtil.moveNext(blocks[nLine]);
    } // loop
    while (true);
    autoPage = false;
    if (anyRow)
      baseY -= blockHeights[nLine];
    itemStates[nLine] = -1;
    nRet = true;
    return nRet;
  }

  boolean ensureSpace(double nY, double nHeight, boolean bTopItem)
  {
    boolean nRet = false;
    if (pageHeight <= 0)
    { // no limit
      nRet = true;
      return nRet;
    } // no limit
    double nLimit = pageHeight - marginTop - marginBottom;
    // With a fixed height and a base offset, outside the measurement pass the usable height is
    // footerTop instead of the page area.
    if (!autoHeight && footerTop != 0 && footerReadPos < 0)
    { // reduced limit
      nLimit = footerTop;
    } // reduced limit
    // Tolerance so that rounding in summed heights does not force a new page. Example: page 100
    // with margins 5 and 5 gives 90.1.
    nLimit += 0.1;
    // nY -1 checks from currentY and -2 also adds lastHeight. Any other value is relative to
    // baseY.
    if (nY == -1)
    { // current
      if (nLimit >= currentY + nHeight)
      { // keep
        nRet = true;
        return nRet;
      } // keep
    } // current
    else if (nY == -2)
    { // last
      if (nLimit >= currentY + nHeight + lastHeight)
      { // keep
        nRet = true;
        return nRet;
      } // keep
    } // last
    else
    { // specific
      if (nLimit >= nY + baseY + nHeight)
      { // keep
        nRet = true;
        return nRet;
      } // keep
    } // specific
    // From here a new page is started. Returns true both when the item fits and after a successful
    // page break, and false only on failure.
    nRet = false;

 	// ensure space, save state
	boolean save_bold = bold;
	boolean save_italic = italic;
	boolean save_underline = underline;
	boolean save_strikethrough = strikeThrough;
	String save_fontname = fontName;
	double save_fontsize = fontSize;
	int save_fontcolor = fontColor;

    // While measureAll runs footerReadPos is 0, so tags that call back here during measurement never
    // start another measurement.
    if (!autoHeight && footerReadPos < 0)
    { // initial measurement mode
      if (!measureAll())
      { // failed
        return nRet;
      } // failed
    } // initial measurement mode
    if (!createPage())
    { // failed
      logError(700, "ERROR: cannot create pdf page!");
      return nRet;
    } // failed
    // start a new page and render the page items again
	baseY = 0;
	currentY = 0;
	pageNumber++;
	autoPage = bTopItem;
	// Re-rendering the page items changes font and style state, so the caller's state saved above
	// is put back afterwards.
	nRet = renderAll();
	if (!nRet)
	{ // failed
		return nRet;
	} // failed
	if (bold != save_bold)
	{ // restore bold
		bold = save_bold;
	} // restore bold
	if (italic != save_italic)
	{ // restore italic
		italic = save_italic;
	} // restore italic
	if (underline != save_underline)
	{ // restore underline
		underline = save_underline;
	} // restore underline
	if (strikeThrough != save_strikethrough)
	{ // restore strike-through
		strikeThrough = save_strikethrough;
	} // restore strike-through
	// applyFont and SetForeColor are only called when the value really changed.
	if (!fontName.equals(save_fontname) || fontSize != save_fontsize)
	{ // font changed
		fontName = save_fontname;
		fontSize = save_fontsize;
		applyFont();
	} // font changed
	if (fontColor != save_fontcolor)
	{ // restore color
		fontColor = save_fontcolor;
		pdfDoc.SetForeColor(Color.red(fontColor), Color.green(fontColor), Color.blue(fontColor));
	} // restore color
	return true;

}

  void drawTextAt(double nX, double nY, String sData)
  {
    byte[] textBytes = CUtil.stringToBytes(sData);
	// Same bytes as sData with a trailing zero byte. DrawText receives both the string and these
	// bytes.
	byte[] bytes = new byte[textBytes.length+1];
	int len = textBytes.length;
	System.arraycopy(textBytes, 0, bytes, 0, len);
	bytes[len] = 0;
    // move off bottom
    pdfDoc.DrawText(sData, bytes, nX, nY + (fontSize * 0.15));
  }

  void drawTextBox(double nX, double nY, double nX2, double nY2, String sStyle, String sData)
  {
    byte[] textBytes = CUtil.stringToBytes(sData);
	byte[] bytes = new byte[textBytes.length+1];
	int len = textBytes.length;
	System.arraycopy(textBytes, 0, bytes, 0, len);
	bytes[len] = 0;
    // move off bottom
    pdfDoc.DrawText2(sData, bytes, nX, nY + (fontSize * 0.15), nX2, nY2 + (fontSize * 0.15), sStyle);
  }

  boolean printEscPages(String fileName)
  {
    boolean nRet = false;
    File tempDir = new File(CUtil.formatDirPath(basePath, false) + "KPrinter_Temp");
    tempDir.mkdirs();
    baseName = CUtil.resolvePath(CUtil.formatDirPath(basePath, false) + "KPrinter_Temp\\KPrinter_ESC.BMP");
    pageCount = 1;
    // pageCount starts at 1 and pages are numbered from 1, so the loop prints pageCount-1 files,
    // e.g. KPrinter_ESC_001.BMP.
    if (!(nRet = renderDocument(fileName, false, true, true, 8.0, false, "")))
    { // failed to render
      return nRet;
    } // failed to render
    if (dryRun)
    { // no print
      nRet = true;
      return nRet;
    } // no print

    String sESC = String.valueOf((char) 27);
    for (int nPage = 1; nPage < pageCount; ++nPage)
    { // print pages
      // Each page is built in an empty buffer and sent on its own.
      bufferLength = 0;
      String sFile = CUtil.resolvePath(CUtil.formatDirPath(basePath, false) + "KPrinter_Temp\\KPrinter_ESC_" + CUtil.padNumber(nPage, 3) + ".BMP");
      // set line spacing
      appendText(sESC + "3" + String.valueOf((char) 24) + "\r\r");

      nRet = printBmpEsc(sFile, 0);

      if (!nRet)
      { // failed
        return nRet;
      } // failed
      appendText(sESC + "@");
      // send page
      nRet = sendBuffer(512, CDadosCarregados.sendTimeout);
      if (!nRet)
      { // failed
        return nRet;
      } // failed
    } // print pages
    // Every further copy renders the whole document again. A dry run returns before copies is
    // decremented.
    if (--copies > 0)
    { // print again
      nRet = printEscPages(fileName);
    } // print again
    else
    { // finished
      nRet = true;
    } // finished

    return nRet;
  }

  boolean printBmpEsc(String sFile, double nOffset)
  {
    boolean nRet = false;
    BmpFileReader bmpFile = new BmpFileReader(1000);
    if (!bmpFile.open(sFile))
    { // cannot load
      logError(823, "Error opening temporary image file for printing!");
      return nRet;
    } // cannot load

    ByteCell ch = new ByteCell((byte) 0);

    StringHolder bmHex = new StringHolder("");
    StringHolder bmOffHex = new StringHolder("");
    StringHolder biLenHex = new StringHolder("");
    StringHolder biWidthHex = new StringHolder("");
    StringHolder biHeightHex = new StringHolder("");
    int nCount = 0;

    do
    { // extract dimensions loop
      nRet = true;
      if (bmpFile.read(2, bmHex) != 2)
      { // lack of data
        logError(824, "Invalid BMP file format!");
        nRet = false;
        break;
      } // lack of data
      if (!bmHex.value.equals("BM"))
      { // wrong header
        logError(825, "Invalid BMP file format!");
        nRet = false;
        break;
      } // wrong header
      // skip file length and reserved bytes
      if (bmpFile.read(8, bmHex) != 8)
      {
        logError(826, "Invalid BMP file format!");
        nRet = false;
        break;
      }
      // offset
      if (bmpFile.read(4, bmOffHex) != 4)
      {
        logError(827, "Invalid BMP file format!");
        nRet = false;
        break;
      }
      // info length
      if (bmpFile.read(4, biLenHex) != 4)
      {
        logError(828, "Invalid BMP file format!");
        nRet = false;
        break;
      }
      if (bmpFile.read(4, biWidthHex) != 4)
      { // get image width
        logError(829, "Invalid BMP file format!");
        nRet = false;
        break;
      } // get image width
      if (bmpFile.read(4, biHeightHex) != 4)
      { // get image height
        logError(830, "Invalid BMP file format!");
        nRet = false;
        break;
      } // get image height
      if (bmpFile.read(2, bmHex) != 2)
      { // get plane count
        logError(831, "Invalid BMP file format!");
        nRet = false;
        break;
      } // get plane count
      if (bmpFile.read(2, bmHex) != 2)
      { // check bit count
        logError(832, "Invalid BMP file format!");
        nRet = false;
        break;
      } // check bit count
      // Bit count must be 1 (little-endian "\1\0"). Only 1-bit images are accepted.
      if (!bmHex.value.equals(String.valueOf((char) 1) + String.valueOf((char) 0)))
      { // unsupported bit count
        logError(832, "Invalid BMP file format!");
        nRet = false;
        break;
      } // unsupported bit count
      do
      { // decode end loop
        int nInfoLen = (int) readLittleEndian(biLenHex.value, 4);
        // skip the rest of the info header
        int nLen = nInfoLen - 16;
        if (bmpFile.read(nLen, bmHex) != nLen)
        { // data short
          logError(833, "Invalid BMP file format!");
          nRet = false;
          break;
        } // data short
        // first byte of the color table tells whether the bits are inverted
        if (bmpFile.read(1, bmHex) != 1)
        { // data short
          logError(834, "Invalid BMP file format!");
          nRet = false;
          break;
        } // data short
        int nInversion = (bmHex.value.charAt(0) == 0) ? 1 : 0;
        // skip to the pixel data: file header, info header and the byte read above
        nLen = (int) readLittleEndian(bmOffHex.value, 4);
        // 14 is the file header ("BM", 8 skipped bytes, offset). Example: offset 62 with a 40-byte
        // info header skips 62-55 = 7 bytes.
        nLen -= 14 + nInfoLen + 1;
        if (bmpFile.read(nLen, bmHex) != nLen)
        { // data short
          logError(835, "Invalid BMP file format!");
          nRet = false;
          break;
        } // data short

        // now ready to read bytes
        int myWidth = (int) readLittleEndian(biWidthHex.value, 4);
        int myHeight = (int) readLittleEndian(biHeightHex.value, 4);
        short nColumns = (short) myWidth;
        // BMP rows are padded to 4-byte boundaries. Example: width 100 is 13 bytes of pixels,
        // stored as 16. The drain loop skips the padding bytes.
        int nPaddedRowBytes = (int) (Math.ceil(Math.ceil(((double) myWidth) / 8) / 4) * 4);

        // One band is 24 dots high. Example: height 100 gives 5 bands.
        int nBandCount = (int) Math.ceil(((double) myHeight) / 24);
        // 3 bytes per column plus the commands of one band
        int nBandSize = myWidth * 3 + 12;
        // Room for one band more than the image needs. Example: width 384 and height 100 give 5
        // bands, so 6*1164 = 6984.
        ensureCapacity(nBandCount * nBandSize + nBandSize);

        int[] rowBytes0 = new int[myWidth];
        int[] rowBytes1 = new int[myWidth];
        int[] rowBytes2 = new int[myWidth];
        int[][] mOutRows = {rowBytes0, rowBytes1, rowBytes2};

        String sESC = String.valueOf((char) 27);

        int nCurRow = 0;

        // Bands are written into the buffer from the last slot backwards, because the rows of this
        // BMP are read bottom-up and the first band gathered is the bottom of the page.
        // bufferLength starts at the slot of the last band. After each band is appended it drops
        // by two bands, and after the loop it moves past the end. With 3 bands of size S starting
        // at 0, the bands land at 2S, S and 0, and it finishes at 3S. This only lines up while
        // each band takes exactly nBandSize bytes.
        bufferLength += (nBandCount - 1) * nBandSize;

        int nBit;
        int nBlockBit;
        int nFinalRow = myHeight % 24;
        if (nFinalRow > 0)
        { // partial row: its rows take the top nFinalRow dots of the band
          nBlockBit = 2 - ((24 - nFinalRow) / 8);
          nBit = 1 << ((24 - nFinalRow) % 8);
          nCurRow = nFinalRow - 24;
        } // partial row
        else
        { // full row
          nBit = 1;
          nBlockBit = 2;
        } // full row
        for (int nBandDone = 0; nBandDone < nBandCount; nBandDone++)
        { // block loop
          Arrays.fill(rowBytes0, 0);
          Arrays.fill(rowBytes1, 0);
          Arrays.fill(rowBytes2, 0);
          while (true)
          { // gather loop
            nCount = 0;
            int nOutCount = 0;
            for (int nWidthPos = 0; nWidthPos < myWidth; nWidthPos += 8)
            { // 8 pixels
              bmpFile.readByte(ch);
              nCount += 1;
              int nSrcBit = 128;
              for (int nBytePos = 0; nBytePos < 8; nBytePos++)
              { // byte loop
                if (nWidthPos + nBytePos >= myWidth)
                { // ignore
                  break;
                } // ignore
                // When the first color-table byte is zero a dot prints where the pixel bit is
                // clear, otherwise where it is set. Pixels are taken from the high bit down,
                // leftmost first.
                if ((nInversion != 0 ? (nSrcBit & CUtil.unsignedByte(ch.value)) == 0 : (nSrcBit & CUtil.unsignedByte(ch.value)) != 0))
                { // update current bit
                  mOutRows[nBlockBit][nOutCount] |= nBit;
                } // update current bit
                nSrcBit = nSrcBit >> 1;
                nOutCount++;
              } // byte loop
            } // 8 pixels
            while (nCount < nPaddedRowBytes)
            { // drain
              bmpFile.readByte(ch);
              nCount++;
            } // drain
            // Within a full band, rows fill byte 2 from bit 1 up to bit 128, then byte 1, then
            // byte 0. Byte 0 bit 128 holds the top row of the band.
            if (nBit == 128)
            { // move to next row on this band
              nBlockBit -= 1;
              nBit = 1; // first bit
            } // move to next row on this band
            else
            { // move up one bit on this band
              nBit = nBit << 1;
            } // move up one bit on this band
            if (nBlockBit < 0)
            { // block captured completely
              break;
            } // block captured completely
            else
            { // continue with current block
              if ((2 - nBlockBit) * 8 + nCurRow > myHeight)
              { // ignore empty
                break;
              } // ignore empty
            } // continue with current block
          } // gather loop

          // send the band: position, then the column count as low and high byte
		  appendText(sESC + "$" + encodeShort((int) nOffset) + sESC + "*!" + String.valueOf((char) (nColumns % 256)) + String.valueOf((char) (nColumns / 256)));
          for (int nIndex = 0; nIndex < nColumns; nIndex++)
          { // output row bytes
			  appendChar((char) mOutRows[0][nIndex]);
			  appendChar((char) mOutRows[1][nIndex]);
			  appendChar((char) mOutRows[2][nIndex]);
          } // output row bytes
		  appendText(sESC + "J" + String.valueOf((char) 24));

          // Steps back over the band just appended and over the slot before it, so the next band
          // (higher on the page) goes in front of this one.
          bufferLength -= nBandSize * 2;
          nCurRow += 24;
          nBlockBit = 2;
          nBit = 1;
        } // block loop
        // Over all bands the adjustments cancel, so this leaves bufferLength nBandCount bands past
        // where it started, after the whole image.
        bufferLength += (nBandCount + 1) * nBandSize;

        // close file
        bmpFile.close();
        nRet = true;
        break;
      } // decode end loop
      while (false);
    } // extract dimensions loop
    while (false);

    if (!nRet)
    { // close file on error
      bmpFile.close();
    } // close file on error

    return nRet;
  }

  boolean printRasterPages(String fileName)
  {
    boolean nRet = false;
    File tempDir = new File(CUtil.formatDirPath(basePath, false) + "KPrinter_Temp");
    tempDir.mkdirs();
    baseName = CUtil.resolvePath(CUtil.formatDirPath(basePath, false) + "KPrinter_Temp\\KPrinter_ESC.BMP");
    pageCount = 1;
    if (!(nRet = renderDocument(fileName, false, true, true, 8.0, false, "")))
    { // failed to render
      return nRet;
    } // failed to render
    if (dryRun)
    { // no print
      nRet = true;
      return nRet;
    } // no print

    String sESC = String.valueOf((char) 27);
    for (int nPage = 1; nPage < pageCount; ++nPage)
    { // print pages
      bufferLength = 0;
      String sFile = CUtil.resolvePath(CUtil.formatDirPath(basePath, false) + "KPrinter_Temp\\KPrinter_ESC_" + CUtil.padNumber(nPage, 3) + ".BMP");
      // reset printer
      appendText(sESC + "@");
      nRet = printBmpRaster(sFile);
      if (!nRet)
      { // failed
        return nRet;
      } // failed
      appendText(sESC + "@");
      // send page
      nRet = sendBuffer(512, CDadosCarregados.sendTimeout);
      if (!nRet)
      { // failed
        return nRet;
      } // failed
    } // print pages
    if (--copies > 0)
    { // print again
      nRet = printRasterPages(fileName);
    } // print again
    else
    { // finished
      nRet = true;
    } // finished

    return nRet;
  }



    boolean printBmpRaster(String source) {
        BmpFileReader BMPFile = new BmpFileReader(1000);
        if (!BMPFile.open(source)) {
            logError(849, "Error opening temporary image file for printing!");
            return false;
        }
        ByteCell sourceByte = new ByteCell((byte) 0);
        StringHolder byteString = new StringHolder("");
        StringHolder BMPoffset = new StringHolder("");
        StringHolder BMPheaderSize = new StringHolder("");
        StringHolder BMPimageWidth = new StringHolder("");
        StringHolder BMPimageHeight = new StringHolder("");
        // check that file is in supported format
        if (BMPFile.read(2, byteString) != 2) {
            logError(850, "Invalid BMP file format!");
            BMPFile.close();
            return false;
        }
        if (!byteString.value.equals("BM")) {
            logError(851, "Invalid BMP file format!");
            BMPFile.close();
            return false;
        }
        if (BMPFile.read(8, byteString) != 8) {
            logError(852, "Invalid BMP file format!");
            BMPFile.close();
            return false;
        }
        if (BMPFile.read(4, BMPoffset) != 4) {
            logError(853, "Invalid BMP file format!");
            BMPFile.close();
            return false;
        }
        if (BMPFile.read(4, BMPheaderSize) != 4) {
            logError(854, "Invalid BMP file format!");
            BMPFile.close();
            return false;
        }
        if (BMPFile.read(4, BMPimageWidth) != 4) {
            logError(858, "Invalid BMP file format!");
            BMPFile.close();
            return false;
        }
        if (BMPFile.read(4, BMPimageHeight) != 4) {
            logError(856, "Invalid BMP file format!");
            BMPFile.close();
            return false;
        }
        // read planes
        if (BMPFile.read(2, byteString) != 2) {
            logError(857, "Invalid BMP file format!");
            BMPFile.close();
            return false;
        }
        // read bit depth and abort if not 1
        if (BMPFile.read(2, byteString) != 2 || !byteString.value.equals(String.valueOf('\u0001') + String.valueOf('\0'))) {
            logError(858, "Invalid BMP file format!");
            BMPFile.close();
            return false;
        }
        // skip the rest of the header
        int headerSize = (int)readLittleEndian(BMPheaderSize.value, 4);
        if (BMPFile.read(headerSize - 16, byteString) != headerSize - 16) {
            logError(859, "Invalid BMP file format!");
            BMPFile.close();
            return false;
        }
        // first palette byte: if it is 0, the bits have to be inverted
        if (BMPFile.read(1, byteString) != 1) {
            logError(860, "Invalid BMP file format!");
            BMPFile.close();
            return false;
        }
        boolean blackIsZero = byteString.value.charAt(0) == (char)0;
        // skip to the data
        int skipBytes = (int)readLittleEndian(BMPoffset.value, 4) - 14 - headerSize - 1;
        if (BMPFile.read(skipBytes, byteString) != skipBytes) {
            logError(861, "Invalid BMP file format!");
            BMPFile.close();
            return false;
        }
        int imageWidth = (int)readLittleEndian(BMPimageWidth.value, 4);
        int imageHeight = (int)readLittleEndian(BMPimageHeight.value, 4);
        double BMPRowBytes = Math.ceil(imageWidth / 8.0);
        // rows in the file are padded to 4 bytes
        int BMPWidthBytes = (int)Math.ceil(BMPRowBytes / 4.0) * 4;
        // masks clearing the unused bits of the last byte in a row
        byte[] masks = new byte[] {(byte)0xFF, (byte)0xFE, (byte)0xFC, (byte)0xF8, (byte)0xF0, (byte)0xE0, (byte)0xC0, (byte)0x80, 0x00};
        // prep bitmap export
        String esc = String.valueOf((char)27);
        int blockSize = CDadosCarregados.printerBlockSize;
        int printerModel = CDadosCarregados.printerType;
        double BMPpageSizeBytes = imageHeight * BMPRowBytes;
        if (printerModel == -29) {
            int nBandSize = 248;
            if (imageHeight > 248) {
                int nBands = imageHeight / 248;
                int nLastBand = imageHeight % 248;
            }
            else {
                nBandSize = imageHeight;
            }
            int nRowsDone = 0;
            byte prevC = 0;
            // export
            while (nRowsDone < imageHeight) {
                int nBandHeight = Math.min(nBandSize, imageHeight - nRowsDone);
                int nWidth = (int)BMPRowBytes;
                char cBandHeight = (char)nBandHeight;
                appendText(esc + "X3" + String.valueOf((char)nWidth) + String.valueOf(cBandHeight));
                // text to be added to buffer
                String str = "";
                // repeats of the last byte, -1 while nothing is pending
                int nByteRepeats = -1;
                int nColumn = 0;
                int nBandRows = 0;
                int nRowByte = 0;
                while (BMPFile.readByte(sourceByte)) {
                    if (nColumn < BMPRowBytes - 1.0) {
                        if (blackIsZero) sourceByte.value = (byte) ~CUtil.unsignedByte(sourceByte.value);
                    }
                    else if (nColumn == BMPRowBytes - 1.0) {
                        if (blackIsZero) sourceByte.value = (byte) ~CUtil.unsignedByte(sourceByte.value);
                        sourceByte.value = (byte)(CUtil.unsignedByte(sourceByte.value) & CUtil.unsignedByte(masks[nWidth * 8 - imageWidth]));
                    }
                    // write it to buffer - with compression
                    if (nColumn >= BMPRowBytes) {
                        // the padding bytes of the row are not pixels
                    }
                    else if (nByteRepeats == -1) {
                        str = String.valueOf((char)sourceByte.value);
                        prevC = sourceByte.value;
                        nByteRepeats = 0;
                    }
                    else {
                        // check if the current char equals the previous char
                        if (prevC == sourceByte.value) {
                            // increase repeats counter and concat current char to buffer string
                            nByteRepeats++;
                            str += String.valueOf((char)sourceByte.value);
                        }
                        else {
                            // add buffer string to output if repeats counter >= 2
                            if (nByteRepeats >= 2) {
                                // add buffer string without the repeating part, if not empty
                                if (str.length() > nByteRepeats + 1) appendText(String.valueOf((char)((str.length() + 128) - (nByteRepeats + 1))) + CUtil.left(str, str.length() - (nByteRepeats + 1)));
                                // add the repeating part to output
                                appendText(String.valueOf((char)((nByteRepeats + 192) + 1)) + CUtil.right(str, 1));
                                str = String.valueOf((char)sourceByte.value);
                                prevC = sourceByte.value;
                            }
                            else {
                                str += String.valueOf((char)sourceByte.value);
                                prevC = sourceByte.value;
                            }
                            nByteRepeats = 0;
                        }
                        if (str.length() >= 62 && nByteRepeats < 2 || nByteRepeats + 1 >= 62) {
                            if (nByteRepeats >= 2) {
                                // add buffer string without the repeating part, if not empty
                                if (str.length() > nByteRepeats + 1) appendText(String.valueOf((char)((str.length() + 128) - (nByteRepeats + 1))) + CUtil.left(str, str.length() - (nByteRepeats + 1)));
                                // add the repeating part to output
                                appendText(String.valueOf((char)((nByteRepeats + 192) + 1)) + CUtil.right(str, 1));
                            }
                            else appendText(String.valueOf((char)(str.length() + 128)) + CUtil.left(str, str.length()));
                            str = "";
                            nByteRepeats = -1;
                        }
                    }
                    // move to next byte
                    nRowByte++;
                    nColumn++;
                    if (nRowByte >= BMPWidthBytes) {
                        // flush the stored bytes at the end of the row
                        if (str.length() > 0) {
                            if (nByteRepeats >= 2) {
                                // add buffer string without the repeating part, if not empty
                                if (str.length() > nByteRepeats + 1) appendText(String.valueOf((char)((str.length() + 128) - (nByteRepeats + 1))) + CUtil.left(str, str.length() - (nByteRepeats + 1)));
                                // add the repeating part to output
                                appendText(String.valueOf((char)((nByteRepeats + 192) + 1)) + CUtil.right(str, 1));
                            }
                            else appendText(String.valueOf((char)(str.length() + 128)) + CUtil.left(str, str.length()));
                            str = "";
                            nByteRepeats = -1;
                        }
                        nRowsDone++;
                        nBandRows++;
                        nColumn = 0;
                        nRowByte = 0;
                    }
                    // break loop when the block has been printed
                    if (nBandRows >= nBandSize) break;
                }
                // add EOL
                appendText(esc + "X2" + String.valueOf(cBandHeight));
            }
        }
        else {
            int BandHeight;
            boolean banded;
            if (blockSize > 0) {
                blockSize -= 100;
                BandHeight = (blockSize <= 0 ? 1028 : blockSize) / BMPWidthBytes;
                banded = imageHeight > BandHeight;
            }
            else {
                banded = false;
                BandHeight = 0;
            }
            int nBands;
            if (banded) {
                nBands = imageHeight / BandHeight;
                if (imageHeight % BandHeight > 0) nBands++;
            }
            else {
                BandHeight = imageHeight;
                nBands = 1;
            }
            int nHeaderBytes = nBands * 8;
            ensureCapacity((int)(BMPpageSizeBytes + nHeaderBytes));
            // bands are placed backwards from the end, since BMP rows run bottom-up
            int dataFromIdx;
            int dataEndIdx = dataFromIdx = bufferLength + (int)BMPpageSizeBytes + nHeaderBytes;
            int nRowsDone = 0;
            // dump data
            while (nRowsDone < imageHeight) {
                int nBandHeight = Math.min(BandHeight, imageHeight - nRowsDone);
                int nLengthBytes = (int)(nBandHeight * BMPRowBytes);
                dataFromIdx -= nLengthBytes + 8;
                bufferLength = dataFromIdx;
                int nWidth = (int)BMPRowBytes;
                appendText(String.valueOf((char)0x1D) + "v0" + String.valueOf((char)0) + String.valueOf((char)(nWidth % 256)) + String.valueOf((char)(nWidth / 256)) + String.valueOf((char)(nBandHeight % 256)) + String.valueOf((char)(nBandHeight / 256)));
                // start at the last row of the band
                int dataInIdx = bufferLength = bufferLength + nLengthBytes - nWidth;
                int nColumn = 0;
                int nBandRows = 0;
                int nRowByte = 0;
                while (BMPFile.readByte(sourceByte)) {
                    // write it to buffer
                    if (nColumn < BMPRowBytes - 1.0) {
                        if (blackIsZero) sourceByte.value = (byte) ~CUtil.unsignedByte(sourceByte.value);
                    }
                    else if (nColumn == BMPRowBytes - 1.0) {
                        if (blackIsZero) sourceByte.value = (byte) ~CUtil.unsignedByte(sourceByte.value);
                        sourceByte.value = (byte)(CUtil.unsignedByte(sourceByte.value) & CUtil.unsignedByte(masks[nWidth * 8 - imageWidth]));
                    }
                    if (nColumn < BMPRowBytes) appendByte(sourceByte.value);
                    // move to next byte
                    nRowByte++;
                    nColumn++;
                    if (nRowByte >= BMPWidthBytes) {
                        dataInIdx = bufferLength = (int)(dataInIdx - BMPRowBytes);
                        nRowsDone++;
                        nBandRows++;
                        nColumn = 0;
                        nRowByte = 0;
                    }
                    // break loop when the block has been printed
                    if (nBandRows >= BandHeight) break;
                }
            }
            bufferLength = dataEndIdx;
        }
        appendText("\r");
        // clean up and finish
        BMPFile.close();
        return true;
    }

    boolean printViaJaPrinter(String srcFile) {
        JAPrinter jaPrnt = null;
        (new File(CUtil.formatDirPath(basePath, false) + "KPrinter_Temp")).mkdirs();
        baseName = CUtil.resolvePath(CUtil.formatDirPath(basePath, false) + "KPrinter_Temp\\KPrinter_ASURA.BMP");
        int thisPage = 1;
        pageCount = thisPage;
        if (!renderDocument(srcFile, false, true, false, 8.0, false, "")) return false;
        try {
            // start job
            jaPrnt = new JAPrinter();
            jaPrnt.a();
            jaPrnt.b(16);
            thisPage = 1;
        }
        catch (Exception e) {
            logError(863, "Error connecting to printer!\r\n" + e.getMessage());
            return false;
        }
        catch (Error e) {
            logError(866, "Error connecting to printer!\r\n" + e.getMessage());
            return false;
        }
        while (thisPage < pageCount) {
            String bmpName = CUtil.resolvePath(CUtil.formatDirPath(basePath, false) + "KPrinter_Temp\\KPrinter_ASURA_" + CUtil.padNumber(thisPage, 3) + ".BMP");
            try {
                if (jaPrnt.c().o) {
                    logError(867, "Error printing!\r\nNo paper detected!");
                }
                else if (jaPrnt.c().b) {
                    logError(868, "Error printing!\r\nPrinter is offline!");
                }
                else {
                    Bitmap bm = BitmapFactory.decodeFile(bmpName);
                    if (bm.getHeight() > 3000) {
                        // cut in bands
                        int bandPosY = 0;
                        int bandHeight;
                        while (bandPosY < bm.getHeight()) {
                            bandHeight = Math.min(3000, bm.getHeight() - bandPosY);
                            jaPrnt.a(Bitmap.createBitmap(bm, 0, bandPosY, bm.getWidth(), bandHeight));
                            bandPosY += bandHeight;
                        }
                    }
                    else jaPrnt.a(bm);
                    jaPrnt.a(true);
                    CUtil.sleep(250);
                    if (!jaPrnt.c().o) {
                        thisPage++;
                        continue;
                    }
                    logError(869, "Error printing!\r\nNo paper detected!");
                }
            }
            catch (Exception e) {
                logError(864, "Error sending data to printer!\r\n" + e.getMessage());
                try {
                    jaPrnt.b();
                }
                catch (Exception e1) {}
                return false;
            }
            // close job after a printing error
            try {
                jaPrnt.b();
            }
            catch (Exception e) {}
            return false;
        }
        // close job
        try {
            jaPrnt.b();
        }
        catch (Exception e) {
            logError(865, "Error disconnecting from printer!\r\n" + e.getMessage());
            return false;
        }
        // repeat for extra copies
        copies--;
        if (copies > 0) return printViaJaPrinter(srcFile);
        return true;
    }

    boolean printEscBitmap(String srcFile) {
        (new File(CUtil.formatDirPath(basePath, false) + "KPrinter_Temp")).mkdirs();
        baseName = CUtil.resolvePath(CUtil.formatDirPath(basePath, false) + "KPrinter_Temp\\KPrinter_ESC.BMP");
        pageCount = 1;
        if (!renderDocument(srcFile, false, true, true, 8.0, false, "")) return false;
        if (dryRun) return true;
        int bmpPage = 1;
        String esc = String.valueOf((char)27);
        while (bmpPage < pageCount) {
            bufferLength = 0;
            // prepare and send
            String bmpName = CUtil.resolvePath(CUtil.formatDirPath(basePath, false) + "KPrinter_Temp\\KPrinter_ESC_" + CUtil.padNumber(bmpPage, 3) + ".BMP");
            ensureCapacity(500);
            // leading zero bytes
            Arrays.fill(buffer, 0, 350, (byte) 0);
            bufferLength = 350;
            appendText(esc + "@");
            appendText(esc + "i" + "a" + String.valueOf((char)1));
            // init printer
            appendText(esc + "iUw" + String.valueOf((char)1) + "?" + String.valueOf((char)3) + "h" + String.valueOf((char)0) + String.valueOf((char)0) + "f" + String.valueOf((char)0x16) + String.valueOf((char)0) + "?" + String.valueOf((char)3));
            Arrays.fill(buffer, bufferLength, bufferLength + 117, (byte) 0);
            bufferLength += 117;
            // export
            if (!sendEscBitmapRle(bmpName)) return false;
            // reset printer
            appendText(String.valueOf((char)0x1A));
            appendText(esc + "@");
            // send data
            if (!sendBuffer(512, CDadosCarregados.sendTimeout)) return false;
            // print next page
            bmpPage++;
        }
        // repeat for extra copies
        copies--;
        if (copies > 0) return printEscBitmap(srcFile);
        return true;
    }

    boolean sendEscBitmapRle(String bmpName) {
        BmpFileReader BMPFile = new BmpFileReader(1000);
        if (!BMPFile.open(bmpName)) {
            logError(885, "Error opening temporary image file for printing!");
            return false;
        }
        ByteCell sourceByte = new ByteCell((byte) 0);
        StringHolder byteString = new StringHolder("");
        StringHolder BMPoffset = new StringHolder("");
        StringHolder BMPheaderSize = new StringHolder("");
        StringHolder BMPimageWidth = new StringHolder("");
        StringHolder BMPimageHeight = new StringHolder("");
        // check that file is in supported format
        if (BMPFile.read(2, byteString) != 2) {
            logError(886, "Invalid BMP file format!");
            BMPFile.close();
            return false;
        }
        if (!byteString.value.equals("BM")) {
            logError(887, "Invalid BMP file format!");
            BMPFile.close();
            return false;
        }
        if (BMPFile.read(8, byteString) != 8) {
            logError(888, "Invalid BMP file format!");
            BMPFile.close();
            return false;
        }
        if (BMPFile.read(4, BMPoffset) != 4) {
            logError(889, "Invalid BMP file format!");
            BMPFile.close();
            return false;
        }
        if (BMPFile.read(4, BMPheaderSize)!= 4) {
            logError(890, "Invalid BMP file format!");
            BMPFile.close();
            return false;
        }
        if (BMPFile.read(4, BMPimageWidth) != 4) {
            logError(891, "Invalid BMP file format!");
            BMPFile.close();
            return false;
        }
        if (BMPFile.read(4, BMPimageHeight)!= 4) {
            logError(892, "Invalid BMP file format!");
            BMPFile.close();
            return false;
        }
        // read planes
        if (BMPFile.read(2, byteString) != 2) {
            logError(893, "Invalid BMP file format!");
            BMPFile.close();
            return false;
        }
        // read bit depth and abort if not 1
        if (BMPFile.read(2, byteString) != 2 || !byteString.value.equals(String.valueOf('\u0001') + String.valueOf('\0'))) {
            logError(894, "Invalid BMP file format!");
            BMPFile.close();
            return false;
        }
        // skip the rest of the header
        int BMPheaderSize_ = (int)readLittleEndian(BMPheaderSize.value, 4);
        if (BMPFile.read(BMPheaderSize_ - 16, byteString) != BMPheaderSize_ - 16) {
            logError(895, "Invalid BMP file format!");
            BMPFile.close();
            return false;
        }
        // first palette byte: if it is 0, the bits have to be inverted
        if (BMPFile.read(1, byteString) != 1) {
            logError(896, "Invalid BMP file format!");
            BMPFile.close();
            return false;
        }
        boolean blackIsZero = byteString.value.charAt(0) == (char)0;
        // skip to the data
        int skipBytes = (int)readLittleEndian(BMPoffset.value, 4) - 14 - BMPheaderSize_ - 1;
        if (BMPFile.read(skipBytes, byteString) != skipBytes) {
            logError(897, "Invalid BMP file format!");
            BMPFile.close();
            return false;
        }
        int BMPimageWidth_ = (int)readLittleEndian(BMPimageWidth.value, 4);
        int BMPimageHeight_ = (int)readLittleEndian(BMPimageHeight.value, 4);
        double BMPRowBytes = Math.ceil(BMPimageWidth_ / 8.0);
        int BMPWidthBytes = (int)BMPRowBytes;
        // rows in the file are padded to 4 bytes
        int BMPPadBytes = (int)Math.ceil(BMPRowBytes / 4.0) * 4 - BMPWidthBytes;
        // raster header
        appendText(String.valueOf((char)27) + "iz" + String.valueOf((char)0x86) + String.valueOf((char)10) + String.valueOf((char)0x66) + String.valueOf((char)0));
        // row count, little endian
        byte[] bSize = ByteBuffer.allocate(4).putInt(BMPimageHeight_).array();
        appendBytes(new byte[] {bSize[3], bSize[2], bSize[1], bSize[0]}, 4);
        appendText(String.valueOf((char)0) + String.valueOf((char)0));
        appendText(String.valueOf((char)27) + "id" + String.valueOf((char)0) + String.valueOf((char)0));
        appendText("M" + String.valueOf((char)2));
        // dump data, one run-length coded command per row
        byte[] outBuffer = new byte[3 + BMPWidthBytes * 2];
        outBuffer[0] = 'g';
        outBuffer[1] = 0x00;
        outBuffer[2] = 0x00;
        // position of the count byte of the current run of direct bytes
        int nCountIdx = 0;
        byte prevByte = 0;
        boolean endReached = false;
        do {
            boolean firstChar = true;
            byte nByteRepeats = 0;
            byte nLiterals = 0;
            int nWriteIdx = 3;
            for (int srcIdx = 0; srcIdx < BMPWidthBytes; srcIdx++) {
                if (!BMPFile.readByte(sourceByte)) {
                    endReached = true;
                    break;
                }
                if (blackIsZero) sourceByte.value = (byte) ~CUtil.unsignedByte(sourceByte.value);
                if (firstChar) {
                    prevByte = sourceByte.value;
                    firstChar = false;
                }
                else {
                    if (sourceByte.value == prevByte) {
                        nByteRepeats++;
                        // a repeat ends the direct bytes: store their count
                        if (nLiterals > 0) {
                            nLiterals--;
                            outBuffer[nCountIdx] = nLiterals;
                            nLiterals = 0;
                            nCountIdx = 0;
                        }
                        continue;
                    }
                    if (nByteRepeats == 0) {
                        // add single byte
                        if (nLiterals == 0) {
                            // count is written later, when we know how many bytes follow
                            nCountIdx = nWriteIdx;
                            outBuffer[nWriteIdx++] = 0;
                        }
                        outBuffer[nWriteIdx++] = prevByte;
                        nLiterals++;
                    }
                    else {
                        // write the repeat sequence
                        outBuffer[nWriteIdx++] = (byte) (nByteRepeats * -1);
                        outBuffer[nWriteIdx++] = prevByte;
                        nLiterals = 0;
                    }
                    prevByte = sourceByte.value;
                }
                nByteRepeats = 0;
            }
            for (int padIdx = 0; padIdx < BMPPadBytes && !endReached; padIdx++) BMPFile.readByte(sourceByte);
            if (!firstChar) {
                // add final byte
                if (nByteRepeats == 0) {
                    if (nLiterals == 0) {
                        // no direct bytes before
                        outBuffer[nWriteIdx++] = 0;
                    }
                    else {
                        outBuffer[nCountIdx] = nLiterals;
                    }
                    outBuffer[nWriteIdx++] = prevByte;
                }
                else {
                    // write the repeat sequence
                    outBuffer[nWriteIdx++] = (byte) (nByteRepeats * -1);
                    outBuffer[nWriteIdx++] = prevByte;
                }
                // set the row data length
                outBuffer[2] = (byte)(nWriteIdx - 3);
                // write to buffer
                appendBytes(outBuffer, nWriteIdx);
            }
        } while (!endReached);
        // clean up and finish
        BMPFile.close();
        return true;
    }

    boolean printEscBitmapPages(String srcFile) {
        (new File(CUtil.formatDirPath(basePath, false) + "KPrinter_Temp")).mkdirs();
        baseName = CUtil.resolvePath(CUtil.formatDirPath(basePath, false) + "KPrinter_Temp\\KPrinter_ESC.BMP");
        pageCount = 1;
        if (!renderDocument(srcFile, false, true, true, 8.0, false, "")) return false;
        if (dryRun) return true;
        int bmpPage = 1;
        while (bmpPage < pageCount) {
            bufferLength = 0;
            // prepare and send
            String bmpName = CUtil.resolvePath(CUtil.formatDirPath(basePath, false) + "KPrinter_Temp\\KPrinter_ESC_" + CUtil.padNumber(bmpPage, 3) + ".BMP");
            if (!printBmp(bmpName)) return false;
            if (!sendBuffer(512, CDadosCarregados.sendTimeout)) return false;
            // print next page
            bmpPage++;
        }
        // repeat for extra copies
        copies--;
        if (copies > 0) return printEscBitmapPages(srcFile);
        return true;
    }


	/**
	 * Builds a printer command stream in buffer from a print script or a 1-bit BMP, then sends it to
	 * the printer or writes it to a file.
	 */

	/**
	 * Appends a monochrome BMP to the output as run-length-encoded raster blocks; returns false,
	 * after logging, on any short read or header mismatch.
	 */
	boolean printBmp( String fn ) {
		BmpFileReader sess;
		int width, rowBytes, literalCount, fileRowBytes, blockRows, runCount, rowCount;
		byte compareByte;
		byte[] flushBuf = new byte[128];
		boolean draining, first, reversed;
		String esc;

		sess = new BmpFileReader(1000);
		if( !sess.open(fn) ) {
			logError(991,"Error opening temporary image file for printing!");
			return false;
		}

		ByteCell oneByte = new ByteCell((byte)0x00);
		StringHolder field = new StringHolder("");
		StringHolder dataOffset = new StringHolder("");
		StringHolder infoHeaderSize = new StringHolder("");
		StringHolder widthBytes = new StringHolder("");
		StringHolder heightBytes = new StringHolder("");

		if(sess.read(2, field) != 2) {
			logError(992,"Invalid BMP file format!");
			sess.close();
			return false;
		}
		if(!field.value.equals("BM")) {
			logError(993,"Invalid BMP file format!");
			sess.close();
			return false;
		}

		if(sess.read(8, field) != 8) {
			logError(994,"Invalid BMP file format!");
			sess.close();
			return false;
		}

		// In BMP header order these four fields are the pixel-data offset, info-header size, width
		// and height, all little-endian.
		if(sess.read(4, dataOffset)!=4)
		{
			logError(995,"Invalid BMP file format!");
			sess.close();
			return false;
		}

		if(sess.read(4, infoHeaderSize)!=4)
		{
			logError(996,"Invalid BMP file format!");
			sess.close();
			return false;
		}

		if(sess.read(4, widthBytes)!=4)
		{
			logError(997,"Invalid BMP file format!");
			sess.close();
			return false;
		}

		if(sess.read(4, heightBytes)!=4)
		{
			logError(998,"Invalid BMP file format!");
			sess.close();
			return false;
		}

		if(sess.read(2, field)!=2) {
			logError(999,"Invalid BMP file format!");
			sess.close();
			return false;
		}

		// Only 1 bit per pixel is accepted. Sixteen info-header bytes have been read at this
		// point, so the next skip is the header size minus 16. The skip after the flag byte lands
		// on the pixel data at the stored offset.
		if( sess.read(2, field) != 2 || !field.value.equals(String.valueOf((char)1) + String.valueOf((char)0)) ) {
			logError(1000,"Invalid BMP file format!");
			sess.close();
			return false;
		}

		// Skip data
		if(sess.read( (int)readLittleEndian(infoHeaderSize.value,4)-16, field ) != (int)readLittleEndian(infoHeaderSize.value,4)-16) {
			logError(1001,"Invalid BMP file format!");
			sess.close();
			return false;
		}

		// flag
		if(sess.read(1, field)!=1) {
			logError(1002,"Invalid BMP file format!");
			sess.close();
			return false;
		}

		// A first palette byte of zero marks inverted colours, so every pixel byte is transformed
		// and bit-inverted.
		reversed = (field.value.charAt(0)==0x00);

		// Skip data
		if(sess.read((int)readLittleEndian(dataOffset.value, 4)-14-(int)readLittleEndian(infoHeaderSize.value,4)-1,field) != (int)readLittleEndian(dataOffset.value, 4)-14-(int)readLittleEndian(infoHeaderSize.value,4)-1) {
			logError(1003,"Invalid BMP file format!");
			sess.close();
			return false;
		}

		width = (int)readLittleEndian(widthBytes.value,4);
		// Bytes per row rounded up; a width of 100 gives 13.
		rowBytes=Math.toIntExact(Math.round(Math.ceil(width/8.0))); // bytes per row
		fileRowBytes=Math.toIntExact(Math.round(Math.ceil(rowBytes/4.0)))*4; // bytes per row in the file
		rowCount=(int)readLittleEndian(heightBytes.value,4);

		// Run-length encode the rows: a repeated byte is sent as (256 - repeats) and the byte,
		// a literal sequence as (count - 1) and the bytes
		esc = String.valueOf((char) 27);
		// Each block covers at most 255 rows, and the run/literal state starts fresh inside it, so
		// no run crosses a block header.
		while( rowCount > 0 ) {
			appendText(esc + "v" + String.valueOf((char)(rowCount>255 ? 255 : rowCount)) + String.valueOf((char)rowBytes));
			draining = false;
			runCount = 0;
			literalCount = 0;
			first = true;
			compareByte = 0;
			blockRows = 0;
			while( true ) {
				for( int col = 0; col < rowBytes; col++ ) {
					if( !sess.readByte( oneByte ) ) {
						draining = true; break;
					}
					// Encoding runs continuously across the rows of one block, not per row.
					if( reversed ) oneByte.value = (byte)~CUtil.unsignedByte(oneByte.value);
					if( first ) {
						first = false;
						flushBuf[0] = oneByte.value;
						compareByte = oneByte.value;
						literalCount = 1;
						runCount = 0;
						continue;
					}
					else if( oneByte.value != compareByte ) {
						if( runCount > 0 ) {
							appendText( String.valueOf((char) (256 - runCount)) );
							appendByte( compareByte );
							runCount = 0;
						}
						flushBuf[literalCount++] = oneByte.value;
						// A literal is capped at 128 bytes, the size of flushBuf, and goes out
						// with the header 127.
						if( literalCount >= 128 ) {
							appendText( String.valueOf((char)(literalCount-1))); appendBytes(flushBuf, literalCount); literalCount = 0;
							first = true;
						}
						compareByte = oneByte.value;
						continue;
					}
					// The byte just repeated was the last literal byte, so it leaves the literal
					// and starts the run.
					if( literalCount > 1 ) {
						literalCount--; appendText(String.valueOf((char)(literalCount-1))); appendBytes(flushBuf, literalCount);
					}
					runCount++;
					// runCount counts repeats after the first byte, so AA AA AA gives runCount 2
					// and is sent as 0xFE AA.
					if( runCount < 128 ) {
						literalCount = 0;
						continue;
					}
					appendText( String.valueOf((char) (256 - runCount)) );
					appendByte( oneByte.value );
					literalCount = 0;
					runCount = 0;
					first = true;
				}
				// the row's padding bytes in the file are skipped
				for( int col = rowBytes; col < fileRowBytes && !draining; col++ ) sess.readByte( oneByte );
				// Running out of pixel data ends the block early; whatever is pending is still
				// flushed below.
				if( ++blockRows >= 255 || draining ) break;
			}
			if( runCount > 0 ) {
				appendText( String.valueOf((char)(256-runCount)) );
				appendByte( compareByte );
			}
			if( literalCount > 0 ) {
				appendText( String.valueOf((char)(literalCount-1))); appendBytes(flushBuf, literalCount);
			}
			if( draining ) break;
			rowCount -= blockRows;
		}

		sess.close();

		return true;
	}

	/**
	 * Scales ow×oh by one factor so the result fits inside rw×rh; a zero limit leaves that side
	 * unconstrained. 200×100 into 100×100 gives 100×50, and 50×50 into 100×200 gives 100×100.
	 */
	public static void scaleToFit( double ow, double oh, double rw, double rh, DoubleHolder tw, DoubleHolder th ) {
		double dw, dh, sf;
		dw = (ow-rw)/ow; dh = (oh-rh)/oh;
		if( rw == 0.0 ) sf = dh;
		else {
			if( rh == 0.0 ) sf = dw;
			else if( dw < 0.0 ? !(dh < 0.0) || !(dw > dh) : !(dh < 0.0) && !(dw > dh) ) sf = dh;
			else sf = dw;
		}
		sf = 1.0-sf;
		tw.value = ow*sf; th.value = oh*sf;
	}

	/**
	 * Every call resets all state, because each extra copy comes from a recursive call that parses
	 * the file again.
	 */
	boolean processPrintFile( String fileName, String pathToSave ) {
		boolean ok;
		BmpFileReader sess;
		StringHolder token;
		IntRef parCount;
		String pW;
		String[] params;

		params = new String[60];
		sess = new BmpFileReader( 500 );
		sess.encoded = (testMode);
		if (sess.encoded) sess.key = "xpto";
		pageNumber = 1;
		currentY = 0.0;
		accepting = true;
		autoHeight = false;
		capturing = false;
		inPageHeader = false;
		inFooter = false;
		pageHeaderText = "";
		baseY = 0.0;
		autoPage = false;
		tempFileCounter = 0;
		lastHeight = 0.0;
		pageHeaderReadPos = -1;
		footerReadPos = -1;
		charMapCount = 0;
		dateFormat = "YYYY-MM-DD";
		timeFormat = "HH:MM";
		decimalSeparator = ".";
		thousandsSeparator = "";
		bufferLength = 0;
		fontName = "A";
		fontSize = 1.0;
		lineHeight = 15/4.0;
		bold = false;
		underline = false;
		italic = false;

		token = new StringHolder("");
		parCount = new IntRef(0);

		if (!sess.open(fileName)) {
			logError(938, CDadosCarregados.formatErrorText(0,fileName, 1, ""));
			sess.close(); return false;
		}
		layoutReader = sess;

		// ESC @, the ESC/POS reset, is always the first thing in each copy's buffer.
		appendText(String.valueOf((char)0x1b) + "@");

		if( !processOp(token, params, parCount) ) {
			logError(939, CDadosCarregados.getErrorText(4));
			sess.close();
			return false;
		}

		if( token.value.equalsIgnoreCase("NI") ) {
			if( parCount.value != 1 ) {
				logError(940, CDadosCarregados.formatErrorText(5,"NI",-1,""));
				sess.close();
				return false;
			}
			// NI is read only while copies is negative. Later calls keep the decremented count, so
			// NI 3 prints three times.
			if( copies < 0 )
				copies = CUtil.StringToInt(params[0]);
			if( !processOp(token, params, parCount) ) {
				logError(941, CDadosCarregados.getErrorText(4));
				sess.close();
				return false;
			}
		}

		// NI, PR and PP are optional but only recognised in that order; each one consumes the next
		// operation.
		dotsPerUnit = 8;
		if( token.value.equalsIgnoreCase("PR") ) {
			if( parCount.value != 1 ) {
				logError(942, CDadosCarregados.formatErrorText(5,"PR",-1,""));
				sess.close();
				return false;
			}

			dotsPerUnit = CUtil.StringToInt(params[0]);
			if( !processOp(token, params, parCount) ) {
				logError(943, CDadosCarregados.getErrorText(4));
				sess.close();
				return false;
			}
		}

		restoreMemoryValues();

		cursorX = 0.0;
		cursorY = 0.0;

		if( token.value.equalsIgnoreCase("PP") ) {
			if( parCount.value != 6 ) {
				logError(944, CDadosCarregados.formatErrorText(5,"PP",-1,""));
				sess.close();
				return false;
			}

			if( !params[1].equals("0") ) pW = params[1];
			pageWidth = CUtil.StringToDouble(params[0]);
			pageHeight = CUtil.StringToDouble(params[1]);
			marginLeft = CUtil.StringToDouble(params[2]);
			marginTop = CUtil.StringToDouble(params[3]);
			marginRight = CUtil.StringToDouble(params[4]);
			marginBottom = CUtil.StringToDouble(params[5]);
			givenPageHeight = pageHeight;

			if( !processOp(token, params, parCount) ) {
				logError(945, CDadosCarregados.getErrorText(4));
				sess.close();
				return false;
			}
		}

		// Both branches differ only in the logged code, which shows whether accepting was set when
		// parsing failed.
		while( !token.value.equalsIgnoreCase("EF") ) {
			if( accepting ) {
				ok = processOp(token, params, parCount);
				if( !ok ) {
					logError(947, CDadosCarregados.getErrorText(10));
					sess.close();
					return false;
				}
			}
			else
			{
				ok = processOp(token, params, parCount);
				if( !ok ) {
					logError(946, CDadosCarregados.getErrorText(10));
					sess.close();
					return false;
				}
			}
		}

		appendText("\n");

		sess.close();

		// A dry run only parses: nothing is sent or written and no further copies are made.
		if( dryRun ) return true;

		// Output data
		if( pathToSave.equals("") ) {
			ok = sendBuffer(512, CDadosCarregados.sendTimeout > 0 ? CDadosCarregados.sendTimeout : 10);
			if( !ok ) return false;
		}
		else {
			FileOutputStream os;

			try {
				os = new FileOutputStream(pathToSave);
			} catch (Exception e) {
				logError(953, "Unable to open output file!");
				sess.close();
				return false;
			}

			CUtil.stringToBytes(output);

			try {
				os.write(buffer, 0, bufferLength);
			} catch (Exception e) {
				logError(954, "Unable to write to output file!");
				try { os.close(); } catch (Exception e2) {}
				sess.close();
				return false;
			}
			try { os.close(); } catch (Exception e) {}
		}

		// Loop to print copies
		copies--;
		// Recursion depth equals the remaining copy count.
		if( copies > 0 ) return processPrintFile( fileName, pathToSave );

		return true;
	}




    boolean processOp(StringHolder tag, String[] args, IntRef argCount) {
        boolean bA;
        String esc, s2, sC, text;
        StringHolder payload = new StringHolder("");
        if (!readTag(tag, args, argCount, payload)) return false;

        // Closing and else tags are checked before accepting, so a false branch can still be
        // switched or ended. Every other tag is skipped while the condition is false.
        if (tag.value.equalsIgnoreCase("/IF") || tag.value.equalsIgnoreCase("EL")) {
            return handleConditionCommand(tag, args, argCount);
        }
        if (!accepting) return true;
        esc = String.valueOf((char) 27);
        // Output tags are handled only while output is neither suppressed nor being recorded
        if (!inFooter && !isRecordingList()) {
            if (tag.value.equalsIgnoreCase("IF") || tag.value.equalsIgnoreCase("IA") ||
                    tag.value.equalsIgnoreCase("IO")) return handleConditionCommand(tag, args, argCount);
            if (tag.value.equalsIgnoreCase("SQ") || tag.value.equalsIgnoreCase("DM") ||
                    tag.value.equalsIgnoreCase("HM") || tag.value.equalsIgnoreCase("DS") ||
                    tag.value.equalsIgnoreCase("TS") || tag.value.equalsIgnoreCase("NL") ||
                    tag.value.equalsIgnoreCase("MM") || tag.value.equalsIgnoreCase("SP") ||
                    tag.value.equalsIgnoreCase("CR") || tag.value.equalsIgnoreCase("PI")) {
                return handleSettingCommand(tag, args, argCount, payload);
            } else if (tag.value.equalsIgnoreCase("EP")) {
                if (argCount.value != 0) {
                    logError(956, CDadosCarregados.formatErrorText(5, "EP", -1, ""));
                    return false;
                }
                // The footer runs here only when no PF tag has been reached and no footer is
                // running now (footerReadPos < 0). This keeps an EP inside the footer from starting it
                // again.
                if (!autoHeight && footerReadPos < 0 && !processPageFooter()) return false;
                appendText("\n");
                currentY = 0.0;
                pageNumber += 1;
                // A new page starts at currentY 0 with the next page number, then the page header
                // runs.
                if (!processPageHeader()) return false;
                return true;
            } else if (tag.value.equalsIgnoreCase("BD")) {
                if (argCount.value != 1) {
                    logError(957, CDadosCarregados.formatErrorText(5, "BD", -1, ""));
                    return false;
                }
                bold = (CUtil.StringToInt(args[0]) != 0);
                setFontMode();
                return true;
            } else if (tag.value.equalsIgnoreCase("UN")) {
                if (argCount.value != 1) {
                    logError(958, CDadosCarregados.formatErrorText(5, "UN", -1, ""));
                    return false;
                }
                underline = (CUtil.StringToInt(args[0]) != 0);
                setFontMode();
                return true;
            } else if (tag.value.equalsIgnoreCase("FN")) {
                if (argCount.value != 1) {
                    logError(959, CDadosCarregados.formatErrorText(5, "FN", -1, ""));
                    return false;
                }
                fontName = args[0];
                setFontMode();
                return true;
            } else if (tag.value.equalsIgnoreCase("FS")) {
                if (argCount.value != 1) {
                    logError(960, CDadosCarregados.formatErrorText(5, "FS", -1, ""));
                    return false;
                }
                fontSize = CUtil.StringToDouble(args[0]);
                setFontMode();
                return true;
            } else if (tag.value.equalsIgnoreCase("IM")) {
                if (argCount.value != 5) {
                    logError(961, CDadosCarregados.formatErrorText(5, "IM", -1, ""));
                    return false;
                }
                sC = CUtil.resolvePath(payload.value);
                // Relative image paths are resolved against layoutDir.
                if (!sC.startsWith("/")) sC = layoutDir + "/" + sC;
                String scaleMode = args[4];
                // Modes 2 and 3 tolerate a missing image: an empty name or an absent file prints
                // nothing and is not an error.
                if (scaleMode.equals("2") || scaleMode.equals("3")) {
                    if (payload.value.length() == 0) return true;
                    if (!CUtil.fileExists(sC)) return true;
                }
                Bitmap image;
                try (FileInputStream imageStream = new FileInputStream(sC)) {
                    image = BitmapFactory.decodeStream(imageStream);
                } catch (Exception ex) {
                    logError(810, "Error opening image file for printing!\r\n" + ex.getMessage());
                    return false;
                }
                double yPos = CUtil.StringToDouble(args[1]);
                int width = CUtil.StringToInt(args[2]);
                int height = CUtil.StringToInt(args[3]);
                // Modes 1 and 3 fit the image into a width by height box. With no box given they
                // act as mode 0, the natural size.
                if ((scaleMode.equals("1") || scaleMode.equals("3")) && width == 0 && height == 0)
                    scaleMode = "0";
                if (scaleMode.equals("1") || scaleMode.equals("3")) {
                    DoubleHolder fitWidth = new DoubleHolder(width);
                    DoubleHolder fitHeight = new DoubleHolder(height);
                    // Natural size in units is pixels / dotsPerUnit. For example, 400 px at 8 dots
                    // per unit is 50 units.
                    scaleToFit(image.getWidth() / dotsPerUnit, image.getHeight() / dotsPerUnit,
                            fitWidth.value, fitHeight.value, fitWidth, fitHeight);
                    width = (int) fitWidth.value;
                    height = (int) fitHeight.value;
                }
                if (width == 0) width = (int) (image.getWidth() / dotsPerUnit);
                if (height == 0) height = (int) (image.getHeight() / dotsPerUnit);
                // Rescale only when the size asked for differs from the natural size. The target
                // in pixels is units * dotsPerUnit.
                if ((double) width != image.getWidth() / dotsPerUnit ||
                        (double) height != image.getHeight() / dotsPerUnit) {
                    image = Bitmap.createScaledBitmap(image,
                            (int) ((double) width * dotsPerUnit), (int) ((double) height * dotsPerUnit), true);
                }
                // A yPos of 0 or more is an absolute position, fed relative to currentY. -1 stays
                // on the current line, and any other negative value starts a new line.
                if (yPos >= 0.0) {
                    // feed paper down to the requested position, at most 255 dots per line feed
                    yPos -= currentY;
                    // Only whole units are fed. A target above the current position feeds nothing,
                    // since paper is never moved back.
                    yPos = Math.floor(yPos);
                    if (yPos < 0.0) yPos = 0.0;
                    if (yPos > 0.0) {
                        while (yPos > 0.0) {
                            // Feed in chunks of floor(255 / dotsPerUnit) units, so the dot count
                            // sent as one byte stays within 255. For example, with 8 dots per unit
                            // a chunk is 31 units (248 dots), and a 70-unit move goes out as 31,
                            // 31 and 8.
                            double feed = Math.floor(255.0 / dotsPerUnit);
                            feed = Math.min(feed, yPos);
                            appendText(esc + "3" + String.valueOf((char) (int) (feed * dotsPerUnit)) + "\n");
                            yPos -= feed;
                            currentY += feed;
                        }
                        appendText(esc + "2");
                    }
                } else if (yPos != -1.0) {
                    appendText("\n");
                }
                // The next barcode with a negative y other than -1 moves down by this height.
                lastHeight = height;
                int imageWidth = image.getWidth();
                int imageHeight = image.getHeight();
                double rowBytes = imageWidth / 8.0;
                rowBytes = Math.ceil(rowBytes);
                if (imageWidth != 0 && imageHeight != 0 && image != null) {
                    // The scaled bitmap always goes to the same temp file, which is overwritten on
                    // each image, and sC now points at it for printBmpEsc.
                    sC = layoutDir + "/K_PRINT_TEMP.BMP";
                    try {
                        CUtil.saveBitmap(image, 1, true, sC, false);
                    } catch (Exception ex) {
                    }
                }
                appendText(esc + "3" + String.valueOf((char) 24));
                // The horizontal offset is in dots: (x + marginLeft) * dotsPerUnit.
                bA = printBmpEsc(sC, ((CUtil.StringToDouble(args[0]) + marginLeft) * dotsPerUnit));
                appendText(esc + "2");
                return bA;

            } else if (tag.value.equalsIgnoreCase("IB")) {
                if (argCount.value != 14) {
                    logError(962, CDadosCarregados.formatErrorText(5, "IB", -1, ""));
                    return false;
                }
                // An empty barcode value prints nothing.
                text = applyCharMap(formatField(args[0], args[1], "N", "-1"));
                if (text.equals("")) return true;
                int barcodeType = CUtil.StringToInt(args[2]);
                int xPos = CUtil.StringToInt(args[3]);
                double yArg = CUtil.StringToDouble(args[4]);
                double width = CUtil.StringToDouble(args[5]);
                double height = CUtil.StringToDouble(args[6]);
                boolean inverse = (args[7].equals("1") || args[7].equals("Y"));
                int barWidth = CUtil.StringToInt(args[8]);
                double ratio = CUtil.StringToDouble(args[9]);
                int rotation = CUtil.StringToInt(args[10]);
                boolean readable = (args[11].equals("1") || args[11].equals("Y"));
                int checkDigit = CUtil.StringToInt(args[12]);
                boolean useCommands = (args[13].equals("1") || args[13].equals("Y"));
                double yPos;
                // A y of 0 or more is relative to baseY, and -1 keeps the current line. Any
                // other negative value first moves down by the height of the previous image or
                // barcode.
                if (yArg >= 0.0) yPos = yArg + baseY;
                else if (yArg == -1.0) yPos = currentY;
                else {
                    currentY += lastHeight;
                    yPos = currentY;
                }
                lastHeight = height;
                String sF;
                if (useCommands) {
                    sF = buildBarcodeEsc(text, barcodeType, xPos, (int) yPos, (int) width,
                            (int) height, inverse, barWidth, (int) ratio, rotation, readable, checkDigit);
                    if (sF != "") {
                        appendText(sF);
                        return true;
                    }
                }
                // For the bitmap path, each barcode gets its own numbered file in KPrinter_Temp
                // beside the report file. A failure to create the folder is ignored here.
                try {
                    File tempDir = new File(CUtil.formatDirPath(basePath, false) + "KPrinter_Temp");
                    tempDir.mkdirs();
                } catch (Exception ex) {
                    // ignore
                }
                s2 = CUtil.formatDirPath(basePath, false) + "KPrinter_Temp\\KPrinter_TempFile_" + CUtil.intToString(tempFileCounter) + ".bmp";
                s2 = CUtil.resolvePath(s2);
                tempFileCounter += 1;
                // Any rotation other than 90, 180 or 270 is treated as 0.
                if (rotation != 90 && rotation != 180 && rotation != 270) rotation = 0;
                sF = renderBarcodeImage(s2, text, barcodeType, (int) (dotsPerUnit * width), (int) (height * dotsPerUnit), inverse, barWidth, ratio, rotation, checkDigit, readable, 1);
                // renderBarcodeImage returns error text, and an empty string means success.
                if (!sF.equals("")) {
                    logError(963, CDadosCarregados.getErrorText(23) + "\r\n" + sF);
                    return false;
                }
                appendText(esc + "3" + String.valueOf((char) 24));
                bA = printBmpEsc(s2, ((xPos + marginLeft) * dotsPerUnit));
                appendText(esc + "2");
                return bA;
            } else if (tag.value.equalsIgnoreCase("CT")) {
                if (argCount.value != 4) {
                    logError(964, CDadosCarregados.formatErrorText(5, "CT", -1, ""));
                    return false;
                }
                payload.value = applyCharMap(payload.value);
                // Between AP and /AP, text tags collect into captureBuffer instead of printing. /AP
                // then prints the whole text once, with its own four position arguments.
                if (capturing) {
                    captureBuffer = captureBuffer + payload.value;
                    return true;
                } else return printAlignedField(payload.value, args[0], args[1], args[2], args[3]);
            } else if (tag.value.equalsIgnoreCase("CA")) {
                if (argCount.value != 8) {
                    logError(965, CDadosCarregados.formatErrorText(5, "CA", -1, ""));
                    return false;
                }
                s2 = applyCharMap(formatField(args[0], args[1], args[2], args[7]));
                if (capturing) {
                    captureBuffer = captureBuffer + s2;
                    return true;
                } else return printAlignedField(s2, args[3], args[4], args[5], args[6]);
            } else if (tag.value.equalsIgnoreCase("CM")) {
                if (argCount.value != 9) {
                    logError(966, CDadosCarregados.formatErrorText(5, "CM", -1, ""));
                    return false;
                }
                StringHolder remaining = new StringHolder(formatField(args[0], args[1], args[2], args[7]));
                double maxHeight = CUtil.StringToDouble(args[8]);
                remaining.value = applyCharMap(remaining.value);
                if (capturing) {
                    captureBuffer = captureBuffer + remaining.value;
                    return true;
                }
                if (maxHeight >= 0.0) {
                    // print lines only while they fit into the given height
                    double bottom = currentY + maxHeight;
                    remaining.value = normalizeNewlines(remaining.value);
                    s2 = wrapLine(remaining, (int) CUtil.StringToDouble(args[6]));
                    sC = args[5];
                    // With no text or no room, printAlignedField still runs with the field's position
                    // arguments and an empty text.
                    if (s2.equals("") || currentY + lineHeight >= bottom) {
                        return printAlignedField("", args[3], args[4], args[5], args[6]);
                    }
                    while (!s2.equals("")) {
                        if (!(currentY + lineHeight < bottom)) return true;
                        if (!s2.equals("")) {
                            if (!printAlignedField(s2, args[3], args[4], sC, args[6])) return false;
                        }
                        s2 = wrapLine(remaining, (int) CUtil.StringToDouble(args[6]));
                        // Only the first line uses the given y argument, and later lines use -2.
                        sC = "-2";
                    }
                    return true;
                } else {
                    remaining.value = normalizeNewlines(remaining.value);
                    s2 = wrapLine(remaining, (int) CUtil.StringToDouble(args[6]));
                    bA = true;
                    // The loop runs while text remains, so blank lines inside the text are kept.
                    // From the second line on, a y of -1 becomes -2 and baseY grows by one line.
                    while (!s2.equals("") || !remaining.value.equals("")) {
                        if (bA) {
                            bA = false;
                        } else {
                            if (args[5].equals("-1")) args[5] = "-2";
                            baseY += getLineHeight();
                        }
                        if (!printAlignedField(s2, args[3], args[4], args[5], args[6])) return false;
                        s2 = wrapLine(remaining, (int) CUtil.StringToDouble(args[6]));
                    }
                    return true;
                }
            } else if (tag.value.equalsIgnoreCase("DN")) {
                if (argCount.value != 5) {
                    logError(967, CDadosCarregados.formatErrorText(5, "DN", -1, ""));
                    return false;
                }
                // The field prints only on the copy whose number matches args[0].
                if (copies != CUtil.StringToInt(args[0])) return true;
                payload.value = applyCharMap(payload.value);
                if (capturing) {
                    captureBuffer = captureBuffer + payload.value;
                    return true;
                } else return printAlignedField(payload.value, args[1], args[2], args[3], args[4]);
            } else if (tag.value.equalsIgnoreCase("AP")) {
                if (argCount.value != 0) {
                    logError(971, CDadosCarregados.formatErrorText(5, "AP", -1, ""));
                    return false;
                }
                captureBuffer = "";
                capturing = true;
                return true;
            } else if (tag.value.equalsIgnoreCase("/AP")) {
                if (argCount.value != 4) {
                    logError(972, CDadosCarregados.formatErrorText(5, "/AP", -1, ""));
                    return false;
                }
                capturing = false;
                return printAlignedField(captureBuffer, args[0], args[1], args[2], args[3]);
            } else if (tag.value.equalsIgnoreCase("BR")) {
                if (argCount.value != 0 && argCount.value != 1) {
                    logError(973, CDadosCarregados.formatErrorText(5, "BR", -1, ""));
                    return false;
                }
                int count;
                // The count defaults to 1, and a count of 0 or less writes no line break.
                if (argCount.value == 1) count = (int) CUtil.StringToDouble(args[0]);
                else count = 1;
                if (capturing) {
                    for (int i = 0; i < count; i++) captureBuffer = captureBuffer + "\n";
                    return true;
                } else {
                    for (int i = 0; i < count; i++) appendText("\n");
                    return true;
                }
            } else if (tag.value.equalsIgnoreCase("DA")) {
                if (argCount.value != 4) {
                    logError(974, CDadosCarregados.formatErrorText(5, "DA", -1, ""));
                    return false;
                }
                StringHolder date = new StringHolder("");
                CUtil.getDateTime(date, new StringHolder(""));
                date.value = CUtil.formatDate(date.value, dateFormat);
                if (capturing) {
                    captureBuffer = captureBuffer + date.value;
                    return true;
                } else return printAlignedField(date.value, args[0], args[1], args[2], args[3]);
            } else if (tag.value.equalsIgnoreCase("HA")) {
                if (argCount.value != 4) {
                    logError(975, CDadosCarregados.formatErrorText(5, "HA", -1, ""));
                    return false;
                }
                StringHolder date = new StringHolder("");
                StringHolder time = new StringHolder("");
                CUtil.getDateTime(date, time);
                time.value = CUtil.formatTime(time.value, timeFormat);
                if (capturing) {
                    captureBuffer = captureBuffer + time.value;
                    return true;

                } else return printAlignedField(time.value, args[0], args[1], args[2], args[3]);


            } else if (tag.value.equalsIgnoreCase("PN")) {
                if (argCount.value != 4) {
                    logError(976, CDadosCarregados.formatErrorText(5, "PN", -1, ""));
                    return false;
                }
                text = CUtil.intToString(pageNumber);
                if (capturing) {
                    captureBuffer = captureBuffer + text;
                    return true;
                } else return printAlignedField(text, args[0], args[1], args[2], args[3]);
            } else if (tag.value.equalsIgnoreCase("PT")) {
                if (argCount.value != 4) {
                    logError(977, CDadosCarregados.formatErrorText(5, "PT", -1, ""));
                    return false;
                }
                text = CUtil.intToString(pageTotal);
                if (capturing) {
                    captureBuffer = captureBuffer + text;
                    return true;
                } else return printAlignedField(text, args[0], args[1], args[2], args[3]);
            } else if (tag.value.equalsIgnoreCase("NC")) {
                if (argCount.value != 0) {
                    logError(978, CDadosCarregados.formatErrorText(5, "NC", -1, ""));
                    return false;
                }
                // The body is written raw, without applyCharMap.
                appendText(payload.value);
                return true;
            } else if (tag.value.equalsIgnoreCase("TP")) {
                if (argCount.value != 0) {
                    logError(980, CDadosCarregados.formatErrorText(5, "TP", -1, ""));
                    return false;
                }
                appendText("\n");
                currentY = 0.0;
                pageNumber += 1;
                if (!processPageHeader()) return false;

            }

        }
        // The tags below are handled even while output is suppressed or recorded, though still
        // only when accepting is true.
        if (tag.value.equalsIgnoreCase("PH")) {
            inPageHeader = true;
            pageHeaderBuffer = new StringBuilder();
            return true;
        }
        if (tag.value.equalsIgnoreCase("/PH")) {
            inPageHeader = false;
            pageHeaderText = pageHeaderBuffer.toString();
            pageHeaderBuffer = null;
            if (pageHeaderText.equals("")) return true;
            // drop the recorded closing tag; stops on an empty string as well
            while (!pageHeaderText.endsWith("<") && !pageHeaderText.equals("")) pageHeaderText = CUtil.left(pageHeaderText, pageHeaderText.length() - 1);
            pageHeaderText = CUtil.left(pageHeaderText, pageHeaderText.length() - 1);
            return true;
        }
        if (tag.value.equalsIgnoreCase("PF")) {
            autoHeight = true;
            baseY = 0.0;
            return true;
        }
        if (tag.value.equalsIgnoreCase("/PF")) return true;
        if (tag.value.equalsIgnoreCase("PD")) {
            if (argCount.value != 1) {
                logError(981, CDadosCarregados.formatErrorText(5, "PD", -1, ""));
                return false;
            }
            // Slot numbers in the tag are 1-based. The slot goes on placeholderStack so the matching
            // /PD closes the innermost open one.
            int index = blockIndex(CUtil.StringToInt(args[0]) - 1);
            placeholderActive[index] = true;
            placeholderTexts[index] = "";
            CUtil.pushValue(placeholderStack, CUtil.intToString(index));
            return true;
        }
        if (tag.value.equalsIgnoreCase("/PD")) {
            StringHolder indexText = new StringHolder("0");
            CUtil.popValue(placeholderStack, indexText);
            int index = CUtil.StringToInt(indexText.value);
            placeholderActive[index] = false;
            if (placeholderTexts[index].equals("")) return true;
            while (!placeholderTexts[index].endsWith("<") && !placeholderTexts[index].equals("")) {
                placeholderTexts[index] = CUtil.left(placeholderTexts[index], placeholderTexts[index].length() - 1);
            }
            placeholderTexts[index] = CUtil.left(placeholderTexts[index], placeholderTexts[index].length() - 1);
            return true;
        }
        if (tag.value.equalsIgnoreCase("LP")) {
            if (argCount.value != 2) {
                logError(177, CDadosCarregados.formatErrorText(5, "LP", -1, ""));
                return false;
            }
            int index = blockIndex(CUtil.StringToInt(args[0]) - 1);
            blockHeights[index] = CUtil.StringToDouble(args[1]);
            // A new list builder starts only when nothing is being recorded. Otherwise the builder
            // already in use is kept.
            if (!isRecordingList()) listBuffer = new StringBuilder();
            listRecording[index] = true;
            listTexts[index] = "";
            CUtil.pushValue(labelIndexHolder, CUtil.intToString(index));
            return true;
        }
        if (tag.value.equalsIgnoreCase("/LP")) {
            StringHolder indexText = new StringHolder("0");
            CUtil.popValue(labelIndexHolder, indexText);
            int index = CUtil.StringToInt(indexText.value);
            listRecording[index] = false;
            if (!isRecordingList()) {
                if (listBuffer == null) listTexts[index] = "";
                else listTexts[index] = listBuffer.toString();
                listBuffer = null;
            }
            if (listTexts[index].equals("")) return true;
            // Stops on an empty string as well, so recorded text holding no "<" ends up empty
            // instead of being cut forever.
            while (!listTexts[index].endsWith("<") && !listTexts[index].equals(""))
                listTexts[index] = CUtil.left(listTexts[index], listTexts[index].length() - 1);
            listTexts[index] = CUtil.left(listTexts[index], listTexts[index].length() - 1);
            // The list runs at once only when not recording. Otherwise its text is just kept for a
            // later run.
            if (!isRecordingList()) return processList(index);
            else return true;
        }
        return true;
    }


    /**
     * Runs the page header tags with pageHeaderReadPos 0, then sets it back to -1. Afterwards it prints
     * the header of every list still running (itemStates >= 0), so such a list continues under
     * its header on the new page.
     */
    boolean processPageHeader() {
        StringHolder tag = new StringHolder("");
        String[] args = new String[60];
        IntRef argCount = new IntRef(0);
        pageHeaderReadPos = 0;
        boolean more = processOp(tag, args, argCount);
        while (more) {
            if (!accepting) more = processOp(tag, args, argCount);
            else more = processOp(tag, args, argCount);
        }
        pageHeaderReadPos = -1;

        for (int i = 0; i < itemCount; i++) {
            if (itemStates[i] >= 0) {
                if (!printListHeader(i)) return false;
            }
        }
        return true;
    }


    boolean processPageFooter() {
        // A footer height of 0 means no footer at all. Footer y values start from baseY 0.
        if (footerTop == 0.0) return true;
        StringHolder tag = new StringHolder("");
        String[] args = new String[60];
        IntRef argCount = new IntRef(0);
        footerReadPos = 0;
        baseY = 0.0;
        boolean more = processOp(tag, args, argCount);
        while (more) {
            if (!accepting) {
                more = processOp(tag, args, argCount);
            } else {
                more = processOp(tag, args, argCount);
            }
        }
        footerReadPos = -1;
        return true;
    }

    /**
     * Runs the list's row tags once per cursor record, starting each row at position 0 and moving
     * baseY down by the row height. itemStates is -1 once the list is done.
     */
    boolean processList(int listIndex) {
        StringHolder tag = new StringHolder("");
        String[] args = new String[60];
        IntRef argCount = new IntRef(0);
        boolean more;

        itemStates[listIndex] = 0;
        boolean anyRow = !blocks[listIndex].done;
        while (!blocks[listIndex].done) {
            more = processOp(tag, args, argCount);
            while (more) {
                if (!accepting) {
                    more = processOp(tag, args, argCount);
                } else {
                    more = processOp(tag, args, argCount);
                }
            }
            baseY += blockHeights[listIndex];
            itemStates[listIndex] = 0;
            CUtil.moveNext(blocks[listIndex]);
        }
        // undo the advance made after the last row, if there was one
        if (anyRow) baseY -= blockHeights[listIndex];
        itemStates[listIndex] = -1;
        return true;
    }

    boolean printListHeader(int listIndex) {
        StringHolder tag = new StringHolder("");
        String[] args = new String[60];
        IntRef argCount = new IntRef(0);
        // Runs the header tags of list listIndex with its position at 0, then sets it back to
        // -1.
        placeholderReadPos[listIndex] = 0;
        boolean more = processOp(tag, args, argCount);
        while (more) {
            if (!accepting) more = processOp(tag, args, argCount);
            else more = processOp(tag, args, argCount);
        }
        placeholderReadPos[listIndex] = -1;
        return true;
    }


	//************************************************************************


//************************
//*** setFontMode start ***
//************************

void setFontMode()
{
	byte fontMode = 0x00; // default font

	if (fontName.startsWith("1") ||
		fontName.startsWith("b") ||
		fontName.startsWith("B") )
	{
		// The low bits of the ESC ! byte select the font, so "2" and "3" set values 2 and 3 there.
		fontMode |= 0x01; // use Font B
	}

	else
	if (fontName.startsWith("2") )
	{
		fontMode |= 0x02;
	}

	else
	if (fontName.startsWith("3") )
	{
		fontMode |= 0x03;
	}

	if (bold)
		fontMode |= 0x08; // set emphasized mode

	if (underline)
		fontMode |= 0x80; // set underlined mode


	// Sizes below 1 and above 8 both fall back to 1. This changes the fontSize field itself.
	if (fontSize < 1.0)
		fontSize = 1.0;

	else
	if (fontSize > 8.0)
		fontSize = 1.0;

	fontSize = Math.floor(fontSize); // ensure integer value

	if (fontSize == 2.0)
		fontMode |= 0x20; // set doubled width mode
	if (fontSize == 2.0)
		fontMode |= 0x10; // set doubled height

	// send parameters for command ESC 33 n

	String escCmdStr = String.valueOf((char)(0x1b)); // ESC
	String gsCmdStr = String.valueOf((char)(0x1d)); // GS
	String text = escCmdStr + "!" + String.valueOf((char)fontMode );
	appendText(text);

	// Size k from 3 to 8 sets the GS ! byte to (k-1)*0x11, which gives k times the width and
	// height. The ESC ! byte sent above has no doubling bits for these sizes.
	if (fontSize > 2.0) // larger sizes use GS ! n
	{
		if (fontSize == 3.0)
			fontMode = 0x22;

		else
		if (fontSize == 4.0)
			fontMode = 0x33;

		else
		if (fontSize == 5.0)
			fontMode = 0x44;

		else
		if (fontSize == 6.0)
			fontMode = 0x55;

		else
		if (fontSize == 7.0)
			fontMode = 0x66;

		else
		if (fontSize == 8.0)
			fontMode = 0x77;

		text = gsCmdStr + "!" + String.valueOf((char)fontMode );
		appendText(text);
	}

	return;

} // end of setFontMode()

//**********************
//*** setFontMode eof ***
//**********************

//************************
//*** getLineHeight start ***
//************************

double getLineHeight()
{
	// The base is 24 dots, or 17 for font B and font "3". Font A at size 4 with 8 dots per unit
	// gives 24*3/8+1 = 10 units.
	double useHeight = 24.0;

	if (fontName.startsWith("1") ||
		fontName.startsWith("b") ||
		fontName.startsWith("B") )
	{
		useHeight = 17.0;
	}

	else
	if (fontName.startsWith("2") )
	{
		useHeight = 24.0;
	}

	else
	if (fontName.startsWith("3") )
	{
		useHeight = 17.0;
	}

	if (fontSize < 1.0)
		fontSize = 1.0;

	else
	if (fontSize > 8.0)
		fontSize = 1.0;

	fontSize = Math.floor(fontSize); // ensure integer value

	// scale the height by the font size

	if (fontSize == 2.0)
		useHeight *= 2;

	else
	if (fontSize == 3.0)
		useHeight *= 2;

	else
	if (fontSize == 4.0)
		useHeight *= 3;

	else
	if (fontSize == 5.0)
		useHeight *= 4;

	else
	if (fontSize == 6.0)
		useHeight *= 5;

	else
	if (fontSize == 7.0)
		useHeight *= 6;

	else
	if (fontSize == 8.0)
		useHeight *= 7;

	// The extra 1.0 adds one unit of spacing between lines.
	return ((useHeight / dotsPerUnit) + 1.0);

} // end of getLineHeight()

//**********************
//*** getLineHeight eof ***
//**********************

//***************************
//*** printAlignedField start ***
//***************************

boolean printAlignedField(String text, String align, String useX, String row, String width)
{
	boolean bSuccess = true;
	String escCmdStr = String.valueOf((char)0x1b);
	String parseText;
	double leftMargin = 0;
	double measuredWidth = 0;
	double xmove = 0;
	double ymove;
	String rightShiftCmdStr;

	// fit the text to the field width and compute the alignment offset

	if (align.equalsIgnoreCase("R") )
	{
		parseText = padValue(text, CUtil.StringToInt(width) );
		measuredWidth = measureWidth(parseText);
		leftMargin = CUtil.StringToDouble(width) - measuredWidth;
		// This is the slack between field width and text width, in dots. A 2-unit field holding
		// 1.5 units of text at 8 dots per unit gives 4 dots.
		leftMargin *= dotsPerUnit;
		xmove = CUtil.StringToDouble(useX) * dotsPerUnit;
		// if text exceeds field width, don't right-align
		if (xmove + leftMargin < 0 && leftMargin > 0)
			leftMargin = 0;
	}

	else
	if (align.equalsIgnoreCase("C") )
	{
		parseText = centerValue(text, CUtil.StringToInt(width) );
		measuredWidth = measureWidth(parseText);
		leftMargin = CUtil.StringToDouble(width) - measuredWidth;
		leftMargin *= dotsPerUnit;
		xmove = CUtil.StringToDouble(useX) * dotsPerUnit;
		// if text exceeds field width, don't center
		if (xmove + leftMargin < 0 && leftMargin > 0)
			leftMargin = 0;
		// The slack is halved only after the overflow check, so centering shifts by half of it.
		leftMargin /= 2; // center
	}

	else
	{
		parseText = fitValue(text, CUtil.StringToInt(width) );
	}

	// do vertical motion for new line

	int iCurLine = CUtil.StringToInt(row);

	if (iCurLine >= 0)
	{
		double ymove_inch = Math.floor( (CUtil.StringToDouble(row) + baseY) - currentY );
		ymove = ymove_inch;

		// The paper cannot be fed backwards, so a row above currentY prints on the current line.
		if (ymove < 0)
			ymove = 0;

		if (ymove > 0)
		{
			while (ymove > 0)
			{
				// Each feed step moves at most 0xff dots, rounded down to whole units. At 8 dots
				// per unit, a 70-unit move is split into 31, 31 and 8 units.
				ymove_inch = Math.floor(0xff / dotsPerUnit);
				ymove_inch = Math.min(ymove_inch, ymove);
				text = escCmdStr + "3" +
					encodeShort((int)(ymove_inch * dotsPerUnit) ) + "\n";
				appendText(text);
				ymove -= ymove_inch;
				currentY += ymove_inch;
			}

			// ESC 2 restores the default line spacing, so later newlines are not fed at the last
			// step size.
			appendText(escCmdStr + "2");
		}
	}

	else
	if (iCurLine != -1)
		appendText("\n"); // end the prior line

	// do rightShift command ESC $ nL nH (nH * 256 + nL)

	xmove = CUtil.StringToDouble(useX) + marginLeft;
	xmove = (xmove * dotsPerUnit);
	xmove += leftMargin;
	rightShiftCmdStr = escCmdStr + "$" + encodeShort((int)xmove);

	// send the rightShift command, then the text to be printed

	appendText(rightShiftCmdStr);

	appendText(parseText);

	return (bSuccess);

} // end of printAlignedField()

//*************************
//*** printAlignedField eof ***
//*************************

/**
 * Reads characters from source, and returns a line, suitable for printing.
 *
 * @param sBuffer			-	source buffer from which completed line
 *								is returned, and from which returned
 *								line is removed
 * @param fieldWidth	-	field width
 *
 */

//***************************
//*** wrapLine start ***
//***************************

String wrapLine(StringHolder sBuffer, int fieldWidth)
{
	String newLine;
	String sLine;
	int breakpos;
	int cr_pos;

	// An empty buffer yields an empty line, and the buffer stays empty.
	if ((sBuffer.value).equals("") )
		return("");

	cr_pos = (sBuffer.value).indexOf((char)13);

	// A CR breaks the line only when the text before it fits. Otherwise the CR stays in the text
	// and is wrapped like any other character.
	if (cr_pos >= 0 &&
		measureWidth(CUtil.left(sBuffer.value, cr_pos)) <= fieldWidth)
	{
		// found possible CR in first "word"

		newLine = CUtil.left(sBuffer.value, cr_pos); // remove the CR
		sBuffer.value = CUtil.mid(sBuffer.value, cr_pos + 1); // delete everything prior to and including CR

		return(newLine);
	}

	breakpos = (sBuffer.value).indexOf(' '); // try to find first space in string

	if (breakpos < 0)
	{
		// no space in text: send back the whole text, truncated

		newLine = fitValue(sBuffer.value, fieldWidth);
		// With no space left, whatever is cut off by truncation is dropped from the buffer.
		sBuffer.value = "";
		return(newLine);
	}

	newLine = CUtil.left(sBuffer.value, breakpos); // remove the space

	sBuffer.value = CUtil.mid(sBuffer.value, breakpos + 1); // delete everything including space

	// An over-long first word is truncated and its overflow is lost, while the words after it stay
	// in the buffer.
	if (measureWidth(newLine) > fieldWidth)
		return(fitValue(newLine, fieldWidth)); // first word won't fit, truncate it

	for (;;) // keep adding words (ending with spaces) to line
		// while we're less than or equal to fieldWidth
	{
		sLine = sBuffer.value;

		breakpos = sBuffer.value.indexOf(' ');

		if (breakpos < 0)
		{
			sLine = newLine + " " + sLine;

			if (measureWidth(sLine) > fieldWidth)
				return(newLine);
			else
			{
				newLine = sLine;
				sBuffer.value = ""; // end of String
				return(newLine);
			}
		}

		else // found a space
		{
			sLine = newLine + " " + CUtil.left(sBuffer.value, breakpos); // add in new word

			// The word that does not fit stays in the buffer for the next call.
			if (measureWidth(sLine) > fieldWidth)
				break;

			newLine = sLine;
			sBuffer.value = CUtil.mid(sBuffer.value, breakpos + 1); // delete everything including space
		}
	}

	return(newLine);

} // end of wrapLine()

//*************************
//*** wrapLine eof ***
//*************************

/**
 * Computes the width of the passed text, based on the current printer
 * settings.
 *
 * @param sText			-	text to be measured
 *
 * @return width of the passed text
 *
 */

//***************************
//*** measureWidth start ***
//***************************

double measureWidth(String sText)
{
	double useWidth;

	if (fontName.startsWith("1") ||
		fontName.startsWith("b") ||
		fontName.startsWith("B") )
	{
		// Font B characters are 9 dots wide and all others are 12. For example, 10 characters in
		// font A at 8 dots per unit and size 1 measure 15 units.
		useWidth = (sText.length() * 9.0) / dotsPerUnit;
	}

	else
	{
		useWidth = (sText.length() * 12.0) / dotsPerUnit;
	}

	// fontSize is used here as it stands, without the clamping done in setFontMode.
	useWidth *= this.fontSize;
	return (useWidth);

} // end of measureWidth()

//*************************
//*** measureWidth eof ***
//*************************

//***************************
//*** buildBarcodeEsc start ***
//***************************

String buildBarcodeEsc(
	String useData,
	int fbcType,
	int xPos,
	int yPos,
	int width,
	int height,
	boolean useText,
	int narrow_dots,
	float wide_narrow_ratio,
	int orientation,
	boolean altColor,
	int rotation)

{
	String send = "";
	String escCmdStr = String.valueOf((char)(0x1b)); // ESC
	String gsCmdStr = String.valueOf((char)(0x1d)); // GS

	// Set Barcode height

	int barcodeSetting = height;
	barcodeSetting = (int)(barcodeSetting * dotsPerUnit);

	// maximum height is 255 dots

	if (barcodeSetting < 1)
		barcodeSetting = 1;
	else if (barcodeSetting > 255)
		barcodeSetting = 255;

	// The horizontal position is appended to the output right away, but the rest is only returned,
	// so the caller must send the returned string afterwards. Unsupported types still leave this
	// position command in the output.
	send = escCmdStr + "$" + encodeShort((int)((xPos + marginLeft) * dotsPerUnit) );
	appendText(send);

	send =	gsCmdStr + "h" + String.valueOf((char)(barcodeSetting) );

	// Set module width
	barcodeSetting = narrow_dots;

	if (barcodeSetting < 1)
		barcodeSetting = 1;
	else if (barcodeSetting > 255)
		barcodeSetting = 255;

	send +=	gsCmdStr + "w" + String.valueOf((char)(barcodeSetting) );

	// at most 255 characters of data are sent per barcode
	if (useData.length() > 255)
		useData = CUtil.left(useData, 255);

	if (fbcType == 1)
	{
		send +=	gsCmdStr + "k" + String.valueOf('I') + String.valueOf((char)useData.length()) + useData;
	}

	else
	if (fbcType == 2)
	{
		send +=	gsCmdStr + "k" + String.valueOf('E') + String.valueOf((char)useData.length()) + useData;
	}

	else
	if (fbcType == 3)
	{
		send +=	gsCmdStr + "k" + String.valueOf('H') + String.valueOf((char)useData.length()) + useData;
	}

	else
	if (fbcType == 4)
	{
		send +=	gsCmdStr + "k" + String.valueOf('F') + String.valueOf((char)useData.length()) + useData;
	}

	else
	if (fbcType == 5)
	{
		send +=	gsCmdStr + "k" + String.valueOf('G') + String.valueOf((char)useData.length()) + useData;
	}

	else
	if (fbcType == 6) // not supported
	{
		return("");
	}

	else
	if (fbcType == 7 || fbcType == 10) // not supported
	{
		return("");
	}

	else
	if (fbcType == 8) // not supported
	{
		return("");
	}

	else
	if (fbcType == 9)
	{
		send +=	gsCmdStr + "k" + String.valueOf('C') + String.valueOf((char)useData.length()) + useData;
	}

	else
		return("");

	return (send);

} // end of buildBarcodeEsc()

//*************************
//*** buildBarcodeEsc eof ***
//*************************

/**
 * Returns an encoded short as a 2 character string, low byte first
 *
 * @param value             source value
 *
 * @return encoded value
 */

//**************************
//*** encodeShort start ***
//**************************

String encodeShort(int value)
	{
	String ret;

	// Low byte first, so 300 becomes the chars 44 and 1. Only values from 0 to 65535 fit in two
	// bytes.
	ret = String.valueOf((char) (value % 256)) +
		  String.valueOf((char)(value/256));

	return ret;

	} // end of encodeShort()

//************************
//*** encodeShort eof ***
//************************

} //end class
