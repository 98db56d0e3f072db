import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

import processing.core.PApplet;

/**
 * Runs the sketch in its window, under Xvfb, the way main starts it.
 */
public class convertorTest {

	convertor sketch = new convertor();

	void start() throws Exception {
		PApplet.runSketch(new String[] { "convertor" }, sketch);
		waitFor(() -> sketch.frameCount > 10);
	}

	@After
	public void stop() {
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
}
