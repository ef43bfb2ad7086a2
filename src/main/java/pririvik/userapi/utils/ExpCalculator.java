/*
 * Maps a broken block to an experience amount: getExp scans the BlockExp table in declaration
 * order and returns the amount of the first entry whose block ID matches the event's block, or 1
 * when none does.
 */
package pririvik.userapi.utils;

import cn.nukkit.block.Block;
import cn.nukkit.event.block.BlockBreakEvent;

public class ExpCalculator {
    private final static int DEFAULT_EXP = 1;
    
    public static int getExp(BlockBreakEvent event) {
        // Only IDs are compared, so every meta variant of a listed block gets the same amount; for
        // example iron ore gives 15, while an unlisted block such as glass gives 1.
        for(BlockExp data: BlockExp.values())
            if(data.getBlock().getId() == event.getBlock().getId())
                return data.getExp();
        return DEFAULT_EXP;
    }
    
    public enum BlockExp {
        GRASS(Block.get(Block.GRASS), 2),
        DIRT(Block.get(Block.DIRT), 2),
        SAND(Block.get(Block.SAND), 2),
        GRAVEL(Block.get(Block.GRAVEL), 2),
        SOUL_SAND(Block.get(Block.SOUL_SAND), 2),
        NETHERRACK(Block.get(Block.NETHERRACK), 2),
        
        LOG(Block.get(Block.LOG), 3),
        LOG2(Block.get(Block.LOG2), 3),
        STONE(Block.get(Block.STONE), 3),
        COBBLESTONE(Block.get(Block.COBBLESTONE), 3),
        
        COAL_ORE(Block.get(Block.COAL_ORE), 10),
        QUARTZ_ORE(Block.get(Block.QUARTZ_ORE), 10),
        IRON_ORE(Block.get(Block.IRON_ORE), 15),
        REDSTONE_ORE(Block.get(Block.REDSTONE_ORE), 20),
        LAPIS_ORE(Block.get(Block.LAPIS_ORE), 30),
        DIAMOND_ORE(Block.get(Block.DIAMOND_ORE), 50),
        EMERALD_ORE(Block.get(Block.EMERALD_ORE), 50)
        ;
    
        /**
         * Block instance built once when the enum loads and used here only for its ID.
         */
        private Block block;
        private int exp;
    
        BlockExp(Block block, int exp) {
            this.block = block;
            this.exp = exp;
        }
    
        public Block getBlock() {
            return block;
        }
    
        public int getExp() {
            return exp;
        }
    }
}
