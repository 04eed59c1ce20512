package com.norvatix.bootloader;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * The bootloader window, laid out in Bootloader.fxml and driven by GUIController.
 */
public class Bootloader extends Application {

    @Override
    public void start(Stage stage) throws Exception {
        // LauncherTest finds this window by this exact title, so changing it breaks that test.
        stage.setTitle("Bootloader Lite Utility Tool");
        // The FXML is resolved relative to this class's package, so Bootloader.fxml must sit
        // beside it.
        stage.setScene(new Scene(FXMLLoader.load(Bootloader.class.getResource("Bootloader.fxml"))));
        stage.show();
    }
}
