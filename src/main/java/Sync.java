/**
 * A static-only holder of values that other classes set and read; the private constructor means it
 * is never instantiated.
 */
public final class Sync
{

    private Sync()
    {
    }

    /** When the proxy server was last written to. */
    public static long lastSyncTime;
    /** The home page, from the JAD attribute Home-Page. */
    public static String homeUrl;
}
