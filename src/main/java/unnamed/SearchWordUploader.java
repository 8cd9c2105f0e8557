/*
 * Saves search keywords on a background thread that starts itself from the constructor, so callers
 * must not call start() again. Holding the page's lock, it joins the keywords with ';' and saves
 * one record with that string and the keyword count into the record store named storeName.
 */
package unnamed;

import java.util.Vector;

public class SearchWordUploader extends Thread {
    private final SearchPage page;
    private Vector words;
    private final String storeName;

    public SearchWordUploader(final SearchPage page, final Vector words, final String storeName) {
        this.page = page;
        this.words = words;
        // The hot-keyword store starts only when a word list is given; any other store starts
        // unconditionally and reads the page's history instead.
        if ((this.storeName = storeName).equals("hotKeyWord")) {
            if (words != null) {
                this.start();
            }
        } else {
            this.start();
        }
    }

    public void run() {
        synchronized (SearchPage.getLock(this.page)) {
            try {
                final StringBuffer sb = new StringBuffer("");
                int i = 0;
                if (this.storeName.equals("hotKeyWord")) {
                    i = this.words.size();
                    // The page's hot-keyword array is replaced with a copy of the list before
                    // saving; for example, words a, b and c give "a;b;c" and count 3.
                    SearchPage.setHotKeywords(this.page, new String[i]);
                    for (int j = 0; j < i; ++j) {
                        SearchPage.getHotKeywords(this.page)[j] = (String)this.words.elementAt(j);
                        sb.append(this.words.elementAt(j));
                        if (j < i - 1) {
                            sb.append(";");
                        }
                    }
                } else if (SearchPage.getHistoryKeywords(this.page) != null) {
                    // With no history array, the saved string is empty and the count is 0.
                    i = SearchPage.getHistoryKeywords(this.page).length;
                    for (int j = 0; j < i; ++j) {
                        sb.append(SearchPage.getHistoryKeywords(this.page)[j]);
                        if (j < i - 1) {
                            sb.append(";");
                        }
                    }
                }
                final RecordList schema = SearchPage.newKeywordParams();
                final RecordStoreWrapper store = TaskRegistry.getInstance().create(this.storeName, schema, true);
                final RecordRow row = new RecordRow(schema);
                row.setValue(SearchPage.getParamNames()[0], sb.toString());
                row.setValue(SearchPage.getParamNames()[1], new Integer(i));
                store.saveRecord(new RecordRow[] { row });
                store.close();
            } catch (Exception ex) {}
        }
    }
}
