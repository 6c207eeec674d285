/*
 * Reports version and change-log text for this package by extending a base version adapter. Each
 * method takes the text the base class reports and adds this class's own lines after it, so
 * callers get the inherited entries followed by this package's.
 */
package com.fs.sba.template;

import com.fs.dev.version.VersionAdapter;

public class Version extends VersionAdapter {

  /**
   * Builds a change log as one newline-separated string: a header line naming this class, then one
   * line per recorded change.
   */
  @Override
  public String fetchDefinition() {
    // StringBuilder collects every line before one final concatenation, so no intermediate strings
    // are built per entry.
    StringBuilder buffer = new StringBuilder();
    
    // Appending the Class object writes its toString form, "class " plus the fully qualified name,
    // which heads this block and tells it apart from the base class's entries.
    buffer.append(Version.class).append("\n");
    buffer.append("FS-20131213-171717 : Initialize version.\n");
    buffer.append("FS-20131217-175050 : JPoster obtain fsutil,butil,bformat,dblib.\n");
    buffer.append("FS-20140203-180000 : Provide JMultiPost, SBAMultiPost.\n");
    buffer.append("FS-20140209-143434 : Modified JMultiPoster, SBAMultiPost, new class SBAPostThread.\n");
    buffer.append("FS-20140211-173030 : Modified JMultiPoster, JPoster, SBAMultiPost, new class SBAProcessThread, SBAOperateThread.\n");
    buffer.append("FS-20140212-164656 : Modified JMultiPoster, JPoster, SBAPost.\n");
    buffer.append("FS-20140213-135000 : Change default fail file extension to .err.\n");
    buffer.append("FS-20140312-161000 : Refactoring SBAPost & SBAPostUnit and provide method delete & clear data set.\n");
    buffer.append("FS-20140317-135500 : SBAPost provide static method getBigDecimal from result set with non-null value.\n");
    buffer.append("FS-20140319-093939 : Can simulate transaction by tracking with query.\n");
    buffer.append("FS-20150211-123344 : JPoster can customize get system date by tag SYSTEM_DATE_QUERY in global_config.xml.\n");
    
    buffer.append("FS-20160219-151515 : SBAPost provide method resetNullDecimalToZero.\n");
    buffer.append("FS-20160616-140600 : JPoster support split connection on private, center and global connection.\n"); 
    buffer.append("FS-20160617-144000 : JPoster fixed obtain split properties & provide method removeAllPostDatas.\n");
    buffer.append("FS-20160619-145500 : JPoster provide method to verify data chunk.\n");
    buffer.append("FS-20160620-082000 : JPoster support split cache connection.\n");
    buffer.append("FS-20160704-122000 : Refactor class by finalize attributes objects.\n");
    buffer.append("FS-20160705-201000 : Using StringBuilder concatinate string object.\n");
    buffer.append("FS-20160707-154700 : SBAProcess added in order to control process thread.\n");
    buffer.append("FS-20160708-125500 : SBAProcess can set worker name (thread name), JPoster support number of threads on thread spliting.\n");
    // Lines that start with a tab continue the entry above them rather than starting a new change,
    // so readers of the text should group them with the preceding line.
    buffer.append("\t- Using ProcessThreadFactory to factory thread process naming.\n");
    buffer.append("FS-20160829-141400 : SBAPostUnit writeDataSet support CRATE.IO to auto create & insert data from result set.\n");
    buffer.append("FS-20161128-120500 : JPoster support createTask method with specified index parameter.\n");
    buffer.append("\t- SBASpreadThread setError(true) when Exception.\n");
    buffer.append("\t- SBAPost can saveFailureTransaction with verify error thread.\n");
    buffer.append("FS-20161129-082000 : SBAPost can saveFailureTransaction with spliting by PostThread index.\n");
    
    buffer.append("FS-20170427-121500 : SBAOperateThread, SBAPostThread, SBAProcessThread and SBASPreadThread cancel setRelatable.\n");
    
    // The base definition comes first and this block is appended after it, so the combined text
    // reads from the inherited entries down to this package's.
    return super.fetchDefinition().concat(buffer.toString());
  }

  @Override
  public String fetchVersion() {
    // The revision marker repeats the identifier of the last change-log entry and ends with a
    // newline so further version lines can be appended after it.
    return super.fetchVersion() + Version.class + "=$Revision: FS-20170427-121500 $\n";
  }
}
