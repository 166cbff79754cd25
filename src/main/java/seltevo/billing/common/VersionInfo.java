package seltevo.billing.common;

/**
 * Версия компонента. Сведений о сборке в поставке нет, поэтому все значения - "unknown".
 */
public class VersionInfo
{
	private static final String UNKNOWN = "unknown";

	public static VersionInfo getVersionInfo( String name )
	{
		return new VersionInfo();
	}

	public String getVersion()
	{
		return UNKNOWN;
	}

	public String getBuildNumber()
	{
		return UNKNOWN;
	}

	public String getBuildTime()
	{
		return UNKNOWN;
	}
}
