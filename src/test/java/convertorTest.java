import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import processing.core.PApplet;

/**
 * Runs the sketch in its window, under Xvfb, the way main starts it.
 */
public class convertorTest {

	convertor sketch = new convertor();
	Process server;
	Process board;
	List<String> serverLines = Collections.synchronizedList(new ArrayList<>());

	void start() throws Exception {
		PApplet.runSketch(new String[] { "convertor" }, sketch);
		waitFor(() -> sketch.frameCount > 10);
	}

	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Starts the server's stand-in as the README does, and points the sketch at it. */
	void startServer() throws Exception {
		int port = freePort();
		server = new ProcessBuilder("java", "stubs/SolarServer.java", "" + port, "5196300", "HOUSE_PASSWORD")
				.redirectErrorStream(true).start();
		new Thread(() -> new BufferedReader(new InputStreamReader(server.getInputStream())).lines()
				.forEach(serverLines::add)).start();
		waitFor(() -> serverLines.contains("serving house 5196300 on port " + port));
		sketch.PHP_URL = "http://localhost:" + port + "/solar/php/";
	}

	/** Starts the board's stand-in under socat as the README does. */
	void startBoard() throws Exception {
		board = new ProcessBuilder("socat", "pty,raw,echo=0,link=/dev/ttyACM0", "EXEC:java stubs/Arduino.java")
				.inheritIO().start();
		waitFor(() -> new File("/dev/ttyACM0").exists());
	}

	/** Types an order at the server's stand-in. */
	void order(String order) throws Exception {
		server.getOutputStream().write((order + "\n").getBytes());
		server.getOutputStream().flush();
	}

	/** The frames posted to the server, split into their slots. */
	List<String[]> posted() {
		List<String[]> frames = new ArrayList<>();
		synchronized (serverLines) {
			for (String line : serverLines)
				if (line.startsWith("values: ")) frames.add(line.substring(8).split("_"));
		}
		return frames;
	}

	@After
	public void stop() {
		if (server != null) server.destroy();
		if (board != null) board.destroy();
		// exit() would end the whole JVM
		sketch.dispose();
		if (sketch.frame != null) sketch.frame.dispose();
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	@Test
	public void startShowsThePortList() throws Exception {
		start();
		// "Port List:" is written in black from x = 100 on the line whose baseline is y = 100
		boolean text = false;
		for (int x = 100; x < 250; x++)
			for (int y = 80; y < 100; y++)
				text |= (sketch.get(x, y) & 0xffffff) == 0;
		assertTrue(text);
		assertFalse(sketch.startArduino);
	}

	@Test
	public void ordersSetThePanel() throws Exception {
		sketch.IS_ARDUINO = false;
		startServer();
		start();
		order("21");
		order("t24");
		waitFor(() -> sketch.salonLight.value == 1 && sketch.toTemp.value == 24);
	}

	@Test
	public void panelValuesAndPeriodicCallReachTheServer() throws Exception {
		sketch.IS_ARDUINO = false;
		startServer();
		start();
		order("21");
		order("t24");
		// slots: 2 salon light, 12 to temp, 16 prod
		waitFor(() -> posted().stream().anyMatch(f -> f[2].equals("1") && f[12].equals("24") && f[16].equals("41")));
		assertEquals("40", posted().get(0)[16]);
		assertTrue(serverLines.stream().anyMatch(line -> line.startsWith("history entry 1: ")));
		// the read runs every 10 ticks; an unchanged frame is not posted again
		Thread.sleep(1600);
		List<String> frames = new ArrayList<>();
		posted().forEach(f -> frames.add(String.join("_", f)));
		assertEquals(frames.size(), new HashSet<>(frames).size());
	}

	@Test
	public void panelClicksAndDrags() throws Exception {
		sketch.IS_ARDUINO = false;
		sketch.PHP_URL = "http://localhost:" + freePort() + "/solar/php/";
		start();
		sketch.mouseX = 100;
		sketch.mouseY = 100;
		sketch.mousePressed();
		assertEquals(1, sketch.bedRoomLight.value);
		sketch.mousePressed();
		assertEquals(0, sketch.bedRoomLight.value);
		// the dimmer's handle, to the right of it at (260, 300)
		sketch.mouseX = 260;
		sketch.mouseY = 300;
		sketch.mousePressed();
		int[][] drags = { { 250, 300, 90 }, { 200, 350, 180 }, { 150, 300, 270 } };
		for (int[] drag : drags) {
			sketch.mouseX = drag[0];
			sketch.mouseY = drag[1];
			sketch.mouseDragged();
			assertEquals(drag[2], sketch.toTemp.value);
		}
	}

	@Test
	public void ticksGoOnWithNoServer() throws Exception {
		sketch.IS_ARDUINO = false;
		sketch.PHP_URL = "http://localhost:" + freePort() + "/solar/php/";
		start();
		// past several reads of the values; an exception in draw() would stop the frames
		waitFor(() -> sketch.frameCount > 100);
		assertEquals(41, sketch.prodCounter);
	}

	@Test
	public void keyChoosesThePort() throws Exception {
		startBoard();
		sketch.PHP_URL = "http://localhost:" + freePort() + "/solar/php/";
		start();
		sketch.key = 'x';
		sketch.keyReleased();
		assertFalse(sketch.startArduino);
		sketch.key = '0';
		sketch.keyReleased();
		assertEquals("/dev/ttyACM0", sketch.myPort.port.getPortName());
		// the first tick steps prodCounter
		waitFor(() -> sketch.prodCounter == 41);
	}

	@Test
	public void ordersReachTheBoardAndItsValuesTheServer() throws Exception {
		startBoard();
		startServer();
		start();
		sketch.key = '0';
		sketch.keyReleased();
		order("21");
		order("a1");
		// slots: 2 salon light, 11 auto mode
		waitFor(() -> posted().stream().anyMatch(f -> f[2].equals("1") && f[11].equals("1")));
	}
}
