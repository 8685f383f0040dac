/*
 * Copies bytes between a FileChannel at explicit file positions and an okio Buffer: read fills the
 * buffer from the file, write drains the buffer into the file.
 */
package app.channel;

import java.io.IOException;
import java.nio.channels.FileChannel;

import okio.Buffer;

/**
 * 使用 FileChannel 直达传输字节
 */
public final class ChannelTransfer {
  private final FileChannel channel;

  public ChannelTransfer(FileChannel channel) {
    this.channel = channel;
  }

  public void read(long position, Buffer buffer, long byteCount) throws IOException {
    if (byteCount < 0) throw new IndexOutOfBoundsException();
    // The channel may move fewer bytes than asked, so each pass advances the position and shrinks
    // the remaining count; a count of 0 does nothing.
    while (byteCount > 0L) {
      long read = channel.transferTo(position, byteCount, buffer);
      position += read;
      byteCount -= read;
    }
  }

  public void write(long position, Buffer buffer, long byteCount) throws IOException {
    if (byteCount < 0 || byteCount > buffer.size()) throw new IndexOutOfBoundsException();
    while (byteCount > 0L) {
      long written = channel.transferFrom(buffer, position, byteCount);
      position += written;
      byteCount -= written;
    }
  }

}
