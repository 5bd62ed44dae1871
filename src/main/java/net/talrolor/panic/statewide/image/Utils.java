/*
 * Copies every byte from an input stream to an output stream in 1024-byte chunks; any exception
 * silently ends the copy, and neither stream is closed here.
 */
package net.talrolor.panic.statewide.image;

import java.io.InputStream;
import java.io.OutputStream;

public class Utils
{
    public static void CopyStream (InputStream is, OutputStream os)
    {
        try
        {
            byte [] bytes = new byte [1024];
            for (;;)
            {
                int count = is.read (bytes, 0, bytes.length);
                // read returns -1 only at end of stream; a zero count writes nothing and loops
                // again.
                if (count == -1)
                    break;
                os.write (bytes, 0, count);
            }
        }
        catch (Exception ex)
        {
        }
    }
}
