/**
 * Host (without port) and path (without query) of an address; the operator gateway in front of
 * it is skipped.
 */
public final class UrlParts
{

    public UrlParts(String url)
    {
        // The gateway prefix is removed first, so host is the real site and not the gateway's
        // host.
        if(url.startsWith(Util.gateway))
            url = url.substring(Util.gateway.length());
        int i = url.indexOf("://");
        if(i >= 0)
            url = url.substring(i + 3);
        // Without a slash the whole rest is the host and the path is "/"; "h:80/shop?x" gives host
        // "h:80", then "h", and path "/shop".
        int slash = url.indexOf('/');
        host = slash < 0 ? url : url.substring(0, slash);
        path = slash < 0 ? "/" : url.substring(slash);
        if(host.indexOf(':') >= 0)
            host = host.substring(0, host.indexOf(':'));
        int q = path.indexOf('?');
        if(q >= 0)
            path = path.substring(0, q);
    }

    public String host;
    public String path;
}
