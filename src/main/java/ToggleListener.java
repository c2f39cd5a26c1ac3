/**
 * A single callback that receives the ToggleSetting involved; implementers decide what to do with
 * it.
 */
public interface ToggleListener
{

    public abstract void onToggle(ToggleSetting togglesetting);
}
