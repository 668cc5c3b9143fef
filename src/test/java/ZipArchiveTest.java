/*
 * Builds archives with java.util.zip and checks that the applet's zip reader returns each entry
 * unchanged, both as a byte array and as a stream. It also checks that a missing name gives null.
 * The entries cover a short text, a long repetitive text that deflates well, a stored entry,
 * random bytes, and data whose second half repeats its first. A second test gives bytes that are
 * not an archive, and an archive with its central header signature broken, and expects openZip to
 * return false.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1: reading entries from archives written by java.util.zip. */
class ZipArchiveTest {
  @TempDir
  Path dir;

  /**
   * A fixed seed gives the same bytes on every run, so a failure can be repeated.
   */
  static byte[] random(int length, long seed) {
    byte[] bytes = new byte[length];
    new Random(seed).nextBytes(bytes);
    return bytes;
  }

  @Test
  void everyEntryComesBackByteForByte() throws Exception {
    StringBuilder text = new StringBuilder();
    // 3000 lines that cycle through 37 numbers give long repeats for deflate to compress.
    for (int i = 0; i < 3000; i++)
      text.append("line ").append(i % 37).append(" of the script;\n");
    byte[] noise = random(40000, 1);
    Map<String, byte[]> entries = new LinkedHashMap<>();
    entries.put("short.txt", "loadScene(\"scene.dsc\", \"x\");".getBytes("ISO-8859-1"));
    entries.put("script.txt", text.toString().getBytes("ISO-8859-1"));
    entries.put("stored.bin", random(5000, 2));
    entries.put("noise.bin", noise);
    // Stored blocks of noise, then a block that copies the noise back out of them.
    byte[] repeat = Arrays.copyOf(noise, 40000);
    // The second 20000 bytes repeat the first 20000 at a distance of 20000, inside deflate's
    // 32768-byte window.
    System.arraycopy(noise, 0, repeat, 20000, 20000);
    entries.put("repeat.bin", repeat);

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      for (Map.Entry<String, byte[]> e : entries.entrySet()) {
        ZipEntry entry = new ZipEntry(e.getKey());
        // ZipOutputStream writes a STORED entry's size and CRC into its local header, so both must
        // be set before putNextEntry.
        if (e.getKey().startsWith("stored")) {
          CRC32 crc = new CRC32();
          crc.update(e.getValue());
          entry.setMethod(ZipEntry.STORED);
          entry.setSize(e.getValue().length);
          entry.setCrc(crc.getValue());
        }
        zip.putNextEntry(entry);
        zip.write(e.getValue());
      }
    }
    Path archive = Files.write(dir.resolve("data.zip"), bytes.toByteArray());

    dartscript applet = Harness.applet(16, 16);
    applet.loadEntry(archive.toString());
    assertTrue(applet.loadedFromZip);
    for (Map.Entry<String, byte[]> e : entries.entrySet()) {
      assertArrayEquals(e.getValue(), applet.extractEntry(e.getKey()), e.getKey());
      // Each entry is checked twice, through extractEntry and through openStream2.
      assertArrayEquals(e.getValue(), applet.openStream2(e.getKey()).readAllBytes(), e.getKey());
    }
    assertNull(applet.extractEntry("missing.txt"));
    assertNull(applet.openStream2("missing.txt"));
  }

  @Test
  void rejectsWhatIsNoArchive() throws Exception {
    dartscript applet = Harness.applet(16, 16);
    // 21 zero bytes are one short of the 22-byte end-of-central-directory record.
    assertFalse(applet.openZip(new byte[21]));
    assertFalse(applet.openZip(random(1000, 3)));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry("a.txt"));
      zip.write(1);
    }
    byte[] archive = bytes.toByteArray();
    // Counting back from the end: the 22-byte end record, then the 46-byte fixed part of the
    // single central header and its 5-byte name "a.txt". That lands on the first byte of the
    // header's signature.
    int central = archive.length - 22 - 46 - 5;
    archive[central] = 0;
    assertFalse(applet.openZip(archive), "central directory signature broken");
  }
}
