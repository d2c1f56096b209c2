/*
 * Abstract source of input streams; each subclass decides how openStream builds or fetches one.
 */
package yo.lib.util.stream;

import java.io.IOException;
import java.io.InputStream;

public abstract class StreamSource {
    public abstract InputStream openStream() throws IOException;
}
