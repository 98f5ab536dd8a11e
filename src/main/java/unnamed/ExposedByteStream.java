package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Gives direct access to internal byte array
 */
public final class ExposedByteStream extends ByteArrayOutputStream
{
	public ExposedByteStream( int capacity )
	{
		super( capacity );
	}

	/**
	 * It's important to range check when calling this
	 * @param pos position in range; not checked
	 * @param b byte value
	 */
	public final void setByteAt( int pos, byte b )
	{
		buf[pos] = b;
	}

    public final ByteArrayInputStream toInputStream() {
        return new ByteArrayInputStream(buf, 0, count);
    }
}
