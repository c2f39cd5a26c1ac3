/*
 * Groups the proxy connection's host names, phone details, per-request counts and cookie jar in
 * public fields that other classes read and set. retry only hands a non-null address to
 * Browser.load.
 */
import java.util.Hashtable;

/**
 * The browser's link to the proxy server: its hosts, the phone number, request counts and
 * cookies.
 */
public final class Session
{

    /**
     * Opens through the proxy server a page the phone could not read itself.
     */
    public void retry(String url, Browser browser)
    {
        if(url != null)
            browser.load(url, null, null, null, null, true, false);
    }

    public String server;
    public String assignHost;
    public String syncHost;
    public String phoneServer;
    public String phoneNumber;
    public boolean reassign;
    public Hashtable requestCounts = new Hashtable();
    public int requestTotal;
    public CookieJar cookieJar = new CookieJar();
    public String retryTarget;
}
