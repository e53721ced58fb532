/*
 * Tests the monitor's database jobs against a CouchDB server at localhost:5984. Each test posts
 * readings to the server and then drives a sketch. The sketch is either started through main and
 * found among the open frames, or built by sketch() with its own graphics buffer. Tests then check
 * the node maps, the time stamps, or the colour of the drawn time rows. Readings must be posted
 * before the sketch reads them, so each test posts first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Map;

import javax.swing.JFrame;

import org.junit.BeforeClass;
import org.junit.Test;

import processing.core.PGraphicsJava2D;

// The monitor's jobs, against the CouchDB stand-in of stubs/ on this machine (started by .ci/run), under Xvfb.
public class MJDMonitorTest {

	// the time of the recent readings that the tests post
	static final long NOW = System.currentTimeMillis() / 1000 - 60;

	@BeforeClass
	public static void pointAtThisMachine() {
		// The assertion in startReachesTheStatusScreen that the server is localhost relies on this
		// property being set before any test runs.
		System.setProperty("server", "localhost");
	}

	// posts a reading the CouchDB way
	static void post(String db, long time, String title, String adcs) throws Exception {
		HttpURLConnection c = (HttpURLConnection)new URL("http://localhost:5984/" + db).openConnection();
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "application/json");
		c.setDoOutput(true);
		// Title and adcs go into the JSON unescaped, so callers must pass a title without quotes
		// and adcs as well-formed object text.
		c.getOutputStream().write(("{\"time\": " + time + ", \"title\": \"" + title + "\", \"adcs\": [" + adcs + "]}").getBytes("UTF-8"));
		// CouchDB answers 201 when it has created the document, so any other code fails the test
		// here.
		assertEquals(201, c.getResponseCode());
	}

	// a sketch set up as its window sets it up, without the animation thread
	static MJDMonitor sketch() {
		return sketch(new MJDMonitor());
	}

	static MJDMonitor sketch(MJDMonitor m) {
		m.g = new PGraphicsJava2D();
		m.g.setParent(m);
		m.g.setSize(330, 520);
		m.g.beginDraw();
		// setup runs only once the buffer is sized to 330 by 520 and open for drawing, so its
		// drawing, and later get() in colour(), have a canvas to use.
		m.setup();
		return m;
	}

	// the colour of the darkest pixel drawn right of the names on the text row with this baseline
	static String colour(MJDMonitor m, int y) {
		int r = 255, g = 255;
		// Keeps the pixel with the lowest red plus green within the 9 rows ending at the baseline,
		// right of x 150.
		for (int x = 150; x < m.width; x++) {
			for (int row = y - 8; row <= y; row++) {
				int c = m.get(x, row);
				if (m.red(c) + m.green(c) < r + g) {
					r = (int)m.red(c);
					g = (int)m.green(c);
				}
			}
		}
		// For example, 200,50 gives red (150 > 100); 150,150 gives grey; 0,0 gives black.
		return r - g > 100 ? "red" : g > 100 ? "grey" : "black";
	}

	@Test
	public void startReachesTheStatusScreen() throws Exception {
		for (String db : sketch().databases) {
			post(db, NOW, "Begin Node", "{\"Level\": \"1\"}");
		}
		MJDMonitor.main(new String[0]);
		MJDMonitor m = null;
		// Polls every 100 ms for up to 300 rounds, until a sketch is found that has drawn at least
		// 4 frames.
		for (int i = 0; i < 300 && (m == null || m.frameCount < 4); i++) {
			Thread.sleep(100);
			for (Frame f : Frame.getFrames()) {
				for (Component c : ((JFrame)f).getContentPane().getComponents()) {
					if (c instanceof MJDMonitor) m = (MJDMonitor)c;
				}
			}
		}
		assertEquals("localhost", m.server);
		for (String db : m.databases) {
			// Each time must read as month name, day, four-digit year, "at", hour:minutes and AM
			// or PM.
			assertTrue(((String)m.timeStamp.get(db)).matches("\\w+ \\d+, \\d{4} at \\d+:\\d\\d [AP]M"));
		}
	}

	@Test
	public void channelsStartAtZeroLessExcludedOnes() throws Exception {
		post("history_tcrdaq", NOW, "Channel Node", "{\"Volt\": \"12\"}, {\"RH Bath #2\": \"50\"}, {\"RH Bath\": \"40\"}, "
				+ "{\"Particle Count\": \"3\"}, {\"Ante Room Particle Count\": \"4\"}");
		MJDMonitor m = sketch();
		m.initializeAdcMap(m.server, "history_tcrdaq");
		// Only "RH Bath #2" and "Volt" remain, each at 0; the expected text also fixes the keys'
		// order.
		assertEquals("{RH Bath #2=0, Volt=0}", ((Map)m.worldMap.get("history_tcrdaq")).get("Channel Node").toString());
		m.initializeAdcMap(m.server, "history_unknown");
		assertEquals("Access Failed", m.timeStamp.get("history_unknown"));
	}

	@Test
	public void refreshShowsLatestValuesAndDropsSilentNodes() throws Exception {
		post("history_cryovaca", NOW - 600, "Refresh Node", "{\"Temp\": \"1\"}");
		post("history_cryovaca", NOW, "Refresh Node", "{\"Temp\": \"21.4567\"}, {\"Vacuum\": \"0.00005\"}, {\"Pumps\": \"5\"}");
		post("history_cryovaca", NOW, "Refresh Hash", "{\"RH Bath #3\": \"61.25\"}");
		post("history_cryovaca", NOW - 7200, "Refresh Silent", "{\"Temp\": \"2\"}");
		final boolean[] up = {true, true};  // whether the server answers view queries, document fetches
		MJDMonitor m = sketch(new MJDMonitor() {
			public String[] loadStrings(String url) {
				// Slot 0 governs view queries (URLs with "_view") and slot 1 everything else; null
				// stands for a failed read.
				return up[url.contains("_view") ? 0 : 1] ? super.loadStrings(url) : null;
			}
		});
		m.initializeAdcMap(m.server, "history_cryovaca");
		m.updateAll();
		Map nodes = (Map)m.worldMap.get("history_cryovaca");
		// Values are shown to three decimals (21.4567 gives 21.457), small ones in exponent form
		// (0.00005 gives 5.000E-05), and counts as whole numbers.
		assertEquals("{Pumps=5, Temp=21.457, Vacuum=5.000E-05}", nodes.get("Refresh Node").toString());
		assertEquals("{RH Bath #3=61.250}", nodes.get("Refresh Hash").toString());
		assertFalse(nodes.containsKey("Refresh Silent"));
		// The time shown is that of the newest reading, in seconds times 1000, in the local zone.
		assertEquals(new SimpleDateFormat("MMMM d, yyyy 'at' h:mm a").format(NOW * 1000), m.timeStamp.get("history_cryovaca"));
		// a failed read, of the document and then of the view, keeps the nodes and shows the failure
		up[1] = false;
		m.updateAll();
		assertEquals("Access Failed", m.timeStamp.get("history_cryovaca"));
		// Clearing the stamp means the next assertion passes only if the failed view read itself
		// writes "Access Failed".
		m.timeStamp.put("history_cryovaca", "");
		up[0] = false;
		m.updateAll();
		assertEquals("Access Failed", m.timeStamp.get("history_cryovaca"));
		assertEquals("{Pumps=5, Temp=21.457, Vacuum=5.000E-05}", nodes.get("Refresh Node").toString());
	}

	@Test
	public void timesAreGreyWhileAccessingAndRedWhenFailedOrUnchanged() {
		MJDMonitor m = sketch();  // drawn in order: cryovaca, mjdscm, stcpumpcart, tcrdaq
		m.timeStamp.put("history_mjdscm", "Access Failed");
		m.timeStamp.put("history_stcpumpcart", "May 1, 2026 at 1:00 AM");
		m.timeStamp.put("history_tcrdaq", "May 1, 2026 at 1:00 AM");
		m.drawAll();
		m.timeStamp.put("history_tcrdaq", "May 1, 2026 at 1:01 AM");
		m.background(255);
		// The first draw records the times and the second compares against them; background(255)
		// wipes the first draw so only the second is read.
		m.drawAll();
		assertEquals("grey", colour(m, 48));
		assertEquals("red", colour(m, 60));
		assertEquals("red", colour(m, 72));
		assertEquals("black", colour(m, 84));
		// Row 48 is cryovaca, still accessing; 60 failed; 72 is unchanged between draws; 84
		// changed.
		assertEquals("red", colour(m, 120));  // No Data received for history_tcrdaq
	}

	@Test
	public void clickShowsNextDatabaseAndForgetsTimes() {
		MJDMonitor m = sketch();
		m.timeStamp.put("history_cryovaca", "May 1, 2026 at 1:00 AM");
		m.drawAll();
		for (int i = 1; i <= 4; i++) {
			m.mouseReleased();
			// Four databases, so the fourth click wraps back to index 0.
			assertEquals(i % 4, m.dbIndexToDraw);
		}
		m.background(255);
		m.drawAll();
		// After the clicks the same stamp draws black, not red as an unchanged time would.
		assertEquals("black", colour(m, 48));
	}
}
