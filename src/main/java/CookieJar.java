/*
 * Keeps cookies in a Hashtable of hosts, each mapping path prefixes to Vectors of Cookie.
 * storeFrom reads every Set-Cookie header of a response into the jar under its path attribute,
 * defaulting to "/". applyTo sends a Cookie header built from every stored path that prefixes the
 * request's path. Both do nothing while Settings.cookies is off.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

/**
 * Cookies by host, then by path; a cookie goes with a request to its host under its path.
 */
public final class CookieJar
{

    /**
     * The first name=value pair of a Set-Cookie value.
     */
    public Cookie get(String header)
    {
        Cookie cookie = new Cookie();
        String pair = Util.split(header, ";")[0];
        int i = pair.indexOf('=');
        // For example, "sid=ab12; Path=/x" gives name "sid" and value "ab12", and "flag" with no
        // '=' gives name "flag" and value "".
        cookie.name = (i < 0 ? pair : pair.substring(0, i)).trim();
        cookie.value = i < 0 ? "" : pair.substring(i + 1).trim();
        return cookie;
    }

    /**
     * Creates the host and path tables on first use, so it always returns the jar's own Vector;
     * callers change it in place.
     */
    public Vector prepare(String host, String path)
    {
        Hashtable paths = (Hashtable)hosts.get(host);
        if(paths == null)
            hosts.put(host, paths = new Hashtable());
        Vector cookies = (Vector)paths.get(path);
        if(cookies == null)
            paths.put(path, cookies = new Vector());
        return cookies;
    }

    /**
     * Adds the cookies under host and path, each replacing one of its name.
     */
    public void add(String host, String path, Vector list)
    {
        Vector cookies = prepare(host, path);
        for(int i = 0; i < list.size(); i++)
        {
            Cookie cookie = (Cookie)list.elementAt(i);
            // Counts down so that removing an element does not skip the next one.
            for(int j = cookies.size() - 1; j >= 0; j--)
                if(((Cookie)cookies.elementAt(j)).name.equals(cookie.name))
                    cookies.removeElementAt(j);
            cookies.addElement(cookie);
        }
    }

    /**
     * "a=1;b=2;" for a request to host and path.
     */
    public String header(String host, String path)
    {
        StringBuffer sb = new StringBuffer();
        Hashtable paths = (Hashtable)hosts.get(host);
        for(Enumeration e = paths == null ? new Hashtable().keys() : paths.keys(); e.hasMoreElements();)
        {
            String p = (String)e.nextElement();
            // A plain prefix test: "/" matches every path, and "/a" also matches "/ab".
            if(!path.startsWith(p))
                continue;
            Vector cookies = (Vector)paths.get(p);
            for(int i = 0; i < cookies.size(); i++)
                sb.append(cookies.elementAt(i).toString());
        }
        return sb.toString();
    }

    public void storeFrom(String host, String path, HttpConnection connection) throws IOException
    {
        if(!Settings.cookies)
            return;
        String key;
        // Walks the header keys by index until one is null. The i == 0 term lets the loop pass a
        // null key at index 0.
        for(int i = 0; (key = connection.getHeaderFieldKey(i)) != null || i == 0; i++)
        {
            if(key == null || !key.toLowerCase().equals("set-cookie"))
                continue;
            String value = connection.getHeaderField(i);
            String cookiePath = "/";
            String parts[] = Util.split(value, ";");
            // Only the path attribute is read; the cookie is always stored under the request's
            // host. For example, "; Path=/app" gives "/app".
            for(int j = 1; j < parts.length; j++)
                if(parts[j].trim().toLowerCase().startsWith("path="))
                    cookiePath = parts[j].trim().substring(5);
            Vector list = new Vector();
            list.addElement(get(value));
            add(host, cookiePath, list);
        }
    }

    public void applyTo(String host, String path, HttpConnection connection) throws IOException
    {
        String s = header(host, path);
        // No header is set when cookies are off or none apply.
        if(Settings.cookies && s.length() > 0)
            connection.setRequestProperty("Cookie", s);
    }

    private Hashtable hosts = new Hashtable();
}
