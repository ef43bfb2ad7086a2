/*
 * Scheduler task whose every run just calls UserAPI.save().
 */
package pririvik.userapi.task;

import cn.nukkit.scheduler.Task;

import pririvik.userapi.UserAPI;

public class AutoSaveTask extends Task {
    @Override
    public void onRun(int currentTick) {
        UserAPI.save();
    }
}
