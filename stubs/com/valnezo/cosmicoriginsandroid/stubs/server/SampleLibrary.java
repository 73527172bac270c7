// Stand-in for the data of the fulfillment and entitlement servers, which cannot be had: the sample
// library in a content folder (stubs/content, layout in its README.md), read afresh on every call.
package com.valnezo.cosmicoriginsandroid.stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The folios, articles, previews and account of a content folder.
 */
class SampleLibrary {
    static final String ACCOUNT_FILE = "account.properties";
    static final String ISSUE_FILE = "issue.properties";
    static final String PREVIEW_FILE = "preview.png";
    static final String SITE_FOLDER = "site";

    /**
     * Every zip entry gets this time, so an article's zip, and its MD5, change only with its files.
     */
    private static final long ZIP_ENTRY_TIME = new GregorianCalendar(2024, Calendar.JANUARY, 1).getTimeInMillis();

    /**
     * The publisher account and the one reader account of account.properties.
     */
    static class Account {
        String accountId;
        String integratorId;
        String email;
        String password;
    }

    /**
     * One folio folder: its id (the folder name), the values of its issue.properties and its
     * articles in reading order.
     */
    static class Issue {
        String id;
        File folder;
        Properties values;
        List<String> articleIds;
        int serverVersion;
        boolean isFree;

        /**
         * @return the cover preview, or null when the folio ships none
         */
        File getPreview() {
            File preview = new File(folder, PREVIEW_FILE);
            return preview.isFile() ? preview : null;
        }
    }

    /**
     * The zip of one article, as served.
     */
    static class ArticleZip {
        byte[] bytes;
        String md5;
        long uncompressedSize;
    }

    private final File _contentDir;

    SampleLibrary(File contentDir) {
        _contentDir = contentDir;
    }

    File getContentDir() {
        return _contentDir;
    }

    Account getAccount() throws IOException {
        Properties values = load(new File(_contentDir, ACCOUNT_FILE));
        Account account = new Account();
        account.accountId = values.getProperty("accountId");
        account.integratorId = values.getProperty("integratorId");
        account.email = values.getProperty("email");
        account.password = values.getProperty("password");
        return account;
    }

    /**
     * @return every folder holding an issue.properties, by id
     */
    List<Issue> getIssues() throws IOException {
        List<Issue> issues = new ArrayList<Issue>();
        File[] folders = _contentDir.listFiles();
        if (folders != null) {
            Arrays.sort(folders);
            for (File folder : folders) {
                if (new File(folder, ISSUE_FILE).isFile()) {
                    issues.add(readIssue(folder));
                }
            }
        }
        return issues;
    }

    /**
     * @return the folio with that id, or null
     */
    Issue getIssue(String id) throws IOException {
        for (Issue issue : getIssues()) {
            if (issue.id.equals(id)) {
                return issue;
            }
        }
        return null;
    }

    /**
     * Zips the files of an article folder, sub folders included, by their paths relative to it,
     * in sorted order.
     *
     * @return the zip, or null if the folio has no such article
     */
    ArticleZip zipArticle(Issue issue, String articleId) throws IOException {
        if (!issue.articleIds.contains(articleId)) {
            return null;
        }
        File articleFolder = new File(issue.folder, articleId);
        List<String> paths = new ArrayList<String>();
        listFiles(articleFolder, "", paths);
        Collections.sort(paths);

        ArticleZip zip = new ArticleZip();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(bytes);
        for (String path : paths) {
            byte[] content = Files.readAllBytes(new File(articleFolder, path).toPath());
            ZipEntry entry = new ZipEntry(path);
            entry.setTime(ZIP_ENTRY_TIME);
            out.putNextEntry(entry);
            out.write(content);
            out.closeEntry();
            zip.uncompressedSize += content.length;
        }
        out.close();
        zip.bytes = bytes.toByteArray();
        zip.md5 = md5(zip.bytes);
        return zip;
    }

    /**
     * @return the sum of the zip sizes of the folio's articles
     */
    long getDownloadSize(Issue issue) throws IOException {
        long size = 0;
        for (String articleId : issue.articleIds) {
            size += zipArticle(issue, articleId).bytes.length;
        }
        return size;
    }

    /**
     * @return the newest modification time of the files under the folder, in whole seconds (as
     *         HTTP dates carry them)
     */
    long getLastModified(File folder) {
        long newest = folder.lastModified();
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                newest = Math.max(newest, file.isDirectory() ? getLastModified(file) : file.lastModified());
            }
        }
        return newest / 1000 * 1000;
    }

    /**
     * @return the file of the site folder with that plain name, or null
     */
    File getSiteFile(String name) {
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")) {
            return null;
        }
        File file = new File(new File(_contentDir, SITE_FOLDER), name);
        return file.isFile() ? file : null;
    }

    private Issue readIssue(File folder) throws IOException {
        Issue issue = new Issue();
        issue.id = folder.getName();
        issue.folder = folder;
        issue.values = load(new File(folder, ISSUE_FILE));
        issue.serverVersion = Integer.parseInt(issue.values.getProperty("serverVersion", "1").trim());
        issue.isFree = Boolean.parseBoolean(issue.values.getProperty("isFree", "false").trim());
        issue.articleIds = new ArrayList<String>();
        for (String articleId : issue.values.getProperty("articles", "").split(",")) {
            if (!articleId.trim().isEmpty() && new File(folder, articleId.trim()).isDirectory()) {
                issue.articleIds.add(articleId.trim());
            }
        }
        return issue;
    }

    private static void listFiles(File folder, String prefix, List<String> paths) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    listFiles(file, prefix + file.getName() + "/", paths);
                } else {
                    paths.add(prefix + file.getName());
                }
            }
        }
    }

    private static Properties load(File file) throws IOException {
        Properties values = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            values.load(in);
        } finally {
            in.close();
        }
        return values;
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
