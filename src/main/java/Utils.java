/*
 * Two small static helpers. One shows an untitled info alert that leads to a given screen. The
 * other is a trimming integer parse that, unlike Util.parseCount, passes NumberFormatException on
 * to the caller.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class Utils
{

    private Utils()
    {
    }

    public static void showAlert(Display display, String message, Displayable next)
    {
        Alert alert = new Alert(null, message, null, AlertType.INFO);
        display.setCurrent(alert, next);
    }

    /**
     * Throws NumberFormatException on anything but a decimal integer.
     */
    public static int parseInt(String s)
    {
        return Integer.parseInt(s.trim());
    }
}
