/**
 * A name and value sent with a request, from a form field or a postfield.
 */
public final class FormParam
{

    public FormParam(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public String name;
    public String value;
}
