/*
 * Drives the browser screen and its navigation. Commands and keys end in load, which records a
 * PageNode in location (unless reopening from history), flags any running PageLoader as cancelled
 * and starts a new one on its own thread. The loader reports back through setStatus, setProgress,
 * relayout, showPage, finishLoad or saveState. The shared page holds laid-out items and the
 * focusables that focus indexes, and paint lays the page out whenever page.dirty is set. Text
 * boxes and lists for addresses, fields, options and favourites return through commandAction,
 * which copies their values into the page objects.
 */
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The browser screen: paints the page, moves the focus over its links and fields, and opens
 * pages with a PageLoader on a thread of its own.
 */
public final class Browser extends Canvas
    implements CommandListener
{

    /**
     * Builds the commands from WebClient.texts and reads the proxy server, sync server and home
     * page from the application descriptor. It starts with frame taken from the initial page's
     * state and a status message.
     */
    public Browser(Display display)
    {
        this.display = display;
        goCommand = new Command(WebClient.texts[16], Command.SCREEN, 1);
        backCommand = new Command(WebClient.texts[1], Command.BACK, 1);
        settingsCommand = new Command(WebClient.texts[44], Command.SCREEN, 3);
        favoritesCommand = new Command(WebClient.texts[17], Command.SCREEN, 2);
        exitCommand = new Command(WebClient.texts[18], Command.EXIT, 4);
        okCommand = new Command(WebClient.texts[19], Command.OK, 1);
        cancelCommand = new Command(WebClient.texts[8], Command.CANCEL, 1);
        addCommand(goCommand);
        addCommand(backCommand);
        addCommand(settingsCommand);
        addCommand(favoritesCommand);
        addCommand(exitCommand);
        setCommandListener(this);
        width = getWidth();
        height = getHeight();
        // getAppProperty yields null when the descriptor lacks a property, so these hosts and the
        // home page may be null.
        session.assignHost = WebClient.midlet.getAppProperty("Proxy-Server");
        session.syncHost = WebClient.midlet.getAppProperty("Sync-Server");
        Sync.homeUrl = WebClient.midlet.getAppProperty("Home-Page");
        frame = page.state;
        statusBar.text = WebClient.messages[2];
    }

    /**
     * Opens an address, through the proxy server or, when direct, itself; back reopens a page
     * of the history without adding to it.
     */
    public void load(String url, String method, String enctype, FormParam params[], String charset, boolean back, boolean direct)
    {
        // The previous loader is only flagged; its thread is not joined, and the new loader starts
        // at once.
        if(loader != null)
            loader.cancelled = true;
        // Saves the scroll of the page being left into its node, so showPage can restore it when
        // that node is reopened with restoreScroll set.
        location.scrollY = scrollY;
        // A new node takes the current location as its parent, which builds the chain that back()
        // walks. On a back load, the caller has already moved location.
        if(!back)
            location = new PageNode(null, url, location, null, null);
        session.retryTarget = direct && !url.startsWith(Util.gateway) ? Util.gateway + url : url;
        // Referer and frame are taken from the page as it stands before the new one replaces it.
        referer = page.url;
        frame = page.state;
        statusBar.progress = 0;
        // page.url is passed again as the loader's referer.
        loader = new PageLoader(this, url, method, enctype, params, charset, page.url, back, false, null, direct);
        loader.isBack = back;
        // Runs on its own thread so this call, and the key or command event that made it, return
        // at once.
        new Thread(loader).start();
    }

    /**
     * Reopens the current address. Before the first load location.url is null, and nothing
     * happens.
     */
    public void reload(boolean back)
    {
        if(location.url != null)
            load(location.url, null, null, null, null, back, Settings.mode == 1);
    }

    /**
     * Dispatch tests the command itself first (exit, go, back, settings, favourites, cancel) and
     * only then the screen that sent it. Any other command from addressBox, fieldBox, optionList
     * or favoritesList, such as okCommand or the implicit list's select, therefore counts as
     * confirming.
     */
    public void commandAction(Command command, Displayable displayable)
    {
        if(command == exitCommand)
        {
            WebClient.midlet.notifyDestroyed();
        } else
        if(command == goCommand)
        {
            String s = location.url == null ? "http://" : location.url;
            if(s.startsWith(Util.gateway))
                s = s.substring(Util.gateway.length());
            addressBox = new TextBox(WebClient.texts[20], s, 512, TextField.URL);
            show(addressBox);
        } else
        if(command == backCommand)
        {
            back();
        } else
        if(command == settingsCommand)
        {
            display.setCurrent(new SettingsForm(display, this, false));
        } else
        if(command == favoritesCommand)
        {
            showFavorites(0);
        } else
        if(command == cancelCommand)
        {
            // Cancel only returns to the page; the field, options or address being edited stay
            // unchanged.
            display.setCurrent(this);
        } else
        if(displayable == addressBox)
        {
            display.setCurrent(this);
            // A typed address always opens as a new history entry.
            load(addressBox.getString().trim(), null, null, null, null, false, Settings.mode == 1);
        } else
        if(displayable == fieldBox)
        {
            // Copies the edited text into the field. No layout is needed, because paint reads the
            // value through fieldText.
            editing.setText(fieldBox.getString());
            display.setCurrent(this);
        } else
        if(displayable == optionList)
        {
            // optionList's indices match picking.items, because act appended the items in that
            // same order.
            for(int i = 0; i < picking.items.size(); i++)
                ((OptionItem)picking.items.elementAt(i)).setChecked(optionList.isSelected(i));
            display.setCurrent(this);
        } else
        if(displayable == favoritesList)
        {
            // The index is -1 when nothing is selected, for example in an empty list, and then
            // nothing loads.
            int i = favoritesList.getSelectedIndex();
            display.setCurrent(this);
            if(i >= 0)
                load(favoriteUrl((String)Settings.favorites.elementAt(i)), null, null, null, null, false, Settings.mode == 1);
        }
    }

    /**
     * Adds OK and Cancel to the address box, field box or option list and routes their commands
     * here.
     */
    private void show(Displayable displayable)
    {
        displayable.addCommand(okCommand);
        displayable.addCommand(cancelCommand);
        displayable.setCommandListener(this);
        display.setCurrent(displayable);
    }

    /**
     * Back stops a load in progress; else it reopens the page before this one.
     */
    public void back()
    {
        // While a load is running, Back stops it and raises backPending instead of moving in
        // history; saveState clears the flag.
        if(loader != null && !loader.cancelled)
        {
            backPending = true;
            loader.cancelled = true;
        } else
        if(location.parent != null && location.parent.url != null)
        {
            // location is moved before load, so load with back set reuses this node instead of
            // adding one. The root node, whose url is null, ends the walk.
            location = location.parent;
            load(location.url, null, null, null, null, true, Settings.mode == 1);
        }
    }

    private static String favoriteUrl(String favorite)
    {
        return favorite.substring(favorite.indexOf('|') + 1);
    }

    public void showFavorites(int kind)
    {
        favoritesList = new List(WebClient.texts[17], List.IMPLICIT);
        for(int i = 0; i < Settings.favorites.size(); i++)
        {
            String s = (String)Settings.favorites.elementAt(i);
            // The title is the part before '|'. A string with no '|', or one starting with it
            // (index 0), is shown whole.
            favoritesList.append(s.indexOf('|') > 0 ? s.substring(0, s.indexOf('|')) : s, null);
        }
        favoritesList.addCommand(cancelCommand);
        favoritesList.setCommandListener(this);
        display.setCurrent(favoritesList);
    }

    /**
     * The favourites' addresses through the operator gateway, as direct loads ask for them.
     */
    public Vector cachedUrls()
    {
        Vector v = new Vector();
        for(int i = 0; i < Settings.favorites.size(); i++)
        {
            String s = favoriteUrl((String)Settings.favorites.elementAt(i));
            v.addElement(s.startsWith(Util.gateway) ? s : Util.gateway + s);
        }
        return v;
    }

    /**
     * Up and down move the focus one focusable at a time while the next one's top is inside the
     * view; otherwise they scroll by half a view. view leaves out the status bar.
     */
    protected void keyPressed(int key)
    {
        int action = getGameAction(key);
        int view = getHeight() - statusHeight();
        int n = page.focusables.size();
        if(action == DOWN)
        {
            // For example, with view 200, scrollY 0 and the next focusable's top at 250, focus
            // stays and scrollY becomes min(100, page.bottom() - 200). The floor of 0 keeps a
            // short page from scrolling.
            if(focus + 1 < n && top(focus + 1) < scrollY + view)
                focus++;
            else
                scrollY = Math.max(0, Math.min(scrollY + view / 2, page.bottom() - view));
            // If scrolling leaves the focused item above the view, focus drops to -1 rather than
            // staying off screen.
            if(focus >= 0 && top(focus) < scrollY)
                focus = -1;
        } else
        if(action == UP)
        {
            // Moves up only while the previous focusable's top is at or below scrollY; otherwise
            // it scrolls up half a view, stopping at 0.
            if(focus > 0 && top(focus - 1) >= scrollY)
                focus--;
            else
                scrollY = Math.max(0, scrollY - view / 2);
            if(focus >= 0 && top(focus) >= scrollY + view)
                focus = -1;
        } else
        if(action == RIGHT)
            scrollX = Math.max(0, Math.min(scrollX + width / 2, page.width - width));
        else
        if(action == LEFT)
            scrollX = Math.max(0, scrollX - width / 2);
        else
        if(action == FIRE && focus >= 0 && focus < n)
            act(page.focusables.elementAt(focus));
        // Repaints after every key, even keys that changed nothing.
        repaint();
    }

    /**
     * A held key repeats the same move.
     */
    protected void keyRepeated(int key)
    {
        keyPressed(key);
    }

    /**
     * Where the focusable thing i first shows on the page.
     */
    private int top(int i)
    {
        // Scans page.items for the first item whose link or field is this object, so a link
        // wrapped over several lines reports its first line's y. With no match it returns scrollY,
        // which both key handlers treat as inside the view.
        Object o = page.focusables.elementAt(i);
        for(int j = 0; j < page.items.size(); j++)
        {
            Page.Item item = (Page.Item)page.items.elementAt(j);
            if(item.link == o || item.field == o)
                return item.y;
        }
        return scrollY;
    }

    /**
     * FIRE on a link opens it; on a field edits it, picks an option, ticks a box or submits.
     */
    public void act(Object o)
    {
        if(o instanceof Link)
        {
            follow((Link)o);
            return;
        }
        if(o instanceof InputField)
        {
            InputField field = (InputField)o;
            // A submit button passes its form and itself, so its name and value go with the
            // fields.
            if(field.type == InputField.SUBMIT)
            {
                submit(field.choice, field);
                return;
            }
            // focusName lets isFresh find this field again when the page comes back.
            focusName = field.name;
            editing = field;
            // The box size is maxLength, or 1000 when maxLength is 0 or less, but never less than
            // the current text. For example, maxLength 20 with "abc" gives 20, and maxLength 0
            // with 1200 characters gives 1200. MIDP's TextBox rejects text longer than its size.
            fieldBox = new TextBox(field.label, field.getText(), Math.max(field.maxLength > 0 ? field.maxLength : 1000, field.getText() == null ? 0 : field.getText().length()), field.constraints);
            show(fieldBox);
        } else
        if(o instanceof ToggleSetting)
        {
            ToggleSetting toggle = (ToggleSetting)o;
            // A disabled toggle ignores FIRE. One with a listener (drawn as "(o)"/"( )") always
            // ends checked; any other toggle flips.
            if(toggle.enabled)
                toggle.setChecked(toggle.listener != null || !toggle.selected);
        } else
        if(o instanceof Options)
        {
            picking = (Options)o;
            focusName = picking.name;
            // itemCount keeps the number of options in the list being shown.
            itemCount = picking.items.size();
            // A multiple select lets several items be ticked; otherwise exactly one is chosen.
            optionList = new List(picking.label, picking.multiple ? List.MULTIPLE : List.EXCLUSIVE);
            for(int i = 0; i < picking.items.size(); i++)
            {
                OptionItem item = (OptionItem)picking.items.elementAt(i);
                optionList.append(item.label, null);
                optionList.setSelectedIndex(i, item.selected);
            }
            show(optionList);
        }
    }

    private void follow(Link link)
    {
        // A command link submits its form with no button.
        if(link.command)
        {
            submit(link.choice, null);
            return;
        }
        // Links with no address, or with an "img:" address, do nothing.
        if(link.url == null || link.url.startsWith("img:"))
            return;
        Hashtable vars = vars();
        // An address holding '$' goes through Util.fillParams with the field values from vars()
        // before being resolved against page.url.
        String url = Util.resolveUrl(page.url, link.url.indexOf('$') >= 0 ? Util.fillParams(link.url, vars) : link.url);
        FormParam params[] = null;
        if(link.params != null && link.params.size() > 0)
        {
            params = new FormParam[link.params.size()];
            for(int i = 0; i < params.length; i++)
            {
                FormParam p = (FormParam)link.params.elementAt(i);
                // Postfield values go through Util.fill with the same field values.
                params[i] = new FormParam(p.name, Util.fill(p.value, vars, false));
            }
        }
        load(url, link.method, null, params, null, false, Settings.mode == 1);
    }

    /**
     * Sends the form's fields, with the button that sent it.
     */
    public void submit(Choice choice, InputField button)
    {
        // Without a form, nothing is sent.
        if(choice == null)
            return;
        Vector v = new Vector();
        // Walks the form's fields in order, so the parameters keep document order. A text field
        // with null text sends "". Submit buttons and unnamed fields are left out, and only
        // selected options are sent.
        for(int i = 0; i < choice.fields.size(); i++)
        {
            Object o = choice.fields.elementAt(i);
            if(o instanceof InputField && ((InputField)o).type != InputField.SUBMIT && ((InputField)o).name != null)
                v.addElement(new FormParam(((InputField)o).name, ((InputField)o).getText() == null ? "" : ((InputField)o).getText()));
            else
            if(o instanceof OptionItem && ((OptionItem)o).selected && ((OptionItem)o).name != null)
                v.addElement(new FormParam(((OptionItem)o).name, ((OptionItem)o).value));
            else
            if(o instanceof Options)
            {
                Options options = (Options)o;
                for(int j = 0; j < options.items.size(); j++)
                    if(((OptionItem)options.items.elementAt(j)).selected && options.name != null)
                        v.addElement(new FormParam(options.name, ((OptionItem)options.items.elementAt(j)).value));
            }
        }
        // The pressed button's pair always goes last.
        if(button != null && button.name != null)
            v.addElement(new FormParam(button.name, button.getText() == null ? "" : button.getText()));
        FormParam params[] = new FormParam[v.size()];
        v.copyInto(params);
        // A missing or empty action sends the form back to the page's own address.
        String action = choice.action == null || choice.action.length() == 0 ? page.url : Util.resolveUrl(page.url, choice.action);
        // A form with no values sends params as null rather than an empty array.
        load(action, choice.post ? "post" : "get", choice.enctype, params.length == 0 ? null : params, choice.charset, false, Settings.mode == 1);
    }

    /**
     * The values of the page's fields by name, for $(name) in a WML address.
     */
    private Hashtable vars()
    {
        // Each put replaces the last, so of several fields with one name only the last is kept,
        // and a multiple select keeps only its last selected value.
        Hashtable vars = new Hashtable();
        for(int i = 0; i < page.focusables.size(); i++)
        {
            Object o = page.focusables.elementAt(i);
            if(o instanceof InputField && ((InputField)o).name != null && ((InputField)o).getText() != null)
                vars.put(((InputField)o).name, ((InputField)o).getText());
            else
            if(o instanceof Options && ((Options)o).name != null)
            {
                Options options = (Options)o;
                for(int j = 0; j < options.items.size(); j++)
                    if(((OptionItem)options.items.elementAt(j)).selected && ((OptionItem)options.items.elementAt(j)).value != null)
                        vars.put(options.name, ((OptionItem)options.items.elementAt(j)).value);
            }
        }
        return vars;
    }

    /**
     * The page's field values, sent with the next request.
     */
    public FormParam[] collectParams()
    {
        // The array follows the Hashtable's key order, not page order. It is null when no field
        // has a value.
        Hashtable vars = vars();
        if(vars.size() == 0)
            return null;
        FormParam params[] = new FormParam[vars.size()];
        int i = 0;
        for(java.util.Enumeration e = vars.keys(); e.hasMoreElements(); i++)
        {
            String name = (String)e.nextElement();
            params[i] = new FormParam(name, (String)vars.get(name));
        }
        return params;
    }

    /**
     * True for the field that had the focus when the page was left; its place is kept for track.
     */
    public boolean isFresh(String name, int key)
    {
        // Matches against the focusName set by act. The given index is kept as focusTarget until
        // track(true) applies it.
        if(name == null || !name.equals(focusName))
            return false;
        focusTarget = key;
        return true;
    }

    /**
     * track(true) moves the focus to the index remembered by the last isFresh match; track(false)
     * leaves the focus alone.
     */
    public void track(boolean flag)
    {
        if(flag)
            focus = focusTarget;
    }

    public void relayout()
    {
        page.layout(width, font);
        repaint();
    }

    /**
     * Lays the page out again only when page.dirty is set; otherwise it just repaints.
     */
    public void finishImages()
    {
        if(page.dirty)
            relayout();
        else
            repaint();
    }

    /**
     * Only asks for a collection when free memory is below bytes. It neither waits nor checks
     * again.
     */
    public void waitForMemory(long bytes)
    {
        if(bytes > 0L && Runtime.getRuntime().freeMemory() < bytes)
            System.gc();
    }

    public void setStatus(String s)
    {
        statusBar.text = s;
        repaint();
    }

    /**
     * No repaint here; the new values show on the next paint.
     */
    public void setProgress(int percent, String text)
    {
        statusBar.progress = percent;
        statusBar.progressText = text;
    }

    public void hideProgress()
    {
        // -1 means no progress is shown; load sets it back to 0.
        statusBar.progress = -1;
        repaint();
    }

    /**
     * Mode 1 is browsing: the page is shown as it stands.
     */
    public void setMode(int i)
    {
        repaint();
    }

    public void setReload(boolean flag)
    {
        // When set, showPage restores scrollY from the value saved in location.
        restoreScroll = flag;
    }

    public void setImageSize(int w, int h)
    {
        // Widens the page to fit a wide image so horizontal scrolling can reach it. The page width
        // never shrinks here.
        if(w > page.width)
            page.width = w;
    }

    public void handleTarget(String anchor)
    {
        // An unknown anchor leaves the scroll as it is.
        Integer y = (Integer)page.anchors.get(anchor);
        if(y != null)
            scrollY = y.intValue();
    }

    public void clearDisplay()
    {
        // Also resets the scroll and clears the focus, so the next page starts at its top left
        // with nothing focused.
        page.reset();
        scrollX = 0;
        scrollY = 0;
        focus = -1;
    }

    public void render()
    {
        repaint();
    }

    public void refresh()
    {
        repaint();
    }

    /**
     * The load is over: the page is shown, where it was left when it was reopened.
     */
    public void showPage()
    {
        // A null or empty page.url leaves the node's address unchanged.
        if(page.url != null && page.url.length() > 0)
            location.url = page.url;
        // Only a reload flagged through setReload returns to the saved scroll.
        if(restoreScroll)
            scrollY = location.scrollY;
        frame = page.state;
        relayout();
    }

    /**
     * Shows a page without its own download: the proxy server's kept page stream when special,
     * else the empty start page.
     */
    public void finishLoad(boolean special)
    {
        // The kept stream is rewound with reset and parsed again, so it must support reset; a
        // stream that does not throws IOException.
        if(special && Page.stream != null)
        {
            clearDisplay();
            PageLoader pageloader = new PageLoader(this, page.url, null, null, null, null, null, null, false);
            try
            {
                Page.stream.reset();
                pageloader.setContent(Page.stream, null);
                pageloader.readMessages();
            }
            catch(IOException e)
            {
                // A read failure is only printed; showPage still shows whatever was parsed.
                e.printStackTrace();
            }
        } else
        if(!special)
        {
            clearDisplay();
        }
        showPage();
    }

    /**
     * A load was stopped by Back: the page stays as far as it came.
     */
    public void saveState()
    {
        backPending = false;
        setMode(1);
        hideProgress();
    }

    /**
     * The page font is the one chosen in the settings: Small, Medium or Large, or Bold or Italic
     * at the medium size.
     */
    protected void showNotify()
    {
        font = Font.getFont(Font.FACE_SYSTEM, Settings.font == 3 ? Font.STYLE_BOLD : Settings.font == 4 ? Font.STYLE_ITALIC : Font.STYLE_PLAIN,
                Settings.font == 0 ? Font.SIZE_SMALL : Settings.font == 2 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM);
        // Marks the page dirty so the next paint lays it out with the new font.
        page.dirty = true;
    }

    protected void sizeChanged(int w, int h)
    {
        // Stores the new size and lays the page out again to fit it.
        width = w;
        height = h;
        relayout();
    }

    private int statusHeight()
    {
        // One line of the page font plus 2 pixels. Both keyPressed and paint take this off the
        // height for the status bar.
        return font.getHeight() + 2;
    }

    protected void paint(Graphics g)
    {
        if(page.dirty)
            page.layout(width, font);
        int view = getHeight() - statusHeight();
        g.setColor(Settings.backgroundColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        // The colour counts as dark when red, green and blue sum below 384. For example, 0x202020
        // sums to 96 and is dark, while 0xffffff sums to 765 and is light.
        boolean dark = (Settings.backgroundColor >> 16 & 0xff) + (Settings.backgroundColor >> 8 & 0xff) + (Settings.backgroundColor & 0xff) < 384;
        Object focused = focus >= 0 && focus < page.focusables.size() ? page.focusables.elementAt(focus) : null;
        for(int i = 0; i < page.items.size(); i++)
        {
            Page.Item item = (Page.Item)page.items.elementAt(i);
            int x = item.x - scrollX;
            int y = item.y - scrollY;
            // Skips line breaks and items wholly above or below the view. An item that starts in
            // view but reaches the status bar is still drawn, and the bar is painted over it
            // afterwards.
            if(item.type == Page.Item.BREAK || y + item.height < 0 || y > view)
                continue;
            boolean lit = focused != null && (item.link == focused || item.field == focused);
            // Adds the item's own style bits to the page font's style, at the page font's size.
            Font f = Font.getFont(Font.FACE_SYSTEM, item.style | font.getStyle(), font.getSize());
            g.setFont(f);
            if(lit)
            {
                // The highlight is filled first so the text is drawn on top of it.
                g.setColor(0x99ccff);
                g.fillRect(x, y, item.width, item.height);
            }
            if(item.type == Page.Item.IMAGE)
            {
                Image image = (Image)page.imageTable.get(item.image);
                if(image != null)
                {
                    g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
                } else
                {
                    g.setColor(0x888888);
                    g.drawRect(x, y, item.width - 1, item.height - 1);
                    g.drawString(item.text, x + 1, y, Graphics.TOP | Graphics.LEFT);
                }
            } else
            if(item.type == Page.Item.FIELD)
            {
                g.setColor(dark ? 0xffffff : 0);
                g.drawRect(x, y + 1, item.width - 1, item.height - 3);
                // Clips long values to the box, then restores the full clip for the items after
                // it.
                g.clipRect(x, y, item.width - 2, item.height);
                g.drawString(fieldText(item.field), x + 3, y + 2, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, getWidth(), getHeight());
            } else
            {
                // Links are blue. Colour 0 turns white on a dark background; other colours are
                // kept.
                g.setColor(item.link != null ? 0x0000cc : item.color == 0 && dark ? 0xffffff : item.color);
                g.drawString(item.text, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        statusBar.paint(g, font, view, getWidth());
    }

    /**
     * For example, a password "secret1234" shows as "********" (at most 8 stars) and "abc" as
     * "***". A select with "A" and "B" ticked shows "A,B v". A button shows its label when it has
     * no text.
     */
    static String fieldText(Object o)
    {
        if(o instanceof ToggleSetting)
            return ((ToggleSetting)o).listener != null ? ((ToggleSetting)o).selected ? "(o)" : "( )" : ((ToggleSetting)o).selected ? "[x]" : "[ ]";
        if(o instanceof Options)
        {
            StringBuffer sb = new StringBuffer();
            Vector items = ((Options)o).items;
            for(int i = 0; i < items.size(); i++)
                if(((OptionItem)items.elementAt(i)).selected)
                    sb.append(sb.length() > 0 ? "," : "").append(((OptionItem)items.elementAt(i)).label);
            return sb.append(" v").toString();
        }
        InputField field = (InputField)o;
        String s = field.getText() == null ? "" : field.getText();
        if(field.type == InputField.SUBMIT)
            return s.length() > 0 ? s : field.label;
        if((field.constraints & TextField.PASSWORD) != 0)
            s = "********".substring(0, Math.min(8, s.length()));
        return s;
    }

    private Display display;
    private PageLoader loader;
    private Command goCommand;
    private Command backCommand;
    private Command settingsCommand;
    private Command favoritesCommand;
    private Command exitCommand;
    private Command okCommand;
    private Command cancelCommand;
    private TextBox addressBox;
    private TextBox fieldBox;
    private InputField editing;
    private List optionList;
    private Options picking;
    private List favoritesList;
    private int scrollX;
    private int scrollY;
    /**
     * -1 means nothing is focused; otherwise it is an index into page.focusables.
     */
    private int focus = -1;
    /**
     * Index kept by isFresh until track(true) applies it.
     */
    private int focusTarget;
    private String focusName;
    private boolean restoreScroll;
    public Session session = new Session();
    public Page page = new Page();
    public ViewState frame;
    public PageNode location = new PageNode(null, null, null, null, null);
    public Hashtable pages = new Hashtable();
    public StatusBar statusBar = new StatusBar();
    public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public String extension;
    public String userAgent;
    public String edition;
    public String referer;
    public String pendingUrl;
    public int width;
    public int height;
    public int messageType;
    public int itemCount;
    /**
     * Set while Back waits for a running load to stop; saveState clears it.
     */
    public boolean backPending;
}
