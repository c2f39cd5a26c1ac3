/**
 * An option of a select list, and the base of the check boxes and radio buttons.
 */
public class OptionItem
{

    public OptionItem(Options options, String label, String value, boolean flag)
    {
        this(label, value, flag, null);
    }

    public OptionItem(String label, String key, boolean state, String info)
    {
        this.label = label;
        this.key = key;
        selected = state;
        this.info = info;
        enabled = true;
    }

    public void setChecked(boolean flag)
    {
        selected = flag;
    }

    public void refresh()
    {
        setChecked(selected);
    }

    public String label;
    /** The value sent with the form. */
    public String key;
    /** The field name, for check boxes and radio buttons. */
    public String info;
    public boolean selected;
    public boolean enabled;
}
