/**
 * A field of a page: text, password, text area, hidden value or button.
 */
public final class InputField
{

    public InputField(int type, String label, String name, String value, int maxLength, int constraints, Choice choice)
    {
        this.type = type;
        this.label = label;
        this.name = name;
        // value is the initial text; setText replaces it after an edit in the Browser's text box.
        text = value;
        // At 0 or less, Browser allows up to 1000 characters in the edit box.
        this.maxLength = maxLength;
        // MIDP TextField constraint bits, passed to the edit box; the PASSWORD bit makes fieldText
        // mask the value.
        this.constraints = constraints;
        this.choice = choice;
    }

    public String getText()
    {
        return text;
    }

    public void setText(String s)
    {
        text = s;
    }

    public static final int TEXT = 0;
    public static final int TEXTAREA = 1;
    public static final int HIDDEN = 4;
    public static final int SUBMIT = 5;
    public int type;
    public String label;
    public String name;
    private String text;
    public int maxLength;
    public int constraints;
    public Choice choice;
}
