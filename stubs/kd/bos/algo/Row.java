// Stand-in for the platform's row: column values by name, whatever its case; SQL NULL gives null.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Map;

public class Row
{
	private final Map<String, Object> values;

	Row(Map<String, Object> values)
	{
		this.values = values;
	}

	private Object get(String column)
	{
		String key = column.toUpperCase(Locale.ROOT);
		if (!values.containsKey(key)) {
			throw new IllegalArgumentException("no column " + column);
		}
		return values.get(key);
	}

	public Long getLong(String column)
	{
		Object value = get(column);
		return value == null ? null : ((Number) value).longValue();
	}

	public Integer getInteger(String column)
	{
		Object value = get(column);
		return value == null ? null : ((Number) value).intValue();
	}

	public BigDecimal getBigDecimal(String column)
	{
		Object value = get(column);
		return value == null ? null : new BigDecimal(value.toString());
	}

	public String getString(String column)
	{
		Object value = get(column);
		return value == null ? null : value.toString();
	}
}
