/*
 * Builds and runs a settings screen, plus a second advanced screen, that read from and write to
 * the static fields of Settings. The constructor creates every command and control, loads
 * Settings, and then calls buildForm, which appends the controls, fills them through loadValues
 * and builds the advanced form. The advanced screen edits working copies of mode, auto-load and
 * background color, which the apply command keeps on this object. Only the save command validates
 * the level and then writes every value to Settings and persists it. A message screen opened by
 * the pages command offers a reset to defaults.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class SettingsForm extends Form
    implements CommandListener
{

    public SettingsForm(Display display, Browser browser, boolean unusedFlag)
    {
        super(WebClient.texts[44]);
        // A lower priority number ranks higher in the menu.
        saveCommand = new Command(WebClient.texts[0], Command.OK, 1);
        backCommand = new Command(WebClient.texts[1], Command.CANCEL, 1);
        pagesCommand = new Command(WebClient.texts[3], Command.OK, 6);
        resetCommand = new Command(WebClient.texts[4], Command.OK, 1);
        closeCommand = new Command(WebClient.texts[5], Command.CANCEL, 1);
        advancedCommand = new Command(WebClient.texts[6], Command.OK, 4);
        applyCommand = new Command(WebClient.texts[7], Command.OK, 1);
        cancelCommand = new Command(WebClient.texts[8], Command.CANCEL, 1);
        levelField = new TextField(WebClient.texts[9], null, 5, TextField.NUMERIC);
        pagesGroup = new ChoiceGroup(WebClient.texts[10], ChoiceGroup.MULTIPLE);
        sessionGroup = new ChoiceGroup(WebClient.texts[12], ChoiceGroup.MULTIPLE);
        fontGroup = new ChoiceGroup(WebClient.texts[13], ChoiceGroup.EXCLUSIVE);
        themeGroup = new ChoiceGroup(WebClient.texts[14], ChoiceGroup.EXCLUSIVE);
        cacheGroup = new ChoiceGroup(WebClient.texts[15], ChoiceGroup.EXCLUSIVE);
        advancedForm = new Form(WebClient.texts[6]);
        autoLoadGroup = new ChoiceGroup(WebClient.texts[27], ChoiceGroup.MULTIPLE);
        saveGroup = new ChoiceGroup(WebClient.texts[28], ChoiceGroup.MULTIPLE);
        showImages = true;
        scrollGroup = new ChoiceGroup(WebClient.texts[32], ChoiceGroup.MULTIPLE);
        limitField = new TextField(WebClient.texts[33], null, 3, TextField.NUMERIC);
        modeGroup = new ChoiceGroup(WebClient.texts[34], ChoiceGroup.EXCLUSIVE);
        cookiesGroup = new ChoiceGroup(WebClient.texts[37], ChoiceGroup.MULTIPLE);
        backgroundGroup = new ChoiceGroup(WebClient.texts[38], ChoiceGroup.EXCLUSIVE);
        colorField = new TextField(WebClient.texts[39], null, 8, TextField.NUMERIC);
        backgroundColor = 0xffffff;
        modeIndex = 0;
        languageGroup = new ChoiceGroup(WebClient.texts[41], ChoiceGroup.EXCLUSIVE);
        this.display = display;
        this.browser = browser;
        addCommand(saveCommand);
        addCommand(backCommand);
        setCommandListener(this);
        // Settings must be loaded before buildForm, because loadValues copies the Settings fields
        // into the controls.
        Settings.load();
        buildForm();
    }

    /**
     * Copies Settings into the controls and into the working fields backgroundColor, modeIndex,
     * showImages and autoLoad. savedSave and savedAutoLoad keep a snapshot of the stored values so
     * updateSaveState can tell when they change. The choice elements must already be appended,
     * because setSelectedIndex on an index that does not exist throws IndexOutOfBoundsException;
     * for example, a stored theme of 3 fails, since only indices 0 to 2 exist.
     */
    private void loadValues()
    {
        backgroundColor = Settings.backgroundColor;
        modeIndex = Settings.mode;
        showImages = Settings.showImages;
        savedSave = Settings.saveEnabled;
        savedAutoLoad = Settings.autoLoad;
        autoLoad = Settings.autoLoad;
        levelField.setString(String.valueOf(Settings.level));
        themeGroup.setSelectedIndex(Settings.theme, true);
        fontGroup.setSelectedIndex(Settings.font, true);
        // A cache size not found in cacheSizes selects the first entry.
        cacheGroup.setSelectedIndex(findCacheIndex(), true);
        // Each MULTIPLE group has a single element, so its checked state is set straight from the
        // stored boolean.
        pagesGroup.setSelectedIndex(0, Settings.pages);
        sessionGroup.setSelectedIndex(0, Settings.session);
        cookiesGroup.setSelectedIndex(0, Settings.cookies);
        saveGroup.setSelectedIndex(0, Settings.saveEnabled);
        languageGroup.setSelectedIndex(Settings.language, true);
        scrollGroup.setSelectedIndex(0, Settings.scroll);
        limitField.setString("" + Settings.limit);
    }

    /**
     * Appends the controls in the order they appear on screen. loadValues runs only after every
     * group has its elements, and the advanced form is built last.
     */
    private void buildForm()
    {
        setCommandListener(this);
        addCommand(saveCommand);
        addCommand(pagesCommand);
        addCommand(advancedCommand);
        append(levelField);
        themeGroup.append(WebClient.texts[48], null);
        themeGroup.append(WebClient.texts[49], null);
        themeGroup.append(WebClient.texts[50], null);
        append(themeGroup);
        fontGroup.append(WebClient.texts[51], null);
        fontGroup.append(WebClient.texts[52], null);
        fontGroup.append(WebClient.texts[53], null);
        fontGroup.append(WebClient.texts[54], null);
        fontGroup.append(WebClient.texts[55], null);
        append(fontGroup);
        // Cache entries follow cacheSizes one for one, so an index maps both ways; 0 gets its own
        // label, and 15 shows as "15K".
        for(int i = 0; i < cacheSizes.length; i++)
            if(cacheSizes[i] == 0)
            {
                cacheGroup.append(WebClient.texts[56], null);
            } else
            {
                cacheGroup.append(cacheSizes[i] + "K", null);
            }

        append(cacheGroup);
        pagesGroup.append(WebClient.texts[57], null);
        append(pagesGroup);
        sessionGroup.append(WebClient.texts[58], null);
        append(sessionGroup);
        cookiesGroup.append("ON", null);
        append(cookiesGroup);
        saveGroup.append("ON", null);
        append(saveGroup);
        languageGroup.append(WebClient.texts[64], null);
        languageGroup.append(WebClient.texts[65], null);
        languageGroup.append(WebClient.texts[66], null);
        append(languageGroup);
        scrollGroup.append(WebClient.texts[67], null);
        append(scrollGroup);
        append(limitField);
        loadValues();
        buildAdvancedForm();
    }

    /**
     * Fills the advanced controls from the working fields rather than from Settings. For example,
     * a backgroundColor of 0xdfffff selects preset index 2.
     */
    private void loadAdvancedValues()
    {
        // The color field holds only a custom color; a preset leaves it empty.
        colorField.setString("");
        autoLoadGroup.setSelectedIndex(0, autoLoad);
        modeGroup.setSelectedIndex(modeIndex, true);
        // Preset indices 1 to 4 must match the colors assigned in the apply branch of
        // commandAction; if one table changes, the other must change with it.
        if(backgroundColor == 0xe6e6e6)
        {
            backgroundGroup.setSelectedIndex(1, true);
        } else
        if(backgroundColor == 0xdfffff)
        {
            backgroundGroup.setSelectedIndex(2, true);
        } else
        if(backgroundColor == 0xf8bcfe)
        {
            backgroundGroup.setSelectedIndex(3, true);
        } else
        if(backgroundColor == 0)
        {
            backgroundGroup.setSelectedIndex(4, true);
        } else
        if(backgroundColor == 0xffffff)
        {
            backgroundGroup.setSelectedIndex(0, true);
        } else
        {
            // A custom color is shown in the color field
            backgroundGroup.setSelectedIndex(0, true);
            // The field is NUMERIC, so the color shows in decimal: 0x102030 appears as 1056816.
            colorField.setString("" + backgroundColor);
        }
    }

    /**
     * The two mode elements are appended in a fixed order, and modeIndex and Settings.mode store
     * the index chosen, 0 or 1.
     */
    private void buildAdvancedForm()
    {
        advancedForm.addCommand(cancelCommand);
        advancedForm.addCommand(applyCommand);
        advancedForm.setCommandListener(this);
        autoLoadGroup.append("ON", null);
        advancedForm.append(autoLoadGroup);
        modeGroup.append("Web", null);
        modeGroup.append("Wap", null);
        advancedForm.append(modeGroup);
        backgroundGroup.append(WebClient.texts[85], null);
        backgroundGroup.append(WebClient.texts[86], null);
        backgroundGroup.append(WebClient.texts[87], null);
        backgroundGroup.append(WebClient.texts[88], null);
        backgroundGroup.append(WebClient.texts[89], null);
        advancedForm.append(backgroundGroup);
        advancedForm.append(colorField);
        loadAdvancedValues();
    }

    /**
     * One listener serves the main form, the advanced form and the message form. Each command is
     * told apart by object identity, because each Command object is added only to its own screens.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        if(command == backCommand)
        {
            String url = browser.location.url;
            // Pages whose url starts with Util.specialPrefix are reloaded before the browser is
            // shown again; any other page is shown as it was.
            if(url != null && url.startsWith(Util.specialPrefix))
                browser.reload(true);
            display.setCurrent(browser);
        } else
        if(command == closeCommand)
            display.setCurrent(this);
        else
        if(command == pagesCommand)
            showMessage(WebClient.texts[94], WebClient.texts[95]);
        else
        if(command == saveCommand)
        {
            try
            {
                // saveSettings has already shown its own alert when the level is rejected, so this
                // returns here with nothing saved.
                if(!saveSettings())
                    return;
                updateSaveState();
                Utils.showAlert(display, WebClient.texts[96], browser);
            }
            catch(Exception exception)
            {
                // Any exception while saving is shown as texts[97] followed by its message, and
                // the user stays on this form.
                Utils.showAlert(display, (new StringBuffer()).append(WebClient.texts[97]).append(exception.getMessage()).toString(), this);
            }
        } else
        if(command == resetCommand)
        {
            // Reset acts only on the message form whose title is texts[95], which is the one the
            // pages command opens through showMessage.
            if(messageForm.getTitle().equals(WebClient.texts[95]))
                resetSettings();
        } else
        if(command == advancedCommand)
            display.setCurrent(advancedForm);
        else
        if(command == cancelCommand)
            display.setCurrent(this);
        else
        if(command == applyCommand)
        {
            // Apply changes only the working fields; nothing reaches Settings until the save
            // command runs.
            modeIndex = modeGroup.getSelectedIndex();
            autoLoad = autoLoadGroup.isSelected(0);
            if(backgroundGroup.getSelectedIndex() == 1)
                backgroundColor = 0xe6e6e6;
            else
            if(backgroundGroup.getSelectedIndex() == 2)
                backgroundColor = 0xdfffff;
            else
            if(backgroundGroup.getSelectedIndex() == 3)
                backgroundColor = 0xf8bcfe;
            else
            if(backgroundGroup.getSelectedIndex() == 4)
                backgroundColor = 0;
            else
                backgroundColor = 0xffffff;
            // A valid color in the color field overrides the chosen preset
            String s;
            int i;
            // Example: "65280" gives backgroundColor 65280 (0x00ff00), while a number above
            // 16777215 (0xffffff) leaves the chosen preset in place.
            if((s = colorField.getString().trim()) != null && s.length() > 0 && (i = Utils.parseInt(s)) >= 0 && i <= 0xffffff)
                backgroundColor = i;
            display.setCurrent(this);
        }
    }

    /**
     * Validates the level first and writes nothing to Settings if it falls outside 0 to 9; for
     * example, "12" shows an alert and returns false. Otherwise it copies every control and
     * working field into Settings and calls Settings.save once, after all of them are set.
     */
    private boolean saveSettings()
    {
        int level = Utils.parseInt(levelField.getString().trim());
        if(level > 9 || level < 0)
        {
            Utils.showAlert(display, WebClient.texts[102], this);
            return false;
        }
        Settings.level = level;
        Settings.theme = themeGroup.getSelectedIndex();
        Settings.font = fontGroup.getSelectedIndex();
        Settings.backgroundColor = backgroundColor;
        Settings.mode = modeIndex;
        Settings.cookies = cookiesGroup.isSelected(0);
        Settings.pages = pagesGroup.isSelected(0);
        Settings.autoLoad = autoLoad;
        Settings.saveEnabled = saveGroup.isSelected(0);
        Settings.showImages = showImages;
        // The selected index maps straight back to the array; for example, index 4 stores 25.
        Settings.cacheSize = cacheSizes[cacheGroup.getSelectedIndex()];
        Settings.scroll = scrollGroup.isSelected(0);
        try
        {
            Settings.limit = Utils.parseInt(limitField.getString());
        }
        catch(Exception exception)
        {
            // If the limit text cannot be parsed and parseInt throws, the limit falls back to 100.
            Settings.limit = 100;
        }
        Settings.session = sessionGroup.isSelected(0);
        Settings.language = languageGroup.getSelectedIndex();
        Settings.save();
        return true;
    }

    /**
     * Creates a new form and item on each call, replacing the previous ones; resetSettings later
     * changes this same item and this form's commands.
     */
    private void showMessage(String message, String title)
    {
        messageItem = new StringItem("", message);
        messageForm = new Form(title);
        messageForm.setCommandListener(this);
        messageForm.append(messageItem);
        messageForm.addCommand(closeCommand);
        messageForm.addCommand(resetCommand);
        display.setCurrent(messageForm);
    }

    /**
     * Removes both commands and then adds back only close, so the same message form cannot start a
     * second reset. Settings.reset, applyDefaults and save run in that order, and then loadValues
     * and loadAdvancedValues copy the defaults back into the working fields and both forms.
     */
    private void resetSettings()
    {
        messageForm.removeCommand(closeCommand);
        messageForm.removeCommand(resetCommand);
        Settings.reset();
        messageForm.addCommand(closeCommand);
        Settings.applyDefaults();
        Settings.save();
        autoLoad = Settings.autoLoad;
        updateSaveState();
        loadValues();
        loadAdvancedValues();
        messageItem.setText(WebClient.texts[103]);
    }

    // Tells the browser whether the auto-load and save options still match the loaded values
    public final void updateSaveState()
    {
        // Example: if auto-load is switched on and applied while savedAutoLoad is false,
        // setApplied receives false.
        browser.statusBar.setApplied(autoLoad == savedAutoLoad && savedSave == saveGroup.isSelected(0));
    }

    /**
     * Uses a linear search over cacheSizes: a stored size of 50 returns 5, and a size of 30
     * returns 0.
     */
    private int findCacheIndex()
    {
        for(int i = 0; i < cacheSizes.length; i++)
            if(Settings.cacheSize == cacheSizes[i])
                return i;

        return 0;
    }

    private Command saveCommand;
    private Command backCommand;
    private Command pagesCommand;
    private Command resetCommand;
    private Command closeCommand;
    private Command advancedCommand;
    private Command applyCommand;
    private Command cancelCommand;
    private Display display;
    private TextField levelField;
    private ChoiceGroup pagesGroup;
    private ChoiceGroup sessionGroup;
    private ChoiceGroup fontGroup;
    private ChoiceGroup themeGroup;
    private ChoiceGroup cacheGroup;
    private Form advancedForm;
    /**
     * This is the working copy of auto-load, set by loadValues, resetSettings and apply, and
     * written to Settings on save.
     */
    private boolean autoLoad;
    private ChoiceGroup autoLoadGroup;
    private ChoiceGroup saveGroup;
    private boolean showImages;
    /**
     * Holds the stored auto-load value as of the last loadValues, used for comparison in
     * updateSaveState.
     */
    private boolean savedAutoLoad;
    /**
     * Holds the stored save flag as of the last loadValues, used for comparison in
     * updateSaveState.
     */
    private boolean savedSave;
    private ChoiceGroup scrollGroup;
    private TextField limitField;
    private ChoiceGroup modeGroup;
    private ChoiceGroup cookiesGroup;
    private ChoiceGroup backgroundGroup;
    private TextField colorField;
    /**
     * Holds the working background color as a value from 0 to 0xffffff, set by loadValues and
     * apply and written to Settings on save.
     */
    private int backgroundColor;
    private int modeIndex;
    private StringItem messageItem;
    private Form messageForm;
    public Browser browser;
    /**
     * Lists the cache sizes offered; their order defines the cacheGroup indices.
     */
    private int cacheSizes[] = {
        0, 4, 8, 15, 25, 50, 100
    };
    private ChoiceGroup languageGroup;
}
