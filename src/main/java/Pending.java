/**
 * A part of the page (opcode 40) whose items run from first to last in the page's items.
 */
public final class Pending
{

    public Pending(int id, int first)
    {
        this.id = id;
        this.first = first;
    }

    public int id;
    public int first;
    /**
     * Set by PageRenderer.addPending to the index of the final item; below first when empty.
     */
    public int last;
}
