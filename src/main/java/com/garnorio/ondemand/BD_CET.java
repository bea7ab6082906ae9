/*
 * Walks a directory tree, sorts each file into buckets by extension and by the folders its path
 * passes through, and writes a fixed-width text estimate of file counts and sizes. It can also
 * write a CSV of per-path sizes and digests and a CSV of files that share content. main reads the
 * options and then, for each scan root, calls traverseDirs, which recurses and hands each file to
 * checkExtension to fill the shared counter maps and the CSV builder. outputReport and the CSV
 * writers then read that state, and reset clears it and reloads the config before the next root,
 * so a root's outputs must be written before reset runs.
 */
package com.garnorio.ondemand;

import com.garnorio.ondemand.object.ObfuscatedPath;

import gnu.trove.iterator.TObjectDoubleIterator;
import gnu.trove.iterator.TObjectIntIterator;
import gnu.trove.map.hash.TObjectDoubleHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * One instance runs the whole program on a single thread. Every counter is an instance field that
 * traverseDirs and checkExtension fill and the output methods read, so the instance holds the
 * state of one scan root at a time.
 */
public class BD_CET
{

    // Version
    private String version = "v2.1.0.0 09/30/2020";

    // Global HashMaps
    private TObjectIntHashMap < String > sourceFileExtTotalCounts = new TObjectIntHashMap < String > ();
    /**
     * Per-extension file counts where the lowercased path contains node_modules or
     * bower_components as a plain substring, so a folder named my_node_modules_old also counts.
     */
    private TObjectIntHashMap < String > nodeModulesFileExtTotalCounts = new TObjectIntHashMap < String > ();
    /**
     * Per-extension counts for files under a /vendor/ or /vendors/ segment, filled only when the
     * path did not already fall in the node bucket, so a vendor file is never counted in both.
     */
    private TObjectIntHashMap < String > vendorFileNotNodeModulesExtTotalCounts = new TObjectIntHashMap < String > ();
    /**
     * Subset of the node bucket, keyed the same way, for paths where a vendor segment appears
     * after node_modules, such as node_modules/pkg/vendor/a.js.
     */
    private TObjectIntHashMap < String > vendorInNodeModulesFileExtTotalCounts = new TObjectIntHashMap < String > ();
    /**
     * Per-extension counts under a /site-packages/ segment, filled only when neither the node nor
     * the vendor bucket took the file.
     */
    private TObjectIntHashMap < String > pythonSitePackagesFileExtTotalCounts = new TObjectIntHashMap<String>();
    /**
     * Per-extension counts for files under a dependencies or build_dependencies segment with no
     * node_modules after the first dependencies match. This bucket is separate from the
     * node/vendor/site-packages chain.
     */
    private TObjectIntHashMap < String > dependenciesFolderFileExtTotalCounts = new TObjectIntHashMap < String > ();
    /**
     * Per-extension counts for dependencies files that have node_modules later in the path.
     * Together with the map above, it counts each dependencies file exactly once.
     */
    private TObjectIntHashMap < String > nodeModuleInDependenciesFileExtTotalCounts = new TObjectIntHashMap < String > ();
    /**
     * Raw JSON array read by loadSha1; each element's checksum field is copied into sha1Library.
     */
    private JSONArray sha1LibraryArray;
    /**
     * Maps a checksum string to the number of times it appeared in the loaded list. Both load
     * methods and reset start it from a new empty map.
     */
    private TObjectIntHashMap < String > sha1Library; //Stores the loaded checksums
    /**
     * Text of the File Summary CSV. It is null until the first traverseDirs call writes the
     * header, and reset sets it back to null so each root gets its own header. traverseDirs
     * appends the path and type columns of each row, and checkExtension appends the size and
     * digest columns for files.
     */
    private StringBuilder identifierStringBuilder;
    /**
     * Sum of whole-KB sizes per extension or matched partial. Each file is truncated to KB before
     * it is added, so a file under 1024 bytes adds nothing here.
     */
    private TObjectDoubleHashMap < String > hmExtTotalKBs = new TObjectDoubleHashMap < String > ();
    /**
     * Keys are extension + "_" + MD5, and values are the number of copies. calcTotalUnique counts
     * keys per extension, which gives the number of distinct contents.
     */
    private TObjectIntHashMap < String > hmExtUniques = new TObjectIntHashMap < String > ();
    /**
     * Counts for files whose extension is not in the config and whose name contains no partial.
     * Names without a dot are pooled under the key "Other".
     */
    private TObjectIntHashMap < String > hmOthersCounts = new TObjectIntHashMap < String > ();
    /**
     * Lowercased values of the config's other elements. A filename that contains one of them is
     * counted under that value instead of under its extension.
     */
    private ArrayList < String > alToTestOthers = new ArrayList < String > ();
    /**
     * Whole-KB size sums for the same keys as hmOthersCounts; calcTotalMBs and the Others section
     * of the report read it.
     */
    private TObjectDoubleHashMap < String > hmOthersTotalKBs = new TObjectDoubleHashMap < String > ();
    /**
     * Seeded with 0 for each configured file name. Only exact matches on the lowercased filename
     * increment it, so names that are not configured never become keys.
     */
    private TObjectIntHashMap < String > hmInterestingFileCounts = new TObjectIntHashMap < String > ();
    /**
     * Seeded with 0 for each configured folder name. It is incremented when the last segment of a
     * traversed directory, lowercased, equals a key.
     */
    private TObjectIntHashMap < String > hmInterestingFolderCounts = new TObjectIntHashMap < String > ();
    /**
     * SHA-1 hex mapped to the paths that have it, in traversal order. It is filled only when the
     * duplicates report is on, and outputDuplicateFiles reads it.
     */
    private HashMap < String , List < String > > sha1Mapping = new HashMap < String , List < String > > ();
    private HashMap < String , List < String > > sha256Mapping = new HashMap < String , List < String > > ();

    // Obfuscation
    Map<String, ObfuscatedPath> map = new HashMap<>();
    /**
     * Number for the next ROOT_nn name. reset does not restore it, so with -s the successive roots
     * get ROOT_01, ROOT_02 and so on.
     */
    private int rootCount = 1;
    /**
     * Number for the next Folder_nn name. It restarts at 1 in reset, so numbering is per root.
     */
    private int obfuscatedFolderCount = 1;
    /**
     * Number for the next File_nn name; reset also restarts it at 1 for each root.
     */
    private int obfuscatedFileCount = 1;

    /**
     * The -d value exactly as typed. traverseDirs and checkExtension strip it from entry paths to
     * make them relative.
     */
    private String strBasePath = "";
    /**
     * Absolute, normalized form of the current root. main sets it before each traverseDirs call,
     * and traverseDirs replaces it with "." in the CSV paths.
     */
    private String folderBasePath = "";

    // Global Counters
    private int iHiddenDirs = 0;
    /**
     * Counts every symbolic link entry, whether it points to a file, a directory or nothing.
     */
    private int iSymlinks = 0;
    /**
     * Files in the node bucket whose lowercased path ends with the letters js. This is a suffix
     * test on the whole path, so .js and .mjs match but .json does not.
     */
    private int isNodeModuleJavaScript = 0;
    private int isBowerComponentJavaScript = 0;
    private int isBowerLib = 0;
    /**
     * The counters from here to the end of the group are file counts for the folder-name tests in
     * checkExtension. Each test is a substring test on the whole lowercased path, so one file can
     * add to several counters.
     */
    private int totalNodeModuleFiles = 0;
    private int totalNodeJSFolderFiles = 0;
    private int totalNode_JSFolderFiles = 0;
    private int totalNodeDotJSFolderFiles = 0;
    private int isJsFileInNodeJSFolder = 0;
    private int isJsFileInNode_JSFolder = 0;
    private int isJsFileInNodeDotJSFolder = 0;
    private int totalPythonSitePackageFiles = 0;
    private int totalDependenciesFolderFiles = 0;
    private int totalNodeInDependenciesFolderFiles = 0;

    /**
     * These names are matched against lowercased paths with forward slashes, so they are kept in
     * lowercase.
     */
    private String node_modules = "node_modules";
    private String nodejs = "nodejs";
    private String node_js = "node_js";
    private String nodeDotJs = "node.js";
    private String bower_components = "bower_components";
    private String vendor = "vendor";
    private String vendors = "vendors";
    private String bower_slash_lib = "bower/lib";
    private String bower_backslash_lib = "bower\\lib";
    private String js = "js";
    private final String site_packages = "site-packages";
    private final String pyVersionRegex = "Python[0-9].[0-9]";
    private final String dependencies = "dependencies";
    private final String build_dependencies = "build_dependencies";

    // Global output separators
    private String doubleLine = "=============================================================================================================================================================================================================";
    private String singleLine = "-------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------";
    /**
     * English-locale formatter that main sets before any report is built. The report cuts count
     * columns at "." with substringBefore; for an int there is no point, so the whole grouped
     * number remains.
     */
    private NumberFormat numberFormatter;

    // Totals
    private int iTotalSourceFiles = 0;
    private int iTotalBinaryFiles = 0;
    private int iTotalOtherFiles = 0;
    private double dTotalSourceMB = 0.0;
    private double dTotalBinaryMB = 0.0;
    private double dTotalOtherMB = 0.0;

    // Private variables for report output
    private long startTime = 0;

    /**
     * Column titles shared by the three tables of the report.
     */
    private String filesInNodeModules = node_modules;
    private String vendorFiles = vendor;
    private String vendorFilesInNodeModules = vendor + "-in-node";
    private final String sitePackagesTitle = "site-packages";
    private final String dependenciesTitle = "dependencies";
    private final String nodeInDependenciesTitle = "node-in-dependencies";

    //Duplicate & Sha Generation Global Variables
    private String messageDigestAlgorithmMD5 = "MD5";
    private String messageDigestAlgorithmSHA1 = "SHA-1";
    private String messageDigestAlgorithmSHA256 = "SHA-256";
    /**
     * Set by main from -g. When true, checkExtension also computes SHA-1 and SHA-256 and records
     * paths by SHA-1.
     */
    private boolean generateDuplicatesReport = false;
    /**
     * Set by main from -c. When true, the SHA-1 and SHA-256 columns are filled and the builder is
     * written out for each root.
     */
    private boolean generateCsvFiles = false;
    /**
     * Set by main from -o. When true, the CSV path column uses generated names in place of the
     * real path.
     */
    private boolean obfuscatePaths = false;

    // Configuration file
    private static final String CONFIG_FILE = "resources/config.xml";
    private static final String SHA1_FILE = "tmp/sha1.json";
    private static final String FULL_CHECKSUM_LIST = "tmp/sha1.txt";

    /**
     * Resets & initializes the global variables for reuse
     *
     * @return void
     */
    private void reset()
    {
        // Replaces the per-root maps and counters so the next root starts empty. This covers the
        // config-seeded maps, which is why loadConfig must run last and seed them again.
        this.sourceFileExtTotalCounts = new TObjectIntHashMap < String > ();
        this.nodeModulesFileExtTotalCounts = new TObjectIntHashMap < String > ();
        this.vendorFileNotNodeModulesExtTotalCounts = new TObjectIntHashMap < String > ();
        this.vendorInNodeModulesFileExtTotalCounts = new TObjectIntHashMap < String > ();
        this.sha1Library = new TObjectIntHashMap < String > ();
        this.hmExtTotalKBs = new TObjectDoubleHashMap < String > ();
        this.hmExtUniques = new TObjectIntHashMap < String > ();
        this.hmOthersCounts = new TObjectIntHashMap < String > ();
        this.alToTestOthers = new ArrayList < String > ();
        this.hmOthersTotalKBs = new TObjectDoubleHashMap < String > ();
        this.hmInterestingFileCounts = new TObjectIntHashMap < String > ();
        this.hmInterestingFolderCounts = new TObjectIntHashMap < String > ();
        this.sha1Mapping = new HashMap < String , List < String > > ();
        this.sha256Mapping = new HashMap < String , List < String > > ();
        this.iHiddenDirs = 0;
        this.iSymlinks = 0;
        this.isNodeModuleJavaScript = 0;
        this.isBowerComponentJavaScript = 0;
        this.isBowerLib = 0;
        this.totalNodeModuleFiles = 0;
        this.totalNodeJSFolderFiles = 0;
        this.totalNode_JSFolderFiles = 0;
        this.totalNodeDotJSFolderFiles = 0;
        this.isJsFileInNodeJSFolder = 0;
        this.isJsFileInNode_JSFolder = 0;
        this.isJsFileInNodeDotJSFolder = 0;
        this.iTotalSourceFiles = 0;
        this.iTotalBinaryFiles = 0;
        this.iTotalOtherFiles = 0;
        this.dTotalSourceMB = 0.0;
        this.dTotalBinaryMB = 0.0;
        this.dTotalOtherMB = 0.0;
        this.totalPythonSitePackageFiles = 0;
        this.totalDependenciesFolderFiles = 0;
        this.totalNodeInDependenciesFolderFiles = 0;
        this.pythonSitePackagesFileExtTotalCounts = new TObjectIntHashMap<String>();
        this.dependenciesFolderFileExtTotalCounts = new TObjectIntHashMap<String>();
        this.nodeModuleInDependenciesFileExtTotalCounts = new TObjectIntHashMap<String>();

        // Generated folder and file numbers restart per root and the name map is emptied.
        // rootCount is not reset, so each root still gets a new ROOT number.
        this.obfuscatedFolderCount = 1;
        this.obfuscatedFileCount = 1;
        this.map = new HashMap<String, ObfuscatedPath>();

        // Setting the builder to null makes the next traverseDirs call write a fresh CSV header.
        this.identifierStringBuilder = null;

        this.folderBasePath = "";
        // Re-seeds the extension, partial and interesting-name maps that were emptied above;
        // without this step every file of the next root would land in Others.
        loadConfig();
    }

    /**
     * Traverses the directories of the scanned project and identifies all folders and file data
     *
     * @param parentPath
     * @return void
     * @throws IOException
     */
    private void traverseDirs(Path parentPath) throws IOException
    {

        // The header row is written only once per root: the builder is null on the first call and
        // after reset, and the recursive calls find it already set.
        if (identifierStringBuilder == null) {
            identifierStringBuilder = new StringBuilder();
            identifierStringBuilder.append("\"Path\"");
            identifierStringBuilder.append(",");
            identifierStringBuilder.append("\"Type\"");
            identifierStringBuilder.append(",");
            identifierStringBuilder.append("\"Size\"");
            identifierStringBuilder.append(",");
            identifierStringBuilder.append("\"MD5\"");
            identifierStringBuilder.append(",");
            identifierStringBuilder.append("\"SHA-1\"");
            identifierStringBuilder.append(",");
            identifierStringBuilder.append("\"SHA-256\"");
        }

        // Entries come in directory-stream order, which is not sorted. That order sets the CSV row
        // order and decides which copy the duplicates report labels FIRST_FILE.
        try (DirectoryStream < Path > stream = Files.newDirectoryStream(parentPath))
        {
            for (Path currentPath : stream)
            {

                // This turns an absolute entry path into a "."-relative one with forward slashes.
                // For example, with folderBasePath "/home/x/proj", "/home/x/proj/src/a.c" becomes
                // "./src/a.c". The second replace handles the path given on the command line, in
                // the form the listed entries carry it ("./" as ".", "dir/" as "dir"), and the
                // slash swap gives the same form for Windows paths.
                String outPath = currentPath.toString().replace(folderBasePath, ".").replace(Paths.get(strBasePath).toString(), ".").replaceAll("\\\\", "/");
                // Built from the real path rather than outPath, so the isFile checks below look at
                // the disk even when the path shown is generated.
                File file = new File(currentPath.toString());

                // Keeps the unmasked relative path for the console diagnostic below.
                String check = outPath;
                // With -o, the relative path is replaced by generated names. The name map lives
                // for the whole root, so a folder reached again by later entries reuses the name
                // it got first.
                if(obfuscatePaths) {
                    outPath = obfuscatePath(outPath, file.isFile());
                }

                if(outPath.equalsIgnoreCase("ROOT_1")) {
                    System.out.println(String.format("%-20s %-100s", "Current:", currentPath.toString()));
                    System.out.println(String.format("%-20s %-100s", "Out path:", outPath));
                    System.out.println(String.format("%-20s %-100s", "Check:", check));
                    System.out.println();
                }


                // Each entry starts on a new CRLF-separated row after the header. The remaining
                // columns are appended by whichever branch below handles the entry.
                identifierStringBuilder.append("\r\n");
                identifierStringBuilder.append("\"" + outPath + "\"");
                identifierStringBuilder.append(",");

                //Hidden Directories
                if (Files.isHidden(currentPath))
                {
                    // Files.isHidden is tested first, and this counter goes up for hidden
                    // directories only. Hidden directories are still traversed, and hidden
                    // regular files are still measured and classified.
                    if (Files.isDirectory(currentPath))
                    {
                        // Counted here once per hidden directory, and the directory is still
                        // traversed so its files are measured.
                        this.iHiddenDirs ++;
                        identifierStringBuilder.append("\"HIDDEN\"");
                        identifierStringBuilder.append(",");
                        identifierStringBuilder.append("\"\"");
                        identifierStringBuilder.append(",");
                        identifierStringBuilder.append("\"\"");
                        identifierStringBuilder.append(",");
                        identifierStringBuilder.append("\"\"");
                        identifierStringBuilder.append(",");
                        identifierStringBuilder.append("\"\"");
                        // Recurses with the same builder and maps, so files under hidden
                        // directories are counted like any others.
                        traverseDirs(currentPath);
                    }
                    else
                    {
                        try
                        {
                            // Only hidden regular files are measured: checkExtension adds the size
                            // and digest columns and classifies the file.
                            if (file.isFile())
                            {
                                identifierStringBuilder.append("\"HIDDEN/FILE\"");
                                identifierStringBuilder.append(",");
                                this.checkExtension(currentPath.toString());
                                continue;
                            }
                        }
                        catch (Exception e)
                        {
                        }
                    }
                    continue;
                }

                //Symbolic Links
                if (Files.isSymbolicLink(currentPath))
                {
                    this.iSymlinks ++;
                    String type = null;
                    try
                    {
                        // File.isFile follows the link, so a link to a regular file is measured,
                        // hashed and classified through its link path, as if it were a file in
                        // this folder.
                        if (file.isFile())
                        {
                            type = "\"SYMBOLIC_LINK/FILE\"";
                            identifierStringBuilder.append(type);
                            identifierStringBuilder.append(",");
                            this.checkExtension(currentPath.toString());
                        }
                    }
                    catch (Exception e)
                    {
                    }
                    // type stays null for links to directories and for links whose target is
                    // missing. Those rows get the plain label and no size or digest columns.
                    if(type == null){
                        identifierStringBuilder.append("\"SYMBOLIC_LINK\"");
                        identifierStringBuilder.append(",");
                    }
                    continue;
                }

                //Directories
                if (Files.isDirectory(currentPath))
                {
                    // Check on folder names
                    String[] aPathParts = StringUtils.split(currentPath.toString(), File.separator);
                    String dir = aPathParts[aPathParts.length - 1].toLowerCase();

                    // Files.isHidden already reports dot names on Unix-like systems but checks an
                    // attribute on Windows, so this branch catches dot-named directories there.
                    // They are labeled and traversed like hidden directories.
                    if (dir.startsWith("."))
                    {
                        this.iHiddenDirs ++;
                        identifierStringBuilder.append("\"HIDDEN\"");
                        identifierStringBuilder.append(",");
                        identifierStringBuilder.append("\"\"");
                        identifierStringBuilder.append(",");
                        identifierStringBuilder.append("\"\"");
                        identifierStringBuilder.append(",");
                        identifierStringBuilder.append("\"\"");
                        identifierStringBuilder.append(",");
                        identifierStringBuilder.append("\"\"");

                        traverseDirs(currentPath);
                        continue;
                    }

                    // contains checks the name against the names seeded from the config, so
                    // adjustValue only ever raises an existing zero entry and never adds a folder
                    // name.
                    if (this.hmInterestingFolderCounts.contains(dir))
                    {
                        this.hmInterestingFolderCounts.adjustValue(dir, 1);
                    }
                    identifierStringBuilder.append("\"DIRECTORY\"");
                    identifierStringBuilder.append(",");
                    identifierStringBuilder.append("\"\"");
                    identifierStringBuilder.append(",");
                    identifierStringBuilder.append("\"\"");
                    identifierStringBuilder.append(",");
                    identifierStringBuilder.append("\"\"");
                    identifierStringBuilder.append(",");
                    identifierStringBuilder.append("\"\"");
                    
                    // Every non-hidden directory is traversed with the same shared state, depth
                    // first.
                    traverseDirs(currentPath);
                    continue;
                }
                else if (Files.isRegularFile(currentPath))
                {
                    identifierStringBuilder.append("\"FILE\"");
                    identifierStringBuilder.append(",");
                    // checkExtension appends the size and digest columns that complete this row
                    // and updates every counter for the file.
                    this.checkExtension(currentPath.toString());
                    continue;
                }
            }
        }
        catch (IOException e)
        {
            // The failure only ends this directory's loop. Because each recursive call has its own
            // try, the caller goes on with its next sibling.
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects the immediate subdirectories of the given path
     *
     * @param parentPath
     * @return The list of child directories
     * @throws IOException
     */
    private ArrayList<Path> getChildPaths(Path parentPath) throws IOException
    {
        // Only the immediate subdirectories, hidden ones included. Files directly in the root are
        // not collected, so with -s they appear in no estimate.
        ArrayList<Path> childPaths = new ArrayList<>();

        try (DirectoryStream < Path > stream = Files.newDirectoryStream(parentPath))
        {
            for (Path currentPath : stream)
            {
                if (Files.isDirectory(currentPath))
                {
                    childPaths.add(currentPath);
                }
            }
        }
        catch (IOException e)
        {
            // If listing fails, the directories gathered so far are still returned.
            e.printStackTrace();
        }

        return childPaths;
    }

    /**
     *
     * @param path
     * @param messageDigestAlgorithm "MD5", "SHA-1" or "SHA-256"
     * @return A String holding the generated MD5, SHA-1 or SHA-256 digest
     * @throws NoSuchAlgorithmException
     * @throws IOException
     */
    public static String generateMessageDigestAlgorithm(String path, String messageDigestAlgorithm) throws NoSuchAlgorithmException, IOException
    {
        // Returns an empty string on any failure, such as an unknown algorithm name or an
        // unreadable file. The catch below takes every exception, so the declared exceptions never
        // leave this method, and callers test isEmpty instead.
        String output = "";
        try
        {
            MessageDigest messageDigest = MessageDigest.getInstance(messageDigestAlgorithm);


                try (InputStream is = new BufferedInputStream(new FileInputStream(path)))
                {
                    // Reads the file in 1 KB chunks, so memory use does not grow with file size.
                    byte[] buffer = new byte[1024];
                    int read = 0;
                    while ((read = is.read(buffer)) != -1)
                        messageDigest.update(buffer, 0, read);
                }

                // Each byte prints as two lowercase hex digits, so MD5 gives 32 characters, SHA-1
                // gives 40 and SHA-256 gives 64.
                try (Formatter formatter = new Formatter())
                {
                    for (byte b : messageDigest.digest())
                    {
                        formatter.format("%02x", b);
                    }
                    output = formatter.toString();
                }

        }
        catch (Exception e)
        {
            // Do nothing
        }
        return output;
    }

    /**
     * Gets the extension of the file and performs
     * various other checks. Currently is pretty
     * confusing
     *
     * @param checkFilePath
     * @throws NoSuchAlgorithmException
     * @throws IOException
     */
    private void checkExtension(String checkFilePath) throws NoSuchAlgorithmException, IOException
    {
        // Check on file names
        String testExt = "";
        boolean isNodeModulesFolder = false;
        boolean isVendorFolder = false;
        boolean isPythonPackageFolder = false;
        boolean isDependenciesFolder = false;
        // SHA-1 and SHA-256 each read the whole file again, so they run only when a CSV or the
        // duplicates report needs them. MD5 always runs because the uniqueness keys use it.
        boolean generateDigest = this.generateCsvFiles || this.generateDuplicatesReport;
        int iNoExt = 0;

        // The filename is the last component of the path, lowercased, so README.TXT and readme.txt
        // fall into the same bucket.
        String[] aPathParts = StringUtils.split(checkFilePath, File.separator);
        String strFullFilename = aPathParts[aPathParts.length - 1].toLowerCase();

        // Check for extension
        if (StringUtils.contains(strFullFilename, "."))
        {
            // The extension is the text after the last dot, with each non-word character replaced
            // by "_". For example, app.min.js gives js, archive.tar-gz gives tar_gz and .gitignore
            // gives gitignore.
            testExt = strFullFilename.substring(strFullFilename.lastIndexOf('.') + 1, strFullFilename.length()).toLowerCase().replaceAll("\\W", "_");
        }
        else
        {
            // A name with no dot becomes its own key, so Makefile gives makefile. iNoExt marks it
            // so that, unless the config lists it, it is pooled under Other.
            iNoExt = 1;
            testExt = strFullFilename.toLowerCase().replaceAll("\\W", "_");
        }
        File file = new File(checkFilePath);
        // Integer division truncates: a 1500-byte file counts as 1 KB and a 900-byte file as 0.
        long fileSizeInKB = file.length() / 1024;

        String md5 = BD_CET.generateMessageDigestAlgorithm(checkFilePath, messageDigestAlgorithmMD5);
        String sha1 = generateDigest ? BD_CET.generateMessageDigestAlgorithm(checkFilePath, messageDigestAlgorithmSHA1) : "";
        String sha256 = generateDigest ? BD_CET.generateMessageDigestAlgorithm(checkFilePath, messageDigestAlgorithmSHA256) : "";

        // size and digests
        identifierStringBuilder.append("\"" + fileSizeInKB + "\"");
        identifierStringBuilder.append(",");
        identifierStringBuilder.append("\"" + md5 + "\"");
        identifierStringBuilder.append(",");
        identifierStringBuilder.append("\"" + sha1 + "\"");
        identifierStringBuilder.append(",");
        identifierStringBuilder.append("\"" + sha256 + "\"");

        // Relative path for the duplicates report. Only strBasePath is stripped, and this path is
        // never masked by -o. With base proj, the file proj/src/a.c becomes /src/a.c and then
        // ./src/a.c.
        String outPath = checkFilePath.replace(strBasePath, "").replaceAll("\\\\", "/");
        // The lowercased, forward-slash copy that every folder test below uses, so Windows and
        // Unix paths match the same patterns.
        String checkFilePathLower = checkFilePath.toLowerCase().replaceAll("\\\\", "/");
        // The prefix added depends on whether stripping left a leading slash, so the result starts
        // with "./" either way.
        if (!outPath.startsWith("/"))
        {
            outPath = "./" + outPath;
        } else {
            outPath = "." + outPath;
        }

        if (this.generateDuplicatesReport && !sha1.isEmpty())
        {
            // Paths are grouped by SHA-1 in traversal order. The first path stored for a hash is
            // the one the duplicates report later labels FIRST_FILE. A file that could not be
            // read has no digest and is left out.
            if (this.sha1Mapping.get(sha1) == null)
            {
                List < String > filePaths = new ArrayList < String > ();
                filePaths.add(outPath);
                this.sha1Mapping.put(sha1, filePaths);
            }
            else
            {
                this.sha1Mapping.get(sha1).add(outPath);
            }
        }

            {
                // Matches only on the exact lowercased filename; the folder part of the path plays
                // no role here.
                if (this.hmInterestingFileCounts.contains(strFullFilename))
                {
                    this.hmInterestingFileCounts.adjustValue(strFullFilename, 1);
                }

                // Both names must be whole path segments; the later indexOf on dependencies also
                // finds it inside build_dependencies.
                if (checkFilePathLower.contains("/" + dependencies + "/") || checkFilePathLower.contains("/" + build_dependencies + "/"))
                {
                    isDependenciesFolder = true;
                }

                // A plain substring test, unlike the vendor test below. Both node_modules and
                // bower_components send the file to the node bucket.
                if (checkFilePathLower.contains(node_modules) || checkFilePathLower.contains(bower_components))
                {
                    isNodeModulesFolder = true;
                    this.totalNodeModuleFiles ++;

                    if (checkFilePathLower.endsWith(js))
                    {
                        this.isNodeModuleJavaScript ++;
                    }
                }
                // Needs /vendor/ or /vendors/ as a whole segment, so a folder named vendored does
                // not count.
                if (checkFilePathLower.contains("/" + vendor + "/") || checkFilePathLower.contains("/" + vendors + "/"))
                {
                    isVendorFolder = true;
                }
                if ((checkFilePathLower.matches(pyVersionRegex) && checkFilePathLower.contains("/" + site_packages + "/")) || checkFilePathLower.contains("/" + site_packages + "/"))
                {
                    // Any file under a /site-packages/ segment counts as a Python package file.
                    isPythonPackageFolder = true;
                    this.totalPythonSitePackageFiles ++;
                }
                // A dependencies file counts once: as node-in-dependencies when node_modules
                // appears after the first dependencies match, otherwise as plain dependencies. For
                // example, /lib/dependencies/node_modules/x.js goes to node-in-dependencies and
                // /node_modules/a/dependencies/y.js to plain dependencies.
                if(isDependenciesFolder) {
                    int dependenciesLocation = checkFilePathLower.indexOf(dependencies);
                    int nodeModulesLocation = checkFilePathLower.indexOf(node_modules);
                    if (nodeModulesLocation >= 0 && dependenciesLocation < nodeModulesLocation)
                    {
                        this.totalNodeInDependenciesFolderFiles ++;
                    }
                    else
                    {
                        this.totalDependenciesFolderFiles ++;
                    }
                }
                // A substring test anywhere in the path, including the filename itself.
                if (checkFilePathLower.contains(nodejs))
                {
                    this.totalNodeJSFolderFiles ++;
                    if (checkFilePathLower.endsWith(js))
                    {
                        this.isJsFileInNodeJSFolder ++;
                    }
                }
                // node_js must start before the last slash, so it has to appear in a folder name.
                // A final file named node_js.txt does not count, but node_js/lib/a.c does.
                if (checkFilePathLower.contains(node_js) && (checkFilePathLower.indexOf(node_js) < checkFilePathLower.lastIndexOf("/") || checkFilePathLower.indexOf(node_js) < checkFilePathLower.lastIndexOf("\\")))
                {
                    this.totalNode_JSFolderFiles ++;
                    if (checkFilePathLower.endsWith(js))
                    {
                        this.isJsFileInNode_JSFolder ++;
                    }
                }
                // Same folder-only rule for node.js: the file lib/node.js does not count, while
                // node.js/src/a.c does.
                if (checkFilePathLower.contains(nodeDotJs) && (checkFilePathLower.indexOf(nodeDotJs) < checkFilePathLower.lastIndexOf("/") || checkFilePathLower.indexOf(nodeDotJs) < checkFilePathLower.lastIndexOf("\\")))
                {
                    this.totalNodeDotJSFolderFiles ++;
                    if (checkFilePathLower.endsWith(js))
                    {
                        this.isJsFileInNodeDotJSFolder ++;
                    }
                }
                if (checkFilePathLower.contains(bower_components))
                {
                    if (checkFilePathLower.endsWith(js))
                    {
                        this.isBowerComponentJavaScript ++;
                    }
                }
                // The path was converted to forward slashes above, so the bower/lib test is the
                // one that can match here.
                if (checkFilePathLower.contains(bower_slash_lib) || checkFilePathLower.contains(bower_backslash_lib))
                {
                    this.isBowerLib ++;
                }

                // loadConfig seeded each configured extension with 0, so containsKey separates
                // listed extensions from all others. Listed ones take the else branch.
                if (!this.sourceFileExtTotalCounts.containsKey(testExt))
                {
                    int isOther = 1;
                    // Partials are tried in config order and the first match wins, so the file is
                    // counted under the partial instead of its extension. For example, with a
                    // partial dockerfile, Dockerfile.dev counts under dockerfile.
                    for (String partial : this.alToTestOthers)
                    {
                        if (StringUtils.contains(strFullFilename.toLowerCase(), partial.toLowerCase()))
                        {
                            this.sourceFileExtTotalCounts.adjustOrPutValue(partial.toLowerCase(), 1, 1);
                            testExt = partial.toLowerCase();
                            
                            // The uniqueness key is extension + "_" + MD5. Two copies with the
                            // same content and extension count once. For example, two identical
                            // "util.js" files in different folders give the single key "js_<md5>".
                            // A file that could not be read has no MD5 and is keyed by its path.
                            String key = testExt + "_" + (md5.isEmpty() ? checkFilePath : md5);
                            this.hmExtUniques.adjustOrPutValue(key, 1, 1);
                            this.hmExtTotalKBs.adjustOrPutValue(testExt, fileSizeInKB, fileSizeInKB);
                            isOther = 0;
                            break;
                        }
                    }
                    // If no partial matched, a dotless name is pooled under Other, and any other
                    // name keeps its extension as a key in the Others maps.
                    if (isOther == 1)
                    {
                        if (iNoExt == 1)
                        {
                            testExt = "Other";
                        }
                        this.hmOthersCounts.adjustOrPutValue(testExt, 1, 1);
                        this.hmOthersTotalKBs.adjustOrPutValue(testExt, fileSizeInKB, fileSizeInKB);
                    }
                }
                else
                {
                    // adjustValue is enough here because containsKey just confirmed the key
                    // exists.
                    this.sourceFileExtTotalCounts.adjustValue(testExt, 1);
                    String key = testExt + "_" + (md5.isEmpty() ? checkFilePath : md5);
                    this.hmExtUniques.adjustOrPutValue(key, 1, 1);
                    this.hmExtTotalKBs.adjustOrPutValue(testExt, fileSizeInKB, fileSizeInKB);
                   

                }

                // testExt now holds the final bucket key (an extension, a partial or Other), and
                // the report reads these maps with the same keys. The node, vendor and
                // site-packages buckets are exclusive, tested in that order.
                if (isNodeModulesFolder)
                {
                    this.nodeModulesFileExtTotalCounts.adjustOrPutValue(testExt, 1, 1);
                    // Looks for /vendor/ first and falls back to /vendors/; both indexOf results
                    // are -1 when neither segment appears.
                    int vendorLocation = checkFilePathLower.indexOf("/" + vendor + "/");
                    if (vendorLocation < 0)
                    {
                        vendorLocation = checkFilePathLower.indexOf("/" + vendors + "/");
                    }
                    int nodeModulesLocation = checkFilePathLower.indexOf(node_modules);
                    // A path with no vendor segment has index -1 and never passes this test;
                    // node_modules/pkg/vendor/a.js passes because the vendor segment comes after
                    // node_modules.
                    if (nodeModulesLocation < vendorLocation)
                    {
                        this.vendorInNodeModulesFileExtTotalCounts.adjustOrPutValue(testExt, 1, 1);
                    }

                }
                else if (isVendorFolder)
                {
                    this.vendorFileNotNodeModulesExtTotalCounts.adjustOrPutValue(testExt, 1, 1);
                }
                else if (isPythonPackageFolder)
                {
                    this.pythonSitePackagesFileExtTotalCounts.adjustOrPutValue(testExt, 1, 1);
                }

                // Independent of the chain above, so one file can be counted in a node bucket and
                // in a dependencies bucket. The split between the two matches the one used for the
                // counters earlier.
                if (isDependenciesFolder) {
                    int dependenciesLocation = checkFilePathLower.indexOf(dependencies);
                    int nodeModulesLocation = checkFilePathLower.indexOf(node_modules);
                    if (nodeModulesLocation >= 0 && dependenciesLocation < nodeModulesLocation)
                    {
                        this.nodeModuleInDependenciesFileExtTotalCounts.adjustOrPutValue(testExt, 1, 1);
                    }
                    else
                    {
                        this.dependenciesFolderFileExtTotalCounts.adjustOrPutValue(testExt, 1, 1);
                    }
                }
            }
    }

    /**
     * Replaces each segment of a "."-relative path with a generated name, creating entries for
     * every prefix that ends at a "/". On an empty map, ./src/a.c as a file gives ROOT_01 for ".",
     * Folder_01 for ./src, and returns ROOT_01/Folder_01/File_01.c. A later ./src/b.h reuses both
     * folder entries and returns ROOT_01/Folder_01/File_02.h.
     */
    private String obfuscatePath(String filePath, boolean isFile){
        // Check on file names
        String[] aPathParts = StringUtils.split(filePath, File.separator);
        // Only files get an extension; a folder name that contains a dot keeps none.
        String strFullFilename = aPathParts[aPathParts.length - 1].toLowerCase();
        String extension = "";

        // Check for extension
        if (StringUtils.contains(strFullFilename, ".") && isFile)
        {
            extension = strFullFilename.substring(strFullFilename.lastIndexOf('.') + 1, strFullFilename.length()).toLowerCase();
            System.out.println("PATH: " + filePath);
            System.out.println(strFullFilename);
            System.out.println(strFullFilename.substring(strFullFilename.lastIndexOf('.') + 1, strFullFilename.length()).toLowerCase());
            System.out.println(extension);
            System.out.println();
        }

        int startIndex = 0;
        ObfuscatedPath selectedObfuscatedPath = null;

        // Visits each "/" before the last one. The final segment is handled after the loop, and
        // only when it is a file.
        while(startIndex < filePath.lastIndexOf("/"))
        {
            int index = filePath.indexOf("/", startIndex);
            // path is the prefix up to this slash, and folderNode is the segment between the
            // previous slash and this one.
            String path = filePath.substring(0, index);
            String folderNode = path.substring(startIndex, index);

            // The lookup uses the full prefix, so folders with the same name under different
            // parents get different generated names.
            ObfuscatedPath obfuscatedPath = map.get(path);

            if(obfuscatedPath == null) {
                String obfuscatedNodeName = "Folder_" + obfuscatedFolderCount;
                // Numbers below 10 get a leading zero: 3 gives Folder_03 and 12 gives Folder_12.
                if(obfuscatedFolderCount < 10)
                    obfuscatedNodeName = "Folder_0" + obfuscatedFolderCount;
                obfuscatedFolderCount ++;
                String obfuscatedParentPath = "";

                // A folder's masked path is its parent's masked path plus its own generated name.
                if(selectedObfuscatedPath != null)
                    obfuscatedParentPath = selectedObfuscatedPath.getObfuscatedPath() + "/" + obfuscatedNodeName;

                selectedObfuscatedPath = new ObfuscatedPath();
                selectedObfuscatedPath.setPath(path);
                selectedObfuscatedPath.setNode(folderNode);
                selectedObfuscatedPath.setObfuscatedPath(obfuscatedParentPath);
                selectedObfuscatedPath.setObfuscatedNode(obfuscatedNodeName);

                // The leading "." segment becomes ROOT_nn instead. The folder counter is stepped
                // back, so the first real folder still gets Folder_01.
                if(startIndex == 0 && folderNode.equals(".")){
                    obfuscatedFolderCount --;
                    obfuscatedNodeName = "ROOT_" + rootCount;
                    if(rootCount < 10)
                        obfuscatedNodeName = "ROOT_0" + rootCount;
                    rootCount ++;
                    selectedObfuscatedPath.setObfuscatedPath(obfuscatedNodeName);
                    selectedObfuscatedPath.setObfuscatedNode(obfuscatedNodeName);
                }

                selectedObfuscatedPath.print();
                System.out.println(
                        String.format("%-6s %-4s %-4s %-40s %-10s %-100s",
                                String.valueOf(isFile).toUpperCase(),
                                startIndex,
                                index,
                                folderNode,
                                extension,
                                path
                        )
                );
                System.out.println();

                // Stored under the real prefix, so later paths through this folder find it in the
                // lookup above.
                map.put(path, selectedObfuscatedPath);
            }
            else {
                // An existing entry becomes the parent for the next segment, keeping the names
                // already handed out.
                selectedObfuscatedPath = obfuscatedPath;
            }

            startIndex = index + 1;
        }

        if(isFile) {
            ObfuscatedPath obfuscatedPath = map.get(filePath);
            if(obfuscatedPath == null) {
                String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                // Generated file names keep the lowercased extension and are padded like folders,
                // for example File_03.java.
                String obfuscatedFileName = "File_" + obfuscatedFileCount + "." + extension;
                if(obfuscatedFileCount < 10)
                    obfuscatedFileName = "File_0" + obfuscatedFileCount + "." + extension;
                obfuscatedFileCount ++;
                String obfuscatedFilePath = "";

                if(selectedObfuscatedPath != null)
                    obfuscatedFilePath = selectedObfuscatedPath.getObfuscatedPath() + "/" + obfuscatedFileName;

                obfuscatedPath = new ObfuscatedPath();
                obfuscatedPath.setPath(filePath);
                obfuscatedPath.setNode(fileName);
                obfuscatedPath.setObfuscatedPath(obfuscatedFilePath);
                obfuscatedPath.setObfuscatedNode(obfuscatedFileName);

                // Keyed by the full file path, so the same file always gets the same name within a
                // root.
                map.put(filePath, obfuscatedPath);
            }

            return obfuscatedPath.getObfuscatedPath();
        } else {
            return selectedObfuscatedPath.getObfuscatedPath();
        }
    }
    /**
     * Returns a String consisting of multiple groups of spaces for
     * formatting. More groups means further indent
     *
     * @param count How much further to indent
     * @return A String with a series of spaces
     */
    private String addSpace(int count)
    {
        // Three spaces per level: count 2 gives six spaces, and count 0 or less gives an empty
        // string.
        StringBuilder sb = new StringBuilder();
        for (int i=0;i<count; i++)
        {
            sb.append("   ");
        }
        return sb.toString();
    }

    /**
     * Reads from the configuration XML file and grabs the extensions or names.
     * @param strType "source_files" "binary_files"
     * @return A list of the types depending on input
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     * @throws XPathExpressionException
     */
    private ArrayList < String > getExtListByType(String strType) throws ParserConfigurationException, SAXException, IOException, XPathExpressionException
    {

        // Parses the config again on each call. outputReport calls it once for source_files and
        // once for binary_files.
        ArrayList < String > alExts = new ArrayList < String > ();
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        // The config is located through the system class loader, so the resources path must be on
        // the classpath.
        Document xmlDoc = builder.parse(ClassLoader.getSystemResourceAsStream(CONFIG_FILE));

        XPathFactory xPathfactory = XPathFactory.newInstance();
        XPath xpath = xPathfactory.newXPath();

        // Returns only the extension elements nested under the named section, in document order,
        // which sets the row order of that report table. For example, source_files becomes
        // //source_files/extensions/extension.
        XPathExpression expr = xpath.compile("//" + strType + "/extensions/extension");

        NodeList nlExtensions = (NodeList) expr.evaluate(xmlDoc, XPathConstants.NODESET);

        for (int i = 0; i < nlExtensions.getLength(); i++)
        {
            Node n = nlExtensions.item(i);
            if (n.hasAttributes())
            {
                // The value attribute holds the extension text; it is not lowercased here, unlike
                // in loadConfig.
                String ext = n.getAttributes().getNamedItem("value").getNodeValue();
                alExts.add(ext);
            }
        }

        return alExts;
    }
    /**
     *
     * @param fileName
     * @return
     * @throws IOException
     */
    private static String getStringFromFile(String fileName) throws IOException {
        // Lines are joined with no separator, because readLine drops line endings; in JSON,
        // newlines between tokens are only whitespace. The reader uses the platform default
        // charset.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName)))) {
            String line = br.readLine();
            StringBuilder sb = new StringBuilder();

            while(line != null){
                sb.append(line);
                line = br.readLine();
            }

            return sb.toString();
        }
    }

    /**
     *
     * @param fileName
     * @return
     * @throws IOException
     * @throws ParseException
     */
    private JSONArray getFileAsJSONArray(String fileName) throws IOException, ParseException {

        JSONParser parser = new JSONParser();
        Object fileContents = null;

        // A name that starts with "/" is read from disk; otherwise the SHA1_FILE resource is read
        // from the classpath.
        if(fileName.startsWith("/")) {
            fileContents = parser.parse(getStringFromFile(fileName));
        }
        else {
            fileContents = parser.parse(IOUtils.toString(ClassLoader.getSystemResourceAsStream(SHA1_FILE), Charset.defaultCharset()));
        }
        // A null parse result is turned into a ParseException that names the file, so callers
        // handle one error type.
        if(fileContents == null) {
            throw new org.json.simple.parser.ParseException(ParseException.ERROR_UNEXPECTED_EXCEPTION, "Error getting JSON data from file '"+fileName+"'");
        } else {
            // The cast needs a top-level JSON array; a top-level object throws ClassCastException.
            return (JSONArray) fileContents;
        }
    }

    /**
     * Fills sha1Library from the JSON resource, counting how often each checksum occurs.
     */
    private void loadSha1(){

        // Starts from an empty map, so each load replaces any earlier list instead of adding to
        // it.
        sha1Library = new TObjectIntHashMap<>();

        try {
            // On a read or parse error the stack trace is printed and sha1LibraryArray keeps its
            // previous value, which may be null; the null check below covers that case.
            sha1LibraryArray = getFileAsJSONArray(SHA1_FILE);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (org.json.simple.parser.ParseException e) {
            e.printStackTrace();
        }

        if(sha1LibraryArray != null) {
            JSONObject current;

            for(Object currentObject : sha1LibraryArray) {
                current = (JSONObject) currentObject;
                // A repeated checksum raises its count instead of adding an entry. Each element is
                // expected to carry a checksum field.
                sha1Library.adjustOrPutValue(current.get("checksum").toString(), 1, 1);
            }
        }
    }

    /**
     * Fills sha1Library from a plain text resource with one checksum per line.
     */
    private void loadFullSha1List(){
        sha1Library = new TObjectIntHashMap<>();

        try
        (
            BufferedReader br = new BufferedReader(new InputStreamReader(ClassLoader.getSystemResourceAsStream(FULL_CHECKSUM_LIST)))
        )
        {
            String line;

            while ((line = br.readLine()) != null) {
                // The whole line is used as the key, with no trimming, so trailing spaces or a CR
                // would make a different key.
                sha1Library.adjustOrPutValue(line, 1, 1);
            }
        } catch (IOException e) {
            System.out.println("Error reading " + SHA1_FILE);
            System.out.println(e.getMessage());
        }

    }

    /**
     * Loads the configuration XML file into the global sourceFileExtTotalCounts
     * HashMap. Initializes the hash map values at 0
     * @return void
     */
    private void loadConfig()
    {
        // Seeds the maps that checkExtension relies on. Extension values become zero counts, other
        // values become partials, and file and folder values become zero interesting counts, all
        // lowercased.
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

            DocumentBuilder builder = factory.newDocumentBuilder();

            // Get Extensions
            Document xmlDoc = builder.parse(ClassLoader.getSystemResourceAsStream(CONFIG_FILE));

            XPathFactory xPathfactory = XPathFactory.newInstance();
            XPath xpath = xPathfactory.newXPath();

            // //extension matches at any depth, so source and binary extensions share one map; the
            // report later splits them with getExtListByType.
            XPathExpression expr = xpath.compile("//extension");

            NodeList nlExtensions = (NodeList) expr.evaluate(xmlDoc, XPathConstants.NODESET);

            for (int i = 0; i < nlExtensions.getLength(); i++)
            {
                Node n = nlExtensions.item(i);
                if (n.hasAttributes())
                {
                    String ext = n.getAttributes().getNamedItem("value").getNodeValue().toLowerCase();
                    // Putting 0 marks the extension as known to checkExtension. A name listed
                    // twice just writes 0 again.
                    this.sourceFileExtTotalCounts.put(ext, 0);
                }
            }

            // Get Others
            expr = xpath.compile("//other");
            nlExtensions = (NodeList) expr.evaluate(xmlDoc, XPathConstants.NODESET);

            for (int i = 0; i < nlExtensions.getLength(); i++)
            {
                Node n = nlExtensions.item(i);
                if (n.hasAttributes())
                {
                    String partial = n.getAttributes().getNamedItem("value").getNodeValue().toLowerCase();
                    // A list rather than a set, so the partials are tried in config order and a
                    // value listed twice stays in it twice.
                    this.alToTestOthers.add(partial);
                }
            }

            // Get Files of Interest
            expr = xpath.compile("//file");
            nlExtensions = (NodeList) expr.evaluate(xmlDoc, XPathConstants.NODESET);

            for (int i = 0; i < nlExtensions.getLength(); i++)
            {
                Node n = nlExtensions.item(i);
                if (n.hasAttributes())
                {
                    String filename = n.getAttributes().getNamedItem("value").getNodeValue().toLowerCase();
                    this.hmInterestingFileCounts.put(filename, 0);
                }
            }

            // Get Folders of Interest
            expr = xpath.compile("//folder");
            nlExtensions = (NodeList) expr.evaluate(xmlDoc, XPathConstants.NODESET);

            for (int i = 0; i < nlExtensions.getLength(); i++)
            {
                Node n = nlExtensions.item(i);
                if (n.hasAttributes())
                {
                    String foldername = n.getAttributes().getNamedItem("value").getNodeValue().toLowerCase();
                    this.hmInterestingFolderCounts.put(foldername, 0);
                }
            }
        }
        catch (IOException e)
        {
            // On any of these errors the stack trace is printed and the maps may stay partly or
            // wholly empty. The scan still runs, and unlisted files then go to Others.
            e.printStackTrace();
        }
        catch (SAXException e)
        {
            e.printStackTrace();
        }
        catch (XPathExpressionException e)
        {
            e.printStackTrace();
        }
        catch (ParserConfigurationException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Iterates through the hmExtTotalKBs HashMap
     * and calculates the total MB
     *
     * @return The total MB of files
     */
    private double calcTotalMBs()
    {
        // Adds the KB sums from the classified and the Others maps and divides by 1024, so 3072 KB
        // gives 3.0. Because each file was truncated to whole KB first, many small files can add
        // up to less than their real size.
        double totalKBs = 0.0;

        TObjectDoubleIterator<String> it = hmExtTotalKBs.iterator();
        while(it.hasNext())
        {
            it.advance();
            totalKBs += it.value();
        }

        TObjectDoubleIterator<String> it1 = hmOthersTotalKBs.iterator();
        while(it1.hasNext())
        {
            it1.advance();
            totalKBs += it1.value();
        }
        return totalKBs / 1024;
    }

    /**
     * Finds the total unique files per an extension
     *
     * @param ext The extension you wish to calculate
     * @return The total number of unique files
     */
    private int calcTotalUnique(String ext)
    {
        // Counts the keys of hmExtUniques whose part before the last "_" equals ext, ignoring
        // case. For keys js_<md5 a>, js_<md5 b> and css_<md5 c>, the count for js is 2. Cutting at
        // the last "_" keeps extensions that contain "_", such as tar_gz, whole.
        int iTotal = 0;
        TObjectIntIterator<String> it = hmExtUniques.iterator();
        while(it.hasNext())
        {
            it.advance();
            String strExtTest = it.key().substring(0, it.key().lastIndexOf('_'));
            if (strExtTest.toLowerCase().equals(ext.toLowerCase()))
            {
                iTotal ++;
            }
        }
        return iTotal;
    }
    /**
     *
     * @param path
     * @param strOutputFileName
     * @throws IOException
     * @throws XPathExpressionException
     * @throws ParserConfigurationException
     * @throws SAXException
     */
    private void outputReport(String path, String strOutputFileName) throws IOException, XPathExpressionException, ParserConfigurationException, SAXException
    {

        // Opening the stream truncates the file at once. The report text is built in memory and
        // written in one call at the end.
        try (Writer w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(strOutputFileName), "utf-8")))
        {

            DecimalFormat numberFormat = new DecimalFormat("#,##0.000");
            Date date = new Date();

            // Example output: Tue Mar 3 14:05:09 2020-style text, day and month names in the
            // default locale.
            SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy");
            String strDate = sdf.format(date);

            StringBuilder sb = new StringBuilder();

            sb.append("-----");
            sb.append(System.lineSeparator());
            sb.append("Black Duck Software Code Estimator Tool " + this.version);
            sb.append(System.lineSeparator());
            sb.append(System.lineSeparator());
            sb.append("Created: " + strDate);
            sb.append(System.lineSeparator());
            sb.append(System.lineSeparator());
            sb.append("Project Path: " + path);
            sb.append(System.lineSeparator());
            sb.append(System.lineSeparator());

            // The header total comes from the KB maps and includes Others; it is computed before
            // any section total.
            sb.append("Total MBytes: " + numberFormatter.format(this.calcTotalMBs()));
            sb.append(System.lineSeparator());
            sb.append(System.lineSeparator());
            sb.append(this.doubleLine);
            sb.append(System.lineSeparator());
            sb.append("                        Source Files to be Scanned");
            sb.append(System.lineSeparator());
            sb.append(System.lineSeparator());
            // Ten columns: type, unique, total, MB, then the six folder buckets. Row formats below
            // must keep the same widths for the columns to line up.
            sb.append(String.format("%-18s %18s %18s %18s %18s %18s %20s %24s %20s %24s", "File Type", "Files (Unique)", "Files (Total)", "MBytes (Total)", filesInNodeModules, vendorFiles, vendorFilesInNodeModules, sitePackagesTitle, dependenciesTitle, nodeInDependenciesTitle));
            sb.append(System.lineSeparator());
            sb.append(this.doubleLine);
            sb.append(System.lineSeparator());

            // Rows follow config order. Each listed extension is looked up in the same
            // per-extension maps that checkExtension filled.
            ArrayList < String > alSourceExts = this.getExtListByType("source_files");

            int iRunningUniqueTotals = 0;
            int iRunningTotals = 0;
            double dRunningSizeTotals = 0.0;

            int iRunningNodeModulesTotals = 0;
            int iRunningVendorTotals = 0;
            int iRunningVendorNodeModulesTotals = 0;
            int iRunningPythonSitePackagesTotals = 0;
            int iRunningDependenciesTotals = 0;
            int iRunningNodeInDependenciesTotals = 0;

            for (String ext : alSourceExts)
            {
                int iTmpUnique = calcTotalUnique(ext);
                // Trove's get returns 0 for a missing key, so an extension never seen has a total
                // of 0 and gets no row.
                int iTmpTotal = this.sourceFileExtTotalCounts.get(ext);
                if (iTmpTotal > 0)
                {
                    int filesInNodeModules = this.nodeModulesFileExtTotalCounts.get(ext);
                    int vendorFiles = this.vendorFileNotNodeModulesExtTotalCounts.get(ext);
                    int vendorFilesNodeModules = this.vendorInNodeModulesFileExtTotalCounts.get(ext);
                    int filesInPythonSitePackages = this.pythonSitePackagesFileExtTotalCounts.get(ext);
                    int filesInDependencies = this.dependenciesFolderFileExtTotalCounts.get(ext);
                    int nodeInDependencies = this.nodeModuleInDependenciesFileExtTotalCounts.get(ext);
                    // Converts KB to MB, so 2560 KB prints as 2.5.
                    double dTmpSize = this.hmExtTotalKBs.get(ext) / 1024;
                    // substringBefore(".") drops any fraction from the count columns, while the MB
                    // column keeps up to three decimals.
                    sb.append(String.format("*.%-16s %18s %18s %18s %18s %18s %20s %24s %20s %24s", ext, StringUtils.substringBefore(numberFormatter.format(iTmpUnique), "."), StringUtils.substringBefore(numberFormatter.format(iTmpTotal), "."), numberFormatter.format(dTmpSize), StringUtils.substringBefore(numberFormatter.format(filesInNodeModules), "."), StringUtils.substringBefore(numberFormatter.format(vendorFiles), "."), StringUtils.substringBefore(numberFormatter.format(vendorFilesNodeModules), "."), StringUtils.substringBefore(numberFormatter.format(filesInPythonSitePackages), "."), StringUtils.substringBefore(numberFormatter.format(filesInDependencies), "."), StringUtils.substringBefore(numberFormatter.format(nodeInDependencies), ".")));
                    iRunningUniqueTotals += iTmpUnique;
                    iRunningTotals += iTmpTotal;
                    dRunningSizeTotals += dTmpSize;
                    iRunningNodeModulesTotals += filesInNodeModules;
                    iRunningVendorTotals += vendorFiles;
                    iRunningVendorNodeModulesTotals += vendorFilesNodeModules;
                    iRunningPythonSitePackagesTotals += filesInPythonSitePackages;
                    iRunningDependenciesTotals += filesInDependencies;
                    iRunningNodeInDependenciesTotals += nodeInDependencies;

                    sb.append(System.lineSeparator());
                }
            }
            // Partials are shown as source rows, because checkExtension counted their matches in
            // sourceFileExtTotalCounts under the partial's name.
            for (String ext : this.alToTestOthers)
            {
                int iTmpUnique = calcTotalUnique(ext);
                int iTmpTotal = this.sourceFileExtTotalCounts.get(ext);
                if (iTmpTotal > 0)
                {
                    int filesInNodeModules = this.nodeModulesFileExtTotalCounts.get(ext);
                    int vendorFiles = this.vendorFileNotNodeModulesExtTotalCounts.get(ext);
                    int vendorFilesNodeModules = this.vendorInNodeModulesFileExtTotalCounts.get(ext);
                    int filesInPythonSitePackages = this.pythonSitePackagesFileExtTotalCounts.get(ext);
                    int filesInDependencies = this.dependenciesFolderFileExtTotalCounts.get(ext);
                    int nodeInDependencies = this.nodeModuleInDependenciesFileExtTotalCounts.get(ext);
                    double dTmpSize = this.hmExtTotalKBs.get(ext) / 1024;
                    sb.append(String.format("*.%-16s %18s %18s %18s %18s %18s %20s %24s %20s %24s", ext, StringUtils.substringBefore(numberFormatter.format(iTmpUnique), "."), StringUtils.substringBefore(numberFormatter.format(iTmpTotal), "."), numberFormatter.format(dTmpSize), StringUtils.substringBefore(numberFormatter.format(filesInNodeModules), "."), StringUtils.substringBefore(numberFormatter.format(vendorFiles), "."), StringUtils.substringBefore(numberFormatter.format(vendorFilesNodeModules), "."), StringUtils.substringBefore(numberFormatter.format(filesInPythonSitePackages), "."), StringUtils.substringBefore(numberFormatter.format(filesInDependencies), "."), StringUtils.substringBefore(numberFormatter.format(nodeInDependencies), ".")));
                    iRunningUniqueTotals += iTmpUnique;
                    iRunningTotals += iTmpTotal;
                    dRunningSizeTotals += dTmpSize;
                    iRunningNodeModulesTotals += filesInNodeModules;
                    iRunningVendorTotals += vendorFiles;
                    iRunningVendorNodeModulesTotals += vendorFilesNodeModules;
                    iRunningPythonSitePackagesTotals += filesInPythonSitePackages;
                    iRunningDependenciesTotals += filesInDependencies;
                    iRunningNodeInDependenciesTotals += nodeInDependencies;

                    sb.append(System.lineSeparator());
                }
            }

            sb.append(singleLine);
            sb.append(System.lineSeparator());

            sb.append(String.format("%-18s %18s %18s %18s %18s %18s %20s %24s %20s %24s", "Totals", StringUtils.substringBefore(numberFormatter.format(iRunningUniqueTotals), "."), StringUtils.substringBefore(numberFormatter.format(iRunningTotals), "."), numberFormatter.format(dRunningSizeTotals), StringUtils.substringBefore(numberFormatter.format(iRunningNodeModulesTotals), "."), StringUtils.substringBefore(numberFormatter.format(iRunningVendorTotals), "."), StringUtils.substringBefore(numberFormatter.format(iRunningVendorNodeModulesTotals), "."), StringUtils.substringBefore(numberFormatter.format(iRunningPythonSitePackagesTotals), "."), StringUtils.substringBefore(numberFormatter.format(iRunningDependenciesTotals), "."), StringUtils.substringBefore(numberFormatter.format(iRunningNodeInDependenciesTotals), ".")));

            // Saved for the summary block near the end of this report.
            this.iTotalSourceFiles = iRunningTotals;
            this.dTotalSourceMB = dRunningSizeTotals;

            // Only the folder-bucket totals are cleared here; the unique, total and size totals
            // are cleared after the binary header.
            iRunningNodeModulesTotals = 0;
            iRunningVendorTotals = 0;
            iRunningVendorNodeModulesTotals = 0;
            iRunningPythonSitePackagesTotals = 0;
            iRunningDependenciesTotals = 0;
            iRunningNodeInDependenciesTotals = 0;

            sb.append(System.lineSeparator());
            sb.append(System.lineSeparator());
            sb.append("                        Binary Files to be Scanned");
            sb.append(System.lineSeparator());
            sb.append(System.lineSeparator());
            sb.append(String.format("%-18s %18s %18s %18s %18s %18s %20s %24s %20s %24s", "File Type", "Files (Unique)", "Files (Total)", "MBytes (Total)", filesInNodeModules, vendorFiles, vendorFilesInNodeModules, sitePackagesTitle, dependenciesTitle, nodeInDependenciesTitle));
            sb.append(System.lineSeparator());
            sb.append(this.doubleLine);
            sb.append(System.lineSeparator());

            // Binary rows use the same maps and follow the binary_files order in the config.
            ArrayList < String > alBinaryExts = this.getExtListByType("binary_files");

            iRunningUniqueTotals = 0;
            iRunningTotals = 0;
            dRunningSizeTotals = 0.0;

            for (String ext : alBinaryExts)
            {
                int iTmpUnique = calcTotalUnique(ext);
                int iTmpTotal = this.sourceFileExtTotalCounts.get(ext);
                if (iTmpTotal > 0)
                {
                    int filesInNodeModules = this.nodeModulesFileExtTotalCounts.get(ext);
                    int vendorFiles = this.vendorFileNotNodeModulesExtTotalCounts.get(ext);
                    int vendorFilesNodeModules = this.vendorInNodeModulesFileExtTotalCounts.get(ext);
                    int filesInPythonSitePackages = this.pythonSitePackagesFileExtTotalCounts.get(ext);
                    int filesInDependencies = this.dependenciesFolderFileExtTotalCounts.get(ext);
                    int nodeInDependencies = this.nodeModuleInDependenciesFileExtTotalCounts.get(ext);

                    // Here the folder totals are summed before the row is formatted; the sums are
                    // the same either way.
                    iRunningNodeModulesTotals += filesInNodeModules;
                    iRunningVendorTotals += vendorFiles;
                    iRunningVendorNodeModulesTotals += vendorFilesNodeModules;
                    iRunningPythonSitePackagesTotals += filesInPythonSitePackages;
                    iRunningDependenciesTotals += filesInDependencies;
                    iRunningNodeInDependenciesTotals += nodeInDependencies;

                    double dTmpSize = this.hmExtTotalKBs.get(ext) / 1024;
                    sb.append(String.format("*.%-16s %18s %18s %18s %18s %18s %20s %24s %20s %24s", ext, StringUtils.substringBefore(numberFormatter.format(iTmpUnique), "."), StringUtils.substringBefore(numberFormatter.format(iTmpTotal), "."), numberFormatter.format(dTmpSize), StringUtils.substringBefore(numberFormatter.format(filesInNodeModules), "."), StringUtils.substringBefore(numberFormatter.format(vendorFiles), "."), StringUtils.substringBefore(numberFormatter.format(vendorFilesNodeModules), "."), StringUtils.substringBefore(numberFormatter.format(filesInPythonSitePackages), "."), StringUtils.substringBefore(numberFormatter.format(filesInDependencies), "."), StringUtils.substringBefore(numberFormatter.format(nodeInDependencies), ".")));
                    iRunningUniqueTotals += iTmpUnique;
                    iRunningTotals += iTmpTotal;
                    dRunningSizeTotals += dTmpSize;

                    sb.append(System.lineSeparator());
                }
            }
            sb.append(singleLine);
            sb.append(System.lineSeparator());
            sb.append(String.format("%-18s %18s %18s %18s %18s %18s %20s %24s %20s %24s", "Totals", StringUtils.substringBefore(numberFormatter.format(iRunningUniqueTotals), "."), StringUtils.substringBefore(numberFormatter.format(iRunningTotals), "."), numberFormatter.format(dRunningSizeTotals), StringUtils.substringBefore(numberFormatter.format(iRunningNodeModulesTotals), "."), StringUtils.substringBefore(numberFormatter.format(iRunningVendorTotals), "."), StringUtils.substringBefore(numberFormatter.format(iRunningVendorNodeModulesTotals), "."), StringUtils.substringBefore(numberFormatter.format(iRunningPythonSitePackagesTotals), "."), StringUtils.substringBefore(numberFormatter.format(iRunningDependenciesTotals), "."), StringUtils.substringBefore(numberFormatter.format(iRunningNodeInDependenciesTotals), ".")));
            // Saved for the summary block at the end.
            this.iTotalBinaryFiles = iRunningTotals;
            this.dTotalBinaryMB = dRunningSizeTotals;

            iRunningNodeModulesTotals = 0;
            iRunningVendorTotals = 0;
            iRunningVendorNodeModulesTotals = 0;
            iRunningPythonSitePackagesTotals = 0;
            iRunningDependenciesTotals = 0;
            iRunningNodeInDependenciesTotals = 0;

            sb.append(System.lineSeparator());
            sb.append(System.lineSeparator());
            sb.append("                        Other Files to be Scanned");
            sb.append(System.lineSeparator());
            sb.append(System.lineSeparator());
            // The Others table has no unique column; blank strings keep the columns aligned.
            sb.append(String.format("%-18s %18s %18s %18s %18s %18s %20s %24s %20s %24s", "File Type", "      ", "Files (Total)", "MBytes (Total)", filesInNodeModules, vendorFiles, vendorFilesInNodeModules, sitePackagesTitle, dependenciesTitle, nodeInDependenciesTitle));
            sb.append(System.lineSeparator());
            sb.append(this.doubleLine);
            sb.append(System.lineSeparator());
            iRunningUniqueTotals = 0;
            iRunningTotals = 0;
            dRunningSizeTotals = 0.0;

            // Trove iteration order is not defined, so the Others rows come out in no set order.
            TObjectIntIterator<String> it = this.hmOthersCounts.iterator();
            while(it.hasNext())
            {
                it.advance();
                String ext = it.key();

                // Other is skipped here and printed last as a row of its own.
                if (!ext.equalsIgnoreCase("other"))
                {
                    int filesInNodeModules = this.nodeModulesFileExtTotalCounts.get(ext);
                    int vendorFiles = this.vendorFileNotNodeModulesExtTotalCounts.get(ext);
                    int vendorFilesNodeModules = this.vendorInNodeModulesFileExtTotalCounts.get(ext);
                    int filesInPythonSitePackages = this.pythonSitePackagesFileExtTotalCounts.get(ext);
                    int filesInDependencies = this.dependenciesFolderFileExtTotalCounts.get(ext);
                    int nodeInDependencies = this.nodeModuleInDependenciesFileExtTotalCounts.get(ext);

                    iRunningNodeModulesTotals += filesInNodeModules;
                    iRunningVendorTotals += vendorFiles;
                    iRunningVendorNodeModulesTotals += vendorFilesNodeModules;
                    iRunningPythonSitePackagesTotals += filesInPythonSitePackages;
                    iRunningDependenciesTotals += filesInDependencies;
                    iRunningNodeInDependenciesTotals += nodeInDependencies;

                    int iTmpTotal = it.value();
                    double dTmpSize = this.hmOthersTotalKBs.get(ext) / 1024;
                    sb.append(String.format("*.%-16s %18s %18s %18s %18s %18s %20s %24s %20s %24s", ext, "   ", StringUtils.substringBefore(numberFormatter.format(iTmpTotal), "."), numberFormatter.format(dTmpSize), StringUtils.substringBefore(numberFormatter.format(filesInNodeModules), "."), StringUtils.substringBefore(numberFormatter.format(vendorFiles), "."), StringUtils.substringBefore(numberFormatter.format(vendorFilesNodeModules), "."), StringUtils.substringBefore(numberFormatter.format(filesInPythonSitePackages), "."), StringUtils.substringBefore(numberFormatter.format(filesInDependencies), "."), StringUtils.substringBefore(numberFormatter.format(nodeInDependencies), ".")));
                    iRunningTotals += iTmpTotal;
                    dRunningSizeTotals += dTmpSize;
                    sb.append(System.lineSeparator());
                }
            }
            // get returns 0 when no dotless file was seen, so the Other (no ext) row always
            // prints, possibly with zeros.
            int iTmpTotal = this.hmOthersCounts.get("Other");
            double dTmpSize = this.hmOthersTotalKBs.get("Other") / 1024;
            int filesInNodeModules = this.nodeModulesFileExtTotalCounts.get("Other");
            int vendorFiles = this.vendorFileNotNodeModulesExtTotalCounts.get("Other");
            int vendorFilesNodeModules = this.vendorInNodeModulesFileExtTotalCounts.get("Other");
            int filesInPythonSitePackages = this.pythonSitePackagesFileExtTotalCounts.get("Other");
            int filesInDependencies = this.dependenciesFolderFileExtTotalCounts.get("Other");
            int nodeInDependencies = this.nodeModuleInDependenciesFileExtTotalCounts.get("Other");

            iRunningNodeModulesTotals += filesInNodeModules;
            iRunningVendorTotals += vendorFiles;
            iRunningVendorNodeModulesTotals += vendorFilesNodeModules;
            iRunningPythonSitePackagesTotals += filesInPythonSitePackages;
            iRunningDependenciesTotals += filesInDependencies;
            iRunningNodeInDependenciesTotals += nodeInDependencies;

            sb.append(String.format("*.%-16s %18s %18s %18s %18s %18s %20s %24s %20s %24s", "Other (no ext)", "   ", StringUtils.substringBefore(numberFormatter.format(iTmpTotal), "."), numberFormatter.format(dTmpSize), filesInNodeModules, StringUtils.substringBefore(numberFormatter.format(vendorFiles), "."), StringUtils.substringBefore(numberFormatter.format(vendorFilesNodeModules), "."), StringUtils.substringBefore(numberFormatter.format(filesInPythonSitePackages), "."), StringUtils.substringBefore(numberFormatter.format(filesInDependencies), "."), StringUtils.substringBefore(numberFormatter.format(nodeInDependencies), ".")));
            iRunningTotals += iTmpTotal;
            dRunningSizeTotals += dTmpSize;
            sb.append(System.lineSeparator());
            sb.append(singleLine);
            sb.append(System.lineSeparator());
            sb.append(String.format("%-18s %18s %18s %18s %18s %18s %20s %24s %20s %24s", "Totals", "   ", StringUtils.substringBefore(numberFormatter.format(iRunningTotals), "."), numberFormatter.format(dRunningSizeTotals), StringUtils.substringBefore(numberFormatter.format(iRunningNodeModulesTotals), "."), StringUtils.substringBefore(numberFormatter.format(iRunningVendorTotals), "."), StringUtils.substringBefore(numberFormatter.format(iRunningVendorNodeModulesTotals), "."), StringUtils.substringBefore(numberFormatter.format(iRunningPythonSitePackagesTotals), "."), StringUtils.substringBefore(numberFormatter.format(iRunningDependenciesTotals), "."), StringUtils.substringBefore(numberFormatter.format(iRunningNodeInDependenciesTotals), ".")));
            sb.append(System.lineSeparator());

            // Saved for the summary block below.
            this.iTotalOtherFiles = iRunningTotals;
            this.dTotalOtherMB = dRunningSizeTotals;

            sb.append(System.lineSeparator());
            sb.append(System.lineSeparator());
            sb.append("****************************************");
            sb.append(System.lineSeparator());
            sb.append("     Interesting Files and Folders");
            sb.append(System.lineSeparator());
            sb.append(System.lineSeparator());

            int iTotalInterestingFiles = 0;
            int iTotalInterestingFolders = 0;

            // Totals only decide which messages print; the maps hold seeded zeros for names never
            // seen.
            TObjectIntIterator<String> it1 = this.hmInterestingFileCounts.iterator();
            while(it1.hasNext())
            {
                it1.advance();
                iTotalInterestingFiles += it1.value();
            }

            TObjectIntIterator<String> it2 = this.hmInterestingFolderCounts.iterator();
            while(it2.hasNext())
            {
                it2.advance();
                iTotalInterestingFolders += it2.value();
            }

            // The Folders and Files blocks print only when at least one interesting file or folder
            // was found.
            if (iTotalInterestingFiles < 1 && iTotalInterestingFolders < 1)
            {
                sb.append("There were no interesting file or folder matches found.");
                sb.append(System.lineSeparator());

            }
            else
            {
                if (iTotalInterestingFolders < 1)
                {
                    sb.append("There were no interesting folder matches found.");
                    sb.append(System.lineSeparator());
                }
                else
                {
                    sb.append("Folders");
                    sb.append(System.lineSeparator());

                    TObjectIntIterator<String> it3 = this.hmInterestingFolderCounts.iterator();
                    while(it3.hasNext())
                    {
                        it3.advance();
                        // Only names seen at least once are listed.
                        if (it3.value() > 0)
                        {
                            sb.append(String.format("   %s : %s", it3.key(), Integer.toString(it3.value())));
                            sb.append(System.lineSeparator());
                        }
                    }
                }
                sb.append(System.lineSeparator());

                // Within this branch, the Files block also opens when only the JavaScript counters
                // are non-zero.
                if (iTotalInterestingFiles < 1 && this.isNodeModuleJavaScript == 0 && this.isJsFileInNodeJSFolder == 0 && this.isJsFileInNode_JSFolder == 0 && this.isJsFileInNodeDotJSFolder == 0 && this.isBowerComponentJavaScript == 0)
                {
                    sb.append("There were no interesting file matches found.");
                    sb.append(System.lineSeparator());
                }
                else
                {
                    sb.append("Files");
                    sb.append(System.lineSeparator());

                    TObjectIntIterator<String> it3 = this.hmInterestingFileCounts.iterator();
                    while(it3.hasNext())
                    {
                        it3.advance();
                        if (it3.value() > 0)
                        {
                            sb.append(String.format("   %s : %s", it3.key(), Integer.toString(it3.value())));
                            sb.append(System.lineSeparator());
                        }
                    }
                    // Each folder-test counter gets a line only when it is non-zero.
                    if (this.totalNodeModuleFiles > 0)
                    {
                        sb.append(String.format("   %s : %s", "Total files in " + node_modules, Integer.toString(this.totalNodeModuleFiles)));
                        sb.append(System.lineSeparator());
                    }
                    if (this.totalNodeJSFolderFiles > 0)
                    {
                        sb.append(String.format("   %s : %s", "Total files in " + nodejs, Integer.toString(this.totalNodeJSFolderFiles)));
                        sb.append(System.lineSeparator());
                    }
                    if (this.totalNode_JSFolderFiles > 0)
                    {
                        sb.append(String.format("   %s : %s", "Total files in " + node_js, Integer.toString(this.totalNode_JSFolderFiles)));
                        sb.append(System.lineSeparator());
                    }
                    if (this.totalNodeDotJSFolderFiles > 0)
                    {
                        sb.append(String.format("   %s : %s", "Total files in " + nodeDotJs, Integer.toString(this.totalNodeDotJSFolderFiles)));
                        sb.append(System.lineSeparator());
                    }
                    if (this.isNodeModuleJavaScript > 0)
                    {
                        sb.append(String.format("   %s : %s", "Node.js files", Integer.toString(this.isNodeModuleJavaScript)));
                        sb.append(System.lineSeparator());
                    }
                    if (this.isJsFileInNodeJSFolder > 0)
                    {
                        sb.append(String.format("   %s : %s", "Nodejs files", Integer.toString(this.isJsFileInNodeJSFolder)));
                        sb.append(System.lineSeparator());
                    }
                    if (this.isBowerComponentJavaScript > 0)
                    {
                        sb.append(String.format("   %s : %s", "Bower JS files", Integer.toString(this.isBowerComponentJavaScript)));
                        sb.append(System.lineSeparator());
                    }
                    if (this.isBowerLib > 0)
                    {
                        sb.append(String.format("   %s : %s", "bower/lib files", Integer.toString(this.isBowerLib)));
                        sb.append(System.lineSeparator());
                    }
                    if (this.totalPythonSitePackageFiles > 0) {
                        sb.append(String.format("   %s : %s", "Total files in Python Site Packages", Integer.toString(this.totalPythonSitePackageFiles)));
                        sb.append(System.lineSeparator());
                    }
                    if(this.totalDependenciesFolderFiles > 0) {
                        sb.append(String.format("   %s : %s", "Total files in 'dependencies' folders", Integer.toString(this.totalDependenciesFolderFiles)));
                        sb.append(System.lineSeparator());
                    }
                    if(this.totalNodeInDependenciesFolderFiles > 0) {
                        sb.append(String.format("   %s : %s", "Total 'Node Modules' files in 'dependencies' folders", Integer.toString(this.totalNodeInDependenciesFolderFiles)));
                        sb.append(System.lineSeparator());
                    }
                }
            }
            sb.append(System.lineSeparator());
            sb.append("****************************************");
            sb.append(System.lineSeparator());
            // The summary reuses the section totals stored earlier; the label widths differ from
            // line to line.
            sb.append(String.format("%-22s : %10s", "Source Files to be scanned ", StringUtils.substringBefore(numberFormatter.format(this.iTotalSourceFiles), ".")));
            sb.append(System.lineSeparator());
            sb.append(String.format("%-22s : %10s", "Binary Files to be scanned ", StringUtils.substringBefore(numberFormatter.format(this.iTotalBinaryFiles), ".")));
            sb.append(System.lineSeparator());
            sb.append(String.format("%-26s : %10s", "Other Files to be scanned  ", StringUtils.substringBefore(numberFormatter.format(this.iTotalOtherFiles), ".")));
            sb.append(System.lineSeparator());
            sb.append(String.format("%-27s : %10s", "Total Files", StringUtils.substringBefore(numberFormatter.format(this.iTotalSourceFiles + this.iTotalBinaryFiles + this.iTotalOtherFiles), ".")));
            sb.append(System.lineSeparator());
            sb.append("****************************************");
            sb.append(System.lineSeparator());
            sb.append(String.format("%-18s : %10s", "Source MBytes to be scanned", numberFormatter.format(this.dTotalSourceMB)));
            sb.append(System.lineSeparator());
            sb.append(String.format("%-18s : %10s", "Binary MBytes to be scanned", numberFormatter.format(this.dTotalBinaryMB)));
            sb.append(System.lineSeparator());
            sb.append(String.format("%-27s : %10s", "Other MBytes to be scanned", numberFormatter.format(this.dTotalOtherMB)));
            sb.append(System.lineSeparator());
            sb.append(String.format("%-27s : %10s", "Total MBytes", numberFormatter.format(this.dTotalSourceMB + this.dTotalBinaryMB + this.dTotalOtherMB)));
            sb.append(System.lineSeparator());
            sb.append("****************************************");
            sb.append(System.lineSeparator());
            sb.append(String.format("%-27s : %10s", "Total Hidden Directories", Integer.toString(this.iHiddenDirs)));
            sb.append(System.lineSeparator());
            sb.append(String.format("%-27s : %10s", "Total Symlinks", Integer.toString(this.iSymlinks)));
            sb.append(System.lineSeparator());
            sb.append("****************************************");
            sb.append(System.lineSeparator());

            sb.append(System.lineSeparator());

            // Measured from the start time set once in main, so with -s later reports show
            // cumulative time. Above 1000 ms the value switches to seconds, so 2500 ms prints as
            // 2.5s.
            long endTime = System.currentTimeMillis();
            double totalTime = endTime - this.startTime;
            String unit = "ms";
            if (totalTime > 1000)
            {
                totalTime = totalTime / 1000;
                unit = "s";
            }
            sb.append(String.format("Script took %s%s", Double.toString(totalTime), unit));
            sb.append(System.lineSeparator());
            sb.append(System.lineSeparator());
            sb.append("-----");
            sb.append(System.lineSeparator());

            String strReport = sb.toString();

            // The SHA-1 hex of the report text goes on its own line after a CRLF. Hashing
            // everything before that line reproduces it.
            String strHash = DigestUtils.sha1Hex(strReport);
            w.write(strReport + "\r\n" + strHash + "\n");
        }
    }

    /**
     *
     * @param path
     * @param strOutputFileName
     * @throws IOException
     */
    private void outputDuplicateFiles(String path, String strOutputFileName) throws IOException
    {
        // The file is created even when no duplicates exist. It then stays empty, because the
        // header is written only together with duplicate rows.
        try (Writer w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(strOutputFileName), "utf-8")))
        {

            StringBuilder sb = new StringBuilder();

            boolean hasDuplicates = false;

            sb.append("Label");
            sb.append(",");
            sb.append("SHA-1");
            sb.append(",");
            sb.append("Extension");
            sb.append(",");
            sb.append("Path");
            sb.append(System.lineSeparator());

            // HashMap key order is not defined, so groups come out in no set order; within a
            // group, paths keep traversal order.
            for (String sha1 : this.sha1Mapping.keySet())
            {
                List < String > filePaths = this.sha1Mapping.get(sha1);
                // A hash with a single path is not a duplicate and is skipped.
                if (filePaths.size() > 1)
                {
                    if (!hasDuplicates)
                    {
                        hasDuplicates = true;
                    }
                    for (String filePath : filePaths)
                    {
                        // The extension is found as in checkExtension, but without the "_"
                        // replacement; a dotless name is used whole.
                        String[] aPathParts = StringUtils.split(filePath, File.separator);
                        String strFullFilename = aPathParts[aPathParts.length - 1].toLowerCase();
                        String testExt = "";
                        if (StringUtils.contains(strFullFilename, "."))
                        {
                            testExt = strFullFilename.substring(strFullFilename.lastIndexOf('.') + 1, strFullFilename.length()).toLowerCase();
                        }
                        else
                        {
                            testExt = strFullFilename.toLowerCase();
                        }

                        // Each file is visited once per traversal, so paths in a group are
                        // distinct and only the first stored path is labeled FIRST_FILE.
                        if (filePaths.indexOf(filePath) == 0)
                        {
                            sb.append("FIRST_FILE");
                        }
                        else
                        {
                            sb.append("DUPLICATE_FILE");
                        }
                        sb.append(",");
                        sb.append(sha1);
                        sb.append(",");
                        sb.append(testExt);
                        sb.append(",");
                        sb.append(filePath);
                        sb.append(System.lineSeparator());
                    }
                }
            }
            if(hasDuplicates) {
                String strReport = sb.toString();
                w.write(strReport);
            }
        }
    }

    /**
     *
     * @param sha1ReportName
     */
    private void writeFileData(String sha1ReportName) {
        // Writes the CSV text built during traversal as it is. Errors are printed rather than
        // thrown, so main goes on to reset and the next root.
        try (
                Writer w = new BufferedWriter(
                        new OutputStreamWriter(
                                new FileOutputStream(sha1ReportName), "utf-8"
                        )
                );
            )
        {
            w.write(identifierStringBuilder.toString());
        } catch (Exception e) {
            System.out.println("Error writing out SHA1 report");
            System.out.println(e.getMessage());
        }
    }

    /**
     *
     * @param outputReportName
     * @param folderName
     * @return
     */
    private String getEstimateName(String outputReportName, String folderName) {
        // Used only when several roots are scanned, so each subfolder gets its own file. With -f
        // out and folder api, it gives out_api.txt; without -f, BDSEST_api.txt.
        String estimateName;

        if(outputReportName == null){
            estimateName = "BDSEST_" + folderName + ".txt";
        } else {
            estimateName = outputReportName + "_" + folderName + ".txt";
        }
        return estimateName;
    }

    /**
     *
     * @return
     */
    private Options buildArgumentOptions()
    {
        // Only -d and -f take a value; the other options are flags. Each long name belongs to the
        // same Option as its short name, so hasOption accepts either form.
        Options options = new Options();

        // The builder calls take effect in order, and the last one, hasArg(), leaves -d with
        // exactly one value. A path with spaces therefore arrives split, and main rebuilds it from
        // the raw args.
        Option option = Option.builder("d")
            .longOpt("directory")
            .hasArg(false)
            .hasArgs()
            .required(false)
            .desc("Directory you wish to scan")
            .hasArg()
            .build();
        options.addOption(option);

        option = Option.builder("f")
            .longOpt("filename")
            .hasArg(false)
            .required(false)
            .desc("The name of the output file")
            .hasArg()
            .build();
        options.addOption(option);

        option = Option.builder("s")
            .longOpt("subdirectories")
            .hasArg(false)
            .required(false)
            .desc("This option will run estimates on all subdirectories of the path provided")
            .build();
        options.addOption(option);

        option = Option.builder("c")
                .longOpt("make-csv-files")
                .hasArg(false)
                .required(false)
                .desc("This option will create a CSV of the associated MD5/SHA-1/SHA-256 file encryption signatures")
                .build();
        options.addOption(option);

        option = Option.builder("g")
                .longOpt("generate-duplicates")
                .hasArg(false)
                .required(false)
                .desc("This option will generate a CSV with all of the duplicate files and their associated SHA-1")
                .build();
        options.addOption(option);

        option = Option.builder("o")
                .longOpt("obfuscate")
                .hasArg(false)
                .required(false)
                .desc("This option will obfuscate the path within the File Summary CSV")
                .build();
        options.addOption(option);

        option = Option.builder("h")
                .longOpt("help")
                .hasArg(false)
                .required(false)
                .desc("This option will output the help text")
                .build();
        options.addOption(option);

        return options;
    }

    /**
     *
     * @param path
     * @return
     */
    private Boolean checkValidFolderInput(String path)
    {
        // A path counts as valid when a directory stream can be opened on it. A missing path or a
        // regular file gives false.
        Path baseScanPath = Paths.get(path);
        DirectoryStream < Path > stream;
        boolean isValid = true;

        try
        {
            stream =  Files.newDirectoryStream(baseScanPath);
            if(stream != null)
                stream.close();
        } catch(Exception e) {
            // Any exception, including a permission error, marks the path invalid.
            isValid = false;

        }
        return isValid;
    }

    /**
     * Main method. Creates the instance, then for each scan path runs
     * "traverseDirs" followed by "outputReport"
     *
     * @param args
     * @return void
     * @throws IOException
     * @throws SAXException
     * @throws ParserConfigurationException
     * @throws XPathExpressionException
     */
    public static void main(String[] args) throws IOException, XPathExpressionException, ParserConfigurationException, SAXException
    {
        // One instance carries all settings and is reused for every root; reset between roots
        // clears the per-root state.
        BD_CET bd_cet = new BD_CET();

        // The English locale fixes "," as the grouping mark and "." as the decimal point, which
        // the substringBefore(".") calls in the report depend on.
        bd_cet.numberFormatter = NumberFormat.getNumberInstance(Locale.ENGLISH);

        // Set once for the whole run; both the report footer and the final message measure from
        // it.
        bd_cet.startTime = System.currentTimeMillis();
        boolean helpOnly = false;
        boolean processSubDirectories = false;
        String strOutputFileName = null;
        // With no arguments, or without -d, the current directory is scanned.
        String strScanPath = "./";

        if (args.length > 0)
        {
            Options options = bd_cet.buildArgumentOptions();
            CommandLineParser parser = new DefaultParser();

            CommandLine cmdLine = null;
            try
            {
                // If parsing fails, the error is printed and cmdLine stays null, so no option
                // applies and the default path is scanned.
                cmdLine = parser.parse(options, args);
            }
            catch (Exception e)
            {
                System.err.println("Unable to parse command line arguments");
                e.printStackTrace();
            }

            if (cmdLine != null)
            {
                if (cmdLine.hasOption("d") || cmdLine.hasOption("directory"))
                {
                    strScanPath = cmdLine.getOptionValue("d");
                }

                if (cmdLine.hasOption("s") || cmdLine.hasOption("subdirectories"))
                {
                    processSubDirectories = true;
                }

                if (cmdLine.hasOption("f") || cmdLine.hasOption("filename"))
                {
                    strOutputFileName = cmdLine.getOptionValue("f");
                }

                if(cmdLine.hasOption("c") || cmdLine.hasOption("make-csv-files"))
                {
                    bd_cet.generateCsvFiles = true;
                }

                if(cmdLine.hasOption("g") || cmdLine.hasOption("generate-duplicates"))
                {
                    bd_cet.generateDuplicatesReport = true;
                }

                if(cmdLine.hasOption("o") || cmdLine.hasOption("obfuscate"))
                {
                    bd_cet.obfuscatePaths = true;
                }
                if(cmdLine.hasOption("h") || cmdLine.hasOption("help"))
                {
                    // -h prints the help and skips scanning; the other options given with it have
                    // no effect.
                    helpOnly = true;
                    printHelpText(bd_cet.version);
                }
            }
            // When the -d value is not an openable directory, the raw args are read again to
            // rebuild a path split on spaces. Tokens after -d are joined with single spaces until
            // -f or -s appears, so -d My Project -s gives My Project.
            if (!bd_cet.checkValidFolderInput(strScanPath))
            {
                strScanPath = "";

                boolean providedDirectory = false;

                for (String current : args)
                {
                    if(providedDirectory)
                    {
                        // The first token after -d starts the path, and later tokens are appended.
                        if(strScanPath.isEmpty() && !current.equalsIgnoreCase("-d"))
                        {
                            strScanPath = current;
                        }
                        else if (current.equalsIgnoreCase("-f") || current.equalsIgnoreCase("-s"))
                        {
                            providedDirectory = false;
                        }
                        else
                        {
                            strScanPath += " " + current;
                        }
                    }
                    if (current.equalsIgnoreCase("-d"))
                    {
                        providedDirectory = true;
                    }
                }
            }
        }

        // Scanning runs unless -h was given.
        if(!helpOnly) {
            // The banner and usage text print before every scan as well as for -h.
            printHelpText(bd_cet.version);
            // The constructor does not seed the maps, so loadConfig must run before the first
            // traversal. Later roots get it through reset.
            bd_cet.loadConfig();
            bd_cet.strBasePath = strScanPath;

            Path baseScanPath = Paths.get(strScanPath);

            ArrayList < Path > scanPaths = new ArrayList<>();
            scanPaths.add(baseScanPath);

            // -s replaces the root with its immediate subdirectories. If there are none, the root
            // itself is scanned.
            if (processSubDirectories)
            {
                ArrayList < Path > childPaths = bd_cet.getChildPaths(baseScanPath);
                if (childPaths.size() > 0)
                {
                    scanPaths = childPaths;
                }
            }
            for (Path path : scanPaths)
            {
                // The absolute, normalized path is the prefix that traverseDirs strips from CSV
                // paths, and it also appears in the report header.
                String pathName = path.toAbsolutePath().normalize().toString();
                bd_cet.folderBasePath = pathName;
                System.out.println("Currently scanning: " + pathName);
                // Pattern.quote is needed because on Windows the separator is a backslash, which
                // is a regex metacharacter.
                String[] arrayOfCurrentPath = pathName.split(Pattern.quote(File.separator));

                String folderName = arrayOfCurrentPath[arrayOfCurrentPath.length - 1];

                // The duplicates file name always uses the folder name, even when -f is given.
                String duplicateFilesName = "DUPLICATES_" + folderName + ".csv";
                String sha1ReportName = "File Summary - " + folderName + ".csv";

                String estimateName;

                // With several roots every output name includes the folder name. With one root and
                // -f, the estimate is <f>.txt and the CSV is <f> (SHA1 Summary).csv.
                if(scanPaths.size() > 1) {
                    estimateName = bd_cet.getEstimateName(strOutputFileName, folderName);
                } else {
                    if(strOutputFileName == null) {
                        estimateName = "BDSEST_" + folderName + ".txt";
                    } else {
                        estimateName = strOutputFileName + ".txt";
                        sha1ReportName = strOutputFileName + " (SHA1 Summary).csv";
                    }
                }

                // Order matters: traversal fills the maps and the builder, the report and the CSVs
                // read them, and reset then clears everything for the next root.
                bd_cet.traverseDirs(path);
                bd_cet.outputReport(pathName, estimateName);

                if(bd_cet.generateDuplicatesReport)
                    bd_cet.outputDuplicateFiles(pathName, duplicateFilesName);
                if(bd_cet.generateCsvFiles)
                    bd_cet.writeFileData(sha1ReportName);

                // reset also reloads the config, so the next root's files are classified against a
                // freshly seeded map.
                bd_cet.reset();
            }
            long endTime = System.currentTimeMillis();
            // The time covers the whole run across all roots. It switches to seconds above 1000
            // ms, as in the report footer.
            double totalTime = endTime - bd_cet.startTime;
            String unit = "ms";
            if (totalTime > 1000)
            {
                totalTime = totalTime / 1000;
                unit = "s";
            }
            System.out.println("Done! That took " + Double.toString(totalTime) + unit);
            System.out.println("Output saved to current directory");
        }
      }

    /**
     * Prints the banner and usage text: before each run that scans, and on its own for -h.
     */
    private static void printHelpText(String bd_cet_version) {
        System.out.println("----------------------------------------------------------------------------------------------");
        System.out.println();
        System.out.println("Black Duck - Code Estimator Tool - " + bd_cet_version);
        System.out.println();
        System.out.println("----------------------------------------------------------------------------------------------");
        System.out.println("Run from the root directory of the code repository");
        System.out.println();
        System.out.println("Usage: java -jar bd_cet.jar [-d <DIRNAME>] [-f <FILENAME>] [-s] [-c] [-g]");
        System.out.println();
        System.out.println("Where DIRNAME is the path to the directory you want to scan.");
        System.out.println("Where FILENAME is the name of the file to save output to.");
        System.out.println("If -d not used, then it scans your current directory.");
        System.out.println("If -f not used, then it will save as BDSEST_FOLDERNAME.txt where FOLDERNAME is the name of the folder scanned.");
        System.out.println("-s will generate a separate estimate for each of the current subdirectories.");
        System.out.println("-c will create a csv file of the file MD5/SHA-1/SHA-256 encryption signatures, for the content of each output directory determined by using the optional '-s' switch.");
        System.out.println("-g will generate a file containing all of the duplicate files and their associated SHA-1");

        System.out.println("----------------------------------------------------------------------------------------------");
        System.out.println();
    }
}
