/*
 * Reads a song from bytes into one shared static instance: three UTF strings, then duration,
 * tempo, a short group count and five ints per group. It then calls Sound.refresh and drops the
 * group array.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Holds the group data of a song and some metadata about it.
 */
public class MusicData 
{
	public int[] getGroups() { return groups; }
	
	private String title = null;
	private String artist = null;
	private String label = null;
	private int duration = 0;
	private int tempo = 0;
	
	private int groupCount = 0;
	private int[] groups = null;
	
	public int getDuration() { return duration;};
	public int getTempo() { return tempo; };
	
	/**
	 * Null bytes return with nothing changed. If reading fails, the error is printed and
	 * Sound.refresh still runs, and fields read before the failure keep their new values.
	 */
	public static void loadBinary(byte[] bytes)
	{
		if(null == bytes) return;
		if(null == instance)
			instance = new MusicData();
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			DataInputStream dais = new DataInputStream(bais);
			
			instance.title = dais.readUTF();
			
			instance.artist = dais.readUTF();
			
			instance.label = dais.readUTF();
			instance.duration = dais.readInt();
			
			instance.tempo = dais.readInt();
				
			instance.groupCount = dais.readShort();
			// each group holds 5 ints
			instance.groups = new int[instance.groupCount*5];
			for(int i = 0; i < instance.groupCount*5; i++)
			{
				instance.groups[i] = dais.readInt();
			}
			bais.close();
			dais.close();
		}
		catch(Exception e)
		{
			System.out.println("setBinMusicData err!!!!!!!!");
			e.printStackTrace();
		}
		
		Sound.refresh();
		// After the refresh, getGroups returns null.
		if(null != instance.groups)
		{
			instance.groups = null;
		}
	}
	
	private static MusicData instance = new MusicData();
	
	/**
	 * Sets the instance to null, so getInstance returns null until loadBinary creates a new one.
	 */
	public static void clear()
	{
		if(null != instance)
		{
			instance.title = null;
			instance.artist = null;
			instance.label = null;
			instance.groups = null;
			instance.duration=0;
			instance.groupCount=0;
			instance=null;
		}
	}
	
	public static MusicData getInstance() { return instance; };
}
