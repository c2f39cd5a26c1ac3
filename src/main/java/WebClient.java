/*
 * The MIDlet entry point. On the first startApp it publishes itself in the static midlet field,
 * loads the settings and builds the single Browser; on every later start it only shows that
 * Browser again. Other code reaches the application through the static midlet reference (as in
 * Util.version and Util.showMessage), and it is null until startApp runs. texts and messages are
 * label tables read by index elsewhere, so entries must keep their positions.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: loads the settings and shows the browser.
 */
public final class WebClient extends MIDlet
{

    protected void startApp()
    {
        // This guard keeps a restart after pauseApp from rebuilding the browser. Settings.load
        // runs before the Browser is constructed.
        if(midlet == null)
        {
            midlet = this;
            Settings.load();
            browser = new Browser(Display.getDisplay(this));
        }
        Display.getDisplay(this).setCurrent(browser);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean flag)
    {
    }

    /**
     * Set once on the first start and never cleared in this class.
     */
    public static WebClient midlet;
    public Browser browser;
    /** Labels of the browser and the settings screens. */
    public static String texts[] = {
        "Save", "Back", "", "Pages", "Reset", "Close", "Advanced", "Apply", "Cancel", "Level (0-9)",
        "Pages", "", "Session", "Font", "Theme", "Cache", "Go", "Favourites", "Exit", "OK",
        "Address", "", "", "", "", "", "", "Auto-load", "Save", "", 
        "", "", "Scroll", "Limit", "Mode", "", "", "Cookies", "Background", "Custom colour (0-16777215)",
        "", "Language", "", "", "Settings", "", "", "", "Standard", "Dark",
        "Light", "Small", "Medium", "Large", "Bold", "Italic", "None", "Keep pages", "Keep session", "",
        "", "", "", "", "English", "Chinese", "Other", "Scroll by page", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "White", "Grey", "Light blue", "Pink", "Black",
        "", "", "", "", "Reset puts every setting back to its default.", "Pages", "Settings saved", "Not saved: ", "", "",
        "", "", "Level must be 0 to 9", "Settings reset"
    };
    /** Status lines of the page loader. */
    public static String messages[] = {
        "Done", "Reading page...", "Ready", "", "", "Sending request...", "Resuming...", "Sending ", "abcdefghijklmnopqrstuvwxyz", "Connecting...",
        "Waiting for answer...", "Reading headers...", "Page ", "Images ", "", "Cannot open the address", "Opening page...", "Answer received", "Redirecting...", "",
        "", "", "Unknown content type, handing it to the phone", "Loading image...", "Cannot show the image", "Parsing page...", "Page parsed", " s, then going on", "Going on...", " s, then opening",
        "Opening...", "No server assigned; check the connection", "Image ", "Image received "
    };
}
