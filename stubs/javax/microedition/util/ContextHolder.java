// Stand-in for J2ME-Loader's ContextHolder, which no package registry serves.
// Only the member the game calls: resources come from the class path, as in CLDC.
package javax.microedition.util;

import java.io.InputStream;

public class ContextHolder {
	public static InputStream getResourceAsStream(Class c, String name) {
		return c.getResourceAsStream(name);
	}
}
