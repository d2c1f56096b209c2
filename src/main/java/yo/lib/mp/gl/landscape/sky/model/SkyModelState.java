/*
 * Mutable bundle of three change flags and a ContextDelta, plus a ready flag behind accessors,
 * with a toString that prints one field per line.
 */
package yo.lib.mp.gl.landscape.sky.model;

import kotlin.text.StringsKt;
import yo.lib.mp.gl.landscape.context.ContextDelta;

public final class SkyModelState {
    public ContextDelta contextDelta;
    public boolean all;
    public boolean size;
    public boolean mist;
    private boolean ready;

    public final boolean getReady() {
        return this.ready;
    }

    public final void setReady(boolean ready) {
        this.ready = ready;
    }

    @Override
    public String toString() {
        // trimIndent strips the shared leading indent and the blank first and last lines.
        // contextDelta prints through its own toString, or as "null" when it is unset.
        String s = StringsKt.trimIndent("\n            all=" + all + "\n            size=" + size + "\n            " + "mist=" + mist + "\n"
                + "            contextDelta...\n            " + contextDelta + "\n            ");
        return s;
    }
}
