/*
 * Launches sol.ViewSolution in its own JVM, from src/main, and checks its exit status and exact
 * printed output.
 */
package sol;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ViewSolutionTest {
	@Test
	public void printsTheStoredSolution() throws Exception {
		Process run = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				new File("target/classes").getAbsolutePath(), "sol.ViewSolution").directory(new File("src/main"))
				.redirectErrorStream(true).start();
		// Reading all output before waitFor keeps a full pipe from stalling the child.
		String out = new String(run.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
		assertEquals(0, run.waitFor());
		// Even-numbered moves are indented two spaces, and every line ends in CRLF.
		assertEquals("1. a6 - a10\r\n  2. f10 - e9\r\n3. f1 - e1\r\n  4. e10 - f10\r\n5. d9 - e9\r\n", out);
	}
}
