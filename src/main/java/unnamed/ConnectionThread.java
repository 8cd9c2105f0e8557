/*
 * Performs one HTTP request for a ReportEntry on its own thread and, on success, adds the entry to
 * the TaskScheduler's result list. run drives up to three attempts through tryConnection. Each
 * attempt builds a fresh client and either reads a URL-only response, or posts the entry's XML and
 * validates the reply. finish locks the request, queues it and closes the connection. The timer,
 * the request and finish are also reachable through static accessors.
 */
package unnamed;

class ConnectionThread extends Thread {

    private final TaskScheduler owner;
    private ReportEntry request;
    private byte[] body; //response
    private HttpClient connection;
    private byte postMode;
    private long timeoutStart;
    private boolean finished;
    private int retries;

    ConnectionThread(TaskScheduler owner, ReportEntry request) {
        this.owner = owner;
        body = null;
        retries = 0;
        // postMode 1 is the default and switches to 0 when the request is URL-only, so no
        // body is posted for it.
        postMode = 1;
        finished = false;
        this.request = request;
        // timeoutStart starts at creation time and is pushed 30000 ms ahead only while a blocking read
        // runs (see tryConnection).
        timeoutStart = System.currentTimeMillis();

        if (this.request.isUrlOnly()) {
            postMode = 0;
        }
    }

    /**
     * User-Agent falls back to a fixed MIDP string when the platform property is absent.
     * Content-Length is set only for posting requests and is the byte length of the same XML that
     * tryConnection later writes.
     */
    private void setupHeaders() {

        connection = new HttpClient();
        resetConnection();
        connection.clearHeaders();
        connection.setMode(postMode);
        String platform = java.lang.System.getProperty("microedition.platform");
        if (platform != null) {
            connection.setHeader("User-Agent", platform);
        } else {
            connection.setHeader("User-Agent", "MIDP 2.0");
        }
        if (postMode == 1 && !request.isUrlOnly()) {
            connection.setHeader("Content-Length", "" + request.toXml().getBytes().length);
        }
        connection.setHeader("Connection", "keep-alive");
        connection.setHeader("Accept", "*/*");
    }

    public void run() {
        try {
            // Each pass is one attempt, and success returns at once. After a failure the thread
            // waits 500 ms, counts the retry, closes the connection and waits again. When retries
            // reaches 3 the request is marked lagged and the loop exits.
            while (retries < 3) {
                if (tryConnection()) {
                    return;
                } else {
                    AppController.getInstance().getCanvas().onMessage("×http-nextConn");
                    sleep(500);
                    AppController.getInstance().getCanvas().onMessage("--sleeping1--");
                    retries++;
                    if (retries >= 3) {
                        request.setLagged(true);
                    }
                    resetConnection();
                    // A request that can no longer be used leaves through finish, so it is still
                    // locked and, unless its sequence is excluded there, queued.
                    if (!request.canUse()) {
                        finish();
                        return;
                    }

                    if (retries < 3) {
                        AppController.getInstance().getCanvas().onMessage("--sleeping2--");
                    }
                    sleep(500);
                    // The two special sequences get an extra 500 ms pause and stop retrying when
                    // the scheduler mode is the one that does not match them (mode 2 for 31415,
                    // mode 1 for 92653).
                    if ((request.getSequence() == 31415) || (request.getSequence() == 92653)) {
                        sleep(500);
                        if (((TaskScheduler.mode == 2) && (request.getSequence() == 31415))
                                || ((TaskScheduler.mode == 1) && (request.getSequence() == 92653))) {
                            finish();
                            return;
                        }
                    }
                }
            }
        } catch (java.lang.Exception ex) {
        }
    }

    private boolean tryConnection() {
        try {
            AppController.getInstance().getCanvas().onMessage("×http-conn");
            AppController.getInstance().getCanvas().onMessage("----one conn begin----");
            TaskScheduler.setConnected(owner, true);
            setupHeaders();
            boolean retValue;
            String url = request.getText();
            // In mode 0 the two special sequences choose their own mode: 31415 gives 1 and 92653
            // gives 2. Any other sequence in mode 0 fails the attempt without opening. The boolean
            // passed to open is true only for mode 1.
            int mode = TaskScheduler.mode;
            if (mode == 0) {
                if (request.getSequence() == 31415) {
                    mode = 1;
                } else if (request.getSequence() == 92653) {
                    mode = 2;
                }
            }
            if (mode == 0) {
                return false;
            }
            if (request.canUse()) {
                retValue = connection.open(url, mode == 1);
            } else {
                return false;
            }
            if (!retValue) {
                return false;
            }
            // URL-only requests skip the post, and any body longer than 3 bytes is accepted
            // without the compression and trailer checks below.
            if (request.isUrlOnly()) {

                if (connection != null) {
                    // While the read blocks, timeoutStart stays 30000 ms ahead. Afterwards it has
                    // moved forward only by the time the read took, e.g. a 1200 ms read leaves it
                    // 1200 ms later.
                    timeoutStart += 30000L;
                    if (connection.openInput(request.getSequence()) && request.canUse()) {
                        long time = System.currentTimeMillis();
                        body = connection.readResponse();
                        long delta = System.currentTimeMillis() - time;
                        timeoutStart += delta;
                        timeoutStart -= 30000L;
                    }
                    if (request.canUse() && body != null && body.length > 3) {
                        FlowMonitor.getInstance().addBytes(body);
                        request.setData(body);
                        finish();
                        return true;
                    }
                }
                return false;
            }
            String handShake = request.toXml();
            AppController.getInstance().getCanvas().onMessage("××begin post××");
            if (handShake == null || !connection.write(handShake.getBytes()) || !request.canUse()) {
                return false;
            }
            AppController.getInstance().getCanvas().onMessage("**post ok**");
            if (connection == null) {
                return false;
            }

            timeoutStart += 30000L;
            if (connection.openInput(request.getSequence()) && request.canUse()) {
                AppController.getInstance().getCanvas().onMessage("**openByte end**");
                long time = System.currentTimeMillis();
                body = connection.readResponse();
                long delta = System.currentTimeMillis() - time;
                timeoutStart += delta;
                timeoutStart -= 30000L;
            }

            AppController.getInstance().getCanvas().onMessage("**大部分 end**");

            if (!request.canUse()) {
                return false;
            }

            retValue = true;
            int size = (body == null ? 0 : body.length);
            // Replies of 10 bytes or fewer are rejected, both here and again after inflation.
            if (size <= 10) {
                return false;
            }

            // A first byte of 1 sends the reply through GzipInflater, timed the same way as the
            // reads. If inflation throws, retValue becomes false but body keeps the received
            // bytes, so the checks below still run and the attempt fails.
            if (body[0] == 1) {
                timeoutStart += 30000L;
                long time = System.currentTimeMillis();
                try {
                    body = GzipInflater.inflate(body, 1);
                } catch (Exception ex1) {
                    retValue = false;
                }
                long delta = System.currentTimeMillis() - time;
                timeoutStart += delta;
                timeoutStart -= 30000L;
                size = body.length;
            }
            if (size <= 10) {
                return false;
            }

            // The last four bytes must equal delimitersOf(owner)[0..3] in order; i=4 compares
            // body[size-4] with element 0.
            for (int i = 4; i > 0; i--) {
                if (body[size - i] != TaskScheduler.delimitersOf(owner)[4 - i]) {
                    retValue = false;
                }
            }

            if (retValue == false || !request.canUse()) {
                return false;
            }

            // The two special sequences also need a reply of at least 150 bytes.
            if (((request.getSequence() == 31415) || (request.getSequence() == 92653)) && (body.length < 150)) {
                return false;
            }

            FlowMonitor.getInstance().addBytes(body);
            request.setData(body);
            finish();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private void resetConnection() {
        try {
            body = null;
            if (connection != null) {
                connection.closeOutput();
                connection.closeInput();
                connection.closeConnection();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The finished flag makes the lock, the queueing and setConnected(false) happen once, while
     * later calls only close the connection again. The entry is added while holding
     * resultsLockOf(owner). A special sequence that does not match the current mode is locked but
     * not queued.
     */
    private void finish() {
        try {
            if (!finished) {
                finished = true;
                request.setLocked(true);
                if (!((TaskScheduler.mode == 2 && request.getSequence() == 31415) || (TaskScheduler.mode == 1 && request.getSequence() == 92653))) {
                    synchronized (TaskScheduler.resultsLockOf(owner)) {
                        TaskScheduler.resultsOf(owner).addElement(request);
                    }
                }
                TaskScheduler.setConnected(owner, false);
            }
            resetConnection();
            System.gc();
        } catch (Exception ee) {
        }
    }

    /**
     * These static accessors let code holding a ConnectionThread read its timer and request and
     * force finish from outside the thread.
     */
    static long getTimeoutStart(ConnectionThread thread) {
        return thread.timeoutStart;
    }

    static ReportEntry getRequest(ConnectionThread thread) {
        return thread.request;
    }

    static void finishConnection(ConnectionThread thread) {
        thread.finish();
    }
}
