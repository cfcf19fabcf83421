/*
 * PermissionEvaluator's order: exact or "*" over regex over wildcards (longer first), a denial
 * winning a tie, expired nodes skipped, and names compared without case.
 */
package com.talbevan.olapermissions;

import com.talbevan.olapermissions.common.model.Node;
import com.talbevan.olapermissions.common.util.PermissionEvaluator;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A node's score, as PermissionEvaluator gives it, is 1000 for exact or "*", 500 for a regex, and
 * the node's length for a wildcard.
 */
class PermissionEvaluatorTest {

    /**
     * No expiry and global contexts, so only the name and the value matter.
     */
    private static Node node(String permission, boolean value) {
        return new Node(permission, value, 0L, "global", "global");
    }

    @Test
    void exactBeatsRegexBeatsWildcardAndLongerWildcardBeatsShorter() {
        // "a.*" scores 3 and "a.b.*" scores 5, so the longer denial wins.
        assertFalse(PermissionEvaluator.evaluate("a.b.c", List.of(node("a.*", true), node("a.b.*", false))));
        // The regex scores 500 against the wildcard's 5. It must match all of "a.b.c", which [a-z]
        // does for the final "c".
        assertTrue(PermissionEvaluator.evaluate("a.b.c", List.of(node("a.b.*", false), node("R=a\\.b\\.[a-z]", true))));
        // The exact denial scores 1000 against the regex's 500.
        assertFalse(PermissionEvaluator.evaluate("a.b.c", List.of(node("R=a\\..*", true), node("a.b.c", false))));
        // "*" scores 1000 against "x.*"'s 3.
        assertTrue(PermissionEvaluator.evaluate("x.y", List.of(node("x.*", false), node("*", true))));
    }

    @Test
    void aDenialWinsATieWhateverTheOrder() {
        // Both score 1000 after lower-casing, so the denial replaces the grant.
        assertFalse(PermissionEvaluator.evaluate("a.b", List.of(node("a.b", true), node("A.B", false))));
        // The denial comes first. The equal-score grant cannot replace it, because only a denial
        // replaces at a tie.
        assertFalse(PermissionEvaluator.evaluate("a.b", List.of(node("a.b", false), node("a.b", true))));
    }

    @Test
    void namesCompareWithoutCaseAndRegexMustMatchTheWholeName() {
        assertTrue(PermissionEvaluator.evaluate("Essentials.Fly", List.of(node("essentials.FLY", true))));
        // "KIT.A" is lower-cased to "kit.a" and fully matches the case-insensitive pattern.
        assertTrue(PermissionEvaluator.evaluate("KIT.A", List.of(node("R=kit\\.(a|b)", true))));
        // The regex matches only a prefix of "kit.abc", so it scores -1. The invalid pattern "["
        // is caught and also scores -1, so the result is null, not an exception.
        assertNull(PermissionEvaluator.evaluate("kit.abc", List.of(node("R=kit\\.(a|b)", true), node("R=[", true))));
        // "a.*" needs the prefix "a." and "ab.c" lacks it, so no node decides.
        assertNull(PermissionEvaluator.evaluate("ab.c", List.of(node("a.*", true))));
    }

    @Test
    void expiredNodesAreSkippedAndUnexpiredOnesCount() {
        long past = System.currentTimeMillis() - 1000;
        long future = System.currentTimeMillis() + 60_000;
        // The only node expired a second ago, so it is skipped and nothing decides.
        assertNull(PermissionEvaluator.evaluate("t.x", List.of(new Node("t.x", true, past, "global", "global"))));
        // The expired denial is skipped, so the unexpired grant decides even though a denial would
        // win a tie.
        assertEquals(true, PermissionEvaluator.evaluate("t.x", List.of(new Node("t.x", false, past, "global", "global"), new Node("t.x", true, future, "global", "global"))));
    }
}
