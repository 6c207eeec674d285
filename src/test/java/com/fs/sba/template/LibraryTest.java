/*
 * Tests library pieces used by the templates. These are Modeler's fixed-width text and its
 * writers, DataManager under concurrent puts, and a query row copied into DataContent and parsed
 * back. It also covers SBAXmlUtility's settings lookups and date formatting, and the layout of the
 * Version log.
 */
package com.fs.sba.template;

import static org.junit.jupiter.api.Assertions.*;

import com.fs.dev.model.Modeler;
import com.fs.sba.util.DataContent;
import com.fs.sba.util.DataManager;
import com.fs.sba.util.SBAXmlUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LibraryTest {

	@Test
	void aModelerRecordWritesExactlyItsFixedWidth() throws Exception {
		Modeler record = new Modeler() {
			public String serializeToText() {
				// Left-aligned AB in five characters, 1.5 right-aligned in six with two decimals,
				// and the date as day/month/year give the 21-character line checked below.
				return formatLeft("AB", 5) + formatRight(new BigDecimal("1.5"), 6, 2) + format(Date.valueOf("2024-03-05"));
			}
		};
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The same record written to a byte stream, a Writer and a PrintStream must give the same
		// text.
		record.writeTo(bytes);
		assertEquals("AB     1.5005/03/2024", bytes.toString("windows-874"));
		StringWriter writer = new StringWriter();
		record.writeTo(writer);
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		record.writeTo(new PrintStream(printed, true));
		assertEquals(bytes.toString(), writer.toString());
		assertEquals(bytes.toString(), printed.toString());

		// checkLength keeps the left end with 0 or the right end with 1, pads short text with
		// spaces on the right, and turns null into spaces.
		assertEquals("ABCD", record.checkLength("ABCDEF", 4, 0));
		assertEquals("CDEF", record.checkLength("ABCDEF", 4, 1));
		assertEquals("AB  ", record.checkLength("AB", 4, 1));
		assertEquals("   ", record.checkLength(null, 3, 0));
		// The native date is 543 years higher, so 2024 becomes 2567.
		assertEquals("05/03/2567", record.formatNativeDate(Date.valueOf("2024-03-05")));
	}

	@Test
	void dataManagerKeepsWhatSeveralThreadsPutAtOnce() throws Exception {
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			String prefix = "t" + t + "-";
			threads[t] = new Thread(() -> { for (int i = 0; i < 20000; i++) DataManager.put(prefix + i, i); });
			threads[t].start();
		}
		int missing = 0;
		for (int t = 0; t < threads.length; t++) {
			threads[t].join();
			for (int i = 0; i < 20000; i++) if (DataManager.remove("t" + t + "-" + i) == null) missing++;
		}
		assertEquals(0, missing);
	}

	@Test
	void aQueryRowRoundTripsThroughDataContent() throws Exception {
		DataContent row = new DataContent();
		try (Connection conn = Db.connect(); Statement stm = conn.createStatement();
				ResultSet rs = stm.executeQuery("select s_systemdate, 5 as n, cast(1.25 as numeric(4,2)) as d, 'x' as t from tcomp")) {
			rs.next();
			// fetchResult keeps values with their JDBC types: a Date, the Integer 5 and the
			// BigDecimal 1.25.
			row.fetchResult(rs);
		}
		assertEquals(Db.systemDate(), row.get("s_systemdate"));
		assertEquals(5, row.get("n"));
		assertEquals(new BigDecimal("1.25"), row.get("d"));

		DataContent back = new DataContent();
		// Parsing the toString text gives back the same four keys, but each value only as the
		// string form of the original.
		back.parse(row.toString());
		assertEquals(4, back.getDataMap().size());
		for (String key : row.getDataMap().keySet()) assertEquals(row.get(key).toString(), back.get(key));
	}

	@Test
	void xmlSettingsGiveANodesTextOrNull(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("x.xml"), "<a><b>v</b></a>");
		// The directory works with or without a trailing slash, a missing node or a missing file
		// gives null, and a null directory still finds the shipped global_config.xml.
		assertEquals("v", new SBAXmlUtility(dir.toString(), "x.xml").getSingleXMLProperties("/a/b"));
		assertNull(new SBAXmlUtility(dir + "/", "x.xml").getSingleXMLProperties("/a/c"));
		assertNull(new SBAXmlUtility(dir.toString(), "none.xml").getSingleXMLProperties("/a/b"));
		assertEquals("sba", new SBAXmlUtility(null, "global_config.xml").getSingleXMLProperties("/global_config/SBAV/user"));

		SBAXmlUtility xml = new SBAXmlUtility();
		// setFileDirectory picks the directory from the file name: validate_config.xml goes under
		// ./xml/, and SBAConfig.xml under ./WEB-INF/classes/.
		xml.setFileDirectory("validate_config.xml");
		assertEquals("." + File.separator + "xml" + File.separator, xml.getDirectory());
		xml.setFileDirectory("SBAConfig.xml");
		assertEquals("./WEB-INF/classes/", xml.getDirectory().replace(File.separator, "/"));
		assertEquals("SBAConfig.xml", xml.getConfigfile());
		assertEquals("20240305", SBAXmlUtility.dateToStr(Date.valueOf("2024-03-05"), "yyyyMMdd"));
		// A null date formats as an empty string.
		assertEquals("", SBAXmlUtility.dateToStr((java.util.Date) null, "yyyyMMdd"));
	}

	@Test
	void versionListsOneEntryALine() {
		String definition = new Version().fetchDefinition();
		// The definition starts with each class of the chain; every line is a class line, an FS-
		// entry header or a tab-dash item, and no line holds a second FS-.
		assertTrue(definition.startsWith(com.fs.dev.version.VersionAdapter.class + "\n" + Version.class + "\n"));
		for (String line : definition.split("\n")) {
			assertTrue(line.matches("(class |FS-\\d{8}-\\d{6} : |\t- ).*") && line.indexOf("FS-", 1) < 0, line);
		}
		assertTrue(new Version().fetchVersion().endsWith(Version.class + "=$Revision: FS-20170427-121500 $\n"));
	}
}
