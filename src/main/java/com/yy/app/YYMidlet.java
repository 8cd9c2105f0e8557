/*
 * Lifecycle entry point: the first startApp starts AppController2, and a later one shows the
 * controller's canvas again. Pausing is passed on to AppController2, and destroying the app saves
 * the user data, then the day and month traffic counters.
 */
package com.yy.app;

import garteria.microedition.midlet.MIDlek;

import unnamed.AppConfig;
import unnamed.AppController;
import unnamed.AppController2;
import unnamed.FlowMonitor;
import unnamed.TaskRegistry;

/**
 * The MIDlet that starts the program.
 */
public class YYMidlet extends MIDlek
{

	protected void startApp()
	{
		// A resume after pauseApp must not start the controller again; it only shows the existing
		// canvas.
		if ( !AppController2.instanceCreated )
		{
			AppController2.getInstance().start( this );
		}
		else
		{
			AppController.getInstance().showScreen( AppController.getInstance().getCanvas() );
		}
	}

	protected void pauseApp()
	{
		AppController2.getInstance().onPause();
	}

	protected void destroyApp( boolean unconditional )
	{
		AppController2.getInstance().saveUserData();
		FlowMonitor.getInstance().saveSync( AppConfig.todayBytes, AppConfig.monthBytes );
	}

	public static void exit()
	{
		TaskRegistry.getInstance().flushAll();
		instance.notifyDestroyed();
	}
}
