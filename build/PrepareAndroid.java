import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import com.android.tools.build.jetifier.processor.TimestampsPolicy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step run by the pom (maven-antrun-plugin) at generate-sources:
 * 1. turns the AndroidX artifacts in target/androidx back into the support library names with
 *    Google's jetifier in reverse mode (preference-v7 and android.arch.* are not served);
 * 2. unpacks the classes of every AAR into target/classes (Robolectric's own AARs into
 *    target/test-classes) and their res/ into target/unpacked;
 * 3. runs Debian's aapt over the app's and the libraries' resources, writing R classes and the
 *    resource APK that Robolectric loads through com/android/tools/test_config.properties.
 * Arguments: the target folder, then the libraries whose resources aapt takes, each before its
 * dependencies.
 */
public class PrepareAndroid {
	/**
	 * The first argument is the target folder; every later argument names a folder under
	 * target/unpacked, which is an AAR's file name without its extension.
	 */
	public static void main(String[] args) throws Exception {
		File target = new File(args[0]);
		File jetified = new File(target, "jetified");
		jetified.mkdirs();
		Set<FileMapping> mappings = new HashSet<>();
		for (File file : new File(target, "androidx").listFiles()) {
			// The version is cut from the output name so that arguments can name a library without
			// it: "appcompat-1.0.2.aar" becomes "appcompat.aar".
			mappings.add(new FileMapping(file, new File(jetified, file.getName().replaceAll("-[0-9.]+\\.", "."))));
		}
		Processor processor = Processor.Companion.createProcessor4(ConfigParser.INSTANCE.loadDefaultConfig(),
				true, false, true, false, true, null, TimestampsPolicy.Companion.getKEEP_PREVIOUS());
		processor.transform2(mappings, true, false);

		File classes = new File(target, "classes");
		File unpacked = new File(target, "unpacked");
		List<File> libraries = new ArrayList<>();
		// AARs are unpacked before jetified libraries, so a class at the same path in both ends up
		// with the jetified copy, because copy() overwrites.
		libraries.addAll(List.of(new File(target, "aars").listFiles()));
		libraries.addAll(List.of(jetified.listFiles()));
		for (File library : libraries) {
			// The folder name drops ".aar" or ".jar", so "appcompat.aar" unpacks to
			// unpacked/appcompat, which is the name the arguments use.
			unpack(library, classes, new File(unpacked, library.getName().replaceAll("\\.(aar|jar)$", "")));
		}
		for (File library : new File(target, "test-aars").listFiles()) {
			// Every test AAR shares one resource folder, so same-named entries overwrite one
			// another.
			unpack(library, new File(target, "test-classes"), new File(unpacked, "test"));
		}

		File rDirectory = new File(target, "generated-sources/r");
		rDirectory.mkdirs();
		// aapt gives the first -S folder precedence, so the app's own resources come first and
		// each library comes before its dependencies.
		List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
				"-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"));
		List<String> packages = new ArrayList<>();
		Pattern packagePattern = Pattern.compile("package=\"([^\"]+)\"");
		for (int i = 1; i < args.length; i++) {
			File library = new File(unpacked, args[i]);
			command.add("-S");
			command.add(new File(library, "res").getPath());
			Matcher matcher = packagePattern.matcher(Files.readString(new File(library, "AndroidManifest.xml").toPath()));
			// A manifest without a package attribute adds no extra R package.
			if (matcher.find())
				packages.add(matcher.group(1));
		}
		// --extra-packages also writes an R class for each library package, joined with ':', as in
		// "a.b:c.d".
		command.addAll(List.of("--extra-packages", String.join(":", packages),
				"-I", "/usr/share/android-framework-res/framework-res.apk",
				"-J", rDirectory.getPath(), "-F", new File(target, "resources.ap_").getPath()));
		// inheritIO sends aapt's output to the build log. A nonzero exit fails the build and
		// reports the whole command.
		Process aapt = new ProcessBuilder(command).inheritIO().start();
		if (aapt.waitFor() != 0)
			throw new IOException("aapt failed: " + command);

		// The relative paths written here are resolved against the working directory of the tests.
		File config = new File(target, "test-classes/com/android/tools/test_config.properties");
		config.getParentFile().mkdirs();
		Files.writeString(config.toPath(), "android_merged_manifest=src/main/AndroidManifest.xml\n"
				+ "android_resource_apk=" + new File(target, "resources.ap_").getPath() + "\n"
				+ "android_custom_package=com.evlevan.ahmed\n", StandardCharsets.UTF_8);
	}

	/** A jar goes whole into classes; an AAR gives classes.jar and libs/*.jar to classes and the rest to folder. */
	private static void unpack(File library, File classes, File folder) throws IOException {
		// Only ".jar" is checked; any other file is opened as a zip archive.
		if (library.getName().endsWith(".jar")) {
			try (InputStream in = Files.newInputStream(library.toPath())) {
				extract(in, classes);
			}
			return;
		}
		try (ZipFile zip = new ZipFile(library)) {
			for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
				if (entry.isDirectory())
					continue;
				try (InputStream in = zip.getInputStream(entry)) {
					if (entry.getName().endsWith(".jar"))
						extract(in, classes);
					else
						copy(in, new File(folder, entry.getName()));
				}
			}
		}
	}

	private static void extract(InputStream jar, File directory) throws IOException {
		ZipInputStream zip = new ZipInputStream(jar);
		for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
			// Only .class entries are taken, so a jar's other resources are dropped.
			if (!entry.isDirectory() && entry.getName().endsWith(".class"))
				copy(zip, new File(directory, entry.getName()));
		}
	}

	private static void copy(InputStream in, File file) throws IOException {
		// Parent folders are created for each entry. An existing file is overwritten.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			in.transferTo(out);
		}
	}
}
