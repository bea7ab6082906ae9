/*
 * Drives BD_CET.main end to end with the same arguments a user would pass, then checks the text
 * reports, CSV summaries and duplicate lists it leaves in the working directory. Each test builds
 * a small tree, runs one or more option combinations, and parses the output with the helpers row,
 * paths and hex. Output names are derived from the tree's folder name, so every test reads back
 * only files its own run produced even though all runs share one working directory. The last parts
 * call generateMessageDigestAlgorithm directly.
 */
package com.garnorio.ondemand;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs BD_CET.main as a user would, on trees made in a temp folder, and reads the files it
 * writes to the working directory (target/test-work, set in the surefire configuration).
 */
class BD_CETTest
{
    /**
     * JUnit gives each test a fresh, uniquely named folder; its name is reused in output file
     * names so that reports from different tests never collide.
     */
    @TempDir
    Path tmp;

    private static void write(Path file, String content) throws Exception
    {
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    private static String read(String name) throws Exception
    {
        // Relative names resolve against the working directory, which is where main writes its
        // output.
        return Files.readString(Paths.get(name));
    }

    /** The columns after the label of the first report row that starts with it. */
    private static List<String> row(String report, String label)
    {
        // Accepts both CRLF and LF endings, since the report uses CRLF.
        for (String line : report.split("\r?\n"))
        {
            if (line.startsWith(label + " "))
            {
                // The whole label is cut off before splitting on whitespace, so labels containing
                // spaces such as "*.Other (no ext)" still yield only the numeric columns.
                return Arrays.asList(line.substring(label.length()).trim().split("\\s+"));
            }
        }
        throw new AssertionError("no row " + label);
    }

    private static String hex(String algorithm, byte[] data) throws Exception
    {
        // Hex-encodes the digest in lowercase, matching the form main writes into reports and CSV
        // files.
        return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(data));
    }

    @Test
    void estimateCountsEachKindOfFile() throws Exception
    {
        write(tmp.resolve("src/a.c"), "int a;\n");
        write(tmp.resolve("src/b.c"), "int a;\n");
        write(tmp.resolve("dependencies/d.c"), "int d;\n");
        write(tmp.resolve("node_modules/m/i.js"), "var i;\n");
        write(tmp.resolve("vendor/v.go"), "package v\n");
        write(tmp.resolve("lib/site-packages/p.py"), "p = 1\n");
        write(tmp.resolve("Makefile"), "all:\n");
        write(tmp.resolve("notes.xyz"), "x\n");
        write(tmp.resolve("LICENSE"), "l\n");
        write(tmp.resolve("package.json"), "{}\n");
        write(tmp.resolve(".cache/h.txt"), "h\n");
        // A link back to src tests that a symlink is only tallied, since the *.c total stays at 3
        // rather than counting src twice.
        Files.createSymbolicLink(tmp.resolve("srclink"), tmp.resolve("src"));

        BD_CET.main(new String[] {"-d", tmp.toString()});

        String report = read("BDSEST_" + tmp.getFileName() + ".txt");
        //                                 unique total MB node vendor v-in-node site dep node-in-dep
        assertEquals(List.of("2", "3", "0", "0", "0", "0", "0", "1", "0"), row(report, "*.c"));
        assertEquals(List.of("1", "1", "0", "1", "0", "0", "0", "0", "0"), row(report, "*.js"));
        assertEquals(List.of("1", "1", "0", "0", "1", "0", "0", "0", "0"), row(report, "*.go"));
        assertEquals(List.of("1", "1", "0", "0", "0", "0", "1", "0", "0"), row(report, "*.py"));
        assertEquals(List.of("1", "1", "0", "0", "0", "0", "0", "0", "0"), row(report, "*.makefile"));
        // Totals equal the sum of the five rows above (2+1+1+1+1 unique, 3+1+1+1+1 total), so the
        // .xyz, extensionless, package.json and hidden .txt files are left out of them.
        assertEquals(List.of("6", "7", "0", "1", "1", "0", "1", "1", "0"), row(report, "Totals"));
        assertEquals("1", row(report, "*.xyz").get(0));
        assertEquals("1", row(report, "*.Other (no ext)").get(0));
        for (String folder : List.of("node_modules", "vendor", "site-packages", "dependencies"))
        {
            assertTrue(report.contains("   " + folder + " : 1"), folder);
        }
        assertTrue(report.contains("   package.json : 1"));
        assertTrue(report.contains("Total Hidden Directories    :          1"));
        assertTrue(report.contains("Total Symlinks              :          1"));

        // The report ends with a CRLF followed by the SHA-1 of all text before it, which this
        // checks by rehashing that prefix.
        int cut = report.lastIndexOf("\r\n");
        assertEquals(hex("SHA-1", report.substring(0, cut).getBytes(StandardCharsets.UTF_8)), report.substring(cut + 2).trim());
    }

    @Test
    void fileNameOptionNamesTheEstimateAndEachSubdirectoryOne() throws Exception
    {
        String out = tmp.getFileName() + "-out";
        write(tmp.resolve("a/x.c"), "x\n");
        write(tmp.resolve("b/y.c"), "y\n");

        BD_CET.main(new String[] {"-d", tmp.toString(), "-f", out});
        // Column 1 is the total count; both .c files fall under one estimate without -s.
        assertEquals("2", row(read(out + ".txt"), "*.c").get(1));

        // With -s each immediate subdirectory gets its own estimate, named with an underscore and
        // the subdirectory name.
        BD_CET.main(new String[] {"-d", tmp.toString(), "-s", "-f", out});
        assertEquals("1", row(read(out + "_a.txt"), "*.c").get(1));
        assertEquals("1", row(read(out + "_b.txt"), "*.c").get(1));
    }

    @Test
    void csvOptionWritesTheDigestsOfEachFile() throws Exception
    {
        byte[] content = "int main;\n".getBytes(StandardCharsets.UTF_8);
        write(tmp.resolve("src/a.c"), "int main;\n");

        BD_CET.main(new String[] {"-d", tmp.toString(), "-c"});

        String csv = read("File Summary - " + tmp.getFileName() + ".csv");
        // Each row is matched from a preceding CRLF, so the check anchors at the start of a row;
        // directory rows leave the size and digest cells empty.
        assertTrue(csv.contains("\r\n\"./src\",\"DIRECTORY\",\"\",\"\",\"\",\"\""));
        // File rows carry a third cell of 0 for this ten-byte file, then MD5, SHA-1 and SHA-256 of
        // the content in that order.
        assertTrue(csv.contains("\r\n\"./src/a.c\",\"FILE\",\"0\",\"" + hex("MD5", content) + "\",\""
                + hex("SHA-1", content) + "\",\"" + hex("SHA-256", content) + "\""), csv);
    }

    @Test
    void duplicatesOptionListsCopiesAndIsEmptyWithoutThem() throws Exception
    {
        write(tmp.resolve("dup/a.c"), "same\n");
        write(tmp.resolve("dup/b.c"), "same\n");
        write(tmp.resolve("none/a.c"), "one\n");
        write(tmp.resolve("none/b.c"), "two\n");

        // Two runs on sibling folders write DUPLICATES_dup.csv and DUPLICATES_none.csv separately.
        BD_CET.main(new String[] {"-d", tmp.resolve("dup").toString(), "-g"});
        BD_CET.main(new String[] {"-d", tmp.resolve("none").toString(), "-g"});

        String sha1 = hex("SHA-1", "same\n".getBytes(StandardCharsets.UTF_8));
        List<String> lines = Files.readAllLines(Paths.get("DUPLICATES_dup.csv"));
        assertEquals("Label,SHA-1,Extension,Path", lines.get(0));
        // The walk order of a.c and b.c is not fixed, so either may be labelled first; only their
        // SHA-1 and extension are pinned.
        assertTrue(lines.get(1).matches("FIRST_FILE," + sha1 + ",c,\\./[ab]\\.c"), lines.get(1));
        assertTrue(lines.get(2).matches("DUPLICATE_FILE," + sha1 + ",c,\\./[ab]\\.c"), lines.get(2));
        assertEquals(3, lines.size());
        // With no duplicates the file is still created but left empty, without even a header.
        assertEquals(0, Files.size(Paths.get("DUPLICATES_none.csv")));
    }

    @Test
    void helpPrintsUsageAndWritesNoReport() throws Exception
    {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try
        {
            BD_CET.main(new String[] {"-d", tmp.toString(), "-h"});
        }
        finally
        {
            // Restoring stdout in finally keeps later tests printing normally even if main throws.
            System.setOut(stdout);
        }
        assertTrue(printed.toString(StandardCharsets.UTF_8).contains("Usage: java -jar bd_cet.jar"));
        // Help ends the run before any estimate is written.
        assertFalse(Files.exists(Paths.get("BDSEST_" + tmp.getFileName() + ".txt")));
    }

    @Test
    void unquotedDirectoryWithASpaceIsRebuilt() throws Exception
    {
        String out = tmp.getFileName() + "-space";
        Path project = tmp.resolve("My Project");
        write(project.resolve("a.c"), "a\n");

        // The path with a space is split across two arguments, as an unquoted shell would pass it;
        // main must rejoin them before -f.
        BD_CET.main(new String[] {"-d", tmp.resolve("My").toString(), "Project", "-f", out});

        String report = read(out + ".txt");
        assertTrue(report.contains("Project Path: " + project), report);
        assertEquals("1", row(report, "*.c").get(1));
    }

    @Test
    void messageDigestsOfAFileAndOfAMissingOne() throws Exception
    {
        Path file = tmp.resolve("abc.txt");
        write(file, "abc");
        assertEquals("900150983cd24fb0d6963f7d28e17f72", BD_CET.generateMessageDigestAlgorithm(file.toString(), "MD5"));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", BD_CET.generateMessageDigestAlgorithm(file.toString(), "SHA-1"));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", BD_CET.generateMessageDigestAlgorithm(file.toString(), "SHA-256"));
        // An unreadable or missing file yields an empty string instead of an exception.
        assertEquals("", BD_CET.generateMessageDigestAlgorithm(tmp.resolve("missing").toString(), "MD5"));
    }

    /** The quoted first cell of each CSV row under the header. */
    private static List<String> paths(String csv)
    {
        // Skips the header, then takes the text between the opening quote and the first
        // quote-comma, which is the path cell.
        return Arrays.stream(csv.split("\r\n")).skip(1).map(line -> line.substring(1, line.indexOf("\","))).toList();
    }

    @Test
    void obfuscateLabelsEachFolderOnceAndMovesTheRootOnPerSubdirectory() throws Exception
    {
        String a = tmp.getFileName() + "-a";
        String b = tmp.getFileName() + "-b";
        write(tmp.resolve(a + "/src/X.java"), "x\n");
        write(tmp.resolve(a + "/src/Y.java"), "x\n");
        write(tmp.resolve(a + "/README"), "r\n");
        write(tmp.resolve(b + "/src/Z.java"), "z\n");

        // With -o, paths are rewritten to numbered labels: one ROOT per subdirectory, and Folder
        // and File numbers per folder.
        BD_CET.main(new String[] {"-d", tmp.toString(), "-s", "-c", "-o", "-g"});

        List<String> inA = paths(read("File Summary - " + a + ".csv"));
        List<String> inB = paths(read("File Summary - " + b + ".csv"));
        // Seven characters is the length of a label like ROOT_01.
        String rootA = inA.get(0).substring(0, 7);
        String rootB = inB.get(0).substring(0, 7);
        // Which subdirectory gets ROOT_01 depends on walk order, so only the pair is compared.
        assertEquals(List.of("ROOT_01", "ROOT_02"), List.of(rootA, rootB).stream().sorted().toList());
        assertEquals(4, inA.size());
        assertTrue(inA.contains(rootA), inA.toString());
        // X and Y share the src folder, so both land under the same Folder_01 with two distinct
        // File numbers.
        assertEquals(2, inA.stream().filter(p -> p.matches(rootA + "/Folder_01/File_0[1-3]\\.java")).distinct().count(), inA.toString());
        // README has no extension, so its label keeps a trailing dot with nothing after it.
        assertEquals(1, inA.stream().filter(p -> p.matches(rootA + "/File_0[1-3]\\.")).count(), inA.toString());
        assertTrue(inB.contains(rootB + "/Folder_01/File_01.java"), inB.toString());

        // The estimate still counts by real extension.
        assertEquals("2", row(read("BDSEST_" + a + ".txt"), "*.java").get(1));
        // The duplicates list keeps real paths even when the CSV paths are renamed.
        assertTrue(read("DUPLICATES_" + a + ".csv").contains("/src/X.java"));
    }

    @Test
    void csvPathsStayDotSlashWhenTheDirectoryEndsInASlash() throws Exception
    {
        String rel = tmp.getFileName() + "-rel";
        // Paths.get with a relative name builds this tree in the working directory, so -d can take
        // a relative path.
        write(Paths.get(rel, "src/A.java"), "a\n");
        write(Paths.get(rel, ".hidden/h"), "h\n");

        BD_CET.main(new String[] {"-d", rel + "/", "-c"});

        List<String> rows = paths(read("File Summary - " + rel + ".csv"));
        // A trailing slash on -d must not change the "./" prefix, for hidden entries as well as
        // normal ones.
        assertTrue(rows.containsAll(List.of("./src", "./src/A.java", "./.hidden", "./.hidden/h")), rows.toString());
    }

    @Test
    void dependenciesTotalStartsAgainInEachSubdirectoryEstimate() throws Exception
    {
        String out = tmp.getFileName() + "-deps";
        for (String sub : List.of("a", "b"))
        {
            write(tmp.resolve(sub + "/dependencies/" + sub + ".c"), sub + "\n");
            write(tmp.resolve(sub + "/package.json"), "{}\n");
        }

        BD_CET.main(new String[] {"-d", tmp.toString(), "-s", "-f", out});

        for (String sub : List.of("a", "b"))
        {
            // Each estimate reports 1, not a running 2, so the dependencies tally is reset between
            // subdirectories.
            assertTrue(read(out + "_" + sub + ".txt").contains("   Total files in 'dependencies' folders : 1"), sub);
        }
    }

    @Test
    void hiddenFilesAreMeasuredButNotCountedAsHiddenDirectories() throws Exception
    {
        write(tmp.resolve(".hidden/a.c"), "a\n");
        write(tmp.resolve(".gitignore"), "target/\n");

        BD_CET.main(new String[] {"-d", tmp.toString()});

        String report = read("BDSEST_" + tmp.getFileName() + ".txt");
        // Only the .hidden folder counts as a hidden directory; the .gitignore file does not.
        assertTrue(report.contains("Total Hidden Directories    :          1"));
        assertEquals("1", row(report, "*.gitignore").get(0));
        // The file inside the hidden folder is still counted under *.c.
        assertEquals("1", row(report, "*.c").get(1));
    }
}
