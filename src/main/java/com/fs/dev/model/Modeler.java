/*
 * Base record class for text export: fetchResult does nothing and serializeToText returns null, so
 * a subclass supplies both, and the writeTo methods send whatever text serializeToText returns to
 * a stream or writer, or nothing when it is null. The format helpers turn null into an empty
 * string. formatLeft and formatRight pad or cut values to an exact width for fixed-column records.
 * Delimiter and encoding are settings of each instance. The two date formatters are static and
 * shared by every instance.
 */
package com.fs.dev.model;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class Modeler implements ModelInterface, Serializable {
	public static final String YMDPICTURE = "yyyyMMdd";
	public static final String DMYPICTURE = "dd/MM/yyyy";
	
	protected static SimpleDateFormat interformat = new SimpleDateFormat(DMYPICTURE,Locale.UK);
	/**
	 * With the th_TH locale, SimpleDateFormat uses the Buddhist calendar, so formatNativeDate
	 * prints the year 543 higher than interformat does for the same date.
	 */
	protected static SimpleDateFormat thaiformat = new SimpleDateFormat(DMYPICTURE,new Locale("th", "TH"));
	
	private String delimiter = null;
	private String encoding = "windows-874";
	
	public Modeler() {}
	
	public Modeler(String delimiter) {
		this.delimiter = delimiter;
	}
	
	@Override
	public void fetchResult(ResultSet rs) throws Exception {
	}	
	
	public String format(BigDecimal d, int scale) {
		if (d == null) {
			return "";
		}
		// HALF_UP on the exact decimal: 1.005 with scale 2 gives "1.01", and 2.5 with scale 0
		// gives "3".
		return d.setScale(scale, RoundingMode.HALF_UP).toString();
	}
	
	public String format(BigDecimal d, int len, int scale) {
		// Left-aligns the number, padding it on the right, to exactly len characters.
		return formatLeft(d, len, scale);
	}
	public String format(Date d) {
		if (d == null) {
			return "";
		}
		return interformat.format(d);
	}
	public String format(Date d, String format) {
		// A new formatter is built on each call, so any pattern works. A null date gives eight
		// zeros whatever the pattern, which is the width of YMDPICTURE.
		SimpleDateFormat sdf = new SimpleDateFormat(format,Locale.UK);
		if(d==null){
			return "00000000";
		}
		return sdf.format(d);
	}
	public String format(Integer l) {
		if (l == null) {
			return "";
		}
		return "" + l;
	}
	public String format(Long l) {
		if (l == null) {
			return "";
		}
		return "" + l;
	}
	public String format(Number number) {
		if (number == null) {
			return "";
		}
		return "" + number;
	}
	public String format(String s) {
		if (s == null) {
			return "";
		}
		return s.trim();
	}
	
	public String formatLeft(BigDecimal d, int len, int scale) {
		if (d == null) {
			// A null value is written as "0.0" whatever the scale; with len 6 the result is "0.0"
			// followed by three spaces.
			return formatLeft("0.0", len);
		}
		// For 12.345 with scale 2 and len 8, the value rounds to "12.35" and gets three trailing
		// spaces; with len 3 it is cut to "12.".
		return formatLeft(d.setScale(scale, RoundingMode.HALF_UP).toString(), len);
	}
	
	public String formatLeft(Number number, int len) {
		return formatLeft(format(number), len);
	}
	
	public String formatLeft(String s, int len) {
		if (s == null) {
			s = "";
		}
		// Padding and then taking the first len characters always gives exactly len characters:
		// "ABC" with len 5 becomes "ABC" plus two spaces, and "ABCDEF" with len 4 becomes "ABCD".
		// A negative len makes substring throw.
		String ss = StringUtils.rightPad(s, len);
		return ss.substring(0, len);
	}
	
	public String formatNativeDate(Date d) {
		if (d == null) {
			return "";
		}
		return thaiformat.format(d);
	}
	
	public String formatRight(BigDecimal d, int len, int scale) {
		if (d == null) {
			return formatRight("0.0", len);
		}
		return formatRight(d.setScale(scale, RoundingMode.HALF_UP).toString(), len);
	}
	
	public String formatRight(Number number, int len) {
		return formatRight(format(number), len);
	}
	
	public String formatRight(String s, int len) {
		if (s == null) {
			s = "";
		}
		// Pads on the left but still keeps the leftmost len characters, so "42" with len 5 becomes
		// three spaces then "42", while "12345" with len 3 becomes "123".
		String ss = StringUtils.leftPad(s, len);
		return ss.substring(0, len);
	}
	
	public String getDelimiter() {
		return delimiter;
	}
	
	public String getEncoding() {
		return encoding;
	}
	
	@Override
	public String serializeToText() {
		return null;
	}
	
	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}
	
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	
	public void writeTo(OutputStream outputStream) throws Exception {
		String text = serializeToText();
		if (text != null) {
			// Text is encoded with this instance's encoding, windows-874 unless changed. An
			// unknown charset name makes getBytes throw UnsupportedEncodingException.
			outputStream.write(text.getBytes(getEncoding()));
		}
	}
	
	public void writeTo(PrintStream printStream) throws Exception {
		String text = serializeToText();
		if (text != null) {
			// The PrintStream applies its own charset, so the encoding field is not used on this
			// path.
			printStream.print(text);
		}
	}
	
	public void writeTo(Writer writer) throws Exception {
		String text = serializeToText();
		if (text != null) {
			writer.write(text);
		}
	}
	
	/**
	 * A null param gives lparam spaces, and a shorter one is padded on the right. A longer one
	 * keeps its first lparam characters when lflag is 0, and its last lparam characters for any
	 * other flag: "ABCDEF" with lparam 4 and lflag 1 gives "CDEF". A value of exactly lparam
	 * characters is returned unchanged.
	 */
	public String checkLength(String param, int lparam, int lflag) {
		if(param==null){
			return formatLeft(param,lparam);
		}
		int lenparam = param.length() ;
		if ( lenparam < lparam ) {
			param = formatLeft(param,lparam);
		}else{
			if ( lenparam > lparam ) {
				int findex,lindex;
				
				if ( lflag == 0 )
				{         
					findex = 0;
					lindex = lparam;
				}
				else
				{
					findex = lenparam - lparam ;
					lindex = lenparam ;
				}
				
				param = param.substring(findex,lindex);
			}
		}
		return param;
	}
}
