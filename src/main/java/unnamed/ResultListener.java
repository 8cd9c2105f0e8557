package unnamed;

// Callback interface receiving a ReportEntry
public interface ResultListener 
{
	/**
	 * Receives one ReportEntry per call.
	 */
	void onResult(ReportEntry result);
}
