package umontreal.iro.lecuyer.ccoptim.util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * An enumeration class for testing all k element combinations of set of
 * elements.
 * 
 * 
 * @param <E>
 */

public class Combinations<E> implements Enumeration<List<E>> {
   private E[] inArray;
   private int numElements;
   private int m;
   private int[] nextIndex;
   private boolean hasMore = true;

   /**
    * Enumerator for k element combinations.
    * 
    * @param inArray
    *           The input vector of objects to be combined
    * @param m
    *           The number of elements in each combination
    */
   public Combinations(E[] inArray,
         int m) {
      this.inArray = inArray;
      this.numElements = inArray.length;
      this.m = m;
      // Requires 0 <= m <= inArray.length. Otherwise the process exits with status 1.
      if (this.numElements < 0 || this.numElements < m || m < 0) {
         System.err.println("Cannot create Combination: bad arguments!");
         System.exit(1);
      }
      // Indices start at {0, 1, ..., m-1}, and combinations come out in lexicographic index order.
      // With m 0, exactly one empty list is returned.
      nextIndex = new int[m];
      for (int i = 0; i < m; ++i)
         nextIndex[i] = i;
   }
   
   @Override
   public boolean hasMoreElements() {
      return hasMore;
   }


   /**
    * Move nextIndex to the next k item set. There is a rightmost number which
    * has not already reached its maximum value. It is incremented and the
    * numbers to the right of it are then set to consecutive values above it.
    */
   private void moveIndex() {
      int i = rightmostIndexBelowMax();
      if (i >= 0) {
         // Example with 6 elements and m 3: [0,1,5] becomes [0,2,3].
         nextIndex[i] = nextIndex[i] + 1;
         for (int j = i + 1; j < m; ++j)
            nextIndex[j] = nextIndex[j - 1] + 1;
      } else
         hasMore = false;
   }

   /**
    * @return The next element in the enumeration.
    */
   @Override
   public List<E> nextElement() {
      // Returns null once all combinations have been returned.
      if (!hasMore)
         return null;
      else {
         List<E> out = new ArrayList<>(m);
         for (int i = 0; i < m; ++i) {
            out.add(inArray[nextIndex[i]]);
         }
         moveIndex();
         return out;
      }
   }

   private int rightmostIndexBelowMax() {
      for (int i = m - 1; i >= 0; --i) {
         // Position i can reach at most numElements - m + i. With 6 elements and m 3 the maxima
         // are [3,4,5], and at that state -1 ends the enumeration.
         if (nextIndex[i] < numElements - m + i) {
            return i;
         }
      }
      return -1;
   }

   /**
    * Main method for testing all possible k element combinations of given set
    * of elements.
    * 
    * @param args
    *           Not used
    */

   public static void main(String args[]) {
      Integer[] obj = { new Integer(0), new Integer(1), new Integer(2), new Integer(3), new Integer(4), new Integer(5) };
      Combinations<Integer> c = new Combinations<>(obj, 3);
      while (c.hasMoreElements()) {
         List<Integer> combo = c.nextElement();
         System.out.println(combo);
      }
      String[] obj2 = { "Alfred", "Ben", "Carl", "Drew", "Edwin" };
      Combinations<String> c2 = new Combinations<>(obj2, 3);
      while (c2.hasMoreElements()) {
         List<String> combo = c2.nextElement();
         System.out.println(combo);
      }
   }
}
