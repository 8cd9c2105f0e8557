package unnamed;

import java.util.TimerTask;

// timer task that passes the owner's current key to its screen
class PollTask extends TimerTask
{
	private final MainCanvas owner;

	private PollTask(MainCanvas owner)
	{
		this.owner = owner;
	}

	// forwards the key when one is set
	public void run()
	{
		// Runs on each timer tick; a negative key means none is set.
		if (MainCanvas.getLastKey(this.owner) >= 0)
		{
			MainCanvas.getScreenOf(this.owner).onKey(MainCanvas.getLastKey(owner));
		}
	}

}
