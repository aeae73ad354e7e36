import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * GameScript.loadScript reads script n of /allscripts1.bin at its offset.
 */
public class ScriptLoaderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readsEachScriptAtItsOffset() throws Exception {
		byte[] first = { 22, 17, 13 };
		byte[] second = { 8, 5, 17, 17, 50 };
		// Two header bytes, two 3-byte offsets counted from after the header, then per script a
		// 3-byte length, one skipped byte and the bytecode
		int secondOffset = 6 + 4 + first.length;
		byte[] file = new byte[2 + 6 + 4 + first.length + 4 + second.length];
		file[0] = 2;
		file[2] = 6;
		file[5] = (byte) secondOffset;
		file[8] = (byte) first.length;
		System.arraycopy(first, 0, file, 12, first.length);
		file[2 + secondOffset] = (byte) second.length;
		System.arraycopy(second, 0, file, 2 + secondOffset + 4, second.length);
		FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), "allscripts1.bin"));
		out.write(file);
		out.close();

		// The game's data folder stands before the program's own resources
		List<URL> path = new ArrayList<URL>();
		path.add(folder.getRoot().toURI().toURL());
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			path.add(new File(entry).toURI().toURL());
		}
		ClassLoader loader = new URLClassLoader(path.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent());
		Class<?> script = loader.loadClass("GameScript");
		Method loadScript = script.getDeclaredMethod("loadScript", int.class);
		loadScript.setAccessible(true);
		Field scriptData = script.getField("scriptData");
		scriptData.setAccessible(true);

		loadScript.invoke(null, 1);
		assertArrayEquals(second, (byte[]) scriptData.get(null));
		loadScript.invoke(null, 0);
		assertArrayEquals(first, (byte[]) scriptData.get(null));
	}
}
