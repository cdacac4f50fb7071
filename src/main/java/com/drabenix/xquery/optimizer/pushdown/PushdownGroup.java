/*
 * Records, for each queriable index, the sequence of plan group indices mapped to it, and turns a
 * global group into a local position within that sequence. Each row keeps its entry count in slot
 * 0 and its entries from slot 1 on. Both the outer table and the rows grow in blocks of eight.
 */
package com.drabenix.xquery.optimizer.pushdown;

import com.drabenix.xquery.plan.logical.RestrictionGroup;

public class PushdownGroup {

    private int[][] m_sourceGroups;

    public PushdownGroup() {
        m_sourceGroups = new int[ALLOCATION_BLOCK_SIZE][];
    }

    public final void map(final int queriableIndex, 
                          final RestrictionGroup group) {
        map(queriableIndex, group.getPlanIndex());
    }

    public final void map(final int queriableIndex, 
                          final int planIndex) {
        int[] sourceGroups
        ;

                            // Simple and dumb growth

        if (queriableIndex >= m_sourceGroups.length){
            int adjustedLength
            ;
            int[][] resized
            ;

            // Rounds up to a multiple of eight above the index: index 8 gives 16 & ~7 = 16, and
            // index 13 gives 21 & ~7 = 16.
            adjustedLength = (queriableIndex + ALLOCATION_BLOCK_SIZE) &
                             ~(ALLOCATION_BLOCK_SIZE - 1)
                             ;
            resized = new int[adjustedLength][];
            System.arraycopy(m_sourceGroups, 0, resized, 0, m_sourceGroups.length);
            m_sourceGroups = resized;
        }

        sourceGroups = m_sourceGroups[queriableIndex];
        if (sourceGroups == null){
            m_sourceGroups[queriableIndex] = sourceGroups = new int[ALLOCATION_BLOCK_SIZE];
        }
        else if (sourceGroups[0] == sourceGroups.length - 1){
            m_sourceGroups[queriableIndex] = new int[sourceGroups.length + ALLOCATION_BLOCK_SIZE];
            System.arraycopy(sourceGroups, 0, m_sourceGroups[queriableIndex], 0, sourceGroups.length);
            sourceGroups = m_sourceGroups[queriableIndex];
        }

        // An entry equal to the last one is not appended again, so only consecutive duplicates are
        // dropped.
        if (sourceGroups[0] == 0 || sourceGroups[sourceGroups[0]] != planIndex)
            sourceGroups[++sourceGroups[0]] = planIndex;
    }

    public final int getLocalGroup(final int queriableIndex, 
                                   final int globalGroup) {
        int[] sourceGroups
        ;

        int localGroup
        ;
        int planIndex
        ;
        int count
        ;
        int skipCount
        ;

        localGroup = 0;
        skipCount = 0;
        if (m_sourceGroups == null || queriableIndex >= m_sourceGroups.length)
            return localGroup;

        sourceGroups = m_sourceGroups[queriableIndex];
        if (sourceGroups == null)
            return localGroup
        ;

        // The result is the entry's position minus one, minus the zero entries before it. Example:
        // row [3, 0, 5, 9] gives 0 for group 5 and 1 for group 9. A missing row or a group that is
        // not found also gives 0.
        for (
            count = sourceGroups[0], localGroup = 1;
            localGroup <= count;
            localGroup++
        ) {
            planIndex = sourceGroups[localGroup];
            if (planIndex == globalGroup) {
                return localGroup - 1 - skipCount;
            }
            else if (planIndex == 0) {
                skipCount++;
            }
        }

        return 0;
    }

    private static final int ALLOCATION_BLOCK_SIZE = 8;

}
