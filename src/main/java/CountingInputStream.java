/*
 * Wraps a stream and adds to bytesRead only the bytes actually returned, so end of stream and
 * zero-length reads add nothing. CompressedInputStream extends it and keeps its own count.
 */
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes reads through, unbuffered, counting the bytes.
 */
public class CountingInputStream extends InputStream
{

    public CountingInputStream(InputStream stream)
    {
        in = stream;
    }

    public int read() throws IOException
    {
        int i = in.read();
        if(i >= 0)
            bytesRead++;
        return i;
    }

    public int read(byte b[], int off, int len) throws IOException
    {
        int i = in.read(b, off, len);
        if(i > 0)
            bytesRead += i;
        return i;
    }

    public void close() throws IOException
    {
        in.close();
    }

    /**
     * Subclasses may read this stream directly, bypassing the count.
     */
    protected InputStream in;
    public int bytesRead;
}
