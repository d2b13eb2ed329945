import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Global methods for fetching inputstream data and using them to load images.
 * 
 */
public class ImageLoader
{
	/**
	 * The PNG signature and the start of the IHDR chunk (16 bytes), followed by an
	 * empty IEND chunk (12 bytes). Used to rebuild PNG images stored without them.
	 */
	public static final byte[] pngTemplate = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
	
 	private static Random random = new Random();
	
	// temporary use of this when we need to get 4 bytes for conversion, and know
	// that it's safe not to have concurrent uses of it in different threads 
	private static byte[] scratch = new byte[8]; 

	private static short[] angleTable = new short[360];

	public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public static int fontHeight = defaultFont.getHeight();		
	public static int lineHeight = fontHeight;

	/**
	 * Loads a resource holding a length prefixed PNG body without its signature, IHDR chunk start
	 * and IEND chunk; the missing bytes are taken from pngTemplate.
	 */
	public static Image loadPngResource(String name) {
		// A missing resource gives a null stream. readInt then returns -1, and the array size is
		// 27.
		InputStream in = name.getClass().getResourceAsStream("/" + name);
		int len = readInt(in);
		byte[] bytes = new byte[pngTemplate.length + len];
		// The first 16 template bytes come first, then len body bytes, then the last 12 template
		// bytes. For len 100 the array is 128 bytes.
		System.arraycopy(pngTemplate, 0, bytes, 0, 16);
		readBytes(in, bytes, 16, len);
		System.arraycopy(pngTemplate, 16, bytes, 16 + len, 12);
		Image result = null;
		// try to load
		try {
			result = Image.createImage(bytes, 0, bytes.length);
			in.close();
			in = null;
		} catch (Exception e) {
			try {
				in.close();
			} catch (Exception ex) {
			}
		}
		return result;
	}

	public static Image loadImageFromPath(String path)
	{
		try
		{
			if(path.indexOf("/") != 0) path = "/" + path;
			return Image.createImage(path);
		}
		catch(Exception e)
		{
			DebugLog.log("can't load image: " + path);
		}
		return null;
	}


	/**
	 * Returns an integer corresponding to a 4 byte big endian set of bytes from the given source. It is not checked that there are
	 * that many bytes left.
	 * @param from the stream to read the bytes from
	 * @return an integer representing the big endian data bytes, or -1 if reading threw an exception.
	 */
	public static int readInt(InputStream from)
	{
		// Stream.read returns -1 at end of stream, so a short stream gives bytes of 0xFF and no
		// exception.
		try
		{
			for (int i = 0; i < 4; i++)
				scratch[i] = (byte) from.read();
			return readIntAt(scratch, 0);
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	public static int readShort(InputStream from)
	{
		try
		{
			for (int i = 0; i < 2; i++)
				scratch[i] = (byte) from.read();
			return readUnsignedShort(scratch, 0);
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	/**
	 * Returns the next byte read from the stream, blocking until one is available..
	 * @return the byte read, or -1
	 */
	public static int readByte(InputStream from)
	{
		try
		{
			return from.read();
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	public static int readBytes(InputStream from, byte[] dest, int offset, int amount)
	{
		try
		{
			for (int i = 0; i < amount; i++)
				dest[offset + i] = (byte) from.read();
			return amount;
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	public static int skipBytes(InputStream from, int amount)
	{
		try
		{
			for (int i = 0; i < amount; i++)
			{
				from.read();
			}
		}
		catch (Exception e)
		{
		}
		// Always returns -1, whether or not the skip succeeded.
		return -1;
	}

	public static final int readUnsignedShort(final byte[] from, int offset)
	{
		// Adds 256 when the low byte is negative, so that byte is read as unsigned; the high byte
		// is masked, so the result is 0 to 65535.
		int value = ((from[offset++] & 0xFF) << 8) + from[offset];
		if (from[offset] < 0)
		{
			value += 256;
		}
		return value;
	}

	public static final int readIntAt(final byte[] from, final int offset)
	{
		int result = 0;
		for (int i = 0, o = offset; i < 4; i++, o++)
		{
			// Each byte is added as unsigned by correcting negatives, which gives the usual big
			// endian int.
			result = (result << 8) + from[o];
			if (from[o] < 0)
			{
				result += 256;
			}
		}
		return result;
	}

	public static final String readUTFString(final InputStream from)
	{
		try
		{
			return (new DataInputStream(from)).readUTF();
		}
		catch (Exception e)
		{
			System.out.println("readUTF: " + e);
			return "";
		}
	}

	public static void saveRecord(String name, byte[] data)
	{
		RecordStore recordStore = null;
		try
		{
			recordStore = RecordStore.openRecordStore(name, true);
			// Makes sure record 1 exists so setRecord always writes the first record. Errors are
			// ignored.
			if (recordStore.getNumRecords() < 1)
				recordStore.addRecord(null, 0, 0);

			recordStore.setRecord(1, data, 0, data.length);
		}
		catch (Exception e)
		{
		}
		finally 
		{
			try
			{
				if (recordStore != null)
					recordStore.closeRecordStore();
			}
			catch (Exception e) 
			{
			}
		}
	}

	/**
	 * Returns the first record, or null when the store is missing, empty or unreadable.
	 */
	public static byte[] loadRecord(String name)
	{
		RecordStore rs = null;
		try
    	{
			rs = RecordStore.openRecordStore(name, false);
			if(rs == null || rs.getNumRecords() < 1) return null;
			return rs.getRecord(1);
    	}
		catch (Exception e) {}
		finally 
		{
			try
			{
				if (rs != null)
					rs.closeRecordStore();
			}
			catch (Exception e) 
			{
			}
		}
		return null;
	}
}
