/*
 * Groups the fields describing one download: grade, subject and package indices, source URL, zip
 * name, sizes, version and flags.
 */
package ca.quanebex.damma;

public class DownloadRecord
{
		int id;
    int level;
    int packageIndex;
    boolean download_json_zip_file;
    boolean modify_in_Damma_json;
    Double version;
    String gradeName;
    String subject;
    String subject_json_filename;
    String download_subject_name;
    String url;
    String zip_filename;
    Double package_size;
    Double package_zip_size;
    Boolean free;
}
