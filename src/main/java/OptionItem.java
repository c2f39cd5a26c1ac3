/**
 * An option of a select list, and the base of the check boxes and radio buttons.
 */
public class OptionItem
{

    public OptionItem(Options options, String label, String value, boolean selected)
    {
        // The Options argument is not stored and name stays null, so such an item is sent only
        // under its Options' name.
        this(label, value, selected, null);
    }

    public OptionItem(String label, String value, boolean state, String name)
    {
        this.label = label;
        this.value = value;
        selected = state;
        this.name = name;
        // Every item starts enabled; Browser ignores FIRE only on a disabled ToggleSetting.
        enabled = true;
    }

    public void setChecked(boolean flag)
    {
        selected = flag;
    }

    public void refresh()
    {
        // Re-applies the current state through setChecked, so any subclass override of setChecked
        // runs again.
        setChecked(selected);
    }

    public String label;
    /** The value sent with the form. */
    public String value;
    /** The field name, for check boxes and radio buttons. */
    public String name;
    public boolean selected;
    public boolean enabled;
}
