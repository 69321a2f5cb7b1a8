/*
 * Walks the tree under the first argument and rewrites each JSON file in Smile form under the
 * second. `main` builds one plain JSON mapper and one Smile mapper and reuses both for every file.
 * `convert` recurses into directories and skips files without the suffix.
 */
import java.io.File;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.smile.SmileFactory;

// Converts each JSON source under args[0] to a Jackson Smile file at the same relative path under
// args[1] (".json" becomes ".smile"), e.g.
//   java -cp <jackson 1.9 jars> src/main/data-src/Conv.java src/main/data-src/ src/main/assets
public class Conv {
	public static void main(String[] args) throws Exception {
		ObjectMapper json = new ObjectMapper();
		ObjectMapper smile = new ObjectMapper(new SmileFactory());
		// The source root is passed twice: once as the fixed base for relative paths, once as the
		// first node to visit.
		convert(new File(args[0]), new File(args[0]), new File(args[1]), json, smile);
	}

	static void convert(File root, File f, File out, ObjectMapper json, ObjectMapper smile) throws Exception {
		if (f.isDirectory()) {
			for (File c : f.listFiles()) {
				convert(root, c, out, json, smile);
			}
			return;
		}
		if (!f.getName().endsWith(".json")) {
			return;
		}
		// Relativizing against the root keeps the folder layout, e.g. root/levels/a.json gives
		// levels/a.json, which becomes levels/a.smile.
		String rel = root.toURI().relativize(f.toURI()).getPath().replace(".json", ".smile");
		File dest = new File(out, rel);
		// Creates missing output folders first, since FileOutputStream cannot create them.
		dest.getParentFile().mkdirs();
		JsonNode node = json.readTree(f);
		java.io.OutputStream os = new java.io.FileOutputStream(dest);
		smile.writeValue(os, node);
		os.close();
		System.out.println(dest);
	}
}
