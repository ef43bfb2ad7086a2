/*
 * Ranks all users held by UserAPI by money, highest first, and reports a user's place and share of
 * the total.
 */
package pririvik.userapi.utils;

import pririvik.userapi.User;
import pririvik.userapi.UserAPI;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class MoneyRanking {
    public static List<User> getRankings() {
        Comparator<User> comparator = Comparator.comparing(User::getMoney).reversed();
        return UserAPI.getUsers().values().stream().sorted(comparator).collect(Collectors.toList());
    }
    
    public static double getPercentage(User user) {
        double allMoney = UserAPI.getUsers().values().stream().collect(Collectors.summingDouble(User::getMoney));
        // Share as a percent rounded to two decimals: 250 of 1000 gives 0.25 * 10000 = 2500, then
        // 25.0.
        return Math.round(user.getMoney() / allMoney * 10000.0) / 100d;
    }
    
    public static int getRanking(User user) {
        // 1-based place from a fresh sort on every call; a user the list does not contain gives 0.
        return getRankings().indexOf(user) + 1;
    }
}
