// Stand-in for the platform's query result: the rows of a query, read when it runs.
package kd.bos.algo;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DataSet implements Iterable<Row>
{
	private final List<Row> rows = new ArrayList<>();

	public DataSet(ResultSet resultSet) throws SQLException
	{
		ResultSetMetaData meta = resultSet.getMetaData();
		while (resultSet.next()) {
			Map<String, Object> values = new HashMap<>();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				values.put(meta.getColumnLabel(i).toUpperCase(Locale.ROOT), resultSet.getObject(i));
			}
			rows.add(new Row(values));
		}
	}

	@Override
	public Iterator<Row> iterator()
	{
		return rows.iterator();
	}

	public void close()
	{
		rows.clear();
	}
}
