/*
 * Drives a USB GPIO board through native methods loaded from the GPIO library in the static block.
 * Every exchange is a 16-byte command that starts with 'G','C'. The command is written to endpoint
 * 0x01 and read back into the same array from endpoint 0x81, so byte 6 of the array then carries
 * the reply's status bits. Instance() builds one shared mediator lazily. UsbBulkWrite and
 * UsbBulkRead serialize native calls on one lock and reinitialize the device after failures.
 * Queries mark a server operation while they run, and they first wait for any client operation,
 * which outside code flags through SetClientOperationPerforming, to end.
 */
package dalmetix.GPIO;

import talvodor.Common.TalvodorLogger;
import talvodor.Common.Helper;
import talvodor.Communication.BinaryDataFormatter;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

public class GPIOMediator {

    /**
     * System.loadLibrary maps this base name to the platform's file name, such as libGPIO.so on
     * Linux or GPIO.dll on Windows.
     */
    protected static final String C_LIBRARY_NAME = "GPIO";
    protected static final int DISKSENSE_GPIO_VENDOR_ID = 0xA71A;
    public static final int DISKSENSE_GPIO_PRODUCT_ID = 0xF320;
    protected static final int READ_ENDPOINT_1 = 0x81;
    protected static final int WRITE_ENDPOINT_1 = 0x01;
    /**
     * Bytes 0 and 1 of every command hold these two characters.
     */
    protected static final char GPIO_FIRST_SIGN = 'G';
    protected static final char GPIO_SECOND_SIGN = 'C';
    protected static final byte GET_FEATURE_COMMAND = 0x03;
    protected static final byte SET_FEATURE_COMMAND = 0x04;
    /**
     * Feature ids go into byte 5 of a command; POWER_FEATURE and POWER2_FEATURE address the source
     * and the target power.
     */
    protected static final byte POWER_FEATURE = 0x00;
    protected static final byte POWER2_FEATURE = 0x09;
    protected static final byte BUTTON_FEATURE = 0x04;
    protected static final byte UNIT_READY_FEATURE = 0x0E;
    protected static final int DEFAULT_GPIO_TIMEOUT = 1000;
    public static final int GPIO_COMMON_READ_WRITE_SIZE_LIMIT = 200;
    public static final int GPIO_COMMON_READ_MEASURE_SIZE_LIMIT = 1300;
    /**
     * Length of every command buffer, and the size passed to each bulk transfer.
     */
    protected static final int FEATURE_COMMAND_SIZE = 16;
    /**
     * UsbBulkWrite reloads the device once the error count exceeds this, so on the third counted
     * failure.
     */
    protected static final int MAX_CONSECUTIVE_ERROR_COUNT = 2;
    /**
     * True only when the native Initialize returned 0.
     */
    protected boolean __IsInitialized;
    /**
     * Holds a deserialization cursor, so GetResults locks on it and resets it after each use.
     */
    protected final BinaryDataFormatter __Formatter = new BinaryDataFormatter();
    /**
     * Volatile so that the unlocked null check in Instance() sees a fully built mediator.
     */
    protected static volatile GPIOMediator __Instance;
    protected static final Object __InstanceLock = new Object();
    /**
     * Guards each native bulk call and the error and initialization state those calls change.
     */
    protected final Object __OperationLock = new Object();
    /**
     * While this is true, EnableServerOperationPerforing keeps polling before a server query
     * starts.
     */
    private volatile boolean __IsClientOperationPerforming;
    private volatile boolean __IsServerOperationPerforming;
    private final Object __ServerClientOperationLock;
    // per-thread cache of frequently used commands, avoids allocating a new message each time
    protected static Hashtable<Thread, byte[]> __ThreadToGetButtonStatusCommandMap =
            new Hashtable<Thread, byte[]>();
    /**
     * The target and source power queries reuse one array per thread in the same way as the button
     * query; Hashtable is synchronized, so threads can share the maps.
     */
    protected static Hashtable<Thread, byte[]> __ThreadToSourcePowerCommandMap = new Hashtable<Thread, byte[]>();
    protected static Hashtable<Thread, byte[]> __ThreadToTargetPowerCommandMap = new Hashtable<Thread, byte[]>();

    /**
     * Returns 0 on success; Initialize() turns any other value into __IsInitialized = false.
     */
    protected native final int Initialize(int productId, int vendorId);

    protected native void Close(int productId);

    /**
     * A negative return is treated as a failed write and counted in __ConsecutiveErrors.
     */
    protected native int BulkWrite(int gpioProductId, int endPoint, byte[] bytes, int size, int timeOut);

    /**
     * Returns a packed block: a 4-byte length, that many reply bytes, then a 4-byte result, which
     * GetResults unpacks.
     */
    protected native byte[] BulkRead(int gpioProductId, int endPoint, byte[] bytes, int size, int timeOut);
    protected int __ProductId;
    /**
     * Counts negative BulkWrite results; reset to 0 only when a reload is triggered.
     */
    protected int __ConsecutiveErrors;
    /**
     * Keeps the "not initialized" message to one log entry between Initialize calls.
     */
    protected boolean __IsInitializationErrorLogged;

    /**
     * Clears both operation flags but does not open the device, so __IsInitialized stays false
     * until Initialize runs.
     */
    public GPIOMediator() throws GPIOException, IOException {
        SetServerOperationPerforming(false);
        SetClientOperationPerforming(false);
        __ServerClientOperationLock = new Object();
    }

    /**
     * Chains to the plain constructor, then fixes the product id and opens the device through the
     * native layer.
     */
    public GPIOMediator(boolean dsEthernetConstructor) throws GPIOException, IOException {
        this();
        __ProductId = DISKSENSE_GPIO_PRODUCT_ID;
        Initialize();
    }

    /**
     * Called again by UsbBulkWrite to retry a missing or failing device; a failed call leaves the
     * mediator usable but uninitialized.
     */
    private void Initialize() {
        int result = Initialize(DISKSENSE_GPIO_PRODUCT_ID, DISKSENSE_GPIO_VENDOR_ID);
        __IsInitialized = result == 0;
        // allow the next "not initialized" error to be logged once again
        __IsInitializationErrorLogged = false;
    }

    static {
        // Adds the working directory to the library search path before loadLibrary; if that fails
        // the error is only logged, and loadLibrary throws UnsatisfiedLinkError when the library
        // cannot be found.
        String currDir = new File(".").getAbsolutePath();
        try {
            Helper.AddLibraryDirectory(currDir);
        } catch (IOException e) {
            TalvodorLogger.WriteError("GPIOMediator static code: " + e.toString());
        }
        System.loadLibrary(C_LIBRARY_NAME);
    }

    private byte[] CreateGetFeatureCommand(byte featureId) {
        byte[] command = new byte[FEATURE_COMMAND_SIZE];
        UpdateCommandFields(command, featureId);
        return command;
    }

    /**
     * Polls with Helper.ThreadSleep until the client flag clears, then marks the server operation;
     * every caller clears the flag again in a finally block.
     */
    private void EnableServerOperationPerforing() {
        while (__IsClientOperationPerforming) {
            Helper.ThreadSleep(0L, 100000);
        }
        SetServerOperationPerforming(true);
    }

    /**
     * A reused array still holds the previous reply, so bytes 3 to 5 are rewritten and bytes 6 to
     * 15 zeroed; byte 2 is left as it is.
     */
    private void UpdateCommandFields(byte[] command, byte featureId) {
        command[0] = GPIO_FIRST_SIGN;
        command[1] = GPIO_SECOND_SIGN;
        command[3] = WRITE_ENDPOINT_1;
        command[4] = GET_FEATURE_COMMAND;
        command[5] = featureId;
        for (int i = 6; i < FEATURE_COMMAND_SIZE; i++) {
            command[i] = 0;
        }
    }

    /**
     * The reply layout is a length N at offset 0, N data bytes from offset 4, then the result int.
     * For N = 16, bytes 4 to 19 are copied into bytes and the result is read from offset 20.
     * Reinitialize rewinds the cursor for the next call.
     */
    private int GetResults(byte[] jniResult, byte[] bytes) {
        int result;
        synchronized (__Formatter) {
            int arraySize = __Formatter.TakeIntegerBytes(jniResult);
            System.arraycopy(jniResult, 4, bytes, 0, arraySize);
            __Formatter.IncreaseDeserializationCursor(arraySize);
            result = __Formatter.TakeIntegerBytes(jniResult);
            __Formatter.Reinitialize();
        }
        return result;
    }

    /**
     * Gives each thread its own command array, built on first use and refreshed on later calls, so
     * threads never overwrite each other's buffers.
     */
    private byte[] GetFeatureCommand(
            byte featureId,
            Hashtable<Thread, byte[]> threadToCommandMap) {
        Thread currentThread = Thread.currentThread();
        byte[] result = threadToCommandMap.get(currentThread);
        if (result == null) {
            result = CreateGetFeatureCommand(featureId);
            threadToCommandMap.put(currentThread, result);
        } else {
            UpdateCommandFields(result, featureId);
        }
        return result;
    }

    private byte[] GetButtonStatusCommand() {
        return GetFeatureCommand(BUTTON_FEATURE, __ThreadToGetButtonStatusCommandMap);
    }

    private byte[] GetSourcePowerCommand() {
        return GetFeatureCommand(POWER_FEATURE, __ThreadToSourcePowerCommandMap);
    }

    private byte[] GetTargetPowerCommand() {
        return GetFeatureCommand(POWER2_FEATURE, __ThreadToTargetPowerCommandMap);
    }

    /**
     * Uses a fresh array with the value in byte 6; the reply read back into it is discarded.
     */
    protected void SetFeature(byte featureCode, byte value) {
        // use no threadtostatuscommandmap cache
        byte[] command = new byte[FEATURE_COMMAND_SIZE];
        command[0] = GPIO_FIRST_SIGN;
        command[1] = GPIO_SECOND_SIGN;
        command[3] = WRITE_ENDPOINT_1;
        command[4] = SET_FEATURE_COMMAND;
        command[5] = featureCode;
        command[6] = value;
        PerformUsbCommand(command);
    }

    /**
     * Ignores both return values; a write that fails still proceeds to the read.
     */
    protected void PerformUsbCommand(byte[] command) {
        UsbBulkWrite(
                DISKSENSE_GPIO_PRODUCT_ID,
                WRITE_ENDPOINT_1,
                command,
                FEATURE_COMMAND_SIZE,
                DEFAULT_GPIO_TIMEOUT);
        UsbBulkRead(
                DISKSENSE_GPIO_PRODUCT_ID,
                READ_ENDPOINT_1,
                command,
                FEATURE_COMMAND_SIZE,
                DEFAULT_GPIO_TIMEOUT);
    }

    /**
     * Returns the calling thread's cached array, now holding the reply; it is overwritten by that
     * thread's next button query.
     */
    protected byte[] GetButtonStatus() {
        byte[] command = GetButtonStatusCommand();
        try {
            EnableServerOperationPerforing();
            UsbBulkWrite(
                    DISKSENSE_GPIO_PRODUCT_ID,
                    WRITE_ENDPOINT_1,
                    command,
                    command.length,
                    DEFAULT_GPIO_TIMEOUT);
            UsbBulkRead(
                    DISKSENSE_GPIO_PRODUCT_ID,
                    READ_ENDPOINT_1,
                    command,
                    command.length,
                    DEFAULT_GPIO_TIMEOUT);
        } finally {
            SetServerOperationPerforming(false);
        }
        return command;
    }

    /**
     * Double-checked creation. If the constructor throws, the error is logged and null is
     * returned, and the next call tries again.
     */
    public static GPIOMediator Instance() {

        if (__Instance == null) {
            synchronized (__InstanceLock) {
                if (__Instance == null) {
                    try {
                        __Instance = new GPIOMediator(true);
                    } catch (GPIOException ex) {
                        TalvodorLogger.WriteCritical(ex);
                    } catch (IOException ex) {
                        TalvodorLogger.WriteCritical(ex);
                    }
                }
            }
        }
        return __Instance;
    }

    /**
     * When the device is not initialized, returns -1 without writing, logs once and retries
     * Initialize, so a later call may succeed. A negative native result raises the error count;
     * after three, the device is reloaded and the count reset.
     */
    public final int UsbBulkWrite(int gpioProductId, int endPoint, byte[] bytes, int size, int timeOut) {
        synchronized (__OperationLock) {
            if (bytes == null) {
                throw new IllegalArgumentException("bytes");
            }
            if (!__IsInitialized) {
                if (!__IsInitializationErrorLogged) {
                    TalvodorLogger.WriteCritical("Unable to do GPIO writing. GPIO is not initialized");
                    __IsInitializationErrorLogged = true;
                }
                Initialize();
                return -1;
            }
            int result = BulkWrite(gpioProductId, endPoint, bytes, size, timeOut);
            if (result < 0) {
                __ConsecutiveErrors++;
                if (__ConsecutiveErrors > MAX_CONSECUTIVE_ERROR_COUNT) {
                    TalvodorLogger.WriteWarning("Reloading GPIO...");
                    Initialize();
                    __ConsecutiveErrors = 0;
                }
            }
            return result;
        }
    }

    /**
     * Unlike UsbBulkWrite, this throws when the device is not initialized or the native read
     * returns null. The reply is copied into bytes, and the packed result int is returned.
     */
    public final int UsbBulkRead(int gpioProductId, int endPoint, byte[] bytes, int size, int timeOut) {
        synchronized (__OperationLock) {
            if (bytes == null) {
                throw new IllegalArgumentException("bytes");
            }
            if (!__IsInitialized) {
                throw new UnsupportedOperationException(
                        "Unable to do GPIO reading. GPIO is not initialized");
            }

            byte[] jniResult =
                    BulkRead(gpioProductId, endPoint, bytes, size, timeOut);
            if (jniResult == null) {
                throw new UnsupportedOperationException("UsbBulkRead(): jniResult == null");
            }
            return GetResults(jniResult, bytes);
        }
    }



    /**
     * Sends 1 or 0 in byte 6 under the unit-ready feature, as a server operation that waits for
     * client operations to finish.
     */
    public void SetUnitReady(boolean isReady) {
        byte[] command = new byte[FEATURE_COMMAND_SIZE];
        command[0] = GPIO_FIRST_SIGN;
        command[1] = GPIO_SECOND_SIGN;
        command[3] = WRITE_ENDPOINT_1;
        command[4] = SET_FEATURE_COMMAND;
        command[5] = UNIT_READY_FEATURE;
        command[6] = isReady ? (byte) 1 : 0;
        try {
            EnableServerOperationPerforing();
            UsbBulkWrite(
                    DISKSENSE_GPIO_PRODUCT_ID,
                    WRITE_ENDPOINT_1,
                    command,
                    command.length,
                    DEFAULT_GPIO_TIMEOUT);
            UsbBulkRead(
                    DISKSENSE_GPIO_PRODUCT_ID,
                    READ_ENDPOINT_1,
                    command,
                    command.length,
                    DEFAULT_GPIO_TIMEOUT);
        } finally {
            SetServerOperationPerforming(false);
        }
    }

    /**
     * Bit 0 of reply byte 6 gives the source power state.
     */
    public boolean SourceDevicePower() {
        byte[] command = GetSourcePowerCommand();
        try {
            EnableServerOperationPerforing();
            UsbBulkWrite(
                    DISKSENSE_GPIO_PRODUCT_ID,
                    WRITE_ENDPOINT_1,
                    command,
                    command.length,
                    DEFAULT_GPIO_TIMEOUT);
            UsbBulkRead(
                    DISKSENSE_GPIO_PRODUCT_ID,
                    READ_ENDPOINT_1,
                    command,
                    command.length,
                    DEFAULT_GPIO_TIMEOUT);
        } finally {
            SetServerOperationPerforming(false);
        }
        return (command[6] & (byte) 1) == 1;
    }

    /**
     * Same as SourceDevicePower, but queries the target power feature.
     */
    public boolean TargetDevicePower() {
        byte[] command = GetTargetPowerCommand();
        try {
            EnableServerOperationPerforing();
            UsbBulkWrite(
                    DISKSENSE_GPIO_PRODUCT_ID,
                    WRITE_ENDPOINT_1,
                    command,
                    command.length,
                    DEFAULT_GPIO_TIMEOUT);
            UsbBulkRead(
                    DISKSENSE_GPIO_PRODUCT_ID,
                    READ_ENDPOINT_1,
                    command,
                    command.length,
                    DEFAULT_GPIO_TIMEOUT);
        } finally {
            SetServerOperationPerforming(false);
        }
        return (command[6] & (byte) 1) == 1;
    }

    public final boolean IsClientOperationPerforming() {
        return __IsClientOperationPerforming;
    }

    /**
     * While set, the button, power and unit-ready queries wait in EnableServerOperationPerforing.
     */
    public final void SetClientOperationPerforming(boolean value) {
        __IsClientOperationPerforming = value;
    }

    public final boolean IsServerOperationPerforming() {
        return __IsServerOperationPerforming;
    }

    public final void SetServerOperationPerforming(boolean value) {
        __IsServerOperationPerforming = value;
    }

    /**
     * Each button check makes its own USB round trip; bits 0, 1 and 2 of reply byte 6 mean power
     * on, power off and cancel.
     */
    public boolean PowerOnPressed() {
        byte[] command = GetButtonStatus();
        return (command[6] & (byte) 1) == 1;
    }

    public boolean PowerOffPressed() {
        byte[] command = GetButtonStatus();
        return (command[6] & (byte) 2) == 2;
    }

    public boolean CancelPressed() {
        byte[] command = GetButtonStatus();
        return (command[6] & (byte) 4) == 4;
    }

    /**
     * Closes the native device; __IsInitialized is left unchanged.
     */
    public void Stop() {
        Close(DISKSENSE_GPIO_PRODUCT_ID);
    }

    public boolean IsInitialized() {
        return __IsInitialized;
    }

    /**
     * Sets the power through SetFeature, which does not touch the server operation flag.
     */
    public void SetSourceDevicePower(boolean value) {
        SetFeature(POWER_FEATURE, (byte) (value ? 1 : 0));
    }

    public void SetTargetDevicePower(boolean value) {
        SetFeature(POWER2_FEATURE, (byte) (value ? 1 : 0));
    }

    /**
     * Exposes a lock object for callers to coordinate client and server work; no method here locks
     * on it.
     */
    public final Object ServerClientOperationLock() {
        return __ServerClientOperationLock;
    }
}
