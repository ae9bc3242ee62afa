// Build step run by Maven (exec-maven-plugin) as a JDK single-file program:
//   java src/build/AndroidResources.java <target dir> <framework-res.apk> <android-all.jar>
// It unpacks the AARs that target/aars/dependencies.txt lists (classes into target/classes or
// target/test-classes), makes their resources readable by Debian's aapt 1, adds a small "android"
// package with the framework resources newer than framework-res.apk's API 29, then runs aapt:
// target/resources.ap_ and target/generated-sources/r/yo/app/R.java, plus one R per AAR package
// whose nested classes extend yo.app.R's.
import java.io.*;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidResources {
    /**
     * Set once at the start of main; buildFrameworkStub resolves its output paths against it, so
     * the helpers that need it only work after main has run this far.
     */
    static Path target;
    static final String APP_PACKAGE = "yo.app";

    public static void main(String[] args) throws Exception {
        target = Paths.get(args[0]).toAbsolutePath();
        Path frameworkRes = Paths.get(args[1]);
        Path androidAll = Paths.get(args[2]);
        Path base = target.getParent();
        Path deps = target.resolve("aars/dependencies.txt");
        List<String[]> aars = new ArrayList<>();
        // Each line that has ":aar:" is split into group and artifact before the marker and into
        // version, scope and path after it. For example, "g.x:lib:aar:1.0:compile:/r/lib.aar -- m"
        // gives g.x, lib, 1.0, compile and /r/lib.aar. The split limit of 3 keeps any colons
        // inside the path, and lines without the marker are ignored.
        for (String line : Files.readAllLines(deps)) {
            String l = line.trim();
            int at = l.indexOf(":aar:");
            if (at < 0) continue;
            String[] head = l.substring(0, at).split(":");
            String[] rest = l.substring(at + 5).split(":", 3);
            String path = rest[2].replaceAll(" -- .*$", "").trim();
            aars.add(new String[]{head[0], head[1], rest[0], rest[1], path});
        }
        // The hash covers the parsed dependency list plus the path, mtime and size of every file
        // under the manifest, res, assets and these build sources. Touching any of those files
        // forces a full rerun.
        String stamp = digest(aars.stream().map(a -> String.join(":", a)).collect(Collectors.joining("\n"))
                + treeStamp(base.resolve("src/main/AndroidManifest.xml")) + treeStamp(base.resolve("src/main/res"))
                + treeStamp(base.resolve("src/main/assets")) + treeStamp(base.resolve("src/build")));
        Path stampFile = target.resolve("aars/stamp");
        // A matching stamp is not enough on its own: resources.ap_ and target/classes/androidx
        // must also exist. Deleting either one forces a rebuild.
        if (Files.exists(stampFile) && Files.readString(stampFile).equals(stamp)
                && Files.exists(target.resolve("resources.ap_")) && Files.exists(target.resolve("classes/androidx"))) {
            System.out.println("[AndroidResources] up to date");
            return;
        }
        List<Path> resDirs = new ArrayList<>();
        Map<Path, String> rTxt = new LinkedHashMap<>();
        for (String[] a : aars) {
            // The unpack directory is group, artifact and version, e.g. g.x, lib, 1.0 gives
            // aars/g/x/lib/1.0.
            Path dir = target.resolve("aars").resolve(a[0].replace('.', '/')).resolve(a[1]).resolve(a[2]);
            // .done is written only after unzip and fixResources succeed. An interrupted unpack is
            // wiped and redone, and the in-place resource rewrite runs once per unpack.
            if (!Files.exists(dir.resolve(".done"))) {
                deleteTree(dir);
                unzip(Paths.get(a[4]), dir);
                fixResources(dir.resolve("res"));
                Files.writeString(dir.resolve(".done"), "");
            }
            // Scope "test" goes to test-classes and every other scope goes to classes. Unlike the
            // res unpack, the classes are extracted again on every run that passes the stamp
            // check.
            Path classesOut = target.resolve(a[3].equals("test") ? "test-classes" : "classes");
            if (Files.exists(dir.resolve("classes.jar"))) unzip(dir.resolve("classes.jar"), classesOut);
            if (Files.isDirectory(dir.resolve("libs")))
                try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                    for (Path jar : s.filter(p -> p.toString().endsWith(".jar")).collect(Collectors.toList()))
                        unzip(jar, classesOut);
                }
            if (Files.isDirectory(dir.resolve("res"))) resDirs.add(dir.resolve("res"));
            Path rt = dir.resolve("R.txt");
            // Only non-empty R.txt files count. The package may be null when the manifest or its
            // package attribute is missing; the R loop skips such entries.
            if (Files.exists(rt) && Files.size(rt) > 0) rTxt.put(rt, manifestPackage(dir.resolve("AndroidManifest.xml")));
        }
        Path appRes = base.resolve("src/main/res");
        List<Path> allRes = new ArrayList<>();
        // The app's res comes first. In aapt 1 the leftmost -S directory wins on conflicts, so app
        // resources override AAR ones.
        if (Files.isDirectory(appRes)) allRes.add(appRes);
        allRes.addAll(resDirs);

        // Built first because it is the second -I include of the main aapt call.
        Path stubApk = buildFrameworkStub(allRes, frameworkRes, androidAll);

        Path gen = target.resolve("generated-sources/r");
        // Wiped so that R classes of packages no longer listed do not linger.
        deleteTree(gen);
        Files.createDirectories(gen);
        // -m writes R.java under package directories in -J. --auto-add-overlay lets later -S
        // directories add new resources, not only override existing ones.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-J", gen.toString(), "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", frameworkRes.toString(), "-I", stubApk.toString(), "-F", target.resolve("resources.ap_").toString()));
        for (Path r : allRes) { cmd.add("-S"); cmd.add(r.toString()); }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        run(cmd);

        Path appR = gen.resolve(APP_PACKAGE.replace('.', '/')).resolve("R.java");
        // Makes the nested type classes non-final so the generated library R classes can extend
        // them. The pattern check in the loop below relies on this replacement.
        String r = Files.readString(appR).replace("public static final class", "public static class");
        Files.writeString(appR, r);
        Set<String> packages = new TreeSet<>();
        for (Map.Entry<Path, String> e : rTxt.entrySet()) {
            String pkg = e.getValue();
            // Skips a null package, the app's own package and any repeat. The first R.txt listing
            // a package wins, in dependency-list order.
            if (pkg == null || pkg.equals(APP_PACKAGE) || !packages.add(pkg)) continue;
            Set<String> types = new TreeSet<>();
            for (String line : Files.readAllLines(e.getKey())) {
                String[] p = line.split(" ");
                // In R.txt lines like "int string title 0x7f0f0001" or "int[] styleable Foo { ...
                // }", the second token is the type, here "string" or "styleable".
                if (p.length >= 3) types.add(p[1]);
            }
            StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
            // Only types that the app R actually has get a subclass; others would not compile. A
            // library "string" class then inherits every static field of yo.app.R.string, so
            // library code sees the app-wide ids.
            for (String t : types)
                if (Pattern.compile("public static class " + t + " \\{").matcher(r).find())
                    sb.append("    public static final class ").append(t).append(" extends ").append(APP_PACKAGE)
                            .append(".R.").append(t).append(" {}\n");
            sb.append("}\n");
            Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, sb.toString());
        }
        // Written last, so any exception above leaves the old stamp and the next build reruns
        // everything.
        Files.writeString(stampFile, stamp);
        System.out.println("[AndroidResources] " + aars.size() + " AARs, R for " + packages.size() + " packages");
    }

    // The "android" resources that the sources refer to but framework-res.apk (API 29) lacks, with the ids
    // that android-all's android.R gives them, packed as a second include for aapt.
    static Path buildFrameworkStub(List<Path> resDirs, Path frameworkRes, Path androidAll) throws Exception {
        Set<String> known = new HashSet<>();
        // Stderr is merged into stdout, and the whole output is read before waitFor so the child
        // never blocks on a full pipe.
        Process p = new ProcessBuilder("aapt", "dump", "resources", frameworkRes.toString()).redirectErrorStream(true).start();
        Matcher km = Pattern.compile("spec resource 0x[0-9a-f]+ android:([a-z]+)/([A-Za-z0-9_.]+)").matcher("");
        try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = br.readLine()) != null; ) if (km.reset(line).find()) known.add(km.group(1) + "/" + km.group(2));
        }
        p.waitFor();
        Set<String> wanted = new TreeSet<>();
        Pattern ref = Pattern.compile("@android:([a-z]+)/([A-Za-z0-9_.]+)");
        // The three alternatives catch an android: attr in an <attr> declaration, a style <item>,
        // and a ?android:x or ?android:attr/x theme reference. Exactly one group is set per match.
        Pattern attrRef = Pattern.compile("<attr\\s+[^>]*name=\"android:([A-Za-z0-9_]+)\"|<item\\s+name=\"android:([A-Za-z0-9_]+)\"|\\?android:(?:attr/)?([A-Za-z0-9_]+)");
        for (Path dir : resDirs)
            try (Stream<Path> s = Files.walk(dir)) {
                for (Path f : s.filter(x -> x.toString().endsWith(".xml")).collect(Collectors.toList())) {
                    String text = Files.readString(f);
                    Matcher m = ref.matcher(text);
                    while (m.find()) wanted.add(m.group(1) + "/" + m.group(2));
                    m = attrRef.matcher(text);
                    while (m.find()) wanted.add("attr/" + (m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3)));
                }
            }
        // What remains is every android resource referenced but absent from framework-res.apk.
        wanted.removeAll(known);
        StringBuilder values = new StringBuilder("<resources>\n");
        StringBuilder pub = new StringBuilder("<resources>\n");
        int count = 0;
        // The null parent keeps the loader from seeing this program's classpath, so android.R
        // comes only from the android-all jar.
        try (URLClassLoader cl = new URLClassLoader(new URL[]{androidAll.toUri().toURL()}, null)) {
            for (String w : wanted) {
                String type = w.substring(0, w.indexOf('/')), name = w.substring(w.indexOf('/') + 1);
                Integer id;
                try {
                    // R field names use underscores for dots, e.g. style Theme.Material is field
                    // Theme_Material. public.xml keeps the dotted name.
                    id = (Integer) cl.loadClass("android.R$" + type).getField(name.replace('.', '_')).get(null);
                } catch (ReflectiveOperationException | NoClassDefFoundError e) {
                    continue;
                }
                // The values are placeholders; only the name and id matter to callers. For
                // unlisted types, continue skips the whole entry, so no public line is written.
                switch (type) {
                    case "attr": values.append("  <attr name=\"").append(name).append("\" format=\"float|integer|color|reference|dimension|boolean|string\"/>\n"); break;
                    case "color": values.append("  <color name=\"").append(name).append("\">#ff888888</color>\n"); break;
                    case "dimen": values.append("  <dimen name=\"").append(name).append("\">0dp</dimen>\n"); break;
                    case "string": values.append("  <string name=\"").append(name).append("\">").append(name).append("</string>\n"); break;
                    case "style": values.append("  <style name=\"").append(name).append("\"/>\n"); break;
                    case "id": values.append("  <item type=\"id\" name=\"").append(name).append("\"/>\n"); break;
                    case "integer": values.append("  <integer name=\"").append(name).append("\">0</integer>\n"); break;
                    case "bool": values.append("  <bool name=\"").append(name).append("\">false</bool>\n"); break;
                    default: continue;
                }
                // Pins each stub resource to its platform id, e.g. 16842752 is written as
                // 0x01010000.
                pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, id));
                count++;
            }
        }
        values.append("</resources>\n");
        pub.append("</resources>\n");
        Path stub = target.resolve("aars/android-stub");
        deleteTree(stub);
        Files.createDirectories(stub.resolve("res/values"));
        // Package "android" makes @android: references resolve against this stub as well as
        // framework-res.
        Files.writeString(stub.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        Files.writeString(stub.resolve("res/values/values.xml"), values.toString());
        Files.writeString(stub.resolve("res/values/public.xml"), pub.toString());
        Path apk = target.resolve("aars/android-stub.apk");
        // -x asks aapt 1 for extending (non-application) ids, the kind the android package uses.
        run(List.of("aapt", "package", "-f", "-x", "-M", stub.resolve("AndroidManifest.xml").toString(),
                "-S", stub.resolve("res").toString(), "-I", frameworkRes.toString(), "-F", apk.toString()));
        System.out.println("[AndroidResources] framework stub: " + count + " resources");
        return apk;
    }

    // Rewrites what aapt 1 (Android 10) can't read in today's AAR resources.
    static void fixResources(Path res) throws IOException {
        if (!Files.isDirectory(res)) return;
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            files = s.filter(x -> x.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        // Macros are collected from all files before any are expanded, so a macro defined in one
        // file works in any other.
        Map<String, String> macros = new HashMap<>();
        Pattern macro = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>([^<]*)</macro>\\s*");
        for (Path f : files) {
            String t = Files.readString(f);
            Matcher m = macro.matcher(t);
            boolean any = false;
            while (m.find()) { macros.put(m.group(1), m.group(2).trim()); any = true; }
            // Removes every definition, including trailing whitespace, but only in files that had
            // one.
            if (any) Files.writeString(f, m.replaceAll(""));
        }
        for (Path f : files) {
            String t = Files.readString(f), o = t;
            if (!macros.isEmpty()) {
                Matcher m = Pattern.compile("@macro/([A-Za-z0-9_]+)").matcher(t);
                StringBuilder sb = new StringBuilder();
                while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
                m.appendTail(sb);
                t = sb.toString();
            }
            String dirName = f.getParent().getFileName().toString();
            // Covers every values directory, qualified ones like values-night included.
            if (dirName.startsWith("values")) {
                t = t.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                t = t.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
                // A percent dimen becomes a fraction item, e.g. <dimen name="w">50%</dimen>
                // becomes <item type="dimen" format="fraction" name="w">50%</item>.
                t = t.replaceAll("<dimen\\s+name=\"([^\"]+)\"\\s*>([0-9.]+%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
                // An android: attr with a format is reduced to a bare reference; this line and the
                // next handle both attribute orders.
                t = t.replaceAll("<attr\\s+format=\"[^\"]*\"\\s+name=\"(android:[^\"]+)\"\\s*/>", "<attr name=\"$1\"/>");
                t = t.replaceAll("<attr\\s+name=\"(android:[^\"]+)\"\\s+format=\"[^\"]*\"\\s*/>", "<attr name=\"$1\"/>");
            } else {
                // In layouts and other files, a quoted "@id/ becomes "@+id/, so aapt creates ids
                // that are referenced but not declared.
                t = t.replace("\"@id/", "\"@+id/");
            }
            // Writes only files whose text changed.
            if (!t.equals(o)) Files.writeString(f, t);
        }
    }

    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        // Takes the first package="..." in the file; returns null if there is none.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    static void run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = br.readLine()) != null; ) {
                // && binds tighter than ||, so the third filter drops only lines that contain both
                // the "not a valid resource" text and "W/".
                if (line.contains("entry count inconsistent") || line.contains("Package not found for resource")
                        || line.contains("is not a valid resource") && line.contains("W/")) continue;
                out.append(line).append('\n');
            }
        }
        int rc = p.waitFor();
        // Output is shown only on failure. The message is cut to the first 200 characters of the
        // command.
        if (rc != 0) {
            System.err.print(out);
            throw new IllegalStateException("failed (" + rc + "): " + String.join(" ", cmd).substring(0, Math.min(200, String.join(" ", cmd).length())));
        }
    }

    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path out = dir.resolve(e.getName()).normalize();
                // Normalizing and then checking the prefix skips entries whose names lead outside
                // dir, such as ones with "..".
                if (!out.startsWith(dir)) continue;
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                Files.createDirectories(out.getParent());
                // Existing files are overwritten, so a later jar replaces same-named classes.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts each path after its children, e.g. a/b before a, so directories
            // are empty when deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }

    static String treeStamp(Path p) throws IOException {
        if (!Files.exists(p)) return "";
        try (Stream<Path> s = Files.walk(p)) {
            // Sorting gives a stable string for the same tree. A file whose time or size can't be
            // read contributes only its path.
            return s.filter(Files::isRegularFile).sorted().map(x -> {
                try { return x + "@" + Files.getLastModifiedTime(x).toMillis() + "/" + Files.size(x); }
                catch (IOException e) { return x.toString(); }
            }).collect(Collectors.joining(";"));
        }
    }

    static String digest(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        // Each byte becomes two hex digits, giving 64 characters.
        for (byte b : d) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
