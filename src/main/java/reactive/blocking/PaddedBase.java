/*
 * Root of the padded chain that WipBase, RequestedBase and PaddedRequestedBase extend.
 */
package reactive.blocking;

// Padding fields.
public class PaddedBase {
  public volatile long p1, p2, p3, p4, p5, p6, p7, p8, p9, p10, p11, p12, p13, p14;
  public volatile long value;
}
