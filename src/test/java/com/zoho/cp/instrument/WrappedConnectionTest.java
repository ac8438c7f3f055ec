/*
 * Each test starts a request for user 7 on the test thread, opens a LogicalConnection to the
 * jdbc.url database and wraps it with the socket's remote address as the cluster IP, then checks
 * what the wrappers record on that request. The After method closes the connection and ends
 * whichever request is current. The tests need a reachable PostgreSQL server.
 */
package com.zoho.cp.instrument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zoho.cp.LogicalConnection;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.Request;
import com.zoho.instrument.sql.SQLCall;

import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// The jobs of the wrappers, run against PostgreSQL as the pool joins them.
public class WrappedConnectionTest {
	private Request request;
	private String clusterIp;
	private WrappedConnection connection;

	@Before
	public void open() throws SQLException {
		request = InstrumentManager.startRequest(7L);
		LogicalConnection logical = new LogicalConnection(System.getProperty("jdbc.url", "jdbc:postgresql://127.0.0.1:5432/test?user=postgres"), new Properties());
		clusterIp = logical.getMeteredSocket().getInetAddress().getHostAddress();
		connection = new WrappedConnection(logical, clusterIp);
	}

	@After
	public void close() throws SQLException {
		connection.close();
		InstrumentManager.endRequest();
	}

	private void assertMeasured(SQLCall call, String sql) {
		assertEquals(sql, call.getSql());
		assertEquals(clusterIp, call.getClusterIp());
		assertEquals(Long.valueOf(7), call.getUserId());
		// Bytes must be positive both ways, since each call sends its SQL and reads a reply.
		assertTrue(call.getTime() >= 0 && call.getBytesWritten() > 0 && call.getBytesRead() > 0);
	}

	@Test
	public void statementsAreMeasured() throws SQLException {
		Statement statement = connection.createStatement();
		statement.executeUpdate("CREATE TEMPORARY TABLE t (n INT)");
		statement.execute("INSERT INTO t VALUES (1)");
		List<SQLCall> calls = request.getSQLCalls();
		assertEquals(2, calls.size());
		assertMeasured(calls.get(0), "CREATE TEMPORARY TABLE t (n INT)");
		assertMeasured(calls.get(1), "INSERT INTO t VALUES (1)");
		assertNull(calls.get(1).getException());
	}

	@Test
	public void queryIsMeasuredOnceWhenItsResultSetCloses() throws SQLException {
		Statement statement = connection.createStatement();
		ResultSet resultSet = statement.executeQuery("SELECT 1");
		assertTrue(resultSet instanceof WrappedResultSet);
		// executeQuery alone records nothing; the call is not yet on the request.
		assertTrue(request.getSQLCalls().isEmpty());
		resultSet.close();
		statement.close();
		// Closing the statement after its result set must not add a second record.
		assertEquals(1, request.getSQLCalls().size());
		assertMeasured(request.getSQLCalls().get(0), "SELECT 1");
	}

	@Test
	public void failingStatementIsMeasuredWithItsError() throws SQLException {
		try {
			connection.createStatement().execute("SELECT * FROM no_such_table");
			fail();
		} catch (SQLException exc) {
			// The exception the caller catches is the very object stored on the call.
			assertSame(exc, request.getSQLCalls().get(0).getException());
		}
	}

	@Test
	public void preparedStatementsAreMeasured() throws SQLException {
		connection.createStatement().executeUpdate("CREATE TEMPORARY TABLE t (n INT)");
		PreparedStatement insert = connection.prepareStatement("INSERT INTO t VALUES (?)");
		insert.setInt(1, 4);
		insert.addBatch();
		insert.setInt(1, 5);
		insert.addBatch();
		insert.executeBatch();
		// Index 1 because the CREATE is call 0; the whole batch is one call whose SQL is its
		// statements joined in brackets with commas.
		assertMeasured(request.getSQLCalls().get(1), "[INSERT INTO t VALUES (?), INSERT INTO t VALUES (?)]");
		ResultSet resultSet = connection.prepareStatement("SELECT n FROM t ORDER BY n").executeQuery();
		assertTrue(resultSet.next() && resultSet.getInt(1) == 4 && resultSet.next() && resultSet.getInt(1) == 5 && !resultSet.next());
		resultSet.close();
		// As with a plain statement, the query is recorded only once its result set is closed.
		assertMeasured(request.getSQLCalls().get(2), "SELECT n FROM t ORDER BY n");
	}

	@Test
	public void closingTheConnectionClosesItsStatements() throws SQLException {
		Statement statement = connection.createStatement();
		PreparedStatement prepared = connection.prepareStatement("SELECT 1");
		connection.close();
		assertTrue(statement.isClosed() && prepared.isClosed());
	}

	@Test
	public void closedStatementsAreNotKept() throws Exception {
		connection.createStatement().close();
		connection.prepareStatement("SELECT 1").close();
		connection.createStatement();
		Field statementList = WrappedConnection.class.getDeclaredField("statementList");
		statementList.setAccessible(true);
		// Of three statements created, the two closed ones are gone from the private
		// statementList, read by reflection, leaving one.
		assertEquals(1, ((List<?>) statementList.get(connection)).size());
	}

	@Test
	public void userIdIsTheRequestsOrZeroOutsideOne() throws SQLException {
		assertEquals(Long.valueOf(7), WrappedStatement.getUserId());
		// With no current request the user id falls back to 0, and the next statement's call is
		// recorded on no request.
		InstrumentManager.endRequest();
		assertEquals(Long.valueOf(0), WrappedStatement.getUserId());
		assertEquals(1, connection.createStatement().executeUpdate("CREATE TEMPORARY TABLE t AS SELECT 1"));
		Request anonymous = InstrumentManager.startRequest(null);
		connection.createStatement().executeUpdate("CREATE TEMPORARY TABLE u AS SELECT 1");
		// A request with a null user keeps null on its calls rather than 0.
		assertNull(anonymous.getSQLCalls().get(0).getUserId());
	}

	@Test
	public void transactionThatTimesOutFlagsItsRequest() throws InterruptedException {
		new WrappedTxn(1);
		// This replaces user 7's request as current, so the After method ends this one instead.
		Request other = InstrumentManager.startRequest(8L);
		new WrappedTxn(1).cancel();
		// 1500 ms must be long enough for the uncancelled transaction, started under user 7's
		// request, to time out and flag it; the cancelled one leaves request 8 at 0.
		Thread.sleep(1500);
		assertEquals(1, request.getTxnTimedOut());
		assertEquals(0, other.getTxnTimedOut());
	}
}
