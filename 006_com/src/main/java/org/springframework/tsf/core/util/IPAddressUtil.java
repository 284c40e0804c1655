package org.springframework.tsf.core.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

/**
 * IPv4 and IPv6 addresses as they appear in settings and URLs.
 */
public class IPAddressUtil {

	private static final Pattern IPV4 = Pattern.compile(
			"((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

	public static boolean isIPv4LiteralAddress(String address) {
		return address != null && IPV4.matcher(address).matches();
	}

	public static boolean isIPv6LiteralAddress(String address) {
		if (address == null || address.indexOf(':') < 0) {
			return false;
		}
		String literal = address.startsWith("[") && address.endsWith("]")
				? address.substring(1, address.length() - 1) : address;
		if (!literal.matches("[0-9a-fA-F:.%\\w]+")) {
			return false;
		}
		try {
			// a literal is parsed without a name lookup
			// an IPv4-mapped literal comes back as a 4-byte address, yet it was written as IPv6
			int length = InetAddress.getByName(literal).getAddress().length;
			return length == 16 || length == 4;
		} catch (UnknownHostException e) {
			return false;
		}
	}

	/**
	 * Whether IPv6 addresses are preferred, as the JVM setting java.net.preferIPv6Addresses says.
	 */
	public static boolean preferIpv6() {
		return Boolean.getBoolean("java.net.preferIPv6Addresses");
	}

	/**
	 * The host as it can stand in a URL: an IPv6 literal in brackets.
	 */
	public static String getIpCompatible(String host) {
		if (isIPv6LiteralAddress(host) && !host.startsWith("[")) {
			return "[" + host + "]";
		}
		return host;
	}

	/**
	 * "ip:port" or "[ipv6]:port" split into the ip (without brackets) and the port.
	 */
	public static String[] getIpAndPort(String address) {
		int colon = address.lastIndexOf(':');
		String ip = address.substring(0, colon);
		if (ip.startsWith("[") && ip.endsWith("]")) {
			ip = ip.substring(1, ip.length() - 1);
		}
		return new String[] {ip, address.substring(colon + 1)};
	}
}
