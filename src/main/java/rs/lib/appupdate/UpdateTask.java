/*
 * A Task2 that carries an UpdateInfo, which stays null until setInfo is called and is read through
 * getInfo.
 */
package rs.lib.appupdate;

import rs.core.task.Task2;

public abstract class UpdateTask extends Task2 {
    private UpdateInfo info;

    public final UpdateInfo getInfo() {
        return this.info;
    }

    public final void setInfo(UpdateInfo updateInfo) {
        this.info = updateInfo;
    }
}
