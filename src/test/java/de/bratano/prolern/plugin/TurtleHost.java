/*
 * Acts as a host app would: it binds the plug-in service under Robolectric, loads a turtle program
 * from a local file or else from the plug-in's bundled programs, and sends each line as one
 * command. It then prints the final turtle state and writes a rendered picture to a PNG.
 */
package de.bratano.prolern.plugin;

import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the host program's part: binds the plug-in, runs a turtle program on it and saves the picture.
 * Start: mvn -q test -Dtest=TurtleHost -Dprogramm=NAME (a local file, else a bundled program).
 */
@RunWith(RobolectricTestRunner.class)
public class TurtleHost {
	@Test
	public void run() throws Exception {
		// onBind is called directly on a Robolectric-built service, so nothing is really bound,
		// and the action string must be the one the service answers.
		IProlernPlugin plugin = IProlernPlugin.Stub.asInterface(Robolectric.buildService(ProlernPluginService.class)
				.create().get().onBind(new Intent("de.bratano.prolern.plugin.IProlernPlugin")));
		System.out.println(plugin.getPluginName() + ", Programme: " + Arrays.toString(plugin.list("")));
		String name = System.getProperty("programm");
		File file = new File(name);
		// An existing file wins, and its bytes are read as ISO-8859-1 so each byte becomes one
		// character.
		String program = file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1)
				: plugin.getContent(name);
		if (program == null) {
			throw new IllegalArgumentException("Kein Programm '" + name + "'");
		}
		// The plug-in is reset first, so the run starts from its default position, heading and
		// pen.
		plugin.reset();
		for (String line : program.split("\n")) {
			// The first word is the command and the rest are its parameters; a blank line trims to
			// "", splits to [""] and is skipped.
			String[] words = line.trim().split("\\s+");
			if (words[0].isEmpty()) {
				continue;
			}
			// The one-element array is an out-parameter that the plug-in may fill with a message.
			String[] response = new String[1];
			int rc = plugin.exec(response, words[0], Arrays.copyOfRange(words, 1, words.length));
			System.out.println(line.trim() + " -> " + rc + (response[0] != null ? " " + response[0] : ""));
		}
		System.out.println("X=" + plugin.queryNumber(null, "X") + " Y=" + plugin.queryNumber(null, "Y")
				+ " RICHTUNG=" + plugin.queryNumber(null, "RICHTUNG") + " FARBE=" + plugin.queryWord(null, "FARBE")
				+ " STIFT=" + plugin.queryWord(null, "STIFT"));
		File png = new File("target/turtle.png");
		Files.write(png.toPath(), plugin.getImage(400, 400));
		System.out.println("Bild: " + png.getPath());
	}
}
