/*
 * Measures each execution of a prepared SQL statement: executeQuery, executeUpdate and execute
 * each start an SQLCall built from the connection's MeteredSocket, the statement's SQL text, the
 * cluster IP and the user id, close any result set the statement still has open, and then run the
 * driver statement. An update count completes the call at once, while a result set is handed back
 * inside a WrappedResultSet that completes the call when it is closed. A failing execution
 * completes the call with its SQLException and rethrows it. connection, clusterIp, resultSet,
 * batchQueries, closeOpenedResultSet() and getUserId() come from WrappedStatement; parameter
 * setters and metadata calls go straight to the driver statement without measurement.
 */
package com.zoho.cp.instrument;

import com.zoho.cp.LogicalConnection;
import com.zoho.instrument.sql.SQLCall;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

// A prepared statement whose executions are measured with its SQL, as WrappedStatement measures its own; every other call is delegated.
public class WrappedPreparedStatement extends WrappedStatement implements PreparedStatement {
	/**
	 * The same object as the statement given to super, kept here under its PreparedStatement type
	 * for the parameter and execute calls.
	 */
	private final PreparedStatement preparedStatement;
	/**
	 * The SQL text this statement was prepared with; it is reported with every SQLCall and
	 * appended to batchQueries on each addBatch.
	 */
	private final String sql;

	public WrappedPreparedStatement(LogicalConnection connection, PreparedStatement statement, String sql, String clusterIp) {
		super(connection, statement, clusterIp);
		this.preparedStatement = statement;
		this.sql = sql;
	}

	/**
	 * The call is started before any driver work, so its span includes closing the previous result
	 * set and the execution itself. If creating or starting it throws, no call exists and the
	 * statement is not run.
	 */
	private SQLCall startSQLCall() throws SQLException {
		SQLCall sqlCall = SQLCall.newInstance(connection.getMeteredSocket(), sql, clusterIp, getUserId());
		sqlCall.start();
		return sqlCall;
	}

	@Override
	public ResultSet executeQuery() throws SQLException {
		// Created outside the try, so a failure while starting the call is not completed with
		// complete(exc).
		SQLCall sqlCall = startSQLCall();
		try {
			// Closed inside the try, so an SQLException from closing the previous result set
			// completes this new call with that exception and the query is not run.
			closeOpenedResultSet();
			// The call is not completed here: completion moves to WrappedResultSet.close(), so the
			// call stays open while the caller reads rows and ends only when that result set is
			// closed.
			resultSet = new WrappedResultSet(preparedStatement.executeQuery(), sqlCall);
			return resultSet;
		} catch (SQLException exc) {
			sqlCall.complete(exc);
			throw exc;
		}
	}
	@Override
	public int executeUpdate() throws SQLException {
		SQLCall sqlCall = startSQLCall();
		try {
			closeOpenedResultSet();
			int noOfRowsUpdated = preparedStatement.executeUpdate();
			// Completed only after the driver returned its count; a thrown SQLException skips this
			// line and goes to complete(exc).
			sqlCall.complete();
			return noOfRowsUpdated;
		} catch (SQLException exc) {
			sqlCall.complete(exc);
			throw exc;
		}
	}
	/**
	 * Parameter values go only to the driver statement and are never passed to SQLCall; each
	 * measured call reports the SQL text as prepared, with its placeholders.
	 */
	@Override
	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		preparedStatement.setNull(parameterIndex, sqlType);
	}
	@Override
	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		preparedStatement.setBoolean(parameterIndex, x);
	}
	@Override
	public void setByte(int parameterIndex, byte x) throws SQLException {
		preparedStatement.setByte(parameterIndex, x);
	}
	@Override
	public void setShort(int parameterIndex, short x) throws SQLException {
		preparedStatement.setShort(parameterIndex, x);
	}
	@Override
	public void setInt(int parameterIndex, int x) throws SQLException {
		preparedStatement.setInt(parameterIndex, x);
	}
	@Override
	public void setLong(int parameterIndex, long x) throws SQLException {
		preparedStatement.setLong(parameterIndex, x);
	}
	@Override
	public void setFloat(int parameterIndex, float x) throws SQLException {
		preparedStatement.setFloat(parameterIndex, x);
	}
	@Override
	public void setDouble(int parameterIndex, double x) throws SQLException {
		preparedStatement.setDouble(parameterIndex, x);
	}
	@Override
	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		preparedStatement.setBigDecimal(parameterIndex, x);
	}
	@Override
	public void setString(int parameterIndex, String x) throws SQLException {
		preparedStatement.setString(parameterIndex, x);
	}
	@Override
	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		preparedStatement.setBytes(parameterIndex, x);
	}
	@Override
	public void setDate(int parameterIndex, Date x) throws SQLException {
		preparedStatement.setDate(parameterIndex, x);
	}
	@Override
	public void setTime(int parameterIndex, Time x) throws SQLException {
		preparedStatement.setTime(parameterIndex, x);
	}
	@Override
	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		preparedStatement.setTimestamp(parameterIndex, x);
	}
	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
		preparedStatement.setAsciiStream(parameterIndex, x, length);
	}
	/**
	 * Deprecated in JDBC; forwarded unchanged like the other stream setters.
	 */
	@Override
	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
		preparedStatement.setUnicodeStream(parameterIndex, x, length);
	}
	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
		preparedStatement.setBinaryStream(parameterIndex, x, length);
	}
	/**
	 * Clears the driver's parameters only; entries already added to batchQueries stay.
	 */
	@Override
	public void clearParameters() throws SQLException {
		preparedStatement.clearParameters();
	}
	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		preparedStatement.setObject(parameterIndex, x, targetSqlType);
	}
	@Override
	public void setObject(int parameterIndex, Object x) throws SQLException {
		preparedStatement.setObject(parameterIndex, x);
	}
	@Override
	public boolean execute() throws SQLException {
		// Same start-then-try pattern as executeQuery; which way completion goes depends on what
		// the driver reports.
		SQLCall sqlCall = startSQLCall();
		try {
			closeOpenedResultSet();
			boolean isResultSet = preparedStatement.execute();
			// true means the first result is a result set. For example, a SELECT takes this branch
			// and completes later on close, while an UPDATE reports false and is completed on the
			// next line of the else branch.
			if (isResultSet) {
				// Stored in the inherited resultSet field, so the next execution's
				// closeOpenedResultSet() can close it and with that complete this call.
				resultSet = new WrappedResultSet(preparedStatement.getResultSet(), sqlCall);
			} else {
				sqlCall.complete();
			}
			return isResultSet;
		} catch (SQLException exc) {
			sqlCall.complete(exc);
			throw exc;
		}
	}
	@Override
	public void addBatch() throws SQLException {
		// The text is recorded before the driver adds the batch entry, so if the driver's addBatch
		// throws, batchQueries already holds the entry. Three addBatch calls after three different
		// parameter sets add the same sql three times.
		batchQueries.add(sql);
		preparedStatement.addBatch();
	}
	@Override
	public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
		preparedStatement.setCharacterStream(parameterIndex, reader, length);
	}
	@Override
	public void setRef(int parameterIndex, Ref x) throws SQLException {
		preparedStatement.setRef(parameterIndex, x);
	}
	@Override
	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		preparedStatement.setBlob(parameterIndex, x);
	}
	@Override
	public void setClob(int parameterIndex, Clob x) throws SQLException {
		preparedStatement.setClob(parameterIndex, x);
	}
	@Override
	public void setArray(int parameterIndex, Array x) throws SQLException {
		preparedStatement.setArray(parameterIndex, x);
	}
	/**
	 * Result metadata from the driver statement; no execution and no SQLCall.
	 */
	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		return preparedStatement.getMetaData();
	}
	@Override
	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
		preparedStatement.setDate(parameterIndex, x, cal);
	}
	@Override
	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
		preparedStatement.setTime(parameterIndex, x, cal);
	}
	@Override
	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
		preparedStatement.setTimestamp(parameterIndex, x, cal);
	}
	@Override
	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
		preparedStatement.setNull(parameterIndex, sqlType, typeName);
	}
	@Override
	public void setURL(int parameterIndex, URL x) throws SQLException {
		preparedStatement.setURL(parameterIndex, x);
	}
	/**
	 * Parameter metadata comes from the driver statement without any measurement.
	 */
	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException {
		return preparedStatement.getParameterMetaData();
	}
	@Override
	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		preparedStatement.setRowId(parameterIndex, x);
	}
	@Override
	public void setNString(int parameterIndex, String value) throws SQLException {
		preparedStatement.setNString(parameterIndex, value);
	}
	@Override
	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
		preparedStatement.setNCharacterStream(parameterIndex, value, length);
	}
	@Override
	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		preparedStatement.setNClob(parameterIndex, value);
	}
	@Override
	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
		preparedStatement.setClob(parameterIndex, reader, length);
	}
	@Override
	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
		preparedStatement.setBlob(parameterIndex, inputStream, length);
	}
	@Override
	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
		preparedStatement.setNClob(parameterIndex, reader, length);
	}
	@Override
	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
		preparedStatement.setSQLXML(parameterIndex, xmlObject);
	}
	/**
	 * As with the other setters, the value, target type and scale go to the driver untouched.
	 */
	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
		preparedStatement.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
	}
	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
		preparedStatement.setAsciiStream(parameterIndex, x, length);
	}
	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
		preparedStatement.setBinaryStream(parameterIndex, x, length);
	}
	@Override
	public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
		preparedStatement.setCharacterStream(parameterIndex, reader, length);
	}
	/**
	 * The stream setters without a length let the driver read until end of stream; nothing is
	 * counted here, and bytes sent to the server pass through the connection's MeteredSocket only
	 * when the statement runs.
	 */
	@Override
	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		preparedStatement.setAsciiStream(parameterIndex, x);
	}
	@Override
	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
		preparedStatement.setBinaryStream(parameterIndex, x);
	}
	@Override
	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
		preparedStatement.setCharacterStream(parameterIndex, reader);
	}
	@Override
	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
		preparedStatement.setNCharacterStream(parameterIndex, value);
	}
	@Override
	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		preparedStatement.setClob(parameterIndex, reader);
	}
	@Override
	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
		preparedStatement.setBlob(parameterIndex, inputStream);
	}
	@Override
	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		preparedStatement.setNClob(parameterIndex, reader);
	}
}
