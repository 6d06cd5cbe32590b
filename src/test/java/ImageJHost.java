import ij.IJ;
import ij.ImagePlus;
import ij.Macro;
import ij.macro.Interpreter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

/**
 * Test helper: runs a command as a macro's run("command", "options") does, from the plugins folder
 * that the build lays out, and returns what ImageJ wrote to its Log and messages meanwhile (with no
 * ImageJ window they go to standard output).
 */
class ImageJHost {
	static String run(ImagePlus imp, String command, String options) {
		System.setProperty("plugins.dir", new File("target/ImageJ").getAbsolutePath());
		Interpreter.batchMode = true;
		return log(() -> {
			try {
				IJ.run(imp, command, options);
			} catch (RuntimeException e) {
				// an ImageJ error aborts the macro, as it would a user's
				if (!Macro.MACRO_CANCELED.equals(e.getMessage()))
					throw e;
			}
		});
	}

	static String log(Runnable action) {
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		try {
			action.run();
		} finally {
			System.setOut(out);
		}
		System.out.print(log);
		return log.toString();
	}
}
