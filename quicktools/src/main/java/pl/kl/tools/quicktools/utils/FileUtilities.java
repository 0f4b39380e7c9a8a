/*
 * Static helpers for the desktop tools: clipboard text, file copy, text reading with encoding
 * detection, UTF-8 writing, image loading into ImageData with optional downscaling, Properties and
 * XMLEncoder bean files, line-per-object files through a FileParser, recursive search and
 * deletion, zipping, file-name generation, millisecond timestamp formatting and MIME lookups. Text
 * reading without an explicit encoding goes through detectEncoding, which checks for a byte order
 * mark and otherwise scores Polish letters through countChars against two code tables. readImage
 * chains extension and MIME checks, then readImageData re-encoding, then rescaleDownIfTooBig. The
 * two MIME maps are shared static state, built lazily inside synchronized methods.
 */
package pl.kl.tools.quicktools.utils;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import pl.kl.tools.quicktools.gui.GUIUtils;
import pl.kl.tools.quicktools.gui.panel.ImageData;

@SuppressWarnings("unused")
public class FileUtilities {
  public static final String UTF8 = "UTF-8";
  public static final String UTF16 = "UTF-16";
  public static final String UTF16BE = "UTF-16BE";
  public static final String WINDOWS_1250 = "windows-1250";

  public static final int WINDOWS_1250_MAX = 4;

  /**
   * Built on the first call to getExtensionForMime and null until then; only touched under the
   * class lock.
   */
  private static Map<String, String> MIME_TO_EXTENSION = null;
  /**
   * Built on the first call to getMimeForExtension, the same way as MIME_TO_EXTENSION.
   */
  private static Map<String, String> EXTENSION_TO_MIME = null;

  /**
   * Platform default charset name; the object-file methods use it when their encoding argument is
   * null.
   */
  private static String getDefaultEncoding() {
    return Charset.defaultCharset().name();
  }

  public static void copyToClipboard(String text) {
    // The owner is null, so nothing is notified when another application later replaces the
    // clipboard content.
    Toolkit.getDefaultToolkit().getSystemClipboard()
      .setContents(new StringSelection(text), null);
  }

  /**
   * Returns the clipboard's text, or an empty string when the clipboard is empty, holds no text
   * flavor, or the read fails.
   */
  public static String pasteFromClipboard() {
    String data = "";
    try {
      Toolkit toolkit = Toolkit.getDefaultToolkit();
      Clipboard clipboard = toolkit.getSystemClipboard();
      Transferable content = clipboard.getContents(null);
      // The null check comes first because getContents returns null when the clipboard has no
      // contents.
      boolean isString = (content != null)
        && content.isDataFlavorSupported(DataFlavor.stringFlavor);
      if (isString) {
        try {
          data = (String) content.getTransferData(DataFlavor.stringFlavor);
        } catch (UnsupportedFlavorException ex) {
        } catch (IOException ex) {
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return data;
  }

  /**
   * Copies the whole source into dest, starting at offset 0, in one transferFrom call;
   * FileOutputStream creates or truncates dest. Both channels are closed in finally, even when
   * opening the second one or the transfer fails.
   */
  public static void copyFileUsingChannel(File source, File dest) throws IOException {
    FileChannel sourceChannel = null;
    FileChannel destChannel = null;
    try {
      sourceChannel = new FileInputStream(source).getChannel();
      destChannel = new FileOutputStream(dest).getChannel();
      destChannel.transferFrom(sourceChannel, 0, sourceChannel.size());
    } finally {
      if (sourceChannel != null && sourceChannel.isOpen()) {
        sourceChannel.close();
      }
      if (destChannel != null && destChannel.isOpen()) {
        destChannel.close();
      }
    }
  }

  /**
   * Detection opens and reads the file once, then the file is read a second time with the chosen
   * charset.
   */
  public static List<String> readTextFile(File file) throws IOException {
    String encoding = detectEncoding(file);
    return readTextFile(file, encoding);
  }

  public static List<String> readTextFile(File file, String encoding) throws IOException {
    return readTextFile(new FileInputStream(file), encoding);
  }

  /**
   * The stream variant always decodes as UTF-8; it neither detects the charset nor uses the
   * platform charset.
   */
  public static List<String> readTextFile(InputStream stream) throws IOException {
    return readTextFile(stream, UTF8);
  }

  /**
   * Returns the lines without their terminators and closes the stream afterwards, also on failure.
   * An empty stream yields an empty list.
   */
  public static List<String> readTextFile(InputStream stream, String encoding) throws IOException {
    BufferedReader reader = new BufferedReader(new InputStreamReader(stream, encoding));
    List<String> result = new ArrayList<String>();
    try {
      String line = null;
      while ((line = reader.readLine()) != null) {
        result.add(line);
      }
    } finally {
      reader.close();
    }
    return result;
  }

  /**
   * Scores how many detector codes occur in toCheck, with each code contributing at most 2.
   * Callers pass a Set, so each value appears once and every code present adds exactly 1; for
   * example, if two of toCheck's values are in detector and a third is not, the result is 2.
   */
  private static int countChars(Collection<Integer> toCheck, Collection<Integer> detector) {
    Map<Integer, Integer> map = new HashMap<>();
    for (Integer foundChar : toCheck) {
      if (detector.contains(foundChar)) {
        Integer value = map.get(foundChar);
        if (value == null) {
          value = 0;
        }
        value++;
        map.put(foundChar, value);
      }
    }
    int counter = 0;
    for (Iterator<Integer> iter = map.keySet().iterator(); iter.hasNext(); ) {
      Integer key = iter.next();
      Integer value = map.get(key);
      // The cap of 2 keeps a single repeated letter from dominating the score.
      counter += Math.min(2, value);
    }
    return counter;
  }

  // Polish letters in windows-1250
  private static final List<Integer> ANSI_DETECT = Arrays.asList(
    new Integer[]{ /* Ś */ 140, /* Ź */ 143, /* ś */ 156, /* ź */ 159, /* Ł */ 163, /* Ą */ 165,
      /* ł */ 179, /* Ż */ 175, /* ż */ 191, /* Ć */ 198, /* Ę */ 202, /* Ń */ 209, /* ć */ 230,
      /* ę */ 234, /* ń */ 241});

  // Polish letters as UTF-8 byte pairs read as unsigned shorts
  private static final List<Integer> UTF8_DETECT = Arrays.asList(
    new Integer[]{
      // Ą, Ć, Ę, Ł, Ń, Ó, Ś, Ż, Ź
      50308, 50310, 50328, 50561, 50563, 50067, 50586, 50619, 50617,
      // ą, ć, ę, ł, ń, ó, ś, ż, ź
      50309, 50311, 50329, 50562, 50564, 50099, 50587, 50620, 50618
    });

  /**
   * Platform line separator; writeObjectFile puts it after each record.
   */
  public static final String NEW_LINE = System.getProperty("line.separator");

  /**
   * Detects the encoding of a text file from its byte order mark or, without one, by comparing
   * counts of Polish letters in windows-1250 and UTF-8.
   */
  public static String detectEncoding(File file) throws IOException {
    // UTF8 default
    String encoding = UTF8;
    // Files of 2 bytes or fewer are not inspected and stay UTF-8.
    if (file.length() > 2) {
      FileInputStream stream = new FileInputStream(file);
      try {
        byte[] bom = new byte[2];
        // The first two bytes are checked for a UTF-16 byte order mark: FF FE is little-endian, FE
        // FF is big-endian.
        stream.read(bom);
        if (bom[0] == (byte) 0xFF && bom[1] == (byte) 0xFE) {
          encoding = UTF16;
        } else if (bom[0] == (byte) 0xFE && bom[1] == (byte) 0xFF) {
          encoding = UTF16BE;
        } else {
          // Without a BOM, each 1024-byte block is scored twice: single bytes against the
          // windows-1250 letter codes, and overlapping byte pairs against the UTF-8 pair codes.
          // The first block whose windows-1250 score is higher settles on windows-1250; otherwise
          // UTF-8 is kept.
          Set<Integer> readSet = new HashSet<>();
          byte[] block = new byte[1024];
          while (stream.read(block) > -1) {
            DataInputStream ansiStream = new DataInputStream(new ByteArrayInputStream(block));
            readSet.clear();
            for (int i = 0; i < block.length; i++) {
              // The set drops repeats, so the score counts distinct letters found in the block
              // rather than their frequency.
              readSet.add(ansiStream.readUnsignedByte());
            }
            int ansiCounter = countChars(readSet, ANSI_DETECT);
            readSet.clear();
            for (int i = 0; i + 1 < block.length; i++) {
              // Each adjacent pair forms one 16-bit value with the first byte high, e.g. bytes
              // 0x12 0x34 give 0x1234 = 4660.
              readSet.add(((block[i] & 0xFF) << 8) | (block[i + 1] & 0xFF));
            }
            int utf8Counter = countChars(readSet, UTF8_DETECT);
            // A tie goes to UTF-8; only a strictly higher windows-1250 score ends the scan.
            if (ansiCounter > utf8Counter) {
              encoding = WINDOWS_1250;
              break;
            }
            ansiStream.close();
          }
        }
      } finally {
        stream.close();
      }
    }
    Logger.getLogger(FileUtilities.class.getName()).fine(String.format("Detected encoding for file %s: %s", file.getAbsolutePath(), encoding));
    return encoding;
  }

  /**
   * Every line, including the last, gets the platform separator, so lines a and b give a, sep, b,
   * sep. A null or empty collection yields an empty string.
   */
  public static String joinLines(Collection<String> lines) {
    StringBuilder sb = new StringBuilder();
    if (lines != null) {
      for (String line : lines) {
        sb.append(line).append(System.lineSeparator());
      }
    }
    return sb.toString();
  }

  public static void writeTextFile(File file, String content) throws IOException {
    // Missing parent directories are created before opening, so writing to a new path does not
    // fail.
    if (!file.getAbsoluteFile().getParentFile().exists()) {
      file.getAbsoluteFile().getParentFile().mkdirs();
    }
    // The output is UTF-8 whatever the platform charset, matching the UTF-8 default of
    // detectEncoding.
    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), UTF8));
    try {
      writer.write(content);
    } finally {
      writer.flush();
      writer.close();
    }
  }

  public static void writeTextFile(File file, Collection<String> lines) throws IOException {
    writeTextFile(file, joinLines(lines));
  }

  /**
   * Decodes the file and re-encodes it in the format named by its extension, so the returned bytes
   * differ from the file's own bytes.
   */
  public static byte[] readImageData(File file) throws IOException {
    BufferedImage image = ImageIO.read(file);
    return readImageData(image, file.getAbsolutePath());
  }

  public static byte[] readImageData(BufferedImage image, String fileName) throws IOException {
    // The format name is the extension without the dot, lowercased, e.g. photo.PNG gives png; a
    // name with no dot falls back to jpg.
    String extension = extension(fileName, ".jpg").replace(".", "").toLowerCase();
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // ImageIO.write returns false when no writer exists for the format name; that case becomes an
    // IOException here.
    if (!ImageIO.write(image, extension, baos)) {
      throw new IOException(String.format("Cannot write image as %s!", extension));
    }
    return baos.toByteArray();
  }

  public static ImageData readImage(String fileName) throws IOException {
    return readImage(fileName, null);
  }

  /**
   * Returns null when the path is not an existing regular file; otherwise fills ImageData with the
   * name, the dotted extension, the probed MIME type and the bytes. A missing extension or an
   * undetectable MIME type raises IOException, and any IOException inside is rethrown with a
   * "Creating blob problem" message. When maxSideLength is set, larger images are scaled down.
   */
  public static ImageData readImage(String fileName, Integer maxSideLength) throws IOException {
    ImageData blob = null;
    File imageFile = new File(fileName);
    if (imageFile.exists() && imageFile.isFile()) {
      blob = new ImageData();
      blob.setFileName(fileName);
      blob.setExtension(extension(fileName, null));
      try {
        if (blob.getExtension() == null) {
          throw new IOException(String.format("Cannot load %s into blob, no extension!", fileName));
        }
        Path path = imageFile.toPath();
        // probeContentType returns null when it cannot determine the type; the check just below
        // turns that into an IOException.
        blob.setMimeType(Files.probeContentType(path));
        if (blob.getMimeType() == null) {
          throw new IOException(String.format("Cannot load %s into blob, no mime type!", fileName));
        }
        byte[] bytes = readImageData(imageFile);
        if (maxSideLength != null) {
          bytes = rescaleDownIfTooBig(bytes, maxSideLength, imageFile.getName());
        }
        blob.setData(bytes);
      } catch (IOException ioe) {
        throw new IOException("Creating blob problem: " + ioe);
      }
    }
    return blob;
  }

  /**
   * Returns bytes unchanged when both sides are within maxSideLength; otherwise scales through
   * GUIUtils.progressiveScaling and re-encodes using fileName's extension. With a limit of 1000, a
   * 3000x2000 image is rescaled, while an 800x600 image is returned as is.
   */
  private static byte[] rescaleDownIfTooBig(byte[] bytes, Integer maxSideLength, String fileName) throws IOException {
    InputStream inputStream = new ByteArrayInputStream(bytes);
    BufferedImage bufferImage = ImageIO.read(inputStream);
    if (bufferImage.getWidth() > maxSideLength || bufferImage.getHeight() > maxSideLength) {
      bufferImage = GUIUtils.progressiveScaling(bufferImage, maxSideLength);
      return readImageData(bufferImage, fileName);
    }
    return bytes;
  }

  public static Properties readProperties(File file) throws IOException {
    Properties properties = new Properties();
    // Reading through a UTF-8 Reader lets non-Latin-1 characters load without escapes;
    // try-with-resources closes the reader.
    try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), Charset.forName(UTF8))) {
      properties.load(reader);
    }
    return properties;
  }

  public static void writeProperties(File file, Properties properties) throws IOException {
    if (!file.getParentFile().exists()) {
      file.getParentFile().mkdirs();
    }
    // Writes UTF-8 with no header comment; Properties.store still writes its own timestamp comment
    // line.
    try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), Charset.forName(UTF8))) {
      properties.store(writer, null);
    }
  }

  /**
   * Serializes entity as JavaBeans XML, so only what XMLEncoder can record through bean
   * conventions is saved. Closing the encoder also closes the file stream.
   */
  public static <T> void writeEntityFile(File file, T entity) throws IOException {
    if (!file.getParentFile().exists()) {
      file.getParentFile().mkdirs();
    }
    FileOutputStream os = new FileOutputStream(file);
    XMLEncoder encoder = new XMLEncoder(os);
    try {
      encoder.writeObject(entity);
    } finally {
      encoder.close();
    }
  }

  /**
   * Uses the same encoding as writeEntityFile, but writes to standard output.
   */
  private static <T> void printEntity(T entity) {
    XMLEncoder encoder = new XMLEncoder(System.out);
    try {
      encoder.writeObject(entity);
    } finally {
      encoder.close();
    }
  }

  /**
   * Reads the first object from an XMLEncoder file. The cast is unchecked, so a type mismatch
   * surfaces as a ClassCastException where the caller assigns the result.
   */
  @SuppressWarnings("unchecked")
  public static <T> T readEntityFile(File file) throws IOException {
    FileInputStream is = new FileInputStream(file);
    XMLDecoder decoder = new XMLDecoder(is);
    try {
      return (T) decoder.readObject();
    } finally {
      decoder.close();
    }
  }

  /**
   * Parses one object per line through parser; a null encoding means the platform default. The
   * first ParseException ends the read and is rethrown with the file name, and the reader is
   * closed in every case.
   */
  public static <T> Collection<T> readObjectFile(File file, FileParser<T> parser, String encoding) throws IOException {
    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), encoding == null ? getDefaultEncoding() : encoding));
    Collection<T> collection = new ArrayList<>();
    try {
      String line = null;
      while ((line = reader.readLine()) != null) {
        collection.add(parser.parseFromString(line));
      }
    } catch (ParseException e) {
      throw new IOException("Parsing error for file: " + file, e);
    } finally {
      reader.close();
    }
    return collection;
  }

  /**
   * Inverse of readObjectFile: each object becomes one line followed by NEW_LINE, and missing
   * parent directories are created first. A ParseException stops the loop, and the lines written
   * so far are still flushed to the file.
   */
  public static <T> void writeObjectFile(File file, Collection<T> content, FileParser<T> parser, String encoding) throws IOException {
    if (!file.getParentFile().exists()) {
      file.getParentFile().mkdirs();
    }
    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), encoding == null ? getDefaultEncoding() : encoding));
    try {
      for (T object : content) {
        writer.write(parser.parseToString(object));
        writer.write(NEW_LINE);
      }
    } catch (ParseException e) {
      throw new IOException("Parsing error for file: " + file, e);
    } finally {
      writer.flush();
      writer.close();
    }
  }

  /**
   * Returns the text from the last dot onward, dot included, e.g. a.tar.gz gives .gz; without any
   * dot it returns defaultExtension. The whole string passed in is searched, not only the final
   * name part.
   */
  public static String extension(String path, String defaultExtension) {
    int lastDot = path.lastIndexOf('.');
    if (lastDot > -1) {
      return path.substring(lastDot);
    }
    return defaultExtension;
  }

  /**
   * Works depth-first, so children are deleted before their directory; with removeItSelf false
   * only the contents are removed. The first failed delete throws and leaves the remaining entries
   * in place.
   */
  public static void removeDir(File dir, boolean removeItSelf) throws IOException {
    if (dir.isDirectory()) {
      File[] list = dir.listFiles();
      if (list != null) {
        for (File file : list) {
          removeDir(file, true);
        }
      }
    }
    if (removeItSelf) {
      if (!dir.delete()) {
        throw new IOException(String.format("Cannot remove file/dir %s", dir.getAbsolutePath()));
      }
    }
  }

  public static void removeDir(File dir) throws IOException {
    removeDir(dir, true);
  }

  /**
   * Lowercased names of the direct children only; the set is empty when dir cannot be listed.
   */
  public static Set<String> scanForDirContent(File dir) {
    Set<String> dirContent = new HashSet<>();
    File[] files = dir.listFiles();
    if (files != null) {
      for (File file : files) {
        dirContent.add(file.getName().toLowerCase());
      }
    }
    return dirContent;
  }

  /**
   * Adds matching regular files to files recursively. Descent only happens into directories the
   * filter accepts, and both wrappers below accept every directory.
   */
  public static void searchFiles(List<File> files, File root, FileFilter filter) {
    File[] inner = root.listFiles(filter);
    if (inner != null) {
      for (File file : inner) {
        if (file.isFile()) {
          files.add(file);
        } else if (file.isDirectory()) {
          searchFiles(files, file, filter);
        }
      }
    }
  }

  public static void searchFiles(List<File> files, File root, Pattern regexPattern) {
    searchFiles(files, root, new FileFilter() {

      @Override
      public boolean accept(File pathname) {
        if (pathname.isDirectory()) {
          return true;
        }
        String name = pathname.getName();
        // matches() requires the whole file name to match the pattern, not just a substring.
        return regexPattern.matcher(name).matches();
      }
    });
  }

  public static void searchFilesWithExtension(List<File> files, File root, Collection<String> extensions) {
    searchFiles(files, root, new FileFilter() {
      @Override
      public boolean accept(File pathname) {
        // Null extensions accept every file. File names are lowercased but the extensions are
        // compared as given, so they need to be lowercase, e.g. .jpg.
        if (pathname.isDirectory() || extensions == null) {
          return true;
        }
        String name = pathname.getName().toLowerCase();
        for (String ext : extensions) {
          if (name.endsWith(ext)) {
            return true;
          }
        }
        return false;
      }
    });
  }

  /**
   * With readOnly set, this acts as a dry run: it reports success without touching the file
   * system.
   */
  public static boolean rename(File source, File target, boolean readOnly) {
    if (readOnly) {
      return true;
    }
    return source.renameTo(target);
  }

  /**
   * Each file becomes one entry named by its bare file name, with no directory part;
   * try-with-resources closes the archive stream.
   */
  public static void zipFiles(File zipFile, Collection<File> files) throws IOException {
    FileOutputStream fos = new FileOutputStream(zipFile);
    try (ZipOutputStream zos = new ZipOutputStream(fos)) {
      for (File aFile : files) {
        try (FileInputStream fis = new FileInputStream(aFile)) {
          zos.putNextEntry(new ZipEntry(aFile.getName()));
          byte[] buffer = new byte[1024];
          int len;
          while ((len = fis.read(buffer)) > 0) {
            zos.write(buffer, 0, len);
          }
        }
        zos.closeEntry();
      }
    }
  }

  /**
   * Wraps the base name and keeps the extension, e.g. a.txt with prefix x_ and suffix _y gives
   * x_a_y.txt. A null prefix or suffix is skipped.
   */
  public static File generatePrefixSuffixFileName(File file, String prefix, String suffix) {
    String baseName = file.getName();
    String extension = extension(baseName, "");
    baseName = baseName.substring(0, baseName.length() - extension.length());
    if (prefix != null) {
      baseName = prefix + baseName;
    }
    if (suffix != null) {
      baseName = baseName + suffix;
    }
    return new File(file.getParentFile().getAbsolutePath(), baseName + extension);
  }

  /**
   * Appends a zero-padded counter to the base name until a file that does not exist yet is found.
   */
  public static File generateUniqueFileName(File file, int digits) throws IOException {
    // With 4 digits the counter renders as 0001, 0002 and so on, so for c.txt the first candidate
    // is c_0001.txt.
    String format = "%0" + digits + "d";
    String baseName = file.getAbsolutePath();
    String extension = extension(file.getName(), "");
    baseName = baseName.substring(0, baseName.length() - extension.length());
    File unique;
    int count = 0;
    do {
      count++;
      unique = new File(baseName + "_" + String.format(format, count) + extension);
    } while (unique.exists() && count < 1000);
    if (unique.exists()) {
      throw new IOException("Cannot build unique filename from base: " + file.getAbsolutePath());
    }
    return unique;
  }

  public static File generateUniqueFileName(File file) throws IOException {
    return generateUniqueFileName(file, 4);
  }

  /**
   * Converts m:s or h:m:s to milliseconds, filling fields from the right; e.g. 1:02:03.5 gives
   * (3600 + 120 + 3) * 1000 = 3723000. Fractions are parsed but cut to whole seconds. Any other
   * part count returns 0, and a non-numeric part throws NumberFormatException.
   */
  public static int decodeTimestamp(String timestamp) {
    String[] parts = timestamp.split(":");
    if (parts.length == 2 || parts.length == 3) {
      double[] numbers = new double[3];
      Arrays.fill(numbers, 0);
      for (int i = parts.length - 1, count = 3; i >= 0; i--) {
        count--;
        numbers[count] = Double.parseDouble(parts[i]);
      }
      int seconds = (int) numbers[2];
      int minutes = (int) numbers[1];
      int hours = (int) numbers[0];
      return (hours * 3600 + minutes * 60 + seconds) * 1000;
    }
    return 0;
  }

  /**
   * Formats like timeFromTag, wrapped in parentheses and followed by a trailing space, e.g.
   * (01:02) .
   */
  public static String timeFromTagInBrackets(int tagTime) {
    return String.format("(%s) ", timeFromTag(tagTime));
  }

  public static String timeFromTag(int tagTime) {
    return timeFromTag(tagTime, false);
  }

  /**
   * Inverse of decodeTimestamp down to whole seconds: 3723000 gives 01:02:03. Under one hour the
   * hours are left out unless alwaysHours is set, e.g. 62000 gives 01:02. Hours do not wrap at 24.
   */
  public static String timeFromTag(int tagTime, boolean alwaysHours) {
    StringBuilder sb = new StringBuilder();
    int start = tagTime / 1000;
    int hours = start / 3600;
    int minutes = (start % 3600) / 60;
    int seconds = start % 60;
    if (alwaysHours || hours > 0) {
      sb.append(String.format("%02d", hours)).append(":");
    }
    sb.append(String.format("%02d", minutes)).append(":");
    sb.append(String.format("%02d", seconds));
    return sb.toString();
  }

  /**
   * The map is built on the first call, and synchronized makes concurrent first calls build it
   * only once. The argument is lowercased before the lookup; unknown types return null, and a null
   * mimeType throws NullPointerException.
   */
  public static synchronized String getExtensionForMime(String mimeType) {
    if (MIME_TO_EXTENSION == null) {
      MIME_TO_EXTENSION = new HashMap<>();
      MIME_TO_EXTENSION.put("image/png", "png");
      MIME_TO_EXTENSION.put("image/jpg", "jpg");
      MIME_TO_EXTENSION.put("image/jpeg", "jpg");
    }
    return MIME_TO_EXTENSION.get(mimeType.toLowerCase());
  }

  /**
   * Extensions are given without a dot; jpg and jpeg both map to image/jpg.
   */
  public static synchronized String getMimeForExtension(String extension) {
    if (EXTENSION_TO_MIME == null) {
      EXTENSION_TO_MIME = new HashMap<>();
      EXTENSION_TO_MIME.put("png", "image/png");
      EXTENSION_TO_MIME.put("jpg", "image/jpg");
      EXTENSION_TO_MIME.put("jpeg", "image/jpg");
    }
    return EXTENSION_TO_MIME.get(extension.toLowerCase());
  }

  /**
   * defaultExtension is appended as given, so it needs its own dot, e.g. report plus .pdf; a name
   * that already contains any dot is returned unchanged.
   */
  public static File fillExtensionIfMissed(File file, String defaultExtension) {
    String ext = FileUtilities.extension(file.getName(), null);
    if (ext == null) {
      return new File(file.getAbsolutePath() + defaultExtension);
    } else {
      return file;
    }
  }

  /**
   * Downloads the resource at the given URI into the file.
   */
  public void savePage(URI uri, File file) throws IOException {
    URL url = uri.toURL();
    URLConnection con = url.openConnection();
    // Streams the response body to the file in 1 KB chunks and overwrites an existing file; both
    // streams are closed even on failure.
    try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(file)) {
      byte[] buffer = new byte[1024];
      int result = 0;
      while ((result = in.read(buffer)) != -1) {
        out.write(buffer, 0, result);
      }
    }
  }

  /**
   * The CRC-32 of the whole array, returned as an unsigned value in the low 32 bits of a long.
   */
  public static long crc32(byte[] data) {
    java.util.zip.CRC32 crc = new java.util.zip.CRC32();
    crc.update(data);
    return crc.getValue();
  }

  /**
   * Keyed by DriveInfo.getDrive() in the order the default file system lists its roots; if a key
   * repeats, the later DriveInfo wins.
   */
  public static Map<String, DriveInfo> getDrivesInfo() {
    Map<String, DriveInfo> map = new LinkedHashMap<>();
    Iterable<Path> dirs = FileSystems.getDefault().getRootDirectories();
    for (Path rootPath : dirs) {
      DriveInfo info = new DriveInfo(rootPath);
      map.put(info.getDrive(), info);
    }
    return map;
  }

  /**
   * Reads a fixed local file with encoding detection and prints each line.
   */
  public static void main(String[] args) throws IOException {
    File file = new File("f:\\acoustica.csv");
    List<String> content = FileUtilities.readTextFile(file);
    for (String line : content) {
      System.out.println(line);
    }
  }

}
