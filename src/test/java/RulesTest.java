/*
 * Plain unit tests, run without the emulator, that pin down the address and query rules. They
 * cover link resolution with the gateway prefix, query building and $ variable filling, cookie
 * scoping by host and path, and UrlParts splitting. Each expected string is a worked example of
 * the matching Util, CookieJar or UrlParts behaviour.
 */
import static org.junit.Assert.assertEquals;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/**
 * The rules the loads rest on: addresses, queries, $(name), cookies.
 */
public class RulesTest
{

    @Test
    public void resolvesLinksAgainstThePageKeepingTheGateway()
    {
        assertEquals("http://h/a/c.wml", Util.resolveUrl("http://h/a/b.wml?x=1", "c.wml"));
        // Two "../" steps from the directory /a/b/ climb all the way to the root.
        assertEquals("http://h/c.wml", Util.resolveUrl("http://h/a/b/d.wml", "../../c.wml"));
        assertEquals("http://h:8/c", Util.resolveUrl("http://h:8/a/b", "/c"));
        assertEquals("http://h/a/b?y=2", Util.resolveUrl("http://h/a/b?x=1", "?y=2"));
        assertEquals("http://o/x", Util.resolveUrl("http://h/a", "http://o/x"));
        // A gateway base keeps the prefix on the result, while a link that already holds the
        // gateway comes back untouched.
        assertEquals(Util.gateway + "http://h/c", Util.resolveUrl(Util.gateway + "http://h/a/b", "/c"));
        assertEquals(Util.gateway + "h/c", Util.resolveUrl(Util.gateway + "http://h/a", Util.gateway + "h/c"));
    }

    @Test
    public void buildsAQueryAndFillsVariables()
    {
        assertEquals("a=1+2&b=%C3%A9%26", Util.buildQuery(new FormParam[] {new FormParam("a", "1 2"), new FormParam("b", "\u00e9&")}));
        assertEquals("", Util.buildQuery(null));
        Hashtable vars = new Hashtable();
        vars.put("q", "a b");
        vars.put("n", "7");
        // m is not in the table, so $(m:escape) becomes empty, and $$ yields a single $.
        assertEquals("x?q=a+b&n=7&m=&d=$", Util.fillParams("x?q=$(q)&n=$n&m=$(m:escape)&d=$$", vars));
        assertEquals("a b", Util.fill("$(q)", vars, false));
    }

    @Test
    public void sendsACookieOnlyToItsHostUnderItsPath()
    {
        CookieJar jar = new CookieJar();
        Vector v = new Vector();
        v.addElement(jar.get("id=7; Path=/shop; HttpOnly"));
        jar.add("h", "/shop", v);
        v = new Vector();
        v.addElement(jar.get("id=8"));
        jar.add("h", "/shop", v);
        // The second id cookie replaces the first. Stored under path /shop, it is sent for
        // /shop/cart but not for / or another host.
        assertEquals("id=8;", jar.header("h", "/shop/cart"));
        assertEquals("", jar.header("h", "/"));
        assertEquals("", jar.header("other", "/shop"));
        assertEquals("h", new UrlParts(Util.gateway + "http://h:80/shop?x").host);
        assertEquals("/shop", new UrlParts("h:80/shop?x").path);
    }
}
