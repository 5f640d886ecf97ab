/*
 * Compares two lists, treating null and empty as equal and otherwise using List.equals, so element
 * order and equality both matter.
 */
package app.util;

import java.util.List;

public final class ListUtils {
    public static <T> boolean areListsEqual(List<T> currentList, List<T> updatedList) {
        if ((currentList == null || currentList.isEmpty()) && (updatedList == null || updatedList.isEmpty())) {
            return true;
        }
        return currentList != null && currentList.equals(updatedList);
    }
}
