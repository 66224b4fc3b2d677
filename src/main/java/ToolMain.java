/*
 * Scans a directory tree for image-set config files ending in _cfg.txt and collects each listed
 * .png name together with the Resources-relative folder of its config. It then writes a Lua module
 * that maps each name to its folder. main fills the shared static state through FindAllFile and
 * AddCfgLine, then ConfigOutputFile resolves the output path and table name, and WriteCfgFile
 * renders the template. This order matters because WriteCfgFile reads LuaTableName, which
 * GetOutputFilePath sets.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.openide.util.MapFormat;

public class ToolMain {
	private static Logger logger = Logger.getLogger("my.logger.ImageSetTool");

	private static void trace(String info) {
		logger.info(info);
	}

	private static String resultCfgFilePath = "";
	// 默认路径
	private static String imagesSetsPath = "D:\\work\\xianjian_build\\Assets\\Resources\\UI\\GenAltas";

	private static String LuaTableName = "";

	// CFG文本内容
	private static String luaCfgContent = "";

	/**
	 * Keys are the image file names already emitted, used only to detect repeats.
	 */
	private static Map assetNamesMap;

	// 扫描项目，获取指定格式的文本文件路径列表
	public static void main(String[] args) {

		String path = "";
		if (null != args && args.length > 0) {
			for (int i = 0; i < args.length; ++i) {
				// A "-path" flag takes the following argument as the scan root.
				if (args[i].equals("-path") && i + 1 < args.length) {
					path = args[++i];
				}
			}
			imagesSetsPath = path;
		}
		assetNamesMap = new HashMap(); // <文件名，空>
		FindAllFile(imagesSetsPath);
		ConfigOutputFile();
		WriteCfgFile();
	}

	private static void FindAllFile(String dirPath) {
		File dir = new File(dirPath);
		if (dir.isDirectory()) {

			for (String name : dir.list()) {
				String childPath = dirPath + File.separator + name;
				// Any path containing these substrings, even in a folder name, is skipped along
				// with everything below it.
				if (childPath.contains(".svn") || childPath.contains(".meta")) {
					continue;
				}
				File subFile = new File(childPath);
				if (subFile.isDirectory()) {
					FindAllFile(childPath);
				} else {

					try {
						if (childPath.indexOf("_cfg.txt") != -1) {
							ParseOneFile(subFile);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			}
		}
	}

	// 读取一个ImageSet配置文件，收集其中含.png的行（跳过"image":行）
	private static void ParseOneFile(File file) throws IOException {

		// 文件夹名字
		String folderPath = file.getPath();
		// Adding 10 skips "Resources" and the separator after it, so
		// ".../Resources/UI/Atlas/Icons_cfg.txt" yields "UI/Atlas/Icons".
		folderPath = folderPath.substring(folderPath.indexOf("Resources") + 10);
		folderPath = folderPath.substring(0, folderPath.indexOf("_cfg"));

		InputStream fis = new FileInputStream(file.getAbsoluteFile());
		InputStreamReader isr = new InputStreamReader(fis,
				Charset.forName("UTF-8"));
		BufferedReader br = new BufferedReader(isr);
		try {
			String line = null;
			while ((line = br.readLine()) != null) {
				if (line.indexOf(".png") != -1) {
					// Lines holding the "image" key mention a .png but are not entries, so they
					// are skipped.
					if (line.indexOf("\"image\":") != -1) {
						continue;
					}
					// Drops the first character and the last two, turning a line like "a.png",
					// into a.png; this assumes exactly that shape.
					line = line.substring(1, line.length() - 2);
					AddCfgLine(folderPath, line);
				}
			}
		} finally {
			br.close();
		}
	}

	private static String GetOutputFilePath() {
		// 第一次请求时生成
		if (resultCfgFilePath == "") {
			// For a root X/Resources/UI/Atlas this gives
			// X/Resources/Lua/ConfigData/AtlasImageSetCfg.lua, with table name AtlasImageSetCfg.
			String resourcesPath = imagesSetsPath.substring(0,
					imagesSetsPath.indexOf("Resources") + 9);
			String pattern = Pattern.quote(File.separator);
			String[] segments = imagesSetsPath.split(pattern);
			String folderName = segments[segments.length - 1];

			LuaTableName = folderName + "ImageSetCfg";
			resultCfgFilePath = resourcesPath + File.separator + "Lua" + File.separator
					+ "ConfigData" + File.separator + LuaTableName + ".lua";
		}
		return resultCfgFilePath;
	}

	private static void ConfigOutputFile() {
		// 生成文件，此处特别注意：优先删除已经存在的文件，而不是覆盖文件
		File file = new File(GetOutputFilePath());
		if (file.exists()) {
			file.delete();
		}

		try {
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static String GetLuaTable() {
		// MapFormat fills the {tablename} and {content} placeholders; GetImagePath returns nil for
		// a nil name and raises a Lua error for an unknown one when error exists.
		return "{tablename} = {};\n"
				+ "local M = {tablename};\n"
				+ "\n"
				+ "function M.GetImagePath(assetName)\n"
				+ "	if not assetName then\n"
				+ "		return nil;\n"
				+ "	end\n"
				+ "	\n"
				+ "	local path = M.images[assetName];\n"
				+ "	if not path then\n"
				+ "		if error then error('没有找到图集:' .. assetName); end\n"
				+ "	end\n" + "	return path;\n" + "end\n" + "\n"
				+ "function M.Init()\n" + "\n" + "	M.images = {};\n" + "	\n"
				+ "	{content}\n" + "end\n" + "return M;";
	}

	private static void AddCfgLine(String folder, String fileName) {

		// Names must be unique across all folders; a repeat is logged and the first folder wins.
		if (assetNamesMap.containsKey(fileName)) {
			trace("[ERROR]:=======资源命名重复=========="+fileName);
			return;

		} else {
			assetNamesMap.put(fileName, "");
			// Backslashes become slashes, and the trailing tab indents the next entry inside Init.
			luaCfgContent += "M.images[\"" + fileName + "\"] = \""
					+ folder.replace('\\', '/') + "\";\n\t";
		}
	}

	private static void WriteCfgFile() {

		String luaFormat = GetLuaTable();
		Map map = new HashMap();
		map.put("tablename", LuaTableName);
		map.put("content", luaCfgContent);

		String result = MapFormat.format(luaFormat, map);
		Writer writer = null;
		try {
			FileOutputStream fos = new FileOutputStream(GetOutputFilePath());
			writer = new OutputStreamWriter(fos, "utf-8");
			writer.write(result);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (writer != null)
					writer.close();
			} catch (IOException e) {
			}
		}
	}

}
