/*
 * Adds fifteen long fields after RequestedBase's requested counter, for use by subclasses.
 */
package reactive.blocking;

// Padding fields.
public class PaddedRequestedBase extends RequestedBase {
  public volatile long p17, p23, p32, p43, p53, p63, p73, p83, p93, p103, p113, p123,
      p133, p143, p152;
}
