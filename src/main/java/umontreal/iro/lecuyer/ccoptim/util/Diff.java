package umontreal.iro.lecuyer.ccoptim.util;

/**
 * Entity with measurable difference between them.
 * 
 * @param <E>
 *           entity class
 * @param <V>
 *           value class
 */

public class Diff<E, V extends Comparable<? super V>> implements Comparable<Diff<E, V>> {

   E entity;
   V value;

   /**
    * Constructor.
    *
    * @param entity entity
    * @param value value
    */
   public Diff(E entity, V value) {
      this.entity = entity;
      this.value = value;
   }

   /**
    * Return the entity.
    * @return entity object
    */
   public E getEntity() {
      return entity;
   }
   
   /**
    * Return the entity difference.
    * @return value
    */

   public V getValue() {
      return value;
   }

   /**
    * Update the difference.
    * @param value value
    */
   public void setValue(V value) {
      this.value = value;
   }


   @Override
   public int compareTo(Diff<E, V> d) {
      // Only the values are compared and the entity is ignored. A null value here throws
      // NullPointerException.
      return value.compareTo(d.getValue());
   }


}
