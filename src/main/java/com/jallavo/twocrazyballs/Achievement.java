/*
 * Maps readable achievement keys to opaque ID strings that are passed on to the achievement
 * service. The constructor fills the map once, and exists and get only read it.
 */
package com.jallavo.twocrazyballs;

import java.util.HashMap;
import java.util.Map;

public class Achievement {

    /**
     * Package-private and mutable, so other classes in this package can add or replace entries
     * after construction.
     */
    Map<String, String> achievementsMap = new HashMap<>();

    public Achievement() {
        // Keys put the threshold number in their name (for example achievement50Points), and each
        // group of points, gems or games has its own ladder of tiers. achievementSpeed is the one
        // entry without a threshold.
        achievementsMap.put("achievement5Points", "CgkIg9T_qfUCEAIQAw");
        achievementsMap.put("achievement10Points", "CgkIg9T_qfUCEAIQBA");
        achievementsMap.put("achievement20Points", "CgkIg9T_qfUCEAIQBQ");
        achievementsMap.put("achievement50Points", "CgkIg9T_qfUCEAIQBg");
        achievementsMap.put("achievement100Points", "CgkIg9T_qfUCEAIQBw");
        achievementsMap.put("achievement200Points", "CgkIg9T_qfUCEAIQCA");
        achievementsMap.put("achievement500Points", "CgkIg9T_qfUCEAIQEA");

        achievementsMap.put("achievement5Gems", "CgkIg9T_qfUCEAIQCg");
        achievementsMap.put("achievement10Gems", "CgkIg9T_qfUCEAIQCw");
        achievementsMap.put("achievement20Gems", "CgkIg9T_qfUCEAIQDA");
        achievementsMap.put("achievement50Gems", "CgkIg9T_qfUCEAIQDQ");
        achievementsMap.put("achievement100Gems", "CgkIg9T_qfUCEAIQDg");
        achievementsMap.put("achievement200Gems", "CgkIg9T_qfUCEAIQDw");

        achievementsMap.put("achievementSpeed", "CgkIg9T_qfUCEAIQGg");

        achievementsMap.put("achievement5Games", "CgkIg9T_qfUCEAIQEg");
        achievementsMap.put("achievement10Games", "CgkIg9T_qfUCEAIQEw");
        achievementsMap.put("achievement20Games", "CgkIg9T_qfUCEAIQFA");
        achievementsMap.put("achievement50Games", "CgkIg9T_qfUCEAIQFQ");
        achievementsMap.put("achievement100Games", "CgkIg9T_qfUCEAIQFg");
        achievementsMap.put("achievement200Games", "CgkIg9T_qfUCEAIQFw");
        achievementsMap.put("achievement500Games", "CgkIg9T_qfUCEAIQGA");
        achievementsMap.put("achievement1000Games", "CgkIg9T_qfUCEAIQGQ");
    }
    /**
     * Lets callers test a key before calling get.
     */
    public boolean exists(String achievementID) {
        return achievementsMap.containsKey(achievementID);
    }

    /**
     * HashMap.get returns null for an absent key, so an unknown name such as achievement7Points
     * yields null rather than an error.
     */
    public String get(String achievementID) {
        return achievementsMap.get(achievementID);
    }
}
