/*
 * Shared string constants for broadcasts: short prefixes for cloud-upload and file-upload
 * broadcasts, and the extra keys that carry call id, tag, result and result description.
 */
package ru.mb.values;

public class VConstants {


    public final static String  BROAD_PREFIX_CLOUD_UPLOAD="clu";
    public final static String  BROAD_PREFIX_FILE_UPLOAD="fu";


    public final static String  EXTRA_BROAD_IDCALL="BROAD_IDCALL";
    public final static String  EXTRA_BROAD_TAG="BROAD_TAG";
    public final static String  EXTRA_BROAD_RESULT="BROAD_RESULT";
    public final static String  EXTRA_BROAD_RESULT_DESC="BROAD_RESULT_DESC";

}
