/*
 * Starts the launcher's main, then polls for up to 30 s until a showing Stage appears with the
 * title that Bootloader.start sets.
 */
import static org.junit.jupiter.api.Assertions.fail;

import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/**
 * Runs the splash sketch as main does, in 002_part where splash/logo.jpg lies; runs under xvfb-run.
 */
class LauncherTest
{
	@Test
	void splashOpensTheBootloaderWindow() throws Exception
	{
		launcher.main(new String[0]);
		for (int i = 0; i < 300; i++) {
			try {
				// Platform.runLater throws IllegalStateException until the toolkit has started, so
				// early tries are caught and retried after 100 ms.
				FutureTask<Boolean> shown = new FutureTask<>(() -> Window.getWindows().stream().anyMatch(w ->
						w.isShowing() && w instanceof Stage && "Bootloader Lite Utility Tool".equals(((Stage) w).getTitle())));
				Platform.runLater(shown);
				if (shown.get()) {
					return;
				}
			} catch (IllegalStateException toolkitNotStartedYet) {
			}
			Thread.sleep(100);
		}
		fail("The bootloader window did not open");
	}
}
