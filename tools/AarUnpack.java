// Build step: Maven puts no AAR on a class path and Debian's aapt knows no AARs, so this unzips each
// AAR's classes.jar and libs/*.jar into the class output folder, packages the app's resources with
// every AAR's res/ into one apk, and compiles an R class for each AAR's package from the ids that
// aapt gave (the libraries look their strings and ids up through them at run time).
// Usage: java tools/AarUnpack.java <folder of .aar files> <classes folder> <work folder>
//        <AndroidManifest.xml> <res folder> <framework-res.apk> <apk to write>
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.tools.*;

public class AarUnpack {
    public static void main(String[] args) throws Exception {
        Path aars = Paths.get(args[0]), out = Paths.get(args[1]), work = Paths.get(args[2]);
        Files.createDirectories(out);
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
            "-M", args[3], "-I", args[5], "-F", args[6], "-J", work.resolve("gen").toString(), "-S", args[4]));
        Set<String> packages = new TreeSet<>();
        File[] files = aars.toFile().listFiles((d, n) -> n.endsWith(".aar"));
        Arrays.sort(files);
        for (File aar : files) {
            String name = aar.getName().replaceAll("\\.aar$", "");
            Path res = work.resolve("res").resolve(name);
            boolean hasRes = false;
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(e)) { unjar(in, out, name); }
                    } else if (n.equals("AndroidManifest.xml")) {
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(zip, e));
                        if (m.find()) packages.add(m.group(1));
                    } else if (n.startsWith("res/") && !e.isDirectory()) {
                        Path f = res.resolve(n);
                        Files.createDirectories(f.getParent());
                        if (n.startsWith("res/values")) Files.writeString(f, forAapt(read(zip, e)));
                        else try (InputStream in = zip.getInputStream(e)) { Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING); }
                        hasRes = true;
                    }
                }
            }
            if (hasRes) { aapt.add("-S"); aapt.add(res.resolve("res").toString()); }
        }
        packages.remove("com.torvolin.app"); // its R.java is part of the sources
        aapt.add("--extra-packages");
        aapt.add(String.join(":", packages));
        Files.createDirectories(work.resolve("gen"));
        Process p = new ProcessBuilder(aapt).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // Debian's aapt writes every package's R, all alike but for the package line, to gen/R.java.
        String r = Files.readString(work.resolve("gen/R.java"));
        List<File> sources = new ArrayList<>();
        for (String pkg : packages) {
            Path f = work.resolve("r").resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, r.replaceFirst("(?m)^package [\\w.]+;", "package " + pkg + ";"));
            sources.add(f.toFile());
        }
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager fm = javac.getStandardFileManager(null, null, null)) {
            List<String> opts = List.of("-d", out.toString(), "-nowarn", "--release", "11");
            if (!javac.getTask(null, fm, null, opts, null, fm.getJavaFileObjectsFromFiles(sources)).call())
                throw new IllegalStateException("R classes failed to compile");
        }
    }

    /** aapt 1 reads no <id> tag, and its framework knows no android:lStar (API 31). */
    static String forAapt(String xml) {
        return xml.replaceAll("<id name=\"([^\"]*)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
            .replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
    }

    static String read(ZipFile zip, ZipEntry e) throws IOException {
        try (InputStream in = zip.getInputStream(e)) { return new String(in.readAllBytes(), "UTF-8"); }
    }

    /** Kotlin finds top-level functions through META-INF/*.kotlin_module, so each keeps a name of its own. */
    static void unjar(InputStream in, Path out, String owner) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF")) continue;
            if (n.startsWith("META-INF/") && n.endsWith(".kotlin_module")) n = "META-INF/" + owner + "_" + n.substring(9);
            Path f = out.resolve(n);
            Files.createDirectories(f.getParent());
            Files.copy(jar, f, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
