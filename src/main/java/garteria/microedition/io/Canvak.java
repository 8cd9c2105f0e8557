package garteria.microedition.io;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The program's Canvas: painting and key presses are handed on to paink and keyPressek.
 */
public abstract class Canvak extends Canvas
{

	protected void paint( Graphics g )
	{
		paink( g );
	}

	protected void keyPressed( int keyCode )
	{
		keyPressek( keyCode );
	}

	protected abstract void paink( Graphics g );

	public abstract void keyPressek( int keyCode );
}
