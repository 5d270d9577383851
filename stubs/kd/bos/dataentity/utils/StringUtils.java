// Stand-in for the platform's StringUtils: hands on to commons-lang3.
package kd.bos.dataentity.utils;

public class StringUtils
{
	public static boolean isBlank(CharSequence cs)
	{
		return org.apache.commons.lang3.StringUtils.isBlank(cs);
	}

	public static String strip(String str, String stripChars)
	{
		return org.apache.commons.lang3.StringUtils.strip(str, stripChars);
	}
}
