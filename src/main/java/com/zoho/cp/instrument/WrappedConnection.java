/*
 * Wraps a LogicalConnection as a JDBC Connection that forwards nearly every call to it unchanged.
 * Statement and PreparedStatement creation goes through WrappedStatement and
 * WrappedPreparedStatement wrappers, which also receive the logical connection and the cluster
 * address. Each wrapped statement is recorded in a shared list. Every new creation first prunes
 * the statements already closed, and close() closes whatever is still listed before closing the
 * logical connection. Callable statements, LOBs, arrays, structs and savepoints come straight from
 * the logical connection and are not recorded.
 */
package com.zoho.cp.instrument;

import com.zoho.cp.LogicalConnection;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WrappedConnection implements Connection{
	/**
	 * Every forwarding method calls this delegate, and the same instance is handed to each
	 * statement wrapper, so this wrapper and its statements share one logical connection.
	 */
	private  LogicalConnection connection;
	/**
	 * Passed into each statement wrapper when it is created, so reassigning this public field
	 * affects only statements created afterwards.
	 */
	public String clusterIp;
	/**
	 * Used only to record failures while closing tracked statements during close().
	 */
	private static final Logger LOGGER = Logger.getLogger(WrappedConnection.class.getName());
	/**
	 * Stores both values as given with no null check, so a null connection surfaces as a
	 * NullPointerException on the first forwarded call.
	 */
	public WrappedConnection(LogicalConnection connection, String clusterIp){
		this.connection = connection;
		this.clusterIp = clusterIp;
	}
	//WrappedConnection->delegate(connection)
	@Override
	public void clearWarnings() throws SQLException {
		// The SQLException is rethrown unchanged, so callers see exactly what the logical
		// connection threw; the same pattern repeats in the methods below.
		try{
			connection.clearWarnings();
		}catch(SQLException exc){
			throw exc;
		}
	}
	//WrappedConnection->delegate(connection)
	private LinkedList<Statement> statementList = new LinkedList<Statement>();
	/**
	 * The statement list holds only the wrappers returned by createStatement and prepareStatement.
	 * It is pruned of closed entries on each new creation and drained here, before the logical
	 * connection closes.
	 */
	@Override
	public void close() throws SQLException {
		try{
			// Statements are closed first, while their connection is still open. Failures there
			// are only logged, so the connection close below still runs.
			closeAllCreatedStatements();
			// If this throws, the list has already been emptied by polling, so a repeated close()
			// will not try those statements again.
			connection.close();
		}catch(SQLException exc){
			throw exc;
		}
	}

	/**
	 * Drains the list from the head with poll(), which removes each entry and returns null once
	 * the list is empty, ending the loop. With three tracked statements it closes three and stops
	 * on the fourth poll.
	 */
	private void closeAllCreatedStatements() {
		Statement statement = null;
		do {

			try {
				statement = statementList.poll();
			} finally {
				try {

					// The null check covers the final poll on an empty list. The catch logs and
					// swallows any exception so that one failing statement does not leave the rest
					// unclosed.
					if (statement != null)
						statement.close();
				} catch (Exception exc) {
					LOGGER.log(Level.SEVERE,"Exception during closing statements enlisted in logical connection",
							exc);
				}
			}
		} while (statement != null);

	}

	/**
	 * Keeps the list from filling up with statements the caller has already closed. Removal goes
	 * through the iterator because removing from the list directly while iterating would throw
	 * ConcurrentModificationException.
	 */
	private void removeClosedStatements() throws SQLException {
		Iterator<Statement> iterator = statementList.iterator();
		while (iterator.hasNext()) {
			// If isClosed throws, the SQLException leaves the calling create method before its new
			// statement is made, and entries not yet visited stay in the list.
			if (iterator.next().isClosed())
				iterator.remove();
		}
	}
	//WrappedConnection->delegate(connection)
	@Override
	public void commit() throws SQLException {
		try{
			connection.commit();
		}catch(SQLException exc){
			throw exc;
		}
	}
	//WrappedConnection->delegate(connection)
	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		try{
			return connection.createArrayOf(typeName, elements);
		}catch(SQLException exc){
			throw exc;
		}
	}
	//WrappedConnection->delegate(connection)
	@Override
	public Blob createBlob() throws SQLException {
		try {
			return connection.createBlob();
		} catch (SQLException exc) {
			throw exc;
		}
	}
	@Override
	public Clob createClob() throws SQLException {
		try {
			return connection.createClob();
		} catch (SQLException exc) {
			throw exc;
		}
	}
	@Override
	public NClob createNClob() throws SQLException {
		try {
			return connection.createNClob();
		} catch (SQLException exc) {
			throw exc;
		}
	}
	@Override
	public SQLXML createSQLXML() throws SQLException {
		try {
			return connection.createSQLXML();
		} catch (SQLException exc) {
			throw exc;
		}
	}
	//WrappedConnection->WrappedStatement->delegate(statement)
	@Override
	public Statement createStatement() throws SQLException {
		try{
			// Pruning comes before the new statement is made. A list holding closed statement A
			// and open statement B shrinks to just B, and the new wrapper is then appended after
			// B.
			removeClosedStatements();
			// The raw statement is created first; if that call throws, nothing is added to the
			// list.
			Statement statement =  new WrappedStatement(connection,connection.createStatement(), clusterIp);
			// Only the wrapper is recorded, so close() later closes the wrapper rather than the
			// raw statement directly.
			statementList.add(statement);
		return statement;
		}catch(SQLException exc){
			throw exc;
		}
	}
	//WrappedConnection->WrappedStatement->delegate(statement)
	@Override
	public Statement createStatement(int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		try{
			// Same prune, create, wrap and record sequence as the no-argument overload; the three
			// result-set settings go to the logical connection untouched.
			removeClosedStatements();
			Statement statement =  new WrappedStatement(connection, connection.createStatement(resultSetType, 
				resultSetConcurrency, resultSetHoldability), clusterIp);
			statementList.add(statement);
		return statement;
		}catch(SQLException exc){
			throw exc;
		}
	}
	//WrappedConnection->WrappedStatement->delegate(statement)
	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency)
			throws SQLException {
		try{
			// Same sequence again, with only type and concurrency passed through.
			removeClosedStatements();
			Statement statement =  new WrappedStatement(connection, connection.createStatement(resultSetType, 
				resultSetConcurrency), clusterIp);
			statementList.add(statement);
		return statement;
		}catch(SQLException exc){
			throw exc;
		}
	}
	//WrappedConnection->delegate(connection)
	@Override
	public Struct createStruct(String typeName, Object[] attributes)
			throws SQLException {
		try{
			return connection.createStruct(typeName, attributes);
		}catch(SQLException exc){
			throw exc;
		}
	}
	//WrappedConnection->delegate(connection)
	@Override
	public boolean getAutoCommit() throws SQLException {
		try{
			return connection.getAutoCommit();
		}catch(SQLException exc){
			throw exc;
		}
	}
	//WrappedConnection->delegate(connection)
	@Override
	public String getCatalog() throws SQLException {
		try{
			return connection.getCatalog();
		}catch(SQLException exc){
			throw exc;
		}
	}
	//WrappedConnection->delegate(connection)
	@Override
	public Properties getClientInfo() throws SQLException {
		try{
			return connection.getClientInfo();
		}catch(SQLException exc){
			throw exc;
		}
	}
	//WrappedConnection->delegate(connection)
	@Override
	public String getClientInfo(String name) throws SQLException {
		try{
			return connection.getClientInfo(name);
		}catch(SQLException exc){
			throw exc;
		}
	}
	//WrappedConnection->delegate(connection)
	@Override
	public int getHoldability() throws SQLException {
		try{
			return connection.getHoldability();
		}catch(SQLException exc){
			throw exc;
		}
	}
	//WrappedConnection->delegate(connection)
	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		try{
			return connection.getMetaData();
		}catch(SQLException exc){
			throw exc;
		}
	}
	//WrappedConnection->delegate(connection)
	@Override
	public int getTransactionIsolation() throws SQLException {
		try{
			return connection.getTransactionIsolation();
		}catch(SQLException exc){
			throw exc;
		}
	}
	//WrappedConnection->delegate(connection)
	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		try{
			return connection.getTypeMap();
		}catch(SQLException exc){
			throw exc;
		}
	}
	//WrappedConnection->delegate(connection)
	@Override
	public SQLWarning getWarnings() throws SQLException {
		try{
			return connection.getWarnings();
		}catch(SQLException exc){
			throw exc;
		}
	}
	//WrappedConnection->delegate(connection)
	@Override
	public boolean isClosed() throws SQLException {
		// Reflects only the delegate's state; the statement list is not consulted.
		try{
			return connection.isClosed();
		}catch(SQLException exc){
			throw exc;
		}
	}
	//WrappedConnection->delegate(connection)
	@Override
	public boolean isReadOnly() throws SQLException {
		try{
			return connection.isReadOnly();
		}catch(SQLException exc){
			throw exc;
		}
	}
	//WrappedConnection->delegate(connection)
	@Override
	public boolean isValid(int timeout) throws SQLException {
		// The timeout is passed through as given, with no range check here.
		try{
			return connection.isValid(timeout);
		}catch(SQLException exc){
			throw exc;
		}
	}
	//WrappedConnection->delegate(connection)
	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		try{
			return connection.isWrapperFor(iface);
		}catch(SQLException exc){
			throw exc;
		}
	}
	//WrappedConnection->delegate(connection)
	@Override
	public String nativeSQL(String sql) throws SQLException {
		try{
			return connection.nativeSQL(sql);
		}catch(SQLException exc){
			throw exc;
		}
	}
	//WrappedConnection->delegate(connection)
	@Override
	public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		// Callable statements are returned unwrapped and never added to the list, so close() does
		// not close them and no cluster address travels with them.
		try{
			return connection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
		}catch(SQLException exc){
			throw exc;
		}
	}
	//WrappedConnection->delegate(connection)
	@Override
	public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {
		try{
			return connection.prepareCall(sql, resultSetType, resultSetConcurrency);
		}catch(SQLException exc){
			throw exc;
		}
	}
	//WrappedConnection->delegate(connection)
	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		try{
			return connection.prepareCall(sql);
		}catch(SQLException exc){
			throw exc;
		}
	}
	//WrappedConnection->WrappedPreparedStatement->delegate(preparedStatement)
	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		try{
			// Besides the raw statement, the prepared wrapper receives the SQL text itself, which
			// wrappers from createStatement do not get.
			removeClosedStatements();
			PreparedStatement statement = new WrappedPreparedStatement(connection, connection.prepareStatement(sql, resultSetType, resultSetConcurrency, 
				resultSetHoldability),sql, clusterIp);
			statementList.add(statement);
		return statement;
		}catch(SQLException exc){
			throw exc;
		}
	}
	//WrappedConnection->WrappedPreparedStatement->delegate(preparedStatement)
	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {
		try{
			removeClosedStatements();
			PreparedStatement statement = new WrappedPreparedStatement(connection,connection.prepareStatement(sql, resultSetType, 
				resultSetConcurrency),sql, clusterIp);
			statementList.add(statement);
		return statement;
		}catch(SQLException exc){
			throw exc;
		}
	}
	//WrappedConnection->WrappedPreparedStatement->delegate(preparedStatement)
	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
			throws SQLException {
		try{
			removeClosedStatements();
			PreparedStatement statement = new WrappedPreparedStatement(connection,connection.prepareStatement(sql, autoGeneratedKeys), 
				sql, clusterIp);
			statementList.add(statement);
		return statement;
		}catch(SQLException exc){
			throw exc;
		}
	}
	//WrappedConnection->WrappedPreparedStatement->delegate(preparedStatement)
	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
			throws SQLException {
		try{
			removeClosedStatements();
			PreparedStatement statement = new WrappedPreparedStatement(connection,connection.prepareStatement(sql, columnIndexes),
				sql, clusterIp);
			statementList.add(statement);
		return statement;
		}catch(SQLException exc){
			throw exc;
		}
	}
	//WrappedConnection->WrappedPreparedStatement->delegate(preparedStatement)
	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames)
			throws SQLException {
		try{
			removeClosedStatements();
			PreparedStatement statement = new WrappedPreparedStatement(connection,connection.prepareStatement(sql, columnNames),
				sql, clusterIp);
			statementList.add(statement);
		return statement;
		}catch(SQLException exc){
			throw exc;
		}
	}
	//WrappedConnection->WrappedPreparedStatement->delegate(preparedStatement)
	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		try{
			removeClosedStatements();
			// The simplest overload follows the same prune, create, wrap and record sequence as
			// the other prepareStatement variants.
			PreparedStatement statement = new WrappedPreparedStatement(connection,connection.prepareStatement(sql), sql, clusterIp);
			statementList.add(statement);
		return statement;
		}catch(SQLException exc){
			throw exc;
		}
	}
	//WrappedConnection->delegate(connection)
	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		try{
			connection.releaseSavepoint(savepoint);
		}catch(SQLException exc){
			throw exc;
		}
	}
	//WrappedConnection->delegate(connection)
	@Override
	public void rollback() throws SQLException {
		// Rollback, like commit, acts on the logical connection only and leaves tracked statements
		// open and listed.
		try{
			connection.rollback();
		}catch(SQLException exc){
			throw exc;
		}
	}
	//WrappedConnection->delegate(connection)
	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
		try{
			connection.rollback(savepoint);
		}catch(SQLException exc){
			throw exc;
		}
	}
	//WrappedConnection->delegate(connection)
	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		try{
			connection.setAutoCommit(autoCommit);
		}catch(SQLException exc){
			throw exc;
		}
	}
	//WrappedConnection->delegate(connection)
	@Override
	public void setCatalog(String catalog) throws SQLException {
		try{
			connection.setCatalog(catalog);
		}catch(SQLException exc){
			throw exc;
		}
	}
	//WrappedConnection->delegate(connection)
	@Override
	public void setClientInfo(Properties properties)
			throws SQLClientInfoException {
		// No catch is used here because the method declares SQLClientInfoException, which
		// propagates directly from the logical connection.
		connection.setClientInfo(properties);
	}
	//WrappedConnection->delegate(connection)
	@Override
	public void setClientInfo(String name, String value)
			throws SQLClientInfoException {
		connection.setClientInfo(name, value);
	}
	//WrappedConnection->delegate(connection)
	@Override
	public void setHoldability(int holdability) throws SQLException {
		try{
			connection.setHoldability(holdability);
		}catch(SQLException exc){
			throw exc;
		}
	}
	//WrappedConnection->delegate(connection)
	@Override
	public void setReadOnly(boolean readOnly) throws SQLException {
		try{
			connection.setReadOnly(readOnly);
		}catch(SQLException exc){
			throw exc;
		}
	}
	//WrappedConnection->delegate(connection)
	@Override
	public Savepoint setSavepoint() throws SQLException {
		try {
			return connection.setSavepoint();
		} catch (SQLException exc) {
			throw exc;
		}
	}
	@Override
	public Savepoint setSavepoint(String name) throws SQLException {
		try{
			return connection.setSavepoint(name);
		}catch(SQLException exc){
			throw exc;
		}
	}
	//WrappedConnection->delegate(connection)
	@Override
	public void setTransactionIsolation(int level) throws SQLException {
		try{
			connection.setTransactionIsolation(level);
		}catch(SQLException exc){
			throw exc;
		}
	}
	//WrappedConnection->delegate(connection)
	@Override
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		try{
			connection.setTypeMap(map);
		}catch(SQLException exc){
			throw exc;
		}
	}
	//WrappedConnection->delegate(connection)
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Both unwrap and isWrapperFor are answered by the logical connection, not by this
		// wrapper, so a query for WrappedConnection itself is also decided by the delegate.
		try{
			return connection.unwrap(iface);
		}catch(SQLException exc){
			throw exc;
		}
	}
	
	@Override
	public void abort(Executor executor) throws SQLException {
		// Unlike close(), abort goes straight to the logical connection without closing tracked
		// statements, so the list keeps its entries.
		connection.abort(executor);
	}
	@Override
	public int getNetworkTimeout() throws SQLException {
		return connection.getNetworkTimeout();
	}
	@Override
	public String getSchema() throws SQLException {
		return connection.getSchema();
	}
	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds)
			throws SQLException {
		// The executor and millisecond value pass through untouched; this wrapper keeps no timeout
		// state of its own.
		connection.setNetworkTimeout(executor, milliseconds);
	}
	@Override
	public void setSchema(String schema) throws SQLException {
		connection.setSchema(schema);
	}

}
