// Build step: Maven puts no AAR on a class path, so this unzips each AAR's classes.jar and libs/*.jar
// into the class output folder and compiles an R class for each AAR from its R.txt, giving every
// resource id a distinct value (R.txt holds only zeros, and views reject a zero tag key).
// Usage: java tools/AarUnpack.java <folder of .aar files> <classes folder> <work folder>
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.tools.*;

public class AarUnpack {
    public static void main(String[] args) throws Exception {
        Path aars = Paths.get(args[0]), out = Paths.get(args[1]), gen = Paths.get(args[2]);
        Files.createDirectories(out);
        List<File> sources = new ArrayList<>();
        int next = 0x7e000000;
        File[] files = aars.toFile().listFiles((d, n) -> n.endsWith(".aar"));
        Arrays.sort(files);
        for (File aar : files) {
            String name = aar.getName().replaceAll("\\.aar$", "");
            try (ZipFile zip = new ZipFile(aar)) {
                String pkg = null, rTxt = null;
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(e)) { unjar(in, out, name); }
                    } else if (n.equals("AndroidManifest.xml")) {
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(zip, e));
                        if (m.find()) pkg = m.group(1);
                    } else if (n.equals("R.txt")) {
                        rTxt = read(zip, e);
                    }
                }
                if (pkg == null || rTxt == null || rTxt.isBlank()) continue;
                Map<String, StringBuilder> types = new TreeMap<>();
                for (String line : rTxt.split("\n")) {
                    String[] p = line.trim().split(" ", 4);
                    if (p.length < 4) continue;
                    String value = p[3];
                    if (p[0].equals("int") && !p[1].equals("styleable")) value = String.format("0x%08x", next++);
                    else if (p[0].equals("int[]")) value = value.replaceAll("0x0\\b", "0");
                    types.computeIfAbsent(p[1], k -> new StringBuilder())
                        .append("    public static ").append(p[0]).append(' ').append(p[2]).append(" = ").append(value).append(";\n");
                }
                StringBuilder src = new StringBuilder("package " + pkg + ";\npublic final class R {\n");
                types.forEach((t, body) -> src.append("  public static final class ").append(t).append(" {\n").append(body).append("  }\n"));
                src.append("}\n");
                Path f = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
                if (Files.exists(f)) continue;
                Files.createDirectories(f.getParent());
                Files.writeString(f, src);
                sources.add(f.toFile());
            }
        }
        if (sources.isEmpty()) return;
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager fm = javac.getStandardFileManager(null, null, null)) {
            List<String> opts = List.of("-d", out.toString(), "-nowarn", "--release", "11");
            if (!javac.getTask(null, fm, null, opts, null, fm.getJavaFileObjectsFromFiles(sources)).call())
                throw new IllegalStateException("R classes failed to compile");
        }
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
