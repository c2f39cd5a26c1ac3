/*
 * Loads one page on a background thread, either through a gateway server that takes an XML request
 * and answers with a binary stream of headers, markers and tagged page blocks, or directly over
 * HTTP, with WML handed to PageParser. run calls execute pass after pass while a pass asks for
 * another one: a gateway redirect, a switch between direct and gateway mode, a WML redirect or
 * forward, or a partial gateway answer that can be resumed. Each pass picks its path from
 * directMode and resumable. The connection, writer and input fields are shared by every request
 * method here, so closeConnections must run before one of them is reused. Server assignment, phone
 * lookup, per-host request counting with sync posts, image download and preloading of cached pages
 * all feed the same Browser, session and Settings state.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Implements Runnable so the whole load, including retries, redirects and image fetching, runs off
 * the caller's thread; fields are released in run's finally block once the load ends.
 */
public final class PageLoader implements Runnable {

    // ---- Core state ----
    private Browser browser;
    /**
     * Target of the current pass. run may prefix it with Util.gateway in direct mode,
     * parseFragment strips its '#' part, and loadUrl, followRedirect and applyForward rewrite it,
     * so its value changes between passes.
     */
    private String url;
    private String method;
    private String enctype;
    private FormParam[] formParams;
    private String charset;
    private String referer;
    /**
     * Passed to browser.setReload after a block or document has been read, and only when ready is
     * true.
     */
    private boolean forceReload;
    /**
     * When true, the gateway request's uri element carries var="true".
     */
    private boolean isVar;
    /**
     * Set when a pass decides another pass is needed: a gateway redirect or directwap header, text
     * content in direct mode, or a WML redirect or forward. run's loop repeats while it is true
     * and clears it at the start of each pass.
     */
    private boolean done;
    private boolean fromCache;
    /**
     * Value of the gateway's remain header. A value of 1 together with a non-null reqId makes the
     * next pass resumable; execute resets it to 0 once the request has been sent.
     */
    private int remainState = 0;
    /**
     * Request id from the gateway's reqid header; buildRequestXml sends it back as the reqid
     * attribute when the page is not streaming.
     */
    private String reqId;
    /**
     * Holds the object from renderer.makePending between the opening and the closing of opcode 40.
     */
    private Pending pendingState = null;
    /**
     * Non-null between the opening and the closing of opcode 41. Links, inputs, option lists and
     * tag calls made in that span are given this PageState.
     */
    private PageState currentPage = null;
    /**
     * Makes the first favorec command in a pass reset the favourites and later ones only append;
     * parseFragment clears it at the start of every pass.
     */
    private boolean favoriteLoaded;
    /**
     * Kept across passes, because parseFragment only overwrites it when the URL contains '#'.
     * readMarkers appends it to the reported URL, and the parsers use it to find the matching
     * anchor.
     */
    private String fragment;        // URL hash fragment
    /**
     * Checked at every yield point, and each loop returns early once it is true. run sets it to
     * true when the load ends, so the flag also marks a loader that has finished.
     */
    public boolean cancelled;
    /**
     * While true, between the opening and the closing of opcode 2, text opcodes go to
     * renderer.addText and are not laid out as lines.
     */
    private boolean deferred;
    /**
     * True when the URL the gateway reports starts with Util.specialPrefix. The body is then kept
     * raw in Page.stream, and run calls finishLoad instead of showPage.
     */
    private boolean isSpecial;
    /**
     * Only read in this class: when it is non-null, link opcodes also register their slot 0 text
     * as an anchor.
     */
    private String edition;

    // ---- Progress / download state ----
    private int bytesLoaded;
    /**
     * Images read so far from gateway image parts; together with bytesLoaded it drives the
     * progress shown by readImagePart.
     */
    private int itemsLoaded;

    // ---- HTTP connection state ----
    private HttpConnection connection = null;
    /**
     * Writer for the current gateway request body; closeConnections closes and clears it along
     * with the connection and the input streams.
     */
    private OutputStreamWriter writer = null;
    private DataInputStream input = null;
    /**
     * Counts the bytes of the current response body. execute passes the count to
     * Settings.recordBytes, and readMessages, readBlock and readImagePart all read through it by
     * way of input.
     */
    private CountingInputStream responseStream = null;
    /**
     * Number of images the last page block declared; readImagePart reads nothing while it is 0 or
     * less.
     */
    private int imageCount;
    /**
     * Size label built by readBlock and shown next to the parse progress.
     */
    private String progressText;

    // ---- Renderer ----
    public PageRenderer renderer;
    /**
     * Only the long constructor sets ready and allowExt to true. With the short one, the previous
     * page is not re-rendered before parsing, setReload is skipped, ext headers are ignored and
     * readMarkers leaves the page URL alone.
     */
    private boolean ready;
    private boolean allowExt;
    /**
     * Declared body length, from the block header in gateway mode or from the HTTP length in
     * direct mode; parseStream uses it as the divisor for its progress percent.
     */
    private long contentLength;
    /**
     * True when pages are fetched straight over HTTP and parsed as WML, false when they go through
     * the gateway's XML protocol. Header, content and redirect handling may flip it between
     * passes.
     */
    public boolean directMode;
    /**
     * In direct mode, run stops once its pass counter exceeds this value. The redirect and forward
     * handlers set it to 0, 1, 10 or 100000, and run's own cap of 10 still applies on top of it.
     */
    public int maxRetries = 10;
    /**
     * Set from outside. On back navigation the request sends the frame's pageinfo, may send the
     * page URL instead of the form, and openForm skips the POST body.
     */
    public boolean isBack;

    // ---- Response handling ----
    private String contentType = "";
    /**
     * Handed to PageParser; a WML redirect or forward replaces it with the target's store.
     */
    private Hashtable cookieStore;
    /**
     * Set when the gateway sends a directwap header. It lets dispatchContent or loadDocument end
     * the pass once without switching back to the gateway or retrying, and is cleared when used.
     */
    private boolean directWap = false;
    /**
     * Stays 0 until refreshOnOverflow fires. Nothing here sets it back, so the overflow refresh
     * happens once per loader.
     */
    private int overflowState;
    /**
     * Only the onImageLoaded call that finds this at 0 refreshes the screen. It then becomes 1,
     * and nothing else in this class changes it.
     */
    private int repaintState;
    /**
     * Cookie text from the gateway's cookie header. It is held until readMarkers learns the page
     * URL it belongs to and stores it in the cookie jar.
     */
    private String cookieHeader;
    /**
     * Computed at the start of each pass. A resumable pass always takes the gateway request path,
     * even in direct mode, so the reqid can continue the partial response.
     */
    private boolean resumable = false;

    // Constructor with reload/var flags
    public PageLoader(Browser browser, String url, String method, String enctype, FormParam[] formParams, String charset, String referer, boolean forceReload, boolean isVar, Hashtable cookieStore, boolean directMode) {
        // Delegates to the main constructor so both share the renderer setup, then sets the flags
        // only this form takes.
        this(browser, url, method, enctype, formParams, charset, referer, cookieStore, directMode);
        this.forceReload = forceReload;
        this.isVar = isVar;
        // These two flags are what separate a full page load from one built with the short
        // constructor.
        this.ready = true;
        this.allowExt = true;
    }

    // Main constructor
    public PageLoader(Browser browser, String url, String method, String enctype, FormParam[] formParams, String charset, String referer, Hashtable cookieStore, boolean directMode) {
        this.browser = browser;
        this.url = url;
        this.method = method;
        this.enctype = enctype;
        this.formParams = formParams;
        this.charset = charset;
        this.referer = referer;
        this.directMode = directMode;
        this.cookieStore = cookieStore;
        this.renderer = new PageRenderer();
        // The renderer starts out drawing into the browser's current page; run binds it to the
        // browser alone before each direct pass.
        this.renderer.bind(browser, browser.page);
    }

    // Main page load loop
    public final void run() {
        // Per-load state is reset before the first pass.
        isSpecial = false;
        reqId = null;
        // Local copy of the caller's address. Gateway passes restore this.url from it, while
        // direct passes keep working on the field, which redirects and forwards may have replaced.
        String url = this.url;
        pendingState = null;
        cancelled = false;
        int i = 0;
        // Garbage is collected and the browser's memory check is awaited before the first
        // connection is opened.
        System.gc();
        try {
            this.browser.waitForMemory(0L);
            // Pass loop. It repeats while the last pass set done, or left a resumable gateway
            // answer that was not cancelled, and stops once the counter passes 10, so at most 11
            // passes run. In direct mode it also stops when the counter exceeds maxRetries: with
            // maxRetries 1 it runs pass 2 and stops after it, and with 0 it stops after pass 1.
            do {
                i++;
                done = false;
                // A pass is resumable only if the previous response set remain to 1 and supplied a
                // reqid; both are cleared in execute right after each request is sent.
                resumable = this.remainState == 1 && reqId != null;
                if (directMode && !resumable) {
                    this.renderer.bind(browser);
                    if (!this.url.startsWith(Util.gateway) && !this.url.startsWith("https://")) {
                        this.url = new StringBuffer().append(Util.gateway).append(this.url).toString();
                    }
                } else {
                    this.url = url;
                }

                execute();
                // When a pass ends without asking for another, status message 0 is shown. The
                // connection is closed after every pass either way, so the next pass starts
                // without open streams.
                if (!done) {
                    browser.setStatus(WebClient.messages[0]);
                }
                closeConnections();
            } while ((i <= this.maxRetries || !this.directMode) && i <= 10 && (this.done || this.remainState == 1 && this.reqId != null && !this.cancelled));

            // A special load keeps its raw body in Page.stream and only finishes the load; every
            // other load shows and refreshes the page.
            if (!this.isSpecial) {
                this.browser.showPage();
                this.browser.refresh();
            } else {
                this.browser.finishLoad(true);
            }
        } catch (Throwable e) {
            // Any Throwable, including errors such as OutOfMemoryError, ends the load: progress is
            // hidden and the connection closed, and the finally block still runs after this
            // return.
            e.printStackTrace();
            this.browser.hideProgress();
            closeConnections();
            return;
        } finally {
            this.browser.waitForMemory(0L);
            // A cancelled load with a back navigation pending saves the browser state instead of
            // putting the browser back in mode 1 and hiding progress.
            if (browser.backPending && this.cancelled) {
                this.browser.saveState();
            } else {
                browser.setMode(1);
                this.browser.hideProgress();
            }

            // Fields are dropped so the loader holds no renderer, URL or form data after it ends,
            // and cancelled stays true for anything still checking it.
            this.renderer = null;
            this.url = null;
            this.charset = null;
            this.method = null;
            this.formParams = null;
            this.cancelled = true;
            System.gc();
        }

    }

    // Execute page load attempt
    public final void execute() {
        try {
            // Strips the '#' part first so no request carries the fragment; this also resets
            // favoriteLoaded for the pass.
            parseFragment();
            boolean connected = false;

            // Direct passes request the URL themselves. Gateway passes, and resumable passes even
            // in direct mode, post the XML request.
            if (directMode && !resumable) {
                connected = loadUrl();
            } else {
                connected = sendRequest();
                // When the gateway's answer has a Content-Type header that lacks application/xml,
                // or that names text/vnd.wap.wml, the request is sent once more and that result
                // replaces connected.
                if (connected && this.connection != null) {
                    String contentTypeHeader = this.connection.getHeaderField("Content-Type");
                    if (contentTypeHeader != null && (contentTypeHeader.indexOf("application/xml") < 0 || contentTypeHeader.indexOf("text/vnd.wap.wml") >= 0)) {
                        connected = sendRequest();
                    }
                }
            }

            // The previous reqid and remain values were already written into the request, so they
            // are cleared here; only a remain or reqid header in this response can make the next
            // pass resumable.
            reqId = null;
            remainState = 0;

            if (!connected) {
                return;
            }

            this.browser.waitForMemory(0L);

            // Direct passes read the HTTP status and body through readResponse. Gateway passes
            // open the binary stream and then read its header pairs.
            if (this.directMode && !this.resumable) {
                this.readResponse();
            } else {
                this.openResponse();
            }

            // pageinfo as it was before readHeaders could overwrite it; it is put back briefly
            // while the old display is cleared and rendered.
            String pageInfoBefore = this.browser.page.pageInfo;
            this.browser.waitForMemory(0L);

            if (!this.directMode || this.resumable) {
                this.readHeaders();
            }

            // A redirect or directwap header has already asked for another pass, so no body is
            // read in this one.
            if (this.done) {
                return;
            }
            Thread.yield();
            if (this.cancelled) {
                return;
            }

            if (!this.resumable) {
                String savedUrl = this.browser.page.url;
                boolean savedPragma = this.browser.page.pragma;
                if (this.directMode) {
                    this.browser.page.url = this.url;
                } else {
                    this.readMarkers();
                }

                String savedPageInfo = this.browser.page.pageInfo;
                String savedUrl2 = this.browser.page.url;
                boolean savedPragma2 = this.browser.page.pragma;
                this.browser.page.url = savedUrl;
                this.browser.page.pragma = savedPragma;

                // The URL reported for the new page decides whether this is a special load that
                // keeps the raw body.
                if (savedUrl2 != null) {
                    this.isSpecial = savedUrl2.startsWith(Util.specialPrefix);
                }

                if (this.ready && !this.isSpecial) {
                    this.browser.page.pageInfo = pageInfoBefore;
                    this.browser.clearDisplay();
                    this.browser.render();
                    this.browser.page.pageInfo = savedPageInfo;
                }

                this.browser.page.url = savedUrl2;
                this.browser.page.pragma = savedPragma2;
            }

            this.browser.waitForMemory(0L);
            this.browser.setStatus(WebClient.messages[1]);

            // Three body paths: a special load copies the whole remaining body into Page.stream, a
            // direct load dispatches on content type, and a gateway load reads its command stream.
            if (this.isSpecial) {
                byte[] data = Util.readBytes(this.responseStream, 0);
                Page.stream = new ByteArrayInputStream(data);
            } else if (this.directMode && !this.resumable) {
                this.dispatchContent();
            } else {
                this.readMessages();
            }

            // pendingUrl is cleared only when the pass gets through its body without throwing.
            this.browser.pendingUrl = null;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // Bytes read are recorded even when the pass failed. responseStream is null here if a
            // helper has already closed the connection.
            if (responseStream != null) {
                Settings.recordBytes(this.responseStream.bytesRead);
            }
        }
    }

    public final void readMessages() throws IOException {
        // openResponse or setContent must have set up input first.
        if (this.input == null) throw new IOException();
        int count = 0;
        // When the page is streaming and Page.stream is set, progress updates during block parsing
        // and image reads are suppressed.
        this.fromCache = this.browser.page.isStreaming() && Page.stream != null;

        int cmd;
        while (true) {
            Thread.yield();
            // The browser's memory check is awaited before every command, so a large stream cannot
            // allocate block after block without pause.
            this.browser.waitForMemory(5000L);
            if (this.cancelled) return;

            count++;
            // A command of -1 ends the stream; the loop also stops on cancel or after 1000
            // commands.
            if ((cmd = this.input.readInt()) == -1 || this.cancelled || count > 1000) break;

            // Page blocks. 20001, 20004 and 20005 are compressed, and when Settings.autoDirect is
            // on, 20003 to 20005 also switch later passes to direct mode.
            if (cmd == 1 || cmd == 20001 || cmd == 20003 || cmd == 20004 || cmd == 20005) {
                if (Settings.autoDirect && (cmd == 20003 || cmd == 20004 || cmd == 20005)) {
                    this.directMode = true;
                }
                this.readBlock(cmd == 20001 || cmd == 20004 || cmd == 20005);
            } else if (cmd == 2 || cmd == 10010 || cmd == 10011 || cmd == 10012) {
                // Commands 2 and 10010 to 10012 each carry one image part.
                this.readImagePart();
            } else {
                // An unknown command ends reading at once and keeps remainState and reqId as the
                // headers set them.
                return;
            }
        }

        // A normal end (-1) keeps remainState and reqId so run can resume. A cancel or the
        // 1000-command cap clears them, so no further pass follows.
        if (cmd == -1) return;
        this.remainState = 0;
        this.reqId = null;
    }
    
 // ---- HTTP request send ----

    /**
     * Sends the HTTP request, connecting to the server and transferring XML payload.
     * Handles assignment and sequence reassembly.
     *
     * @return true if request succeeded
     */
    private boolean sendRequest() throws IOException {
        // Show status
        if (!resumable) {
            // Message 6 is shown for a resumed request and message 5 for a new one.
            browser.setStatus(WebClient.messages[5]);
        } else {
            browser.setStatus(WebClient.messages[6]);
        }

        // Clean up any previous connections
        closeConnections();

        // Ensure server assignment
        checkAssignment();

        // Fetch phone number if needed
        fetchPhoneNumber();

        // Build and send the XML payload, handling sequence parts
        return connectWithRetry();
    }

    /**
     * Attempts to connect and send the payload, with retry and server reassignment.
     *
     */
    private boolean connectWithRetry() {
        boolean sent;

        // First attempt, then retry up to 3 times
        if (!(sent = sendPayload(browser.session.server, "/"))) {
            // Up to four sends to the current server, 30 ms apart, and one more after a successful
            // reassignment, so at most five in all. An interrupted sleep just moves on to the next
            // attempt.
            for (int attempt = 0; attempt < 3; attempt++) {
                try {
                    Thread.sleep(30L);
                } catch (InterruptedException ie) {
                }
                if (sent = sendPayload(browser.session.server, "/")) {
                    break;
                }
            }
        }

        // Try reassigning server if still not sent
        if (!sent && assignServer(true)) {
            // assignServer has replaced browser.session.server, so this last send goes to the
            // newly assigned server.
            sent = sendPayload(browser.session.server, "/");
        }

        return sent;
    }

    /**
     * Sends the XML payload to the given server, handling sequence parts.
     *
     * @return true if all parts sent successfully
     */
    private boolean sendPayload(String serverPath, String path) {
        // The XML is rebuilt on every call, so each retry carries the current reqid, pageinfo and
        // form data.
        try {
            // Build the XML request body
            String xmlRequest = buildRequestXml();

            // Split into sequence parts if needed
            String[] parts = Util.split(xmlRequest, Util.delimiter);
            // One random id is shared by all parts of this send, so the server can tell which
            // parts belong together.
            long sequenceId = new Random().nextLong();
            // Send each part
            for (int i = 0; i < parts.length; i++) {
                String payload = parts[i];
                // Each part gets a connection of its own, and the previous part's connection is
                // closed first.
                closeConnections();
                Thread.yield();
                if (cancelled) {
                    closeConnections();
                    return false;
                }

                // A null connection means the server is unknown or could not be opened; the caller
                // may then retry or reassign.
                connection = openServerConnection(serverPath, path);
                if (connection == null) {
                    return false;
                }

                boolean isLastPart = (i >= parts.length - 1);
                connection.setRequestMethod(HttpConnection.POST);

                // Set extension header if present
                if (browser.extension != null && browser.extension.length() > 0) {
                    // The extension value the gateway sent in an earlier ext header is echoed back
                    // on every part.
                    connection.setRequestProperty("ext", browser.extension);
                }

                connection.setRequestProperty("Content-Type", "text/xml");
                connection.setRequestProperty("Accept", "application/xml;text/vnd.wap.wml;q=0.9,image/*;q=0.6,*/*;ucweb5/*");
                connection.setRequestProperty("Connection", "close");

                // Set phone number header if present
                if (browser.session.phoneNumber != null && browser.session.phoneNumber.length() > 0) {
                    connection.setRequestProperty("HTTP_PHONE_NUMBER", browser.session.phoneNumber);
                }

                // Set sequence header for multi-part
                if (parts.length > 1) {
                    // Only split requests carry seq, as "id,index,flag", where the flag is -1 on
                    // the last part and 1 before it. Example: three parts give "id,0,1", "id,1,1"
                    // and "id,2,-1".
                    String seqHeader = new StringBuffer()
                        .append(sequenceId).append(",").append(i).append(",").append(isLastPart ? "-1" : "1").toString();
                    connection.setRequestProperty("seq", seqHeader);
                }

                Thread.yield();
                if (cancelled) {
                    closeConnections();
                    return false;
                }

                // OutputStreamWriter without a charset writes the payload in the platform's
                // default encoding.
                writer = new OutputStreamWriter(connection.openOutputStream());
                writer.write(payload);

                try {
                    writer.close();
                    writer = null;
                    // A completed write updates Sync.lastSyncTime, which also delays the timed
                    // sync check in loadUrl.
                    Sync.lastSyncTime = System.currentTimeMillis();
                } catch (Exception e) {
                    e.printStackTrace();
                    // last part must succeed
                    if (isLastPart) {
                        // A failed close on an intermediate part is only logged; on the last part
                        // it fails the whole send through the IOException catch below.
                        throw new IOException();
                    }
                }

                // After the last part the connection stays open, because openResponse reads the
                // gateway's answer from it; any exception from the repeated close is ignored.
                if (isLastPart) {
                    try {
                        writer.close();
                        writer = null;
                    } catch (Exception e2) {
                    }
                    return true;
                }

                // Intermediate parts get no answer read from them, so their connection is closed
                // before the next part is sent.
                closeConnections();

                // Update progress for multi-part
                if (parts.length > 1) {
                    // Example: with three parts, 33% is shown after part 0 and 66% after part 1;
                    // the last part returns before any update.
                    int percent = ((i + 1) * 100) / parts.length;
                    String progress = new StringBuffer().append(WebClient.messages[7]).append(percent).append("%").toString();
                    browser.setStatus(progress);
                }
            }
        } catch (IOException e) {
            // A failure in any part fails the whole send, and connectWithRetry starts again from
            // the first part.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Builds the XML request body for the current page load.
     *
     * @return XML string
     */
    private String buildRequestXml() {
        // Every attribute append starts with the closing quote of the previous value and leaves
        // its own value open; the final quote and '>' close the last one, so the order of appends
        // must be kept.
        StringBuffer xml = new StringBuffer();

        // Root element
        xml.append("<req fly=\"");
        xml.append("215");
        xml.append("\" ln = \"en\" ver=\"");
        xml.append(Util.version());
        xml.append("\" m_bid=\"");
        xml.append("100");
        xml.append("\" m_pfid=\"");
        xml.append("11");
        xml.append("\" m_bseq=\"");
        xml.append("07072711");

        // Serial number
        if (Util.serialNumber != null && Util.serialNumber.length() > 5) {
            // The SN attribute is sent only when the serial has more than 5 characters.
            xml.append("\" SN=\"").append(Util.serialNumber);
        }

        // Edition
        if (browser.edition != null) {
            xml.append("\" ed=\"").append(browser.edition);
        }

        xml.append(new StringBuffer().append("\" fr=\"").append(Util.platform()).toString());
        
        // Reports Runtime.totalMemory, which is the current heap size rather than the free memory.
        xml.append("\" e_maxmemory=\"").append(Runtime.getRuntime().totalMemory());

        // Streaming mode
        if (!browser.page.isStreaming()) {
            // resptype and reqid are added only when the page is not streaming, so a streaming
            // page never asks to resume.
            xml.append("\" resptype=\"N");
            if (reqId != null) {
                xml.append("\" reqid=\"").append(reqId);
            }
        }

        // Client version
        String cver = Settings.clientVersion();
        if (cver != null) {
            xml.append("\" cver=\"").append(cver);
        }

        // WAP/session info
        xml.append("\" wap=\"1");
        xml.append("\" ssize=\"").append(Settings.sizeLimit);
        xml.append("\" bt=\"").append(Settings.bufferType);
        xml.append("\" destip=\"").append(browser.session.server);
        xml.append("\" ss=\"").append(Settings.sessionState);

        // Page info
        if (isBack && browser.frame.pageInfo != null) {
            // On back navigation the frame's pageinfo is sent if it has one; otherwise the page's
            // pageinfo is sent, if set.
            xml.append("\" pageinfo=\"").append(browser.frame.pageInfo);
        } else {
            if (browser.page.pageInfo != null) {
                xml.append("\" pageinfo=\"").append(browser.page.pageInfo);
            }
        }

        xml.append("\" mt=\"").append(browser.messageType);

        // User agent and location
        if (browser.userAgent != null && browser.userAgent.length() > 0) {
            // User agent and location values are escaped with the attribute flag set, unlike the
            // uri text further down.
            xml.append("\" u=\"").append(Util.escape(browser.userAgent, true));
        }
        if (browser.location != null) {
            xml.append("\" l=\"").append(Util.escape(browser.location.url, true));
        }

        xml.append("\">");

        // Cookie element
        if (url != null && url.length() > 0 && url.startsWith(Util.gateway)) {
            // Only for URLs that begin with Util.gateway: cookies for the URL's host and path are
            // followed by domain and path fields. Example: "a=1;" for host h and path /p becomes
            // "a=1;domain=h;path=/p;". Any parse error just leaves the cookie element out.
            try {
                UrlParts parsed = new UrlParts(url);
                String host = parsed.host;
                String path = parsed.path;
                String cookieString = browser.session.cookieJar.header(host, path);

                if (cookieString != null && cookieString.length() > 0) {
                    xml.append("<cookie>");
                    String cookieWithDomain = new StringBuffer()
                        .append(cookieString).append("domain=").append(host)
                        .append(";path=").append(path).append(";").toString();
                    xml.append(Util.escape(cookieWithDomain, true));
                    xml.append("</cookie>");
                }
            } catch (Exception e) {
            }
        }

        // URI element
        xml.append("<uri");
        if (referer != null) {
            // The referer goes in an attribute of uri; the address itself is the element's text.
            xml.append(" ref=\"").append(Util.escape(referer, true)).append('"');
        }
        if (isVar) {
            xml.append(" var=\"true\"");
        }

        // Determine if we need a form element
        int isForm = 0;
        String uri = this.url;
        // On back navigation with form data whose first name is not "command", the request names
        // the current page URL and sends no form or extra params.
        if (isBack && formParams != null && this.url != null && this.url.length() > 0
            && !formParams[0].name.equals("command")) {
            isForm = 1;
            uri = browser.page.url;
        }

        xml.append(">");
        // The URI text is escaped with the flag false, while attributes use true.
        xml.append(Util.escape(uri, false));
        xml.append("</uri>");

        // Display element
        xml.append("<display width=\"").append(browser.width);
        xml.append("\" height=\"").append(browser.height);
        xml.append("\" images=\"").append(Settings.imageMode);
        xml.append("\" cookies=\"").append(Settings.cookies);
        xml.append("\" js=\"").append(Settings.jsEnabled);
        xml.append("\" fontw=\"");
        // fontw holds the pixel width of message 8 and of "A" in the browser font, joined by ':',
        // so the server can estimate line widths.
        xml.append(browser.font.stringWidth(WebClient.messages[8])).append(':');
        xml.append(browser.font.stringWidth("A"));
        xml.append("\"/>");

        // Form element (if not on back/history)
        if (formParams != null && isForm == 0) {
            // The form element repeats method, enctype and charset only when each is non-empty,
            // then lists every parameter as nv, n and v elements.
            xml.append("<f");
            if (method != null && method.length() > 0) {
                xml.append(" method=\"").append(method).append('"');
            }
            if (enctype != null && enctype.length() > 0) {
                xml.append(" enctype=\"").append(enctype).append('"');
            }
            if (charset != null && charset.length() > 0) {
                xml.append(" charset=\"").append(charset).append('"');
            }
            xml.append(">");
            appendParams(formParams, xml, "nv", "n", "v");
            xml.append("</f>");
        }

        // Extra params collected by the browser
        if (isForm == 0) {
            // Extra params collected by the browser use the iz, i and z tags; the whole ps block
            // is dropped when it reaches 5000 characters or more.
            FormParam[] params = browser.collectParams();
            StringBuffer paramsStr = new StringBuffer();
            if (params != null && params.length > 0) {
                paramsStr.append(" <ps>");
                appendParams(params, paramsStr, "iz", "i", "z");
                paramsStr.append("</ps>");
                if (paramsStr.length() < 5000) {
                    xml.append(paramsStr.toString());
                }
            }
        }

        xml.append("</req>");
        return xml.toString();
    }

    /**
     * Parses the URL fragment (anchor) from the URL.
     */
    private void parseFragment() {
        // Message 9 is shown at the start of every pass.
        browser.setStatus(WebClient.messages[9]);
        if (url != null) {
            int hashPos = url.indexOf('#');
            if (hashPos > 0) {
                fragment = url.substring(hashPos + 1);
                url = url.substring(0, hashPos);
            }
        }
        favoriteLoaded = false;
    }

    /**
     * Appends form parameters to the given buffer as XML.
     */
    private void appendParams(FormParam[] params, StringBuffer out, String nvTag, String nameTag, String valueTag) {
        // Null or empty arrays add nothing, and null entries are skipped.
        if (params == null || params.length == 0) {
            return;
        }

        for (int i = 0; i < params.length; i++) {
            if (params[i] != null) {
                // Example with tags nv, n and v: name a and value 1 give
                // <nv><n>a</n><v>1</v></nv>, both texts passed through Util.xmlEscape.
                out.append("<").append(nvTag).append(">");
                out.append("<").append(nameTag).append(">");
                out.append(Util.xmlEscape(params[i].name));
                out.append("</").append(nameTag).append(">");
                out.append("<").append(valueTag).append(">");
                out.append(Util.xmlEscape(params[i].value));
                out.append("</").append(valueTag).append(">");
                out.append("</").append(nvTag).append(">");
            }
        }
    }
    
 // ---- HTTP response ----

    /**
     * Opens the response stream of the current connection.
     */
    private void openResponse() throws IOException {
        // sendPayload must have left the connection of the last part open.
        if (connection == null) {
            throw new IOException();
        }

        browser.setStatus(WebClient.messages[10]);

        // The header name is matched exactly as spelled here. A value of "true" makes
        // checkAssignment ask for a new server before the next request.
        String reassignFlag = connection.getHeaderField("reassing");
        if (reassignFlag != null && "true".equals(reassignFlag)) {
            browser.session.reassign = true;
        }

        // Opening the input stream completes the HTTP exchange. The counting wrapper is what
        // execute later reports to Settings.recordBytes.
        responseStream = new CountingInputStream(connection.openInputStream());
        input = new DataInputStream(responseStream);
    }

    /**
     * Reads the response headers (key-value pairs) sent in the body.
     */
    private void readHeaders() throws IOException {
        // Header pairs come first in the gateway body: an int count followed by name and value UTF
        // strings.
        if (input == null) {
            throw new IOException();
        }

        browser.setStatus(WebClient.messages[11]);
        // A negative or zero count reads no pairs.
        int count = input.readInt();

        for (int i = 0; i < count; i++) {
            if (cancelled) {
                break;
            }

            String name = input.readUTF();
            String value = input.readUTF();

            // ext is accepted only from loaders built with the long constructor, and becomes the
            // ext request header of later gateway requests.
            if (name.equals("ext") && allowExt) {
                if (value != null) {
                    browser.extension = value;
                }
            } else if (name.equals("remain")) {
                // remain is parsed with Util.parseCount; run resumes only when it is 1 and a reqid
                // was also sent.
                remainState = Util.parseCount(value);
            } else if (name.equals("reqid")) {
                reqId = value;
            } else if (name.equals("redirect")) {
                // redirect swaps the gateway server and ends header reading at once, leaving any
                // further pairs unread. done makes run send the same request to the new server.
                done = true;
                browser.session.server = value;
                reqId = null;
                remainState = 0;
                maxRetries = 1;
                break;
            } else if (name.equals("pageinfo")) {
                // Replaces the page's pageinfo, which later requests send back; execute puts the
                // earlier value back briefly while the old display is rendered.
                browser.page.pageInfo = value;
            } else if (name.equals("directwap")) {
                // directwap switches later passes to direct HTTP loading; maxRetries 1 allows one
                // more direct pass after this one.
                done = true;
                reqId = null;
                remainState = 0;
                directMode = true;
                maxRetries = 1;
                directWap = true;
            } else if (name.equals("cookie")) {
                // The cookie is kept until readMarkers learns the page URL it belongs to.
                cookieHeader = value;
            }

            // Reading stops after the pair at index 21, so at most 22 pairs are read even if the
            // count is larger.
            if (i > 20) {
                break;
            }
        }
    }

    /**
     * Reads text markers from response (URL updates, pragma, etc).
     */
    private void readMarkers() throws IOException {
        // Markers follow the header pairs in gateway mode; a negative marker byte ends them.
        if (input == null) {
            throw new IOException();
        }

        if (allowExt) {
            browser.page.url = "";
            browser.page.pragma = false;
        }

        while (true) {
            Thread.yield();
            if (cancelled) {
                break;
            }

            byte marker = input.readByte();
            if (marker < 0) {
                break;
            }

            if (marker == 0) {
                String receivedUrl = input.readUTF();
                // A pending gateway cookie is stored for the host and path of the received URL.
                // Parse or jar errors drop it silently, and it is cleared either way so it is
                // applied only once.
                if (cookieHeader != null && cookieHeader.length() > 0 && receivedUrl != null && receivedUrl.length() > 0) {
                    try {
                        CookieJar cookieJar = browser.session.cookieJar;
                        Cookie cookie = cookieJar.get(cookieHeader);
                        Vector cookieList = new Vector();
                        cookieList.addElement(cookie);
                        UrlParts parsed = new UrlParts(receivedUrl);
                        String host = parsed.host;
                        String path = parsed.path;
                        // prepare is called for the same host and path before the cookie list is
                        // added.
                        cookieJar.prepare(host, path);
                        cookieJar.add(host, path, cookieList);
                    } catch (Exception e) {
                    }
                    cookieHeader = null;
                }

                String resolvedUrl = receivedUrl;
                // The fragment stripped from the request URL is put back on the reported URL so
                // the renderer can jump to it.
                if (fragment != null) {
                    resolvedUrl = new StringBuffer().append(receivedUrl).append('#').append(fragment).toString();
                }

                if (allowExt) {
                    browser.page.url = resolvedUrl;
                }
            } else if (marker == 1) {
                String phone = input.readUTF();
                // The value is stored as the serial only while no serial of at least 5 characters
                // is known, and only if it is longer than 5 characters.
                if (!(Util.serialNumber != null && Util.serialNumber.length() >= 5) && phone != null && phone.length() > 5) {
                    Settings.storeSerial(phone);
                    Util.serialNumber = phone;
                }
            } else if (marker == 2) {
                String pragmaValue = input.readUTF();
                browser.page.pragma = pragmaValue.toLowerCase().equals("true");
            }
        }
    }

    /**
     * Reads a page block header and parses the page content that follows.
     */
    private void readBlock(boolean compressed) throws IOException {
        // Read block metadata
        input.readInt();
        // The first int and the UTF string of the block header are read and dropped; the body
        // length and image count follow.
        input.readUTF();
        contentLength = input.readInt();
        
        imageCount = input.readInt();

        CountingInputStream stream = this.responseStream;

        if (contentLength > 0L) {
            // Example: a 3000-byte block gives 3000/1024 + 1 = 3, so the label is message 12
            // followed by "3K".
            progressText = new StringBuffer()
                .append(WebClient.messages[12]).append(contentLength / 1024L + 1L).append('K').toString();
        }

        try {
            // Parsing reads from the shared counting stream, so block bytes count toward the
            // totals recorded in execute.
            parseStream(stream, contentLength, compressed);
        } finally {
            // setReload runs even when parsing throws, but only for loaders built with the long
            // constructor.
            if (ready) {
                browser.setReload(forceReload);
            }
        }

        // A fresh wrapper over the same counted stream is set up for the next command that
        // readMessages reads.
        input = new DataInputStream(responseStream);
    }
    
    private void parseStream(InputStream inputStream, long declaredLength, boolean compressed) throws IOException, OutOfMemoryError {
        DataInputStream dis = null;
        CountingInputStream counter = null;
        Options currentOptions = null;
        String optionText = null;
        InputField currentField = null;
        boolean inputMode = false;
        String optionValue = null;
        boolean optionSelected = false;
        boolean multiple = false;
        Link currentLink = null;
        Stack listStack = null;
        Choice currentChoice = null;
        int listType = -1;
        int lastProgressPct = 0;
        String[] fieldValues = null;

        // The renderer gets the fragment so the anchor opcodes can match it and clear it once it
        // has been found.
        renderer.fragment = this.fragment;
        if (!compressed) {
            counter = new CountingInputStream(inputStream);
            dis = new DataInputStream(counter);
        } else {
            // Compressed blocks are read through CompressedInputStream with the declared length;
            // its position field drives the progress.
            counter = new CompressedInputStream(inputStream, declaredLength);
            dis = new DataInputStream(counter);
        }

        // These holders are reused for every opcode; readOpcode clears them each time, so any
        // attribute an opcode lacks reads as null, 0 or false.
        Slot[] slots = {new Slot(null), new Slot(null), new Slot(null), new Slot(null), new Slot(null)};
        int[] values = new int[4];
        byte[] bytes = new byte[2];
        boolean[] flags = new boolean[4];

        // Main parsing loop
        while (true) {
            Thread.yield();
            if (cancelled) {
                return;
            }

            // Calculate progress
            int percent;
            // Progress is the share of declared bytes consumed. It stays 0 when no length was
            // declared.
            if (declaredLength <= 0L) {
                percent = 0;
            } else if (compressed) {
                percent = (int) (((CompressedInputStream) counter).position * 100L / declaredLength);
            } else {
                percent = (int) (counter.bytesRead * 100 / declaredLength);
            }

            // The display updates only after the percent has grown by 8 points or reached 100.
            // Example: after an update at 8, the next one is at 16 or more.
            if (lastProgressPct + 8 <= percent || percent >= 100) {
                if (!fromCache) {
                    browser.setProgress(percent, progressText);
                    browser.refresh();
                }
                lastProgressPct = percent;
            }

            // Wait when memory runs low
            if (Runtime.getRuntime().freeMemory() <= Settings.minMemory + 2000L) {
                // When free memory is within 2000 of Settings.minMemory, the browser's memory wait
                // runs before the next opcode is read.
                browser.waitForMemory(3000L);
            }

            // Read opcode
            byte command;
            // Opcode 0 carries text. Inside deferred content, an open option, a text field or a
            // pending value, the text goes there; otherwise it becomes a rendered line.
            if ((command = readOpcode(dis, slots, values, bytes, flags, null)) == 0) {
                // Text content
                byte[] textBytes = Util.readBytes(dis);
                String text = Util.decode(textBytes);
                if (deferred) {
                    renderer.addText(text);
                    continue;
                }
                if (currentOptions != null) {
                    // Only the last text before the option closes is kept as its label.
                    optionText = text;
                    continue;
                }
                if (currentField != null) {
                    String existing;
                    if ((existing = currentField.getText()) != null) {
                        // Text for a text area is appended, so several text opcodes join into one
                        // value.
                        currentField.setText(new StringBuffer().append(existing).append(text).toString());
                        continue;
                    }
                    currentField.setText(text);
                    continue;
                }
                if (fieldValues != null && fieldValues.length == 5) {
                    // Text inside opcode 28 becomes the fifth value passed to addInput when the
                    // tag closes.
                    fieldValues[4] = text;
                    continue;
                }
                renderer.addLine(text, textBytes, currentLink);
                // Every laid-out line may push content past the screen height, which triggers the
                // one overflow refresh.
                refreshOnOverflow();
                continue;
            }

            // Opcode 32 is a line break with no closing form.
            if (command == 32) {
                renderer.lineBreak();
                continue;
            }

            // Negative opcodes close a tag
            boolean opening;
            // A negative opcode closes the tag of the same number; the sign is removed before
            // dispatch.
            if (!(opening = command >= 0)) {
                command *= -1;
            }
            // Opcodes 50 and 51 carry one extra UTF string, which is read and dropped.
            if (command >= 50 && command < 52) {
                dis.readUTF();
            }

            // Odd opcodes
            if ((command & 1) != 0) {
                // Odd opcodes are bracketed by beginTag and endTag whatever the case below does.
                renderer.beginTag(opening, inputMode, currentPage, command);
                switch (command) {
                    // Opcode 3 opens a Choice from slots 0 to 2 and the first byte value. Closing
                    // clears it only outside a page state, so a Choice inside opcode 41 stays
                    // attached until a new one opens.
                    case 3:
                        if (opening) {
                            currentChoice = new Choice(slots[0].text(), bytes[0] != 0, slots[1].text(), slots[2].text(), directMode);
                            break;
                        }
                        if (currentPage == null) {
                            currentChoice = null;
                        }
                        break;
                    case 5:
                        if (opening) {
                            // Opcode 5 emits two non-breaking spaces for each outer list on the
                            // stack, up to four levels, so at most eight.
                            StringBuffer indent = new StringBuffer(2);
                            if (listStack != null) {
                                for (int idx = 0; idx < listStack.size() && idx < 4; idx++) {
                                    indent.append('\u00A0').append('\u00A0');
                                }
                            }
                            renderer.addLine(indent.toString(), null, null);
                            renderer.lineBreak();
                        }
                        break;
                    // Lists: 7 sets type 0 and 9 sets type 1, and an open outer type is pushed.
                    // Example: 7, 9, close 9, close 7 gives types 0, 1, 0 and finally -1, and the
                    // stack is dropped once empty.
                    case 7:
                    case 9:
                        if (opening) {
                            if (listType >= 0) {
                                if (listStack == null) {
                                    listStack = new Stack();
                                }
                                listStack.push(new Integer(listType));
                            }
                            if (command == 9) {
                                listType = 1;
                            } else {
                                listType = 0;
                            }
                            break;
                        }
                        if (listStack != null) {
                            try {
                                listType = ((Integer) listStack.pop()).intValue();
                            } catch (Exception e) {
                            }
                            if (listStack.empty()) {
                                listStack = null;
                            }
                            break;
                        }
                        listType = -1;
                        break;
                    case 11:
                    case 13:
                        if (opening) {
                            // Opcodes 11 and 13 open a renderer block carrying their number;
                            // either closing form closes the current block.
                            renderer.openBlock(command);
                            break;
                        }
                        renderer.closeBlock();
                        break;
                    case 15:
                        // Opcode 15 marks input mode; the flag is passed to every later beginTag
                        // call.
                        inputMode = opening;
                        break;
                    case 19:
                        if (opening) {
                            // Opcode 19 runs a server command with slot 0 as its name and slot 1
                            // as its parameter.
                            handleServerCommand(slots[0].text(), slots[1].text());
                        }
                        break;
                    case 27:
                        if (opening) {
                            // Opcode 27 only sets a grey colour on opening; its closing form does
                            // nothing here.
                            renderer.setColor(0x666666);
                        }
                        break;
                    case 41:
                        if (opening) {
                            // Opcode 41 brackets a page state; closing drops it, which also lets
                            // the next Choice close normally.
                            currentPage = new PageState();
                            break;
                        }
                        currentPage = null;
                        break;
                    default:
                        break;
                }
                renderer.endTag(opening, currentPage, command);
                continue;
            }
            
            switch (command) {
                case 2:
                    // Opcode 2 toggles deferred text with no other effect.
                    deferred = opening;
                    continue;
                case 4:
                    if (opening) {
                        // Link opening. Flag 0 is passed as the link's option flag, and flag 1
                        // makes a command link with no target bytes.
                        boolean linkOption = flags[0];
                        boolean commandLink = flags[1];
                        // When edition is set, the link's slot 0 text is also registered as an
                        // anchor; a match with the pending fragment jumps there and clears the
                        // fragment.
                        if (edition != null && slots[0].bytes != null && slots[0].text() != null) {
                            String anchor = slots[0].text();
                            renderer.setAnchor(anchor);
                            String target;
                            if ((target = renderer.fragment) != null && target.equals(anchor)) {
                                browser.handleTarget(anchor);
                                renderer.fragment = null;
                            }
                        }
                        // A link still open when a new one starts is closed here: if it is not
                        // already in the page's links it is added with kind 1, and the mode pushed
                        // for it is popped either way.
                        if (currentLink != null) {
                            if (browser.page.links.indexOf(currentLink) < 0) {
                                currentLink.choice = currentChoice;
                                currentLink.kind = 1;
                                renderer.addLink(currentLink);
                                renderer.endLink();
                            }
                            renderer.popMode();
                            currentLink = null;
                        }
                        // A link is created only for a command link or when slot 0 has bytes;
                        // otherwise no mode is pushed, and text stays unlinked.
                        if (commandLink) {
                            currentLink = new Link(currentPage, true, linkOption, directMode);
                        } else if (slots[0].bytes != null) {
                            currentLink = new Link(currentPage, slots[0].bytes, linkOption, directMode);
                        }
                        if (currentLink != null) {
                            renderer.pushMode(4);
                            renderer.startLink();
                        }
                        continue;
                    }
                    // Link closing attaches the current Choice, adds the link and pops the mode
                    // pushed at its opening.
                    if (currentLink != null) {
                        currentLink.choice = currentChoice;
                        renderer.addLink(currentLink);
                        renderer.endLink();
                        renderer.popMode();
                        currentLink = null;
                    }
                    continue;
                case 6: // img
                    if (opening) {
                        String src = slots[0].text();
                        String alt = "";
                        if (slots[1] != null) {
                            alt = slots[1].text();
                        }
                        // Values 0 and 1 fill the same positions that loadImageUrl fills with
                        // width and height; the enclosing link, if any, makes the image clickable.
                        renderer.addImage(src, values[0], values[1], flags[0], currentLink, alt);
                    }
                    // Runs for both the opening and the closing form of the image opcode.
                    refreshOnOverflow();
                    continue;
                case 8:
                    if (opening) {
                        // Opcodes 8 and 10 push renderer modes 1 and 2 and pop them on closing.
                        renderer.pushMode(1);
                        continue;
                    }
                    renderer.popMode();
                    continue;
                case 10:
                    if (opening) {
                        renderer.pushMode(2);
                        continue;
                    }
                    renderer.popMode();
                    continue;
                case 12: { // input
                    if (!opening) {
                        continue;
                    }
                    // Input kind comes from byte 1. The label falls back to the name (slot 4),
                    // then to an empty string.
                    byte type = bytes[1];
                    String label = slots[2].text();
                    String value = slots[3].text();
                    String name = slots[4].text();
                    if (label == null) {
                        label = name;
                    }
                    if (label == null) {
                        label = "";
                    }
                    // isFresh is checked before the field is added; for kinds 0 and 1 a fresh
                    // result is then passed to browser.track.
                    boolean fresh = browser.isFresh(name, renderer.focusKey);
                    if (type == 0 || type == 1) {
                        if (value == null) {
                            value = "";
                        }
                        // Kinds 0 and 1 are single text fields; kind 1 adds TextField.PASSWORD,
                        // and values 2 and 3 are passed with them.
                        renderer.addInput(label, value, 1, values[2], values[3], type == 1 ? TextField.PASSWORD : 0, currentChoice, currentPage, flags[1], flags[0], name, flags[2]);
                        if (fresh) {
                            browser.track(fresh);
                        }
                        continue;
                    }
                    if (type == 2 || type == 3) {
                        // Kinds 2 and 3 pass flags 0, 1 and 3 and the kind itself to addInput.
                        renderer.addInput(label, value, currentChoice, flags[0], type, name, flags[1], flags[3]);
                        continue;
                    }
                    if (type == 4 || type == 5) {
                        // Kinds 4 and 5 also pass the raw bytes of slot 3, as does any kind above
                        // 8.
                        renderer.addInput(label, value, currentChoice, type, slots[3].bytes, name);
                        continue;
                    }
                    if (type == 6) {
                        // Kind 6 produces nothing.
                        continue;
                    }
                    if (type == 7) {
                        renderer.addInput(label, value, currentChoice, name);
                        continue;
                    }
                    if (type == 8) {
                        // Kind 8 reads its two extra strings from slots 0 and 1, which readOpcode
                        // leaves null when absent.
                        String first = "";
                        if (slots[0] != null) {
                            first = slots[0].text();
                        }
                        String second = "";
                        if (slots[1] != null) {
                            second = slots[1].text();
                        }
                        renderer.addInput(currentChoice, label, name, first, second, values[0], values[1], flags[0]);
                        continue;
                    }
                    renderer.addInput(label, value, currentChoice, type, slots[3].bytes, name);
                    continue;
                }
                case 14: { // select
                    if (opening) {
                        String label = slots[0].text();
                        String name = slots[4].text();
                        if (label == null) {
                            label = name;
                        }
                        if (label == null) {
                            label = "";
                        }
                        // Options collect items until the closing form; flag 1 makes the list
                        // multiple-choice until it closes.
                        currentOptions = new Options(label, flags[0], name);
                        if (flags[1]) {
                            multiple = true;
                        }
                        continue;
                    }
                    // On closing, a fresh list whose item count differs from browser.itemCount
                    // resets that count to 0 and triggers relayout once the list has been added.
                    boolean fresh = browser.isFresh(currentOptions.name, renderer.focusKey);
                    renderer.addOptions(currentOptions, currentPage, currentChoice, multiple, currentPage);
                    if (fresh && currentOptions != null && currentOptions.items != null && currentOptions.items.size() != browser.itemCount) {
                        browser.itemCount = 0;
                    } else {
                        fresh = false;
                    }
                    multiple = false;
                    currentOptions = null;
                    if (fresh) {
                        browser.relayout();
                    }
                    continue;
                }
                case 16: // option
                    if (opening) {
                        // Opening an option only records its value and selected flag; the item is
                        // built when the option closes.
                        optionValue = slots[0].text();
                        optionSelected = flags[0];
                        continue;
                    }
                    if (currentOptions != null) {
                        if (optionText == null) {
                            optionText = "";
                        }
                        // The label is the last text seen since the option opened, or an empty
                        // string.
                        currentOptions.items.addElement(new OptionItem(currentOptions, optionText, optionValue, optionSelected));
                    }
                    optionValue = null;
                    optionText = null;
                    continue;
                case 18: // text area
                    if (opening) {
                        String name = slots[4].text();
                        String label;
                        if ((label = slots[0].text()) == null) {
                            label = name;
                        }
                        browser.isFresh(name, renderer.focusKey);
                        // The new field becomes currentField, so the text opcodes that follow are
                        // appended to it; the field's own value starts as null.
                        currentField = renderer.addInput(label, null, values[0], values[1], -1, 0, currentChoice, currentPage, flags[1], flags[0], name, flags[2]);
                        continue;
                    }
                    if (currentField != null) {
                        // A text area that received no text closes with an empty value instead of
                        // null.
                        if (currentField.getText() == null) {
                            currentField.setText("");
                        }
                        currentField = null;
                    }
                    continue;
                case 26: { // end of page
                    if (opening) {
                        continue;
                    }
                    int remaining;
                    // Closing opcode 26 ends the page. For compressed blocks, the part of the
                    // declared length not yet consumed is skipped on the outer stream; example:
                    // length 5000, position 4200, skip 800.
                    if (compressed && (remaining = (int) (((CompressedInputStream) counter).length - ((CompressedInputStream) counter).position)) > 0) {
                        inputStream.skip(remaining);
                    }
                    if (!fromCache) {
                        browser.setProgress(100, progressText);
                    }
                    // finishImages runs and the parser returns without reading further opcodes.
                    browser.finishImages();
                    System.gc();
                    return;
                }
                case 28:
                    if (opening) {
                        if (fieldValues == null) {
                            // Opcode 28 stores two slot texts, byte 0 as a string and slot 4;
                            // following text fills the fifth entry.
                            fieldValues = new String[5];
                        }
                        fieldValues[0] = slots[0].text();
                        fieldValues[1] = slots[1].text();
                        fieldValues[2] = String.valueOf(bytes[0]);
                        fieldValues[3] = slots[4].text();
                        continue;
                    }
                    if (fieldValues != null) {
                        // The stored byte is turned back into an int with Integer.parseInt for
                        // addInput.
                        renderer.addInput(fieldValues[0], fieldValues[1], currentChoice, Integer.parseInt(fieldValues[2]), null, fieldValues[3], fieldValues[4]);
                        fieldValues = null;
                    }
                    continue;
                case 30:
                    if (opening) {
                        // Opcode 30 brackets a row in the renderer.
                        renderer.startRow();
                        continue;
                    }
                    renderer.endRow();
                    continue;
                case 34: // anchor
                    // Anchors are registered even when edition is null. A match with the fragment
                    // asks the browser to move there and clears the fragment, so only the first
                    // match counts.
                    if (opening && slots[0] != null) {
                        String anchor = slots[0].text();
                        renderer.setAnchor(anchor);
                        String target;
                        if ((target = renderer.fragment) != null && target.equals(anchor)) {
                            browser.handleTarget(anchor);
                            renderer.fragment = null;
                        }
                    }
                    continue;
                case 36:
                    // Both the opening and the closing form set the width from value 1.
                    renderer.setWidth(values[1]);
                    continue;
                case 38:
                    if (opening) {
                        // Opening sets the indent from value 0; closing calls unindent.
                        renderer.indent = values[0];
                        continue;
                    }
                    renderer.unindent();
                    continue;
                case 40:
                    if (opening) {
                        renderer.beginPending();
                        // Content between opening and closing 40 is collected as pending, keyed by
                        // value 0, and added as one unit on closing.
                        pendingState = renderer.makePending(values[0]);
                        continue;
                    }
                    renderer.endPending();
                    renderer.addPending(pendingState);
                    pendingState = null;
                    continue;
                default:
                    continue;
            }
        }
    }

    /**
     * Refreshes the screen once when the laid-out content grows taller than the display.
     */
    private void refreshOnOverflow() {
        // Fires only while overflowState is 0, so at most one refresh per loader when content
        // first becomes taller than the browser.
        if (overflowState == 0 && renderer.height > browser.height) {
            overflowState = 1;
            browser.refresh();
        }
    }
    
    /**
     * Reads an instruction from the data input stream.
     */
	private byte readOpcode(DataInputStream dis, Slot[] slots,
			int[] values, byte[] bytes, boolean[] flags, int[] prog) throws IOException {
		int i, count;
		byte opcode, marker;
		
		// All holders are cleared first, so nothing carries over from the previous opcode.
		for (i = 0; i < slots.length; i++) {
			slots[i].bytes = null;
		}

		for (i = 0; i < values.length; i++) {
			values[i] = 0;
		}

		for (i = 0; i < bytes.length; i++) {
			bytes[i] = 0;
		}

		for (i = 0; i < flags.length; i++) {
			flags[i] = false;
		}

		// Opcodes of 60 or more carry attributes and have 60 taken off; smaller and negative
		// opcodes are returned as they are, with no attributes read.
		if ((opcode = dis.readByte()) >= 60) {
			opcode -= 60;

			// Attribute markers until -1: 80 to 84 hold byte strings in slots, 60 to 63 ints in
			// values, 40 to 43 set flags, 20 and 21 hold single bytes, and anything lower holds an
			// int list. Out-of-range indexes are read but not stored.
			while ((marker = dis.readByte()) != -1) {
				if (marker >= 80) {
					byte index = (byte) (marker - 80);
					byte[] value = Util.readBytes(dis);
					if (index >= 0 && index < 5) {
						slots[index].bytes = value;
					}

				} else if (marker >= 60) {
					byte index = (byte) (marker - 60);
					int value = dis.readInt();
					if (index >= 0 && index < 4) {
						values[index] = value;
					}

				} else if (marker >= 40) {
					byte index;
					if ((index = (byte) (marker - 40)) >= 0
							&& index < 4) {
						flags[index] = true;
					}

				} else if (marker >= 20) {
					byte index = (byte) (marker - 20);
					byte value = dis.readByte();
					if (index >= 0 && index < 2) {
						bytes[index] = value;
					}
				} else {
					// an int list that is read and dropped
					count = dis.readInt();
					// A negative list length cannot be skipped, so it fails the stream.
					if (count < 0) {
						throw new IOException();
					}

					for (i = 0; i < count; i++) {
						dis.readInt();
					}
				}
			}
		}
		return opcode;
	}

	private byte[] readFully(InputStream input, int size, int readTimeout)
        throws IOException, OutOfMemoryError {
		
		// Precondition: the size must not be negative.
		if (size < 0) {
			throw new IOException();
		}

		// Allocate the buffer to store the data
		byte[] data = new byte[size];

		// Reads in chunks of at most 2048 bytes. Example: 5000 bytes take at least three reads of
		// 2048, 2048 and 904; a read may return fewer, and the loop continues from the new offset.
		for (int offset = 0; offset < size;) {
			// Read at most 2048 bytes at a time
			int n = 0;

			if ((size - offset) < 2048) {
				n = input.read(data, offset, (size - offset));
			} else {
				n = input.read(data, offset, 2048);
			}
			
			// On cancel or end of stream the loop stops, and the array is returned at its full
			// size with any unread tail left as zeros.
			if (cancelled) {
				break;
			}
			
			if (n == -1) {
				break;
			}
			
			// Compute where we are
			offset += n;
		}
		return data;
	}



	/**
     * Reads one image part of the response and updates the progress display.
     *
     * @throws IOException if reading from the input stream fails
     */
    private void readImagePart() throws IOException {
        // If image loading is disabled, skip all resource reading
        if (Settings.imageMode <= 0) {
            // With images off or none declared, the method returns without reading from the
            // stream.
            return;
        }

        // If no resources were declared, nothing to read
        if (this.imageCount <= 0) {
            return;
        }

        Thread.yield();
        if (this.cancelled) {
            return;
        }

        // Each part is an int length, a UTF key and that many image bytes; a length of -1 means
        // nothing follows.
        int resSize = this.input.readInt();
        if (resSize == -1) {
            return;
        }

        // The total covers all declared lengths, including parts that fail to decode.
        this.bytesLoaded += resSize;

        this.loadResource(this.input, this.input.readUTF(), resSize, true);

        if (!this.fromCache) {
            // Example: with four declared images, the second part shows 2*100/4 = 50%. With a
            // single declared image the divisor is 100.
            this.browser.setProgress(++this.itemsLoaded * 100 / (this.imageCount == 1 ? 100 : this.imageCount),
                new StringBuffer().append(WebClient.messages[13]).append(this.bytesLoaded / 1024 + 1).append("K").toString());
        }
    }


    /**
     * Reads an image of the given length from the stream and adds it to the page.
     *
     * @param stream the network input stream to read from
     * @param key    the image key
     * @param len    the expected number of bytes to read
     * @param cache  passed on to the image loader
     * @throws IOException       if reading from the stream fails
     * @throws OutOfMemoryError  if memory allocation fails for the image
     */
    public final void loadResource(InputStream stream, String key, int len, boolean cache)
            throws IOException, OutOfMemoryError {
        // Wait for available memory before reading large resources
        this.browser.waitForMemory(len);

        // cache picks 64 or -1 as readFully's third argument.
        this.loadImage(this.readFully(stream, len, cache ? 64 : -1), key, len, cache);

        System.gc();
    }
    
    /**
     * Decodes image data into an Image and adds it to the current page.
     *
     * @param data         the image data
     * @param key          the image key
     * @param expectedLen  the expected byte length
     * @param cache        not used
     * @throws IOException       if reading fails
     * @throws OutOfMemoryError  if memory allocation fails during image decode
     */
    public final void loadImage(byte[] data, String key, int expectedLen, boolean cache)
            throws IOException, OutOfMemoryError {
		// A non-positive length, empty data or a cancelled load adds nothing to the page.
		if (expectedLen <= 0) {
			return;
		}
		// If no data is available then return
		if ((data == null) || (data.length == 0)) {
			return;
		}
		
		if (this.cancelled) {
		    return;
		}

        try {
			// The wait is repeated with the image size just before decoding.
			this.browser.waitForMemory(expectedLen);
            
			// Create the image using the library
			Image image = Image.createImage(data, 0, data.length);
			
			// A cancel during decoding discards the decoded image.
			if (this.cancelled) {
				System.gc();
				return;
			}
			
			// The image is stored under its key in the page before the screen is updated.
			if (image != null) {
				this.browser.page.addImage(key, image);
				this.onImageLoaded(key, image);
			}

		} catch (IllegalArgumentException e) {
			// Undecodable data propagates only when the page has no pending image; otherwise it is
			// skipped silently.
			if (this.browser.page.pendingImage == null) {
				throw e;
			}
		}
        System.gc();
	}
    
    /**
     * Called after an image is loaded. Updates layout to fit images,
     * refreshes the screen, and updates progress.
     *
     * @param key the cache key / resource URL
     * @param img the loaded Image object
     */
    private void onImageLoaded(String key, Image img) {
        // Keys starting with "fullimg" also set the browser's image size to the decoded
        // dimensions.
        boolean isFullImage = key.startsWith("fullimg");
        if (isFullImage) {
            this.browser.setImageSize(img.getWidth(), img.getHeight());
        }
        if (this.repaintState > 5) {
            this.repaintState = 0;
        }
        // Only the call that finds repaintState at 0 refreshes; the later calls rely on
        // refreshOnOverflow.
        if (this.repaintState == 0) {
            this.browser.refresh();
            this.repaintState++;
        }
        this.refreshOnOverflow();
    }

	private void closeConnections() {
		// First pass closes in order writer, response stream, data stream, connection. If any
		// close throws, the finally block tries each one again on its own, so one failure does not
		// leave the others open.
		try {
			if (writer != null) {
				writer.close();
			}
			if (responseStream != null) {
				responseStream.close();
			}
			if (input != null) {
				input.close();
			}
			if (connection != null) {
				connection.close();
			}
		} catch (Exception ex) {
		} finally {
			if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                }
            }
            if (responseStream != null) {
                try {
                    responseStream.close();
                } catch (Exception e) {
                }
            }
			if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                }
            }
			if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                }
            }
		}
		// Fields are nulled so later checks see no open connection and a new request can set them.
		connection = null;
		input = null;
		responseStream = null;
		writer = null;

		System.gc();
	}
	
	/**
     * Handles a server-sent special command embedded in the page content.
     * <p>
     * Handled commands: citem, eitem, pragma, cver, favorec, pt, dwurl, logined.
     *
     * @param cmd   the command name (e.g. "citem", "pragma", "dwurl")
     * @param param the command parameter value
     */
    public final void handleServerCommand(String cmd, String param) {
        // citem and eitem both go to Settings.handleItem.
        if (cmd.equals("citem")) {
            Settings.handleItem(param);
            return;
        }

        if (cmd.equals("eitem")) {
            Settings.handleItem(param);
            return;
        }

        if (cmd.equals("pragma")) {
            this.browser.page.pragma = true;
            return;
        }

        if (cmd.equals("cver")) {
            Settings.setClientVersion(param);
            return;
        }

        // Matched without regard to case. The first favorec in a pass clears the stored favourites
        // before adding, and later ones only append.
        if (cmd.toLowerCase().equals("favorec")) {
            if (!this.favoriteLoaded) {
                Settings.resetFavorites();
                this.favoriteLoaded = true;
            }
            Settings.addFavorite(param);
            return;
        }

        if (cmd.equals("pt")) {
            // pt opens the favourites view only for the parameter "favoinfo", matched without
            // regard to case.
            if (param.toLowerCase().equals("favoinfo")) {
                this.browser.showFavorites(1);
            }
            return;
        }

        if (cmd.equals("dwurl")) {
            // dwurl hands its parameter to the platform to open.
            this.openExternal(param);
            return;
        }

        if (cmd.toLowerCase().equals("logined")) {
            // Login state is set from the parameter, matched without regard to case. A logout also
            // drops Page.stream.
            Page.loggedIn = param.toLowerCase().equals("true");
            if (!Page.loggedIn) {
                Page.stream = null;
            }
        }
    }
    

    /**
     * Asks the platform to open a URL.
     *
     * @param url the URL to open externally
     */
    private void openExternal(String url) {
        try {
            // Connections are closed first so the platform request does not run while this loader
            // holds a connection.
            this.closeConnections();
        } catch (Exception e) {
        }
        try {
            this.browser.waitForMemory(10000L);
            // platformRequest asks the device to handle the URL; any exception is reported as
            // message 15 on the page.
            WebClient.midlet.platformRequest(url);
        } catch (Exception e) {
            this.renderer.addLine(WebClient.messages[15], null, null);
        }
    }
    
    // ---- Content loading ----

    public final void setContent(InputStream inputStream, String contentType) {
        // The only place the body stream is set in direct mode; a normal body and the synthetic
        // error body both take this path.
        this.responseStream = new CountingInputStream(inputStream);
        this.contentType = contentType;
        this.input = new DataInputStream(this.responseStream);
    }
    
 // ---- WAP request ----

    /**
     * Requests the URL directly, following redirects.
     */
    private boolean loadUrl() throws IOException {
        // An empty URL or the "home" page loads nothing and returns false.
        if (url == null || url.length() == 0) {
            return false;
        }
        if ("home".equals(url)) {
            browser.finishLoad(false);
            return false;
        }
        
        // Check cache for direct page load
        if (tryCachedPage()) {
            // A cache hit has already shown the page, so no request is made.
            return false;
        }

        String queryString = "";
        // A '$' in the URL means form values are filled into it by Util.fillParams; otherwise the
        // form becomes a query string. Duplicate names keep the last value.
        int dollarPos = url.indexOf('$');
        if (dollarPos != -1) {
            Hashtable formData = null;
            if (formParams != null) {
                formData = new Hashtable();
                for (int i = 0; i < formParams.length; i++) {
                    FormParam param = formParams[i];
                    formData.put(param.name, param.value);
                }
            }
            url = Util.fillParams(url, formData);
        } else {
            queryString = Util.buildQuery(formParams);
        }

        browser.setStatus(WebClient.messages[16]);
        Thread.yield();
        if (cancelled) {
            closeConnections();
            return false;
        }

        // method is lower-cased in place, and a null method becomes empty and counts as GET.
        method = (method == null) ? "" : method.toLowerCase();
        boolean isPostMethod = "post".equals(method);

        if (!isPostMethod && queryString != null && queryString.length() > 0) {
            boolean hasParams = url.indexOf("?") != -1;
            if (hasParams) {
                url = new StringBuffer().append(url).append("&").append(queryString).toString();
            } else {
                url = new StringBuffer().append(url).append("?").append(queryString).toString();
            }
        }

        // Redirects are followed until redirectCount exceeds 5, so up to six hops; the response
        // after the sixth redirect is returned as it is.
        int maxRedirects = 5;
        int redirectCount = 0;
        for (;;) {
            UrlParts urlParts = new UrlParts(url);
            String host = urlParts.host;
            String path = urlParts.path;
            // Each hop counts toward the per-host request totals, which may start a background
            // sync.
            this.countRequest(host);
            Thread.yield();
            if (cancelled) {
                closeConnections();
                return false;
            }

            long now = System.currentTimeMillis();
            // If no request has been sent for over 60000 ms, or never, a sync post runs on this
            // thread, and request counts are cleared if it succeeds.
            if ((Sync.lastSyncTime == 0L || now - Sync.lastSyncTime > 60000L) && this.postSync()) {
                browser.session.requestCounts.clear();
            }

            // openForm opens the connection for the current URL, so url must be updated before
            // each hop.
            if (!this.openForm(isPostMethod, queryString, host, path)) {
                return false;
            }

            Thread.yield();
            if (cancelled) {
                closeConnections();
                return false;
            }

            // getResponseCode sends the request; cookies from every hop are stored before the
            // redirect check.
            int responseCode = connection.getResponseCode();
            browser.setStatus(WebClient.messages[17]);
            browser.session.cookieJar.storeFrom(host, path, connection);
            String location;
            // Any status outside 300 to 307, a missing, empty or self-referring Location, or too
            // many hops ends the loop with the connection still open for readResponse.
            if (responseCode < 300 || responseCode > 307
                 || (location = connection.getHeaderField("Location")) == null || location.length() == 0
                 || location.equals(url)
                 || redirectCount > maxRedirects) {
                return true;
            }

            browser.setStatus(WebClient.messages[18]);
            // A redirect turns the request into a GET without the query and names the previous URL
            // as referer.
            this.referer = url;
            url = Util.resolveUrl(url, location);
            isPostMethod = false;
            queryString = "";
            redirectCount++;
            connection.close();
        }
    }


    private boolean openForm(boolean isPost, String queryString, String host,
			String path) throws IOException {
		// Any earlier connection is closed first because the connection field is shared.
		closeConnections();
		connection = openGetConnection(url);
		byte[] formData = null;
		if (connection == null) {
			return false;
		}
		Thread.yield();
		if (cancelled) {
			closeConnections();
			return false;
		}

		if(isPost){
			connection.setRequestMethod(HttpConnection.POST);
		}else{
			connection.setRequestMethod(HttpConnection.GET);
		}
		
		// The Accept and Accept-Charset values are sent unchanged on every direct request.
		connection.setRequestProperty("Accept", "application/xml;text/vnd.wap.wml;q=0.9,image/*;q=0.6,*/*;ucweb5/*");
		connection.setRequestProperty("Accept-Charset",
				"gb2312,utf-8;q=0.7,*;q=0.7");
		connection.setRequestProperty("Connection", "Close");
		// No Referer header is sent when the referer is empty or "home".
		if (referer != null && referer.length() > 0 && !"home".equals(referer)) {
			connection.setRequestProperty("Referer", referer);
		}

		// Stored cookies for the host and path are added before any body is written.
		browser.session.cookieJar.applyTo(host, path, connection);

		// A POST body is sent only when not going back; on back navigation the POST has no body.
		if (!isBack && isPost && queryString != null
				&& queryString.length() > 0) {

			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			// The query is encoded with the form's charset, or UTF-8 when none is set; an
			// unsupported charset falls back to the platform default.
			try {
				if (charset != null) {
					formData = queryString.getBytes(charset);
				} else {
					formData = queryString.getBytes("UTF-8");
				}
			} catch (UnsupportedEncodingException ue) {
				formData = queryString.getBytes();
			}

			// Writing the body marks the last request time, which delays the next timed sync.
			OutputStream os = connection.openOutputStream();
			os.write(formData);
			os.close();
			Sync.lastSyncTime = System.currentTimeMillis();
		}

		return true;
	}

    private void readResponse() throws IOException {
        if (connection == null) {
            throw new IOException();
        }

        Thread.yield();
        if (cancelled) {
            closeConnections();
            return;
        }

        // A non-200 answer is replaced by a WML body built from "code:message", so the error is
        // shown as a page; example: "404:Not Found".
        int responseCode = connection.getResponseCode();
        String responseMessage = connection.getResponseMessage();
        if (responseCode != 200) {
            closeConnections();
            InputStream errorStream = Util.errorBody(new StringBuffer().append(responseCode).append(":").append(responseMessage).toString());
            setContent(errorStream, "text/vnd.wap.wml");
            return;
        }

        String contentTypeHeader = connection.getHeaderField("Content-Type");
        // The HTTP length becomes contentLength; a missing length is passed through as getLength
        // reports it.
        contentLength = connection.getLength();
        String[] parsedContentType = Util.parseContentType(contentTypeHeader);
        String parsedType = parsedContentType[0];

        // Only the first part of the parsed Content-Type, the media type, is kept for
        // dispatchContent.
        InputStream bodyStream = connection.openInputStream();
        setContent(bodyStream, parsedType);
    }
    
    /**
     * Dispatches the response body by its content type.
     */
    private void dispatchContent() {
        Thread.yield();
        if (cancelled) {
            return;
        }

        browser.waitForMemory(0L);

        // A null content type is treated as an error: a message line is shown and the URL is
        // handed to the platform.
        if (contentType == null) {
            showError();
            return;
        }

        // Only text/vnd.wap.wml is parsed locally; other text and XHTML types go back through the
        // gateway.
        if ("text/vnd.wap.wml".equals(contentType)) {
            loadDocument();
        } else if (contentType.startsWith("text/")
                || "application/vnd.wap.xhtml+xml".equals(contentType)
                || "application/xhtml+xml".equals(contentType)) {
            // When the gateway had just sent directwap for this load, the pass ends without
            // switching back, and the flag is cleared.
            if (directWap) {
                directWap = false;
                return;
            }
            // Switches the next pass to gateway mode for the same address; maxRetries 1 bounds how
            // many more direct passes can follow.
            done = true;
            reqId = null;
            remainState = 0;
            maxRetries = 1;
            directMode = false;
        } else if (contentType.startsWith("image/")) {
            // A direct image URL is shown as a single image page.
            loadImageUrl();
        } else {
            // Any other type is closed and handed to the platform after a message line.
            closeConnections();
            showError();
        }
    }
    

    private void showError() {
        // Message 22 is added to the page before the platform is asked to open the URL.
        renderer.addLine(WebClient.messages[22], null, null);
        openExternal(url);
    }
    
    private void loadImageUrl() {
		browser.setStatus(WebClient.messages[23]);
		// The whole body is decoded in one call, so the memory wait runs first.
		browser.waitForMemory(12000L);
		Image img = null;

		try {
			// A decoding failure leaves only message 24 on the page.
			img = Image.createImage(responseStream);
		} catch (Exception e) {
			renderer.addLine(WebClient.messages[24], null, null);
		}

		if (img == null) {
			return;
		}

		String src = url;
		int w = img.getWidth();
		int h = img.getHeight();
		// The image is stored under the URL plus its size; example: a 240 by 320 image at u gets
		// the key "u#240,320".
		String srcKey = (new StringBuffer()).append(src).append("#")
				.append(w).append(",").append(h).toString();

		// The image is wrapped in an "img:" link so it can be selected on the page.
		Link link = new Link(currentPage, "img:", false, true);
		renderer.addImage(src, w, h, false, link, "");
		renderer.addLink(link);
		browser.page.addImage(srcKey, img);
		browser.setImageSize(img.getWidth(), img.getHeight());
	}
    
    private void loadDocument() {
        // The parser is given this loader, and its release runs in the finally block unless the
        // encoding branch already released it.
        PageParser pageParser = new PageParser(browser, this);
        try {
            browser.setStatus(WebClient.messages[25]);
            // The body is parsed into browser.page with the browser's referer, the cookie store
            // and the fragment.
            pageParser.parse(responseStream, url, browser.referer, cookieStore, browser.page, fragment);
            browser.setStatus(WebClient.messages[26]);

            // Images are fetched after parsing, so the text can show before they arrive.
            loadImages(browser.page);

            if (ready) {
                browser.setReload(forceReload);
            }
            // Redirect is checked before forward; when both are present, the forward's values win.
            followRedirect(pageParser);
            applyForward(pageParser);
            maybePreload(pageParser);
        } catch (IllegalArgumentException e) {
		} catch (UnsupportedEncodingException e) {
			// An UnsupportedEncodingException releases the parser, then nulls it so the finally
			// block does not release it twice.
			pageParser.release();
			pageParser = null;
			if (directWap) {
				directWap = false;
			} else {
				if (browser.frame != null) {
					browser.page.state.dirty = false;
				}
				if (browser.frame != null) {
					browser.frame.dirty = false;
				}
				// Without directwap, the dirty flags are cleared and the session retries its retry
				// target.
				browser.session.retry(browser.session.retryTarget, browser);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (pageParser != null) {
				pageParser.release();
			}
			System.gc();
		}
    }

    private void followRedirect(PageParser parser) {
        Thread.yield();
        if (cancelled) {
            return;
        }

        if (parser == null) {
            return;
        }

        // takeRedirect returns the parsed redirect target, or null when there is none.
        NavTarget forward = parser.takeRedirect();
        if (forward == null) {
            return;
        }

        // Any redirect needs another direct pass; the old resume state is cleared so it cannot be
        // sent along.
        done = true;
        reqId = null;
        remainState = 0;

        String previousUrl = url;
        url = forward.url;
        method = forward.method;
        enctype = forward.enctype;
        formParams = forward.formParams();
        charset = forward.charset;
        referer = forward.referer;
        cookieStore = forward.cookieStore;

        directMode = true;

        // For nav mode 3, a redirect to the same URL sets maxRetries 0 and run stops after this
        // pass; another URL allows one more pass. Other modes allow up to run's cap of 10.
        if (forward.navMode == 3) {
            if (previousUrl.equals(forward.url)) {
                maxRetries = 0;
            } else {
                maxRetries = 1;
            }
        } else {
            maxRetries = 10;
        }

        // With no pass to follow, the delay wait is skipped.
        if (maxRetries <= 0) {
            return;
        }

        // A positive delay waits that many seconds before the next pass, showing the count with
        // message 27; example: 3 gives a 3000 ms sleep.
        long delaySeconds = parser.delaySeconds;
        if (delaySeconds > 0L) {
            browser.setStatus(new StringBuffer().append(delaySeconds).append(WebClient.messages[27]).toString());
            try {
                Thread.sleep(delaySeconds * 1000L);
            } catch (InterruptedException e) {
                return;
            }
        } else {
            browser.setStatus(WebClient.messages[28]);
        }
    }

    private void applyForward(PageParser parser) {
        Thread.yield();
        if (cancelled) {
            return;
        }

        if (parser == null) {
            return;
        }

        // Same field updates as followRedirect, but the target comes from takeForward.
        NavTarget forward = parser.takeForward();
        if (forward == null) {
            return;
        }

        done = true;
        reqId = null;
        remainState = 0;

        url = forward.url;
        method = forward.method;
        enctype = forward.enctype;
        formParams = forward.formParams();
        charset = forward.charset;
        referer = forward.referer;
        cookieStore = forward.cookieStore;

        directMode = true;
        // So large a limit leaves run's cap of 10 as the only bound on forward passes.
        maxRetries = 100000;

        long delaySeconds = parser.delaySeconds;
        if (delaySeconds > 0L) {
            browser.setStatus(new StringBuffer().append(delaySeconds).append(WebClient.messages[29]).toString());
            // Delays of 20 seconds or more are shortened by 15. Example: 30 waits 15 s, while 19
            // waits the full 19 s.
            if (delaySeconds >= 20L) {
                delaySeconds -= 15L;
            }
            try {
                Thread.sleep(delaySeconds * 1000L);
            } catch (InterruptedException e) {
            }
        }

        browser.setStatus(WebClient.messages[30]);
    }

    private void maybePreload(PageParser parser) {
        // Preloading runs only when Settings.favoriteMode is not 0.
        if (Settings.favoriteMode != 0) {
            preloadAll();
        }
    }

	public final Page openConnectionPage(String url,
			String referer) {
		// A new Page with a loaded ViewState is built, so the browser's current page is not
		// touched.
		Page page = new Page();
		page.reset();
		page.url = url;
		page.pragma = false;

		page.state = new ViewState();
		page.state.url = url;
		page.state.loaded = true;

		HttpConnection connection = null;
		InputStream stream = null;
		try {
			// openConnection follows redirects; with stopOnCancel false it keeps going after a
			// cancel.
			connection = openConnection(url, "", false, referer, false);
			int rc = connection.getResponseCode();
			// Only a 200 answer is parsed; any other status returns null.
			if (rc != 200) {
				return null;
			}
			stream = connection.openInputStream();
			PageParser pageParser = new PageParser(browser, null);
			// The parser gets no loader and no fragment; images are fetched only when favoriteMode
			// is 2.
			pageParser.parse(stream, url, referer, cookieStore, page, null);
			if (Settings.favoriteMode == 2) {
				loadImages(page);
			}
			stream.close();
			connection.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ioe) {
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (IOException ioe) {
				}
			}
		}
		// After an IOException the page is still returned, holding whatever was parsed.
		return page;
	}
	
	/**
     * Opens a GET connection to the given URL, following at most six redirects.
     *
     * @param url           the URL to connect to
     * @param unused        not used
     * @param unusedFlag    not used
     * @param referer       the referer header value
     * @param stopOnCancel  whether to give up with null once loading is cancelled
     * @return the connection at the end of the redirect chain, or null
     * @throws IOException if the connection fails
     */
    public final HttpConnection openConnection(String url, String unused, boolean unusedFlag,
            String referer, boolean stopOnCancel) throws IOException {
        HttpConnection conn = null;
        int maxRedirects = 5;
        int redirectCount = 0;

        while (true) {
            // Check for cancellation
            Thread.yield();
            // With stopOnCancel set, a cancel at any of the three checks returns null.
            if (stopOnCancel && cancelled) {
                return null;
            }

            // Close any previous connection
            if (conn != null) {
                // Each hop closes the previous connection before opening the next.
                conn.close();
            }

            // Wait for available memory
            this.browser.waitForMemory(0L);

            // Try to open the connection
            if ((conn = openGetConnection(url)) == null) {
                return null;
            }

            // Initialize the connection properties
            conn.setRequestMethod(HttpConnection.GET);
            conn.setRequestProperty("Accept", "application/xml;text/vnd.wap.wml;q=0.9,image/*;q=0.6,*/*;ucweb5/*");
            conn.setRequestProperty("Connection", "Close");
            if (referer != null) {
                conn.setRequestProperty("Referer", referer);
            }

            // Set the cookies if any
            UrlParts parsed = new UrlParts(url);
            String host = parsed.host;
            String path = parsed.path;
            // Stored cookies are added before the request is sent, and answer cookies are stored
            // right after.
            this.browser.session.cookieJar.applyTo(host, path, conn);

            // Check for cancellation
            Thread.yield();
            if (stopOnCancel && cancelled) {
                return null;
            }

            // Send the request
            int responseCode = conn.getResponseCode();

            // Store any cookies returned
            this.browser.session.cookieJar.storeFrom(host, path, conn);

            // Follow a redirect if there is one
            String location;
            // Same end rule as loadUrl: status outside 300 to 307, a missing, empty or
            // self-referring Location, or more than five counted redirects returns the open
            // connection, which the caller must close.
            if (responseCode < 300 || responseCode > 307
                    || (location = conn.getHeaderField("Location")) == null || location.length() == 0
                    || location.equals(url)
                    || redirectCount > maxRedirects) {
                return conn;
            }

            Thread.yield();
            if (stopOnCancel && cancelled) {
                return null;
            }
            // The previous URL becomes the referer of the next hop.
            referer = url;
            url = Util.resolveUrl(url, location);
            redirectCount++;
            conn.close();
        }
    }
    
 // ---- Request counting & sync ----

    /**
     * Counts requests per host. Triggers sync when request count exceeds limits.
     */
    private void countRequest(String host) {
        // Once the total reaches 60, host counts are cleared and this request is not counted.
        if (browser.session.requestTotal >= 60) {
            browser.session.requestCounts.clear();
            return;
        }

        // At 20 a sync thread starts and the total restarts at 0; the request that reaches 20 is
        // not counted. Example: the 21st call starts the sync.
        if (browser.session.requestTotal >= 20) {
            startSyncThread();
            browser.session.requestTotal = 0;
            return;
        }

        // Counts are kept per host in requestCounts alongside the running total.
        if (browser.session.requestCounts.containsKey(host)) {
            int currentCount = ((Integer) browser.session.requestCounts.get(host)).intValue();
            browser.session.requestCounts.put(host, new Integer(currentCount + 1));
        } else {
            browser.session.requestCounts.put(host, new Integer(1));
        }
        browser.session.requestTotal++;
    }

    /**
     * Starts a background thread to sync request counts with the server.
     */
    private void startSyncThread() {
        // The sync runs on its own thread so the page load does not wait for it.
        Thread syncThread = new Thread(new Runnable() {
            public final void run() {
                // Without a sync host the thread ends at once and counts are kept.
                if (browser.session.syncHost == null || browser.session.syncHost.length() == 0) {
                    return;
                }
                if (postSync()) {
                    browser.session.requestCounts.clear();
                }
            }
        });
        syncThread.start();
    }

    /**
     * Sends a sync XML to the server's sync endpoint.
     *
     * @return true if sync succeeded
     */
    private boolean postSync() {
        HttpConnection conn = null;
        OutputStreamWriter writer = null;

        try {
            // The sync goes to session.syncHost through the same gateway prefix as page requests.
            conn = openServerConnection(browser.session.syncHost, "/");
            if (conn == null) {
                return false;
            }

            conn.setRequestMethod(HttpConnection.POST);
            writer = new OutputStreamWriter(conn.openOutputStream());

            String syncXml = buildSyncXml(browser.session.requestCounts);
            writer.write(syncXml);
            writer.close();

            // Reading the header completes the request; only a sync header of "ok" counts as
            // success.
            String syncResponse = conn.getHeaderField("sync");
            // The last sync time is updated whenever the body was written, even when the answer is
            // not "ok".
            Sync.lastSyncTime = System.currentTimeMillis();

            if ("ok".equals(syncResponse)) {
                return true;
            }
        } catch (IOException e) {
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e2) {
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (IOException e2) {
                }
            }
        }
        return false;
    }

    /**
     * Builds the sync XML from request counts.
     *
     * @return sync XML string
     */
    private String buildSyncXml(Hashtable requestCounts) {
        StringBuffer xml = new StringBuffer();
        // A missing serial is sent as an empty sn attribute.
        String sn = Util.serialNumber == null ? "" : Util.serialNumber;

        xml.append("<sync sn=\"");
        xml.append(sn).append("\"");
        xml.append(new StringBuffer().append(" m_ver=\"").append(Util.version()).append("\"").toString());
        xml.append(" m_pfid=\"11\"");
        xml.append(" m_bid=\"100\" ");
        xml.append(">");

        xml.append("<f>");
        // Each host becomes <nv><n>host</n><v>count</v></nv>; example: host h counted 3 times
        // gives <nv><n>h</n><v>3</v></nv>.
        Enumeration keys = requestCounts.keys();
        while (keys.hasMoreElements()) {
            String host = (String) keys.nextElement();
            Integer count = (Integer) requestCounts.get(host);
            xml.append("<nv>");
            xml.append("<n>").append(host).append("</n>");
            xml.append("<v>").append(count.intValue()).append("</v>");
            xml.append("</nv>");
        }
        xml.append("</f>");

        xml.append("</sync>");
        return xml.toString();
    }
    
    
    // ---- Server assignment ----

    /**
     * Checks if a server reassignment is needed and performs it.
     */
    private void checkAssignment() {
        // A pending reassignment is requested first, and the flag is cleared only when a server
        // was assigned.
        if (browser.session.reassign) {
            boolean assigned = assignServer(true);
            if (assigned) {
                browser.session.reassign = false;
            }
        } else if (browser.session.server == null || browser.session.server.length() == 0) {

            // With no server at all, a failed assignment shows message 31 with Sync.homeUrl.
            if (!assignServer(false)) {
                Util.showMessage(Sync.homeUrl, WebClient.messages[31], browser);
            }
        }
    }

    /**
     * Requests a server assignment, asking once more when the first answer assigns no server.
     */
    private boolean assignServer(boolean reassign) {
        // An answer without a server (1) is asked once more, and only 0 counts; a failure (-1) is
        // not retried.
        int result = requestAssign(reassign);

        if (result == 1) {
            result = requestAssign(reassign);
            if (result == 0) {
                return true;
            }
        } else if (result == 0) {
            return true;
        }
        return false;
    }

    /**
     * Requests a server assignment from the assignment host.
     *
     * @return 0 = server assigned, 1 = answered without an assignment, -1 = failure
     */
    private int requestAssign(boolean reassign) {
        int result = -1;
        // The assignment uses the shared connection, so it is closed before and after, and the
        // caller has no open connection afterwards.
        closeConnections();

        try {
            connection = openServerConnection(browser.session.assignHost, "/");
            if (connection == null) {
                return -1;
            }

            writeAssignRequest(reassign);
            Sync.lastSyncTime = System.currentTimeMillis();
            // The request time is stored before the answer is read.
            result = readAssignResponse();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closed whether the exchange worked or not.
            closeConnections();
        }

        return result;
    }

    /**
     * Writes the assignment request XML to the connection.
     */
    private void writeAssignRequest(boolean reassign) throws IOException {
        connection.setRequestMethod(HttpConnection.POST);
        connection.setRequestProperty("Content-Type", "text/xml");
        connection.setRequestProperty("Accept", "application/xml;text/vnd.wap.wml;q=0.9,image/*;q=0.6,*/*;ucweb5/*");
        connection.setRequestProperty("Connection", "close");

        // The XML is written with the default encoding, and the writer is cleared so
        // closeConnections does not close it again.
        writer = new OutputStreamWriter(connection.openOutputStream());
        String xml = buildAssignXml(reassign);
        writer.write(xml);
        writer.close();
        writer = null;
    }

    /**
     * Reads the assignment response headers from the server.
     *
     * @return 0 = server assigned, 1 = answered without an assignment, -1 = failure
     */
    private int readAssignResponse() throws IOException {
        int result = -1;
        int responseCode = connection.getResponseCode();

        // A 200 answer means 1 until an assign header with a ':' supplies the server, which makes
        // it 0.
        if (responseCode == 200) {
            result = 1;

            String assignedServer = connection.getHeaderField("assign");
            if (assignedServer != null && assignedServer.length() > 0 && assignedServer.indexOf(":") != -1) {
                browser.session.server = assignedServer;
                result = 0;
            }

            String phoneServerHost = connection.getHeaderField("phone-number-server");
            if (phoneServerHost != null && phoneServerHost.length() > 0 && phoneServerHost.indexOf(":") != -1) {
                String phoneServerUrl = null;
                // The phone server value is split on ':'. Example: "h:8080:/p" becomes
                // Util.gateway + "h:8080/p", "h:8080" becomes Util.gateway + "h:8080", and any
                // other shape is stored as "error".
                String[] hostPortPath = Util.split(phoneServerHost, ":");
                if (hostPortPath.length == 3) {
                    phoneServerUrl = new StringBuffer()
                        .append(Util.gateway)
                        .append(hostPortPath[0]).append(":").append(hostPortPath[1]).append(hostPortPath[2]).toString();
                } else if (hostPortPath.length == 2) {
                    phoneServerUrl = new StringBuffer()
                        .append(Util.gateway)
                        .append(hostPortPath[0]).append(":").append(hostPortPath[1]).toString();
                } else {
                    phoneServerUrl = "error";
                }
                browser.session.phoneServer = phoneServerUrl;
            }
        }

        return result;
    }

    /**
     * Fetches the phone number from the phone number server if it is still unknown.
     */
    private void fetchPhoneNumber() {
        // The lookup runs only when a phone server is known and no phone number is set yet.
        if (browser.session.phoneServer == null || browser.session.phoneServer.length() == 0) {
            return;
        }

        if (browser.session.phoneNumber == null || browser.session.phoneNumber.length() == 0) {
            fetchPhoneHeaders();
        }
    }

    /**
     * Opens a connection to the phone number server to read phone number and user agent headers.
     */
    private void fetchPhoneHeaders() {
        closeConnections();
        try {
            // The connection is opened with its default settings; reading the first header sends
            // the request.
            connection = openConnector(browser.session.phoneServer);
            if (connection == null) {
                return;
            }

            // Non-empty phone number and user agent headers replace the session's phone number and
            // the browser's user agent.
            String phoneNumber = connection.getHeaderField("HTTP_PHONE_NUMBER");
            if (phoneNumber != null && phoneNumber.length() > 0) {
                browser.session.phoneNumber = phoneNumber;
            }

            String userAgent = connection.getHeaderField("HTTP_USER_AGENT");
            if (userAgent != null && userAgent.length() > 0) {
                browser.userAgent = userAgent;
            }
        } catch (IOException e) {

            e.printStackTrace();
        } finally {
            closeConnections();
        }
    }

    /**
     * Builds the assignment request XML body.
     */
    private String buildAssignXml(boolean reassign) {
        StringBuffer xml = new StringBuffer();
        xml.append("<assign");

        String sn = Util.serialNumber == null ? "" : Util.serialNumber;
        xml.append(" sn=\"").append(sn).append("\"");
        xml.append(" version=\"").append(Util.version()).append("\"");
        xml.append(" platform=\"").append(Util.platform()).append("\"");
        String agent = browser.userAgent == null ? "" : browser.userAgent;
        xml.append(" useragent=\"").append(agent).append("\"");
        String lastServer = browser.session.server == null ? "" : browser.session.server;
        xml.append(" last_server=\"").append(lastServer).append("\"");
        // The boolean is appended as the text "true" or "false".
        xml.append(" reassign=\"").append(reassign).append("\"");
        xml.append(" m_bid=\"").append("100").append("\"");
        xml.append("/>");
        return xml.toString();
    }

    // ---- HTTP connector helpers ----

    private HttpConnection openServerConnection(String server, String path) {
        return openUrl(server, path);
    }

    private HttpConnection openUrl(String server, String path) {
        // An empty server gives null, and so does an IOException from Connector.open.
        if (server == null || server.length() == 0) {
            return null;
        }
        HttpConnection conn = null;
        try {
            // The address is Util.gateway, then the server, then the path.
            conn = (HttpConnection) Connector.open(new StringBuffer().append(Util.gateway).append(server).append(path).toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return conn;
    }

    private HttpConnection openGetConnection(String fullUrl) {
        if (fullUrl == null || fullUrl.length() == 0) {
            return null;
        }
        HttpConnection conn = null;
        // One retry after 30 ms when the first open fails.
        conn = openConnector(fullUrl);
        if (conn == null) {
            try {
                Thread.sleep(30L);
            } catch (InterruptedException e) {
            }
            conn = openConnector(fullUrl);
        }
        return conn;
    }

    private HttpConnection openConnector(String fullUrl) {
        HttpConnection conn = null;
        try {
            // Open failures are swallowed and return null.
            conn = (HttpConnection) Connector.open(fullUrl);
        } catch (IOException e) {
        }
        return conn;
    }

    // ---- Cache & preloading ----

    /**
     * Shows the page from the page cache if it is there.
     *
     * @return true if the cached page was shown
     */
    private boolean tryCachedPage() {
        // Only direct loads use the page cache, which is keyed by URL before form values or a
        // query are added.
        if (!directMode) {
            return false;
        }
        Page cachedPage = (Page) browser.pages.get(url);
        if (cachedPage == null) {
        	return false;
        }
        // The cached page replaces the browser's page directly, with reload set.
        browser.clearDisplay();
        browser.page = cachedPage;
        browser.setStatus(null);
        browser.setMode(1);
        browser.setReload(true);
        // In favourite mode 1 its images are fetched now, ignoring errors.
        if (Settings.favoriteMode == 1) {
            loadImagesQuietly(cachedPage);
            refreshOnOverflow();
        }
        // A cached page is used once and then removed from the cache.
        browser.pages.remove(url);
        if (Settings.favoriteMode != 0) {
            preloadAll();
        }
        // done is left false, so run stops the loop and shows the page.
        done = false;
        return true;
    }

    /**
     * Wrapper that suppresses the exception from loadImages.
     */
    private void loadImagesQuietly(Page page) {
        // Any exception from image loading is dropped.
        try {
            loadImages(page);
        } catch (Exception e) {
        }
    }

    /**
     * Loads the images referenced by a page.
     *
     * @param page the Page whose images are to be fetched
     */
    public final void loadImages(Page page) throws IOException, OutOfMemoryError {
        if (Settings.imageMode <= 0) {
            return;
        }

        Vector imageUrls = page.images;
        if (imageUrls == null) {
            return;
        }

        int count = imageUrls.size();
        if (count <= 0) {
            return;
        }

        for (int i = 0; i < count; i++) {
            // At most 16 images are fetched per call; the rest are dropped when the list is
            // cleared at the end.
            if (i >= 16) {
                break;
            }
            Thread.yield();
            if (cancelled) {
                break;
            }
            browser.waitForMemory(30000L);
            
            String srcKey = (String) imageUrls.elementAt(i);
            String targetUrl = null;
            int hashPos;
            if ((hashPos = srcKey.indexOf("#")) != -1) {
                targetUrl = srcKey.substring(0, hashPos);
            }

            if (targetUrl == null || targetUrl.length() == 0) {
                continue;
            }

            browser.setStatus(new StringBuffer().append(WebClient.messages[32]).append(i + 1).append("/").append(count).toString());
            byte[] imageData;
            // The current loader URL is sent as referer, and a cancel stops the fetch.
            if ((imageData = fetchBytes(targetUrl, url, true)) == null || imageData.length == 0) {
                continue;
            }

            Thread.yield();
            if (cancelled) {
                break;
            }

            browser.setStatus(new StringBuffer().append(WebClient.messages[33]).append(imageData.length / 1024 + 1).append("K").toString());

            Image img = null;
            try {
                img = Image.createImage(imageData, 0, imageData.length);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError oom) {
            }

            if (img == null) {
                continue;
            }

            int w = img.getWidth();
            int h = img.getHeight();
           
            // Scale down images wider than the screen
            if (w > browser.getWidth() + 10) {
            	// Images wider than the screen plus 10 are scaled to the screen width, keeping the
            	// aspect. Example: 480x320 on a 240-wide screen becomes 240x160.
            	int ph = browser.getWidth() * h / w;
                img = Util.resize(img, browser.getWidth(), ph); 
            }


            // The image is stored under its full key, including the part after '#'.
            page.addImage(srcKey, img);
            onImageLoaded(srcKey, img);

            // A 30 ms pause follows each image.
            try {
                Thread.sleep(30L);
            } catch (InterruptedException e2) {
            }

        }

        // The list is emptied so the same images are not fetched again.
        imageUrls.removeAllElements();
        System.gc();
    }
    
    /**
	 * Downloads the resource at url and returns its bytes, or null on failure.
	 * @param url
	 * @param referer
	 * @param stopOnCancel
	 * @return
	 */
	public final byte[] fetchBytes(String url,
			String referer, boolean stopOnCancel) {
		byte[] buffer = null;
		HttpConnection conn = null;
		InputStream stream = null;

		try {
			Thread.yield();
			// With stopOnCancel false, cancel is ignored throughout.
			if (stopOnCancel) {
				if (cancelled) {
					return null;
				}
			}
			// openConnection follows redirects and returns the last connection.
			conn = openConnection(
					url, "", false, referer, stopOnCancel);
			if ((stopOnCancel) && (conn == null)) {
				return null;
			}

			int rc = conn.getResponseCode();
			Thread.yield();
			if (stopOnCancel) {
				if (cancelled) {
					return null;
				}
			}

			if (rc != 200) {
				return null;
			} else {
				stream = conn.openInputStream();
				// The memory wait uses the declared length, or 30720 when none is given.
				long size = conn.getLength();
				if (size > 0L) {
					browser.waitForMemory(size);
				} else {
					browser.waitForMemory(30720L); // 30K
				}

				byte data[] = new byte[512];
				long total = 0;

				ByteArrayOutputStream output = new ByteArrayOutputStream();
				int n = 0;

				while (-1 != (n = stream.read(data))) {
					if (stopOnCancel) {
						if (cancelled) {
							return null;
						}
					}
					// The buffered total is checked against free memory plus 102400 before each
					// append; example: with 50000 free, reaching 152400 triggers a collection, and
					// if the check still holds the download returns null.
					if (total >= Runtime.getRuntime().freeMemory() + 102400L) {
						System.gc();
						if (total >= Runtime.getRuntime().freeMemory() + 102400L) {
							System.gc();
							return null;
						}
					}
					output.write(data, 0, n);
					total += n;
				}
				// The data is copied out of the buffer and the stream and connection are closed;
				// the finally block closes them again, ignoring errors.
				buffer = output.toByteArray();
				output.close();
				stream.close();
				conn.close();
			}
		} catch (Exception ex) {
			buffer = null;
			ex.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ex) {
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (IOException ex) {
				}
			}
		}

		return buffer;
	}

	/**
     * Preloads all favorite pages into the cache.
     */
    public final void preloadAll() {
        // The URLs come from browser.cachedUrls, and the list is emptied after the loop.
        Vector urls = browser.cachedUrls();
        for (int i = 0; i < urls.size(); i++) {
            String cacheUrl = (String) urls.elementAt(i);
            // Pages already cached are not fetched again.
            if (browser.pages.containsKey(cacheUrl)) {
                continue;
            }

            Page cachedPage;
            // The current page URL is sent as referer; failed fetches are not cached.
            if ((cachedPage = openConnectionPage(cacheUrl, browser.page.url)) != null) {
                browser.pages.put(cacheUrl, cachedPage);
            }
        }
        // Clearing the list keeps the next call from walking the same URLs.
        urls.removeAllElements();
    }
}
