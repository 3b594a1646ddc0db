/*
 * Turns client operations into HTTP POST requests built from parameter maps, and parses the
 * line-based text the server sends back. callSession or callResync opens the stream connection,
 * and readSessionId then reads its header block into the proxy info that every later request is
 * addressed with. Control and message requests go through one of two BatchManager instances and
 * doControlRequest, and checkAnswer checks the reply. On the open stream, waitCommand filters each
 * line and parsePushData turns data lines into update events. The copied connection info and both
 * managers are shared state: the constraints are replaced by resync and constrain calls, and the
 * request limit is set while the session header is read.
 */
package com.soldanor.ls_client;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/* ****************************************************************************
*
*  P R O T O C O L    T R A N S L A T O R
*
******************************************************************************/

// Logs:
//  whenever possible use streamLogger; use protLogger for specific protocol evaluations


/*
 * Class to translate method calls into Soldanor requests and answers/events back into events.
 */
class PushServerTranslator {

    /**
     * Connection-level tracing such as raw lines read and connections closed goes to this logger;
     * protocol decisions go to the next one.
     */
    private static Logger streamLogger = Logger.getLogger("com.soldanor.ls_client.stream");
    private static Logger protLogger = Logger.getLogger("com.soldanor.ls_client.protocol");

    /* ************************************************************************
    *
    *  D A T A     D E F I N I T I O N S
    *
    ************************************************************************** */

    private final ConnectionInfo info;
    /**
     * Carries subscription and control operations sent to the control endpoint; its size limit
     * comes from the RequestLimit header line.
     */
    private final BatchManager batchManager = new BatchManager();
    /**
     * Kept apart from batchManager because messages go to the send_message endpoint, so a control
     * batch and a message batch can be open at the same time.
     */
    private final BatchManager mexBatchManager = new BatchManager();

    /* ************************************************************************
    *
    *  P R E P A R I N G   A N D   C O N F I G U R A T I O N
    *
    ************************************************************************** */

    PushServerTranslator(ConnectionInfo info) throws PushConnException {
        // The trimming below and later constraint updates are applied to the object returned by
        // clone(), not to the caller's reference.
        this.info = (ConnectionInfo)info.clone();

        // Every request address is built from this URL, so a missing value is rejected here rather
        // than as a broken request later.
        if (this.info.pushServerUrl == null) {
            throw new PushConnException("Connection property 'pushServerUrl' not set");
        }

        // Strips every trailing slash, so a configured URL that ends in "//" becomes its bare form
        // and appending "/soldanor/..." does not give a doubled slash.
        while (this.info.pushServerUrl.endsWith("/")) {
            this.info.pushServerUrl = this.info.pushServerUrl.substring(0, this.info.pushServerUrl.length() - 1);
        }

        // The control URL is optional; when it is null, readSessionId falls back to pushServerUrl.
        if (this.info.pushServerControlUrl != null) {
            while (this.info.pushServerControlUrl.endsWith("/")) {
                this.info.pushServerControlUrl = this.info.pushServerControlUrl.substring(0, this.info.pushServerControlUrl.length() - 1);
            }
        }
    }

    /* ************************************************************************
    *
    *  R E Q U E S T   A N D   A N S W E R
    *
    ************************************************************************** */

    /* call */

    InputStream callSession() throws PushServerException, PushUserException, PushConnException {
        // User and password are sent only when set, while the adapter set is always sent.
        HashMap params = new HashMap();
        if (info.user != null) {
            params.put("LS_user", info.user);
        }
        if (info.password != null) {
            params.put("LS_password", info.password);
        }
        params.put("LS_adapter_set", info.getAdapterSet());
        addConnectionProperties(params, info);
        addConstraints(params, info.constraints);

        // The session is created on the main push URL; control traffic later uses the address
        // chosen in readSessionId.
        String requestAddr = info.pushServerUrl + "/soldanor/create_session.txt";
        HttpProvider httpProvider = new HttpProvider(requestAddr);
        protLogger.fine("Opening stream connection");
        if (protLogger.isLoggable(Level.FINER)) {
            protLogger.finer("Connection params: " + params);
        }

        // The stream it returns is meant to be read first by readSessionId and then line by line
        // through waitCommand.
        return httpProvider.doPost(params, true);
    }

    /**
     * Rebinds an existing session on a new stream connection, identified only by its session id.
     * Given constraints replace the stored ones before the parameters are built, so later requests
     * also use them; with null the previous constraints are sent again.
     */
    InputStream callResync(PushServerProxy.PushServerProxyInfo proxyInfo, ConnectionConstraints newConstraints)
                                              throws PushServerException, PushUserException, PushConnException {
        HashMap params = new HashMap();
        params.put("LS_session", proxyInfo.sessionId);
        if (newConstraints != null) {
            info.constraints = (ConnectionConstraints)newConstraints.clone();
        }
        addConnectionProperties(params, info);
        addConstraints(params, info.constraints);

        // Sent to the address the proxy info holds for rebinding, not to the configured push URL.
        String requestAddr = proxyInfo.rebindAddress + "/soldanor/bind_session.txt";
        HttpProvider httpProvider = new HttpProvider(requestAddr);
        protLogger.fine("Opening stream connection to rebind current session");
        if (protLogger.isLoggable(Level.FINER)) {
            protLogger.finer("Rebinding params: " + params);
        }

        return httpProvider.doPost(params, true);
    }

    /**
     * Only the maximum bandwidth is sent; a null value sends no parameter and leaves the server
     * default in place.
     */
    private static void addConstraints(HashMap params, ConnectionConstraints theConstraints) {
        if (theConstraints.maxBandwidth != null) {
            params.put("LS_requested_max_bandwidth", theConstraints.maxBandwidth.toString());
        }
    }

    /**
     * Adds the stream tuning parameters shared by session creation and rebinding. Zero or negative
     * content length and keepalive values are left out.
     */
    private static void addConnectionProperties(HashMap params, ConnectionInfo theConnectionInfo) {
        if (theConnectionInfo.contentLength > 0) {
            params.put("LS_content_length", Long.toString(theConnectionInfo.contentLength));
        }
        if (theConnectionInfo.keepaliveMillis > 0) {
            params.put("LS_keepalive_millis", Long.toString(theConnectionInfo.keepaliveMillis));
        }

        // In polling mode a polling interval is always sent: a zero or negative pollingMillis is
        // sent as "0". The idle time is sent only when positive.
        if (theConnectionInfo.isPolling) {
            params.put("LS_polling", "true");
            if (theConnectionInfo.pollingMillis > 0) {
                params.put("LS_polling_millis", Long.toString(theConnectionInfo.pollingMillis));
            } else {
                params.put("LS_polling_millis", "0");
            }
            if (theConnectionInfo.pollingIdleMillis > 0) {
                params.put("LS_idle_millis", Long.toString(theConnectionInfo.pollingIdleMillis));
            }
        }

        // Added on every create and bind request, whatever the other settings are.
        params.put("LS_report_info", "true");
    }

    /**
     * Reads the header lines at the start of a stream, up to the first blank line, and builds the
     * proxy info used for all later requests on the session.
     */
    PushServerProxy.PushServerProxyInfo readSessionId(MyLineReader in)
                                                            throws PushServerException, PushConnException {
        protLogger.fine("Reading stream connection info");
        long keepaliveMillis = 0;
        String rebindAddress = null;
        String sessionId = null;

        // A null line means the stream ended before the blank line that closes the header, so the
        // session cannot be set up.
        for (;;) {
            String str = in.readLine();
            streamLogger.finest("Read info line: " + str);
            if (str == null) {
                throw new PushServerException(4);
            } else if (str.trim().equals("")) {
                break;
            } else if (str.startsWith("SessionId:")) {
                // The value is taken verbatim after the colon with no trimming, so any space after
                // the colon becomes part of the id.
                sessionId = str.substring("SessionId:".length());
            } else if (str.startsWith("ControlAddress:")) {
                rebindAddress = str.substring("ControlAddress:".length());
            } else if (str.startsWith("KeepaliveMillis:")) {
                str = str.substring("KeepaliveMillis:".length());
                try {
                    keepaliveMillis = Long.parseLong(str);
                } catch (NumberFormatException exc) {
                    throw new PushServerException(7);
                }
            } else if (str.startsWith("MaxBandwidth:")) {
                // ignored
            } else if (str.startsWith("RequestLimit:")) {
                // Both batch managers get the same limit, so control batches and message batches
                // are sized alike.
                str = str.substring("RequestLimit:".length());
                int max;
                try {
                    max = Integer.parseInt(str);
                } catch (NumberFormatException exc) {
                    throw new PushServerException(7);
                }
                streamLogger.finer("Using " + max + " as the request maximum length");
                batchManager.setLimit(max);
                mexBatchManager.setLimit(max);
            } else {
                // Unknown header lines are logged and skipped, so new server properties do not
                // break the client.
                protLogger.fine("Discarded unknown property: " + str);
            }
        }

        // The other header lines are optional, but without a session id no request could be
        // addressed.
        if (sessionId == null) {
            throw new PushServerException(7);
        }

        // Requests go to the configured control URL when one is set and otherwise to the push URL,
        // while rebinding always starts from the push URL.
        String requestAddr;
        if (info.pushServerControlUrl != null) {
            requestAddr = info.pushServerControlUrl;
        } else {
            requestAddr = info.pushServerUrl;
        }
        String bindAddr = info.pushServerUrl;

        // With handling enabled, a ControlAddress value replaces only the host of both URLs.
        // Protocol, port and path are kept, and a port of -1 (none given) stays absent.
        // MalformedURLException is an IOException, so a bad URL or host surfaces as a connection
        // error.
        if (rebindAddress != null && info.enableControlLinkHandling) {
            try {
                URL requestURL = new URL(requestAddr);
                URL requestURLnew = new URL(requestURL.getProtocol(), rebindAddress, requestURL.getPort(), requestURL.getFile());
                requestAddr = requestURLnew.toExternalForm();

                URL bindURL = new URL(bindAddr);
                URL bindURLnew = new URL(bindURL.getProtocol(), rebindAddress, bindURL.getPort(), bindURL.getFile());
                bindAddr = bindURLnew.toExternalForm();
            } catch (IOException exc) {
                throw new PushConnException(exc);
            }
        }

        PushServerProxy.PushServerProxyInfo proxyInfo = new PushServerProxy.PushServerProxyInfo(sessionId, requestAddr, bindAddr, rebindAddress, keepaliveMillis);

        if (protLogger.isLoggable(Level.FINER)) {
            protLogger.finer("Using info: " + proxyInfo);
        }
        return proxyInfo;
    }

    /**
     * Sends one message outside any batch and waits for its reply on a connection of its own.
     */
    void callSendMessageRequest(PushServerProxy.PushServerProxyInfo proxyInfo, String message)
                                               throws PushServerException, PushUserException, PushConnException {
        HashMap params = new HashMap();
        params.put("LS_session", proxyInfo.sessionId);
        params.put("LS_message", message);

        String requestAddr = proxyInfo.controlAddress + "/soldanor/send_message.txt";
        MyLineReader resp = mexBatchManager.getNotBatchedAnswer(requestAddr, params);
        try {
            // An END reply makes no sense for a single request, so it is reported as a server
            // error.
            checkAnswer(resp);
        } catch (PushEndException exc) {
            throw new PushServerException(7);
        } finally {
            // The reply is closed whatever checkAnswer does, and a failure while closing is only
            // logged, so it cannot hide the real outcome.
            try {
                streamLogger.finer("Closing message connection");
                resp.close();
            } catch (Throwable exc) {
                streamLogger
                    .log(Level.FINER, "Error closing message connection", exc);
            }
        }
    }

    /**
     * Unlike callSendMessageRequest, this carries a sequence and a progressive number and may join
     * an open message batch when a monitor is given.
     */
    void callGuaranteedSendMessageRequest(PushServerProxy.PushServerProxyInfo proxyInfo, String progressive, MessageManager msgManager, BatchMonitor batchMonitor) throws PushServerException, PushUserException, PushConnException, SubscrException {
        HashMap params = new HashMap();
        params.put("LS_session", proxyInfo.sessionId);
        params.put("LS_message", msgManager.getMessage());
        params.put("LS_sequence", msgManager.getSequence());
        params.put("LS_msg_prog", progressive);
        // A timeout of -1 or less sends no LS_max_wait, while 0 is sent as "0".
        if (msgManager.getDelayTimeout() > -1) {
            params.put("LS_max_wait", String.valueOf(msgManager.getDelayTimeout()));
        }
        doControlRequest(proxyInfo, params, "/soldanor/send_message.txt", batchMonitor, mexBatchManager);
    }

    /**
     * Destroy and constrain always go out unbatched, through the control manager's direct path.
     */
    void callDestroyRequest(PushServerProxy.PushServerProxyInfo proxyInfo)
                                throws PushServerException, PushUserException, PushConnException {
        HashMap params = new HashMap();
        params.put("LS_session", proxyInfo.sessionId);
        params.put("LS_op", "destroy");

        String requestAddr = proxyInfo.controlAddress + "/soldanor/control.txt";
        MyLineReader resp = batchManager.getNotBatchedAnswer(requestAddr, params);
        try {
            checkAnswer(resp);
        } catch (PushEndException exc) {
            throw new PushServerException(7);
        } finally {
            try {
                streamLogger.finer("Closing destroy connection");
                resp.close();
            } catch (Throwable exc) {
                streamLogger.log(Level.FINER, "Error closing destroy connection", exc);
            }
        }
    }

    void callConstrainRequest(PushServerProxy.PushServerProxyInfo proxyInfo,
                              ConnectionConstraints newConstraints)
                                                throws PushServerException, PushUserException, PushConnException {
        HashMap params = new HashMap();
        params.put("LS_session", proxyInfo.sessionId);
        params.put("LS_op", "constrain");
        // The stored constraints are replaced before the request is sent, so a later callResync
        // sends the new values even if this request fails.
        info.constraints = (ConnectionConstraints)newConstraints.clone();
        addConstraints(params, info.constraints);

        String requestAddr = proxyInfo.controlAddress + "/soldanor/control.txt";
        MyLineReader resp = batchManager.getNotBatchedAnswer(requestAddr, params);
        try {
            checkAnswer(resp);
        } catch (PushEndException exc) {
            throw new PushServerException(7);
        } finally {
            try {
                streamLogger.finer("Closing constrain connection");
                resp.close();
            } catch (Throwable exc) {
                streamLogger.log(Level.FINER, "Error closing constrain connection", exc);
            }
        }
    }

    /**
     * Builds one "add" operation for a subscription to a single group of items, with optional
     * fields sent only when set.
     */
    void callTableRequest(PushServerProxy.PushServerProxyInfo proxyInfo,
                          String adapter, TableManager tableManager, BatchMonitor batchMonitor)
                                        throws PushServerException, PushUserException, PushConnException, SubscrException {
        HashMap params = new HashMap();
        params.put("LS_session", proxyInfo.sessionId);
        params.put("LS_op", "add");
        params.put("LS_table", adapter);
        params.put("LS_id", tableManager.getGroup());
        params.put("LS_mode", tableManager.getMode());
        params.put("LS_schema", tableManager.getSchema());
        if (tableManager.getDataAdapter() != null) {
            params.put("LS_data_adapter", tableManager.getDataAdapter());
        }
        if (tableManager.getSelector() != null) {
            params.put("LS_selector", tableManager.getSelector());
        }
        // A distinct snapshot length, when set, is sent in place of "true". With snapshot off, no
        // LS_Snapshot parameter is sent.
        if (tableManager.isSnapshot()) {
            if (tableManager.getDistinctSnapshotLength() != null) {
                params.put("LS_Snapshot", tableManager.getDistinctSnapshotLength().toString());
            } else {
                params.put("LS_Snapshot", "true");
            }
        }
        if (tableManager.getStart() != null) {
            params.put("LS_start", tableManager.getStart().toString());
        }
        if (tableManager.getEnd() != null) {
            params.put("LS_end", tableManager.getEnd().toString());
        }
        // "unfiltered" takes precedence, so a max frequency is ignored when the subscription is
        // unfiltered.
        if (tableManager.isUnfiltered()) {
            params.put("LS_requested_max_frequency", "unfiltered");
        } else if (tableManager.getMaxFrequency() != null) {
            params.put("LS_requested_max_frequency", tableManager.getMaxFrequency().toString());
        }
        if (tableManager.getMaxBufferSize() != null) {
            params.put("LS_requested_buffer_size", tableManager.getMaxBufferSize().toString());
        }

        doControlRequest(proxyInfo, params, batchMonitor);
    }

    /**
     * Subscribes several items in one "add" request with 1-based numbered parameters. With 2 items
     * this yields LS_table1, LS_id1, LS_table2 and LS_id2. localNames must hold at least
     * getNumItems() entries.
     */
    void callItemsRequest(PushServerProxy.PushServerProxyInfo proxyInfo, String[] localNames, VirtualTableManager vtableManager, BatchMonitor batchMonitor) throws PushServerException, PushUserException, PushConnException, SubscrException {
        HashMap params = new HashMap();
        params.put("LS_session", proxyInfo.sessionId);
        params.put("LS_op", "add");
        params.put("LS_mode", vtableManager.getMode());
        params.put("LS_schema", vtableManager.getSchema());
        if (vtableManager.getDataAdapter() != null) {
            params.put("LS_data_adapter", vtableManager.getDataAdapter());
        }

        for (int i = 0; i < vtableManager.getNumItems(); i++) {
            params.put("LS_table" + (i + 1), localNames[i]);
            params.put("LS_id" + (i + 1), vtableManager.getItemName(i));
            // Selector, snapshot, frequency and buffer settings come from the manager, not the
            // item, so every numbered item gets the same values.
            if (vtableManager.getSelector() != null) {
                params.put("LS_selector" + (i + 1), vtableManager.getSelector());
            }
            if (vtableManager.isSnapshot()) {
                if (vtableManager.getDistinctSnapshotLength() != null) {
                    params.put("LS_Snapshot" + (i + 1), vtableManager.getDistinctSnapshotLength().toString());
                } else {
                    params.put("LS_Snapshot" + (i + 1), "true");
                }
            }
            if (vtableManager.isUnfiltered()) {
                params.put("LS_requested_max_frequency" + (i + 1), "unfiltered");
            } else if (vtableManager.getMaxFrequency() != null) {
                params.put("LS_requested_max_frequency" + (i + 1), vtableManager.getMaxFrequency().toString());
            }
            if (vtableManager.getMaxBufferSize() != null) {
                params.put("LS_requested_buffer_size" + (i + 1), vtableManager.getMaxBufferSize().toString());
            }
        }

        doControlRequest(proxyInfo, params, batchMonitor);
    }

    /**
     * Only the maximum frequency can be reconfigured. Without it the method returns before any
     * request is made, and the numbered table parameters are thrown away.
     */
    void callReconf(PushServerProxy.PushServerProxyInfo proxyInfo, String[] localNames, SubscriptionConstraints constraints) throws PushServerException, PushUserException, PushConnException, SubscrException {
        HashMap params = new HashMap();
        params.put("LS_session", proxyInfo.sessionId);
        params.put("LS_op", "reconf");
        for (int i = 0; i < localNames.length; i++) {
            params.put("LS_table" + (i + 1), localNames[i]);
        }
        if (constraints.maxFrequency != null) {
            params.put("LS_requested_max_frequency", constraints.maxFrequency.toString());
        } else {
            return;
        }

        // A null monitor makes this request go out unbatched.
        doControlRequest(proxyInfo, params, null);
    }

    /**
     * Deletes the listed tables in a single request using the same 1-based numbering as
     * callItemsRequest.
     */
    void callDelete(PushServerProxy.PushServerProxyInfo proxyInfo, String[] localNames, BatchMonitor batchMonitor) throws PushServerException, PushUserException, PushConnException, SubscrException {
        HashMap params = new HashMap();
        params.put("LS_session", proxyInfo.sessionId);
        params.put("LS_op", "delete");
        for (int i = 0; i < localNames.length; i++) {
            params.put("LS_table" + (i + 1), localNames[i]);
        }

        doControlRequest(proxyInfo, params, batchMonitor);
    }

    /**
     * Shortcut for the control endpoint and the control batch manager.
     */
    private void doControlRequest(PushServerProxy.PushServerProxyInfo proxyInfo, HashMap params, BatchMonitor batchMonitor) throws PushServerException, PushUserException, PushConnException, SubscrException {
        doControlRequest(proxyInfo, params, "/soldanor/control.txt", batchMonitor, batchManager);
    }

    /**
     * The batchManager parameter hides the field, so the manager passed in is used here; this is
     * how message requests reach mexBatchManager.
     */
    private void doControlRequest(PushServerProxy.PushServerProxyInfo proxyInfo, HashMap params, String suff, BatchMonitor batchMonitor, BatchManager batchManager) throws PushServerException, PushUserException, PushConnException, SubscrException {
        String requestAddr = proxyInfo.controlAddress + suff;
        MyLineReader resp;
        // With a monitor the request may join the open batch and wait for its share of the batch
        // reply; without one it is sent alone.
        if (batchMonitor != null) {
            resp = batchManager.getAnswer(requestAddr, params, batchMonitor);
        } else {
            resp = batchManager.getNotBatchedAnswer(requestAddr, params);
        }
        try {
            checkAnswer(resp);
        } catch (PushEndException exc) {
            throw new PushServerException(7);
        } finally {
            try {
                // Closing is logged only for unbatched readers, but close() is still called on a
                // batched reader.
                if (! (resp instanceof BatchingHttpProvider.BatchedLineReader)) {
                    streamLogger.finer("Closing control connection");
                }
                resp.close();
            } catch (Throwable exc) {
                streamLogger.log(Level.FINER, "Error closing control connection", exc);
            }
        }
    }

    /**
     * Control and message batches are started at their own endpoint addresses. Requests added
     * before closeControlBatch or closeMessageBatch can share one HTTP request.
     */
    void startControlBatch(PushServerProxy.PushServerProxyInfo proxyInfo) {
        String requestAddr = proxyInfo.controlAddress + "/soldanor/control.txt";
        batchManager.startBatch(requestAddr);
    }

    void startMessageBatch(PushServerProxy.PushServerProxyInfo proxyInfo) {
        String requestAddr = proxyInfo.controlAddress + "/soldanor/send_message.txt";
        mexBatchManager.startBatch(requestAddr);
    }

    void closeControlBatch() {
        batchManager.closeBatch();
    }

    void closeMessageBatch() {
        mexBatchManager.closeBatch();
    }

    /**
     * Aborts both batches together, so neither manager keeps requests queued for a session that is
     * being dropped.
     */
    void abortBatches() {
        batchManager.abortBatch();
        mexBatchManager.abortBatch();
    }

    /* elaborate */

    void checkAnswer(MyLineReader resp) throws PushConnException, PushServerException, PushUserException, PushEndException {
        // The first line of a control or message reply gives the outcome, and any further lines
        // depend on it.
        String command = resp.readLine();
        streamLogger.finest("Read answer: " + command);

        if (command == null) {
            throw new PushServerException(6);
        } else if (command.equals("OK")) {
            protLogger.fine("Request successful");
        } else if (command.equals("ERROR")) {
            // An ERROR reply has a numeric code line and an optional message line; a missing
            // message becomes "Request refused". A code that is not a number is a protocol error,
            // not a user error.
            String code = resp.readLine();
            streamLogger.finest("Read error code: " + code);
            if (code == null) {
                throw new PushServerException(4);
            }
            String msg = resp.readLine();
            streamLogger.finest("Read error message: " + msg);
            if (msg == null) {
                msg = "Request refused";
            }
            int icode = 0;
            try {
                icode = Integer.parseInt(code);
            } catch (NumberFormatException exc) {
                protLogger.log(Level.FINER, "Error in received answer", exc);
                throw new PushServerException(5, code);
            }
            throw new PushUserException(icode, msg);
        } else if (command.equals("END")) {
            // END may carry a numeric cause code on its own line. If there is none, or the line is
            // empty, the exception has no code.
            String code = resp.readLine();
            if (code == null || code.length() == 0) {
                streamLogger.finest("Read end with no code");
                throw new PushEndException();
            } else {
                try {
                    int icode = Integer.parseInt(code);
                    streamLogger.finest("Read end with code: " + icode);
                    throw new PushEndException(icode);
                } catch (NumberFormatException exc) {
                    protLogger.log(Level.FINER, "Error in received answer", exc);
                    throw new PushServerException(5, code);
                }
            }
        } else if (command.equals("SYNC ERROR")) {
            throw new PushServerException(8);
        } else {
            throw new PushServerException(5, command);
        }
    }

    /**
     * Reads one stream line and returns it only if it carries data. Null means there is nothing to
     * handle, and loop and end notices come back as exceptions.
     */
    String waitCommand(MyLineReader in)
                                        throws PushConnException, PushLengthException, PushServerException, PushEndException {
        String str = in.readLine();
        if (streamLogger.isLoggable(Level.FINEST)) {
            streamLogger.finest("Read data: " + str);
        }
        // A null line means the stream closed without any END or LOOP notice, which is treated as
        // a connection failure.
        if (str == null) {
            throw new PushConnException("Connection end");
        } else if (str.length() == 0) {
            protLogger.warning("Unexpected empty line; ignored");
            return null;
        } else if (str.equals("PROBE")) {
            protLogger.finest("Got probe event");
            return null;
        } else if (str.startsWith("LOOP")) {
            String arg = str.substring("LOOP".length());
            long nextInterval;
            if (arg.length() == 0) {
                nextInterval = 0;
            } else {
                if (arg.charAt(0) != ' ') {
                    throw new PushServerException(5, str);
                }
                try {
                    nextInterval = Long.parseLong(arg.substring(1));
                } catch (NumberFormatException exc) {
                    throw new PushServerException(5, str);
                }
            }
            // Zero means the stream reached its content length; a positive value is the poll
            // delay. Either way the caller gets it through PushLengthException.
            if (nextInterval == 0) {
                protLogger.fine("Got notification for response content length reached");
            } else {
                protLogger.finer("Poll completed; next in " + nextInterval + " ms");
            }
            throw new PushLengthException(nextInterval);
        } else if (str.startsWith("END")) {
            String arg = str.substring("END".length());
            if (arg.length() == 0) {
                protLogger.fine("Got notification for server originated connection closure with no code");
                throw new PushEndException();
            } else {
                if (arg.charAt(0) != ' ') {
                    throw new PushServerException(5, str);
                }
                try {
                    int endCode = Integer.parseInt(arg.substring(1));
                    protLogger.fine("Got notification for server originated connection closure with code " + endCode);
                    throw new PushEndException(endCode);
                } catch (NumberFormatException exc) {
                    throw new PushServerException(5, str);
                }
            }
        } else {
            return str;
        }
    }

    /**
     * Turns one data line into an update event: a message outcome, a command (end-of-snapshot or
     * overflow), or a row of field values.
     */
    ServerUpdateEvent parsePushData(String str) throws PushServerException {
        ServerUpdateEvent upd = null;

        if (str.startsWith("MSG")) {
            boolean ok = true;
            // The limit of 6 keeps any commas in an error message in the last field.
            // "MSG,s,3,DONE" gives 4 fields and success. "MSG,s,3,ERR,11,a,b" gives 6 fields with
            // the message "a,b". Any other shape fails.
            String values[] = str.split(",", 6);
            try {
                if (values == null || values.length != 4 || (!values[3].equals("DONE"))) {
                    if (values == null || values.length != 6 || (!values[3].equals("ERR"))) {
                        ok = false;
                    } else {
                        upd = new ServerUpdateEvent(values[1], Integer.parseInt(values[2]), Integer.parseInt(values[4]), values[5]);
                    }
                } else {
                    upd = new ServerUpdateEvent(values[1], Integer.parseInt(values[2]));
                }
            } catch (NumberFormatException exc) {
                ok = false;
            } catch (Throwable exc) {
                ok = false;
            }

            if (!ok) {
                throw new PushServerException(5, str);
            }
        } else {
            String keyInfo;
            String commandInfo = null;
            // Lines with '|' are value rows. Lines without one use the last comma to split off a
            // command, so "2,1,EOS" gives keyInfo "2,1" and command "EOS".
            int sep = str.indexOf('|');
            if (sep == -1) {
                sep = str.lastIndexOf(',');
                if (sep == -1) {
                    throw new PushServerException(5, str);
                }
                keyInfo = str.substring(0, sep);
                commandInfo = str.substring(sep + 1);
            } else {
                keyInfo = str.substring(0, sep);
            }

            // The key part must hold an item and a key split at the first comma; in "2,1|x", item
            // is "2" and key is "1".
            int sep2 = keyInfo.indexOf(',');
            if (sep2 == -1) {
                throw new PushServerException(5, str);
            }
            String item = keyInfo.substring(0, sep2);
            String key = keyInfo.substring(sep2 + 1);

            if (commandInfo != null) {
                if (commandInfo.equals("EOS")) {
                    upd = new ServerUpdateEvent(item, key, true);
                } else if (commandInfo.startsWith("OV")) {
                    try {
                        int limit = Integer.parseInt(commandInfo.substring("OV".length()));
                        upd = new ServerUpdateEvent(item, key, limit);
                    } catch (Exception exc) {
                        throw new PushServerException(5, str);
                    }
                } else {
                    throw new PushServerException(5, str);
                }
            } else {
                upd = new ServerUpdateEvent(item, key);
                // each '|' separator, including a trailing one, opens a value field
                int index2;
                // Walks the '|' separators. For "2,1|a||$|#" the values are "a", unchanged, empty
                // string and null. An empty field between two separators means the value did not
                // change.
                for (int index = sep; index < str.length(); index = index2) {
                    index++;
                    index2 = str.indexOf('|', index);
                    if (index2 == -1) {
                        index2 = str.length();
                    }
                    if (index2 == index) {
                        upd.addValue(ServerUpdateEvent.UNCHANGED);
                    } else {
                        String val = str.substring(index, index2);
                        // A lone "$" means empty string and a lone "#" means null. A longer value
                        // starting with either sign has the sign stripped before unescaping, so
                        // "$$" gives "$".
                        if (val.length() == 1 && val.charAt(0) == '$') {
                            upd.addValue("");
                        } else if (val.length() == 1 && val.charAt(0) == '#') {
                            upd.addValue(null);
                        } else if (val.charAt(0) == '$' || val.charAt(0) == '#') {
                            upd.addValue(deUNIcode(val.substring(1)));
                        } else {
                            upd.addValue(deUNIcode(val));
                        }
                    }
                }
            }
        }

        if (protLogger.isLoggable(Level.FINEST)) {
            protLogger.finest("Read " + upd);
        }
        return upd;
    }

    private static String deUNIcode(String str) throws PushServerException {
        int len = str.length();
        char[] arr = str.toCharArray();

        StringBuffer sb = new StringBuffer(len);
        int offset = 0;
        int index = 0;
        while (index < len) {
            // Scans forward from index for the next backslash; if none is found, the rest of the
            // text is copied and the loop ends.
            int curI = index;
            while (curI < len) {
                if (arr[curI] == '\\') {
                    break;
                }
                curI++;
            }
            if (curI >= len) {
                sb.append(arr, offset, curI - offset);
                index = curI;
                break;
            }
            // Six chars are needed from the backslash: the backslash, 'u' and four hex digits. An
            // escape that ends exactly at the end of the string is still accepted.
            if (curI + 6 > len || arr[curI + 1] != 'u') {
                protLogger.log(Level.FINER, "Encoding error in received answer");
                throw new PushServerException(5, str);
            } else {
                index = curI;
            }
            curI++;
            String sub = new String(arr, index + 2, 4);
            try {
                arr[index] = (char)Integer.parseInt(sub, 16);
            } catch (Exception exc) {
                protLogger.log(Level.FINER, "Encoding error in received answer");
                throw new PushServerException(5, str);
            }
            sb.append(arr, offset, curI - offset);
            // Skips the full six-char escape, and the next copy starts right after it.
            index += 6;
            offset = index;
        }
        return sb.toString();
    }
}
