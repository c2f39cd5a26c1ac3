/*
 * Builds a Page one item at a time. Each add makes an Item with the current style, color, indent
 * and open link, appends it, places it at once and moves height to the page's bottom. Nested state
 * lives on two stacks, modes for styles and blocks for indents, so pushes and pops must pair. bind
 * must come first, since placing uses the browser's width and font. Fields and links are also
 * added to the page's focus order.
 */
import java.util.Stack;

import javax.microedition.lcdui.Font;

/**
 * Lays what the loader or the WML parser reads out into a Page: words, breaks, images, links
 * and fields, placed as they come.
 */
public final class PageRenderer
{

    public void bind(Browser browser, Page page)
    {
        this.browser = browser;
        this.page = page;
        // height starts at the page's current bottom, so binding to a page that already has items
        // carries on below them.
        height = page.bottom();
    }

    public void bind(Browser browser)
    {
        bind(browser, browser.page);
    }

    private Page.Item add(int type, String text, Link link, Object field)
    {
        Page.Item item = new Page.Item();
        item.field = field;
        item.type = type;
        item.text = text;
        // A link passed in wins; otherwise the item joins the link opened by addLink, so every
        // word inside an anchor can be chosen.
        item.link = link != null ? link : currentLink;
        item.color = color;
        item.indent = indent;
        item.style = style;
        return put(item);
    }

    /**
     * Appends the item to the page and places it.
     */
    private Page.Item put(Page.Item item)
    {
        page.items.addElement(item);
        // Placing uses the browser's width and font as they are now; after a change, Page.layout
        // must place the items again.
        page.place(item, browser.width, browser.font);
        height = page.bottom();
        return item;
    }

    /**
     * Text, one item a word.
     */
    public void addLine(String text, byte raw[], Link link)
    {
        if(text == null)
            return;
        int i = 0;
        while(i < text.length())
        {
            int j = i;
            // Each piece keeps its trailing spaces, so "to be  ok" gives "to ", "be  " and "ok". A
            // text that starts with a space yields a first item of spaces only.
            while(j < text.length() && text.charAt(j) != ' ')
                j++;
            while(j < text.length() && text.charAt(j) == ' ')
                j++;
            add(Page.Item.TEXT, text.substring(i, j), link, null);
            i = j;
        }
    }

    public void addText(String text)
    {
        addLine(text, null, null);
    }

    public void lineBreak()
    {
        add(Page.Item.BREAK, null, null, null);
    }

    /**
     * A break unless the line is empty already.
     */
    public void newLine()
    {
        // On an empty page this adds nothing, so a leading block does not open with a blank line.
        if(page.items.size() > 0 && ((Page.Item)page.items.lastElement()).type != Page.Item.BREAK)
            lineBreak();
    }

    public void beginTag(boolean opening, boolean inputMode, PageState pagestate, byte command)
    {
        // Only commands 3, 7 and 9 break the line; the others change nothing here.
        if(command == 3 || command == 7 || command == 9)
            newLine();
    }

    public void endTag(boolean opening, PageState pagestate, byte command)
    {
        // Only the closing tag of command 27 resets the color; other commands keep the color set
        // by setColor.
        if(command == 27 && !opening)
            color = 0;
    }

    public void openBlock(int command)
    {
        newLine();
        // The indent is saved before any change so closeBlock can restore it. Only command 13
        // indents, by 8.
        blocks.push(new Integer(indent));
        if(command == 13)
            indent += 8;
    }

    public void closeBlock()
    {
        newLine();
        // A close with no matching open keeps the current indent.
        if(!blocks.empty())
            indent = ((Integer)blocks.pop()).intValue();
    }

    public void setColor(int i)
    {
        color = i;
    }

    public void setAnchor(String name)
    {
        newLine();
        // Breaking first makes the anchor record the top of a fresh line.
        page.anchors.put(name, new Integer(page.bottom()));
    }

    public void setWidth(int w)
    {
        // This only widens; the page width never shrinks here.
        if(w > page.width)
            page.width = w;
    }

    public void unindent()
    {
        indent = 0;
    }

    public void startRow()
    {
        newLine();
    }

    public void endRow()
    {
        newLine();
    }

    /**
     * Style modes: 1 bold, 2 italic, 4 link.
     */
    public void pushMode(int mode)
    {
        // The old style is saved whole, so popMode undoes exactly one push even when modes
        // overlap. An unknown mode pushes without changing the style.
        modes.push(new Integer(style));
        if(mode == 1)
            style |= Font.STYLE_BOLD;
        else if(mode == 2)
            style |= Font.STYLE_ITALIC;
        else if(mode == 4)
            style |= Font.STYLE_UNDERLINED;
    }

    public void popMode()
    {
        if(!modes.empty())
            style = ((Integer)modes.pop()).intValue();
    }

    public void addLink(Link link)
    {
        // A link already on the page is not added twice, so a link reused across items keeps one
        // place in the focus order.
        if(page.links.indexOf(link) < 0)
        {
            page.links.addElement(link);
            page.focusables.addElement(link);
            focusKey++;
        }
        currentLink = link;
    }

    public void startLink()
    {
        // The item count is noted so endLink can tell whether the link produced any item.
        linkStart = page.items.size();
    }

    /**
     * A link that showed nothing gets a mark to be seen and chosen by.
     */
    public void endLink()
    {
        if(page.items.size() == linkStart && currentLink != null)
            add(Page.Item.TEXT, "[link]", currentLink, null);
        // Clearing currentLink stops later text from joining the link.
        currentLink = null;
    }

    /**
     * An image under its key "src#w,h", drawn once it arrives.
     */
    public void addImage(String src, int w, int h, boolean flag, Link link, String alt)
    {
        Page.Item item = new Page.Item();
        item.type = Page.Item.IMAGE;
        item.image = src + "#" + w + "," + h;
        item.text = alt == null || alt.length() == 0 ? "[img]" : alt;
        item.w = w;
        item.h = h;
        // Unlike add, an image does not take currentLink, and its style and color stay 0.
        item.link = link;
        item.indent = indent;
        put(item);
    }

    private Object addField(Object field, String text, Choice choice)
    {
        // The field joins its form's list when it has one, and always joins the page's focus
        // order.
        if(choice != null)
            choice.fields.addElement(field);
        page.focusables.addElement(field);
        focusKey++;
        add(Page.Item.FIELD, text, null, field);
        return field;
    }

    /**
     * A text field (rows 1), password (constraints TextField.PASSWORD) or text area.
     */
    public InputField addInput(String label, String value, int rows, int cols, int maxLength, int constraints, Choice choice, PageState pagestate,
            boolean readOnly, boolean required, String name, boolean focus)
    {
        // More than one row, or a negative maxLength, makes a text area. For example, rows 1 with
        // maxLength 20 gives TEXT.
        InputField field = new InputField(rows > 1 || maxLength < 0 ? InputField.TEXTAREA : InputField.TEXT, label, name, value, maxLength, constraints, choice);
        return (InputField)addField(field, label, choice);
    }

    /**
     * A check box (type 2) or a radio button (type 3), whose group is the Options of its name.
     */
    public void addInput(String label, String value, Choice choice, boolean checked, int type, String name, boolean disabled, boolean focus)
    {
        Options group = null;
        if(type == 3)
        {
            // Radio buttons of one name in one form share the first Options found with that name.
            // Without a form, each radio gets a group of its own.
            for(int i = 0; choice != null && i < choice.fields.size() && group == null; i++)
                if(choice.fields.elementAt(i) instanceof Options && name != null && name.equals(((Options)choice.fields.elementAt(i)).name))
                    group = (Options)choice.fields.elementAt(i);
            if(group == null)
            {
                group = new Options(label, false, name);
                if(choice != null)
                    choice.fields.addElement(group);
            }
        }
        // A box without a value gets "on". A check box has no group, so it joins the form's list
        // directly.
        ToggleSetting toggle = new ToggleSetting(group, label, value == null ? "on" : value, false, !disabled, name);
        if(group != null)
            group.items.addElement(toggle);
        else if(choice != null)
            choice.fields.addElement(toggle);
        toggle.setChecked(checked);
        page.focusables.addElement(toggle);
        focusKey++;
        add(Page.Item.FIELD, "[x]", null, toggle);
    }

    /**
     * A hidden value (type 4) or a button that submits (5 and others).
     */
    public void addInput(String label, String value, Choice choice, int type, byte raw[], String name)
    {
        InputField field = new InputField(type == 4 ? InputField.HIDDEN : InputField.SUBMIT, label, name, raw != null ? Util.decode(raw) : value, -1, 0, choice);
        // A hidden value joins the form but adds no item and takes no focus.
        if(type == 4)
        {
            if(choice != null)
                choice.fields.addElement(field);
            return;
        }
        // A button shows its value, else its label.
        addField(field, value != null && value.length() > 0 ? value : label, choice);
    }

    public void addInput(String label, String value, Choice choice, String name)
    {
        addInput(label, value, choice, 5, null, name);
    }

    /**
     * An image that submits its form.
     */
    public void addInput(Choice choice, String label, String name, String src, String alt, int w, int h, boolean flag)
    {
        // The link carries the form in choice. currentLink is cleared afterwards, so the link
        // covers the image only.
        Link link = new Link(null, true, false, false);
        link.choice = choice;
        addLink(link);
        addImage(src, w, h, flag, link, alt);
        currentLink = null;
    }

    /**
     * A field whose value is the text inside its tag.
     */
    public void addInput(String label, String value, Choice choice, int type, byte raw[], String name, String text)
    {
        // maxLength -1 makes this field a text area. Its text is the value, else the text inside
        // the tag.
        addInput(label, null, 1, 0, -1, 0, choice, null, false, false, name, false).setText(value != null ? value : text);
    }

    public void addOptions(Options options, PageState pagestate, Choice choice, boolean multiple, PageState pagestate1)
    {
        // The multiple flag passed in replaces the one the Options already had.
        options.multiple = multiple;
        addField(options, options.label, choice);
    }

    public Pending makePending(int id)
    {
        // The part starts at the index of the next item added.
        return new Pending(id, page.items.size());
    }

    public void beginPending()
    {
        newLine();
    }

    public void endPending()
    {
        newLine();
    }

    public void addPending(Pending pending)
    {
        if(pending != null)
            pending.last = page.items.size() - 1;
    }

    private Browser browser;
    private Page page;
    public String fragment;
    /** The number of focusable things laid out so far. */
    public int focusKey;
    /**
     * Kept equal to page.bottom() after each put.
     */
    public int height;
    public int indent;
    private int style;
    private int color;
    private Link currentLink;
    private int linkStart;
    private Stack modes = new Stack();
    private Stack blocks = new Stack();
}
