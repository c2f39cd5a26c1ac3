/*
 * Static helpers that the page loader shares: reading length-prefixed byte arrays of the page
 * stream, UTF-8 decoding and XML escaping, splitting and count parsing, resolving links,
 * URL-encoding form pairs into a query, filling $ variables into addresses, building an error WML
 * deck, scaling images and showing alerts. The operator gateway recurs throughout: resolveUrl
 * strips the gateway prefix, resolves the rest and puts the prefix back, and UrlParts strips it
 * the same way. Where UTF-8 is unsupported, decoding and encoding fall back to the platform
 * default charset.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Helpers of the page loader: the byte and text formats of the page stream, URLs, queries and
 * the request XML.
 */
public final class Util
{

    private Util()
    {
    }

    /**
     * Reads MIDlet-Version from the running MIDlet's descriptor; before WebClient has started, or
     * when the attribute is missing, it reports 1.0.0.
     */
    public static String version()
    {
        String s = WebClient.midlet == null ? null : WebClient.midlet.getAppProperty("MIDlet-Version");
        return s == null ? "1.0.0" : s;
    }

    /**
     * Gives the empty string rather than null when the device reports no platform.
     */
    public static String platform()
    {
        String s = System.getProperty("microedition.platform");
        return s == null ? "" : s;
    }

    /**
     * One byte array of the page stream: an unsigned two-byte length, then that many bytes.
     */
    public static byte[] readBytes(DataInputStream dis) throws IOException
    {
        // The length is read as unsigned, so 0 to 65535 bytes; readFully throws EOFException if
        // the stream ends first.
        byte data[] = new byte[dis.readUnsignedShort()];
        dis.readFully(data);
        return data;
    }

    /**
     * Reads everything to the end of the stream; every caller passes 0 for n.
     */
    public static byte[] readBytes(InputStream in, int n) throws IOException
    {
        // Ignores n and copies 512 bytes at a time until read returns -1, so it blocks until the
        // stream ends.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte buffer[] = new byte[512];
        int i;
        while((i = in.read(buffer, 0, 512)) != -1)
            out.write(buffer, 0, i);
        return out.toByteArray();
    }

    public static String decode(byte bytes[])
    {
        // Null in gives null out.
        if(bytes == null)
            return null;
        try
        {
            return new String(bytes, "UTF-8");
        }
        catch(UnsupportedEncodingException e)
        {
            return new String(bytes);
        }
    }

    /**
     * Escapes text for XML; attr also escapes the double quote.
     */
    public static String escape(String s, boolean attr)
    {
        // Null gives the empty string; single quotes are never escaped, so attr output suits
        // double-quoted attributes.
        if(s == null)
            return "";
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if(c == '&')
                sb.append("&amp;");
            else if(c == '<')
                sb.append("&lt;");
            else if(c == '>')
                sb.append("&gt;");
            else if(c == '"' && attr)
                sb.append("&quot;");
            else
                sb.append(c);
        }
        return sb.toString();
    }

    public static String xmlEscape(String s)
    {
        return escape(s, true);
    }

    /**
     * Every delimiter makes a cut and empty pieces are kept: split("a;;b", ";") gives "a", "",
     * "b", and text without the delimiter gives one element. delim must not be empty, since then i
     * never advances.
     */
    public static String[] split(String s, String delim)
    {
        Vector v = new Vector();
        int i = 0;
        int j;
        while((j = s.indexOf(delim, i)) >= 0)
        {
            v.addElement(s.substring(i, j));
            i = j + delim.length();
        }
        v.addElement(s.substring(i));
        String parts[] = new String[v.size()];
        v.copyInto(parts);
        return parts;
    }

    /**
     * Any failure, including null or non-numeric text, yields 0; surrounding spaces are trimmed,
     * so " 12 " gives 12.
     */
    public static int parseCount(String s)
    {
        try
        {
            return Integer.parseInt(s.trim());
        }
        catch(Exception e)
        {
            return 0;
        }
    }

    /**
     * The lower-case type of a Content-Type header, first in the array (null when no header).
     */
    public static String[] parseContentType(String header)
    {
        // Everything after the first ';' is dropped: "Text/HTML; charset=utf-8" gives "text/html".
        return new String[] {header == null ? null : split(header, ";")[0].trim().toLowerCase()};
    }

    /**
     * Resolves a link against the page address; an address through the operator gateway keeps
     * the gateway in front.
     */
    public static String resolveUrl(String base, String rel)
    {
        // A link that is already a gateway address is kept as is. A gateway base is resolved
        // without its prefix and then re-prefixed, so relative links go on through the gateway.
        if(rel != null && rel.startsWith(gateway))
            return rel;
        if(base != null && base.startsWith(gateway))
            return gateway + resolveUrl(base.substring(gateway.length()), rel);
        // rel comes back unchanged when either side is null, or when rel carries a scheme ("://"
        // or a colon ahead of the first slash).
        if(rel == null || base == null || rel.indexOf("://") > 0 || rel.indexOf(':') > 0 && rel.indexOf(':') < rel.indexOf('/'))
            return rel;
        int scheme = base.indexOf("://");
        int root = base.indexOf('/', scheme < 0 ? 0 : scheme + 3);
        if(root < 0)
        {
            base = base + "/";
            root = base.length() - 1;
        }
        if(rel.startsWith("/"))
            return base.substring(0, root) + rel;
        // end stops before the base's query, so "?y=2" replaces the query, and the directory
        // lookup below ignores slashes inside the query.
        int end = base.indexOf('?');
        if(end < 0)
            end = base.length();
        if(rel.startsWith("?"))
            return base.substring(0, end) + rel;
        if(rel.startsWith("#"))
            return (base.indexOf('#') < 0 ? base : base.substring(0, base.indexOf('#'))) + rel;
        String dir = base.substring(0, base.lastIndexOf('/', end - 1) + 1);
        while(rel.startsWith("./") || rel.startsWith("../"))
            if(rel.startsWith("./"))
            {
                rel = rel.substring(2);
            } else
            {
                rel = rel.substring(3);
                int k = dir.lastIndexOf('/', dir.length() - 2);
                if(k >= root)
                    dir = dir.substring(0, k + 1);
            }
        return dir + rel;
    }

    public static String urlEncode(String s)
    {
        if(s == null)
            return "";
        byte bytes[];
        try
        {
            bytes = s.getBytes("UTF-8");
        }
        catch(UnsupportedEncodingException e)
        {
            bytes = s.getBytes();
        }
        StringBuffer sb = new StringBuffer();
        // Works on the UTF-8 bytes, so é becomes %C3%A9. Letters, digits and -_.* pass through, a
        // space becomes '+', and every other byte becomes %XX in upper-case hex.
        for(int i = 0; i < bytes.length; i++)
        {
            // Masking keeps bytes above 127 from turning negative before they are split into two
            // hex digits.
            int c = bytes[i] & 0xff;
            if(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.*".indexOf(c) >= 0)
                sb.append((char)c);
            else if(c == ' ')
                sb.append('+');
            else
                sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 0xf));
        }
        return sb.toString();
    }

    /**
     * "a=1&b=2" from the form's pairs, URL-encoded; none gives "".
     */
    public static String buildQuery(FormParam params[])
    {
        StringBuffer sb = new StringBuffer();
        // A null array, null entries and unnamed pairs are skipped, and '&' goes only between
        // pairs: a="1 2", b="é&" gives "a=1+2&b=%C3%A9%26".
        for(int i = 0; params != null && i < params.length; i++)
            if(params[i] != null && params[i].name != null)
            {
                if(sb.length() > 0)
                    sb.append('&');
                sb.append(urlEncode(params[i].name)).append('=').append(urlEncode(params[i].value));
            }
        return sb.toString();
    }

    /**
     * Fills the variables $(name), $(name:escape) and $name of an address from the table; an
     * unknown one becomes empty, and $$ stands for $.
     */
    public static String fillParams(String s, Hashtable vars)
    {
        return fill(s, vars, true);
    }

    /**
     * fillParams, with the values URL-encoded only when escape is set (a postfield's value is
     * encoded later with the form).
     */
    public static String fill(String s, Hashtable vars, boolean escape)
    {
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while(i < s.length())
        {
            char c = s.charAt(i);
            // A '$' as the last character is copied literally.
            if(c != '$' || i + 1 >= s.length())
            {
                sb.append(c);
                i++;
                continue;
            }
            if(s.charAt(i + 1) == '$')
            {
                sb.append('$');
                i += 2;
                continue;
            }
            int end;
            String name;
            // The $( ) form ends at the first ')' after the '$'. Otherwise the name is the run of
            // letters, digits and underscores after '$'. That run may be empty, so "$-" drops the
            // '$' and keeps '-'.
            if(s.charAt(i + 1) == '(' && (end = s.indexOf(')', i)) > 0)
            {
                name = s.substring(i + 2, end);
                i = end + 1;
            } else
            {
                end = i + 1;
                while(end < s.length() && (Character.isDigit(s.charAt(end)) || Character.isLowerCase(s.charAt(end)) || Character.isUpperCase(s.charAt(end)) || s.charAt(end) == '_'))
                    end++;
                name = s.substring(i + 1, end);
                i = end;
            }
            // Anything after ':' (such as escape in $(m:escape)) is discarded; only the escape
            // argument decides encoding.
            int colon = name.indexOf(':');
            if(colon >= 0)
                name = name.substring(0, colon);
            // A name that is missing from the table, or a null table, adds nothing, so an unknown
            // variable becomes empty.
            Object value = vars == null ? null : vars.get(name);
            if(value != null)
                sb.append(escape ? urlEncode(value.toString()) : value.toString());
        }
        return sb.toString();
    }

    /**
     * A WML deck that shows the error line of a failed request.
     */
    public static InputStream errorBody(String message)
    {
        // The message is escaped as element text, so '<' or '&' in it cannot break the deck.
        String s = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><wml><card id=\"error\" title=\"Error\"><p>" + escape(message, false) + "</p></card></wml>";
        try
        {
            return new ByteArrayInputStream(s.getBytes("UTF-8"));
        }
        catch(UnsupportedEncodingException e)
        {
            return new ByteArrayInputStream(s.getBytes());
        }
    }

    /**
     * Scales an image to w by h, nearest pixel.
     */
    public static Image resize(Image image, int w, int h)
    {
        int sw = image.getWidth();
        int sh = image.getHeight();
        // A target size of zero or less returns the original image untouched.
        if(w <= 0 || h <= 0)
            return image;
        int src[] = new int[sw * sh];
        image.getRGB(src, 0, sw, 0, 0, sw, sh);
        int dst[] = new int[w * h];
        // Each target pixel takes the source pixel at the proportional position, by integer
        // division: shrinking 100 columns to 50 reads every second column. Alpha is kept through
        // createRGBImage.
        for(int y = 0; y < h; y++)
            for(int x = 0; x < w; x++)
                dst[y * w + x] = src[(y * sh / h) * sw + x * sw / w];
        return Image.createRGBImage(dst, w, h, true);
    }

    /**
     * Shows a message over the browser; title names the address it is about.
     */
    public static void showMessage(String title, String message, Browser browser)
    {
        Alert alert = new Alert(title, message, null, AlertType.ERROR);
        // -2 is Alert.FOREVER, so the alert stays until the user dismisses it, and then the
        // browser is shown again.
        alert.setTimeout(-2);
        Display.getDisplay(WebClient.midlet).setCurrent(alert, browser);
    }

    public static String serialNumber;
    public static final String delimiter = "<!--part-->";
    public static final String specialPrefix = "startpage:";
    /** The operator gateway that every direct request goes through. */
    public static final String gateway = "http://proxy.example/index.sh/000000A/http/";
}
