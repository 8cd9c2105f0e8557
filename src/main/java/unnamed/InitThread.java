package unnamed;

import java.util.Vector;

// one-shot startup worker; starts itself on construction
public class InitThread extends Thread
{
	private final AppController2 host;

	// launch immediately; the work is not done on the UI thread
	InitThread(AppController2 application)
	{
		host = application;
		start();
	}

	public void run()
	{
		boolean syncRequested = true;

		try
		{
			sleep(500L);
		}
		catch (InterruptedException e)
		{
		}

		// The application property replaces the default user id only when present.
		String diffusedId = AppController2.getMidlet(host).getAppProperty("DiffusedID");
		if (diffusedId != null)
		{
			AppConfig.defaultUserId = diffusedId;
		}
		AppConfig.readSettings(AppController2.getMidlet(host));

		// 1) restore state
		FlowMonitor.getInstance().checkReset();
		AppController2.callLoadUserData(host);
		PersonalInfoPage.getInstance().loadPreferences();
		SearchPage.getInstance().loadKeywords("hotKeyWord");
		SearchPage.getInstance().loadKeywords("historyKeyWord");
		StorageManager.getInstance().initPaths();

		// 2) apply stored data found under c.tik.v
		if (DeviceEngine.loginXml != null)
		{
			Vector paths = new Vector();
			paths.addElement("c.tik.v");
			try
			{
				// Parse failures are ignored. Slot 0 collects the text of every v element inside
				// tik inside c.
				Vector[] parsed = XmlParser.acquire().parseBytes(DeviceEngine.loginXml, paths);
				if (parsed[0] != null)
				{
					DeviceEngine.applyResults(parsed[0]);
				}
			}
			catch (Exception exception)
			{
			}
		}

		// 3) initial setup
		if (AppController2.callGenerateDeviceId(host) || AppConfig.loginCount.equals(""))
		{
			// loginCount is set to "1" before saving, so the empty-text test alone no longer
			// triggers this block while it stays set.
			AppConfig.loginCount = "1";
			host.saveUserData();
			host.dirty = true;
			String[] roots = FileAccess.listRoots();
			// With no roots, or at most one, auto-save and lyric search are turned off.
			if (roots == null || roots != null && roots.length <= 1)
			{
				AudioPlayer.getInstance().setAutoSave(false);
				AudioPlayer.getInstance().setLyricSearch(false);
				PersonalInfoPage.getInstance().syncSwitches();
			}
		}

		// syncRequested is never cleared, so soft keys are always enabled after the second delay.
		if (syncRequested)
		{
			try
			{
				sleep(500L);
			}
			catch (InterruptedException e)
			{
			}
			host.enableSoftKeys();
		}
	}

}
