/*
 * Integration tests of the settings form, run in the shared emulator that Phone starts. Before
 * each test the settings are reset, their defaults applied and saved, and the form is opened
 * through the browser's settings command, so every test starts from the same stored state. Tests
 * drive the form's items by index or by private field and fire its commands by reflection. Results
 * are read from the Alert the form shows, or from Settings after a fresh load, which shows the
 * values went through the record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

public class SettingsFormTest
{

    private SettingsForm form;

    @Before
    public void openFromBrowser() throws Exception
    {
        Browser browser = Phone.start();
        Settings.reset();
        Settings.applyDefaults();
        Settings.save();
        Phone.display.setCurrent(browser);
        Phone.current(Browser.class);
        Phone.command(browser, "settingsCommand");
        form = (SettingsForm)Phone.current(SettingsForm.class);
    }

    private TextField text(int i)
    {
        return (TextField)form.get(i);
    }

    /**
     * Takes the text of the Alert now shown, then puts the form back on screen so the next command
     * acts on it.
     */
    private String alert() throws Exception
    {
        String s = ((Alert)Phone.current(Alert.class)).getString();
        Phone.display.setCurrent(form);
        return s;
    }

    @Test
    public void saveStoresEveryValueAndTheyComeBackAfterARestart() throws Exception
    {
        text(0).setString("7");
        ((ChoiceGroup)form.get(6)).setSelectedIndex(0, false);
        ((ChoiceGroup)form.get(9)).setSelectedIndex(0, false);
        text(10).setString("");
        ChoiceGroup mode = (ChoiceGroup)Phone.field(form, "modeGroup");
        mode.setSelectedIndex(1, true);
        ((ChoiceGroup)Phone.field(form, "backgroundGroup")).setSelectedIndex(3, true);
        Phone.command(form, "applyCommand");
        Phone.command(form, "saveCommand");
        assertEquals(WebClient.texts[96], alert());
        // applyDefaults before load overwrites the in-memory values, so the checks below pass only
        // if load reads the saved ones back.
        Settings.applyDefaults();
        Settings.load();
        assertEquals(7, Settings.level);
        assertFalse(Settings.cookies);
        assertFalse(Settings.scroll);
        // The limit field was emptied, and 100 is what ends up stored.
        assertEquals(100, Settings.limit);
        assertEquals(1, Settings.mode);
        // The background preset chosen at index 3 is stored as 0xf8bcfe.
        assertEquals(0xf8bcfe, Settings.backgroundColor);
        // A new form built from the saved settings must show them again.
        SettingsForm again = new SettingsForm(Phone.display, Phone.browser, false);
        assertEquals("7", ((TextField)again.get(0)).getString());
        assertEquals(1, ((ChoiceGroup)Phone.field(again, "modeGroup")).getSelectedIndex());
    }

    @Test
    public void theFontSavedIsTheOneTheNextPageIsLaidOutIn() throws Exception
    {
        ((ChoiceGroup)form.get(2)).setSelectedIndex(2, true);
        Phone.command(form, "saveCommand");
        Phone.display.setCurrent(Phone.browser);
        Phone.current(Browser.class);
        Phone.open(Phone.page("font.wml", "<wml><card><p>Large <b>words</b></p></card></wml>"), true);
        Page.Item plain = (Page.Item)Phone.browser.page.items.elementAt(0);
        Page.Item bold = (Page.Item)Phone.browser.page.items.elementAt(1);
        // The sizes of the plain and bold items must match the large system font, which shows that
        // the saved size reached the layout.
        assertEquals(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight(), plain.height);
        assertEquals(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).stringWidth(plain.text), plain.width);
        assertEquals(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE).stringWidth(bold.text), bold.width);
    }

    @Test
    public void aLevelOutsideZeroToNineOrEmptyStoresNothing() throws Exception
    {
        // 12 is refused with the range message, and an empty level is refused with the "Not saved:
        // " prefix. Either way the stored level stays at the default 5.
        text(0).setString("12");
        Phone.command(form, "saveCommand");
        assertEquals(WebClient.texts[102], alert());
        text(0).setString("");
        Phone.command(form, "saveCommand");
        assertTrue(alert().startsWith(WebClient.texts[97]));
        Settings.load();
        assertEquals(5, Settings.level);
    }

    @Test
    public void aCustomColourOverridesThePresetOnlyWhenInRange() throws Exception
    {
        TextField colour = (TextField)Phone.field(form, "colorField");
        ((ChoiceGroup)Phone.field(form, "backgroundGroup")).setSelectedIndex(1, true);
        colour.setString("16777216");
        Phone.command(form, "applyCommand");
        Phone.command(form, "saveCommand");
        // 16777216 is one past the top of the allowed range, so the preset chosen at index 1 is
        // stored instead.
        assertEquals(0xe6e6e6, Settings.backgroundColor);
        colour.setString("1193046");
        Phone.command(form, "applyCommand");
        // Cancel after apply does not undo the applied colour, since the save that follows still
        // stores 1193046.
        Phone.command(form, "cancelCommand");
        Phone.command(form, "saveCommand");
        assertEquals(1193046, Settings.backgroundColor);
    }

    @Test
    public void resetOnThePagesMessageRestoresTheDefaults() throws Exception
    {
        text(0).setString("3");
        Phone.command(form, "saveCommand");
        // pagesCommand shows the message form titled texts[95]. Its reset puts the level field
        // back to 5 and stores it, as the fresh load after Settings.level is changed still reads
        // 5.
        Phone.command(form, "pagesCommand");
        assertEquals(WebClient.texts[95], ((javax.microedition.lcdui.Form)Phone.field(form, "messageForm")).getTitle());
        Phone.command(form, "resetCommand");
        assertEquals("5", text(0).getString());
        Settings.level = 0;
        Settings.load();
        assertEquals(5, Settings.level);
    }

    @Test
    public void theStatusBarTellsWhetherAutoLoadAndSaveStillMatch() throws Exception
    {
        ((ChoiceGroup)form.get(7)).setSelectedIndex(0, false);
        // Clearing the auto-load choice makes it differ from what was loaded, so the status bar
        // loses its applied mark; selecting it again brings the mark back.
        form.updateSaveState();
        assertFalse(Phone.browser.statusBar.applied);
        ((ChoiceGroup)form.get(7)).setSelectedIndex(0, true);
        form.updateSaveState();
        assertTrue(Phone.browser.statusBar.applied);
    }
}
