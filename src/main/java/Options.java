/*
 * Holds the choices of one select list or radio group in items. When one member is switched on,
 * onToggle clears every other member, so at most one stays checked.
 */
import java.util.Vector;

/**
 * A select list, or a group of radio buttons of one name: switching one on switches the others
 * off.
 */
public final class Options
    implements ToggleListener
{

    public Options(String label, boolean flag, String name)
    {
        this.label = label;
        this.name = name;
        items = new Vector();
    }

    public void onToggle(ToggleSetting togglesetting)
    {
        // Members are compared by reference, so only the member passed in keeps its state.
        for(int i = 0; i < items.size(); i++)
            if(items.elementAt(i) != togglesetting)
                ((OptionItem)items.elementAt(i)).setChecked(false);
    }

    public String label;
    public String name;
    public Vector items;
    public boolean multiple;
}
