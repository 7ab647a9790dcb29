/*
 * Holds the tool's global settings in static fields. A static initializer reads version strings
 * from the classpath manifests. parseArgs fills in the paths, architecture, flags and zone list
 * from the command line, and ends the process on help, version, a bad option, a missing value or
 * an empty zone list. Other classes read the settings through the getters, so parseArgs must run
 * before anything sizes tables from getArch().
 */
package unnamed;

import com.seldedex.multizone.Main;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public final class TargetConfig {
	/**
	 * Stays null unless given on the command line; describe() leaves out the kernel line while it
	 * is null.
	 */
	private static String kernelPath = null;
	private static String configPath = "multizone.cfg";
	private static String outputPath = "multizone.hex";
	/**
	 * Read by Hart and PmpSpec when they are built, so it must be changed before they exist.
	 */
	private static Platform arch = Platform.E31;
	private static boolean quiet = false;
	private static boolean verbose = false;
	private static String kernelVersion = null;
	private static String kernelArmVersion = null;
	private static String configVersion = null;
	/**
	 * parseArgs appends to this list, so calling it twice would add the zones twice.
	 */
	private static final List<String> zones = new ArrayList<>();

	static {
		// Every MANIFEST.MF on Main's class loader is read in turn, and each one overwrites all
		// three values. The loop stops at the first manifest that has both the kernel and config
		// versions; otherwise the values come from the last one read and may be null. An
		// IOException leaves whatever was read so far.
		try {
			Enumeration<URL> resources = Main.class.getClassLoader()
					.getResources("META-INF/MANIFEST.MF");
			while (resources.hasMoreElements()) {
				InputStream stream = resources.nextElement().openStream();
				Manifest manifest = new Manifest(stream);
				stream.close();
				Attributes attributes = manifest.getMainAttributes();
				kernelVersion = attributes.getValue("MultiZone-Kernel-Version");
				kernelArmVersion = attributes.getValue("MultiZone-Kernel-Arm-Version");
				configVersion = attributes.getValue("MultiZone-Config-Version");
				if (kernelVersion != null && configVersion != null) break;
			}
		} catch (IOException e) {
		}
	}

	public static void parseArgs(String[] args) {
		// This local list hides the static one and is copied in only after every argument has been
		// checked.
		List<String> zones = new ArrayList<>();
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			// Value-taking options accept "-c=x" or "-c x". When there is no inline value, or the
			// argument ends in "=", i is bumped past the value word. For example ["-o", "out.hex",
			// "a.hex"] sets outputPath to out.hex and a.hex becomes a zone.
			if (arg.startsWith("--config=") ||
					arg.startsWith("-c=") ||
					arg.equals("--config") ||
					arg.equals("-c")) {
				configPath = optionValue(args, i);
				if (!arg.contains("=") || arg.endsWith("=")) i++;
			} else if (arg.startsWith("--kernel") ||
					arg.startsWith("-k") ||
					arg.equals("--kernel") ||
					arg.equals("-k")) {
				kernelPath = optionValue(args, i);
				if (!arg.contains("=") || arg.endsWith("=")) i++;
			} else if (arg.startsWith("--output") ||
					arg.startsWith("-o") ||
					arg.equals("--output") ||
					arg.equals("-o")) {
				outputPath = optionValue(args, i);
				if (!arg.contains("=") || arg.endsWith("=")) i++;
			} else if (arg.startsWith("--arch") ||
					arg.startsWith("-a") ||
					arg.equals("--arch") ||
					arg.equals("-a")) {
				String archValue = optionValue(args, i);
				if (!arg.contains("=") || arg.endsWith("=")) i++;
				try {
					// valueOf needs the exact constant name, such as "E31". On failure it prints
					// the option argument rather than the value and exits with status 1.
					arch = Platform.valueOf(archValue);
				} catch (Exception e) {
					System.out.println("multizone: invalid option value '" + arg + "'");
					System.out.println("Try 'java -jar multizone.jar --help' for more information.");
					System.exit(1);
				}
			} else if (arg.equals("--quiet") ||
					arg.equals("-q")) {
				quiet = true;
			} else if (arg.equals("--verbose") ||
					arg.equals("-v")) {
				verbose = true;
			} else if (arg.equals("--help") ||
					arg.equals("-?")) {
				// Help exits with status 0 at once, so any arguments after it are never parsed.
				System.out.println("Usage: java -jar multizone.jar [OPTION...] file.hex... [-o file.hex]");
				System.out.println("Acme MultiZone(TM) Configurator");
				System.out.println();

				System.out.println(" -c, --config=file.cfg      Config file. Default: multizone.cfg");
				System.out.println(" -o, --output=file.hex      Output file. Default: multizone.hex");
				System.out.println(" -a, --arch={E31|S51|...}   Architecture. Default: E31");
				System.out.println(" -q, --quiet                Don't produce any output");
				System.out.println(" -v, --verbose              Produce verbose output");
				System.out.println(" -?, --help                 Give this help list");
				System.out.println(" -V, --version              Print version info");
				System.out.println();
				System.out.println("Example: java -jar multizone.jar zone1.hex zone2.hex zone3.hex -o multizone.hex");
				System.out.println("Report bugs to <bugs@acme.example>.");

				System.exit(0);
			} else if (arg.equals("--version") ||
					arg.equals("-V")) {
				// A version missing from every manifest prints as "null".
				System.out.println("MultiZone-Config-Version: " + configVersion);
				System.out.println("MultiZone-Kernel-Version: " + kernelVersion);
				System.out.println("MultiZone-Kernel-Arm-Version: " + kernelArmVersion);
				System.exit(0);
			} else if (arg.startsWith("-")) {
				System.out.println("multizone.jar: unrecognized option '" + arg + "'");
				System.out.println("Try 'java -jar multizone.jar --help' for more information.");
				System.exit(1);
			} else {
				zones.add(arg);
			}
		}

		// Options alone are not enough: with no zone file the usage is printed and the process
		// exits with status 1.
		if (zones.size() > 0) for (String zone : zones) TargetConfig.zones.add(zone);
		else {
			System.out.println("Usage: java -jar multizone.jar [OPTION...] file.hex... [-o file.hex]");
			System.out.println("Try 'java -jar multizone.jar --help' for more information.");
			System.exit(1);
		}
	}

	public static String getConfigPath() {
		return configPath;
	}

	public static String getKernelPath() {
		return kernelPath;
	}

	public static String getOutputPath() {
		return outputPath;
	}

	public static Platform getArch() {
		return arch;
	}

	public static boolean isQuiet() {
		return quiet;
	}

	public static boolean isVerbose() {
		return verbose;
	}

	public static List<String> getZones() {
		return Collections.unmodifiableList(zones);
	}

	/**
	 * Builds one labelled line per setting; the zones line is last and has no trailing line break.
	 */
	public static String describe() {
		StringBuffer string = new StringBuffer();
		string.append("config  : " + configPath + "\n");
		if (kernelPath != null) string.append("kernel  : " + kernelPath + "\n");
		string.append("output  : " + outputPath + "\n");
		string.append("arch    : " + arch + "\n");
		string.append("quiet   : " + quiet + "\n");
		string.append("verbose : " + verbose + "\n");
		string.append("conf-ver: " + configVersion + "\n");
		string.append("kern-ver: " + kernelVersion + "\n");
		string.append("kern-arm: " + kernelArmVersion + "\n");
		string.append("zones   : " + TargetConfig.zones.toString());
		return string.toString();
	}

	/**
	 * Returns the text after the first "=" when it is non-empty, so "--config=a.cfg" gives
	 * "a.cfg". Otherwise it takes the next argument. The ++i here changes only the local copy,
	 * which is why callers bump their own index. If no next argument exists, it prints an error
	 * and exits with status 1.
	 */
	private static String optionValue(String args[], int i) {
		String optionValue = null;
		String arg = args[i];
		if (arg.contains("=") && !arg.endsWith("=")) {
			optionValue = arg.substring(arg.indexOf('=') + 1);
		} else {
			if (i < args.length - 1) optionValue = args[++i];
		}
		if (optionValue == null) {
			System.out.println("multizone.jar: option requires an argument '" + arg + "'");
			System.out.println("Try 'java -jar multizone.jar --help' for more information.");
			System.exit(1);
		}
		return optionValue;
	}
}
