// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.router;

import java.util.Arrays;

/**
 * Conversions between routing tables.
 */
public final class RoutingTableUtils {
   private RoutingTableUtils() {
   }

   /**
    * Returns the group-to-type ranks (I x K) of a group-to-type map: the rank
    * of type k for group i is 1 + the position of k in row i, and +infinity
    * if k is absent. A negative entry ends a row.
    * @param numTypes the number of contact types K
    * @param groupToTypeMap the map, one row per group
    * @return the rank matrix
    */
   public static double[][] getRanksFromGT(int numTypes, int[][] groupToTypeMap) {
      return ranks(numTypes, groupToTypeMap);
   }

   /**
    * Returns the type-to-group ranks (K x I) of a type-to-group map: the rank
    * of group i for type k is 1 + the position of i in row k, and +infinity
    * if i is absent. A negative entry ends a row.
    * @param numGroups the number of agent groups I
    * @param typeToGroupMap the map, one row per type
    * @return the rank matrix
    */
   public static double[][] getRanksFromTG(int numGroups, int[][] typeToGroupMap) {
      return ranks(numGroups, typeToGroupMap);
   }

   private static double[][] ranks(int numCols, int[][] map) {
      double[][] r = new double[map.length][numCols];
      for (int a = 0; a < map.length; a++) {
         Arrays.fill(r[a], Double.POSITIVE_INFINITY);
         if (map[a] == null)
            continue;
         for (int j = 0; j < map[a].length && map[a][j] >= 0; j++)
            if (r[a][map[a][j]] == Double.POSITIVE_INFINITY)
               r[a][map[a][j]] = j + 1;
      }
      return r;
   }

   /**
    * Formats a group-to-type map, one line per group.
    * @param m the map
    * @return the text
    */
   public static String formatGroupToTypeMap(int[][] m) {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < m.length; i++) {
         sb.append("Group ").append(i).append(":");
         if (m[i] != null)
            for (int j = 0; j < m[i].length && m[i][j] >= 0; j++)
               sb.append(' ').append(m[i][j]);
         sb.append('\n');
      }
      return sb.toString();
   }
}
