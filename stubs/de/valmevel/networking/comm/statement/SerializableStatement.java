// Stand-in for the data server's client library, written for this project.
package de.valmevel.networking.comm.statement;

import java.io.Serializable;
import java.util.HashMap;

/**
 * SQL statement with its parameters, sent to the data server. Parameter indexes start at 1, as
 * in {@link java.sql.PreparedStatement}.
 */
public class SerializableStatement implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String sql;
	private final HashMap<Integer, Object> parameters = new HashMap<Integer, Object>();

	public SerializableStatement(String sql) {
		this.sql = sql;
	}

	public void setString(int parameterIndex, String value) {
		parameters.put(parameterIndex, value);
	}

	public void setInt(int parameterIndex, int value) {
		parameters.put(parameterIndex, value);
	}

	public void setLong(int parameterIndex, long value) {
		parameters.put(parameterIndex, value);
	}

	public void setBoolean(int parameterIndex, boolean value) {
		parameters.put(parameterIndex, value);
	}

	public String getSql() {
		return sql;
	}

	public HashMap<Integer, Object> getParameters() {
		return parameters;
	}
}
