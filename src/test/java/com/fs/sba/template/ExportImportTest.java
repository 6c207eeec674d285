/*
 * Tests SBAExport and SBAImport runs started through mainpost. An export writes its buffer,
 * fixed-width models or a printer's output to the -path and -file given. It uses the -encode
 * charset, and with no -encode the file still matches windows-874 bytes for the text used. A run
 * with no records is cancelled. An import passes the user and branch to its prepare and post
 * hooks.
 */
package com.fs.sba.template;

import static org.junit.jupiter.api.Assertions.*;

import com.fs.dev.model.ModelInterface;
import com.fs.dev.model.Modeler;
import com.fs.dev.post.PostException;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExportImportTest {

	/**
	 * Non-ASCII text whose bytes differ between charsets, so the file content shows which encoding
	 * was used.
	 */
	static final String SAWASDEE = "\u0e2a\u0e27\u0e31\u0e2a\u0e14\u0e35";

	static class Export extends SBAExport {
		int records;
		List<ModelInterface> models;
		boolean printing;

		/**
		 * Chooses one of three ways to write by which field is set, and returns records as the
		 * count the run judges.
		 */
		protected int updateOut(Connection conn, Connection globalConn) throws Exception {
			if (models != null) {
				printOut(models);
			} else if (printing) {
				PrintStream printer = createPrinter();
				printer.print(SAWASDEE);
				printer.close();
			} else {
				buffer.append(SAWASDEE).append(" 1\n").append(SAWASDEE).append(" 2\n");
				printOut();
			}
			return records;
		}

		protected int post(Connection conn, Connection globalConn, String userid, String userbranch) throws Exception {
			// The file only appears if mainExport reaches updateOut, so the file assertions also
			// cover that path.
			mainExport(conn, globalConn);
			return 0;
		}
	}

	static class Record extends Modeler {
		final String name;

		Record(String name) {
			this.name = name;
		}

		public String serializeToText() {
			// Pads the name on the right to 8 characters and adds a newline, so AB gets six spaces
			// and a six-character name two.
			return formatLeft(name, 8) + "\n";
		}
	}

	@Test
	void anExportWritesItsRecordsInTheGivenEncodingReplacingTheFile(@TempDir Path dir) throws Exception {
		// A longer file already in place checks that the export replaces it rather than
		// overwriting only its start.
		Files.writeString(dir.resolve("out.txt"), "an older and longer export file");
		Export export = new Export();
		export.records = 2;
		export.mainpost(new String[] {"-userid", "u1", "-file", "out.txt", "-path", dir + "/", "-encode", "windows-874"});
		assertArrayEquals((SAWASDEE + " 1\n" + SAWASDEE + " 2\n").getBytes("windows-874"), Files.readAllBytes(dir.resolve("out.txt")));

		Export models = new Export();
		models.records = 2;
		models.models = List.of(new Record(SAWASDEE), new Record("AB"));
		models.mainpost(new String[] {"-userid", "u1", "-file", "models.txt", "-path", dir + "/"});
		assertArrayEquals((SAWASDEE + "  \nAB      \n").getBytes("windows-874"), Files.readAllBytes(dir.resolve("models.txt")));

		Export printed = new Export();
		printed.records = 1;
		printed.printing = true;
		printed.mainpost(new String[] {"-userid", "u1", "-file", "printed.txt", "-path", dir + "/", "-encode", "windows-874"});
		assertArrayEquals(SAWASDEE.getBytes("windows-874"), Files.readAllBytes(dir.resolve("printed.txt")));
	}

	@Test
	void anExportOfNoRecordsAborts(@TempDir Path dir) {
		Export export = new Export();
		// With records left at 0, the run throws PostException and marks itself cancelled.
		assertThrows(PostException.class, () -> export.mainpost(new String[] {"-userid", "u1", "-file", "none.txt", "-path", dir + "/"}));
		assertTrue(export.isCancel());
	}

	static class Import extends SBAImport {
		final List<String> seen = new ArrayList<String>();

		/**
		 * Both hooks record the userid and branch they receive, so the prepare-then-post order can
		 * be checked.
		 */
		protected void prepare(Connection conn, Connection refconn, Map transientVar, String userid, String userbranch) {
			seen.add("prepare " + userid + "/" + userbranch);
		}

		protected int post(Connection conn, Connection refconn, String userid, String userbranch) {
			seen.add("post " + userid + "/" + userbranch);
			return 0;
		}
	}

	@Test
	void anImportHandsTheGlobalBeansUserAndBranchToItsHooks(@TempDir Path dir) throws Exception {
		Import imp = new Import();
		imp.mainpost(new String[] {"-userid", "u1", "-userbranch", "b1", "-file", "in.txt", "-path", dir + "/"});
		assertEquals(List.of("prepare u1/b1", "post u1/b1"), imp.seen);
		assertEquals("u1", imp.getGlobal().getFsUser());
		// getImportpath gives the -path value, and an empty string, not null, when none was read.
		assertEquals(dir + "/", imp.getImportpath());
		assertEquals("", new SBAImport().getImportpath());
	}
}
