/*
 * Holds one static, mutable folder-name string that any class can read or reassign.
 */
package app.cynovia.reader.extras;

public class DownloadConstants {

    public static String downloadsFolder = "ibyte_downloads";
}
