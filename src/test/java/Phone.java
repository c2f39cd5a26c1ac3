/*
 * Boots the whole stack once per JVM for the tests. It picks free ports and launches three Python
 * stubs, waiting for each to accept connections. It writes a JAD that points Proxy-Server and
 * Sync-Server at the proxy stub, sets the JVM HTTP proxy to the gateway stub, and starts the
 * MIDlet headless with in-memory record stores. start caches the Browser, so later calls return at
 * once and all tests share one browser, display and site folder. The remaining helpers write
 * pages, load and poll until progress is back to -1, read page items, and fire private commands by
 * reflection.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

/**
 * Test helper: starts the stubs (gateway, proxy server, an origin serving the tests' pages from
 * a temporary folder) and the MIDlet in MicroEmulator without a window, once for all tests.
 */
public final class Phone
{

    static Browser browser;
    static Display display;
    static File site;
    static String origin;

    /**
     * Synchronized so that concurrent callers cannot start the stubs and the emulator twice.
     */
    static synchronized Browser start() throws Exception
    {
        if(browser != null)
            return browser;
        // nanoTime in the name gives each run a fresh folder; the stubs' logs are written there
        // too.
        site = new File(System.getProperty("java.io.tmpdir"), "webclient-site-" + System.nanoTime());
        site.mkdirs();
        // pages is only handed to the proxy stub as an argument; nothing here listens on it.
        int gateway = port();
        int proxy = port();
        int web = port();
        int pages = port();
        stub("gateway.py", gateway, null);
        stub("proxyserver.py", proxy, "" + pages);
        stub("origin.py", web, site.getPath());
        origin = "http://127.0.0.1:" + web + "/";
        // The JVM-wide HTTP proxy properties point at the gateway stub.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(gateway));
        File jad = new File(site, "test.jad");
        write(jad, ("MIDlet-Name: WebClient\nMIDlet-Version: 1.0.0\nMIDlet-1: WebClient, , WebClient\n"
                + "Proxy-Server: 127.0.0.1:" + proxy + "\nSync-Server: 127.0.0.1:" + proxy + "\n").getBytes("UTF-8"));
        // --rms memory keeps record stores in memory, so saved settings last only as long as this
        // JVM.
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad.getPath(), "WebClient"});
        // Polls up to 200 times at 50 ms (10 s) for startApp to build the Browser; if that never
        // happens, browser stays null.
        for(int i = 0; i < 200 && (WebClient.midlet == null || WebClient.midlet.browser == null); i++)
            Thread.sleep(50);
        browser = WebClient.midlet.browser;
        display = Display.getDisplay(WebClient.midlet);
        return browser;
    }

    private static int port() throws Exception
    {
        // Binding to port 0 lets the system choose a free port, which is released at once so a
        // stub can bind it.
        ServerSocket s = new ServerSocket(0);
        int p = s.getLocalPort();
        s.close();
        return p;
    }

    private static void stub(String name, int port, String arg) throws Exception
    {
        ProcessBuilder pb = arg == null ? new ProcessBuilder("python3", "stubs/" + name, "" + port) : new ProcessBuilder("python3", "stubs/" + name, "" + port, arg);
        // Stub output goes to a log in the site folder, and a shutdown hook kills the process when
        // the JVM exits.
        final Process p = pb.redirectErrorStream(true).redirectOutput(new File(site, name + ".log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run()
            {
                p.destroy();
            }
        });
        // Tries up to 100 connections, 50 ms apart, until the stub answers; if it never does,
        // start carries on anyway.
        for(int i = 0; i < 100; i++)
            try
            {
                new java.net.Socket("127.0.0.1", port).close();
                return;
            }
            catch(java.io.IOException e)
            {
                Thread.sleep(50);
            }
    }

    static void write(File f, byte data[]) throws Exception
    {
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
    }

    /** Writes a page of the test site and gives its address. */
    static String page(String name, String content) throws Exception
    {
        write(new File(site, name), content.getBytes("UTF-8"));
        return origin + name;
    }

    /** Opens an address as the browser's Go does, and waits for the load to end. */
    static void open(String url, boolean direct) throws Exception
    {
        // Passes only the address and the direct flag; the other arguments are null or false.
        browser.load(url, null, null, null, null, false, direct);
        waitLoad();
    }

    static void waitLoad() throws Exception
    {
        // Polls every 50 ms, for up to 20 s, until progress is back to -1, then sleeps another 100
        // ms.
        for(int i = 0; i < 400 && browser.statusBar.progress != -1; i++)
            Thread.sleep(50);
        Thread.sleep(100);
    }

    /** The words of the page, as one string. */
    static String text()
    {
        StringBuffer sb = new StringBuffer();
        // Only TEXT and BREAK items count, and each break becomes a newline.
        for(int i = 0; i < browser.page.items.size(); i++)
        {
            Page.Item item = (Page.Item)browser.page.items.elementAt(i);
            if(item.type == Page.Item.TEXT)
                sb.append(item.text);
            else if(item.type == Page.Item.BREAK)
                sb.append('\n');
        }
        return sb.toString();
    }

    /** The first focusable thing of the page of the given class whose label or link holds s. */
    static Object find(Class type, String s)
    {
        for(int i = 0; i < browser.page.focusables.size(); i++)
        {
            Object o = browser.page.focusables.elementAt(i);
            // A Link matches when its url contains s, an InputField when its name or text equals
            // s, and Options when its name does. Anything else is cast to OptionItem and matched
            // by value.
            if(type.isInstance(o) && (o instanceof Link ? String.valueOf(((Link)o).url).indexOf(s) >= 0
                    : o instanceof InputField ? s.equals(((InputField)o).name) || s.equals(((InputField)o).getText())
                    : o instanceof Options ? s.equals(((Options)o).name) : s.equals(((OptionItem)o).value)))
                return o;
        }
        // The page text in the message shows what was actually loaded.
        throw new AssertionError("no " + type.getName() + " " + s + " in " + text());
    }

    /** The screen shown, once it is of the given class. */
    static Object current(Class type) throws Exception
    {
        // Waits up to 2 s for the display to switch, and returns whatever is shown even if the
        // class never appears.
        for(int i = 0; i < 100 && !type.isInstance(display.getCurrent()); i++)
            Thread.sleep(20);
        return display.getCurrent();
    }

    /** A private field of an object, as the screen's own code sees it. */
    static Object field(Object o, String name) throws Exception
    {
        // getDeclaredField searches only the object's own class, not its superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Fires the Command held in the named private field through the screen's own listener.
     */
    static void command(Object screen, String name) throws Exception
    {
        ((javax.microedition.lcdui.CommandListener)screen).commandAction((Command)field(screen, name), (javax.microedition.lcdui.Displayable)screen);
    }
}
