/**
 * One byte-array attribute of a page-stream tag.
 */
public final class Slot
{

    public Slot(byte bytes[])
    {
        this.bytes = bytes;
    }

    /**
     * Decodes the bytes as UTF-8 through Util.decode; null bytes give null.
     */
    public String text()
    {
        return Util.decode(bytes);
    }

    public byte bytes[];
}
