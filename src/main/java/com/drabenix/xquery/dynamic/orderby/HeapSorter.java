/*
 * Heap sort over the first ndata elements of an object array, ascending by the given comparator
 * and not stable. sort inserts the elements one at a time into a separate max-heap array, sifting
 * each one up. It then repeatedly moves the root into the user array from the last slot backwards.
 * To refill the root, it pulls the larger child up to a leaf and sifts the last heap element into
 * the hole. m_lastIndex marks the last occupied heap slot throughout.
 */
package com.drabenix.xquery.dynamic.orderby;

import java.util.Comparator;

/**
 * A HeapSorter.
 */
public class HeapSorter {

    /**
     * A fresh instance holds the state for each call. Example with [3,1,2]: the heap becomes
     * [3,1,2], and extraction writes 3, then 2, then 1 into slots 2, 1 and 0.
     */
    public static void sort(Object[] x, int ndata, Comparator compr) {
        HeapSorter instance = new HeapSorter();
        instance.m_userArray = x;
        instance.m_count = ndata;
        instance.delegate = compr;
        instance.m_offices = new Object[instance.m_count];
        instance.m_lastIndex = -1;
        instance.assignOffices();
        instance.raidAllEmployeesBiggestFirst();
    }


    private void assignOffices() {
        for (int i = m_count - 1; i >= 0; i--) {
            int position = ++m_lastIndex;
            m_offices[position] = m_userArray[i];
            challenge(position); // leave m_offices[] nicely heapified
        }
    }


    private void raidAllEmployeesBiggestFirst() {
        for (int i = m_offices.length - 1; i >= 0; i--) {
            m_userArray[i] = m_offices[0];
            replaceVacancy(0);
        }
    }


    // challenger arrives to replace the vacancy or to fight for one. Managers
    // ensure all employees stay nicely heapified.
    private void challenge(int vacancy) {
        Object challenger = m_offices[vacancy];
        while (vacancy > 0) {
            // The parent of slot k is (k-1)/2. A parent smaller than the challenger moves down, so
            // the largest element ends up at slot 0.
            int managerId = (vacancy - 1) / 2;
            Object bestBuddy = m_offices[managerId];
            if (delegate.compare(bestBuddy, challenger) < 0) {
                m_offices[vacancy] = bestBuddy;
            } else {
                break;
            }

            vacancy = managerId;
        }
        m_offices[vacancy] = challenger;
    }


    // Fills the vacancy by moving the larger child up until the bottom of
    // the heap is reached, keeping m_offices[] heapified.
    private void replaceVacancy(int vacancy) {
        while (vacancy < m_lastIndex) {
            int go = vacancy * 2 + 1;
            if (go > m_lastIndex) {
                promoteJuniorToVacancy(vacancy);
                break;
            }
            Object left = m_offices[go];
            // Only a left child exists, so it moves up. The last element then moves into the left
            // child's old slot and is sifted up.
            if (++go > m_lastIndex) {
                m_offices[vacancy] = left;
                promoteJuniorToVacancy(go - 1);
                break;
            } else {
                Object right = m_offices[go];
                if (delegate.compare(left, right) < 0) {
                    m_offices[vacancy] = right;
                    vacancy = go;
                } else {
                    m_offices[vacancy] = left;
                    vacancy = go - 1;
                }
            }
        }
        m_lastIndex--;
    }


    private void promoteJuniorToVacancy(int vacancy) {
        if (vacancy < m_lastIndex) {
            m_offices[vacancy] = m_offices[m_lastIndex];
            challenge(vacancy);
        }
    }

    private int m_count;
    private int m_lastIndex = -1;
    private Object[] m_userArray;
    private Object[] m_offices;
    private Comparator delegate;
}
