// Builds the app's resource APK and the library R classes with Debian's aapt (no AGP, no Google Maven).
// Run as a single-file Java program (JDK 11+):  java tools/AndroidResources.java --key value ...
//
//  --manifest F        the app's AndroidManifest.xml (text)
//  --res D             the app's res/ folder
//  --r-java F          the committed, hand-kept R.java: its ids are pinned through a generated
//                      values/public.xml, and checked against what aapt assigned (build fails on a mismatch)
//  --aars D            folder with one sub-folder per AAR, each holding one *.aar (android-libs/target/aars)
//  --framework F       framework-res.apk to link against (/usr/share/android-framework-res/framework-res.apk)
//  --out D             work/output folder: resources.apk, R.txt, lib/ (unpacked AAR res), public-res/, fw-extra.apk
//  --gen D             where the library R.java files go (add it as a source root)
//  --test-config F     where to write Robolectric's com/android/tools/test_config.properties
//  --min-sdk N --target-sdk N
//  --self F            this file: a newer tool also makes the outputs out of date
//  --fw-attr name=0xID[=format] (repeatable) framework attributes newer than framework-res.apk
//                      (default: lStar=0x01010647, format float; ids from android.R.attr of android-all)
//
// What it does: unpacks res/, AndroidManifest.xml and R.txt of every AAR (rewriting aapt2's <id name=../> values
// tag to <item type="id" ../>, which aapt rejects); builds a tiny "android" package with the newer framework
// attributes so that aapt resolves them (core's ColorStateListItem uses android:lStar, API 31); runs
// aapt package with the app res first and every AAR res as overlay (--auto-add-overlay); then writes, per
// library package with a non-empty R.txt, an R.java that holds the fields of that R.txt with the values aapt
// assigned (what AGP does), so library code that reads e.g. androidx.compose.ui.R.id.* finds ids that exist.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidResources {
    static Map<String, List<String>> opts = new HashMap<>();

    static String opt(String k, String def) {
        List<String> v = opts.get(k);
        return v == null ? def : v.get(v.size() - 1);
    }

    static String req(String k) {
        String v = opt(k, null);
        if (v == null) throw new IllegalArgumentException("missing --" + k);
        return v;
    }

    public static void main(String[] args) throws Exception {
        for (int i = 0; i < args.length; i += 2) {
            opts.computeIfAbsent(args[i].replaceFirst("^--", ""), k -> new ArrayList<>()).add(args[i + 1]);
        }
        long t0 = System.currentTimeMillis();
        Path manifest = Paths.get(req("manifest")), res = Paths.get(req("res")), out = Paths.get(req("out"));
        Path rJava = opt("r-java", null) == null ? null : Paths.get(opt("r-java", null));
        Path aars = Paths.get(req("aars")), gen = Paths.get(req("gen"));
        Path framework = Paths.get(opt("framework", "/usr/share/android-framework-res/framework-res.apk"));
        Files.createDirectories(out);

        // up to date?
        Path apk = out.resolve("resources.apk");
        long newest = 0;
        for (Path p : List.of(manifest, res, aars)) newest = Math.max(newest, newestMtime(p));
        if (rJava != null) newest = Math.max(newest, Files.getLastModifiedTime(rJava).toMillis());
        if (opt("self", null) != null) newest = Math.max(newest, Files.getLastModifiedTime(Paths.get(opt("self", null))).toMillis());
        if (Files.exists(apk) && Files.getLastModifiedTime(apk).toMillis() > newest && Files.isDirectory(gen)
                && "true".equals(opt("incremental", "true"))) {
            System.out.println("android-resources: up to date (" + apk + ")");
            writeTestConfig(manifest, apk);
            return;
        }

        // 1. unpack AAR resources
        Path libDir = out.resolve("lib");
        List<Lib> libs = new ArrayList<>();
        try (Stream<Path> s = Files.list(aars)) {
            for (Path d : s.sorted().collect(Collectors.toList())) {
                if (!Files.isDirectory(d)) continue;
                Path aar;
                try (Stream<Path> s2 = Files.list(d)) {
                    aar = s2.filter(p -> p.toString().endsWith(".aar")).findFirst().orElse(null);
                }
                if (aar == null) continue;
                libs.add(unpack(aar, libDir.resolve(d.getFileName().toString())));
            }
        }

        // 2. public.xml from the committed R.java
        List<String> sDirs = new ArrayList<>();
        Map<String, Map<String, Integer>> committed = null;
        if (rJava != null) {
            committed = readRJava(rJava);
            Path pub = out.resolve("public-res/values/public.xml");
            writePublicXml(committed, res, pub);
            sDirs.add(out.resolve("public-res").toString());
        }
        sDirs.add(res.toString());
        for (Lib l : libs) if (Files.isDirectory(l.dir.resolve("res"))) sDirs.add(l.dir.resolve("res").toString());

        // 3. the newer framework attributes
        List<String> fwAttrs = opts.getOrDefault("fw-attr", List.of("lStar=0x01010647"));
        Path fwExtra = out.resolve("fw-extra.apk");
        Path fwDir = out.resolve("fw-extra");
        Files.createDirectories(fwDir.resolve("res/values"));
        Files.writeString(fwDir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        StringBuilder fx = new StringBuilder("<resources>\n");
        for (String a : fwAttrs) {
            String[] nv = a.split("=");
            fx.append("  <attr name=\"").append(nv[0]).append("\" format=\"").append(nv.length > 2 ? nv[2] : "float").append("\"/>\n");
            fx.append("  <public type=\"attr\" name=\"").append(nv[0]).append("\" id=\"").append(nv[1]).append("\"/>\n");
        }
        fx.append("</resources>\n");
        Files.writeString(fwDir.resolve("res/values/attrs.xml"), fx.toString());
        run(List.of("aapt", "package", "-f", "-x", "-M", fwDir.resolve("AndroidManifest.xml").toString(),
                "-S", fwDir.resolve("res").toString(), "-I", framework.toString(), "-F", fwExtra.toString()), null);

        // 4. aapt package. Debian's framework-res.apk is API 29: it knows no foregroundServiceType newer than that
        // (specialUse, camera, microphone, ...) and takes no number for it, so aapt gets a copy of the manifest
        // without that attribute (Robolectric reads the text manifest itself, see writeTestConfig).
        Path aaptManifest = out.resolve("aapt-manifest/AndroidManifest.xml");
        Files.createDirectories(aaptManifest.getParent());
        Files.writeString(aaptManifest, Files.readString(manifest).replaceAll("\\s+android:foregroundServiceType=\"[^\"]*\"", ""));
        Path appR = out.resolve("app-r");
        deleteTree(appR);
        Files.createDirectories(appR);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
                "--non-constant-id", "-M", aaptManifest.toString(), "-I", framework.toString(), "-I", fwExtra.toString(),
                "-F", apk.toString() + ".tmp", "-J", appR.toString(), "-m", "--output-text-symbols", out.toString(),
                "--min-sdk-version", opt("min-sdk", "24"), "--target-sdk-version", opt("target-sdk", "35")));
        for (String d : sDirs) { cmd.add("-S"); cmd.add(d); }
        run(cmd, out.resolve("aapt.log"));

        // 5. final symbol table
        Map<String, String> finalSyms = new LinkedHashMap<>(); // "type name" -> value text (as in R.txt)
        Map<String, String> finalKinds = new HashMap<>();
        for (String line : Files.readAllLines(out.resolve("R.txt"))) {
            String[] p = line.split(" ", 4);
            if (p.length < 4) continue;
            finalSyms.put(p[1] + " " + p[2], p[3]);
            finalKinds.put(p[1] + " " + p[2], p[0]);
        }

        // 6. committed R.java == assigned ids?
        if (committed != null) {
            List<String> bad = new ArrayList<>();
            for (var t : committed.entrySet())
                for (var f : t.getValue().entrySet()) {
                    String v = finalSyms.get(t.getKey() + " " + f.getKey());
                    if (v == null || Integer.decode(v) != f.getValue().intValue())
                        bad.add(t.getKey() + "/" + f.getKey() + " committed 0x" + Integer.toHexString(f.getValue()) + " aapt " + v);
                }
            if (!bad.isEmpty()) throw new IllegalStateException("R.java ids differ from the resource table: " + bad);
        }

        // 7. library R classes (AGP style: the library's R.txt symbols, the app's values)
        deleteTree(gen);
        Map<String, TreeMap<String, TreeSet<String>>> byPkg = new TreeMap<>(); // pkg -> type -> names
        String appPkg = manifestPackage(manifest);
        int missing = 0, fields = 0;
        Map<String, List<String>> missingByPkg = new TreeMap<>();
        for (Lib l : libs) {
            if (l.pkg == null || l.pkg.equals(appPkg) || !Files.exists(l.dir.resolve("R.txt"))) continue;
            for (String line : Files.readAllLines(l.dir.resolve("R.txt"))) {
                String[] p = line.split(" ", 4);
                if (p.length < 4) continue;
                if (!finalSyms.containsKey(p[1] + " " + p[2])) {
                    missing++;
                    missingByPkg.computeIfAbsent(l.pkg, k -> new ArrayList<>()).add(p[1] + "/" + p[2]);
                    continue;
                }
                byPkg.computeIfAbsent(l.pkg, k -> new TreeMap<>()).computeIfAbsent(p[1], k -> new TreeSet<>()).add(p[2]);
            }
        }
        // symbols that an AAR's R.txt lists but no resource defines (R.txt of old AARs list their dependencies'
        // symbols too): left out of that library's R class, as their code cannot have a resource to find
        missingByPkg.forEach((k, v) -> System.out.println("android-resources: " + k + ": " + v.size()
                + " R.txt symbols not in the resource table, left out: " + String.join(" ", v)));
        for (var e : byPkg.entrySet()) {
            StringBuilder sb = new StringBuilder("/* GENERATED by tools/AndroidResources.java from the AAR's R.txt and the app's resource table. */\n");
            sb.append("package ").append(e.getKey()).append(";\n\npublic final class R {\n  private R() {}\n");
            for (var t : e.getValue().entrySet()) {
                sb.append("\n  public static final class ").append(t.getKey()).append(" {\n    private ").append(t.getKey()).append("() {}\n");
                for (String n : t.getValue()) {
                    String k = t.getKey() + " " + n;
                    if (finalKinds.get(k).equals("int[]"))
                        sb.append("    public static int[] ").append(n).append(" = new int[] ").append(finalSyms.get(k)).append(";\n");
                    else
                        sb.append("    public static int ").append(n).append(" = ").append(finalSyms.get(k)).append(";\n");
                    fields++;
                }
                sb.append("  }\n");
            }
            sb.append("}\n");
            Path f = gen.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, sb.toString());
        }
        Files.createDirectories(gen);
        // Only now, with the ids checked and the library R classes written, is the new APK in place and up to date.
        Files.move(Paths.get(apk + ".tmp"), apk, StandardCopyOption.REPLACE_EXISTING);
        writeTestConfig(manifest, apk);
        System.out.printf("android-resources: %d AARs, %d res folders, %d library R classes (%d fields, %d symbols missing), %s in %d ms%n",
                libs.size(), sDirs.size(), byPkg.size(), fields, missing, apk, System.currentTimeMillis() - t0);
    }

    static void writeTestConfig(Path manifest, Path apk) throws IOException {
        String tc = opt("test-config", null);
        if (tc == null) return;
        Path f = Paths.get(tc);
        Files.createDirectories(f.getParent());
        String text = "android_merged_manifest=" + manifest.toAbsolutePath() + "\n"
                + "android_resource_apk=" + apk.toAbsolutePath() + "\n"
                + "android_custom_package=" + manifestPackage(manifest) + "\n";
        if (!Files.exists(f) || !Files.readString(f).equals(text)) Files.writeString(f, text);
    }

    static class Lib {
        Path dir;
        String pkg;
    }

    static final Pattern PKG = Pattern.compile("package=\"([^\"]+)\"");

    static String manifestPackage(Path m) throws IOException {
        Matcher mm = PKG.matcher(Files.readString(m));
        return mm.find() ? mm.group(1) : null;
    }

    static Lib unpack(Path aar, Path dest) throws IOException {
        Lib l = new Lib();
        l.dir = dest;
        Path marker = dest.resolve(".unpacked");
        if (!(Files.exists(marker) && Files.getLastModifiedTime(marker).compareTo(Files.getLastModifiedTime(aar)) >= 0)) {
            deleteTree(dest);
            Files.createDirectories(dest);
            try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(Files.newInputStream(aar)))) {
                for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (!(n.startsWith("res/") || n.equals("AndroidManifest.xml") || n.equals("R.txt"))) continue;
                    Path f = dest.resolve(n).normalize();
                    if (!f.startsWith(dest)) continue;
                    Files.createDirectories(f.getParent());
                    byte[] b = z.readAllBytes();
                    if (n.matches("res/values[^/]*/[^/]+\\.xml")) {
                        String s = new String(b, StandardCharsets.UTF_8);
                        // aapt2's short form for ids; aapt wants <item type="id">
                        s = s.replaceAll("<id\\s+name=(\"[^\"]*\")\\s*/>", "<item type=\"id\" name=$1/>");
                        s = s.replaceAll("<id\\s+name=(\"[^\"]*\")\\s*>\\s*</id>", "<item type=\"id\" name=$1/>");
                        b = s.getBytes(StandardCharsets.UTF_8);
                    }
                    Files.write(f, b);
                }
            }
            Files.writeString(marker, aar.toString());
        }
        Path m = dest.resolve("AndroidManifest.xml");
        l.pkg = Files.exists(m) ? manifestPackage(m) : null;
        return l;
    }

    // type -> field -> id
    static Map<String, Map<String, Integer>> readRJava(Path rJava) throws IOException {
        Map<String, Map<String, Integer>> ids = new LinkedHashMap<>();
        Pattern cls = Pattern.compile("\\bclass (\\w+)\\s*\\{"), fld = Pattern.compile("\\bint (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+)\\s*;");
        String cur = null;
        for (String line : Files.readAllLines(rJava)) {
            Matcher m = cls.matcher(line);
            if (m.find()) { cur = m.group(1); continue; }
            m = fld.matcher(line);
            if (m.find() && cur != null && !cur.equals("R"))
                ids.computeIfAbsent(cur, k -> new LinkedHashMap<>()).put(m.group(1), (int) Long.parseLong(m.group(2).replaceFirst("^0x", ""), m.group(2).startsWith("0x") ? 16 : 10));
        }
        return ids;
    }

    static final Pattern NAME = Pattern.compile("<(\\w[\\w-]*)\\b[^>]*?\\bname=\"([^\"]+)\"[^>]*>");
    static final Pattern TYPE = Pattern.compile("\\btype=\"([^\"]+)\"");
    static final Pattern PLUS_ID = Pattern.compile("@\\+id/([\\w.]+)");

    static void writePublicXml(Map<String, Map<String, Integer>> ids, Path res, Path out) throws IOException {
        // R field (dots and colons as '_') -> real resource name, read from res/
        Map<String, String> names = new HashMap<>();
        try (Stream<Path> s = Files.walk(res)) {
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                String dir = f.getParent().getFileName().toString().split("-")[0];
                String fn = f.getFileName().toString();
                if (dir.equals("values")) {
                    if (fn.equals("public.xml")) continue;
                    Matcher m = NAME.matcher(Files.readString(f));
                    while (m.find()) {
                        String tag = m.group(1), n = m.group(2), type = tag;
                        if (tag.equals("item")) { Matcher t = TYPE.matcher(m.group()); if (!t.find()) continue; type = t.group(1); }
                        else if (tag.endsWith("-array")) type = "array";
                        else if (tag.equals("declare-styleable") || tag.equals("enum") || tag.equals("flag")) continue;
                        names.put(type + " " + n.replace('.', '_').replace(':', '_'), n);
                    }
                } else {
                    names.put(dir + " " + fn.replaceFirst("\\..*$", ""), fn.replaceFirst("\\..*$", ""));
                }
                if (fn.endsWith(".xml")) {
                    Matcher m = PLUS_ID.matcher(Files.readString(f));
                    while (m.find()) names.put("id " + m.group(1).replace('.', '_'), m.group(1));
                }
            }
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!-- GENERATED by tools/AndroidResources.java from the committed R.java -->\n<resources>\n");
        List<String> missing = new ArrayList<>();
        for (var t : ids.entrySet())
            for (var f : t.getValue().entrySet()) {
                String n = names.get(t.getKey() + " " + f.getKey());
                if (t.getKey().equals("id")) {
                    // aapt checks <public> before it has read the layouts' @+id/: declare the id here
                    if (n == null) n = f.getKey();
                    sb.append("  <item type=\"id\" name=\"").append(n).append("\"/>\n");
                }
                if (n == null) { missing.add(t.getKey() + "/" + f.getKey()); continue; }
                sb.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", t.getKey(), n, f.getValue()));
            }
        sb.append("</resources>\n");
        if (!missing.isEmpty()) throw new IllegalStateException("R.java fields with no resource in " + res + ": " + missing);
        Files.createDirectories(out.getParent());
        Files.writeString(out, sb.toString());
    }

    static long newestMtime(Path p) throws IOException {
        if (!Files.exists(p)) return 0;
        try (Stream<Path> s = Files.walk(p)) {
            return s.mapToLong(f -> f.toFile().lastModified()).max().orElse(0);
        }
    }

    static void run(List<String> cmd, Path log) throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        Process p = pb.start();
        String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = p.waitFor();
        // aapt repeats one harmless warning per use of an attribute from fw-extra.apk: keep it out of the build log
        String shown = Arrays.stream(text.split("\n"))
                .filter(l -> !l.contains("is beyond type entryCount") && !l.contains("entry count inconsistent") && !l.isBlank())
                .collect(Collectors.joining("\n"));
        if (log != null) Files.writeString(log, text);
        if (!shown.isEmpty()) System.out.println(shown);
        if (rc != 0) throw new IllegalStateException("failed (" + rc + "): " + String.join(" ", cmd));
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}
