/**
 * One byte-array attribute of a page-stream tag.
 */
public final class Slot
{

    public Slot(byte abyte0[])
    {
        bytes = abyte0;
    }

    public String text()
    {
        return Util.decode(bytes);
    }

    public byte bytes[];
}
