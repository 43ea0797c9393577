/*
 * Buffers analytics events in memory and in a private JSON file, and sends them in batches through
 * a HeliosClient from one background looper thread. Setters and configureSystem fill static
 * settings, then initialize() loads persisted usage statistics and any cached ledger from disk and
 * starts the thread; addEventToQueue and flushEvents only post messages to that thread's Handler.
 * On the thread, handleMessage appends each event, rewrites the cache file and calls
 * processIncomingLedger, which lets processLedger decide from counts and day-usage statistics
 * whether to send. sendLedger performs the network call and returns the events to drop, and
 * removeSentEvents prunes, caps and rewrites the ledger. All state is static and shared, and
 * posting needs initialize() to have returned 0, since only then does the Handler exist.
 */
package com.privera.libhhganalytics;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;

import com.amazonaws.mobileconnectors.apigateway.ApiClientException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.privera.helios.HeliosClient;
import com.privera.helios.model.KinesisRecordsResponse;
import com.privera.helios.model.KinesisRecordsResponseRecordsItem;
import com.privera.helios.model.Ledger;
import com.privera.helios.model.LedgerEventsItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/** <p>
 Local storage for analytics events.  Acts as a client of {@link com.privera.helios.HeliosClient}.
 </p>
 */
/*package*/class EventCache extends Thread implements Handler.Callback {

    private static final Logger LOGGER = Logger.getLogger(EventCache.class.getName());
    /**
     * Number of distinct pending events that makes processLedger send without a flush request;
     * configureSystem args[0] overrides it, and readLedgerFromCache allows ten times this many
     * lines, 300 by default.
     */
    private static int         iFlushThresholdSize = 30;
    /**
     * Upper bound on ledger events kept after each send attempt in removeSentEvents, which drops
     * the oldest entries first.
     */
    private static int         iCacheMaxSize = 80;
    /**
     * Upper bound on events counted as new while they are held only in memory in handleMessage;
     * configureSystem always sets it equal to iCacheMaxSize.
     */
    private static int         iQueueMaxSize = 80;
    /**
     * Events appended since the ledger was last processed; handleMessage resets it to 0 after
     * processIncomingLedger and uses it for the early-write rule and the queue cap.
     */
    private static int         iNumberOfNewEvents;
    /**
     * Only chooses whether a missing context in initialize() is logged as an error (true) or as an
     * informational warning (false).
     */
    private static boolean     bUserContextSet = false;
    /**
     * Used by sendLedger for the network call, so setSendClient has to run before the first send.
     */
    private static HeliosClient oSendClient = null;
    private static String      szAppId = "";
    /**
     * Set to true by run() once the Handler exists; initialize() polls it while starting the
     * thread and returns 0 immediately once it is set.
     */
    private static boolean     bInitialized = false;
    /**
     * Set by shutdown() before the looper quits; while true, handleMessage still writes new events
     * to the cache file but no longer sends them.
     */
    private static boolean     bShutdown = false;

    // Offline caching support.  Can be disabled through configureSystem().
    private static boolean     bDiskAccessSupported = true;
    /**
     * Values of Message.what for the two requests handled in handleMessage; any other value is
     * logged and ignored.
     */
    private static final int   IPC_MESSAGE_PROCESS_EVENT = 1;
    private static final int   IPC_MESSAGE_FLUSH_CACHE = 2;
    /**
     * Both names are relative to the application's private files directory, as used with
     * openFileInput, openFileOutput and getFilesDir.
     */
    private static String      szEventCacheFile = "HeliosEventCache.json";
    private static String      szUserDataFile = "HeliosCacheUserData.json";
    /**
     * Created in initialize() before any file is read or written there; saveUserData,
     * writeLedgerToCache and readLedgerFromCache all serialize through it.
     */
    private static Gson        oGson;
    /**
     * Both are assigned on the background thread in run(); shutdown() and the posting methods read
     * them from other threads.
     */
    private static Looper      oMessageQueueLooper = null;
    private static Handler     oMessageQueueHandler = null;
    /**
     * Per-instance, but only the singleton's holder is used; createSingleton fills it with the
     * application context that the file helpers read.
     */
    private        ContextHolder oContextHolder = null;

    private static class UserData
    {
        @SerializedName("iPendingEventsTotal")      private int iPendingEventsTotal;
        @SerializedName("iPendingEventsDistinct")   private int iPendingEventsDistinct;
        @SerializedName("iPendingEventsFailed")     private int iPendingEventsFailed;
        @SerializedName("iFailedEventRetries")      private int iFailedEventRetries;
        @SerializedName("iLastEvent")               private BigDecimal iLastEvent;
        @SerializedName("iDaysUsed")                private int iDaysUsed;
        @SerializedName("iPercentUsedPerDay")       private int iPercentUsedPerDay;
        @SerializedName("iUsedPerDayCounter")       private int iUsedPerDayCounter;
        @SerializedName("iLastDayUsed")             private BigDecimal iLastDayUsed;
        @SerializedName("iErrorUnknown")            private int iErrorUnknown;
        @SerializedName("iErrorNullResponse")       private int iErrorNullResponse;
        @SerializedName("iErrorInvalidResponseCount")    private int iErrorInvalidResponseCount;
        @SerializedName("iErrorHttpFailedConnected")     private int iErrorHttpFailedConnected;
        @SerializedName("iWarningHttpFailed")       private int iWarningHttpFailed;
        @SerializedName("iErrorTransactionFailure")      private int iErrorTransactionFailure;
        @SerializedName("iTransactionSuccessCount")      private int iTransactionSuccessCount;
        @SerializedName("iErrorSingleRecordFailure")     private int iErrorSingleRecordFailure;
        @SerializedName("iRecordSuccessCount")      private int iRecordSuccessCount;
        @SerializedName("iRecordsDropped")          private int iRecordsDropped;

        UserData()
        {
            iPendingEventsTotal = 0;
            iPendingEventsDistinct = 0;
            iPendingEventsFailed = 0;
            // -1 means no retry cycle is running; sendLedger raises it once per connected attempt
            // that leaves failures, so it reaches 5 on the sixth such attempt, when the failed
            // events are discarded and it returns to -1.
            iFailedEventRetries = -1;
            // Left null here; recreateUserData sets both BigDecimal fields to zero, and
            // initialize() treats a null in either as corrupt data.
            iLastEvent = null;
            iDaysUsed = 0;
            iPercentUsedPerDay = 0;
            iUsedPerDayCounter = 0;
            iLastDayUsed = null;
            iErrorUnknown = 0;
            iErrorNullResponse = 0;
            iErrorInvalidResponseCount = 0;
            iErrorHttpFailedConnected = 0;
            iWarningHttpFailed = 0;
            iErrorTransactionFailure = 0;
            iTransactionSuccessCount = 0;
            iErrorSingleRecordFailure = 0;
            iRecordSuccessCount = 0;
            iRecordsDropped = 0;
        }
    }

    /**
     * Current statistics, loaded or rebuilt by initialize() and saved after each processing pass
     * when disk access is on.
     */
    private static UserData    oUserData;
    /**
     * Shared ledger of unsent events, reloaded from the cache file by initialize(), grown by
     * handleMessage and pruned by removeSentEvents.
     */
    private static Ledger      oIncomingLedger = null;
    /**
     * Created lazily by createSingleton; the one object serves both as the background Thread and
     * as the Handler callback.
     */
    private static EventCache  oSelfSingleton = null;

    // Setup Application Context for Persistent Storage
    /*package*/ static void setApplicationContext(final Context oAppContext)
    {
        LOGGER.log(Level.INFO, "Setting application context.");
        int iSetupSingleton = createSingleton(oAppContext);

        // createSingleton returns 1 when the singleton already existed, so the new context
        // replaces the old one; on 0 the fresh instance already stored oAppContext, or the
        // fallback context when it is null.
        if (1 == iSetupSingleton)
        {
            oSelfSingleton.oContextHolder.setApplicationContext(oAppContext);
        }

        bUserContextSet = true;
    }

    // Setup Application Send Client
    /*package*/ static void setSendClient(final HeliosClient oClient)
    {
        LOGGER.log(Level.INFO, "Setting Helios API Gateway send client: " + System.identityHashCode(oClient));
        oSendClient = oClient;
    }

    // Setup Application ID
    /*package*/ static void setAppId(final String szNewAppId)
    {
        LOGGER.log(Level.INFO, "Setting application ID: " + szNewAppId);
        szAppId = szNewAppId;
    }

    /*package*/ static void configureSystem(final int[] args)
    {
        if (null != args)
        {
            if ((1 <= args.length) && (-1 != args[0]))
            {
                iFlushThresholdSize = args[0];
            }

            if ((3 <= args.length) && (-1 != args[2]))
            {
                iCacheMaxSize = args[2];
                iQueueMaxSize = iCacheMaxSize;
            }

            // Example: {10, -1, 50} sets the threshold to 10 and both caps to 50 but leaves disk
            // access unchanged, since the array is shorter than six.
            if (6 <= args.length) // Final setting.  Go ahead and print to warn.
            {
                if (-1 != args[5])
                {
                    bDiskAccessSupported = (0 != args[5]);
                    if (!bDiskAccessSupported)
                    {
                        LOGGER.log(Level.SEVERE, "Warning: Event Cache Disk Access Disabled!");
                    }
                }
            }
        }
    }

    // Handle the lazy initialization of the library.  This makes sure the general
    // Event Cache functions below can be called in any order, but explicit initialization
    // is still preferred.
    private static int createSingleton(final Context oContext)
    {
        if (null != oSelfSingleton)
        {
            // Already set up the context.
            return 1;
        }

        // Create the singleton instance.
        oSelfSingleton = new EventCache();

        // Persistent Context support
        if (null == oSelfSingleton.oContextHolder)
        {
            oSelfSingleton.oContextHolder = new ContextHolder();
        }

        Context oRealContext = oContext;

        // If the fallback is null too, initialize() later reports a missing context and returns
        // -1.
        if (null == oRealContext)
        {
            oRealContext = LibHhgAnalytics.getAppContext();
        }

        oSelfSingleton.oContextHolder.setApplicationContext(oRealContext);

        // Newly created.
        return 0;
    }

    // Initialization
    /*package*/ static int initialize()
    {
        // Never re-initialize!!
        if (bInitialized)
        {
            return 0;
        }

        createSingleton(null);
        Context oAppContext = oSelfSingleton.oContextHolder.getApplicationContext();

        if (null == oAppContext)
        {
            if (bUserContextSet)
            {
                LOGGER.log(Level.SEVERE, "Error: initialize() has no context.");
            }
            else
            {
                LOGGER.log(Level.INFO, "Warning: initialize() has no context.");
            }

            return -1;
        }

        // Has to come before the reads below and before recreateUserData, which serializes through
        // it.
        oGson = new GsonBuilder().create();

        if (bDiskAccessSupported)
        {
            StringBuilder szUserData = new StringBuilder();
            FileInputStream pFile = null;
            InputStreamReader pReader = null;
            BufferedReader pBufferedReader = null;

            try
            {
                // On first run the file is absent, so the FileNotFoundException branch below
                // writes fresh defaults instead of failing.
                pFile = oAppContext.openFileInput(szUserDataFile);
                pReader = new InputStreamReader(pFile);
                pBufferedReader = new BufferedReader(pReader);

                String szLine = null;
                do
                {
                    szLine = pBufferedReader.readLine();

                    if (null != szLine)
                    {
                        szUserData.append(szLine);
                    }

                } while (null != szLine);

                // A parse that yields null or leaves either BigDecimal field null is caught by the
                // validation after this block, which rebuilds the defaults.
                oUserData = oGson.fromJson(szUserData.toString(), UserData.class);
            }
            catch (IOException e)
            {
                if (!(e instanceof FileNotFoundException))
                {
                    LOGGER.log(Level.SEVERE, "Exception in initialize() reading user data from " + szUserDataFile);
                    e.printStackTrace();
                    return -1;
                }
                else if (0 > recreateUserData())
                {
                    LOGGER.log(Level.SEVERE, "Error in initialize().  Unable to create user data in " + szUserDataFile);
                    return -1;
                }
            }
            catch (JsonSyntaxException e)
            {
                // The unreadable file is deleted and -1 returned, so the next initialize() call
                // finds no file, takes the FileNotFoundException path and starts from defaults.
                LOGGER.log(Level.SEVERE, "Exception in initialize().  Invalid JSON format: " + szUserData.toString());
                e.printStackTrace();

                File oFile = new File(oAppContext.getFilesDir(), szUserDataFile);
                if (false == oFile.delete())
                {
                    LOGGER.log(Level.SEVERE, "Recovery in initialize().  Failed to delete: " + szUserDataFile);
                }

                return -1;
            }
            finally
            {
                // Closed in order buffered reader, stream reader, then file, each in its own try
                // so that one failing close does not skip the rest.
                if (null != pBufferedReader)
                {
                    try
                    {
                        pBufferedReader.close();
                    }
                    catch (IOException e)
                    {
                        LOGGER.log(Level.WARNING, "Exception in initialize() closing buffer reader.");
                        e.printStackTrace();
                    }
                }

                if (null != pReader)
                {
                    try
                    {
                        pReader.close();
                    }
                    catch (IOException e)
                    {
                        LOGGER.log(Level.WARNING, "Exception in initialize() closing stream reader.");
                        e.printStackTrace();
                    }
                }

                if (null != pFile)
                {
                    try
                    {
                        pFile.close();
                    }
                    catch (IOException e)
                    {
                        LOGGER.log(Level.WARNING, "Exception in initialize() closing file.");
                        e.printStackTrace();
                    }
                }
            }
        }

        // Handle case where data has been corrupted.
        if ((null == oUserData) || (null == oUserData.iLastEvent) || (null == oUserData.iLastDayUsed))
        {
            // Also the path taken when disk access is disabled: oUserData is still null on the
            // first call, and recreateUserData builds defaults without writing a file.
            if (0 > recreateUserData())
            {
                LOGGER.log(Level.SEVERE, "Error in initialize() validation.  Unable to create user data in " + szUserDataFile);
                return -1;
            }
        }

        // Load the events cache file.
        oIncomingLedger = readLedgerFromCache();

        // Null here means no cache file, an oversized or unparsable one, or a missing context;
        // handleMessage then creates the ledger lazily.
        if (null == oIncomingLedger)
        {
            LOGGER.log(Level.INFO, "Loaded empty initial cache file: " + szEventCacheFile);
        }
        else
        {
            // getLedgerEvents never returns null, so a ledger with no events list counts as zero
            // reloaded events.
            List<LedgerEventsItem> oReloadedEvents = getLedgerEvents(oIncomingLedger);
            int iReloadedEvents = oReloadedEvents.size();

            if (0 != iReloadedEvents)
            {
                LOGGER.log(Level.SEVERE, "Warning: Initializing " + iReloadedEvents + " events from the cache file.");
            }
        }

        // Create the Thread
        int iRetryThreadCreate = 3;

        // Each attempt waits up to 5 x 10 ms for run() to set bInitialized. A thread can be
        // started only once, so later attempts only wait longer for it.
        while ((!bInitialized) && (0 < iRetryThreadCreate))
        {
            if (Thread.State.NEW == oSelfSingleton.getState())
            {
                oSelfSingleton.start();
            }
            // Gives run() a chance to reach Looper.prepare() before the first sleep.
            Thread.yield();

            int iRetryCounter = 5;
            while ((!bInitialized) && (0 < iRetryCounter))
            {
                sleepTenMilliseconds();
                iRetryCounter--;
            }

            iRetryThreadCreate--;
        }

        // The worst case is three passes of five 10 ms sleeps, about 150 ms, before giving up.
        if (!bInitialized)
        {
            LOGGER.log(Level.SEVERE, "Error: EventCache failed to start the thread!");
            return -1;
        }

        // Complain if we had to wait more than once.
        if (2 != iRetryThreadCreate)
        {
            // The counter is still 2 only when bInitialized turned true during the first pass; a
            // start seen in the second pass leaves 1, which is the number logged.
            LOGGER.log(Level.WARNING, "Warning: EventCache thread was slow to start: " + iRetryThreadCreate);
        }

        LOGGER.log(Level.INFO, "EventCache initialized from user data: " + szUserDataFile);
        return 0;
    }

    // When the process is shutting down, call this shutdown method which will
    // stop the polling and join the background thread.
    // Wait two seconds for the join, then just give up.
    /*package*/ static void shutdown()
    {
        // Expects the singleton to exist, since isAlive() is called on it after the join attempt.
        try
        {
            if (null != oMessageQueueLooper)
            {
                // Set before quitSafely, which still delivers messages already due, so those
                // handleMessage calls write pending events to the cache file without sending, and
                // run() logs a normal end.
                bShutdown = true;
                oMessageQueueLooper.quitSafely();
                // join(2000) returns after two seconds even if the thread is still alive; the
                // isAlive() check below reports which case happened.
                oSelfSingleton.join(2000);
            }
            else
            {
                LOGGER.log(Level.INFO, "No Message Queue Looper.  Event Cache Shut Down.");
            }
        }
        catch (InterruptedException e)
        {
            LOGGER.log(Level.SEVERE, "Exception in shutdown().  Interrupted while joining background thread.");
            e.printStackTrace();
        }

        if (!oSelfSingleton.isAlive())
        {
            LOGGER.log(Level.INFO, "Thread Terminated.");
        }
        else
        {
            LOGGER.log(Level.SEVERE, "Error: Thread failed to terminate before the timeout.");
        }
    }

    /**
     * Runs on the background thread: prepares a looper, binds a Handler whose callback is this
     * object, then blocks in Looper.loop() until shutdown() quits it. bInitialized is set only
     * after the Handler exists, so initialize() cannot return 0 while posting would still find no
     * Handler.
     */
    @Override
    public void run()
    {
        LOGGER.log(Level.INFO, "Event Cache Polling thread started.");

        Looper.prepare();
        oMessageQueueLooper = Looper.myLooper();
        oMessageQueueHandler = new Handler(this);
        bInitialized = true;
        Looper.loop();

        // bShutdown tells a requested quit apart from the loop ending in any other way.
        if (bShutdown)
        {
            LOGGER.log(Level.INFO, "EventCache thread ended message polling.");
        }
        else
        {
            LOGGER.log(Level.SEVERE, "Error: EventCache thread ended message polling prematurely.");
        }
    }

    /**
     * Runs only on the background thread, so the shared ledger, counters and files are changed one
     * message at a time; the Handler.Callback result it returns is bShutdown.
     */
    @Override
    // Handle messages from the event queue.
    public boolean handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case IPC_MESSAGE_PROCESS_EVENT:
                LOGGER.log(Level.INFO, "TID" + Thread.currentThread().getId() + "-EventCache Thread: Handling IPC_MESSAGE_PROCESS_EVENT.");

                if (null == msg.obj)
                {
                    LOGGER.log(Level.SEVERE, "Error: Received PROCESS_EVENT with null event.");
                    break;
                }

                if (msg.obj instanceof Event)
                {
                    Event oEvent = (Event) msg.obj;
                    LOGGER.log(Level.INFO, "Processing Event: " + oEvent.getEvent().getEventId());

                    // No cache file was loaded, so a fresh ledger starts here.
                    if (null == oIncomingLedger)
                    {
                        oIncomingLedger = new Ledger();
                    }

                    // getLedgerEvents attaches a new list when the ledger has none, so the add
                    // below lands in the ledger itself.
                    List<LedgerEventsItem> oLedgerEventsList = getLedgerEvents(oIncomingLedger);
                    oLedgerEventsList.add(oEvent);
                    // Example: ten events posted in a burst stay in memory until the tenth, which
                    // finds no further PROCESS_EVENT and triggers the write; with a FLUSH_CACHE
                    // message waiting behind them, the fourth event already triggers it, because
                    // the counter is then 4.
                    iNumberOfNewEvents++;

                    // Write and process when this was the last event on the queue, or when
                    // several new events are waiting while a flush is also pending.
                    if ((!oMessageQueueHandler.hasMessages(IPC_MESSAGE_PROCESS_EVENT)) ||
                        ((!bShutdown) &&
                         (3 < iNumberOfNewEvents) &&
                         (oMessageQueueHandler.hasMessages(IPC_MESSAGE_FLUSH_CACHE))))
                    {
                        // The file is rewritten before any send is attempted, so the cache holds
                        // every accepted event even if the send fails.
                        writeLedgerToCache(oIncomingLedger);

                        // During shutdown the counter is not reset, because nothing was processed.
                        if (!bShutdown)
                        {
                            processIncomingLedger(false);
                            iNumberOfNewEvents = 0;
                        }
                    }
                    else
                    {
                        // Keep the queue in MEMORY for speed and performance since cache
                        // files should take a while to fill up.  There is a potential for this
                        // queue to grow without bounds though, so make sure we keep the queue
                        // size small.
                        int iQueueOverflow = iNumberOfNewEvents - iQueueMaxSize;
                        // Example: starting from an empty ledger with iQueueMaxSize 80, the 81st
                        // held event gives an overflow of 1, drops the oldest list entry and
                        // counts it in iRecordsDropped; the list then has 80 entries, so the
                        // counter is clamped to 80 as well.
                        if (0 < iQueueOverflow)
                        {
                            LOGGER.log(Level.SEVERE, "Error: Too many events in queue.  Discarding " + iQueueOverflow + " events.");
                            oUserData.iRecordsDropped += iQueueOverflow;

                            while (0 < iQueueOverflow)
                            {
                                --iQueueOverflow;
                                // Index 0 is the oldest entry, which may be a reloaded cached
                                // event rather than a new one.
                                oLedgerEventsList.remove(0);
                            }

                            int iLedgerEventsCount = oLedgerEventsList.size();

                            // Keeps the counter from claiming more new events than the list still
                            // holds.
                            if (iNumberOfNewEvents > iLedgerEventsCount)
                            {
                                iNumberOfNewEvents = iLedgerEventsCount;
                            }
                        }
                    }
                }
                else
                {
                    LOGGER.log(Level.SEVERE, "Error: Received PROCESS_EVENT with invalid data: " + msg.obj.getClass().getName());
                }

                LOGGER.log(Level.INFO, "TID" + Thread.currentThread().getId() + "-EventCache Thread: Finished IPC_MESSAGE_PROCESS_EVENT.");
                break;

            case IPC_MESSAGE_FLUSH_CACHE:
                LOGGER.log(Level.INFO, "TID" + Thread.currentThread().getId() + "-EventCache Thread: Handling IPC_MESSAGE_FLUSH_CACHE.");

                // Send the cached events, if there are any.
                List<LedgerEventsItem> oCacheFlush = getLedgerEvents(oIncomingLedger);

                // getLedgerEvents returns an empty list for a null ledger, so a flush before any
                // event does nothing.
                if (oCacheFlush.size() > 0)
                {
                    // true makes processLedger send regardless of the flush threshold.
                    processIncomingLedger(true);
                }

                LOGGER.log(Level.INFO, "TID" + Thread.currentThread().getId() + "-EventCache Thread: Finished IPC_MESSAGE_FLUSH_CACHE.");

                break;

            default:
                LOGGER.log(Level.SEVERE, "Error: Invalid Message Received from queue: " + msg.what);
        }

        return bShutdown;
    }

    /*package*/  static void addEventToQueue(final Event oNewEvent)
    {
        // Can be called from any thread; the event is only handed to the looper and is processed
        // later in handleMessage. The event and its inner event must be non-null because the ID is
        // read before posting, and Handler.sendMessage returns false when the looper is quitting.
        String szEventId = oNewEvent.getEvent().getEventId();
        Message oNewIpcMessage = Message.obtain();
        oNewIpcMessage.obj = oNewEvent;
        oNewIpcMessage.what = IPC_MESSAGE_PROCESS_EVENT;

        if (false == oMessageQueueHandler.sendMessage(oNewIpcMessage))
        {
            LOGGER.log(Level.SEVERE, "Error: Failed to send PROCESS_EVENT IPC message.");
        }

        LOGGER.log(Level.INFO, "Added Event to Queue: " + szEventId);
    }

    /*package*/  static void flushEvents()
    {
        // FLUSH_CACHE is handled after any PROCESS_EVENT messages posted earlier from the same
        // thread, and those may write and send early while they see it pending.
        if (false == oMessageQueueHandler.sendEmptyMessage(IPC_MESSAGE_FLUSH_CACHE))
        {
            LOGGER.log(Level.SEVERE, "Error: Failed to send FLUSH_CACHE IPC message.");
        }

        LOGGER.log(Level.INFO, "Added FlushCache Message to Queue.");
    }

    //
    // Helper Functions
    //

    // Sleep for ten millis, but handle interrupted calls, otherwise we can have
    // zero sleeps and a busy background thread.
    private static void sleepTenMilliseconds()
    {
        // Loops because Thread.sleep can end early on interrupt; each pass sleeps only the time
        // left, at most ten passes, and the interruption is logged and swallowed.
        long iMsStart = System.currentTimeMillis();
        long iCurrTime = iMsStart;
        long iMsEnd = iMsStart + 10;
        int iRetry = 10;

        while ((iCurrTime < iMsEnd) && (0 < iRetry))
        {
            try
            {
                // Example: an interrupt after 4 ms makes the next pass sleep about 6 ms.
                Thread.sleep(iMsEnd - iCurrTime);
            }
            catch (InterruptedException e)
            {
                LOGGER.log(Level.INFO, "Warning: Sleep interrupted.");
            }

            iCurrTime = System.currentTimeMillis();
            iRetry--;
        }
    }

    /**
     * Never returns null: a ledger with no events list gets a new Vector attached, so later adds
     * go into the ledger, while a null ledger yields a detached empty Vector.
     */
    private static List<LedgerEventsItem> getLedgerEvents(final Ledger oInLedger)
    {
        List<LedgerEventsItem> oLedgerEvents = null;

        if (null != oInLedger)
        {
            oLedgerEvents = oInLedger.getEvents();
        }

        if (null == oLedgerEvents)
        {
            oLedgerEvents = new Vector<>();

            if (null != oInLedger)
            {
                oInLedger.setEvents(oLedgerEvents);
            }
        }

        return oLedgerEvents;
    }

    /**
     * Replaces the whole cache file with the ledger's current JSON, or deletes the file when the
     * ledger is empty so that readLedgerFromCache later finds none; errors are logged, not
     * returned.
     */
    private static void writeLedgerToCache(final Ledger oInLedger)
    {
        FileOutputStream pFile = null;

        createSingleton(null);
        Context oAppContext = oSelfSingleton.oContextHolder.getApplicationContext();

        if (null == oAppContext)
        {
            LOGGER.log(Level.SEVERE, "Error: writeLedgerToCache() has no context.");
            return;
        }

        List<LedgerEventsItem> oLedgerEvents = getLedgerEvents(oInLedger);
        int iLedgerEventsCount = oLedgerEvents.size();
        LOGGER.log(Level.INFO, "TID" + Thread.currentThread().getId() + ": Writing ledger to cache: " + iLedgerEventsCount + " events.");

        if (0 == iLedgerEventsCount)
        {
            int iRetVal = deleteFile(szEventCacheFile);

            if (0 != iRetVal)
            {
                LOGGER.log(Level.SEVERE, "Error " + iRetVal + " in writeLedgerToCache().  Failed to delete: " + szEventCacheFile);
            }

            return;
        }

        try
        {
            // MODE_PRIVATE truncates any existing file, so each successful write leaves exactly
            // one serialized ledger.
            pFile = oAppContext.openFileOutput(szEventCacheFile, Context.MODE_PRIVATE);
            String szCache = oGson.toJson(oInLedger);
            pFile.write(szCache.getBytes());
        }
        catch (IOException e)
        {
            LOGGER.log(Level.SEVERE, "Exception in writeLedgerToCache() writing to " + szEventCacheFile);
            e.printStackTrace();
        }
        finally
        {
            if (null != pFile)
            {
                try
                {
                    pFile.close();
                }
                catch (IOException e)
                {
                    LOGGER.log(Level.WARNING, "Exception in writeLedgerToCache() closing file.");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Removes from oIncomingLedger every event whose ID matches one in oSentLedger, then enforces
     * iCacheMaxSize and rewrites the cache file. A null oSentLedger, which processLedger returns
     * when it did not send, removes nothing but still caps and rewrites.
     */
    private static void removeSentEvents(final Ledger oSentLedger)
    {
        List<LedgerEventsItem> oSentEvents = getLedgerEvents(oSentLedger);
        int iSentEventsCount = oSentEvents.size();
        List<LedgerEventsItem> oLedgerEvents = getLedgerEvents(oIncomingLedger);
        int iLedgerEventsCount = oLedgerEvents.size();

        for (LedgerEventsItem oItem : oSentEvents)
        {
            for (LedgerEventsItem oInnerItem : oLedgerEvents)
            {
                String szSentId = oItem.getEvent().getEventId();

                // Events with a null ID in the sent ledger never match, so they stay cached.
                if ((null != szSentId) && (szSentId.equals(oInnerItem.getEvent().getEventId())))
                {
                    // Breaking right after the removal stops iterating the list that was just
                    // modified, which would otherwise throw ConcurrentModificationException; it
                    // also limits removal to the first match per sent ID.
                    oLedgerEvents.remove(oInnerItem);
                    break;
                }
            }
        }

        int iNewLedgerSize = oLedgerEvents.size();
        // Example: 90 events left with iCacheMaxSize 80 give an overflow of 10; the ten oldest are
        // removed and counted in iRecordsDropped.
        int iQueueOverflow = iNewLedgerSize - iCacheMaxSize;
        if (0 < iQueueOverflow)
        {
            LOGGER.log(Level.SEVERE, "Error: Cache max size reached.  Discarding " + iQueueOverflow + " events.");
            oUserData.iRecordsDropped += iQueueOverflow;
            iNewLedgerSize = iCacheMaxSize;

            while (0 < iQueueOverflow)
            {
                --iQueueOverflow;
                oLedgerEvents.remove(0);
            }
        }
        writeLedgerToCache(oIncomingLedger);

        // The sent count logged is the size of the removal ledger, which can include discarded as
        // well as delivered events.
        LOGGER.log(Level.INFO, "removeSentEvents(): Events(" + iLedgerEventsCount + "-" + iSentEventsCount + "=" + iNewLedgerSize + ").");
    }

    /**
     * Returns 0 when the file was deleted and -1 whenever File.delete() reports false, which
     * includes a file that does not exist.
     */
    private static int deleteFile(final String szFileName)
    {
        createSingleton(null);
        Context oAppContext = oSelfSingleton.oContextHolder.getApplicationContext();

        File oFile = new File(oAppContext.getFilesDir(), szFileName);
        if (false == oFile.delete())
        {
            return -1;
        }

        return 0;
    }

    /**
     * Returns the cached ledger, or null when there is no file, no context, a read error, too many
     * lines, or invalid JSON, in which last case the file is also deleted.
     */
    @Nullable
    private static Ledger readLedgerFromCache()
    {
        StringBuilder szLedger = new StringBuilder();
        Ledger        oResult = null;
        FileInputStream pFile = null;
        InputStreamReader pReader = null;
        BufferedReader pBufferedReader = null;

        createSingleton(null);
        Context oAppContext = oSelfSingleton.oContextHolder.getApplicationContext();

        if (null == oAppContext)
        {
            LOGGER.log(Level.SEVERE, "Error: readLedgerFromCache() has no context.");
            return null;
        }

        try
        {
            pFile = oAppContext.openFileInput(szEventCacheFile);
            pReader = new InputStreamReader(pFile);
            pBufferedReader = new BufferedReader(pReader);

            String szLine = null;
            // Gson built without pretty printing writes the ledger on one line, so a normal cache
            // file is far below this limit; with the default threshold of 30 the limit is 300
            // lines.
            int iEmergencyExit = iFlushThresholdSize * 10;
            do
            {
                szLine = pBufferedReader.readLine();

                if (null != szLine)
                {
                    szLedger.append(szLine);

                    // If you've made it this far without running out of memory
                    // adding Strings, something has gone horribly wrong.
                    iEmergencyExit--;
                    if (0 >= iEmergencyExit)
                    {
                        LOGGER.log(Level.SEVERE, "Error: Event cache file too large: " + szEventCacheFile + ", " + szLedger.toString());
                        // Returning here still runs the finally block, so the readers and file are
                        // closed.
                        return null;
                    }
                }
            }
            while (null != szLine);

            oResult = oGson.fromJson(szLedger.toString(), Ledger.class);
        }
        catch (IOException e)
        {
            if (!(e instanceof FileNotFoundException))
            {
                LOGGER.log(Level.SEVERE, "Exception in readLedgerFromCache() reading ledger from " + szEventCacheFile);
                e.printStackTrace();
            }
        }
        catch (JsonSyntaxException e)
        {
            LOGGER.log(Level.SEVERE, "Exception in readLedgerFromCache().  Invalid JSON format: " + szLedger.toString());
            e.printStackTrace();

            int iDeleteRet = deleteFile(szEventCacheFile);
            if (iDeleteRet != 0)
            {
                LOGGER.log(Level.SEVERE, "Recovery in readLedgerFromCache().  Failed to delete: " + szEventCacheFile);
            }

            return null;
        }
        finally
        {
            if (null != pBufferedReader)
            {
                try
                {
                    pBufferedReader.close();
                }
                catch (IOException e)
                {
                    LOGGER.log(Level.WARNING, "Exception in readLedgerFromCache() closing buffer reader.");
                    e.printStackTrace();
                }
            }

            if (null != pReader)
            {
                try
                {
                    pReader.close();
                }
                catch (IOException e)
                {
                    LOGGER.log(Level.WARNING, "Exception in readLedgerFromCache() closing stream reader.");
                    e.printStackTrace();
                }
            }

            if (null != pFile)
            {
                try
                {
                    pFile.close();
                }
                catch (IOException e)
                {
                    LOGGER.log(Level.WARNING, "Exception in readLedgerFromCache() closing file.");
                    e.printStackTrace();
                }
            }
        }

        return oResult;
    }

    /**
     * Overwrites szUserDataFile with oUserData as JSON; returns 0 on success and -1 when there is
     * no context or the write throws.
     */
    private static int saveUserData()
    {
        FileOutputStream pFile = null;

        createSingleton(null);
        Context oAppContext = oSelfSingleton.oContextHolder.getApplicationContext();

        if (null == oAppContext)
        {
            LOGGER.log(Level.SEVERE, "Error: saveUserData() has no context.");
            return -1;
        }

        try
        {
            pFile = oAppContext.openFileOutput(szUserDataFile, Context.MODE_PRIVATE);
            String szUserData = oGson.toJson(oUserData);
            pFile.write(szUserData.getBytes());
        }
        catch (IOException e)
        {
            LOGGER.log(Level.SEVERE, "Exception in saveUserData() writing to " + szUserDataFile);
            e.printStackTrace();
            return -1;
        }
        finally
        {
            if (null != pFile)
            {
                try
                {
                    pFile.close();
                }
                catch (IOException e)
                {
                    LOGGER.log(Level.WARNING, "Exception in saveUserData() closing file.");
                    e.printStackTrace();
                }
            }
        }

        return 0;
    }

    /**
     * Replaces the statistics with defaults, giving both BigDecimal fields the value zero so that
     * initialize() accepts them and processLedger has non-null operands; it writes to disk only
     * when disk access is on and returns that result, otherwise 0.
     */
    private static int recreateUserData()
    {
        oUserData = new UserData();
        oUserData.iLastEvent = BigDecimal.ZERO;
        oUserData.iLastDayUsed = BigDecimal.ZERO;

        if (bDiskAccessSupported)
        {
            return saveUserData();
        }

        return 0;
    }

    /**
     * Sends one ledger synchronously and returns a new ledger listing the events to remove from
     * the cache: delivered ones, a whole batch whose response was unusable, or a batch given up
     * after too many retries. An offline failure returns an empty removal ledger so every event is
     * kept; an empty input comes back unchanged and a null input gives null.
     */
    @Nullable
    private static Ledger sendLedger(final Ledger oSentLedger)
    {
        int          iSucceededCount = 0;
        int          iFailedCount = 0;
        int          iSentCount = 0;
        int          iReportedFailedCount = 0;
        int          iReportedSuccessCount = 0;

        if (null == oSentLedger)
        {
            LOGGER.log(Level.SEVERE, "Error in sendLedger().  Trying to send a null ledger.");
            return null;
        }

        KinesisRecordsResponse        oResponse = null;
        List<KinesisRecordsResponseRecordsItem> oResponseRecords = null;
        List<LedgerEventsItem>        oLedgerEvents = getLedgerEvents(oSentLedger);
        List<LedgerEventsItem>        oRemovalEvents = null;
        Ledger                        oRemovalLedger = null;
        boolean                       bConnected = false;

        iSentCount = oLedgerEvents.size();

        if (0 == iSentCount)
        {
            LOGGER.log(Level.WARNING, "Ledger has no events in sendLedger().");
            return oSentLedger;
        }

        LOGGER.log(Level.INFO, "Sending " + iSentCount + " events in sendLedger().");

        // Ledger of the events to remove from the cache.  Never null.
        oRemovalLedger = new Ledger();
        oRemovalEvents = new Vector<LedgerEventsItem>();
        oRemovalLedger.setEvents(oRemovalEvents);

        try
        {
            // Blocks on the network; only ApiClientException is handled, and it is treated as
            // being offline, so nothing is marked for removal.
            oResponse = oSendClient.streamsAppIdEventsPut(szAppId, oSentLedger);
            bConnected = true;
        }
        catch (final ApiClientException e)
        {
            bConnected = false;
            oUserData.iWarningHttpFailed++;

            String szErrorMessage = e.getErrorMessage();

            LOGGER.log(Level.WARNING, "Warning: Can't send ledger.  Network not online (" + szErrorMessage + ").");

            // If ErrorMessage is invalid, it might be running in main thread.
            if ((null == szErrorMessage) || (szErrorMessage.isEmpty()))
            {
                LOGGER.log(Level.WARNING, "Are you running in the main UI thread?");
                e.printStackTrace();
            }
        }

        // The reported failure count is only logged; the decisions below use the per-record shard
        // IDs.
        if (null != oResponse)
        {
            iReportedFailedCount = oResponse.getFailedRecordCount().intValue();
        }

        if (null != oResponse)
        {
            oResponseRecords = oResponse.getRecords();

            if (null == oResponseRecords)
            {
                LOGGER.log(Level.SEVERE, "Error in sendLedger().  Null response records.");
                oUserData.iErrorNullResponse++;
                oRemovalEvents.addAll(oLedgerEvents);
            }
            else
            {
                iReportedSuccessCount = oResponseRecords.size();

                // Records are matched to events by index further down, so on a count mismatch the
                // records are discarded and the whole batch is marked for removal.
                if (iSentCount != iReportedSuccessCount)
                {
                    LOGGER.log(Level.SEVERE, "Error in sendLedger().  Improper response records.");
                    oUserData.iErrorInvalidResponseCount++;
                    oResponseRecords = null;
                    oRemovalEvents.addAll(oLedgerEvents);
                } // End if mismatched counts
            } // End if null response records
        } // End if valid response
        else
        {
            // A connected call with no response marks the batch for removal, while a failed
            // connection leaves it cached for retry.
            if (bConnected)
            {
                LOGGER.log(Level.SEVERE, "Error in sendLedger().  Null response.");
                oUserData.iErrorNullResponse++;
                oRemovalEvents.addAll(oLedgerEvents);
            }
        }


        // Process Response Records
        // Response record contains the shard id value if successful, but null if failed.
        if (null != oResponseRecords)
        {
            // Record i belongs to ledger event i; a missing or empty shard ID marks a failed
            // record whose event stays cached for retry.
            int iEventIndex = 0;
            for (final KinesisRecordsResponseRecordsItem oItem : oResponseRecords)
            {
                final String szShardId = oItem.getShardId();

                if ((null == szShardId) || (szShardId.equals("")))
                {
                    iFailedCount++;
                }
                else
                {
                    iSucceededCount++;

                    try
                    {
                        oRemovalEvents.add(oLedgerEvents.get(iEventIndex));
                    }
                    catch (Exception e)
                    {
                        LOGGER.log(Level.SEVERE, "Error: Exception in sendLedger() reading event " + iEventIndex + " from the ledger.");
                        e.printStackTrace();
                        oUserData.iErrorUnknown++;
                    }
                }

                ++iEventIndex;
            }
        }

        // Example: 10 events sent and 7 shard IDs returned mark 7 for removal and record 3 pending
        // failures, which processLedger uses when choosing the next flush target.
        oUserData.iPendingEventsFailed = iSentCount - (oRemovalEvents.size());

        // Events still waiting to be sent after this transaction.
        int iPendingRetryCount = iSentCount;

        // With no usable records every sent event counts as pending, even when the batch was
        // already marked for removal above.
        if (null == oResponseRecords)
        {
            LOGGER.log(Level.WARNING, "Transaction Failed.");
            oUserData.iErrorTransactionFailure++;
        }
        else
        {
            LOGGER.log(Level.INFO, "Transaction Succeeded.");
            LOGGER.log(Level.INFO, "Report: " + iReportedFailedCount + " failed.  " + iReportedSuccessCount + " succeeded.");
            LOGGER.log(Level.INFO, "Actual: " + iFailedCount + " failed.  " + iSucceededCount + " succeeded.");

            oUserData.iTransactionSuccessCount++;
            oUserData.iErrorSingleRecordFailure += iFailedCount;
            oUserData.iRecordSuccessCount += iSucceededCount;

            iPendingRetryCount = iFailedCount;
        }

        // Check the failure thresholds and discard failed events if it
        // doesn't look like they'll ever be getting sent.
        if (0 < iPendingRetryCount)
        {
            // Example: while connected attempts keep leaving failures the counter goes -1, 0, 1,
            // 2, 3, 4, 5; at 5 the whole sent ledger is marked for removal, the pending count is
            // added to iRecordsDropped and the counter returns to -1, while offline attempts do
            // not advance it.
            if (bConnected)
            {
                oUserData.iFailedEventRetries++;
            }

            if (5 <= oUserData.iFailedEventRetries)
            {
                LOGGER.log(Level.SEVERE, "Error: Discarding " + iPendingRetryCount + " events after " + oUserData.iFailedEventRetries + " retries.");
                oUserData.iRecordsDropped += iPendingRetryCount;
                oUserData.iFailedEventRetries = -1;
                oRemovalEvents.addAll(oLedgerEvents);
            }
        }
        else
        {
            // A transaction that leaves nothing pending ends the retry cycle.
            oUserData.iFailedEventRetries = -1;
        }

        LOGGER.log(Level.INFO, "Counting Stats: \n" +
                "   Unknown Errors: " + oUserData.iErrorUnknown + "\n" +
                "   Null Responses: " + oUserData.iErrorNullResponse + "\n" +
                "   Invalid Response Counts: " + oUserData.iErrorInvalidResponseCount + "\n" +
                "   Failed HTTP When Connected: " + oUserData.iErrorHttpFailedConnected + "\n" +
                "   Failed HTTP (Expected): " + oUserData.iWarningHttpFailed + "\n" +
                "   Total Transaction Failures: " + oUserData.iErrorTransactionFailure + "\n" +
                "   Total Transaction Successes: " + oUserData.iTransactionSuccessCount + "\n" +
                "   Single Record Failures: " + oUserData.iErrorSingleRecordFailure + "\n" +
                "   Single Record Successes: " + oUserData.iRecordSuccessCount + "\n" +
                "   Dropped Record Count: " + oUserData.iRecordsDropped + "\n" +
                "   Pending Failed Events: " + oUserData.iPendingEventsFailed + "\n" +
                "   Retries: " + oUserData.iFailedEventRetries
        );

        return oRemovalLedger;
    }

    /**
     * Runs one processing pass on the shared ledger: processLedger may send and return the events
     * to remove, removeSentEvents prunes, caps and rewrites the cache even when nothing was sent,
     * and the statistics are then saved. Afterwards both pending counts equal the remaining ledger
     * size, replacing the distinct count processLedger computed.
     */
    private static void processIncomingLedger(final boolean bFlushRequested)
    {
        Ledger oSentLedger = processLedger(oIncomingLedger, bFlushRequested);
        removeSentEvents(oSentLedger);

        List<LedgerEventsItem> oLedgerEvents = getLedgerEvents(oIncomingLedger);
        oUserData.iPendingEventsTotal = oLedgerEvents.size();
        oUserData.iPendingEventsDistinct = oUserData.iPendingEventsTotal;
        oUserData.iLastEvent = BigDecimal.ZERO; // always reset to prevent filtering.

        if ((bDiskAccessSupported) && (0 != saveUserData()))
        {
            LOGGER.log(Level.SEVERE, "Error: Failed to save user data to " + szUserDataFile);
        }
    }

    /**
     * Rescans every event in oLedger to rebuild the pending, distinct and day-usage statistics,
     * then decides whether to send, returning sendLedger's removal ledger or null when no send is
     * made.
     */
    private static Ledger processLedger(final Ledger oLedger, final boolean bFlushRequested)
    {
        boolean bForceFlush = bFlushRequested;
        List<LedgerEventsItem> oLedgerEvents = getLedgerEvents(oLedger);
        int iLedgerSize = oLedgerEvents.size();
        // Once the thread is running, initialize() returns 0 at once; a failure rebuilds the
        // statistics and forces the send.
        int iRet = initialize();

        if (0 != iRet)
        {
            LOGGER.log(Level.SEVERE, "Error: Failed to read user data from " + szUserDataFile);

            recreateUserData();
            bForceFlush = true;
        }

        LOGGER.log(Level.INFO, "Processing ledger: " + iLedgerSize + " events.");

        // Do an initial pass to figure out some counts quickly..

        oUserData.iPendingEventsTotal = 0;
        // Rebuilt from zero on every pass, because the whole ledger is rescanned each time.
        oUserData.iPendingEventsDistinct = 0;

        for (LedgerEventsItem oLedgerEvent : oLedgerEvents)
        {
            final BigDecimal iTimestamp = oLedgerEvent.getEvent().getTime();
            BigDecimal iCurrDay;

            try
            {
                // Integer day index of a millisecond timestamp, since 86,400,000 ms make one day;
                // for example 90,000,000 gives day 1.
                iCurrDay = iTimestamp.divide(new BigDecimal(86400000), RoundingMode.DOWN);
            }
            catch (ArithmeticException e)
            {
                iCurrDay = oUserData.iLastDayUsed; // cheating and preventing the day usage counter
                e.printStackTrace();
            }

            BigDecimal iNextDay;

            try
            {
                iNextDay = oUserData.iLastDayUsed.add(BigDecimal.ONE);
            }
            catch (ArithmeticException e)
            {
                iNextDay = iCurrDay; // assume today (should never fail)
                e.printStackTrace();
            }

            // No anomalous early morning events on the following day.
            if (iCurrDay.equals(iNextDay))
            {
                // Example: with iLastDayUsed 0, a time of 90,000,000 is day 1 at 3,600,000 ms into
                // the day, hour 1, so it is folded back into day 0 and no new day is counted; a
                // time of 100,800,000 is hour 4 and does start day 1.
                BigDecimal iTimeOfDay;
                try
                {
                    iTimeOfDay = iTimestamp.remainder(new BigDecimal(86400000), new MathContext(8, RoundingMode.DOWN));
                }
                catch (ArithmeticException e)
                {
                    iTimeOfDay = BigDecimal.ZERO; //  cheating and preventing the day usage counter.. plays the event later instead.
                    e.printStackTrace();
                }

                BigDecimal iHourOfDay;
                try
                {
                    iHourOfDay = iTimeOfDay.divide(new BigDecimal(3600000), RoundingMode.DOWN);
                }
                catch (ArithmeticException e)
                {
                    // 24 is never below 4, so a failed division treats the event as not early.
                    iHourOfDay = new BigDecimal(24);
                    e.printStackTrace();
                }

                if ((new BigDecimal(4)).compareTo(iHourOfDay) > 0) // before the end of 3:59am
                {
                    LOGGER.log(Level.INFO, "Early morning event.");
                    iCurrDay = oUserData.iLastDayUsed; // it's still the same day for usage counting
                }
            }

            // Any day different from iLastDayUsed, earlier or later, counts as a new day of use.
            if (!oUserData.iLastDayUsed.equals(iCurrDay))
            {
                LOGGER.log(Level.INFO, "App used on a new day.");

                // However, if they skipped some days, there were not that many today..
                BigDecimal day_diff;
                try
                {
                    day_diff = iCurrDay.subtract(oUserData.iLastDayUsed, new MathContext(8, RoundingMode.DOWN));
                }
                catch (ArithmeticException e)
                {
                    day_diff = BigDecimal.ONE; // If this happens, make sure not a divide by 0 error later.
                    e.printStackTrace();
                }

                int iDayDiff = 1; // make sure defined before safe access.

                try
                {
                    // intValueExact throws for a fractional or out-of-range difference, leaving
                    // the default of 1.
                    iDayDiff = day_diff.intValueExact();
                }
                catch (ArithmeticException e)
                {
                    e.printStackTrace(); // It's already one.
                }

                if (0 == oUserData.iUsedPerDayCounter)
                {
                    oUserData.iPercentUsedPerDay = 100;
                }
                else
                {
                    // Both divisions are integer: a one-day gap with a counter of 1 adds 1, and
                    // any larger gap or counter adds 0.
                    oUserData.iPercentUsedPerDay += ((1 / iDayDiff) / oUserData.iUsedPerDayCounter);
                }

                oUserData.iUsedPerDayCounter++;
                oUserData.iDaysUsed++;
                oUserData.iLastDayUsed = iCurrDay;
            }

            // Every event counts toward the total; only those passing the test below also count as
            // distinct.
            oUserData.iPendingEventsTotal++;

            BigDecimal iTimeFromLast;
            try
            {
                // Rounded to eight significant digits; iLastEvent is normally zero at the start of
                // a pass, as processIncomingLedger resets it, so the first event's difference is
                // its whole timestamp and it counts as distinct unless that timestamp is under
                // 1000.
                iTimeFromLast = iTimestamp.subtract(oUserData.iLastEvent, new MathContext(8, RoundingMode.DOWN));
            }
            catch (ArithmeticException e)
            {
                iTimeFromLast = BigDecimal.ZERO;
                e.printStackTrace();
            }

            // Events less than one second after the last distinct event are not distinct,
            // unless too many events have already been treated that way.
            if ((10 >= (oUserData.iPendingEventsTotal - oUserData.iPendingEventsDistinct)) &&
                (BigDecimal.ZERO.compareTo(iTimeFromLast) <= 0) &&
                ((new BigDecimal(1000)).compareTo(iTimeFromLast) > 0))
            {
                // Example: events at t, t+200 and t+500 give one distinct event, because
                // iLastEvent only moves on distinct ones; after ten such skips the total exceeds
                // the distinct count by 11, and from then on every event counts as distinct.
                continue;
            }

            oUserData.iPendingEventsDistinct++;

            oUserData.iLastEvent = iTimestamp;
        }

        // Without disk access the events live only in memory, so every pass sends.
        if (!bDiskAccessSupported)
        {
            bForceFlush = true;
        }

        int iFlushTarget = 0;
        boolean bFlushEvents = bForceFlush;

        if (!bFlushEvents)
        {
            iFlushTarget = iFlushThresholdSize;

            // Flush right away during the first days of use.
            if ((3 < iFlushTarget) && (oUserData.iDaysUsed <= 10))
            {
                iFlushTarget = 1;
            }

            // Example: threshold 30, more than ten days used and 4 pending failures give a target
            // of 15 + 4 = 19 distinct events.
            if (0 < oUserData.iPendingEventsFailed)
            {
                if (5 < iFlushTarget)
                {
                    iFlushTarget /= 2;
                }

                iFlushTarget += oUserData.iPendingEventsFailed;
            }

            bFlushEvents = (iFlushTarget <= oUserData.iPendingEventsDistinct);

            // Retry sending pending failed events.
            if (oUserData.iPendingEventsFailed > oUserData.iPendingEventsDistinct)
            {
                bFlushEvents = true;
                // The lowered target is only used in the log line below.
                iFlushTarget = oUserData.iPendingEventsDistinct;
            }
        }

        LOGGER.log(Level.INFO, "Flushing Events?: " + bFlushEvents + " - " + oUserData.iPendingEventsDistinct + "/" + iFlushTarget);

        if (!bFlushEvents)
        {
            // Returning null still lets processIncomingLedger cap and rewrite the cache and save
            // the statistics.
            return null;
        }

        return sendLedger(oLedger);
    }

    /*package*/ static void __Debug_clearEventCache()
    {
        // Resets the statistics to defaults, saving them when disk access is on, and empties the
        // shared ledger; because that ledger is then empty, writeLedgerToCache deletes the cache
        // file. It changes the shared state directly instead of posting a message to the looper.
        recreateUserData();
        oIncomingLedger = new Ledger();
        // Attaches an empty events list to the new ledger before it is written.
        getLedgerEvents(oIncomingLedger);
        writeLedgerToCache(oIncomingLedger);
        iNumberOfNewEvents = 0;
    }

}
