/*
 * Starts the JavaFX toolkit, shows the bootloader window through Bootloader.start, then fires its
 * buttons and reads the log area, finding each control by id. Every touch of a control goes
 * through onFx, so it runs on the JavaFX thread.
 */
package com.norvatix.bootloader.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatix.bootloader.Bootloader;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/**
 * The bootloader window as Bootloader loads it; runs under xvfb-run.
 */
class GUIControllerTest {

    @Test
    void programWithoutImageThenOpenAndClose() throws Exception {
        // Platform.startup may run only once per JVM; the empty runnable only starts the toolkit.
        Platform.startup(() -> { });
        Scene scene = onFx(() -> {
            Stage stage = new Stage();
            new Bootloader().start(stage);
            return stage.getScene();
        });
        Button program = (Button) scene.lookup("#programButton");
        Button open = (Button) scene.lookup("#openButton");
        TextArea log = (TextArea) scene.lookup("#logDisplay");

        onFx(() -> { program.fire(); return null; });
        // Programming with no image loaded logs one timestamped error, which is the only text in
        // the log so far.
        assertTrue(onFx(log::getText).matches("\\[\\d\\d:\\d\\d:\\d\\d\\] <ERROR> Image file not loaded\n"), log.getText());

        onFx(() -> { open.fire(); return null; });
        // The open button toggles: its label becomes Close after opening and Open again after
        // closing.
        assertEquals("Close", onFx(open::getText));
        assertTrue(onFx(log::getText).endsWith("] <INFO> Serial port is open\n"), log.getText());

        onFx(() -> { open.fire(); return null; });
        assertEquals("Open", onFx(open::getText));
        assertTrue(onFx(log::getText).endsWith("] <INFO> Serial port is closed\n"), log.getText());
    }

    /** Runs on the JavaFX thread after the work already queued there, such as log lines. */
    private static <T> T onFx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        T result = task.get();
        // runLater runs tasks in submission order, so once this empty task finishes, anything the
        // call queued has run too.
        FutureTask<Void> flush = new FutureTask<>(() -> null);
        Platform.runLater(flush);
        flush.get();
        return result;
    }
}
