package garteria.microedition.io;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

/**
 * The program's way to open a connection; hands on to Connector.
 */
public class Konnector
{

	public static Connection open( String url ) throws IOException
	{
		return Connector.open( url );
	}
}
