/*
 * Holds the work-in-progress counter, just above PaddedBase's padding fields.
 */
package reactive.blocking;

import java.util.concurrent.atomic.AtomicInteger;

public class WipBase extends PaddedBase {
  public final AtomicInteger wip = new AtomicInteger();
}
