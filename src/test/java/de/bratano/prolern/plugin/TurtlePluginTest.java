/*
 * Tests the plug-in through the same interface a host uses. Each test gets a new service and
 * binder, drives the turtle with exec commands and reads the results back through queryNumber,
 * queryWord, getImage, list and getContent. The exec helper drops the response text and returns
 * only the status code.
 */
package de.bratano.prolern.plugin;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TurtlePluginTest {
	static final String ACTION = "de.bratano.prolern.plugin.IProlernPlugin";
	ServiceController<ProlernPluginService> service;
	IProlernPlugin plugin;

	@Before
	public void bind() throws Exception {
		service = Robolectric.buildService(ProlernPluginService.class).create();
		plugin = IProlernPlugin.Stub.asInterface(service.get().onBind(new Intent(ACTION)));
		// The reset before every test keeps turtle state from carrying over between tests.
		plugin.reset();
	}

	int exec(String command, String... params) throws Exception {
		return plugin.exec(new String[1], command, params);
	}

	@Test
	public void bindsByActionAndToastsStartAndStop() throws Exception {
		assertEquals("Turtle Plugin gestartet", ShadowToast.getTextOfLatestToast());
		assertEquals("Turtle Plugin v1.1", plugin.getPluginName());
		// Repeated binds must return the same binder, while an unknown action gets null.
		assertSame(service.get().onBind(new Intent(ACTION)), service.get().onBind(new Intent(ACTION)));
		assertNull(service.get().onBind(new Intent("de.bratano.prolern.plugin.IOtherPlugin")));
		service.destroy();
		assertEquals("Beende Turtle Plugin", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void execMovesTurnsAndSetsThePen() throws Exception {
		// From heading 0, GEHE moves along Y; after a right turn of 90 it moves along X. "2,5"
		// shows that a decimal comma is accepted, and command names match in any case.
		assertEquals(0, exec("gehe", "10"));
		assertEquals(10, plugin.queryNumber(null, "Y"), 1e-4);
		assertEquals(0, exec("DreheRechts", "90"));
		exec("GEHE", "2,5");
		assertEquals(2.5, plugin.queryNumber(null, "X"), 1e-4);
		exec("DREHELINKS", "45");
		assertEquals(45, plugin.queryNumber(null, "RICHTUNG"), 1e-4);
		exec("STIFTHOCH");
		assertEquals("OBEN", plugin.queryWord(null, "STIFT"));
		exec("STIFTRUNTER");
		assertEquals("UNTEN", plugin.queryWord(null, "STIFT"));
		// A colour can be set by number or by name: 6 reads back as BLAU, and gruen reads back as
		// number 4.
		exec("STIFTFARBE", "6");
		assertEquals("BLAU", plugin.queryWord(null, "FARBE"));
		exec("STIFTFARBE", "gruen");
		assertEquals(4, plugin.queryNumber(null, "FARBE"), 0);
	}

	@Test
	public void unknownOrNullCommandFails() throws Exception {
		String[] response = new String[1];
		assertEquals(-1, plugin.exec(response, "Springe", new String[] {"3"}));
		// The message repeats the command in upper case.
		assertEquals("[EXT: unbekanntes Kommando 'SPRINGE']", response[0]);
		assertEquals(-1, plugin.exec(response, null, new String[0]));
	}

	@Test
	public void stepDelayAndWaitSlowTheRun() throws Exception {
		long start = System.nanoTime();
		exec("WARTE", "0,2");
		exec("SCHRITTDAUER", "0.1");
		exec("GEHE", "1");
		exec("DREHERECHTS", "1");
		// 400 ms is the 0.2 s wait plus one 0.1 s step for each of the two commands that follow.
		// Both "," and "." work as decimal separators.
		assertTrue(System.nanoTime() - start >= 400_000_000L);
	}

	@Test
	public void queriesAnswerTheStateAndRefuseUnknownKeys() throws Exception {
		exec("STIFTFARBE", "ROT");
		exec("DREHERECHTS", "90");
		exec("GEHE", "30");
		exec("STIFTHOCH");
		// Keys match in any case; after the 90 turn, GEHE 30 ends at X=30, Y=0, and a raised pen
		// reads as 0.
		assertEquals(30, plugin.queryNumber(null, "x"), 1e-4);
		assertEquals(0, plugin.queryNumber(null, "Y"), 1e-4);
		assertEquals(90, plugin.queryNumber(null, "RICHTUNG"), 0);
		assertEquals(1, plugin.queryNumber(null, "FARBE"), 0);
		assertEquals(0, plugin.queryNumber(null, "STIFT"), 0);
		assertEquals("ROT", plugin.queryWord(null, "farbe"));
		assertEquals("OBEN", plugin.queryWord(null, "STIFT"));
		// An unknown key answers -1 as a number and null as a word.
		assertEquals(-1, plugin.queryNumber(null, "HOEHE"), 0);
		assertNull(plugin.queryWord(null, "HOEHE"));
	}

	/**
	 * Renders the drawing as a size-by-size PNG, decodes it and checks both dimensions.
	 */
	Bitmap image(int size) throws Exception {
		byte[] png = plugin.getImage(size, size);
		Bitmap bmp = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertEquals(size, bmp.getWidth());
		assertEquals(size, bmp.getHeight());
		return bmp;
	}

	@Test
	public void imageShowsTheTrackInItsPenColour() throws Exception {
		exec("STIFTFARBE", "ROT");
		exec("GEHE", "50");
		exec("STIFTHOCH");
		exec("DREHERECHTS", "90");
		exec("GEHE", "50");
		// Commands set hasUpdate and getImage clears it.
		assertTrue(plugin.hasUpdate());
		Bitmap drawn = image(200);
		assertFalse(plugin.hasUpdate());
		// (100,75) is on the drawn red leg, while (125,50) is on the pen-up leg and must match the
		// background sampled at (20,20). After reset, the red pixel must be background again.
		int track = drawn.getPixel(100, 75);
		assertTrue(Color.red(track) > 200 && Color.green(track) < 128 && Color.blue(track) < 128);
		int background = drawn.getPixel(20, 20);
		assertEquals(background, drawn.getPixel(125, 50));
		plugin.reset();
		assertEquals(background, image(200).getPixel(100, 75));
	}

	@Test
	public void listsTheBundledPrograms() throws Exception {
		// Robolectric names the subfolder's file ("Figuren/Quadrat.txt") where a device names "Figuren/"
		String[] top = plugin.list("");
		assertEquals("Winkel.txt", top[1]);
		assertTrue(top[0].startsWith("Figuren/"));
		assertArrayEquals(new String[] {"Quadrat.txt"}, plugin.list("Figuren/"));
	}

	@Test
	public void loadsABundledProgram() throws Exception {
		assertTrue(plugin.getContent("Winkel.txt").startsWith("STIFTFARBE ROT\nGEHE 50\n"));
		// A missing program yields null, not an exception.
		assertNull(plugin.getContent("Fehlt.txt"));
	}

	@Test
	public void directionWrapsAndBadColoursLeaveThePen() throws Exception {
		// The heading stays within 0 to 360: 0−90 gives 270, 270+750=1020 gives 300, and
		// 300−1000=−700 gives 20.
		exec("DREHELINKS", "90");
		assertEquals(270, plugin.queryNumber(null, "RICHTUNG"), 0);
		exec("DREHERECHTS", "750");
		assertEquals(300, plugin.queryNumber(null, "RICHTUNG"), 0);
		exec("DREHELINKS", "1000");
		assertEquals(20, plugin.queryNumber(null, "RICHTUNG"), 0);
		// GELB is accepted, but 16 and LILA are rejected and leave the pen colour unchanged.
		exec("STIFTFARBE", "GELB");
		exec("STIFTFARBE", "16");
		exec("STIFTFARBE", "LILA");
		assertEquals("GELB", plugin.queryWord(null, "FARBE"));
	}
}
