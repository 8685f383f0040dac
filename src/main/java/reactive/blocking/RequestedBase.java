/*
 * Holds the shared requested-amount counter, placed between two blocks of padding fields.
 */
package reactive.blocking;

import java.util.concurrent.atomic.AtomicLong;

public class RequestedBase extends PaddedWipBase {

  public final AtomicLong requested = new AtomicLong();
}
