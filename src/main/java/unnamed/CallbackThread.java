package unnamed;

/**
 * Starts itself on construction and runs PersonalInfoPage.savePreferencesOf off the calling
 * thread.
 */
class CallbackThread extends Thread {
    private final PersonalInfoPage owner;

    private CallbackThread(PersonalInfoPage personalIn) {
        owner = personalIn;
        start();
    }

    public void run() {
        PersonalInfoPage.storePreferences(owner);
    }

    CallbackThread(PersonalInfoPage personalIn, SyntheticAccess unused) {
        this(personalIn);
    }
}
