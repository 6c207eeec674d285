/*
 * Tests JPoster and SBAPost runs against the SBAV database. It covers the hook order, the closing
 * of connections, the date taken from tcomp and a missing settings section. It also checks the
 * exit status of each program's main on failure, the date arguments, and the SQL console read from
 * standard input.
 */
package com.fs.sba.template;

import static org.junit.jupiter.api.Assertions.*;

import com.fs.dev.post.PostException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JPosterTest {

	@Test
	void runReadsTheSystemDateAndRunsEachHookOnBothSections() throws Exception {
		List<String> calls = new ArrayList<String>();
		List<Connection> conns = new ArrayList<Connection>();
		// Records each hook call and keeps the two connections prepare receives, to check after
		// the run that both are closed.
		JPoster poster = new JPoster() {
			public void prepare(Connection c, Connection cc, Connection gc, Map t) {
				calls.add("prepare");
				conns.add(c);
				conns.add(cc);
			}
			public String post(Connection c, Connection cc, Connection gc, Map t) {
				calls.add("post");
				return null;
			}
			public void finalize(Connection c, Connection cc, Connection gc, Map t) {
				calls.add("finalize");
			}
		};
		poster.mainpost(new String[] {"-userid", "u1", "-userbranch", "b1"});

		// With no -dateable, the do-date equals tcomp's s_systemdate.
		assertEquals(Db.systemDate(), poster.getDoDate());
		assertEquals(List.of("prepare", "post", "finalize"), calls);
		assertEquals("u1", poster.getUserid());
		assertTrue(conns.get(0).isClosed() && conns.get(1).isClosed(), "connections closed after the run");
	}

	@Test
	void anSBAPostRunPostsOnTheTcompDateForItsUserAndBranch() throws Exception {
		List<String> seen = new ArrayList<String>();
		SBAPost poster = new SBAPost() {
			protected int post(Connection conn, Connection refconn, String userid, String userbranch) {
				seen.add(getPostdate() + " " + userid + "/" + userbranch);
				return 0;
			}
		};
		// Moving the system date back a day makes the post date differ from today, so it must come
		// from tcomp; finally restores the date.
		Db.update("update tcomp set s_systemdate = s_systemdate - 1");
		try {
			poster.mainpost(new String[] {"-userid", "u1", "-userbranch", "b1"});
			assertEquals(List.of(Db.systemDate() + " u1/b1"), seen);
		} finally {
			Db.update("update tcomp set s_systemdate = s_systemdate + 1");
		}
	}

	@Test
	void aSectionMissingFromTheSettingsFailsWithItsName() {
		JPoster poster = new JPoster();
		// A section name absent from the settings fails the run with a message naming it, and the
		// SBAV connection already opened is closed.
		poster.setCenterSection("NOSUCH");
		PostException ex = assertThrows(PostException.class, () -> poster.mainpost(new String[] {"-userid", "u1"}));
		assertTrue(ex.getMessage().contains("NOSUCH"), ex.getMessage());
		assertThrows(Exception.class, () -> poster.getConnection().createStatement(), "the opened SBAV connection is closed");
	}

	@Test
	void eachProgramExitsWithStatusOneWhenItsRunFailsOnAnSQLOrAnyOtherError(@TempDir Path dir) throws Exception {
		// A settings file in the temporary directory points SBAV at a database that does not
		// exist.
		Files.writeString(dir.resolve("global_config.xml"), "<global_config><SBAV><url>jdbc:postgresql://localhost:5432/nosuchdb</url>"
				+ "<user>sba</user><password>sba</password></SBAV></global_config>");
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		// Each program's main runs in a new JVM with the test classpath and a bad -dateable, once
		// from the temporary directory and once from the current one; every run must end with
		// status 1.
		for (String program : new String[] {"JPoster", "JMultiPoster", "SBAPost", "SBAMultiPost", "SBAExport", "SBAImport"}) {
			for (File where : new File[] {dir.toFile(), null}) {
				Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "com.fs.sba.template." + program, "-dateable", "bad")
						.directory(where).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
				assertEquals(1, process.waitFor(), program + " in " + where);
			}
		}
	}

	@Test
	void parseDateableTakesTheSystemDateOrAGivenDatePlusDays() throws Exception {
		JPoster poster = new JPoster();
		try (Connection conn = Db.connect()) {
			// systemdate matches in any case, reads the connection's tcomp date and adds the days;
			// a written date needs no connection, and 2024-02-28 plus 2 gives 2024-03-01 in the
			// leap year.
			assertEquals(Db.systemDate(), poster.parseDateable("systemdate", conn, 0));
			assertEquals(Date.valueOf(Db.systemDate().toLocalDate().minusDays(1)), poster.parseDateable("SystemDate", conn, -1));
		}
		assertEquals(Date.valueOf("2024-03-01"), poster.parseDateable("2024-02-28", null, 2));
		// With no connection, getSystemDate gives today's date, compared as text.
		assertEquals(poster.getDate().toString(), poster.getSystemDate(null).toString());
	}

	@Test
	void dateableArgumentSetsTheDoDate() throws Exception {
		JPoster poster = new JPoster();
		// With -skip 1, the do-date is the day after 2023-12-31.
		poster.mainpost(new String[] {"-dateable", "2023-12-31", "-skip", "1"});
		assertEquals(Date.valueOf("2024-01-01"), poster.getDoDate());
	}

	@Test
	void simConsoleRunsQueriesShowAndUpdatesAndGoesOnAfterAnError() throws Exception {
		// A query, show, show of one table, an update, a failing query, another query, bye, and
		// one query after bye that must not run.
		String input = "select * from tcomp\nshow\nshow tcomp\nupdate tcomp set s_systemdate = s_systemdate\n"
				+ "select nothing from nowhere\nselect count(*) as n from tcomp\nbye\nselect 1\n";
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try {
			// Standard input and output are swapped for the run and restored in finally, so later
			// tests keep the real streams.
			System.setIn(new ByteArrayInputStream(input.getBytes()));
			System.setOut(new PrintStream(buffer, true));
			new JPoster().mainpost(new String[] {"-userid", "u1", "-sim", "true"});
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		String text = buffer.toString();
		// Query output is tab-terminated column names and values followed by a total; show lists
		// tables and columns with JDBC type 91 as date, and an error prints ERROR CODE before the
		// next prompt.
		assertTrue(text.contains("s_systemdate\t\n" + Db.systemDate() + "\t\nTotal 1 record(s)"), text);
		assertTrue(text.matches("(?s).*\tpublic\ttcomp\tTABLE\t.*"), "show lists tcomp");
		assertTrue(text.matches("(?s).*\tpublic\ttcomp\ts_systemdate\t91\tdate\t.*"), "show tcomp lists its column");
		assertTrue(text.contains("Effected 1 record(s)"), text);
		assertTrue(text.contains("ERROR CODE : 0\nSQL>n\t\n1\t\nTotal 1 record(s)"), text);
		// Exactly one n/1 result block shows the count query ran once and the console stopped
		// reading at bye.
		assertEquals(1, text.split("n\t\n1\t", -1).length - 1, "bye ends the console");
	}
}
