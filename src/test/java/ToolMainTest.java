/*
 * Builds a temporary resources tree of atlas config files, runs ToolMain on the atlas folder, then
 * reads the generated Lua file and checks which image names it maps and to which atlas paths.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ToolMainTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void write(File file, String text) throws IOException {
		// mkdirs creates nested folders such as bag and .svn before the write.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	// ToolMain keeps static state, so main runs once in this one test.
	@Test
	public void writesLuaTableOfKeptImages() throws IOException {
		File resources = new File(tmp.getRoot(), "Assets/Resources");
		File atlas = new File(resources, "UI/GenAltas");
		// Only the quoted frame names should become keys, never the image entry common.png.
		write(new File(atlas, "common_cfg.txt"), "{\n\"frames\": [\n\"btn_ok.png\",\n"
				+ "\"icon.png\",\n],\n\"image\": \"common.png\",\n}\n");
		write(new File(atlas, "bag/bag_cfg.txt"), "\"bag_bg.png\",\n\"btn_ok.png\",\n");
		write(new File(atlas, "common_cfg.txt.meta"), "\"meta_only.png\",\n");
		// Names found only in the .meta file or under .svn must not appear in the output.
		write(new File(atlas, ".svn/old_cfg.txt"), "\"svn_only.png\",\n");
		File out = new File(resources, "Lua/ConfigData/GenAltasImageSetCfg.lua");
		// The old content must be fully replaced.
		write(out, "OLD_CONTENT");

		ToolMain.main(new String[] { "-path", atlas.getPath() });

		String lua = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		assertTrue(lua.startsWith("GenAltasImageSetCfg = {};\nlocal M = GenAltasImageSetCfg;"));
		assertTrue(lua.contains("M.images[\"icon.png\"] = \"UI/GenAltas/common\";\n"));
		assertTrue(lua.contains("M.images[\"bag_bg.png\"] = \"UI/GenAltas/bag/bag\";\n"));
		// Limit -1 keeps trailing empty pieces, so pieces minus one is the exact occurrence count.
		assertEquals(1, lua.split("M.images\\[\"btn_ok.png\"\\]", -1).length - 1);
		// Three keys are expected: icon, bag_bg and btn_ok.
		assertEquals(3, lua.split("M.images\\[\"", -1).length - 1);
		assertFalse(lua.contains("common.png") || lua.contains("meta_only")
				|| lua.contains("svn_only") || lua.contains("OLD_CONTENT"));
	}
}
