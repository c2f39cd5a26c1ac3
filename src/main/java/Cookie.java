/**
 * Holds one cookie's name and value; toString renders it as name=value; when the name is
 * non-empty, writing "" back into a null value, and returns an empty string otherwise.
 */
public final class Cookie
{

    public Cookie()
    {
    }

    public final String toString()
    {
        StringBuffer stringbuffer = new StringBuffer();
        if(name != null && name.length() > 0)
        {
            stringbuffer.append(name);
            stringbuffer.append("=");
            value = value != null ? value : "";
            stringbuffer.append(value);
            stringbuffer.append(";");
        }
        return stringbuffer.toString();
    }

    public String name;
    public String value;
}
