/*
 * Works out a local file name for a download from a Content-Disposition header, a URL and a MIME
 * type. buildFileName first asks getFileName, which runs parseContentDisposition and keeps only
 * the part after the last '/'. parseContentDisposition tries the RFC 5987 filename* form, then a
 * Base64 MIME encoded-word, then a plain filename= value. If the header gives no name,
 * buildFileName uses the URL's last path segment, then "downloadfile", and finally settles the
 * extension against the MIME type; normalizeFileName cleans a page-supplied name on its own.
 */
package com.prirarix.whistle.common.utils;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FileNameUtils {

    /**
     * Matches a plain filename= value, quoted or not, that runs to the end of the header; group 2
     * is the name, e.g. attachment; filename="a.pdf" gives a.pdf.
     */
    private static final Pattern FILENAME_PATTERN = Pattern.compile("" +
                    ".*filename\\s*=\\s*" +
                    "(\"?)([^\"]*)\\1" +
                    "\\s*$",
            Pattern.CASE_INSENSITIVE);
    /**
     * For filename*=UTF-8''na%20me.txt the groups are UTF-8, '' and na%20me.txt; the quoted
     * language part in group 2 is dropped.
     */
    private static final Pattern RFC5987_PATTERN = Pattern.compile(
            ".*filename\\*=(.*)('.*')([^;]*);?$", Pattern.CASE_INSENSITIVE);

    private static final Pattern MIME_ENCODED_PATTERN = Pattern.compile("" +
                    ".*filename\\s*=\\s*" +
                    // important difference here, " here is optional
                    "(\"?)" +
                    // group 2 =charset
                    "=\\?([^\"]*)\\?" +
                    // group 3 =encoding type, B is base64, Q is quoted-printable
                    "([B,Q])\\?" +
                    // group 4 is the actual info
                    "([^\"]*)\\?=" +
                    // group 1 matches the optional opening quote
                    "\\1" +
                    "\\s*$",
            Pattern.CASE_INSENSITIVE);

    public static final String buildFileName(String url, String cd, String mine) {
        String fileName = null;
        if (cd != null) {
            fileName = getFileName(cd);
        }

        if (null == fileName) {
            String decodedUrl = Uri.decode(url);
            if (decodedUrl != null) {
                int queryIndex = decodedUrl.indexOf('?');
                if (queryIndex > 0) {
                    decodedUrl = decodedUrl.substring(0, queryIndex);
                }
                if (!decodedUrl.endsWith("/")) {
                    int index = decodedUrl.lastIndexOf('/') + 1;
                    if (index > 0) {
                        fileName = decodedUrl.substring(index);
                    }
                }
            }
        }
        if (fileName == null) {
            fileName = "downloadfile";
        }

        String extension = null;
        // The first dot splits name from extension, so a.tar.gz keeps .tar.gz as its extension
        // unless the MIME type overrides it.
        int dotIndex = fileName.indexOf('.');
        if (dotIndex < 0) {
            // Without a dot the extension comes from the MIME type: image/png gives .png, an
            // unmapped text type gives .txt (or .html for text/html), and anything else, including
            // no type, gives .bin.
            if (mine != null) {
                extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mine);
                if (null != extension) {
                    extension = "." + extension;
                }
            }
            if (null == extension) {
                if (mine != null && mine.toLowerCase(Locale.ROOT).startsWith("text/")) {
                    if (mine.equalsIgnoreCase("text/html")) {
                        extension = ".html";
                    } else {
                        extension = ".txt";
                    }
                } else {
                    extension = ".bin";
                }
            }
        } else {
            if (mine != null) {
                // Only the part after the last dot is checked. report.txt with application/pdf
                // maps txt to text/plain, which differs, so the name becomes report.pdf; an
                // unknown extension or a matching type keeps the original extension.
                int lastDotIndex = fileName.lastIndexOf('.');
                String ext = fileName.substring(lastDotIndex + 1);
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                if (mimeType != null && !mimeType.equalsIgnoreCase(mine)) {
                    extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mine);
                    if (null != extension) {
                        extension = "." + extension;
                    }
                }
            }
            if (null == extension) {
                extension = fileName.substring(dotIndex);
            }
            fileName = fileName.substring(0, dotIndex);
        }
        fileName += extension;
        return fileName;
    }


    public static String getFileName(String cd) {
        String fileName = parseContentDisposition(cd);
        if (fileName != null) {
            // Keeps only what follows the last '/', so dir/a.pdf becomes a.pdf; a null parse
            // result is returned as null.
            int index = fileName.lastIndexOf('/') + 1;
            if (index > 0) {
                fileName = fileName.substring(index);
            }
        }
        return fileName;
    }

    /**
     * A file name given by a page: URL-decoded, without any folder part, and with the characters
     * a file name cannot hold replaced by '_', e.g. "a%2Fb%3A1.txt" becomes "b_1.txt".
     */
    public static String normalizeFileName(String fileName) {
        // A name that fails to decode, such as one ending in a lone '%', is kept as it was and is
        // still cleaned below.
        try {
            fileName = URLDecoder.decode(fileName, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
        return fileName.replaceAll("[\\\\:*?\"<>|]", "_").trim();
    }

    private static String parseContentDisposition(String contentDisposition) {

        // The charset comes from group 1; an unsupported charset or a bad escape falls through to
        // the next pattern.
        Matcher m = RFC5987_PATTERN.matcher(contentDisposition);
        if (m.find()) {
            String charset = m.group(1);
            String encodedName = m.group(3);
            try {
                return URLDecoder.decode(encodedName, charset);
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        Matcher matcher = MIME_ENCODED_PATTERN.matcher(contentDisposition);
        if (matcher.find()) {
            String charset = matcher.group(2);
            String encodedName = matcher.group(4);
            String encoding = matcher.group(3);
            // Only Base64 (B) encoded-words are decoded here; a Q encoding, or a decode that
            // fails, falls through to the plain filename pattern.
            if (!TextUtils.isEmpty(charset) && !TextUtils.isEmpty(encoding) && !TextUtils.isEmpty(encodedName)
                    && "B".equals(encoding.toUpperCase())) {
                try {
                    byte[] bytes = Base64.decode(encodedName, Base64.DEFAULT);
                    return new String(bytes, charset.toString());
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }

        Matcher filenameMatcher = FILENAME_PATTERN.matcher(contentDisposition);
        if (filenameMatcher.find()) {
            return filenameMatcher.group(2);
        }
        return null;
    }
}
