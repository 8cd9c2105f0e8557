/*
 * Immutable log entry whose constructors replace null text fields with empty strings and default
 * the thread to the current thread's description, so toString can concatenate without null checks.
 */
package unnamed;

public class TraceRecord {

   public final String tag;
   public final long timeMillis;
   public final int level;
   public final String message;
   public final String detail;
   public final String category;
   public final String thread;

   public TraceRecord(final String tag, final int level, final long timeMillis, final String category, final String message, final String detail) {
      // The public constructor always records the calling thread.
      this(tag, level, timeMillis, category, message, detail, Thread.currentThread().toString());
   }

   protected TraceRecord(final String tag, final int level, final long timeMillis, final String category, final String message, final String detail, final String thread) {
      this.tag = tag == null ? "" : tag;
      this.category = category == null ? "" : category;
      this.message = message == null ? "" : message;
      this.detail = detail == null ? "" : detail;
      this.level = level;
      this.timeMillis = timeMillis;
      this.thread = thread == null ? Thread.currentThread().toString() : thread;
   }

   @Override
   public String toString() {
      final StringBuffer sb = new StringBuffer();
      // Format: [category] {thread} <time ms> tag (level): message, followed by /detail only when
      // detail is non-empty.
      sb.append("[").append(this.category).append("] ");
      sb.append("{").append(this.thread).append("} ");
      sb.append("<").append(this.timeMillis).append(" ms> ");
      sb.append(this.tag).append(" (").append(this.level).append("): ");
      sb.append(this.message);
      if (this.detail.length() > 0) {
         sb.append("/").append(this.detail);
      }
      return sb.toString();
   }

}
