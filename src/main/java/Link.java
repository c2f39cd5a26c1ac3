/*
 * Describes one link of a page for Browser.follow: a plain address, an address with a method and
 * postfields for a WML go, or, with command set, a link that submits its choice form. The
 * byte-array constructor decodes its target through Util.decode before storing it.
 */
import java.util.Vector;

/**
 * A link of the page: an address (url), or, made with the command flag, the submit of its form.
 */
public final class Link
{

    public Link(PageState pagestate, boolean command, boolean option, boolean directMode)
    {
        this.command = command;
    }

    public Link(PageState pagestate, byte target[], boolean option, boolean directMode)
    {
        this(pagestate, Util.decode(target), option, directMode);
    }

    public Link(PageState pagestate, String target, boolean option, boolean directMode)
    {
        this(pagestate, false, option, directMode);
        url = target;
    }

    public String url;
    public boolean command;
    public Choice choice;
    public int kind;
    /** For a WML go: its method and postfields, whose values may hold $(name). */
    public String method;
    public Vector params;
}
