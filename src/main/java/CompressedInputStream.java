/*
 * Gives out inflated bytes by feeding the Inflater at most 512 compressed bytes at a time, each
 * read capped at length - position so it stops at the block's end. bytesRead counts the inflated
 * bytes returned, and position counts the compressed bytes taken.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Inflates a page block of length bytes of zlib data; position is the compressed bytes taken
 * from the stream so far, and no byte past the block is read.
 */
public final class CompressedInputStream extends CountingInputStream
{

    public CompressedInputStream(InputStream stream, long blockLength)
    {
        super(stream);
        length = (int)blockLength;
    }

    public int read() throws IOException
    {
        byte b[] = new byte[1];
        return read(b, 0, 1) == 1 ? b[0] & 0xff : -1;
    }

    public int read(byte b[], int off, int len) throws IOException
    {
        try
        {
            int i;
            // While inflate yields nothing, the loop either ends with -1 (end of the zlib data, a
            // dictionary needed, the block used up, or the stream ending early) or refills the
            // Inflater and tries again.
            while((i = inflater.inflate(b, off, len)) == 0)
            {
                if(inflater.finished() || inflater.needsDictionary() || position >= length)
                    return -1;
                int n = in.read(buffer, 0, Math.min(buffer.length, length - position));
                if(n < 0)
                    return -1;
                position += n;
                inflater.setInput(buffer, 0, n);
            }
            // The inflated count is kept here, because in is read directly and the superclass's
            // counting read is bypassed.
            bytesRead += i;
            return i;
        }
        catch(DataFormatException e)
        {
            throw new IOException(e.getMessage());
        }
    }

    private final Inflater inflater = new Inflater();
    private final byte buffer[] = new byte[512];
    public int position;
    public int length;
}
