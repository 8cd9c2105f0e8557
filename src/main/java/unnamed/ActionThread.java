/*
 * Runs one DownloadPage operation on its own thread, chosen by the action id given at
 * construction. Only the delete action reads the argument, so setArgument must be called before
 * start for it.
 */
package unnamed;

class ActionThread extends Thread {

    int action;
    String argument;
    private final DownloadPage owner;

    ActionThread(DownloadPage owner, int actionId) {
        this.owner = owner;
        action = actionId;
    }

    void setArgument(String arg) {
        argument = arg;
    }

    public void run() {
        // Ids other than 2 to 6 match no case, and the thread ends without doing anything.
        switch (action) {
            case 2:
                DownloadPage.writeRecordsOf(owner, "downloading");
                return;
            case 3:
                DownloadPage.writeRecordsOf(owner, "downloadResult");
                return;
            case 4:
                DownloadPage.deleteFileOf(owner, argument);
                return;
            case 5:
                DownloadPage.playFileOf(owner);
                return;
            case 6:
                DownloadPage.saveNewFileOf(owner);
                return;
        }
    }
}
