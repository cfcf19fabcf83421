/*
 * Decides a permission from nodes that the caller has already filtered by context. Expired nodes
 * are skipped. An exact match or "*" beats a regex node ("R=" then a pattern the whole name must
 * match), which beats a wildcard "x.*", and a longer wildcard beats a shorter one. At a tie a
 * denying node wins. Names compare without case, since nodes are stored as typed and Bukkit asks
 * with any case. Null means that no node decides.
 */
package com.talbevan.olapermissions.common.util;

import com.talbevan.olapermissions.common.model.Node;

import java.util.Collection;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class PermissionEvaluator {

    private PermissionEvaluator() {}

    public static Boolean evaluate(String permission, Collection<Node> nodes) {
        String target = permission.toLowerCase();
        int bestScore = -1;
        Boolean result = null;

        for (Node node : nodes) {
            if (node.hasExpired()) continue;
            int score = score(node.permission(), target);
            // A higher score wins outright; at an equal score a denial replaces a grant.
            if (score > bestScore || (score == bestScore && score >= 0 && !node.value())) {
                bestScore = score;
                result = node.value();
            }
        }
        return result;
    }

    /**
     * 1000 for "*" or an exact match, 500 for a matching regex, the node's length for a matching
     * wildcard, and -1 when the node does not apply.
     */
    private static int score(String perm, String target) {
        String node = perm.toLowerCase();
        if (node.equals("*") || node.equals(target)) return 1000;
        if (node.startsWith("r=")) {
            try {
                return Pattern.compile(perm.substring(2), Pattern.CASE_INSENSITIVE).matcher(target).matches() ? 500 : -1;
            } catch (PatternSyntaxException e) {
                return -1;
            }
        }
        if (node.endsWith(".*") && target.startsWith(node.substring(0, node.length() - 1))) return node.length();
        return -1;
    }
}
