// Stand-in for Bugtags' HttpInstrumentation: hands the connection back unchanged (no monitoring).
package io.bugtags.agent.instrumentation;

import java.net.URLConnection;

public class HttpInstrumentation {
	public static URLConnection openConnection(URLConnection connection) {
		return connection;
	}
}
