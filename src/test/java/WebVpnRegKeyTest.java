/*
 * Exercises WebVpnRegKey on a key path unique to each test instance. Typed values round-trip
 * through set and get and can be removed, subkeys and value names come back sorted, and values
 * written to a .reg file in a TemporaryFolder are compared byte for byte with the expected text.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.NoSuchElementException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/* WebVpnRegKey on the registry stand-in of stubs/regkey, in the folder that WEBVPN_REGISTRY names */
public class WebVpnRegKeyTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// a key of its own for each test
	String path = "Software\\WebVpnTest\\" + System.nanoTime();
	/**
	 * System.nanoTime gives each test its own key path, so values left by one test don't appear in
	 * another.
	 */
	WebVpnRegKey key = new WebVpnRegKey(WebVpnRegKey.HKEY_CURRENT_USER, path);

	@Test
	public void valuesRoundTripAndAreRemoved()
	{
		assertEquals(WebVpnRegKey.VERSION, key.getVersion());
		byte[] bytes = { 0, 1, (byte)0xFF, '\n' };
		// A newline and a non-ASCII letter check that strings come back unaltered.
		key.setValue("ProxyServer", "127.0.0.1:8080\nüber");
		key.setValue("ProxyEnable", Integer.valueOf(-2));
		key.setValue("Binary", bytes);
		assertEquals("127.0.0.1:8080\nüber", key.getValue("ProxyServer"));
		assertEquals(Integer.valueOf(-2), key.getValue("ProxyEnable"));
		assertArrayEquals(bytes, (byte[])key.getValue("Binary"));

		key.removeValue("ProxyServer");
		// getValue throws for a missing value, while getValueOrNull returns null, also for a key
		// never created; removing twice and setting a Long both throw.
		assertThrows(WebVpnRegKeyException.class, () -> key.getValue("ProxyServer"));
		assertNull(key.getValueOrNull("ProxyServer"));
		assertNull(new WebVpnRegKey(WebVpnRegKey.HKEY_CURRENT_USER, path + "\\none").getValueOrNull("Binary"));
		assertThrows(WebVpnRegKeyException.class, () -> key.removeValue("ProxyServer"));
		assertThrows(WebVpnRegKeyException.class, () -> key.setValue("Long", Long.valueOf(1)));
	}

	@Test
	public void keysAndNamesListWhatWasSet()
	{
		new WebVpnRegKey(WebVpnRegKey.HKEY_CURRENT_USER, path + "\\b").setValue("x", "1");
		new WebVpnRegKey(WebVpnRegKey.HKEY_CURRENT_USER, path + "\\a\\c").setValue("y", "2");
		key.setValue("two", "2");
		key.setValue("one", Integer.valueOf(1));
		// Only direct subkeys are listed, so a\c shows as a; b was set first, yet a comes back
		// first.
		assertEquals(Arrays.asList("a", "b"), Collections.list(key.keys()));
		Enumeration names = key.names();
		assertEquals(Arrays.asList("one", "two"), Collections.list(names));
		// Once the list is drained, nextElement throws.
		assertThrows(NoSuchElementException.class, () -> names.nextElement());
	}

	@Test
	public void regFile() throws Exception
	{
		File file = folder.newFile("proxy.reg");
		key.openRegFile(file.getPath());
		// A second openRegFile while one is open throws.
		assertThrows(WebVpnRegKeyException.class, () -> key.openRegFile(file.getPath()));
		key.writeRegFile("ProxyServer", "127.0.0.1:8080");
		key.writeRegFile("AutoConfigURL", "file://C:\\Program Files\\\"a\".pac");
		key.writeRegFile("ProxyEnable", Integer.valueOf(1));
		key.writeRegFile("Binary", new byte[] { 0, 10, (byte)0xAB });
		assertThrows(WebVpnRegKeyException.class, () -> key.writeRegFile("Long", Long.valueOf(1)));
		key.closeRegFile();

		// The file is UTF-16LE with a byte-order mark and CRLF line ends. Backslashes and quotes
		// in strings get a backslash before them, integers are eight hex digits after dword:, and
		// bytes are uppercase hex pairs joined by commas.
		assertArrayEquals(("\uFEFFWindows Registry Editor Version 5.00\r\n\r\n" +
				"[HKEY_CURRENT_USER\\" + path + "]\r\n" +
				"\"ProxyServer\"=\"127.0.0.1:8080\"\r\n" +
				"\"AutoConfigURL\"=\"file://C:\\\\Program Files\\\\\\\"a\\\".pac\"\r\n" +
				"\"ProxyEnable\"=dword:00000001\r\n" +
				"\"Binary\"=hex:00,0A,AB\r\n").getBytes("UTF-16LE"), Files.readAllBytes(file.toPath()));
		// Writing after closeRegFile throws, and a key with root 0 can't open a file.
		assertThrows(WebVpnRegKeyException.class, () -> key.writeRegFile("ProxyServer", "none open"));
		assertThrows(WebVpnRegKeyException.class, () -> new WebVpnRegKey(0, path).openRegFile(file.getPath()));
	}
}
