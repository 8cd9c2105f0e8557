package garteria.microedition.midlet;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class MIDlek extends MIDlet
{

	public static MIDlek instance = null;
	public static Display display;

	public MIDlek()
	{
		if ( instance == null )
		{
			instance = this;
			display = Display.getDisplay( this );
		}
		// probe the file connection API; the connection itself is not used and is closed at once
		try
		{
			FileConnection fc = (FileConnection) Connector.open( "file:///x/x.x", Connector.READ_WRITE );
			fc.close();
		}
		catch ( Exception e )
		{
		}
	}
}
