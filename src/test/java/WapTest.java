/*
 * Exercises the phone browser against a local site, with each test loading WML decks through
 * Phone.open and checking the laid-out text, links, form items and image table of
 * Phone.browser.page. The class setup starts Phone once, restores default settings, sets
 * Settings.mode to 1 and writes the shared decks and PNG files every test relies on. Tests share
 * one browser and its settings, so each opens its own page first rather than relying on what a
 * previous test left on screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Wap mode: pages loaded by PageLoader itself through the operator gateway stand-in.
 */
public class WapTest
{

    /**
     * Writes body inside a UTF-8 XML prolog and a wml root, and returns the address Phone.page
     * gives for it, so callers can open the deck straight away.
     */
    static String deck(String name, String body) throws Exception
    {
        return Phone.page(name, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><wml>" + body + "</wml>");
    }

    /**
     * Encodes a blank RGB image of the given size as PNG in memory and writes it into the site
     * directory, where relative img sources in the decks resolve to it.
     */
    static void png(String name, int w, int h) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
        Phone.write(new File(Phone.site, name), out.toByteArray());
    }

    @BeforeClass
    public static void site() throws Exception
    {
        Phone.start();
        Settings.applyDefaults();
        // Set before any deck is written or opened, so every test in the class loads pages in this
        // mode.
        Settings.mode = 1;
        png("logo.png", 20, 10);
        png("wide.png", 600, 60);
        deck("a.wml", "<card id=\"one\"><p>Hello <b>deck</b><br/><img src=\"logo.png\" alt=\"logo\"/>"
                + "<a href=\"b.wml\">to b</a> <input name=\"name\" value=\"\"/>"
                + "<select name=\"c\"><option value=\"red\">Red</option><option value=\"blue\">Blue</option></select>"
                + "<anchor>post<go href=\"/echo.wml\" method=\"post\"><postfield name=\"n\" value=\"$(name)\"/>"
                + "<postfield name=\"c\" value=\"$(c)\"/></go></anchor> <a href=\"/echo.wml?q=$(name)\">get</a></p></card>"
                + "<card id=\"two\"><p>Second card</p></card>");
        deck("b.wml", "<card><p>Page b <img src=\"wide.png\" alt=\"wide\"/></p></card>");
    }

    @Test
    public void opensADeckAndLaysOutItsFirstCard() throws Exception
    {
        Phone.open(Phone.origin + "a.wml", true);
        assertEquals("Hello deck\nto b post get", Phone.text().trim());
        // Image keys carry the gateway prefix and a "#0,0" suffix here, unlike the size suffix the
        // page stream uses, so the lookup must match that exact form.
        assertNotNull(Phone.browser.page.imageTable.get(Util.gateway + Phone.origin + "logo.png#0,0"));
        assertEquals(2, ((Options)Phone.find(Options.class, "c")).items.size());
        // The fragment picks the card by id, so the same deck lays out only its second card.
        Phone.open(Phone.origin + "a.wml#two", true);
        assertEquals("Second card", Phone.text().trim());
    }

    @Test
    public void followsALinkAndBackReopensThePageBefore() throws Exception
    {
        Phone.open(Phone.origin + "a.wml", true);
        Phone.browser.act(Phone.find(Link.class, "b.wml"));
        Phone.waitLoad();
        assertTrue(Phone.text(), Phone.text().startsWith("Page b"));
        Phone.browser.back();
        Phone.waitLoad();
        assertTrue(Phone.text().startsWith("Hello deck"));
        assertTrue(Phone.browser.location.url.endsWith("a.wml"));
    }

    @Test
    public void aGoPostsItsFieldsAndAGetLinkFillsTheAddress() throws Exception
    {
        Phone.open(Phone.origin + "a.wml", true);
        ((InputField)Phone.find(InputField.class, "name")).setText("Ann Lee");
        Options colour = (Options)Phone.find(Options.class, "c");
        ((OptionItem)colour.items.elementAt(0)).setChecked(false);
        ((OptionItem)colour.items.elementAt(1)).setChecked(true);
        // Links are kept in document order: "to b" is 0, the post anchor is 1 and the get link is
        // 2.
        Phone.browser.act(Phone.browser.page.links.elementAt(1));
        Phone.waitLoad();
        assertTrue(Phone.text().startsWith("method=POST\nn=Ann Lee\nc=blue\ncookie="));
        Phone.browser.back();
        Phone.waitLoad();
        ((InputField)Phone.find(InputField.class, "name")).setText("a&b");
        // Finds the link by the "q=" in its href; the echoed "q=a&b" shows the ampersand typed
        // into the field arrived as part of the value rather than starting a new parameter.
        Phone.browser.act(Phone.find(Link.class, "q="));
        Phone.waitLoad();
        assertTrue(Phone.text().startsWith("method=GET\nq=a&b\ncookie="));
    }

    @Test
    public void aFieldsBoxWidensForTheTextTypedIntoIt() throws Exception
    {
        Phone.open(Phone.origin + "a.wml", true);
        Object name = Phone.find(InputField.class, "name");
        Phone.browser.act(name);
        TextBox box = (TextBox)Phone.current(TextBox.class);
        box.setString("green pears");
        Phone.browser.commandAction((Command)Phone.field(Phone.browser, "okCommand"), box);
        Phone.current(Browser.class);
        // Waits up to fifty times 20 ms, one second, for the edited page to be laid out again
        // before reading item widths.
        for(int i = 0; i < 50 && Phone.browser.page.dirty; i++)
            Thread.sleep(20);
        Page.Item item = null;
        // Walks the items until it reaches the one holding the same field object that was edited,
        // comparing by identity.
        for(int i = 0; item == null || item.field != name; i++)
            item = (Page.Item)Phone.browser.page.items.elementAt(i);
        // The expected width is the typed text's width plus 8, so a field widens exactly to its
        // new content.
        assertEquals(Phone.browser.font.stringWidth("green pears") + 8, item.width);
    }

    @Test
    public void followsARedirectAndSendsItsCookieBack() throws Exception
    {
        // The target is percent-encoded, so the server redirects to /echo.wml?set=visit=7 and that
        // response sets the cookie.
        Phone.open(Phone.origin + "redirect?to=/echo.wml%3Fset%3Dvisit%3D7", true);
        assertTrue(Phone.text().startsWith("method=GET"));
        assertTrue(Phone.browser.page.url.endsWith("/echo.wml?set=visit=7"));
        // A plain second request must carry the cookie set during the redirect.
        Phone.open(Phone.origin + "echo.wml", true);
        assertTrue(Phone.text().indexOf("cookie=visit=7") > 0);
    }

    @Test
    public void aFailedRequestShowsItsErrorPage() throws Exception
    {
        Phone.open(Phone.origin + "missing.wml", true);
        assertTrue(Phone.text(), Phone.text().trim().startsWith("404:"));
    }

    @Test
    public void anImageAddressShowsTheImageAndAWideOneIsScaled() throws Exception
    {
        Phone.open(Phone.origin + "logo.png", true);
        Page.Item item = (Page.Item)Phone.browser.page.items.elementAt(0);
        assertEquals(Page.Item.IMAGE, item.type);
        assertEquals(20, ((javax.microedition.lcdui.Image)Phone.browser.page.imageTable.get(item.image)).getWidth());
        Phone.open(Phone.origin + "b.wml", true);
        javax.microedition.lcdui.Image wide = (javax.microedition.lcdui.Image)Phone.browser.page.imageTable.get(Util.gateway + Phone.origin + "wide.png#0,0");
        // The 600 by 60 image is scaled to the screen width with its 10:1 ratio kept, so a 240
        // pixel screen would give 240 by 24.
        assertEquals(Phone.browser.getWidth(), wide.getWidth());
        assertEquals(Phone.browser.getWidth() / 10, wide.getHeight());
        final int hits[] = new int[1];
        HttpServer loop = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0); // /a and /b redirect to each other
        loop.createContext("/", new HttpHandler() {
            public void handle(HttpExchange e) throws java.io.IOException
            {
                // Counts every request; the array lets the anonymous handler change a value the
                // test reads afterwards.
                hits[0]++;
                e.getResponseHeaders().set("Location", e.getRequestURI().getPath().equals("/a") ? "/b" : "/a");
                e.sendResponseHeaders(302, -1);
                e.close();
            }
        });
        loop.start();
        // The image source points at the looping server, so loading the deck follows /a and /b
        // back and forth until the loader gives up.
        Phone.open(deck("loop.wml", "<card><p>Loop <img src=\"http://127.0.0.1:" + loop.getAddress().getPort() + "/a\" alt=\"l\"/></p></card>"), true);
        loop.stop(0);
        // A progress of -1 shows the load finished even though the image never arrived.
        assertEquals(-1, Phone.browser.statusBar.progress);
        // Exactly seven requests reach the loop server, so any change in how many redirects an
        // image load follows fails here.
        assertEquals(7, hits[0]);
    }

    @Test
    public void anUnknownTypeIsReported() throws Exception
    {
        Phone.page("data.bin", "binary");
        Phone.open(Phone.origin + "data.bin", true);
        assertTrue(Phone.text().startsWith(WebClient.messages[22]));
    }

    @Test
    public void timerAndOnenterforwardGoOnByThemselves() throws Exception
    {
        // WML timer values are in tenths of a second, so the deck moves on to b.wml after half a
        // second.
        deck("timer.wml", "<card ontimer=\"b.wml\"><timer value=\"5\"/><p>Wait</p></card>");
        deck("forward.wml", "<card onenterforward=\"b.wml\"><p>Forward</p></card>");
        Phone.open(Phone.origin + "timer.wml", true);
        assertTrue(Phone.text().startsWith("Page b"));
        Phone.open(Phone.origin + "forward.wml", true);
        assertTrue(Phone.text().startsWith("Page b"));
    }

    @Test
    public void aDeckInACharsetThePhoneCannotReadComesThroughTheProxyServerWithTheCookies() throws Exception
    {
        String site = Phone.origin.replace("127.0.0.1", "localhost"); // a host of its own, for its cookie alone
        Phone.open(site + "echo.wml?set=basket=pears", true);
        Phone.open(site + "echo.wml?enc=x-unknown-set", true);
        // The cookie line may arrive later, so this polls every 50 ms for up to five seconds
        // before the exact comparison.
        for(int i = 0; i < 100 && Phone.text().indexOf("basket=pears") < 0; i++)
            Thread.sleep(50);
        assertEquals("method=GET\ncookie=basket=pears", Phone.text().trim());
    }
}
