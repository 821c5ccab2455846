package app.security;

import com.velrania.myusps_mobile_app_android.CPApplication;
import com.usps.myusps_mobile_app_android.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The account server's settings, from the raw resource server_config that ships with the app:
 * one "KEY=value" entry for each ConfigKeys constant, plus BASE_URL, the address that the
 * *_URL paths are appended to.
 */
public class ServerConfig
{
	private static final String BASE_URL = "BASE_URL";

	private final Properties settings = new Properties();

	public ServerConfig()
	{
		try (InputStream stream = CPApplication.getInstance().getResources().openRawResource(R.raw.server_config))
		{
			settings.load(stream);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException("server_config could not be read", e);
		}
	}

	/** The entry's value, or null when the settings file has none. */
	public String getValue(ConfigKeys key)
	{
		return settings.getProperty(key.name());
	}

	/** The entry's path appended to the base address. */
	public String getUrl(ConfigKeys key)
	{
		return settings.getProperty(BASE_URL) + getValue(key);
	}
}
