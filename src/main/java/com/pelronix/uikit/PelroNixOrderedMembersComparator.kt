/*
 * Orders group members by rank: the owner (matched by id only when ownerId is non-empty) and
 * memberRole 2 first, memberRole 1 next, and everyone else last. Members with the same rank
 * compare equal.
 */
package com.pelronix.uikit

import com.pelronix.sdk.PelroNixUser

internal class PelroNixOrderedMembersComparator(private val ownerId: String) : Comparator<PelroNixUser> {
    override fun compare(left: PelroNixUser, right: PelroNixUser): Int {
        // For example, a member with memberRole 1 whose id equals ownerId ranks 0, because the
        // owner check comes first.
        val leftRank = if (ownerId.isNotEmpty() && directoryUserId(left) == ownerId) 0 else if (left.integer("memberRole") == 2L) 0 else if (left.integer("memberRole") == 1L) 1 else 2
        val rightRank = if (ownerId.isNotEmpty() && directoryUserId(right) == ownerId) 0 else if (right.integer("memberRole") == 2L) 0 else if (right.integer("memberRole") == 1L) 1 else 2
        return compareValues(leftRank, rightRank)
    }
}
