/*
 * Unpacks Android library archives into a Maven build's target folder. Every archive in the second
 * path list is opened; its jars go into classes when the same path also appears in the first list,
 * and into test-classes otherwise. Its res entries are copied under aar-res/NAME. main walks each
 * archive's entries and hands each nested jar's stream to unjar, which writes the entries straight
 * to files with no temporary copy. Values resources are rewritten on the way, dropping every line
 * that names android:lStar.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

/**
 * Puts the AARs onto Maven's class paths: each AAR's classes.jar and libs/*.jar entries go to
 * target/classes (compile scope) or target/test-classes (the rest), and its res/ to
 * target/aar-res/NAME for aapt. Debian's framework-res is API 29, so the API 31 attribute
 * android:lStar is left out of the copied values.
 * Arguments: compile-scope AARs, all AARs (path lists), the target folder.
 */
public class UnpackAars {
  public static void main(String[] args) throws IOException {
    // Matching is by exact string, so an archive counts as compile scope only when the same path
    // text appears in both lists.
    Set<String> compile = new HashSet<>(Arrays.asList(args[0].split(File.pathSeparator)));
    Path target = Paths.get(args[2]);
    for (String aar : args[1].split(File.pathSeparator)) {
      // Skips the empty items that a doubled or leading separator leaves.
      if (aar.isEmpty()) continue;
      Path classes = target.resolve(compile.contains(aar) ? "classes" : "test-classes");
      // For example, lib/foo-1.0.aar gives NAME foo-1.0; only a final .aar suffix is stripped.
      String name = Paths.get(aar).getFileName().toString().replaceFirst("\\.aar$", "");
      try (ZipFile zip = new ZipFile(aar)) {
        for (ZipEntry entry : Collections.list(zip.entries())) {
          String path = entry.getName();
          if (entry.isDirectory()) continue;
          if (path.equals("classes.jar") || (path.startsWith("libs/") && path.endsWith(".jar"))) {
            unjar(zip.getInputStream(entry), classes);
          } else if (path.startsWith("res/")) {
            // substring(4) removes the res/ prefix, so res/values/values.xml lands at
            // aar-res/NAME/values/values.xml.
            Path out = target.resolve("aar-res").resolve(name).resolve(path.substring(4));
            Files.createDirectories(out.getParent());
            byte[] data = zip.getInputStream(entry).readAllBytes();
            if (path.startsWith("res/values")) {
              // (?m) makes ^ match at every line start and \R takes the line ending, so each whole
              // line naming the attribute is removed; a matching last line with no line break
              // stays.
              data = new String(data, "UTF-8").replaceAll("(?m)^.*android:lStar.*\\R", "").getBytes("UTF-8");
            }
            Files.write(out, data);
          }
        }
      }
    }
  }

  private static void unjar(InputStream jar, Path classes) throws IOException {
    try (ZipInputStream in = new ZipInputStream(jar)) {
      for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
        // Skipping the manifest means no jar's manifest is written into the classes folder.
        if (entry.isDirectory() || entry.getName().equals("META-INF/MANIFEST.MF")) continue;
        Path out = classes.resolve(entry.getName());
        Files.createDirectories(out.getParent());
        // Copies only the current entry, because the stream ends at that entry's end.
        // REPLACE_EXISTING lets a later jar overwrite a same-named class from an earlier one, so
        // the archive listed last wins.
        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }
}
