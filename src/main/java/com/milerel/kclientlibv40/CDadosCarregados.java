package com.milerel.kclientlibv40;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import android_serialport_api.SerialPort;

import com.google.android.gms.common.api.GoogleApiClient;
import com.visacar.visacar.KClientDlg;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/*
  CDadosCarregados.java

  Global constants, state, and static fields for the KClientLib module.
*/
public class CDadosCarregados extends MultiDexApplication
{
    // --- Version ---
    public static final String K_VERSION = "V4.0.0 2018-10-01";

    // --- ASCII Characters ---
    public final static String STX = String.valueOf('\u0002'); /* Begin of message character        */
    public final static String EOT = String.valueOf('\u0004'); /* End of transmission string        */
    public final static String ENQ = String.valueOf('\u0005'); /* Enquiry character                 */

    // --- Variable Size ---
    public static int KCS_SIZE_G_VAR_STRING = 10;      /* Number of string global variables */

    public static int touchAction;
    public static int logLevel = 2;
    public static MotionEvent lastMotionEvent;
    public static String keyBuffer = "";
    public static volatile int threadState;
    public static volatile String threadResult = "";
    public static volatile String threadMessage = "";
    public static volatile DisplayHelper displayHelper;
    public static int tableCount;
    // ';'-separated list of table file names, indexes tableStrings/tableFlags
    public static String tableFileNames = "";
    public static boolean keyboardVisible;
    public static boolean fullScreen;
    public static int screenOrientation;
    public static int offsetX;
    public static int offsetY;
    public static String inputText = "";
    public static String outputText = "";
    public static String statusText = "";
    public static boolean busy;
    public static String lastErrorText = "";

    public static int    displayWidth;
    public static int    displayHeight;
    public static int printWorkId = -1;
    public static int statusBarHeight = 25;
    public static com.google.firebase.messaging.c_2 firebaseMessaging;
    public static boolean gpsActive;
    public static boolean cameraActive;

    // Folder/file paths
    public static String dataDir;
    public static String startupDir;
    public static String appDir;

    public static Activity mainActivity;
    public static Context appContext;
    public static String terminalNumber = "1";
    public static String terminalVersion;
    public static String licenseKey;
    public static TerminalConfig terminalConfig = new TerminalConfig();
    public static String configBlock;
    public static int    scanMode = 2;

    // Device model ID, reset at the end of each session
    public static String deviceModel = "KC40";

    public static String userName = "";
    public static String userPassword = "";
    public static String serverAddress = "";

    // Log file path
    public static String logFilePath = "";

    public static int globalVarCount;
    public static String[] stringSlots = new String[KCS_SIZE_G_VAR_STRING];
    public static String[] stringNames = new String[KCS_SIZE_G_VAR_STRING];

    // Names of the attached databases, each enclosed in STX ... '\u0003'
    public static String attachedDatabases = "";
    public static boolean printerBusy;
    public static boolean printerReady;

    public static String[] defaultStrings = new String[1000];
    public static boolean[] defaultFlags = new boolean[1000];
    public static String[][] tableStrings = null;
    public static boolean[][] tableFlags = null;

    // Navigation bar sizes (cached once at startup)
    public static int navBarHeightPortrait;
    public static int navBarHeightLandscape;
    public static int navBarWidthPortrait;
    public static int navBarWidthLandscape;

    public static int formLeft;
    public static int formTop;
    public static int formWidth;
    public static int formHeight;
    public static int viewMode = 1;

    // [0] factor for x, [1] factor for y
    public static double[] scaleFactors = new double[2];
    public static double[] scaleOffsets = new double[2];

    public static int layoutMode = -2;
    // 2: values set on a control in the second layout are given in units of the first (CMyFormDlg.adjustHorizontal)
    public static int deviceType;
    // Separator of the event lists of the form's controls
    public static String tokenSeparator = ";";
    // Image files are drawn turned as their EXIF orientation says
    public static boolean exifRotation;
    public static int textAlignment = 2;
    public static double fontScale = 1.0;
    public static int fontSize;

    public static Paint paint = new Paint();

    public static boolean soundEnabled = true;
    public static boolean demoMode;
    public static boolean debugMode;
    public static long lastActivityTime = -1L;
    public static String lastScanData = "";
    public static String lastScanType = "";
    public static boolean scanPending;

    public static DbConnection dataDb;
    public static DbConnection attachDb;
    public static DbConnection configDb;
    // Changes each time the data database is opened: the lists build their queries again
    public static String databaseVersion = "";
    // The lists run the first pass (or refresh) for each row they make
    public static boolean firstPassEnabled = true;

    public static boolean firstRun = true;

    public static BarcodeReader barcodeReader;
    public static ActivityHandler activityHandler;
    public static CameraHelper cameraHelper;
    public static PrinterHelper printerHelper;
    public static int printerType = 1;
    // Printer connection: 4 TCP/IP (printerAddress, printerPort), 5 Bluetooth (printerAddress), else the serial port
    public static int connectionType;
    public static String printerAddress = "";
    public static String printerPort = "";
    public static String serialPortName = "";
    public static int baudRateIndex;
    public static int bluetoothConnectMode;
    // Pause in ms after sending, before the connection is closed
    public static int sendDelay;
    // Pause in ms between the chunks sent to the printer (10 when <= 0)
    public static int sendTimeout;
    // Most bytes a raster band sends at once (<= 0: one band)
    public static int printerBlockSize;
    public static String printTerminator = "";
    public static String defaultDatabase = "";
    // Image file formats of the page images (CUtil.saveBitmap): BMP, JPEG, GIF, PCX, PNG
    public static int primaryImageFormat = 1;
    public static int secondaryImageFormat = 2;
    public static int tertiaryImageFormat = 3;
    public static int quaternaryImageFormat = 4;
    public static int quinaryImageFormat = 5;
    public static com.d.a.e sessionCache;
    public static WifiHelper wifiHelper;
    public static ConnectionTask connectionTask;
    public static ConnectionTask backupTask;
    public static FileTransfer fileTransfer;

    public static int stateIdle = 1;
    public static int stateConnecting = 2;
    public static int stateConnected = 3;
    public static int stateTransferring = 4;
    public static int stateClosed = 5;

    public static int scrollX;
    public static int scrollY;
    public static int touchX;
    public static int touchY;
    public static int touchStartX;
    public static int touchStartY;
    public static int lastKeyCode;
    public static boolean keyHandled;
    public static int repeatCount;
    public static float touchPressure;
    public static boolean touchActive;
    public static int pointerCount;
    public static String clipboardText = "";
    public static String shareText = "";

    public static AccessoryHelper accessoryHelper;
    public static com.StarMicronics.jasura.b_2 printerDriver;
    public static NfcController nfcController;

    public static SensorMonitor sensorMonitor;
    public static BluetoothHelper bluetoothHelper;
    public static GoogleApiClient googleApi;
    public static PrintJob printJob;
    public static ReaderJob readerJob;

    // Default screen button text
    public static String okLabel = "OK";
    public static String cancelLabel = "Cancel";
    public static String spaceLabel = "Space";
    public static String capsLockLabel = "Caps Lock";
    public static String shiftLabel = "Shift";
    public static String clearLabel = "Clear";
    public static String enterLabel = "Enter";

    public static String lastInput = "";
    public static int inputCount;
    public static String zeroValue = "0";
    public static String lastCode = "";
    public static String lineEnd = "\r\n";  // Line terminator
    public static int lineNumber;
    public static int charCount;
    public static String decimalSeparator = ".";
    public static String pendingText = "";
    public static String pendingInput = "";
    public static int noHandle = -1;

    public static BluetoothAdapter bluetoothAdapter;
    public static org.apache.a.b.a.c_2 ftpClient;
    public static SSHFTPClient sshClient;
    public static int sshState;
    public static org.apache.a.b.d.c_2 commonsNetClient;
    public static org.apache.a.b.c.b_2 commonsNetSession;
    public static LocationManager locationManager;
    public static GpsListener gpsListener;
    public static GpsListener networkListener;
    public static int locationMode = 1;
    public static GpsStatusListener gpsStatusListener;
    public static boolean gpsEnabled;
    public static boolean networkLocationEnabled;
    public static double zoom = 1.0;
    public static String gpsText = "";
    public static double coordinateFactor = 1.0;
    public static String demoBuffAlocator = "HFGNGGHMGKFFFNKF";
    public static boolean initialized;

    public static String databasePath = "";
    // Key used when opening MSS databases
    public static String mssDatabaseKey = "";
    public static String databaseUser = "";
    public static String databasePassword = "";
    public static String databaseServer = "";
    public static String databaseName = "";

    public static Activity m_androidMainActivity;

    // --- NFC pending state ---
    public static volatile Intent pendingIntent;
    public static volatile boolean nfcPending;
    public static volatile boolean nfcReady;
    public static volatile int nfcState;
    public static volatile Uri pendingUri;

    public static volatile KClientDlg clientDialog;
    public static volatile CMyFormDlg formDialog;
    public static volatile CMyFormDlg secondaryDialog;
    public static long startTime;

    // Standard Serial Port Profile service ID
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // --- Bluetooth socket and COM port slots ---
    public static final BluetoothSocket[] btSocketSlots = new BluetoothSocket[40];
    public static final SerialPort[] serialSlots = new SerialPort[40];

    public static AtomicInteger handleCounter = new AtomicInteger(0);
    public static AtomicInteger commandCounter = new AtomicInteger(0);

    public static final double PI = Math.atan2 (0.0, -1.0);

    public static volatile IntRef sharedCounter = new IntRef(0);

    // Sockets, files and dlls
    public static Socket[] tcpSockets = new Socket[10];
    public static DatagramSocket[] udpSockets = new DatagramSocket[10];
    public static BluetoothSocket[] btSockets = new BluetoothSocket[10];
    public static int[] socketTypes = new int[10];
    public static long[] libHandles = new long[10]; // handle 0 = no library loaded
    public static RandomAccessFile[] randomFiles = new RandomAccessFile[10];
    public static int[] fileModes = new int[10];

    public static String[] commMessages = new String[60];
    public static String[] errorTexts = new String[50];

    public static LinkSlot[] linkSlots = new LinkSlot[10];

    public static ErrorInfo errorInfo = new ErrorInfo();

    public static volatile IntRef pendingCounter = new IntRef(0);

    public static ViewListener viewListener = new ViewListener();
    public static SyncState syncState = new SyncState();
    public static ConfigTable configTable = new ConfigTable();
    public static SyncHelper syncHelper = new SyncHelper();
    public static ScannerManager scannerManager = new ScannerManager();
    // Delivers the inputs of scanners and broadcasts to the open form
    public static EventManager eventManager = new EventManager();
    public static DeviceManager deviceManager = new DeviceManager();

    static {
        scaleFactors[0] = 1.0;
        scaleFactors[1] = 1.0;
        scaleOffsets[0] = 1.0;
        scaleOffsets[1] = 1.0;
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        super.attachBaseContext(newBase);
        MultiDex.install(this);
    }

    /**
     * Opens the configuration database and initializes the shared state
     * (port slots, messages, screen and bar sizes).
     */
    public static void initialize(Activity activity)
    {
        openConfigDatabase();
        dataDb = attachDb = configDb;
        attachedDatabases = "";
        databaseVersion = String.valueOf(System.nanoTime());
        appContext = activity.getApplicationContext();

        // Port management arrays
        for(int j = 0; j < 10; j++)
        {
            tcpSockets[j] = null;
            udpSockets[j] = null;
            btSockets[j] = null;
        }
        for(int j = 0; j < 10; j++)
        {
            randomFiles[j] = null;
        }
        for(int j = 0; j < 10; j++)
        {
            linkSlots[j] = new LinkSlot();
        }
        for(int j = 0; j < 40; j++)
        {
            serialSlots[j] = null;
            btSocketSlots[j] = null;
        }
        // Initialize library handle slots to 0 (no library loaded)
        for(int j = 0; j < 10; j++)
        {
            libHandles[j] = 0L;
        }
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Initialize communication message array
        initCommMessages();
        // Initialize error texts array
        initErrorTexts();

        // Screen dimensions
        displayHelper = new DisplayHelper(activity);
        Point screenSize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screenSize);
        displayWidth = screenSize.x;
        displayHeight = screenSize.y;

        // Navigation / status bar sizes
        navBarHeightLandscape = navigationBarHeight(activity,
                android.content.res.Configuration.ORIENTATION_LANDSCAPE);
        navBarHeightPortrait = navigationBarHeight(activity,
                android.content.res.Configuration.ORIENTATION_PORTRAIT);
        navBarWidthLandscape = navigationBarWidth(activity,
                android.content.res.Configuration.ORIENTATION_LANDSCAPE);
        navBarWidthPortrait = navigationBarWidth(activity,
                android.content.res.Configuration.ORIENTATION_PORTRAIT);
        statusBarHeight = 25;
        int stId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (stId > 0)
            statusBarHeight = activity.getResources().getDimensionPixelSize(stId);
    }

    // --------------------------------------------------------
    // Bar Height helpers
    // --------------------------------------------------------

    /**
     * Check if the device shows a navigation bar.
     */
    public static boolean hasNavigationBar(Activity activity)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            DisplayMetrics realSize = new DisplayMetrics();
            display.getRealMetrics(realSize);
            int realHeight = realSize.heightPixels, realWidth = realSize.widthPixels;
            // getRealMetrics() includes the navigation bar; getMetrics() does not
            DisplayMetrics appSize = new DisplayMetrics();
            display.getMetrics(appSize);
            int appHeight = appSize.heightPixels, appWidth = appSize.widthPixels;
            return (realWidth > appWidth || realHeight > appHeight);
        } else {
            boolean hasMenuKey = ViewConfiguration.get(activity).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            return !hasMenuKey && !hasBackKey;
        }
    }

    /**
     * Navigation bar height in pixels for the given orientation
     * (0 when the bar is shown on the side).
     */
    public static int navigationBarHeight(Activity activity, int orientation)
    {
        if (!hasNavigationBar(activity)) return 0;
        Resources resources = activity.getResources();
        if (isNavigationBarOnSide(activity, orientation)) return 0;
        String key;
        if (orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
            key = "navigation_bar_height";
        } else {
            key = "navigation_bar_height_landscape";
        }
        int resId = resources.getIdentifier(key, "dimen", "android");
        return resId > 0 ? activity.getResources().getDimensionPixelSize(resId) : 0;
    }

    /**
     * Navigation bar width in pixels for the given orientation
     * (non-zero only when the bar is shown on the side).
     */
    public static int navigationBarWidth(Activity activity, int orientation)
    {
        if (!hasNavigationBar(activity)) return 0;
        Resources resources = activity.getResources();
        if (!isNavigationBarOnSide(activity, orientation)) return 0;
        int resId = resources.getIdentifier("navigation_bar_width", "dimen", "android");
        return resId > 0 ? activity.getResources().getDimensionPixelSize(resId) : 0;
    }

    /**
     * Returns true when the navigation bar is shown on the side:
     * landscape orientation on a device narrower than 600dp.
     */
    public static boolean isNavigationBarOnSide(Context context, int orientation)
    {
        if (orientation != android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            return false;
        }
        int minDp = context.getResources().getConfiguration().smallestScreenWidthDp;
        return minDp < 600 && minDp != 0;
    }

    /**
     * Open (creating if needed) the terminal configuration database.
     * On first run, creates all needed tables and inserts the terminal
     * number (COD param = 1).
     */
    static boolean openConfigDatabase()
    {
        if (configDb != null) {
            configDb.close();
            configDb = null;
            System.gc ();
        }

        String dbFileName = CUtil.resolvePath(dataDir + "\\Kalipso.KDB");
        boolean isNewFile = !CUtil.fileExists(dbFileName);

        configDb = new DbConnection();
        if (!configDb.open(dbFileName, "", 1000,
                          true, false)) {
            CUtil.showError("Error. Unable to connect to the terminal configuration Data Base.",
                          mainActivity);
            return false;
        }

        DbCursor query = new DbCursor(configDb);

        // Check if this is a new database by looking for the MFTER table
        boolean createTables = isNewFile;

        if (!createTables) {
            if (!query.execute("select * from sqlite_master where tbl_name='MFTER'")) {
                CUtil.showError("Error. Unable to read the terminal configuration Data Base.",
                              mainActivity);
                query.close();
                return false;
            }
            if (query.rowCount() == 0) {
                createTables = true;
            }
        }

        // Create tables on first run
        if (createTables) {
            if (!query.execute("CREATE TABLE MFSYN (SYNNUM INT, SYNDSC NTEXT, " +
                              "SYNTIP SMALLINT, SYNPRT INT, SYNBDR SMALLINT, " +
                              "SYNPAR SMALLINT, SYNDTB SMALLINT, SYNSTB SMALLINT, " +
                              "SYNFLX SMALLINT, SYNTMO INT, SYNTNT INT, SYNTMW INT, " +
                              "SYNREC NTEXT, SYNALT NTEXT, SYNNOM NTEXT, " +
                              "SYNSRV NTEXT, SYNTEL NTEXT, SYNUSR NTEXT, " +
                              "SYNPWD NTEXT, SYNMPW NTEXT, SYNCMG INT, " +
                              "SYNENC INT, SYNACL NTEXT, SYNSYN NTEXT, " +
                              "Primary Key(SYNNUM))")) {
                CUtil.showError("Error. Unable to create the terminal configuration Data Base.",
                              mainActivity);
                query.close();
                return false;
            }
            if (!query.execute("CREATE TABLE MFTER (TERPAR NTEXT, TERDSC NTEXT, " +
                              "TERVAL NTEXT, TERACL NTEXT, TERSYN NTEXT, " +
                              "Primary Key(TERPAR))")) {
                CUtil.showError("Error. Unable to create the terminal configuration Data Base.",
                              mainActivity);
                query.close();
                return false;
            }
            if (!query.execute("Insert Into MFTER(TERPAR, TERVAL, TERDSC) " +
                              "Values('COD','1','Codigo do terminal')")) {
                CUtil.showError("Error. Unable to create the terminal configuration Data Base.",
                              mainActivity);
                query.close();
                return false;
            }
        }

        // Read terminal number from database
        terminalNumber = CUtil.readTerminalParam(query, "COD", null);
        if (CUtil.StringToInt(terminalNumber) == 0)
            terminalNumber = "1";

        final int[] KESSER = {0x8, 0x2, 0x4, 0x7, 0x5, 0x4, 0x3, 0x8, 0x5, 0x3, 0x2, 0x7, 0x6, 0x5,0x0,0x8, 0x3, 0x2, 0x7,};
        if (!loadTerminalConfig()) {
            query.close();
            return false;
        }

        // Create communication folders
        File toPdaDir = new File(CUtil.resolvePath(dataDir + "\\ToPDA"));
        toPdaDir.mkdirs();
        toPdaDir.mkdir();
        File toPcDir = new File(CUtil.resolvePath(dataDir + "\\ToPC"));
        toPcDir.mkdirs();
        toPcDir.mkdir();

        // Set log file path
        logFilePath = CUtil.resolvePath(dataDir + "\\LogSinc.txt");

        query.close();
        return true;
    }

    /**
     * Load terminal configuration from the configuration database and KClient.ini.
     */
    static boolean loadTerminalConfig()
    {
        DbCursor cursor = new DbCursor(configDb);
        IniFile ini = new IniFile();
        ini.load(CUtil.resolvePath(dataDir + "\\KClient.ini"));

        scanMode = 2;

        String version = CUtil.readTerminalParam(cursor, "MIS-SNT", null);
        if (!version.equals(terminalVersion)) {
            updateConfigRows(cursor);
        }

        configBlock = CUtil.readTerminalParam(cursor, "MIS-CBD", null);

        // A [KConfig] DemoMode key in KClient.ini overrides the value read from the database.
        String demoVal = ini.readValue("KConfig", "DemoMode",
                CUtil.readTerminalParam(cursor, "DEM", null));
        demoMode = demoVal.equalsIgnoreCase("Y") || demoVal.equalsIgnoreCase("YES");
        if (demoMode) terminalConfig.demoCode = "3385";

        cursor.close();
        return true;
    }

    /**
     * Release all shared resources held by static fields.
     */
    public static void releaseResources()
    {
        if (sensorMonitor != null) {
            sensorMonitor.stopAccelerometer();
            sensorMonitor.stopGyroscope();
            sensorMonitor.stopMagnetic();
            sensorMonitor.stopOrientation();
            sensorMonitor.stopProximity();
            sensorMonitor.stopAmbientTemperature();
            sensorMonitor.stopLight();
            sensorMonitor.stopAtmosphericPressure();
            sensorMonitor.stopRelativeHumidity();
            sensorMonitor.stopActivityRecognition();
            sensorMonitor.stopPedometer();
            sensorMonitor = null;
        }

        if (sessionCache != null) { sessionCache.d(); sessionCache = null; }
        if (printJob != null) { printJob.stop(); printJob = null; }
        if (readerJob != null) { readerJob.stop(); readerJob = null; }
        StateHolderForReset resetState = new StateHolderForReset();
        resetState.id = 0;
        resetState.text = "";
        resetState.data = null;
        CMyFormDlg.resetState(resetState); // reset static state
        if (connectionTask != null) {
            connectionTask.close();
            connectionTask = null;
        }
        if (backupTask != null) {
            backupTask.close();
            backupTask = null;
        }

        // Release native libraries
        for (int ii = 0; ii < 10; ii++) {
            if (libHandles[ii] != 0L) {
                NativeDll.FreeLibrary(libHandles[ii]);
                libHandles[ii] = 0L;
            }
        }
        // Release secure channel
        if (sshClient != null) {
            SSHFTPClient.Free();
            sshClient = null;
        }
        // Release file transfer
        if (fileTransfer != null) {
            fileTransfer.close();
            fileTransfer = null;
        }

        dataDb.close();
        attachDb.close();
        dataDb = null;
        attachDb = null;
        attachedDatabases = "";
        deviceModel = "KC40";  // Reset for next session
        formDialog = null;
        secondaryDialog = null;
    }

    public static void resumeActivityHandler()
    {
        if (activityHandler != null) {
            activityHandler.resume();
        }
    }

    public static void pauseActivityHandler()
    {
        if (activityHandler != null) {
            activityHandler.pause();
        }
    }

    /**
     * Connects the Google API client (waits up to 10 seconds); leaves it null on failure.
     */
    public static void connectGoogleApi(Context context)
    {
        if (googleApi != null) {
            return;
        }
        googleApi = new GoogleApiClient.Builder(context).addApi(com.google.android.gms.location.ActivityRecognition.API).build();
        if (!googleApi.blockingConnect(10L, TimeUnit.SECONDS).isSuccess()) {
            googleApi = null;
        }
    }

    /**
     * Creates or refreshes the MIS-CBD and MIS-SNT rows of the terminal configuration.
     */
    static boolean updateConfigRows(DbCursor query)
    {
        StringHolder codePart1 = new StringHolder("");
        StringHolder codePart2 = new StringHolder("");
        CUtil.buildConfigCode(codePart1, codePart2);
        if (!query.execute("Select TERVAL From MFTER Where TERPAR='MIS-CBD'")) {
            CUtil.showError("Error reading the configuration from the Data Base terminal!", mainActivity);
            return false;
        }
        query.moveFirst();
        if (query.isEof() && !query.execute("Insert Into MFTER(TERPAR, TERVAL, TERSYN) Values('MIS-CBD','"
                + codePart1.value + codePart2.value + "','N')")) {
            CUtil.showError("Error reading the configuration from the Data Base terminal!", mainActivity);
            return false;
        }
        if (!query.execute("Select TERVAL From MFTER Where TERPAR='MIS-SNT'")) {
            CUtil.showError("Error reading the configuration from the Data Base terminal!", mainActivity);
            return false;
        }
        query.moveFirst();
        if (query.isEof()) {
            if (!query.execute("Insert Into MFTER(TERPAR, TERVAL, TERSYN) Values('MIS-SNT','"
                    + CUtil.encode("3.0.0") + "','N')")) {
                CUtil.showError("Error reading the configuration from the Data Base terminal!", mainActivity);
                return false;
            }
            if (!query.execute("Update MFTER Set TERVAL='" + codePart1.value + codePart2.value
                    + "' Where TERPAR='MIS-CBD'")) {
                CUtil.showError("Error reading the configuration from the Data Base terminal!", mainActivity);
                return false;
            }
        } else if (!query.getString(0).equals(CUtil.encode("3.0.0"))) {
            if (!query.execute("Update MFTER Set TERVAL='" + codePart1.value + codePart2.value
                    + "' Where TERPAR='MIS-CBD'")) {
                CUtil.showError("Error reading the configuration from the Data Base terminal!", mainActivity);
                return false;
            }
            if (!query.execute("Update MFTER Set TERVAL='" + CUtil.encode("3.0.0")
                    + "' Where TERPAR='MIS-SNT'")) {
                CUtil.showError("Error reading the configuration from the Data Base terminal!", mainActivity);
                return false;
            }
        }
        return true;
    }

    static void initCommMessages()
    {
        commMessages[0] = "Establishing local connection...";
        commMessages[1] = "Opening COM port ";
        commMessages[2] = "Opened COM port ";
        commMessages[3] = "Unable to send identification!";
        commMessages[4] = "Didn't received confirmation!";
        commMessages[5] = "Invalid confirmation!";
        commMessages[6] = "Authorized!";
        commMessages[7] = "Not authorized!";
        commMessages[8] = "Failed to establish local connection...";
        commMessages[9] = "Unable to open COM port ";
        commMessages[10] = "Establishing GSM connection...";
        commMessages[11] = "Calling ";
        commMessages[12] = "Call Established!";
        commMessages[13] = "Failed to establish GSM connection...";
        commMessages[14] = "Invalid phone number!";
        commMessages[15] = "Phone busy!";
        commMessages[16] = "TimeOut calling ";
        commMessages[17] = "Error writing to port ";
        commMessages[18] = "Establishing TCP/IP connection...";
        commMessages[19] = "Opening port ";
        commMessages[20] = "Opened port ";
        commMessages[21] = "Failed to establish TCP/IP connection...";
        commMessages[22] = "Unable to connect to ";
        commMessages[23] = "Sending files!";
        commMessages[24] = "Sent all files!";
        commMessages[25] = "Error in communication!";
        commMessages[26] = "Error compressing file ";
        commMessages[27] = "Error sending file ";
        commMessages[28] = "Receiving files!";
        commMessages[29] = "Error receiving files!";
        commMessages[30] = "Received all files!";
        commMessages[31] = "Error receiving files!";
        commMessages[32] = "Unable to send end of communication!";
        commMessages[33] = "Didn't receive end of communication!";
        commMessages[34] = "End of communication!";
        commMessages[35] = "Processing files!";
        commMessages[36] = "Online Request!";
        commMessages[37] = "Sending request!";
        commMessages[38] = "Error sending request!";
        commMessages[39] = "Waiting for answer!";
        commMessages[40] = "Error receiving answer!";
        commMessages[41] = "Received answer!";
        commMessages[42] = "Error! Invalid answer!";
        commMessages[43] = "Error copying file!";
        commMessages[44] = "Receiving answer...";
        commMessages[45] = "Processing files on server!";
        commMessages[46] = "Please wait...";
        commMessages[47] = "Establishing Bluetooth connection...";
        commMessages[48] = "Ok";
        commMessages[49] = "Abort";
        commMessages[50] = "Cancel";
        commMessages[51] = "Ignore";
        commMessages[52] = "No";
        commMessages[53] = "Retry";
        commMessages[54] = "Yes";
    }

    static void setCommMessage(int index, String message)
    {
        if (index < 60 && index >= 0) {
            commMessages[index] = message;
        }
    }

    /**
     * Selects the variable arrays of the table whose file name matches,
     * or the default arrays when there is no match.
     */
    public static void getVariableArrays(String fileName, StringArrayRef strings, BooleanArrayRef flags)
    {
        if (fileName.equals("")) {
            strings.value = defaultStrings;
            flags.value = defaultFlags;
            return;
        }
        String name = CUtil.spanExcluding(fileName, ".");
        int index = 0;
        CMyToken token = new CMyToken(tableFileNames, ";");
        while (token.HasTokens()) {
            String tableName = token.GetNextToken();
            if (tableName.length() > 0) {
                if (name.equals(tableName)) {
                    strings.value = tableStrings[index];
                    flags.value = tableFlags[index];
                    return;
                }
                index++;
            }
        }
        strings.value = defaultStrings;
        flags.value = defaultFlags;
    }

    public static void setVariable(CMyFormDlg dlg, TempVars vars, int index, String value,
                                   boolean setStringFlag, boolean isString, String fileName)
    {
        if (dlg == null && vars == null) {
            if (index < 0 || index >= 1000) {
                return;
            }
            StringArrayRef strings = new StringArrayRef(null);
            BooleanArrayRef flags = new BooleanArrayRef(null);
            getVariableArrays(fileName, strings, flags);
            if (setStringFlag) {
                flags.value[index] = isString;
            }
            strings.value[index] = value;
        } else if (dlg != null) {
            if (index < 0 || index >= 100) {
                return;
            }
            if (setStringFlag) {
                dlg.variablesString[index] = isString;
            }
            dlg.variables[index] = value;
        } else if (vars != null) {
            if (index < 0 || index >= 100) {
                return;
            }
            if (setStringFlag) {
                vars.m_variaveisString[index] = isString;
            }
            vars.m_variaveis[index] = value;
        }
    }

    public static void clearErrorInfo(ErrorInfo info)
    {
        if (info == null) {
            return;
        }
        info.code = 0;
        info.message = "";
        info.detail = "";
        info.subCode = 0;
    }

    static void setErrorInfo(ErrorInfo info, int code, String message, String detail, int subCode)
    {
        if (info == null) {
            return;
        }
        info.code = code;
        info.message = message;
        info.detail = detail;
        info.subCode = subCode;
    }

    static boolean isDatabaseAttached(String name)
    {
        return attachedDatabases.indexOf(STX + name + String.valueOf('\u0003')) >= 0;
    }

    /**
     * Attaches a database file under the given name. A key starting with "MSS:"
     * is an administrator password checked against the MSS database.
     * Returns an empty string on success, or the error message.
     */
    static String attachDatabase(String name, String fileName, String key)
    {
        if (name.equals("")) {
            return "No database name specified!";
        }
        if (fileName.equals("")) {
            return "No file name specified for database \"" + name + "\"!";
        }
        String path = CUtil.resolvePath(fileName);
        if (isDatabaseAttached(name)) {
            return "A DataBase named \"" + name + "\" is already connected!";
        }
        if (CUtil.left(key, 4).equals("MSS:")) {
            String error = checkMssDatabase(path, CUtil.mid(key, 4));
            if (!error.equals("")) {
                return error;
            }
            key = mssDatabaseKey;
        }
        DbCursor query = new DbCursor(attachDb);
        if (!query.execute(key.equals("") ? "Attach Database " + sqlLiteral(path) + " As " + sqlIdentifier(name)
                : "Attach Database " + sqlLiteral(path) + " As " + sqlIdentifier(name) + " KEY " + sqlLiteral(key))) {
            query.close();
            return "Error attaching database \"" + name + "\" with file \"" + path + "\"!\r\n" + query.errorMessage;
        }
        attachedDatabases = attachedDatabases + STX + name + String.valueOf('\u0003');
        query.close();
        return "";
    }

    static String detachDatabase(String name)
    {
        if (name.equals("")) {
            return "No database name specified!";
        }
        if (!isDatabaseAttached(name)) {
            return "A DataBase named \"" + name + "\" is not connected!";
        }
        DbCursor query = new DbCursor(attachDb);
        if (!query.execute("Detach Database " + sqlIdentifier(name))) {
            query.close();
            return "Error detaching database \"" + name + "\"!\r\n" + query.errorMessage;
        }
        attachedDatabases = attachedDatabases.replace(STX + name + String.valueOf('\u0003'), "");
        query.close();
        return "";
    }

    static String checkMssDatabase(String fileName, String adminPassword)
    {
        DbConnection db = new DbConnection();
        if (!db.open(fileName, mssDatabaseKey, 1000, false, false)) {
            return "Error connecting to MSS database with file \"" + fileName + "\"!\r\n";
        }
        StringHolder password = new StringHolder("");
        DbCursor query = new DbCursor(db);
        if (!readMssParam(query, "PWA", password).equals("")) {
            db.close();
            query.close();
            return "Error connecting to MSS database with file \"" + fileName + "\"!\r\n" + query.errorMessage;
        }
        query.close();
        db.close();
        if (!password.value.equals(adminPassword)) {
            return "Error connecting to MSS database! Invalid administrator password!";
        }
        return "";
    }

    static String readMssParam(DbCursor query, String param, StringHolder value)
    {
        if (value == null) {
            return "";
        }
        if (!query.execute("Select TERVAL From MSTER Where TERPAR=" + sqlLiteral(param))) {
            return "Error reading parameter from MSS Database!\r\n" + query.errorMessage;
        }
        query.moveFirst();
        if (!query.isEof()) {
            value.value = query.getString(0);
        } else {
            value.value = "";
        }
        return "";
    }

    private static String sqlLiteral(String value)
    {
        return "'" + value.replace("'", "''") + "'";
    }

    private static String sqlIdentifier(String value)
    {
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    static String getErrorText(int index)
    {
        if (index >= 0 && index < 26) {
            return errorTexts[index];
        }
        return "";
    }

    static String formatErrorText(int firstIndex, String middle, int secondIndex, String suffix)
    {
        if (firstIndex < 0 && secondIndex < 0) {
            return "";
        }
        if (firstIndex >= 26) {
            return "";
        }
        if (secondIndex >= 26) {
            return "";
        }
        if (firstIndex < 0) {
            return middle + errorTexts[secondIndex] + suffix;
        }
        if (secondIndex < 0) {
            return errorTexts[firstIndex] + middle + suffix;
        }
        return errorTexts[firstIndex] + middle + errorTexts[secondIndex] + suffix;
    }

    static void initErrorTexts()
    {
        errorTexts[0] = "Can't open file\"";
        errorTexts[1] = "\"";
        errorTexts[2] = "Error reading the Document from Database!";
        errorTexts[3] = "Error selecting printer.";
        errorTexts[4] = "Error reading printer layout.";
        errorTexts[5] = "Wrong Number of arguments for the function:";
        errorTexts[6] = "Error executing printer instruction.";
        errorTexts[7] = "Invalid SQL Function!";
        errorTexts[8] = "Error executing N1 SQL function!";
        errorTexts[9] = "Error executing N2 SQL function!";
        errorTexts[10] = "Error reading printer layout or end of layout not found!";
        errorTexts[11] = "Error registering Printer CE or invalid license!";
        errorTexts[12] = "Error executing N3 SQL function!";
        errorTexts[13] = "Continue Printing?";
        errorTexts[14] = "Click ok to continue printing...";
        errorTexts[15] = "Can't open port.";
        errorTexts[16] = "Error initializing printer!";
        errorTexts[17] = "Can't configure Serial Port!";
        errorTexts[18] = "Error reading the tables from the Data Base!";
        errorTexts[19] = "Error reading synchronization configuration!";
        errorTexts[20] = "Error executing an SQL query in a remote database!";
        errorTexts[21] = "Error writing to printer port!";
        errorTexts[22] = "Error validating certified documents requirements!";
        errorTexts[23] = "Error generating barcode image!";
        errorTexts[24] = "Error starting/finishing page or document in printer";
        errorTexts[25] = "Error creating file!";
    }

    /**
     * Deletes the files (not folders) in the KSHAREK cache folder.
     */
    public static void clearShareCache(Context context)
    {
        File[] files = new File(CUtil.formatDirPath(context.getCacheDir().getAbsolutePath(), false) + "KSHAREK").listFiles();
        if (files == null) {
            return;
        }
        for (int ii = 0; ii < files.length; ii++) {
            if (!files[ii].isDirectory()) {
                files[ii].delete();
            }
        }
    }

    public enum DatabaseType {
        UNDEFINED,
        ODBC,
        OLEDB,
        SQLITE
    }
}
