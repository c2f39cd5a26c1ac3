/**
 * A mutable record of four public fields with no behaviour; callers set and read them directly.
 */
public final class ViewState
{

    public String url;
    public boolean loaded;
    public boolean dirty;
    public String pageInfo;
}
