package unnamed;

/**
 * Starts itself on construction and runs PersonalInfoPage.storePreferences off the calling
 * thread.
 */
class CallbackThread extends Thread {
    private final PersonalInfoPage owner;

    private CallbackThread(PersonalInfoPage page) {
        owner = page;
        start();
    }

    public void run() {
        PersonalInfoPage.storePreferences(owner);
    }

    CallbackThread(PersonalInfoPage page, SyntheticAccess unused) {
        this(page);
    }
}
