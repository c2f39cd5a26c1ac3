/*
 * Holds one form's target and how it is sent. Browser.submit reads fields in order to build the
 * parameters, then loads action by post or get with enctype and charset.
 */
import java.util.Vector;

/**
 * A form: where it goes, how, and its fields (InputField, OptionItem, Options).
 */
public final class Choice
{

    public Choice(String action, boolean post, String enctype, String charset, boolean directMode)
    {
        this.action = action;
        this.post = post;
        this.enctype = enctype;
        this.charset = charset;
    }

    public String action;
    public boolean post;
    public String enctype;
    public String charset;
    public Vector fields = new Vector();
}
