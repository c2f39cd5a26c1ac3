/**
 * A checkable OptionItem that keeps a listener and an enabled flag. It notifies the listener only
 * when set to checked, so refresh re-sends that notification while already checked.
 */
public final class ToggleSetting extends OptionItem
{

    public ToggleSetting(ToggleListener toggleListener, String label, String value, boolean state, boolean enabledFlag, String name)
    {
        super(label, value, state, name);
        listener = toggleListener;
        enabled = enabledFlag;
    }

    public final void setChecked(boolean flag)
    {
        selected = flag;
        if(selected && listener != null)
            listener.onToggle(this);
    }

    public final void refresh()
    {
        setChecked(selected);
    }

    public ToggleListener listener;
}
