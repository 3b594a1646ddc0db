package com.soldanor.ls_client;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Object that handles all the connection chores to and from the Server:<ul>
 * <li>Manages a second order matching of sent messages and related notifications from the Server 
 *  (outcomes and send notifications), on all the sequences used;></li>
 * <li>Interfaces to the Update and Request manager objects when data exchanges occur;</li>
 * <li>Keeps track of subscriptions to sent to the Server with a subscription table;</li>
 * <li>Keeps track of activity and timeouts on the connection;</li>
 * <li>Owns a batch Monitor for Subscriptions (see BatchMonitor);</li>
 * <li>Listens for new events from the PushServerProxy.</li>
 * </ul>
 */
class ServerManager {
    
//###############################
    
    /*
     * Timer for activity management.
     */
    private static Timer activityTimer;
    
//###############################

    /*
     * Logger for this class.
     */
    private static Logger streamLogger = Logger.getLogger("com.soldanor.ls_client.stream");
    /*
     * Logger for session inits and ends.
     */
    private static Logger sessionLogger = Logger.getLogger("com.soldanor.ls_client.session");
    /*
     * Logger for user actions.
     */
    private static Logger actionsLogger = Logger.getLogger("com.soldanor.ls_client.actions");
    /*
     * Logger for protocol problems and non-fatal issues.
     */
    private static Logger protLogger = Logger.getLogger("com.soldanor.ls_client.protocol");
    
//###############################    

    /*
     * Outbound executor.
     */
    private static final Executor notificationsSender = createSingleThreadExecutor("Session events queue");
    
//###############################

    /*
     * Table for matching data updates with Update Manager objects.
     */
    private final HashMap<Integer, TableManager> tables = new HashMap<Integer, TableManager>();
    
    /*
     * Monitor for message batches.
     */
    private final BatchMonitor batchMonitor = new BatchMonitor();
    /**
     * Separate monitor for message batches, counted apart from subscription batches.
     */
    private final BatchMonitor mexBatchMonitor = new BatchMonitor();
    
    /*
     * Table for matching sent messages with Message Manager objects.
     */
    private final SequencesHandler sequencesHandler = new SequencesHandler();
    
    /*
     * Message parallelizer.
     */
    private final MessageParallelizer mexParallelizer = new MessageParallelizer(mexBatchMonitor, this);
    
//###############################

    /*
     * Various session data.
     */
    private final ConnectionInfo connInfo;
    
//###############################    

    /*
     * Gateway to the Server.
     */
    private final PushServerProxy localPushServerProxy;

//###############################    

    /*
     * Timeout controller used with the Server.
     */
    private final ActivityController activityController;
    
//###############################      

    /*
     * The service to which we relay data the arrive from the Server.
     */
    private final ServerListener serverListener;
    
//###############################
    
    /*
     * Constructor.
     */
    ServerManager(ConnectionInfo connInfo, ServerListener serverListener) throws PushConnException {
        this.connInfo = connInfo;
        localPushServerProxy = new PushServerProxy(connInfo);
        activityController = new ActivityController();
        this.serverListener = serverListener;
        // Makes sure the shared timer is usable before the controller launches any task.
        prepareTimers();
    }

    /**
     * Daemon threads, so queued notifications never keep the JVM alive.
     */
    static final ExecutorService createSingleThreadExecutor(final String name) {
        return Executors.newSingleThreadExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                return t;
            }
        });
    }

    
//###############################
    
    /**
     * Opens the connection and starts the session.<BR>
     * This call can be ended at any time by {@link #close()}.
     */
    void connect() throws PushConnException, PushServerException, PushUserException {
        InputStream messageStream = null;
        boolean sessionStarted = false;
        // Arms the first-connection timeout, if any applies. The finally block always stops it.
        activityController.startConnection(true);
        try {
            try {
                messageStream = localPushServerProxy.connectForSession();
                serverListener.onConnectionEstablished();
                localPushServerProxy.startSession(messageStream);
                serverListener.onSessionStarted(localPushServerProxy.getSessionId(), connInfo.isPolling, localPushServerProxy.getControlLink());
                // Set only after onSessionStarted returns, so a listener exception still closes
                // the stream.
                sessionStarted = true;
                
            }catch(PhaseException e) {
                // closed by the user.
                
            }catch(PushConnException e) {
                actionsLogger.finer("Notifying an exception on the current connection");
                // Each failure is reported to the listener, wrapped in a plain Exception, and then
                // rethrown to the caller.
                serverListener.onConnectException(new Exception(e));
                throw e;
                
            }catch(PushServerException e) {
                actionsLogger.finer("Notifying an exception on the current connection");
                serverListener.onConnectException(new Exception(e));
                throw e;
                
            }catch(PushUserException e) {
                actionsLogger.finer("Notifying an exception on the current connection");
                serverListener.onConnectException(new Exception(e));
                throw e;
            }
        }finally{
            activityController.stopConnection();
            
            // once the session is started, the stream stays open for it
            if (!sessionStarted) {
                streamLogger.finer("Closing create connection");
                if (messageStream != null) {
                    try {
                        messageStream.close();
                    }catch(Throwable e) {
                        streamLogger.log(Level.FINER, "Error closing create connection", e);
                    }
                }
            }
        }
    }
    
//###############################
    
    /**
     * Starts the watch loop for phase 2.<BR>
     * Events will come through the callback interface.
     */
    void start() {
        new SessionActivityManager().start();
    }
    
//###############################
    
    /**
     * Ends the watch loop for phase 2.
     */
    TableManager[] close() {
        // Must come first, so the stream end caused by dispose below is not treated as unexpected
        // by waitEvent.
        activityController.onCloseRequested();
        TableManager[] table;

        // The table is emptied under the lock, so updates still arriving find no manager. The
        // snapshot is returned to the caller.
        synchronized(tables) {
            // destroy the subscription table
            table = tables.values().toArray(new TableManager[0]);
            tables.clear();
        }
        // Pending messages get their aborted outcome before the proxy is disposed.
        abortPendingMessages();
        sessionLogger.fine("Terminating session " + localPushServerProxy.getSessionId());
        localPushServerProxy.dispose(true);
        // force empty batches
        closeBatch();
        closeMessageBatch();
        
        if (actionsLogger.isLoggable(Level.FINE)) {
            // log closed tables
            for (int i = 0; i < table.length; i++) {
                actionsLogger.fine("Discarded " + table[i] + " from session " + localPushServerProxy.getSessionId());
            }
        }
        
        return table;
    }
    
//###############################
    
    /**
     * Requests sending of a message to a Server.
     */
    void sendMessage(String message) throws PhaseException, PushConnException, PushServerException, PushUserException {
        localPushServerProxy.sendMessage(message);
    }

//###############################
    
    /**
     * Requests sending of an message to a Server.
     * Note that this is "best effort" sending.<BR>
     * It's up to the caller then to reacknowledge all the notifications, usually on a table/item basis.<BR>
     * @return the index assigned to the message within its sequence.
     */
    int sendMessage(MessageManager mm, boolean isParallel) throws PhaseException, PushConnException, PushServerException, PushUserException, SubscrException {
        int prog;
        // The progressive is assigned under the sequences lock. It is returned so the caller can
        // match later outcomes.
        synchronized(sequencesHandler) {
            prog = sequencesHandler.getSequence(mm.getSequence()).enqueue(mm);
        }
        if (isParallel) {
            // Parallel sends need an open unlimited message batch. It is opened only when the
            // current one is not already unlimited.
            if (!mexBatchMonitor.isUnlimited()) {
                batchMessageRequests(0); // open an unlimited message batch
            }
            mexParallelizer.enqueueMessage(mm, prog);
        }else {
            sendMessage(mm, prog);
        }
        
        return prog;
    }
                
//###############################
    
    void sendMessage(MessageManager mm, int prog) throws PhaseException, PushConnException, PushServerException, PushUserException, SubscrException {
        // exc stays null when an unchecked exception escapes, so the outcome is then reported with
        // no error.
        Exception exc = null;
        boolean failed = true;
        try {
            localPushServerProxy.requestSendMessage(mm, prog, mexBatchMonitor);
            failed = false;
                
        }catch(PhaseException e) {
            exc = e;
            throw e;
            
        }catch(PushConnException e) {
            exc = e;
            throw e;
            
        }catch(PushServerException e) {
            exc = e;
            throw e;
            
        }catch(PushUserException e) {
            exc = e;
            throw e;
            
        }catch(SubscrException e) {
            exc = e;
            throw e;
            
        }finally{
            if (failed) {
                actionsLogger.fine("Undoing sending of " + mm + " to session " + localPushServerProxy.getSessionId());
                synchronized(sequencesHandler) {
                    SequenceHandler sequence = sequencesHandler.getSequence(mm.getSequence());
                    
                    if (mm != null) {
                        serverListener.onMessageOutcome(mm, sequence, null, exc);
                    }
                }
            }
        }
    }
    
//###############################         
    
    /**
     * Requests changing the session constraints.
     */
    void changeConstraints(ConnectionConstraints newConstraints) throws PhaseException, PushConnException, PushServerException {
        localPushServerProxy.requestNewConstraints(newConstraints);
    }
 
//###############################   
    
    /**
     * Requests subscription to a "regular" Subscription.
     * If the subscription is added to the batch, the batch is not executed; this is left to the Client.<BR>
     * This way, multiple subscriptions can be added.
     */
    SubscribedTableKey subscrTable(TableManager mgr, boolean addToBatch) throws PhaseException, PushConnException, PushServerException, PushUserException, SubscrException {
        // first of all, we extract a code for the new subscription
        // and then we put the table into the table manager.
        actionsLogger.fine("Adding " + mgr + " to session " + localPushServerProxy.getSessionId());
        
        SubscribedTableKey code;
        // The code is registered before the request is sent, so an update arriving right after
        // finds its manager. On failure the entry is removed and the error rethrown.
        synchronized (tables) {
            code = localPushServerProxy.getTableCode();
            tables.put(code.getKeyValue(), mgr);
        }
        
        try {
            // send the subscription request;
            // if any exception occur, we remove the table.
            localPushServerProxy.requestSubscr(mgr, code, addToBatch? batchMonitor : null);
            
        }catch(Throwable th) {
            actionsLogger.fine("Undoing add of " + mgr + " to session " + localPushServerProxy.getSessionId());
            synchronized(tables) {
                tables.remove(code.getKeyValue());
            }
            throw th;
        }
        
        return code;
    }

//###############################   
    
    /**
     * Requests subscription to each Item of an Item Key.
     * If the subscription is added to the batch, the batch is not executed; this is left to the Client.<BR>
     * This way, multiple subscriptions can be added.
     */
    SubscribedTableKey[] subscrItems(VirtualTableManager mgr, boolean addToBatch) throws PhaseException, PushConnException, PushServerException, PushUserException, SubscrException {
        // The caller counted this request in the batch size, so an empty item list still uses up
        // one slot to keep the count right.
        if (mgr.getNumItems() == 0) {
            if (addToBatch) {
                unbatchRequest(); // account for the empty request in the batch
            }
            
            return new SubscribedTableKey[0];
        }
        
        SubscribedTableKey[] codes = new SubscribedTableKey[mgr.getNumItems()];
        
        // extract new codes and add the tables for the new items
        actionsLogger.fine("Adding " + mgr + " to session " + localPushServerProxy.getSessionId());
        
        // One code per item, all registered under a single lock hold. Any send failure removes
        // every one of them.
        synchronized (tables) {
            for (int i = 0; i < mgr.getNumItems(); i++) {
                codes[i] = localPushServerProxy.getTableCode();
            
                tables.put(codes[i].getKeyValue(), mgr.getItemManager(i));
            }
        }
        
        try {
            // send the subscription request;
            // if any exception occur, we remove the tables.
            localPushServerProxy.requestItemsSubscr(mgr, codes, addToBatch? batchMonitor : null);
            
        }catch(Throwable th) {
            actionsLogger.fine("Undoing add of " + mgr + " to session " + localPushServerProxy.getSessionId());
            synchronized(tables) {
                for (int i = 0; i < codes.length; i++) {
                    tables.remove(codes[i].getKeyValue());
                }
            }
            throw th;
        }
        
        return codes;
    }
    
//###############################      
    
    /**
     * Requests the current Update Managers related to a subscription certain codes.
     */
    TableManager[] findTables(SubscribedTableKey[] codes) {
        // The result is parallel to codes. A code with a null key gives a null slot.
        TableManager[] table = new TableManager[codes.length];
        
        synchronized(tables) {
            for (int i = 0; i < codes.length; i++) {
                if (codes[i].getKeyValue() != null) {
                    table[i] = tables.get(codes[i].getKeyValue());
                    
                }else {
                    table[i] = null;
                }
            }
            
            return table;
        }
    }
    
//###############################   
     
    /**
     * Requests changing the constraints on some subscriptions.<BR>
     */
    void constrainTables(SubscribedTableKey[] codes, SubscriptionConstraints constraints) throws PhaseException, PushConnException, PushServerException, SubscrException {
        // Empty input sends no request. Unlike subscriptions, no batch slot is used up here.
        if (0 == codes.length) {
            return;
        }
        
        localPushServerProxy.constrainSubscrs(codes, constraints);
    }
    
//###############################  
    
    /**
     * Removes the Update Managers related to certain subscription codes.
     */
    TableManager[] detachTables(SubscribedTableKey[] codes) {
        // The result is parallel to codes. A null slot means the code had no key or was already
        // detached.
        TableManager[] mgrs = new TableManager[codes.length];

        synchronized(tables) {
            for (int i = 0; i < codes.length; i++) {
                if (codes[i].getKeyValue() != null) {
                    mgrs[i] = tables.remove(codes[i].getKeyValue());

                }else {
                    mgrs[i] = null;
                }
            }
        }

        if (actionsLogger.isLoggable(Level.FINE)) {
            // log removed tables
            for (int i = 0; i < mgrs.length; i++) {
                if (mgrs[i] != null) {
                    actionsLogger.fine("Removed " + mgrs[i] + " from session " + localPushServerProxy.getSessionId());
                }
            }
        }

        return mgrs;
    }
    
//###############################   
    
    /**
     * Requests the closing of some subscriptions.<BR>
     * If the requests are added to the batch, the batch is not executed; this is left to the Client.<BR>
     * This way, multiple requests can be added.
     */
    void unsubscrTables(SubscribedTableKey[] codes, boolean addToBatch) throws PhaseException, PushConnException, PushServerException, SubscrException {                        
        // An empty unsubscription still uses up its batch slot, as in subscrItems.
        if (0 == codes.length) {
            if (addToBatch) {
                unbatchRequest(); // account for the empty request in the batch
            }
            return;
        }
        
        localPushServerProxy.delSubscrs(codes, addToBatch? batchMonitor : null);
    }
    
//###############################
    
    /**
     * Starts a new batch.<BR> 
     * If a batch is already in progress, its size is extended to include the new 
     * commands.<BR>
     * @param numReqs The number of additional commands (subscription and unsubscription console)
     * before the batch is executed. The same size is expected as that specified with following 
     * {@link #sendMessage} or {@link #subscrTable} or {@link #subscrItems} or {@link #unsubscrTables} calls.<BR>
     *        Specifying 0 or less indicates unlimited commands are expected.
     */
    void batchRequests(int numReqs) throws PhaseException {
        batchRequests(numReqs, batchMonitor, false);
    }
    
//###############################
    
    /**
     * This is the same as the Request batch, but refers to Message batch.
     */
    void batchMessageRequests(int numReqs) throws PhaseException {
        batchRequests(numReqs, mexBatchMonitor, true);
    }
    
//###############################
    
    private void batchRequests(int numReqs, BatchMonitor mon, boolean useMsgBatch) throws PhaseException {
        synchronized (mon) {
            
            // isFilled means no batch has room left, so a new one must be started on the Server
            // side first.
            if (mon.isFilled()) {
                
                // the current batch is empty, therefore a new batch is started,
                // with room for the specified number of requests
                
                if (useMsgBatch) {
                    localPushServerProxy.startMessageBatch();
                }else {
                    localPushServerProxy.startBatch();
                }
                if (numReqs <= 0) {
                    actionsLogger.finer("Starting a new batch for unlimited requests in session " + localPushServerProxy.getSessionId());
                    
                }else {
                    actionsLogger.finer("Starting a new batch for " + numReqs + " requests in session " + localPushServerProxy.getSessionId());
                }
                
            }else {
                
                // there is a batch and so the size becomes larger
                
                if (numReqs <= 0) {
                    actionsLogger.finer("Extending the current batch with unlimited requests in session " + localPushServerProxy.getSessionId());
                    
                }else {
                    actionsLogger.finer("Extending the current batch with " + numReqs + " requests in session " + localPushServerProxy.getSessionId());
                }
            }
            
            // numReqs of 0 or less makes the batch unlimited. It then stays open until closeBatch.
            mon.expand(numReqs);
        }
    }

//###############################
    
    /**
     * Shrinks a batch already in progress. If the batch becomes empty,
     * it is sent to the Server.<BR>
     * The MessageBatch is handled separately.
     */
    void unbatchRequest() {
            
        // Only the subscription batch is shrunk here. The message batch is closed only through
        // closeMessageBatch.
        synchronized (batchMonitor) {
            if (!batchMonitor.isFilled()) {
                // there is a batch and so the size is decreased by one

                batchMonitor.useOne();

                // The last expected request was used up, so the batch is sent now.
                if (batchMonitor.isFilled()) {
                    // the batch becomes empty, so it is closed
                    actionsLogger.finer("Shrinking and executing the current batch in session " + localPushServerProxy.getSessionId());
                    localPushServerProxy.closeBatch();

                }else {
                    actionsLogger.finer("Shrinking the current batch in session " + localPushServerProxy.getSessionId());
                }
            }
        }
    } 
    
//###############################    
    
    void closeMessageBatch() {
        closeBatch(mexBatchMonitor, true);
    }
    
//###############################
    
    /**
     * Forces the execution of a not-empty batch of subscription requests 
     * for which no number of commands to end has been specified.<BR>
     * In the case the current batch is empty, nothing happens.
     */ 
    void closeBatch() {
        closeBatch(batchMonitor, false);
    }

//###############################

    private void closeBatch(BatchMonitor mon, boolean useMsgBatch) {
        // Closes and clears the batch whatever its state, including an unlimited one.
        synchronized (mon) {
        
            actionsLogger.finer("Executing the current batch in session " + localPushServerProxy.getSessionId());
            if (useMsgBatch) {
                localPushServerProxy.closeMessageBatch();
                
            }else {
                localPushServerProxy.closeBatch();
            }
            mon.clear();            
        }
    }
    
//###############################          
    
    /**
     * Marks as "aborted" all the pending messages.
     * Should be called before a session is interrupted.
     */
    private void abortPendingMessages() {
        // Holds the sequences lock through all callbacks, so no send can enqueue meanwhile.
        // onEndMessages fires once, even with no sequences.
        synchronized (sequencesHandler) {
            Iterator<Map.Entry<String,SequenceHandler>> seqs = sequencesHandler.reset();
            while(seqs.hasNext()) {
                SequenceHandler sc = seqs.next().getValue();
                Iterator mexs = sc.iterator();
                while(mexs.hasNext()) {
                    MessageManager mm = (MessageManager) ((Map.Entry) mexs.next()).getValue();
                    
                    // Messages that already have an outcome are not reported again.
                    if (!mm.hasOutcome()) {
                        // not yet acknowledged by the Server
                        serverListener.onMessageOutcome(mm, sc, null, null);
                    }
                }
            }

            serverListener.onEndMessages();
        }
    }
    
//###############################
    
    /*
     * Get the Table Manager associated with an Update event.
     */
    private TableManager getUpdatedTable(final ServerUpdateEvent event) {
        synchronized(tables) {
            return tables.get(event.getTableCode());
        }
    }

    
//###############################

    /*
     * Prepares needed timers.
     */    
    private synchronized static void prepareTimers() {
        // Synchronized and static, so at most one live Timer is shared. A cancelled Timer is
        // replaced.
        if (!checkTimer(activityTimer)) {
            // A daemon Timer does not keep the JVM alive.
            activityTimer = new Timer(true);
        }
    }
    
//###############################    
    
    /**
     * Tests if a timer is valid.<BR>
     * @param timer the timer to check
     * @return <CODE>true</CODE> if the Timer is valid, <CODE>false</CODE>
     * otherwise.
     */
    private static boolean checkTimer(Timer timer) {
        if (timer == null) {
            return false;
        }
        
        TimerTask test = new TimerTask() {
            public void run() { }
        };
        try {
            // scheduling fails if the timer has been cancelled
            timer.schedule(test, 1000L);
            return true;
            
        }catch(IllegalStateException e) {
            return false;
        }
    }

    /**
     * Handles a table update.
     */
    private void tableUpdate(final ServerUpdateEvent event) {
        TableManager table = getUpdatedTable(event);
        
        if (table == null) {
            // Updates for a code the proxy reports as consumed are dropped silently. Only codes
            // never consumed count as a data error.
            if (!localPushServerProxy.isTableCodeConsumed(event.getTableCode())) {
                PushServerException e = new PushServerException(1);
                serverListener.onDataError(e);
            }
            
        }else {
            serverListener.onUpdate(table, event);
        }
    }
    
    /**
     * Handles a message update.
     */
    private void messageUpdate(final ServerUpdateEvent event) {
        // A code 39 event stands for several messages at once and is split into one event per
        // message.
        if (event.getErrorCode() == 39) {
            expandMultipleMessageUpdate(event);
            
        }else {
            

            synchronized(sequencesHandler) {
                SequenceHandler sequence = sequencesHandler.getSequence(event.getMessageSequence());
                MessageManager msg = sequence.getMessage(event.getMessageProg());
                
                // A progressive not found in its sequence is a protocol mismatch, reported as
                // error 13.
                if (msg == null) {
                    PushServerException e = new PushServerException(13);
                    serverListener.onDataError(e);
                    
                }else {
                    serverListener.onMessageOutcome(msg, sequence, event, null);
                }
            }
        }
    }

    private void expandMultipleMessageUpdate(final ServerUpdateEvent event) {
        int discards = 0;
        boolean ok = false;
        try {
            discards = Integer.parseInt(event.getErrorMessage());
            ok = true;
            
        }catch(NumberFormatException e) {
            PushServerException ex = new PushServerException(7);
            serverListener.onDataError(ex);
        }
        // The error message holds the count of messages ending at getMessageProg. Example: prog 10
        // with count 3 yields events for 8, 9 and 10, each with code 38. A count of zero or less
        // expands nothing. A non-numeric count is reported as error 7.
        if (ok && discards > 0) {
            int progId = event.getMessageProg() - discards + 1;
            while(progId <= event.getMessageProg()) {
                messageUpdate(new ServerUpdateEvent(event.getMessageSequence(), progId, 38, "Message discarded"));
                progId++;
            }
        }
    }

//###############################    

    /**
     * Wait for events from the Server on the connection thread.
     */
    boolean waitEvent(ActivityController activity) throws PushLengthException {
        // Returns true to keep listening and false once the session is over. PushLengthException
        // goes to the caller, which rebinds instead of ending.
        try {
            ServerUpdateEvent event;
            
            try {
                event = localPushServerProxy.waitUpdate(activity);
                
            }catch(PushServerException e) {
                
                // session broken
                protLogger.log(Level.FINER, "Error in received data", e);
                // A malformed event is reported but the loop goes on, since the connection itself
                // is still usable.
                sessionLogger.severe("Error while listening for data in session " + localPushServerProxy.getSessionId());
                serverListener.onDataError(e);
                return true;
            }
            
            // A null event dispatches nothing and leaves byte accounting untouched.
            if (event != null) {

                if (event.isTableUpdate() == true) {
                    tableUpdate(event);
                    
                }else {
                    messageUpdate(event);
                }
                
                // this instead is called for confirmation
                long bytes = localPushServerProxy.getTotalBytes();
                serverListener.onNewBytes(bytes - activity.reportedBytes);
                activity.reportedBytes = bytes;
            }

        }catch(PushConnException e) {
            
            // session broken
            streamLogger.log(Level.FINER, "Error in connection", e);
            sessionLogger.severe("Error while listening for data in session " + localPushServerProxy.getSessionId());
            serverListener.onFailure(e);
            return false;
        }catch(PushEndException e) {
            
            // session ended
            streamLogger.log(Level.FINER, "Forced connection end", e);
            // After close() has called onCloseRequested, the end of the stream is expected and is
            // not logged as severe.
            if (activity.isCloseUnexpected()) {
                sessionLogger.severe("Connection forcibly closed by the Server in session " + localPushServerProxy.getSessionId());
            }
            serverListener.onEnd(e.getEndCause());
            return false;
        }catch(PhaseException e) {
            
            // session closed
            sessionLogger.fine("Listening loop closed for session " + localPushServerProxy.getSessionId());
            return false;
        }
        
        return true;
    }


//###############################

    /**
     * Rebind to a session after a stream failure.
     */
    boolean rebind(ActivityController activity) {

        activity.startConnection(false);
        try {
            localPushServerProxy.resyncSession();
            
        }catch(PushEndException e) {
            
            // session ended
            streamLogger.log(Level.FINER, "Forced connection end", e);
            sessionLogger.severe("Connection forcibly closed by the Server while trying to rebind to session "
                    + localPushServerProxy.getSessionId());
            serverListener.onEnd(e.getEndCause());
            return false;
            
        }catch(PushServerException e) {
            
            // session broken
            protLogger.log(Level.FINER, "Error in rebinding to the session", e);
            sessionLogger.severe("Error while trying to rebind to session " + localPushServerProxy.getSessionId());
            serverListener.onFailure(e);
            return false;
            
        }catch(PushConnException e) {
            
            // session broken
            streamLogger.log(Level.FINER, "Error in connection", e);
            sessionLogger.severe("Error while trying to rebind to session " + localPushServerProxy.getSessionId());
            serverListener.onFailure(e);
            return false;
            
        }catch(PhaseException e) {
        	
            // session closed
            sessionLogger.fine("Listening loop closed for session " + localPushServerProxy.getSessionId());
        	return false;
        	
		}finally{
            activity.stopConnection();
		}
        
        return true;
    }

	
//###############################

    /*
     * Interface to the object that processes data arrivals from the Server.
     */
    interface ServerListener {
        public boolean onUpdate(final TableManager table, final ServerUpdateEvent event);
        public void onEndMessages();
        public void onSessionStarted(final String serverSessionId, final boolean isPolling, final String controlLink);
        public boolean onDataError(final PushServerException e);
        /**
         * For an activity timeout, returning true makes the manager dispose the proxy.
         */
        public boolean onFailure(final PushConnException e);
        public boolean onFailure(final PushServerException e);
        public boolean onNewBytes(final long bytes);
        public boolean onEnd(final int cause);
        public boolean onClose();
        public void onConnectionEstablished();
        public void onConnectException(final Exception e);
        public boolean onMessageOutcome(final MessageManager message, final SequenceHandler sequence, final ServerUpdateEvent notify, final Exception error);

        public void onConnectTimeout();
        /**
         * Returning true disposes the session after a rebind timeout.
         */
        public boolean onReconnectTimeout();
        /**
         * The return value only controls whether the stall change is logged.
         */
        public boolean onActivityWarning(final boolean start);
        public void onStreamingReturned();
    }
    
//###############################

    class ActivityController {

        private boolean warningPending;
        private boolean connectionCheck;
        private boolean isFirstConn;
        private long lastActivity;
        private boolean streamingNotified = false;
        private boolean expectingInterruptedConnection = false;
        /**
         * Bumped on every state change. A timer only acts if the phase it was launched with still
         * matches.
         */
        private int phase = 1;

        /**
         * Byte total already reported through onNewBytes. waitEvent reads and writes it to compute
         * per-event deltas.
         */
        private long reportedBytes = 0;
        /**
         * Starts true under polling, so no streaming check is ever armed there. Otherwise it
         * becomes true when the first connection attempt ends in stopConnection.
         */
        private boolean streamingConfirmed;
        
        public ActivityController() {
            streamingConfirmed = connInfo.isPolling;
        }
        
        /**
         * The streaming-returned notice is sent at most once, and only for a non-polling session
         * whose streaming has been confirmed.
         */
        public synchronized void onConnectionReturned() {
            if (!connInfo.isPolling && streamingConfirmed && !streamingNotified) {
                onStreamingResponse();
                streamingNotified = true;
            }
            
            startKeepalives();
        }
        
        public synchronized void startKeepalives() {
            warningPending = false;
            connectionCheck = false;
            lastActivity = 0;
            phase++;
                                                      
            // First check comes one keepalive plus the warning margin after the stream returns.
            // Example: 5000 + 2000 fires after 7000 ms.
            launch(localPushServerProxy.getKeepaliveMillis() + connInfo.probeWarningMillis, phase);
        }

        /**
         * With no warning pending, this only records a timestamp and does not reschedule. The
         * pending timer picks up the new time when it fires. Clearing a warning instead restarts a
         * full window under a new phase.
         */
        public synchronized void onActivity() {
            if (warningPending) {
                onActivityWarning(false);

                warningPending = false;
                lastActivity = 0;
                phase++;

                launch(localPushServerProxy.getKeepaliveMillis() + connInfo.probeWarningMillis, phase);
            }else {
                lastActivity = System.currentTimeMillis();
            }
        }
        
        public synchronized void onCloseRequested() {
            expectingInterruptedConnection = true;
        }

        public synchronized boolean isCloseUnexpected() {
            return !expectingInterruptedConnection;
        }
        
        /**
         * Clears any pending warning through onActivity. The extra phase++ then stales whatever
         * timer is left, so keepalive checks stop.
         */
        public synchronized void stopKeepalives() {
            onActivity();
            phase++;
        }
    
        /**
         * The phase++ here invalidates keepalive timers. connectionCheck makes the next valid
         * timeout count as a connection timeout.
         */
        public synchronized void startConnection(boolean isFirstConn) {
            connectionCheck = true;
            this.isFirstConn = isFirstConn;
            phase++;
            
            long timeout;
            if (!isFirstConn) {
                // Rebind window: reconnectionTimeoutMillis, plus pollingIdleMillis when polling.
                // If streaming was never confirmed, streamingTimeoutMillis is used alone.
                timeout = connInfo.reconnectionTimeoutMillis;
                if (connInfo.isPolling) {
                    timeout += connInfo.pollingIdleMillis;
                    
                }else if (!streamingConfirmed) {
                    timeout = connInfo.streamingTimeoutMillis;
                }

            }else {
                // First connection under polling, or with streaming already confirmed, arms no
                // timer. The phase was still bumped, which stales any earlier task.
                if (connInfo.isPolling) {
                    return;
                }
                if (streamingConfirmed) {
                    return;
                }
                
                timeout = connInfo.streamingTimeoutMillis;
            }
            
            launch(timeout, phase);
        }
    
        /**
         * Ends the connection check. The phase++ stales the connection timer, and nothing is armed
         * again until startKeepalives.
         */
        public synchronized void stopConnection() {
            if (!isFirstConn) {
                if (!connInfo.isPolling && !streamingConfirmed) {
                    streamingConfirmed = true;
                }
            }else {
                if (!connInfo.isPolling && !streamingConfirmed) {
                    streamingConfirmed = true;
                }
            }
            phase++;
        }
        
        /**
         * Every scheduled task carries the phase that was current when it was launched, and any
         * later phase++ makes it stale. A stale task arriving here is ignored, so old timers never
         * need cancelling on the shared Timer.
         */
        public synchronized void onTimeout(int timPhase) {
            if (timPhase != phase) {
                return; // this is a delayed signal from an old timeout
            }
            
            if (connectionCheck) {
                onConnectionTimeout(isFirstConn);
                phase++;
            
            }else 
            if (warningPending) {
                onNoActivity();
                phase++;
            
            }else 
            if (lastActivity == 0) {

                // No activity during a whole window: warn, then give probeTimeoutMillis more in
                // the same phase. If that also passes with no activity, the warningPending branch
                // ends the session through onNoActivity.
                onActivityWarning(true);
                warningPending = true;

                launch(connInfo.probeTimeoutMillis, phase);

            }else {

                // Activity was seen since the last launch, so the check is pushed back to one full
                // window after that activity, keeping the same phase. Example: keepalive 5000 +
                // probeWarning 2000 = 7000; lastActivity 10000 and now 15000 give newTimeout 2000.
                long timeout = localPushServerProxy.getKeepaliveMillis() + connInfo.probeWarningMillis;
                long newTimeout = lastActivity + timeout - System.currentTimeMillis();
                lastActivity = 0;

                if (newTimeout > 0) {
                    launch(newTimeout, timPhase);
                    
                }else {
                    // lastActivity was just reset to 0, so this recursion goes at most one level
                    // and ends in the warning branch, unless connectionCheck or warningPending is
                    // set.
                    onTimeout(timPhase);
                }
            }
        }
        
        /**
         * All controllers share the static activityTimer. It must already be prepared, which the
         * constructor does through prepareTimers.
         */
        private void launch(long millis, final int currPhase) {
            activityTimer.schedule(new TimerTask() {
                public void run() {
                    onTimeout(currPhase);
                }
            }, millis);
        }

        /**
         * Listener callbacks go to the single-thread notificationsSender. They run in submission
         * order and outside this controller's lock, which onTimeout holds on the timer thread.
         */
        private void onStreamingResponse() {
            notificationsSender.execute(new Runnable() {
                public void run() {
                    actionsLogger.finer("Notifying return on the current connection");
                    serverListener.onStreamingReturned();
                }
            });
        }

        private void onNoActivity() {
            notificationsSender.execute(new Runnable() {
                public void run() {
                    PushServerException e = new PushServerException(10);
                    // Returning true from onFailure disposes the proxy. Returning false leaves the
                    // session to the listener.
                    if (serverListener.onFailure(e)) {
                        sessionLogger.fine("Terminating session " + localPushServerProxy.getSessionId() + " because of an activity timeout");
                        localPushServerProxy.dispose(true);
                    }
                }
            });
        }

        private void onConnectionTimeout(final boolean isFirstConn) {
            notificationsSender.execute(new Runnable() {
                public void run() {
                    if (isFirstConn) {
                        actionsLogger.finer("Notifying a timeout check on the current connection");
                        serverListener.onConnectTimeout();
                        
                    } else if (serverListener.onReconnectTimeout()){
                        sessionLogger.fine("Terminating session " + localPushServerProxy.getSessionId() + " because of a reconnection timeout");
                        localPushServerProxy.dispose(true);
                    }
                }
            });
        }
        
        private void onActivityWarning(final boolean isStart) {
            notificationsSender.execute(new Runnable() {
                public void run() {
                    if (serverListener.onActivityWarning(isStart)) {
                        if (isStart) {
                            sessionLogger.fine("Session " + localPushServerProxy.getSessionId() + " stalled");
                            
                        }else {
                            sessionLogger.fine("Session " + localPushServerProxy.getSessionId() + " no longer stalled");
                        }
                    }
                }
            });
        }
    }

    class SessionActivityManager {
        private boolean terminated = false;

        void start() {
            // Arms keepalive monitoring before the listening thread starts reading.
            activityController.onConnectionReturned();
            sessionLogger.fine("Listening for updates on session " + localPushServerProxy.getSessionId());
            new Thread("Soldanor listening thread") {
                public void run() {
                    runSession();
                }
            }.start();
        }

        /**
         * Returns true to keep reading. terminated guarantees onClose fires once.
         * PushLengthException neither sets terminated nor calls onClose, so the caller can still
         * rebind.
         */
        private boolean runEvent() throws PushLengthException {
            if (terminated) {
                // possibly already terminated by a previous call that raised a PushLengthException
                return false;
            }

            try {
                if (waitEvent(activityController)) {
                    return true;
                }
                terminated = true;

            }catch(PushLengthException e) {
                throw e;
                
            }catch(Throwable t) {
                terminated = true;

                PushServerException e = new PushServerException(12, t);

                protLogger.log(Level.FINER, "Error in received data", t);
                sessionLogger.severe("Unrecoverable error while listening to data in session " + localPushServerProxy.getSessionId());
                serverListener.onFailure(e);
            } finally {
                if (terminated) {
                    activityController.stopKeepalives();
                    serverListener.onClose();
                }
            }
            return false;
        }

        /**
         * Waits the latency the Server suggested before rebinding. An interrupt only cuts the wait
         * short, and the rebind still goes ahead.
         */
        private boolean resumeSession(long latency) {
            if (terminated) {
                // possibly already terminated by a previous call that raised a PushLengthException
                return false;
            }

            if (latency > 0) {
                try {
                    Thread.sleep(latency);
                } catch (InterruptedException x) { }
            }
            try {
                if (!rebind(activityController)) {
                    terminated = true;
                    return false;
                }
                // After a successful rebind, keepalive monitoring restarts for the new stream.
                activityController.onConnectionReturned();

            }catch(Throwable t) {
                terminated = true;

                PushServerException e = new PushServerException(12, t);

                protLogger.log(Level.FINER, "Error in received data", t);
                sessionLogger.severe("Unrecoverable error while trying to rebind to session " + localPushServerProxy.getSessionId());
                serverListener.onFailure(e);
                return false;
            } finally {
                if (terminated)
                    serverListener.onClose();
            }
            return true;
        }

        private void runSession() {
            HttpProvider.AsyncStream as = localPushServerProxy.getAsyncStream();

            // A null async stream means the proxy offers only blocking reads.
            if (as == null) {

                // Blocking mode: read until runEvent says stop. After a length limit, resume and,
                // if that succeeds, keep reading on the same thread.
                while(true) {
                    try {
                        while(runEvent());
                        break;
                    } catch (PushLengthException e) {
                        // will continue the session on the basis of the suggested latency
                        if (!resumeSession(e.getHoldingMillis()))
                            break;
                    }
                }

            } else {
                // Async mode: returning false stops the pooled consumer. The rebind runs on a
                // fresh thread, and runSession there fetches the stream anew.
                as.startAsync(new HttpProvider.LineConsumer() {
                    public boolean consume() {
                        try {
                            return runEvent();

                        } catch (PushLengthException e1) {
                            // will continue the session on the basis of the suggested latency
                            // in another clean thread (to give the pooled one a rest)
                            new Thread("Soldanor rebinding thread") {
                                public void run() {
                                    if (resumeSession(e1.getHoldingMillis())) {
                                        runSession();
                                    }
                                }
                            }.start();
                            return false;
                        }
                    }
                });
            }
        }
    }
    
//###############################
}
