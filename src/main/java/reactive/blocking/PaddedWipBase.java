/*
 * Adds fifteen long fields between WipBase's wip counter and RequestedBase's requested counter.
 */
package reactive.blocking;

// Padding fields.
public class PaddedWipBase extends WipBase {
  public volatile long p16, p18, p22, p42, p52, p62, p72, p82, p92, p102, p112, p122, p132, p142;
  public volatile long p15;

}
