package unnamed;

import java.util.TimerTask;

// timer task that passes the owner's current key to its screen
class PollTask extends TimerTask
{
	private final MainCanvas owner;

	PollTask(MainCanvas owner, Object unused)
	{
		this.owner = owner;
	}

	// forwards the key when one is set
	public void run()
	{
		// Runs on each timer tick; a negative key means none is set.
		if (MainCanvas.lastKeyOf(this.owner) >= 0)
		{
			MainCanvas.rootScreenOf(this.owner).onKey(MainCanvas.lastKeyOf(owner));
		}
	}

}
