/*
 * Writes two chunks through ChannelTransfer at file positions in a temp file, then reads back a
 * range that spans both.
 */
package app.channel;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

import okio.Buffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ChannelTransferTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void bytesWrittenAtAPositionReadBackFromIt() throws Exception {
        File file = folder.newFile("cache");
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            FileChannel channel = raf.getChannel();
            ChannelTransfer transfer = new ChannelTransfer(channel);
            transfer.write(0, new Buffer().writeUtf8("head"), 4);
            Buffer body = new Buffer().writeUtf8("segment-1|rest");
            // Only the 9 bytes of the count, "segment-1", are taken from the buffer; the rest
            // stays unread.
            transfer.write(4, body, 9);
            assertEquals("|rest", body.readUtf8());

            Buffer read = new Buffer();
            // The file holds "headsegment-1", so 8 bytes from position 2 cross the boundary
            // between the two writes; its size is 4 + 9.
            transfer.read(2, read, 8);
            assertEquals("adsegmen", read.readUtf8());
            assertEquals(13, channel.size());
        }
    }
}
