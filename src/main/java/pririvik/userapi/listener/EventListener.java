/*
 * Gives experience for block breaking: on each block break event not already cancelled, it looks
 * up the breaking player's user and adds the amount ExpCalculator computes from that event.
 */
package pririvik.userapi.listener;

import cn.nukkit.event.EventHandler;
import cn.nukkit.event.Listener;
import cn.nukkit.event.block.BlockBreakEvent;

import pririvik.userapi.UserAPI;
import pririvik.userapi.utils.ExpCalculator;

public class EventListener implements Listener {
    @EventHandler(ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        UserAPI.getUser(event.getPlayer()).addExp(ExpCalculator.getExp(event));
    }
}
