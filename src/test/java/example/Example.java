/*
 * Runs one request for the user id in args[0] from start to end: through a wrapped connection it
 * creates a temporary table, batch-inserts the remaining arguments, prints them back and runs a
 * failing query, then starts one WrappedTxn that times out and one that is cancelled. Ending the
 * request returns its recorded SQL calls, which are printed with their figures and counted as
 * succeeded or failed.
 */
package example;

import com.zoho.cp.LogicalConnection;
import com.zoho.cp.instrument.WrappedConnection;
import com.zoho.cp.instrument.WrappedTxn;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.Request;
import com.zoho.instrument.sql.SQLCall;
import com.zoho.metrics.Metrics;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

// Does what the pool and the request handling do with the library: run: Example <userId> <name>...
public class Example {
	enum Outcome { SUCCEEDED, FAILED }

	public static void main(String[] args) throws Exception {
		Request request = InstrumentManager.startRequest(Long.valueOf(args[0]));
		LogicalConnection logical = new LogicalConnection(System.getProperty("jdbc.url", "jdbc:postgresql://127.0.0.1:5432/test?user=postgres"), new Properties());
		WrappedConnection connection = new WrappedConnection(logical, logical.getMeteredSocket().getInetAddress().getHostAddress());
		connection.createStatement().executeUpdate("CREATE TEMPORARY TABLE names (id SERIAL, name TEXT)");
		PreparedStatement insert = connection.prepareStatement("INSERT INTO names (name) VALUES (?)");
		// Starts at 1 because args[0] is the user id; with no names the batch is empty.
		for (int i = 1; i < args.length; i++) {
			insert.setString(1, args[i]);
			insert.addBatch();
		}
		insert.executeBatch();
		ResultSet names = connection.prepareStatement("SELECT name FROM names ORDER BY id").executeQuery();
		while (names.next()) {
			System.out.println(names.getString(1));
		}
		// Closing the result set is what records the SELECT on the request.
		names.close();
		try {
			connection.createStatement().execute("SELECT * FROM no_such_table");
		} catch (SQLException exc) {
			System.out.println(exc.getMessage());
		}
		connection.close();

		new WrappedTxn(1);
		// Polls every 100 ms until the uncancelled transaction flags the request, with no upper
		// limit on the wait.
		while (request.getTxnTimedOut() == 0) {
			Thread.sleep(100);
		}
		new WrappedTxn(1).cancel();

		Metrics<Outcome> metrics = new Metrics<Outcome>(Outcome.class);
		// endRequest clears the thread's slot and returns the request, so only this run's calls
		// are listed.
		for (SQLCall call : InstrumentManager.endRequest().getSQLCalls()) {
			System.out.println(call.getSql() + " | " + call.getClusterIp() + " | user " + call.getUserId() + " | " + call.getTime() + " ms | "
					+ call.getBytesWritten() + " bytes written, " + call.getBytesRead() + " read" + (call.getException() == null ? "" : " | " + call.getException().getMessage()));
			metrics.inc(call.getException() == null ? Outcome.SUCCEEDED : Outcome.FAILED);
		}
		System.out.println("txn timed out: " + request.getTxnTimedOut());
		System.out.println(metrics.getNumbers());
	}
}
