/*
 * Prepares an Android project for a plain JDK build. main parses k=v arguments into the shared map
 * a, stages source trees and un-shades a jar when asked, explodes AARs and extracts their jars
 * into the class folders, then copies every resource dir through fixXml into a fixed tree that
 * aapt v1 accepts. The static fwAttrs, macros and declaredLocal are filled and read across files,
 * so the framework attrs are dumped and collectMacros runs over all res dirs before any copyFixed
 * call. aapt then writes the .ap_ and R.txt, from which writeR produces one R.java per package,
 * and a properties file for Robolectric ends the run. Skipped details go to notes and are printed
 * only in verbose mode.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build helper run by Maven (exec-maven-plugin, JDK single-file source launch: java AndroidPrep.java k=v ...).
 * Pure JDK, no dependencies.
 *
 *  1. explodes every AAR copied by maven-dependency-plugin (target/aar-files/{main,test}/*.aar) into target/aars/NAME/
 *  2. extracts classes.jar + libs/*.jar of main AARs into target/classes, of test-only AARs into target/test-classes
 *  3. copies the app's res and every AAR's res into target/res-fixed/ and rewrites what Debian's aapt v1 (API 29) rejects
 *     (aapt2-only syntax and attributes newer than the framework we link against)
 *  4. runs aapt v1: R.java for the app package + --extra-packages (own extra packages + every AAR package with resources),
 *     and the resources .ap_
 *  5. writes com/android/tools/test_config.properties for Robolectric (binary resources mode)
 *  6. copies the sources of srcDir, less those that keptOut lists (files, or folders ending in /), into srcIn for the compilers;
 *     the same for the tests (testSrcDir, testKeptOut, testSrcIn)
 */
public class AndroidPrep {
    /**
     * Arguments keyed by the text before their first '='; read only in main.
     */
    static Map<String, String> a = new HashMap<>();
    /**
     * Highest API level whose -vN resource folders copyFixed keeps.
     */
    static int maxApi;
    /**
     * Public framework attr names from aapt's dump; fixXml keeps an android: attr only if it is
     * listed here, or is android:id in non-values files.
     */
    static Set<String> fwAttrs = new HashSet<>();
    /**
     * Macro name to body across all res dirs; putIfAbsent keeps the first definition, so the app's
     * dirs, listed first, win over libraries.
     */
    static Map<String, String> macros = new LinkedHashMap<>();
    static boolean verbose;
    /**
     * Filled by note() during the run and printed only when verbose is true.
     */
    static final List<String> notes = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        // Split at the first '=', so a value may itself contain '='; an argument without '=' makes
        // substring(0, -1) throw.
        for (String s : args) { int i = s.indexOf('='); a.put(s.substring(0, i), s.substring(i + 1)); }
        verbose = Boolean.parseBoolean(a.getOrDefault("verbose", "false"));
        Path aarFiles = Paths.get(a.get("aarFiles"));
        Path work = Paths.get(a.get("work"));
        Path classes = Paths.get(a.get("classes"));
        Path testClasses = Paths.get(a.get("testClasses"));
        String aapt = a.getOrDefault("aapt", "aapt");
        String framework = a.get("framework");
        maxApi = Integer.parseInt(a.getOrDefault("maxApi", "29"));
        long t0 = System.currentTimeMillis();
        // kotlin-maven-plugin runs the unshaded kotlin-compiler, but Maven Central only has the parcelize compiler plugin
        // built for kotlin-compiler-embeddable (refs to org.jetbrains.kotlin.com.intellij.*): rewrite those refs.
        if (a.containsKey("srcIn")) stageSources(Paths.get(a.get("srcDir")), Paths.get(a.get("srcIn")), Paths.get(a.get("keptOut")));
        if (a.containsKey("testSrcIn")) stageSources(Paths.get(a.get("testSrcDir")), Paths.get(a.get("testSrcIn")), Paths.get(a.get("testKeptOut")));
        // unshade returns at once when the output jar is at least as new as the input.
        if (a.containsKey("unshadeIn")) unshade(Paths.get(a.get("unshadeIn")), Paths.get(a.get("unshadeOut")));

        // --- 1+2: explode AARs, extract their classes
        List<Path> libDirs = new ArrayList<>();
        // Main AARs feed classes and test AARs feed testClasses; a missing scope folder is
        // skipped.
        for (String scope : List.of("main", "test")) {
            Path dir = aarFiles.resolve(scope);
            if (!Files.isDirectory(dir)) continue;
            List<Path> aars;
            // Sorted by name so the library order, and with it the later resource priority, is the
            // same on every run.
            try (Stream<Path> s = Files.list(dir)) { aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
            for (Path aar : aars) {
                String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                Path out = work.resolve(name);
                Path stamp = out.resolve(".stamp");
                // Re-explodes only when the stamp is missing or older than the .aar; the stamp is
                // written last, so an unzip that throws leaves no stamp and the next run starts
                // over.
                if (!Files.exists(stamp) || Files.getLastModifiedTime(stamp).compareTo(Files.getLastModifiedTime(aar)) < 0) {
                    // Clearing first keeps entries of an older AAR version from lingering.
                    deleteTree(out);
                    unzip(aar, out, n -> true);
                    Files.writeString(stamp, "");
                }
                Path dest = scope.equals("main") ? classes : testClasses;
                List<Path> jars = new ArrayList<>();
                if (Files.exists(out.resolve("classes.jar"))) jars.add(out.resolve("classes.jar"));
                if (Files.isDirectory(out.resolve("libs")))
                    try (Stream<Path> s = Files.list(out.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add); }
                for (Path j : jars)
                    unzip(j, dest, n -> !(n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)") || n.startsWith("META-INF/versions/")));
                libDirs.add(out);
            }
        }
        log("exploded " + libDirs.size() + " AARs in " + (System.currentTimeMillis() - t0) + " ms");

        // --- 3: framework attrs known to the -I apk (public ones)
        for (String line : run(List.of(aapt, "dump", "resources", framework), null).split("\n")) {
            // Each matching dump line adds one attr name, e.g. a line for android:attr/textSize
            // adds textSize.
            Matcher m = Pattern.compile("spec resource 0x[0-9a-f]+ android:attr/(\\w+): flags=0x40000000").matcher(line);
            if (m.find()) fwAttrs.add(m.group(1));
        }
        // res dirs: app first (highest priority), then the libraries in dependency-plugin order
        Path fixedRoot = work.resolve("_res-fixed");
        // The fixed tree is rebuilt from scratch, so files dropped this run cannot survive from an
        // earlier one.
        deleteTree(fixedRoot);
        List<Path[]> resPairs = new ArrayList<>();   // {source, fixed}
        // appRes may list several dirs joined by the platform path separator; existing ones become
        // app0, app1 and so on, named by the pair count so far, and missing ones are skipped.
        for (String appRes : a.get("appRes").split(File.pathSeparator))
            if (Files.isDirectory(Paths.get(appRes))) resPairs.add(new Path[]{Paths.get(appRes), fixedRoot.resolve("app" + resPairs.size())});
        List<String> libPackages = new ArrayList<>();
        for (Path lib : libDirs) {
            Path res = lib.resolve("res");
            Path rtxt = lib.resolve("R.txt");
            // A res folder holding only empty subfolders counts as no resources.
            boolean hasRes = Files.isDirectory(res) && hasFiles(res);
            boolean hasSymbols = Files.exists(rtxt) && Files.size(rtxt) > 0;
            if (hasRes) resPairs.add(new Path[]{res, fixedRoot.resolve(lib.getFileName().toString())});
            // A library with an R.txt but no res still gets its package listed, so its R class is
            // generated from its own symbols.
            if (hasRes || hasSymbols) {
                String pkg = manifestPackage(lib.resolve("AndroidManifest.xml"));
                // Duplicate packages are kept once, at their first position.
                if (pkg != null && !libPackages.contains(pkg)) libPackages.add(pkg);
            }
        }
        // macros (aapt2-only <macro>) of all res dirs first, so @macro/x can be inlined everywhere
        for (Path[] pr : resPairs) collectMacros(pr[0]);
        int fixedFiles = 0;
        for (Path[] pr : resPairs) fixedFiles += copyFixed(pr[0], pr[1]);
        // aapt1 checks public.xml before it sees the @+id/ of layouts: declare every public id as a value resource too
        for (Path[] pr : resPairs) {
            // Only dirs whose fixed folder name starts with "app" are scanned.
            if (!pr[1].getFileName().toString().startsWith("app")) continue;
            Path pub = pr[1].resolve("values/public.xml");
            if (!Files.exists(pub)) continue;
            // Two alternatives accept type before or after name; the name lands in group 1 or 2,
            // e.g. <public type="id" name="foo"/> yields <item type="id" name="foo"/>.
            Matcher m = Pattern.compile("<public\\s+[^>]*?type=\"id\"[^>]*?name=\"([^\"]+)\"|<public\\s+[^>]*?name=\"([^\"]+)\"[^>]*?type=\"id\"").matcher(Files.readString(pub));
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
            while (m.find()) sb.append("    <item type=\"id\" name=\"").append(m.group(1) != null ? m.group(1) : m.group(2)).append("\"/>\n");
            // Written even when no id matched, giving an empty resources file.
            Files.writeString(pr[1].resolve("values/zz_public_ids_generated.xml"), sb.append("</resources>\n").toString());
        }
        log("res: " + resPairs.size() + " dirs, " + fixedFiles + " files rewritten, " + macros.size() + " macros inlined; "
                + "framework attrs known: " + fwAttrs.size());

        // --- 4: aapt
        Path rDir = Paths.get(a.get("rDir"));
        // Cleared so packages no longer present lose their stale R.java.
        deleteTree(rDir);
        Files.createDirectories(rDir);
        Path ap = Paths.get(a.get("apOut"));
        Files.createDirectories(ap.getParent());
        List<String> extra = new ArrayList<>();
        // Names may be separated by colons, commas or whitespace, e.g. "a.b, c.d" gives a.b and
        // c.d; library packages are appended after them.
        for (String s : a.getOrDefault("extraPackages", "").split("[:,\\s]+")) if (!s.isEmpty()) extra.add(s);
        extra.addAll(libPackages);
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", a.get("manifest"), "-I", framework));
        for (Path[] pr : resPairs) { cmd.add("-S"); cmd.add(pr[1].toString()); }
        if (a.containsKey("assets") && Files.isDirectory(Paths.get(a.get("assets")))) { cmd.add("-A"); cmd.add(a.get("assets")); }
        if (a.containsKey("minSdk")) { cmd.add("--min-sdk-version"); cmd.add(a.get("minSdk")); }
        Path scratchJ = work.resolve("_aapt-J");   // aapt wants -J for --output-text-symbols; its R.java there is not used
        deleteTree(scratchJ);
        Files.createDirectories(scratchJ);
        cmd.addAll(List.of("-J", scratchJ.toString(), "--output-text-symbols", ap.getParent().toString(), "-F", ap.toString()));
        // Split on whitespace only, so an extra argument cannot contain spaces.
        if (a.containsKey("aaptExtra")) cmd.addAll(Arrays.asList(a.get("aaptExtra").trim().split("\\s+")));
        // Saved as a multi-line shell command so the exact aapt call can be rerun by hand.
        Files.writeString(work.resolve("aapt-command.txt"), String.join(" \\\n  ", cmd) + "\n");
        long t1 = System.currentTimeMillis();
        // Output goes to aapt-output.txt; a non-zero exit throws from run and stops the build
        // here.
        run(cmd, work.resolve("aapt-output.txt"));
        log("aapt: " + ap + " + R.txt in " + (System.currentTimeMillis() - t1) + " ms");
        // R.java ourselves, from aapt's R.txt: full R (constants) for the app package and its own extra packages;
        // for each library package only the symbols of the library's own R.txt (like the Android Gradle plugin),
        // which keeps javac's input small (aapt's --extra-packages would write the full table for each of them).
        Path rtxt = ap.getParent().resolve("R.txt");
        List<String[]> all = readRTxt(rtxt);
        Map<String, String> values = new HashMap<>();
        // Keyed by kind, type and name, e.g. "int attr foo", so an int and an int[] of the same
        // name do not clash.
        for (String[] e : all) values.put(e[0] + " " + e[1] + " " + e[2], e[3]);
        List<String> own = new ArrayList<>();
        // The app package comes first and always gets the full table.
        own.add(a.get("customPackage"));
        // Extra packages that belong to no library are treated as the app's own.
        for (String s : extra) if (!libPackages.contains(s)) own.add(s);
        for (String pkg : own) writeR(rDir, pkg, all);
        int missing = 0;
        Map<String, Path> libByPkg = new LinkedHashMap<>();
        // When two AARs share a manifest package, the first in libDirs order supplies the R.txt.
        for (Path lib : libDirs) { String pkg = manifestPackage(lib.resolve("AndroidManifest.xml")); if (pkg != null && libPackages.contains(pkg)) libByPkg.putIfAbsent(pkg, lib); }
        for (Map.Entry<String, Path> e : libByPkg.entrySet()) {
            // Packages already written in full are not overwritten with a partial R.
            if (own.contains(e.getKey())) continue;
            Path lt = e.getValue().resolve("R.txt");
            List<String[]> syms = new ArrayList<>();
            if (Files.exists(lt)) for (String[] s : readRTxt(lt)) {
                String v = values.get(s[0] + " " + s[1] + " " + s[2]);
                // A library symbol missing from the final table, e.g. from a dropped -vN folder,
                // gets a dummy value ("{ }" for int[], else 0), so the library's R field still
                // exists.
                if (v == null) { missing++; note("R: " + e.getKey() + " " + s[1] + "/" + s[2] + " not in the final table (dropped resource) -> dummy"); v = s[0].equals("int[]") ? "{ }" : "0"; }
                syms.add(new String[]{s[0], s[1], s[2], v});
            }
            writeR(rDir, e.getKey(), syms);
        }
        log("R.java: " + own.size() + " own packages (full), " + libByPkg.size() + " library packages (their own symbols; " + missing + " missing -> dummies)");

        // --- 5: Robolectric test config
        if (a.containsKey("testConfig")) {
            Path tc = Paths.get(a.get("testConfig"));
            Files.createDirectories(tc.getParent());
            Properties p = new Properties();
            // Absolute paths let the tests read these files from any working directory.
            p.setProperty("android_resource_apk", ap.toAbsolutePath().toString());
            p.setProperty("android_merged_manifest", Paths.get(a.get("manifest")).toAbsolutePath().toString());
            if (a.containsKey("assets")) p.setProperty("android_merged_assets", Paths.get(a.get("assets")).toAbsolutePath().toString());
            if (a.containsKey("customPackage")) p.setProperty("android_custom_package", a.get("customPackage"));
            try (Writer w = Files.newBufferedWriter(tc)) { p.store(w, "written by build-tools/AndroidPrep.java"); }
        }
        if (verbose) notes.forEach(AndroidPrep::log);
        log("done in " + (System.currentTimeMillis() - t0) + " ms");
    }

    /** the sources that build: every .java and .kt file of src that kept-out.txt does not name */
    static void stageSources(Path src, Path out, Path keptOut) throws IOException {
        List<String> kept = new ArrayList<>();
        // Each non-blank line not starting with # gives its first word, so a line may carry a
        // trailing remark; e.g. "com/x/Foo.kt broken" keeps out com/x/Foo.kt.
        for (String l : Files.readAllLines(keptOut)) { l = l.trim(); if (!l.isEmpty() && !l.startsWith("#")) kept.add(l.split("\\s+")[0]); }
        // Exact file entries are looked up here; entries ending in / are matched by prefix below.
        Set<String> files = new HashSet<>(kept);
        // Cleared first so a file newly kept out does not stay staged.
        deleteTree(out);
        int[] n = {0, 0};
        try (Stream<Path> s = Files.walk(src)) {
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // Separators are turned into / so entries match on any OS.
                String rel = src.relativize(f).toString().replace(File.separatorChar, '/');
                if (!rel.endsWith(".java") && !rel.endsWith(".kt")) continue;
                // E.g. the entry "com/x/" keeps out com/x/A.java and com/x/y/B.kt.
                if (files.contains(rel) || kept.stream().anyMatch(k -> k.endsWith("/") && rel.startsWith(k))) { n[1]++; continue; }
                Path dest = out.resolve(rel);
                Files.createDirectories(dest.getParent());
                // COPY_ATTRIBUTES keeps the source's timestamps on the staged copy.
                Files.copy(f, dest, StandardCopyOption.COPY_ATTRIBUTES);
                n[0]++;
            }
        }
        log("sources: " + n[0] + " in the build, " + n[1] + " kept out (" + keptOut.getFileName() + ")");
    }

    // ---------------------------------------------------------------- res fixing
    static final Pattern QUAL_API = Pattern.compile("-v(\\d+)(?=$|-)");

    static int copyFixed(Path src, Path dst) throws IOException {
        // Counts XML files whose text fixXml changed, not all files copied.
        int[] n = {0};
        List<Path> files;
        try (Stream<Path> s = Files.walk(src)) { files = s.filter(Files::isRegularFile).collect(Collectors.toList()); }
        for (Path f : files) {
            Path rel = src.relativize(f);
            // Only files exactly one folder below the res root are taken; others are skipped.
            if (rel.getNameCount() != 2) continue;               // res/<type-qualifiers>/<file>
            String folder = rel.getName(0).toString();
            Matcher m = QUAL_API.matcher(folder);
            // With maxApi 29, values-v31/x.xml is dropped while values-v28/x.xml is kept.
            if (m.find() && Integer.parseInt(m.group(1)) > maxApi) { note("dropped " + src + "/" + rel + " (API " + m.group(1) + " > " + maxApi + ")"); continue; }
            Path out = dst.resolve(rel);
            Files.createDirectories(out.getParent());
            // Only XML is rewritten; other files are copied byte for byte.
            if (f.toString().endsWith(".xml")) {
                String text = Files.readString(f, StandardCharsets.UTF_8);
                String fixed = fixXml(text, folder, src + "/" + rel);
                Files.writeString(out, fixed, StandardCharsets.UTF_8);
                if (!fixed.equals(text)) n[0]++;
            } else {
                Files.copy(f, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return n[0];
    }

    static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");
    static final Pattern ID_TAG2 = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*>\\s*</id>");
    static final Pattern MACRO_TAG = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);
    /**
     * Group 2 is the attr name of a self-closing <attr name="android:X" .../>; groups 1 and 3 hold
     * other attributes such as format, which the rewrite drops.
     */
    static final Pattern STYLEABLE_ANDROID_ATTR = Pattern.compile("<attr\\s+([^>]*?)name=\"android:(\\w+)\"([^>]*?)/>");
    /**
     * Includes the leading whitespace, so removing an attribute leaves no gap behind.
     */
    static final Pattern XML_ANDROID_ATTR = Pattern.compile("\\s+android:(\\w+)=\"[^\"]*\"");
    /**
     * One alternative for <item>...</item> and one for self-closing items; the name is in group 1
     * or group 2.
     */
    static final Pattern STYLE_ITEM_ANDROID = Pattern.compile("<item\\s+name=\"android:(\\w+)\"[^>]*>.*?</item>|<item\\s+name=\"android:(\\w+)\"[^>]*/>", Pattern.DOTALL);

    static void collectMacros(Path res) throws IOException {
        // A missing res dir contributes no macros.
        if (!Files.isDirectory(res)) return;
        try (Stream<Path> s = Files.walk(res)) {
            // Macros are looked for only in files under values* folders.
            for (Path f : s.filter(p -> p.toString().endsWith(".xml") && p.getParent().getFileName().toString().startsWith("values")).collect(Collectors.toList())) {
                String t = Files.readString(f, StandardCharsets.UTF_8);
                if (!t.contains("<macro")) continue;
                Matcher m = MACRO_TAG.matcher(t);
                while (m.find()) macros.putIfAbsent(m.group(1), m.group(2).trim());
            }
        }
        // macros may point at macros
        for (int round = 0; round < 5; round++)
            for (Map.Entry<String, String> e : macros.entrySet()) e.setValue(inlineMacros(e.getValue()));
    }

    static String inlineMacros(String t) {
        // Quick exit so the regex only runs on text that uses macros.
        if (!t.contains("@macro/")) return t;
        Matcher m = Pattern.compile("@macro/([\\w.]+)").matcher(t);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String v = macros.get(m.group(1));
            // An unknown macro name stays as written; quoteReplacement keeps $ and \ in bodies
            // literal.
            m.appendReplacement(sb, Matcher.quoteReplacement(v != null ? v : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    static String fixXml(String t, String folder, String where) {
        String o = t;
        // aapt2-only <id name="x"/> -> aapt1 <item type="id" name="x"/>
        t = ID_TAG.matcher(t).replaceAll("<item name=\"$1\" type=\"id\"/>");
        t = ID_TAG2.matcher(t).replaceAll("<item name=\"$1\" type=\"id\"/>");
        // aapt2-only <macro>: drop the definitions, inline the uses
        if (t.contains("<macro")) t = MACRO_TAG.matcher(t).replaceAll("");
        t = inlineMacros(t);
        if (folder.startsWith("values")) {
            // aapt2 allows <dimen>30%</dimen>; aapt1 wants an explicit fraction item
            t = t.replaceAll("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*(-?[0-9.]+%p?)\\s*</dimen>", "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
            // declare-styleable entries for android: attrs: no format allowed (aapt1), unknown ones renamed to a local attr
            // android_X so that the library's R.styleable.Foo_android_X field still exists at run time
            Matcher m = STYLEABLE_ANDROID_ATTR.matcher(t);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                String attr = m.group(2);
                String rep;
                // A known attr keeps its android: name with any format stripped; an unknown one
                // becomes android_X.
                if (fwAttrs.contains(attr)) rep = "<attr name=\"android:" + attr + "\"/>";
                else { rep = "<attr name=\"android_" + attr + "\"/>"; note(where + ": android:" + attr + " unknown to framework -> local attr android_" + attr); }
                m.appendReplacement(sb, Matcher.quoteReplacement(rep));
            }
            m.appendTail(sb);
            t = sb.toString();
            // Adds a top-level declaration for each new android_X so aapt1 accepts the styleable
            // reference.
            if (t.contains("name=\"android_")) t = declareLocalAttrs(t);
            // style items that set unknown android: attrs -> dropped
            Matcher si = STYLE_ITEM_ANDROID.matcher(t);
            sb = new StringBuilder();
            while (si.find()) {
                String attr = si.group(1) != null ? si.group(1) : si.group(2);
                // Known items are put back unchanged; unknown ones are removed with their value.
                if (fwAttrs.contains(attr)) si.appendReplacement(sb, Matcher.quoteReplacement(si.group()));
                else { si.appendReplacement(sb, ""); note(where + ": dropped style item android:" + attr); }
            }
            si.appendTail(sb);
            t = sb.toString();
        } else {
            // aapt1 rejects forward references @id/x to an id created later in the file by @+id/x: make every use create it
            t = t.replace("\"@id/", "\"@+id/");
            // layouts, colors, drawables...: drop XML attributes android:X unknown to the framework
            Matcher m = XML_ANDROID_ATTR.matcher(t);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                // android:id is kept even if the dump does not list it.
                if (fwAttrs.contains(m.group(1)) || m.group(1).equals("id")) m.appendReplacement(sb, Matcher.quoteReplacement(m.group()));
                else { m.appendReplacement(sb, ""); note(where + ": dropped attribute android:" + m.group(1)); }
            }
            m.appendTail(sb);
            t = sb.toString();
        }
        return t;
    }

    /**
     * Shared across all files, so each android_X is declared once in the whole fixed tree, in the
     * first file that uses it.
     */
    static final Set<String> declaredLocal = new HashSet<>();

    /** a local attr android_X referenced in a styleable must be declared once (format-less top-level attrs are not allowed). */
    static String declareLocalAttrs(String t) {
        // Matches only the exact form fixXml writes for renamed attrs.
        Matcher m = Pattern.compile("<attr name=\"(android_\\w+)\"/>").matcher(t);
        StringBuilder decl = new StringBuilder();
        Set<String> here = new HashSet<>();
        // here drops repeats within one file; declaredLocal drops names declared in earlier files.
        while (m.find()) if (here.add(m.group(1)) && declaredLocal.add(m.group(1)))
            decl.append("\n    <attr name=\"").append(m.group(1)).append("\" format=\"reference|string|color|dimension|boolean|integer|float|fraction\"/>");
        if (decl.length() == 0) return t;
        int i = t.indexOf("<resources");
        int j = t.indexOf('>', i);
        // The declarations go right after the closing '>' of the <resources> start tag.
        return t.substring(0, j + 1) + decl + t.substring(j + 1);
    }

    // ---------------------------------------------------------------- R
    static List<String[]> readRTxt(Path f) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String line : Files.readAllLines(f)) {
            line = line.trim();
            if (line.isEmpty()) continue;
            // A limit of 4 keeps a value such as "{ 0x1, 0x2 }" in one part; lines with fewer
            // parts are skipped.
            String[] parts = line.split(" ", 4);       // int|int[]  type  name  value
            if (parts.length == 4) out.add(parts);
        }
        return out;
    }

    static void writeR(Path rDir, String pkg, List<String[]> syms) throws IOException {
        // TreeMap writes the nested classes sorted by type name, e.g. attr before id before
        // string.
        Map<String, StringBuilder> byType = new TreeMap<>();
        for (String[] s : syms) {
            StringBuilder sb = byType.computeIfAbsent(s[1], k -> new StringBuilder());
            // An int[] value is already a braced list, so it is pasted as the array initializer.
            if (s[0].equals("int[]")) sb.append("    public static final int[] ").append(s[2]).append(" = ").append(s[3]).append(";\n");
            else sb.append("    public static final int ").append(s[2]).append(" = ").append(s[3]).append(";\n");
        }
        StringBuilder j = new StringBuilder("/* generated by build-tools/AndroidPrep.java from aapt's R.txt */\npackage ").append(pkg).append(";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> e : byType.entrySet())
            j.append("  public static final class ").append(e.getKey()).append(" {\n").append(e.getValue()).append("  }\n");
        j.append("}\n");
        // E.g. com.example.app is written to com/example/app/R.java under rDir.
        Path out = rDir.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, j.toString());
    }

    // ---------------------------------------------------------------- un-shading a Kotlin compiler plugin jar
    static final byte[] SHADED = "org/jetbrains/kotlin/com/intellij/".getBytes(StandardCharsets.US_ASCII);
    static final byte[] PLAIN = "com/intellij/".getBytes(StandardCharsets.US_ASCII);
    static final byte[] SHADED_DOT = "org.jetbrains.kotlin.com.intellij.".getBytes(StandardCharsets.US_ASCII);
    static final byte[] PLAIN_DOT = "com.intellij.".getBytes(StandardCharsets.US_ASCII);

    static void unshade(Path in, Path out) throws IOException {
        // Up to date when the output is at least as new as the input.
        if (Files.exists(out) && Files.getLastModifiedTime(out).compareTo(Files.getLastModifiedTime(in)) >= 0) return;
        Files.createDirectories(out.getParent());
        int n = 0;
        try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(in));
             ZipOutputStream zout = new ZipOutputStream(Files.newOutputStream(out))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                byte[] data = zin.readAllBytes();
                // rewriteClass returns the same array when nothing changed, so the identity test
                // counts rewritten classes only; other entries are copied as they are.
                if (e.getName().endsWith(".class")) { byte[] d2 = rewriteClass(data); if (d2 != data) n++; data = d2; }
                // A fresh entry with only the name, so sizes and compression are computed anew on
                // write.
                ZipEntry o = new ZipEntry(e.getName());
                zout.putNextEntry(o);
                zout.write(data);
                zout.closeEntry();
            }
        }
        log("un-shaded " + n + " classes: " + out);
    }

    static byte[] rewriteClass(byte[] c) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(c));
        ByteArrayOutputStream bo = new ByteArrayOutputStream(c.length + 256);
        DataOutputStream out = new DataOutputStream(bo);
        // Magic number, minor and major version are copied as they are.
        out.writeInt(in.readInt()); out.writeShort(in.readUnsignedShort()); out.writeShort(in.readUnsignedShort());
        // Pool entries are numbered from 1 up to count minus 1.
        int count = in.readUnsignedShort(); out.writeShort(count);
        boolean changed = false;
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte(); out.writeByte(tag);
            switch (tag) {
                case 1: {
                    // Tag 1 is a UTF-8 string entry with a two-byte length prefix; only these are
                    // rewritten.
                    byte[] s = new byte[in.readUnsignedShort()]; in.readFully(s);
                    // Slash form first, then dot form; both patterns are ASCII, so replacing bytes
                    // keeps valid modified UTF-8.
                    byte[] r = replace(replace(s, SHADED, PLAIN), SHADED_DOT, PLAIN_DOT);
                    if (r != s) changed = true;
                    // The new length is written, since the replacement is shorter than the match.
                    out.writeShort(r.length); out.write(r); break;
                }
                case 3: case 4: out.writeInt(in.readInt()); break;
                // Long and double entries take two pool slots, so the next index is skipped.
                case 5: case 6: out.writeLong(in.readLong()); i++; break;
                case 7: case 8: case 16: case 19: case 20: out.writeShort(in.readUnsignedShort()); break;
                case 9: case 10: case 11: case 12: case 17: case 18: out.writeInt(in.readInt()); break;
                case 15: out.writeByte(in.readUnsignedByte()); out.writeShort(in.readUnsignedShort()); break;
                // An unknown tag cannot be sized, so the class cannot be copied safely past it.
                default: throw new IOException("bad constant pool tag " + tag);
            }
        }
        // An unchanged class is returned as the original array.
        if (!changed) return c;
        // Fields, methods and attributes refer to pool entries by index, which the rewrite keeps,
        // so the rest is copied untouched.
        out.write(in.readAllBytes());
        out.flush();
        return bo.toByteArray();
    }

    static byte[] replace(byte[] s, byte[] from, byte[] to) {
        int i = indexOf(s, from, 0);
        // Returning s itself on no match lets callers detect a change by identity.
        if (i < 0) return s;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        int last = 0;
        // Replaces non-overlapping matches left to right, e.g. "ab" in "abab" is replaced twice.
        while (i >= 0) { o.write(s, last, i - last); o.write(to, 0, to.length); last = i + from.length; i = indexOf(s, from, last); }
        o.write(s, last, s.length - last);
        return o.toByteArray();
    }

    static int indexOf(byte[] s, byte[] f, int from) {
        outer:
        for (int i = from; i <= s.length - f.length; i++) { for (int j = 0; j < f.length; j++) if (s[i + j] != f[j]) continue outer; return i; }
        return -1;
    }

    // ---------------------------------------------------------------- utils
    static String manifestPackage(Path manifest) throws IOException {
        // No manifest gives null, which callers skip.
        if (!Files.exists(manifest)) return null;
        // DOTALL and [^>]*? let package sit on a later line while staying inside the <manifest
        // start tag.
        Matcher m = Pattern.compile("<manifest[^>]*?\\spackage=\"([^\"]+)\"", Pattern.DOTALL).matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    static boolean hasFiles(Path dir) throws IOException {
        // True as soon as any regular file is found at any depth.
        try (Stream<Path> s = Files.walk(dir)) { return s.anyMatch(Files::isRegularFile); }
    }

    static void unzip(Path zip, Path dest, java.util.function.Predicate<String> filter) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || !filter.test(e.getName())) continue;
                // An entry whose normalized path lands outside dest is skipped.
                Path out = dest.resolve(e.getName()).normalize();
                if (!out.startsWith(dest)) continue;
                Files.createDirectories(out.getParent());
                // REPLACE_EXISTING lets a later jar overwrite a same-named entry of an earlier
                // one, so jar order decides.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        // Reverse order deletes children before their parent folders.
        try (Stream<Path> s = Files.walk(p)) { for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x); }
    }

    static String run(List<String> cmd, Path outFile) throws IOException, InterruptedException {
        // stderr is merged into stdout and read fully before waitFor, so the process cannot stall
        // on a full pipe.
        Process pr = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(pr.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = pr.waitFor();
        // The output is saved before the exit code is checked, so it is kept on failure too.
        if (outFile != null) Files.writeString(outFile, out);
        if (rc != 0) {
            System.err.println(out);
            // The full output goes to stderr, and the exception ends main.
            throw new IllegalStateException("command failed (" + rc + "): " + String.join(" ", cmd));
        }
        return out;
    }

    static void note(String s) { notes.add(s); }
    static void log(String s) { System.out.println("[AndroidPrep] " + s); }
}
