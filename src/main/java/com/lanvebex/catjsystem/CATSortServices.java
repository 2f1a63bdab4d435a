package com.lanvebex.catjsystem;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * Sorting helpers.
 */
public class CATSortServices
{
    /**
     * Sorts the array in place, ascending or descending.
     */
    public static void sort(String[] array, Comparator comparator, boolean ascending)
    {
        Arrays.sort(array, ascending ? comparator : Collections.reverseOrder(comparator));
    }

    /**
     * A comparator of strings, case sensitive or not.
     */
    public static Comparator getStringComparator(boolean caseSensitive)
    {
        return caseSensitive ? Comparator.naturalOrder() : String.CASE_INSENSITIVE_ORDER;
    }
}
