// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters;

/**
 * Clock and event list of one simulation. Each simulator object owns its own
 * list, so that several simulations can run at once in different threads.
 * Events with the same time happen in the order they were scheduled.
 */
public final class Simulator {
   private double time;
   private Event[] heap = new Event[256];
   private int size;
   private long numScheduled;
   private boolean stopped;

   /**
    * Returns the current simulation time.
    * @return the simulation time
    */
   public double time() {
      return time;
   }

   /**
    * Empties the event list and sets the clock to 0.
    */
   public void init() {
      for (int j = 0; j < size; j++) {
         heap[j].index = -1;
         heap[j] = null;
      }
      size = 0;
      time = 0;
      numScheduled = 0;
      stopped = false;
   }

   /**
    * Schedules (or reschedules) event {@code ev} to happen at time {@code t}.
    * @param ev the event
    * @param t the absolute simulation time, not smaller than the current time
    */
   public void schedule(Event ev, double t) {
      if (ev.index >= 0)
         remove(ev);
      ev.time = t < time ? time : t;
      ev.order = numScheduled++;
      if (size == heap.length) {
         Event[] h = new Event[2 * size];
         System.arraycopy(heap, 0, h, 0, size);
         heap = h;
      }
      ev.index = size;
      heap[size++] = ev;
      up(ev.index);
   }

   /**
    * Removes {@code ev} from the event list, if it is there.
    * @param ev the event to cancel
    */
   public void cancel(Event ev) {
      if (ev.index >= 0)
         remove(ev);
   }

   /**
    * Stops {@link #run()} after the event being executed.
    */
   public void stop() {
      stopped = true;
   }

   /**
    * Executes the events in time order until the list is empty or
    * {@link #stop()} is called.
    */
   public void run() {
      stopped = false;
      while (size > 0 && !stopped) {
         Event ev = heap[0];
         remove(ev);
         time = ev.time;
         ev.actions();
      }
   }

   private void remove(Event ev) {
      int j = ev.index;
      ev.index = -1;
      Event last = heap[--size];
      heap[size] = null;
      if (j < size) {
         heap[j] = last;
         last.index = j;
         up(j);
         down(last.index);
      }
   }

   private static boolean before(Event a, Event b) {
      return a.time < b.time || (a.time == b.time && a.order < b.order);
   }

   private void up(int j) {
      Event ev = heap[j];
      while (j > 0) {
         int p = (j - 1) >> 1;
         Event pe = heap[p];
         if (!before(ev, pe))
            break;
         heap[j] = pe;
         pe.index = j;
         j = p;
      }
      heap[j] = ev;
      ev.index = j;
   }

   private void down(int j) {
      Event ev = heap[j];
      while (true) {
         int c = 2 * j + 1;
         if (c >= size)
            break;
         if (c + 1 < size && before(heap[c + 1], heap[c]))
            c++;
         Event ce = heap[c];
         if (!before(ce, ev))
            break;
         heap[j] = ce;
         ce.index = j;
         j = c;
      }
      heap[j] = ev;
      ev.index = j;
   }
}
