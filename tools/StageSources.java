import java.io.IOException;
import java.nio.file.*;
import java.util.*;

/**
 * Build helper run by Maven (exec-maven-plugin, JDK single-file source launch) before compilation.
 *
 *   java tools/StageSources.java <source-dir> <pending-list> <staged-dir>
 *
 * Mirrors <source-dir> into <staged-dir>, leaving out the files named in <pending-list> (one path a line,
 * relative to <source-dir>; blank lines and # comments skipped): the sources that cannot compile yet
 * because a class they need is still missing. The compilers read <staged-dir>.
 */
public class StageSources {
    public static void main(String[] a) throws IOException {
        Path src = Path.of(a[0]), list = Path.of(a[1]), out = Path.of(a[2]);
        Set<String> pending = new HashSet<>();
        if (Files.exists(list)) {
            for (String line : Files.readAllLines(list)) {
                line = line.strip();
                if (!line.isEmpty() && !line.startsWith("#")) pending.add(line);
            }
        }
        Set<Path> wanted = new HashSet<>();
        try (var s = Files.walk(src)) {
            for (Path f : s.filter(Files::isRegularFile).toList()) {
                String rel = src.relativize(f).toString().replace('\\', '/');
                if (pending.contains(rel)) continue;
                Path to = out.resolve(rel);
                wanted.add(to);
                if (Files.exists(to) && Files.getLastModifiedTime(to).equals(Files.getLastModifiedTime(f))) continue;
                Files.createDirectories(to.getParent());
                Files.copy(f, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
        if (Files.isDirectory(out)) {
            try (var s = Files.walk(out)) {
                for (Path f : s.filter(Files::isRegularFile).toList()) if (!wanted.contains(f)) Files.delete(f);
            }
        }
        System.out.println("StageSources: " + wanted.size() + " files staged, " + pending.size() + " pending");
    }
}
