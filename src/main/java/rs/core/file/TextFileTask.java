/*
 * A base for text file tasks that run on App.getTaskThread(), which is passed to CoroutineTask.
 * Subclasses store the text and set the ready flag, and callers read both through the getters.
 */
package rs.core.file;

import rs.core.App;
import rs.core.task.CoroutineTask;

public abstract class TextFileTask extends CoroutineTask {
   private String text;
   private boolean ready;

   public TextFileTask() {
      super(App.getTaskThread());
   }

   public final String getText() {
      return this.text;
   }

   public final boolean isReady() {
      return this.ready;
   }

   public final void setReady(boolean ready) {
      this.ready = ready;
   }

   public final void setText(String text) {
      this.text = text;
   }
}
