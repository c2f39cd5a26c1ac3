/*
 * Holds where a deck goes by itself and how the request is sent. formParams copies params into an
 * array and returns null when there are none.
 */
import java.util.Hashtable;
import java.util.Vector;

/**
 * Where a WML deck goes by itself (timer or onenterforward); navMode 3 is the timer's.
 */
public final class NavTarget
{

    public FormParam[] formParams()
    {
        if(params == null || params.size() == 0)
            return null;
        FormParam aformparam[] = new FormParam[params.size()];
        // copyInto throws ArrayStoreException unless params holds only FormParam objects.
        params.copyInto(aformparam);
        return aformparam;
    }

    public String url;
    public String method;
    public String enctype;
    public String charset;
    public String referer;
    public Hashtable cookieStore;
    public int navMode;
    public Vector params = new Vector();
}
