/*
 * Keeps a laid-out page and places its items in flowing lines. place runs once per item, either
 * from the renderer as items arrive or from layout for all items again. It keeps a cursor of x,
 * the top of the current line (height) and the tallest item on that line (lineHeight), and wraps
 * when an item would pass the screen width. addImage stores a fetched image and sets dirty, which
 * layout clears after a full re-placement so the image sizes take effect.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * A page as laid out: its items (words, breaks, images, fields) with their places, the links and
 * fields that take the focus, and its images.
 */
public final class Page
{

    public Page()
    {
        reset();
    }

    public void reset()
    {
        items = new Vector();
        links = new Vector();
        focusables = new Vector();
        images = new Vector();
        imageTable = new Hashtable();
        anchors = new Hashtable();
        state = new ViewState();
        pendingImage = null;
        width = 0;
        height = 0;
        x = 0;
        lineHeight = 0;
    }

    /**
     * True for a page of the proxy server's own (its address starts with Util.specialPrefix),
     * whose stream is kept in Page.stream.
     */
    public boolean isStreaming()
    {
        return url != null && url.startsWith(Util.specialPrefix);
    }

    public void addImage(String key, Image image)
    {
        imageTable.put(key, image);
        dirty = true;
    }

    /**
     * Places the item after the last one, starting a new line where it does not fit.
     */
    public synchronized void place(Item item, int screenWidth, Font font)
    {
        if(item.type == Item.BREAK)
        {
            newLine(font, item.indent);
            return;
        }
        int w;
        int h = font.getHeight();
        // The item's style bits are added to the base font's style, so a bold word in an italic
        // font is measured as bold italic.
        Font f = Font.getFont(Font.FACE_SYSTEM, item.style | font.getStyle(), font.getSize());
        // The size comes from the first that applies: a fetched image's own size, then a width and
        // height given in the page, then a field's box, else the text's width.
        Image image = item.image == null ? null : (Image)imageTable.get(item.image);
        if(image != null)
        {
            w = image.getWidth();
            h = image.getHeight();
        } else
        if(item.image != null && item.w > 0 && item.h > 0)
        {
            w = item.w;
            h = item.h;
        } else
        if(item.type == Item.FIELD)
        {
            // A field is at least 40 wide, or its label or current text plus 8, and is capped at
            // the screen less 2 and the indent. For example, screen 176, indent 8 and text 200
            // wide give min(166, 208) = 166.
            w = Math.min(screenWidth - 2 - item.indent, Math.max(40, Math.max(f.stringWidth(item.text), f.stringWidth(Browser.fieldText(item.field))) + 8));
            h += 4;
        } else
        {
            w = f.stringWidth(item.text);
        }
        // Wraps only when the line already holds something past the indent, so an item wider than
        // the screen sits alone on its line and overflows it.
        if(x + w > screenWidth && x > item.indent)
            newLine(font, item.indent);
        if(x < item.indent)
            x = item.indent;
        item.x = x;
        item.y = height;
        item.width = w;
        item.height = h;
        x += w;
        if(h > lineHeight)
            lineHeight = h;
        if(x > width)
            width = x;
    }

    private void newLine(Font font, int indent)
    {
        // An empty line still moves down one font height, so consecutive breaks leave blank lines.
        height += lineHeight > 0 ? lineHeight : font.getHeight();
        lineHeight = 0;
        x = indent;
    }

    /**
     * Places every item again, for a new screen width or images that arrived.
     */
    public synchronized void layout(int screenWidth, Font font)
    {
        // Resets only the cursor and keeps the items. Anchors keep the positions recorded when
        // they were first placed.
        width = 0;
        height = 0;
        x = 0;
        lineHeight = 0;
        for(int i = 0; i < items.size(); i++)
            place((Item)items.elementAt(i), screenWidth, font);
        dirty = false;
    }

    /**
     * The height of everything placed, the line in progress included.
     */
    public int bottom()
    {
        // The renderer reads this after every put and when it records an anchor.
        return height + lineHeight;
    }

    /**
     * One thing on the page: a word of text, a break, an image or a field.
     */
    public static final class Item
    {

        public static final int TEXT = 0;
        public static final int BREAK = 1;
        public static final int IMAGE = 2;
        public static final int FIELD = 3;
        public int type;
        public String text;
        public int style;
        public int color;
        public int indent;
        public Link link;
        /** The InputField, OptionItem or Options of a field. */
        public Object field;
        public String image;
        public int w;
        public int h;
        public int x;
        public int y;
        public int width;
        public int height;
    }

    public static InputStream stream;
    public static boolean loggedIn;
    public String url;
    public boolean pragma;
    public String pageInfo;
    public String pendingImage;
    public ViewState state;
    public Vector items;
    public Vector links;
    public Vector focusables;
    /** Keys "src#w,h" of images still to fetch. */
    public Vector images;
    public Hashtable imageTable;
    public Hashtable anchors;
    public boolean dirty;
    public int width;
    public int height;
    private int x;
    private int lineHeight;
}
