/*
 * Holds one node of a page tree: its name, url, path, icon and parent link, plus mutable scroll
 * offsets and a visit count; order is -1 unless the longer constructor supplies label, order and
 * expanded state.
 */
import javax.microedition.lcdui.Image;

public final class PageNode
{

    public PageNode(String name, String url, PageNode parent, String path, Image icon)
    {
        order = -1;
        this.name = name;
        this.url = url;
        this.parent = parent;
        this.path = path;
        this.icon = icon;
    }

    public PageNode(String name, String url, PageNode parent, String path, Image icon, String label, int order, boolean expanded)
    {
        // Chains to the short constructor first, so its -1 default for order is then overwritten
        // by the given value.
        this(name, url, parent, path, icon);
        this.label = label;
        this.order = order;
        this.expanded = expanded;
    }

    public int scrollX;
    public int scrollY;
    public int visits;
    public String label;
    public int order;
    public boolean expanded;
    public String name;
    public String url;
    public PageNode parent;
    public String path;
    public Image icon;
}
