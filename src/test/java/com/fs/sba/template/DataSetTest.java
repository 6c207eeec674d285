/*
 * Tests how SBAPost writes query results to data set files and reads them back with optional
 * column filters and a cache. It also covers deleting those files, keeping failed post items in a
 * failure file, landing result sets in tables, naming temporary tables and reading null decimals.
 * Each test gets a fresh temporary directory. setUp passes it as both -dir and -failpath, with
 * failure file f.err, and clears the data set cache so earlier loads cannot answer a load.
 */
package com.fs.sba.template;

import static org.junit.jupiter.api.Assertions.*;

import com.fs.bean.ctrl.BeanTable;
import com.fs.bean.ctrl.TemporaryTable;
import com.fs.bean.misc.ExecuteStatement;
import com.fs.dev.post.PostDataAdapter;
import com.fs.dev.post.PostDataInterface;
import com.fs.dev.post.PostThread;
import com.fs.sba.util.DataConfig;
import com.fs.sba.util.DataContent;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataSetTest {

	@TempDir
	Path dir;
	SBAPost poster;

	@BeforeEach
	void setUp() throws Exception {
		poster = new SBAPost();
		poster.readArguments(new String[] {"-dir", dir + "/", "-failpath", dir + "/", "-failfile", "f.err"});
		poster.clearCache();
	}

	/**
	 * Gives two rows, (1, 'a') and (2, 'b'), in columns id and name; each call builds a new result
	 * set, so every write gets its own.
	 */
	private static ResultSet twoRows(Connection conn) throws Exception {
		return conn.createStatement().executeQuery("select * from (values (1, 'a'), (2, 'b')) as t(id, name)");
	}

	/**
	 * Collects each row as id/name, e.g. 2/b, ignoring row order; NAME in upper case still finds
	 * the name column because JDBC matches column labels without regard to case.
	 */
	private static Set<String> rows(ResultSet rs) throws Exception {
		Set<String> result = new HashSet<String>();
		while (rs.next()) result.add(rs.getString("id") + "/" + rs.getString("NAME"));
		return result;
	}

	@Test
	void aQueryRoundTripsThroughADataSetFileAndComesBackFiltered() throws Exception {
		try (Connection conn = Db.connect()) {
			// A bare name such as x.dat lands under -dir, while the call with true is given a
			// whole path instead.
			poster.writeDataSet(twoRows(conn), "x.dat");
			poster.writeDataSet(twoRows(conn), dir + "/full.dat", true);
		}
		// A filter keeps only rows whose columns all equal the given strings, so name=b leaves 2/b
		// alone.
		assertEquals(Set.of("2/b"), rows(poster.loadDataSet("x.dat", Map.of("name", "b"))));
		assertEquals(Set.of("1/a", "2/b"), rows(poster.loadDataSet("x.dat")));
		assertEquals(Set.of("1/a"), rows(poster.loadDataSet("x.dat", Map.of("id", "1", "name", "a"))));
		// Both filter entries must match, and id=1 with name=b fits no row.
		assertEquals(Set.of(), rows(poster.loadDataSet("x.dat", Map.of("id", "1", "name", "b"))));
		assertEquals(Set.of("1/a", "2/b"), rows(poster.loadDataSet(dir + "/full.dat", null, true)));
		// A file that was never written loads as an empty result set rather than throwing.
		assertFalse(poster.loadDataSet("missing.dat").next());
	}

	@Test
	void aSecondLoadComesFromTheCacheUnlessNocachedOrCleared() throws Exception {
		try (Connection conn = Db.connect()) {
			poster.writeDataSet(twoRows(conn), "x.dat");
			assertEquals(2, rows(poster.loadDataSet("x.dat")).size());
			poster.deleteDataSet("x.dat");
			assertFalse(Files.exists(dir.resolve("x.dat")));
			// The file is gone, yet the same name still loads its two rows from the cache.
			assertEquals(2, rows(poster.loadDataSet("x.dat")).size(), "cache hit");
			poster.clearCache();
			// After clearCache the load goes to disk, finds no file and returns no rows.
			assertEquals(0, rows(poster.loadDataSet("x.dat")).size());

			poster.clearCache();
			// Files listed as nocaches, by full path, are read from disk on every load, so
			// deleting y.dat makes the next load empty.
			poster.setNocaches(new String[] {dir + "/y.dat"});
			poster.writeDataSet(twoRows(conn), "y.dat");
			assertEquals(2, rows(poster.loadDataSet("y.dat")).size());
			Files.delete(dir.resolve("y.dat"));
			assertEquals(0, rows(poster.loadDataSet("y.dat")).size());
		}
	}

	@Test
	void clearDataSetDeletesTheFilesOfItsExtension() throws Exception {
		for (String name : new String[] {"a.dat", "b.dat", "c.txt"}) Files.writeString(dir.resolve(name), "k=v");
		// With null, clearDataSet removes a.dat and b.dat and leaves c.txt in place.
		poster.clearDataSet(null);
		assertEquals(List.of("c.txt"), List.of(dir.toFile().list()));
	}

	@Test
	void failedItemsRoundTripThroughTheFailureFileIntoTheQueue() throws Exception {
		DataContent one = new DataContent(), two = new DataContent();
		one.parse("id=1, name=a");
		two.parse("id=2, name=b");
		// Because the later reload yields exactly the two saved items, this earlier old=1 line
		// does not come back as an item.
		Files.writeString(dir.resolve("f.err"), "old=1\n");
		poster.saveFailureTransactions(List.of((PostDataInterface) one, two));

		// A second poster with the same failure path and file reads the items back into its data
		// chunk as DataContent objects, in saved order.
		SBAPost again = new SBAPost();
		again.readArguments(new String[] {"-failpath", dir + "/", "-failfile", "f.err"});
		again.loadFailureTransactions(DataContent.class);
		List<Map<String, Object>> queued = new ArrayList<Map<String, Object>>();
		for (PostDataInterface item : again.getDataChunk()) queued.add(((DataContent) item).getDataMap());
		assertEquals(List.of(one.getDataMap(), two.getDataMap()), queued);

		// A failure file that does not exist loads nothing; removeAllPostDatas first empties the
		// chunk left by the previous load.
		again.setFailfile("none.err");
		again.removeAllPostDatas();
		again.loadFailureTransactions(DataContent.class);
		assertTrue(again.getDataChunk().isEmpty());
		// A poster given no arguments uses SBAPost.err as its failure file name.
		assertEquals("SBAPost.err", new SBAPost().getFullFileName());
	}

	@Test
	void threadDataListsGoToOneFileOrOneFilePerThread() throws Exception {
		// Two worker threads numbered 0 and 1 each get one item, and only thread 1 is marked in
		// error.
		PostThread[] threads = {poster.createTask(0, null, e -> { }), poster.createTask(1, null, e -> { })};
		threads[0].add(new PostDataAdapter("a"));
		threads[1].add(new PostDataAdapter("b"));
		threads[1].setError(true);

		// The short form writes only f.err and keeps only the items of threads in error, so b is
		// written and a is not.
		poster.saveFailureTransactions(threads);
		assertEquals(List.of("b"), Files.readAllLines(dir.resolve("f.err")));
		Files.createDirectory(dir.resolve("run.1"));
		// With an explicit file and the last flag true, each thread gets its own file, with _ and
		// its number put before the extension: t.err gives t_0.err and t_1.err, and a appears
		// though its thread had no error.
		poster.saveFailureTransactions(threads, dir + "/run.1/t.err", false, true);
		assertEquals(List.of("a"), Files.readAllLines(dir.resolve("run.1/t_0.err")));
		assertEquals(List.of("b"), Files.readAllLines(dir.resolve("run.1/t_1.err")));
	}

	@Test
	void aResultSetLandsInANewTableThenInTheExistingOne() throws Exception {
		Db.update("drop table if exists unit_sales");
		Db.update("drop table if exists unit_ids");
		Db.update("drop table if exists unit_big");
		Db.update("create table unit_ids (id integer)");
		List<Connection> opened = new ArrayList<Connection>();
		// Records every connection the unit opens so the test can check it was closed after the
		// write.
		SBAPostUnit unit = new SBAPostUnit() {
			public Connection getNewConnection(String section) throws Exception {
				Connection conn = super.getNewConnection(section);
				opened.add(conn);
				return conn;
			}
		};
		unit.readArguments(new String[] {"-dir", dir + "/"});
		try (Connection conn = Db.connect()) {
			// With a DataConfig for section SBAV, the rows go into a table named after the file
			// without its extension, unit_sales, created here because it was dropped.
			unit.writeDataSet(twoRows(conn), "unit_sales.txt", false, new DataConfig("SBAV"));
			assertEquals(2L, Db.query("select count(*) from unit_sales"));
			assertTrue(opened.get(0).isClosed());
			// A DataConfig built on an open connection appends to the existing table, giving four
			// rows.
			unit.writeDataSet(twoRows(conn), "unit_sales.txt", new DataConfig(conn));
			assertEquals(4L, Db.query("select count(*) from unit_sales where name in ('a', 'b')"));

			// unit_ids has only an id column, yet both rows still land, summing 1 + 2 = 3.
			unit.writeDataSet(twoRows(conn), "unit_ids.txt", new DataConfig(conn));
			assertEquals(3L, Db.query("select sum(id) from unit_ids"));

			// A value beyond the int range, 3000000000, comes back whole from the newly created
			// table.
			unit.writeDataSet(conn.createStatement().executeQuery("select cast(3000000000 as bigint) as big"), "unit_big.txt", new DataConfig(conn));
			assertEquals(3000000000L, Db.query("select big from unit_big"));

			// A DataConfig with a null section writes a data set file instead, which loads like
			// any other.
			unit.writeDataSet(twoRows(conn), "unit_file.dat", false, new DataConfig((String) null));
			assertEquals(Set.of("1/a", "2/b"), rows(unit.loadDataSet("unit_file.dat")));
		}
	}

	@Test
	void temporaryTablesAreNamedByAliasAndTakeRows() throws Exception {
		JPoster plain = new JPoster();
		// With -usa and -gt set to false, the table name stays tmp_rows, while a default JPoster
		// gives jposter_tmp_rows.
		plain.readArguments(new String[] {"-usa", "false", "-gt", "false"});
		try (Connection conn = Db.connect(); Connection other = Db.connect()) {
			for (JPoster p : new JPoster[] {new JPoster(), plain}) {
				TemporaryTable table = p.createTemporaryTable("tmp_rows");
				table.read(twoRows(conn));
				table.create(conn);
				ExecuteStatement insert = table.createQueryForInsert(conn);
				insert.setParameter("id", 7);
				insert.setParameter("name", "x");
				insert.executeUpdate(conn);
				String name = p.getTableName(conn, "tmp_rows");
				try (Statement stm = conn.createStatement(); ResultSet rs = stm.executeQuery("select id, name from " + name)) {
					assertEquals(Set.of("7/x"), rows(rs));
				}
				// A second connection cannot see the table, showing it belongs only to the
				// connection that created it.
				assertThrows(Exception.class, () -> other.createStatement().executeQuery("select * from " + name), "temporary");
			}
			assertEquals("jposter_tmp_rows", new JPoster().getTableName(conn, "tmp_rows"));
			assertEquals("tmp_rows", plain.getTableName(conn, "tmp_rows"));
		}
	}

	@Test
	void blankOrNullDecimalsReadAsZeroAndOnlyDecimalColumnsAreReset() throws Exception {
		try (Connection conn = Db.connect(); Statement stm = conn.createStatement();
				ResultSet rs = stm.executeQuery("select cast(null as varchar) as a, ' ' as b, '12.50' as c, "
						+ "cast(null as numeric) as d, cast(null as integer) as e, cast(3.5 as numeric(5,1)) as f")) {
			rs.next();
			// getBigDecimal reads a null or blank text column as zero and parses 12.50 keeping its
			// scale.
			assertEquals(BigDecimal.ZERO, SBAPost.getBigDecimal(rs, "a"));
			assertEquals(BigDecimal.ZERO, SBAPost.getBigDecimal(rs, "b"));
			assertEquals(new BigDecimal("12.50"), SBAPost.getBigDecimal(rs, "c"));
			BeanTable row = new BeanTable(rs);
			// Only the null numeric column d becomes zero; the null integer column e stays null
			// and f keeps 3.5.
			poster.resetNullDecimalToZero(row);
			assertEquals(BigDecimal.ZERO, row.getBigDecimal("d"));
			assertNull(row.getBigDecimal("e"));
			assertEquals(new BigDecimal("3.5"), row.getBigDecimal("f"));
		}
	}
}
