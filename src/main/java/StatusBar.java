/*
 * Draws the one-line status strip at a given y, and reads only the public fields, which other code
 * sets between paints. It first fills a grey band one font height plus two pixels tall. While
 * progress is not negative, it overlays a blue bar across that percentage of the width. It then
 * draws the status text, falling back to progressText only during progress, and puts a
 * right-aligned star while applied is false.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The status line at the foot of the browser: status text, progress, and a mark while the
 * auto-load and save choices differ from those loaded.
 */
public final class StatusBar
{

    public void setApplied(boolean flag)
    {
        applied = flag;
    }

    public void paint(Graphics g, Font font, int y, int width)
    {
        g.setColor(0xdddddd);
        g.fillRect(0, y, width, font.getHeight() + 2);
        if(progress >= 0)
        {
            g.setColor(0x99bbff);
            // Progress above 100 is capped, so the bar never overruns: at 40 on a 240-pixel width
            // the bar is 240 * 40 / 100 = 96 pixels.
            g.fillRect(0, y, width * Math.min(progress, 100) / 100, font.getHeight() + 2);
        }
        g.setColor(0);
        g.setFont(font);
        String s = text != null ? text : progress >= 0 && progressText != null ? progressText : "";
        g.drawString(s, 1, y + 1, Graphics.TOP | Graphics.LEFT);
        if(!applied)
            g.drawString("*", width - 1, y + 1, Graphics.TOP | Graphics.RIGHT);
    }

    public String text;
    public String progressText;
    public int progress = -1;
    public boolean applied = true;
}
