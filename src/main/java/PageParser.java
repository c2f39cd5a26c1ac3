/*
 * Turns a WML deck into page items by scanning it tag by tag with plain string searches rather
 * than an XML parser. Text and tags count only inside the active card. Each tag goes to start or
 * end, which call the PageRenderer bound to the page and keep per-deck state: the open link, the
 * go target, the current event, the select being built and the option text. The loader's cancelled
 * flag is checked once per tag. parse must run before takeRedirect and takeForward, and release
 * then drops the page and renderer.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.TextField;

/**
 * Reads a WML deck, in the charset of its XML prolog (UTF-8 when none), and lays out the card
 * named by the fragment (else the first) through a PageRenderer.
 */
public final class PageParser
{

    public PageParser(Browser browser, PageLoader loader)
    {
        this.browser = browser;
        this.loader = loader;
    }

    public void parse(InputStream in, String url, String referer, Hashtable vars, Page page, String fragment) throws IOException
    {
        // The whole stream is read first, so the charset can be found before the text is decoded.
        byte data[] = Util.readBytes(in, 0);
        // ISO-8859-1 maps each byte to one char, so the ASCII prolog can be read whatever the real
        // charset is.
        String head = new String(data, 0, Math.min(data.length, 200), "ISO-8859-1");
        String charset = "UTF-8";
        int i = head.indexOf("encoding=");
        // The char after encoding= is taken as the quote, and the value runs to its next
        // occurrence. For example, encoding="ISO-8859-1" gives ISO-8859-1. A prolog without
        // encoding keeps UTF-8.
        if(head.startsWith("<?xml") && i > 0 && head.indexOf(head.charAt(i + 9), i + 10) > 0)
            charset = head.substring(i + 10, head.indexOf(head.charAt(i + 9), i + 10));
        String s = new String(data, charset);
        this.url = url;
        this.vars = vars;
        this.page = page;
        renderer = new PageRenderer();
        renderer.bind(browser, page);
        renderer.fragment = fragment;
        // The fragment picks a card only if an id attribute with exactly that value occurs in the
        // text, checked over the whole deck. Otherwise the first card is shown.
        boolean named = fragment != null && (s.indexOf("id=\"" + fragment + "\"") > 0 || s.indexOf("id='" + fragment + "'") > 0);
        int cards = 0;
        boolean active = false;
        int pos = 0;
        while(pos < s.length() && (loader == null || !loader.cancelled))
        {
            int lt = s.indexOf('<', pos);
            if(lt < 0)
                lt = s.length();
            // Text outside the active card, including text between cards, is dropped.
            if(active && lt > pos)
                text(s.substring(pos, lt));
            if(lt >= s.length())
                break;
            if(s.startsWith("<!--", lt))
            {
                // A comment with no closing --> takes up the rest of the deck.
                pos = s.indexOf("-->", lt) < 0 ? s.length() : s.indexOf("-->", lt) + 3;
                continue;
            }
            int gt = s.indexOf('>', lt);
            // A '<' with no '>' after it ends the parse.
            if(gt < 0)
                break;
            pos = gt + 1;
            String tag = s.substring(lt + 1, gt);
            // Processing instructions and declarations such as the DOCTYPE are skipped.
            if(tag.startsWith("?") || tag.startsWith("!"))
                continue;
            boolean closing = tag.startsWith("/");
            boolean empty = tag.endsWith("/");
            // Strips the slash of a closing tag and the trailing slash of an empty tag, so "br/"
            // gives "br" with empty set to true.
            tag = tag.substring(closing ? 1 : 0, tag.length() - (empty ? 1 : 0)).trim();
            int sp = 0;
            while(sp < tag.length() && tag.charAt(sp) > ' ')
                sp++;
            // The name ends at the first space or control char; the attributes stay in tag for
            // attr.
            String name = tag.substring(0, sp).toLowerCase();
            if(name.equals("card"))
            {
                if(!closing)
                {
                    String id = attr(tag, "id");
                    // With a named card only that card is active; otherwise only the first card,
                    // counted by cards, is.
                    active = named ? fragment.equals(id) : cards == 0;
                    cards++;
                    if(active)
                    {
                        timerUrl = attr(tag, "ontimer");
                        if(attr(tag, "onenterforward") != null)
                            forward = target(attr(tag, "onenterforward"), 0);
                    }
                } else
                {
                    // This is checked only once the whole card has been read, so an ontimer go
                    // found anywhere in the card becomes a redirect with navMode 3.
                    if(active && timerUrl != null && delaySeconds >= 0L)
                        redirect = target(timerUrl, 3);
                    active = false;
                }
                continue;
            }
            if(active)
            {
                // Tags outside the active card never reach end, so a closing tag cannot pop a mode
                // pushed for another card.
                if(closing)
                    end(name);
                else
                    start(name, tag, empty);
            }
        }
    }

    private void start(String name, String tag, boolean empty)
    {
        if(name.equals("p") || name.equals("table"))
        {
            renderer.newLine();
        } else
        if(name.equals("br"))
        {
            renderer.lineBreak();
        } else
        if(name.equals("tr"))
        {
            renderer.startRow();
        } else
        if(name.equals("td"))
        {
            // A cell adds a space so that neighbouring cells on one row do not run together.
            renderer.addLine(" ", null, null);
        } else
        if(name.equals("b") || name.equals("strong") || name.equals("big"))
        {
            renderer.pushMode(1);
        } else
        if(name.equals("i") || name.equals("em") || name.equals("u") || name.equals("small"))
        {
            renderer.pushMode(2);
        } else
        if(name.equals("a") || name.equals("anchor") || name.equals("do"))
        {
            // The href is resolved against the deck's address. An a or do without an href has a
            // null url until a go inside it fills it in.
            link = new Link(null, attr(tag, "href") == null ? null : Util.resolveUrl(url, attr(tag, "href")), false, true);
            renderer.addLink(link);
            renderer.pushMode(4);
            renderer.startLink();
            // A do has no content of its own, so its label, or its type when it has no label, is
            // shown as the link text.
            if(name.equals("do"))
                renderer.addLine(attr(tag, "label") != null ? attr(tag, "label") : attr(tag, "type"), null, link);
        } else
        if(name.equals("go"))
        {
            // With no href the target is the deck's own address.
            go = target(attr(tag, "href"), 0);
            go.method = attr(tag, "method");
            // The go fills in the enclosing link and shares its params Vector, so postfields added
            // later reach the link too.
            if(link != null)
            {
                link.url = go.url;
                link.method = go.method;
                link.params = go.params;
            }
            // A self-closing go has no end tag, so end runs at once to file it under the current
            // event.
            if(empty)
                end("go");
        } else
        if(name.equals("postfield") && go != null)
        {
            // Postfields outside a go are ignored, and a missing value sends an empty string.
            go.params.addElement(new FormParam(attr(tag, "name"), attr(tag, "value") == null ? "" : attr(tag, "value")));
        } else
        if(name.equals("onevent"))
        {
            event = attr(tag, "type");
        } else
        if(name.equals("timer"))
        {
            // A WML timer value is in tenths of a second, so 50 gives 5.
            delaySeconds = Util.parseCount(attr(tag, "value")) / 10;
        } else
        if(name.equals("input"))
        {
            String field = attr(tag, "name");
            String type = attr(tag, "type");
            // Each input is one row. A password type passes TextField.PASSWORD, and the title,
            // else the name, labels the field.
            renderer.addInput(attr(tag, "title") != null ? attr(tag, "title") : field, attr(tag, "value") == null ? "" : attr(tag, "value"), 1, Util.parseCount(attr(tag, "size")), Util.parseCount(attr(tag, "maxlength")), "password".equals(type) ? TextField.PASSWORD : 0, null, null, false, false, field, false);
        } else
        if(name.equals("select"))
        {
            options = new Options(attr(tag, "title") != null ? attr(tag, "title") : attr(tag, "name"), false, attr(tag, "name"));
            options.multiple = "true".equals(attr(tag, "multiple"));
            // The select's value chooses which option starts selected when the select ends.
            selectValue = attr(tag, "value");
        } else
        if(name.equals("option"))
        {
            optionValue = attr(tag, "value");
            // optionText collects the option's words until its end tag; while it is set, text adds
            // to it instead of the page.
            optionText = new StringBuffer();
        } else
        if(name.equals("img"))
        {
            int w = Util.parseCount(attr(tag, "width"));
            int h = Util.parseCount(attr(tag, "height"));
            String src = Util.resolveUrl(url, attr(tag, "src"));
            renderer.addImage(src, w, h, false, link, attr(tag, "alt"));
            // This key is the same one PageRenderer.addImage gives the item, so a fetched image
            // stored under it is found at layout.
            page.images.addElement(src + "#" + w + "," + h);
        }
    }

    private void end(String name)
    {
        if(name.equals("p") || name.equals("table"))
        {
            renderer.newLine();
        } else
        if(name.equals("tr"))
        {
            renderer.endRow();
        } else
        if(name.equals("b") || name.equals("strong") || name.equals("big") || name.equals("i") || name.equals("em") || name.equals("u") || name.equals("small"))
        {
            renderer.popMode();
        } else
        if(name.equals("a") || name.equals("anchor") || name.equals("do"))
        {
            // Only a link that was opened pops its mode, so a stray closing tag leaves the style
            // stack alone.
            if(link != null)
            {
                renderer.endLink();
                renderer.popMode();
            }
            link = null;
        } else
        if(name.equals("go"))
        {
            // A go inside an ontimer onevent sets the card's timer address, and one inside
            // onenterforward becomes the forward target. Any other go is dropped here.
            if("ontimer".equals(event) && go != null)
                timerUrl = go.url;
            else
            if("onenterforward".equals(event) && go != null)
                forward = go;
            go = null;
        } else
        if(name.equals("onevent"))
        {
            event = null;
        } else
        if(name.equals("option") && options != null && optionText != null)
        {
            String label = optionText.toString().trim();
            // An option without a value attribute submits its label.
            String value = optionValue != null ? optionValue : label;
            options.items.addElement(new OptionItem(options, label, value, value.equals(selectValue)));
            optionText = null;
        } else
        if(name.equals("select") && options != null)
        {
            boolean any = false;
            for(int i = 0; i < options.items.size(); i++)
                any |= ((OptionItem)options.items.elementAt(i)).selected;
            // A single select with nothing marked gets its first option selected.
            if(!any && !options.multiple && options.items.size() > 0)
                ((OptionItem)options.items.elementAt(0)).selected = true;
            renderer.addOptions(options, null, null, options.multiple, null);
            // Clearing options sends the text that follows the select to the page again.
            options = null;
        }
    }

    private void text(String raw)
    {
        String s = entities(raw);
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // Runs of whitespace and control chars collapse to one space. Leading whitespace is
            // dropped here, while a trailing space is kept.
            if(c <= ' ')
            {
                if(sb.length() > 0 && sb.charAt(sb.length() - 1) != ' ')
                    sb.append(' ');
            } else
            {
                sb.append(c);
            }
        }
        if(optionText != null)
            optionText.append(sb.toString());
        else
        if(sb.toString().trim().length() > 0 && options == null)
            renderer.addLine(raw.length() > 0 && raw.charAt(0) <= ' ' ? " " + sb.toString() : sb.toString(), null, link);
        else
        if(raw.length() > 0 && options == null && page.items.size() > 0 && ((Page.Item)page.items.lastElement()).type == Page.Item.TEXT && !((Page.Item)page.items.lastElement()).text.endsWith(" "))
            renderer.addLine(" ", null, link);
    }

    private static String entities(String s)
    {
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while(i < s.length())
        {
            int semi;
            // An '&' counts as an entity only when a ';' follows within 10 chars; otherwise it is
            // kept as plain text.
            if(s.charAt(i) != '&' || (semi = s.indexOf(';', i)) < 0 || semi - i > 10)
            {
                sb.append(s.charAt(i++));
                continue;
            }
            String e = s.substring(i + 1, semi);
            i = semi + 1;
            // Numeric references, in hex or decimal, become the char of that code.
            if(e.startsWith("#x") || e.startsWith("#X"))
                sb.append((char)Integer.parseInt(e.substring(2), 16));
            else if(e.startsWith("#"))
                sb.append((char)Integer.parseInt(e.substring(1)));
            else if(e.equals("amp"))
                sb.append('&');
            else if(e.equals("lt"))
                sb.append('<');
            else if(e.equals("gt"))
                sb.append('>');
            else if(e.equals("quot"))
                sb.append('"');
            else if(e.equals("apos"))
                sb.append('\'');
            else if(e.equals("nbsp"))
                sb.append('\u00A0');
            else
                sb.append('&').append(e).append(';');
        }
        return sb.toString();
    }

    /**
     * The value of an attribute of a tag, entities decoded; null when it is not there.
     */
    private static String attr(String tag, String name)
    {
        int i = 0;
        // The search starts past index 0 and needs whitespace before the name, so "id=" inside
        // "cardid=" does not match. An unquoted value is skipped and the search goes on.
        while((i = tag.indexOf(name + "=", i)) > 0)
        {
            if(tag.charAt(i - 1) <= ' ' && i + name.length() + 1 < tag.length())
            {
                char q = tag.charAt(i + name.length() + 1);
                // In go href="x", the name href at 3 puts the quote at 8, so the value runs from 9
                // up to the closing quote at 10.
                int start = i + name.length() + 2;
                int end = tag.indexOf(q, start);
                if((q == '"' || q == '\'') && end >= 0)
                    return entities(tag.substring(start, end));
            }
            i++;
        }
        return null;
    }

    private NavTarget target(String href, int navMode)
    {
        NavTarget navtarget = new NavTarget();
        // Every target carries the deck's address as its referer and the deck's variables as its
        // cookie store.
        navtarget.url = href == null ? url : Util.resolveUrl(url, href);
        navtarget.referer = url;
        navtarget.cookieStore = vars;
        navtarget.navMode = navMode;
        return navtarget;
    }

    /**
     * The card's timer target (navMode 3), once.
     */
    public NavTarget takeRedirect()
    {
        NavTarget navtarget = redirect;
        redirect = null;
        return navtarget;
    }

    /**
     * The card's onenterforward target, once.
     */
    public NavTarget takeForward()
    {
        NavTarget navtarget = forward;
        forward = null;
        return navtarget;
    }

    public void release()
    {
        // redirect and forward are kept, so they can still be taken after release.
        renderer = null;
        page = null;
        vars = null;
        options = null;
        link = null;
        go = null;
    }

    private Browser browser;
    private PageLoader loader;
    private PageRenderer renderer;
    private Page page;
    private String url;
    private Hashtable vars;
    private Link link;
    private NavTarget go;
    private String event;
    private String timerUrl;
    private Options options;
    private String selectValue;
    private String optionValue;
    private StringBuffer optionText;
    private NavTarget redirect;
    private NavTarget forward;
    /**
     * parse never resets this, so it keeps its last value across decks.
     */
    public long delaySeconds;
}
