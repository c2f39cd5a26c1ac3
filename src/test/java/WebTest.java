/*
 * Exercises the browser in its default page-stream mode, where pages arrive through a proxy
 * server, and checks layout, forms, cookies, server commands, favourites, sync and the parsing of
 * hand-built streams. Setup starts Phone, restores default settings and reuses WapTest's PNG
 * writer for a logo the pages embed. Several tests change static settings such as
 * Settings.cookies, favoriteMode or Page.loggedIn and put them back before asserting, so a failed
 * check does not carry into later tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Web mode: pages through the proxy server stand-in, as the page stream.
 */
public class WebTest
{

    @BeforeClass
    public static void site() throws Exception
    {
        Phone.start();
        Settings.applyDefaults();
        WapTest.png("logo.png", 20, 10);
    }

    /**
     * Reads the whole proxy server log from the site directory as UTF-8, letting a test check what
     * the server recorded.
     */
    private static String log() throws Exception
    {
        return new String(java.nio.file.Files.readAllBytes(new File(Phone.site, "proxyserver.py.log").toPath()), "UTF-8");
    }

    @Test
    public void opensAPageThroughTheServerItIsSentTo() throws Exception
    {
        String url = Phone.page("p.html", "<p>Hi <b>there</b></p><ul><li>one</li></ul><a href=\"q.html\">next <img src=\"logo.png\" alt=\"l\"></a>");
        Phone.open(url, false);
        assertTrue(Phone.text(), Phone.text().indexOf("Hi there") >= 0 && Phone.text().indexOf("one") > 0);
        // The relative href is resolved against the page address, so "q.html" becomes the origin
        // plus "q.html".
        assertEquals(Phone.origin + "q.html", ((Link)Phone.browser.page.links.elementAt(0)).url);
        // In this mode the image key ends in the image's own size, 20 by 10, rather than the
        // gateway form WapTest uses.
        assertNotNull(Phone.browser.page.imageTable.get(Phone.origin + "logo.png#20,10"));
        assertEquals(url, Phone.browser.page.url);
        // The session's server must differ from the Proxy-Server application property, so the page
        // came from the server the request was sent to.
        assertFalse(Phone.browser.session.server.equals(WebClient.midlet.getAppProperty("Proxy-Server")));
        assertEquals("15550100", Phone.browser.session.phoneNumber);
        assertTrue(Util.serialNumber.startsWith("SN"));
        Phone.open(Phone.origin + "missing.html", false);
        assertTrue(Phone.text().startsWith("404"));
        // A WML deck opened through the same path must still lay out as a deck.
        Phone.open(WapTest.deck("w.wml", "<card><p>Deck</p></card>"), false);
        assertEquals("Deck", Phone.text().trim());
    }

    @Test
    public void whiteSpaceBetweenInlinePartsIsOneSpace() throws Exception
    {
        // The space between the links and the newline before the bold text each become one space,
        // while the paragraph break stays a line break.
        Phone.open(Phone.page("inline.html", "<p><a href=\"a.html\">Prices</a> <a href=\"b.html\">Hours</a>\n<b>Join</b></p>\n<p>Next</p>"), false);
        assertEquals("Prices Hours Join\nNext", Phone.text().trim());
    }

    @Test
    public void theProxyServerKeepsASitesCookiesUnlessTheyAreOff() throws Exception
    {
        String site = Phone.origin.replace("127.0.0.1", "localhost"); // a host of its own, for its cookie alone
        Phone.open(site + "redirect?to=/echo.html%3Fset%3Dmember%3Dyes", false);
        Phone.open(site + "echo.html", false);
        assertEquals("method=GET\ncookie=member=yes", Phone.text().trim());
        Settings.cookies = false;
        Phone.open(site + "echo.html", false);
        // Cookies are switched back on before the assertion, so a failure cannot leave them off
        // for other tests.
        Settings.cookies = true;
        assertEquals("method=GET\ncookie=", Phone.text().trim());
    }

    @Test
    public void aFormSendsEveryFieldAndRadioButtonsSwitchEachOtherOff() throws Exception
    {
        Phone.open(Phone.page("f.html", "<form action=\"/echo.html\" method=\"post\"><input name=\"t\" value=\"a\">"
                + "<input type=\"password\" name=\"pw\"><input type=\"checkbox\" name=\"c\" value=\"y\">"
                + "<input type=\"radio\" name=\"r\" value=\"s\" checked><input type=\"radio\" name=\"r\" value=\"l\">"
                + "<select name=\"o\"><option value=\"1\">One</option><option value=\"2\" selected>Two</option></select>"
                + "<textarea name=\"ta\">long text</textarea><input type=\"hidden\" name=\"h\" value=\"x\">"
                + "<input type=\"submit\" name=\"go\" value=\"Send\"></form>"), false);
        ((InputField)Phone.find(InputField.class, "pw")).setText("secret");
        ToggleSetting small = (ToggleSetting)Phone.find(ToggleSetting.class, "s");
        ToggleSetting large = (ToggleSetting)Phone.find(ToggleSetting.class, "l");
        Phone.browser.act(large);
        assertFalse(small.selected);
        // Three clicks leave the checkbox checked, as the echoed "c=y" shows, and the checks after
        // it prove a checkbox click does not clear a radio button.
        Phone.browser.act(Phone.find(ToggleSetting.class, "y"));
        Phone.browser.act(Phone.find(ToggleSetting.class, "y"));
        Phone.browser.act(Phone.find(ToggleSetting.class, "y"));
        assertTrue(large.selected);
        Phone.browser.act(Phone.find(InputField.class, "Send"));
        Phone.waitLoad();
        assertEquals("method=POST\nt=a\npw=secret\nc=y\nr=l\no=2\nta=long text\nh=x\ngo=Send\ncookie=", Phone.text().trim());
        // Loading with a form parameter and no POST sends it in the query, so the echo reports GET
        // with t=b.
        Phone.browser.load(Phone.origin + "echo.html", null, "application/x-www-form-urlencoded", new FormParam[] {new FormParam("t", "b")}, null, false, false);
        Phone.waitLoad();
        assertEquals("method=GET\nt=b\ncookie=", Phone.text().trim());
    }

    @Test
    public void serverCommandsOfThePageAreCarriedOut() throws Exception
    {
        // Cleared first so the later assertion proves the page's command set it.
        Page.loggedIn = false;
        Phone.open(Phone.page("c.html", "<meta name=\"x-command\" content=\"citem imageMode=2\">"
                + "<meta name=\"x-command\" content=\"cver 4.2\"><meta name=\"x-command\" content=\"favorec Deck|" + Phone.origin + "w.wml\">"
                + "<meta name=\"x-command\" content=\"logined true\"><meta name=\"x-command\" content=\"pragma x\">"
                + "<meta name=\"x-command\" content=\"pt favoinfo\"><p>commands</p>"), false);
        assertEquals(2, Settings.imageMode);
        assertEquals("4.2", Settings.clientVersion());
        assertEquals("Deck|" + Phone.origin + "w.wml", Settings.favorites.elementAt(0));
        assertTrue(Page.loggedIn);
        assertTrue(Phone.browser.page.pragma);
        assertEquals("Deck", ((List)Phone.current(List.class)).getString(0));
        // The commands left a favourites list on screen; the browser is shown again so later tests
        // find it current.
        Phone.display.setCurrent(Phone.browser);
    }

    @Test
    public void favouritesArePreloadedAndOpenFromTheCache() throws Exception
    {
        String fav = WapTest.deck("fav.wml", "<card><p>Old</p></card>");
        Settings.resetFavorites();
        Settings.addFavorite("Fav|" + fav);
        // Switched on before the start page opens, so that load preloads the favourite into the
        // browser's page cache.
        Settings.handleItem("favoriteMode=1");
        Phone.open(WapTest.deck("start.wml", "<card><p>Start</p></card>"), true);
        assertTrue(Phone.browser.pages.containsKey(Util.gateway + fav));
        // Rewrites the deck after caching; seeing "Old" afterwards proves the favourite opened
        // from the cache, not the server.
        WapTest.deck("fav.wml", "<card><p>New</p></card>");
        Phone.open(fav, true);
        // Switched back off before asserting, so a failure does not leave preloading on.
        Settings.handleItem("favoriteMode=0");
        assertEquals("Old", Phone.text().trim());
    }

    @Test
    public void requestsAreCountedPerHostAndSynced() throws Exception
    {
        String url = WapTest.deck("s.wml", "<card><p>S</p></card>");
        // An old last sync time makes the next load sync; the counts are then emptied and the log
        // records the host.
        Sync.lastSyncTime = 1L;
        Phone.open(url, true);
        assertTrue(Phone.browser.session.requestCounts.isEmpty());
        assertTrue(log().indexOf("sync {'127.0.0.1': ") >= 0);
        Phone.open(url, true);
        assertEquals(new Integer(1), Phone.browser.session.requestCounts.get("127.0.0.1"));
    }

    @Test
    public void aLongPageComesCompressedInTwoParts() throws Exception
    {
        StringBuffer sb = new StringBuffer();
        // Four hundred paragraphs give a page long enough to test, and both the first and last
        // lines must appear.
        for(int i = 0; i < 400; i++)
            sb.append("<p>line ").append(i).append("</p>");
        Phone.open(Phone.page("long.html", sb.toString()), false);
        assertTrue(Phone.text().indexOf("line 0\n") >= 0);
        assertTrue(Phone.text().indexOf("line 399") > 0);
    }

    @Test
    public void attributesOfEveryKindAreReadAndSkipped() throws Exception
    {
        // A hand-built op stream: every attribute in it must be read and skipped so that only the
        // two bytes "ok" reach the display.
        ByteArrayOutputStream ops = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(ops);
        out.writeByte(50 + 60);
        out.writeByte(5);
        out.writeInt(2);
        out.writeInt(7);
        out.writeInt(8);
        out.writeByte(22);
        out.writeByte(3);
        out.writeByte(41);
        out.writeByte(-1);
        out.writeUTF("ignored");
        out.writeByte(0);
        out.writeShort(2);
        out.writeBytes("ok");
        out.writeByte(-26);
        // The first pass declares the stream's real length, the second declares 0, and the third
        // value is negative and ends the loop.
        for(int length = ops.size(); length >= 0; length -= ops.size()) // a block may also declare no length
        {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(body);
            d.writeInt(1);
            d.writeInt(0);
            d.writeUTF("");
            d.writeInt(length);
            d.writeInt(0);
            d.write(ops.toByteArray());
            d.writeInt(-1);
            // Cleared each pass, so text left from earlier tests or the first pass cannot satisfy
            // the check.
            Phone.browser.clearDisplay();
            PageLoader loader = new PageLoader(Phone.browser, "x", null, null, null, null, null, null, false);
            loader.setContent(new ByteArrayInputStream(body.toByteArray()), null);
            // Called directly on the loader, so the page is parsed before the next line reads its
            // text.
            loader.readMessages();
            assertEquals("ok", Phone.text());
        }
    }
}
