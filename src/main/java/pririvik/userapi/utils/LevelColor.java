/*
 * Picks a chat color for a level: getColor returns the Color with the highest minimum level not
 * above the given level, falling back to DAKR_GRAY, and each Color prints as its TextFormat code
 * through toString.
 */
package pririvik.userapi.utils;

import cn.nukkit.utils.TextFormat;

public class LevelColor {
    private final static Color DEFAULT_COLOR = Color.DAKR_GRAY;
    
    public static Color getColor(int level) {
        Color result = DEFAULT_COLOR;
        for (Color color : Color.values()) {
            int minimumLevel = color.getMinimumLevel();
            // Keeps the highest qualifying threshold whatever the declaration order; for level 95,
            // AQUA (100) fails, GREEN (80) replaces the default, and DARK_AQUA (60) is lower so it
            // is skipped. A negative level keeps the default.
            if (minimumLevel <= level && result.getMinimumLevel() < minimumLevel)
                result = color;
        }
        return result;
    }
    
    public enum Color {
        DARK_RED(TextFormat.DARK_RED, 200),
        DARK_PURPLE(TextFormat.DARK_PURPLE, 180),
        LIGHT_PURPLE(TextFormat.LIGHT_PURPLE, 160),
        GOLD(TextFormat.GOLD, 140),
        YELLOW(TextFormat.YELLOW, 120),
        AQUA(TextFormat.AQUA, 100),
        GREEN(TextFormat.GREEN, 80),
        DARK_AQUA(TextFormat.DARK_AQUA, 60),
        DARK_GREEN(TextFormat.DARK_GREEN, 40),
        GRAY(TextFormat.GRAY, 20),
        DAKR_GRAY(TextFormat.DARK_GRAY, 0)
        ;
        
        private int minimumLevel;
        private TextFormat textFormat;
        
        Color(TextFormat textFormat, int minimumLevel) {
            this.textFormat = textFormat;
            this.minimumLevel = minimumLevel;
        }
        
        @Override
        public String toString() {
            return textFormat.toString();
        }
        
        public int getMinimumLevel() {
            return minimumLevel;
        }
    }
}
