package com.norvatix.bootloader.gui;

import com.norvatix.bootloader.serial.Boot;
import com.norvatix.bootloader.serial.BootListener;
import com.norvatix.bootloader.util.OSValidator;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;

/**
 * FXML Controller class
 *
 */
public class GUIController implements Initializable, BootListener, GUILogListener {

    /**
     * Labels for the two image kinds; unused in this class.
     */
    public static final String SENSBOOT_GOLDEN_IMAGE = "GOLDEN IMAGE";
    public static final String SENSBOOT_USER_IMAGE = "USER IMAGE";
    /**
     * Byte offset of the 4-byte build timestamp in a .bin image, the same offset LongIdent reads
     * it from.
     */
    public static final int BINARY_FILE_TIMESTAMP_OFFSET = 76;

    private Boot boot;
    private String mCommPortSelected = "";
    private File mImageToBeFlashed = null;
    /**
     * Starts at 0 and is never changed here, so the -1 check in the Program handler always passes.
     */
    private int mImgNum = 0;
    private boolean isFileLoaded = false;

    @FXML MenuItem menuAbout;
    @FXML MenuItem menuExit;
    @FXML Button openButton;
    @FXML ComboBox<String> commPortSelector;
    @FXML Button refreshButton;
    @FXML Button loadImgButton;
    @FXML ProgressBar progressBar;
    @FXML TextField imgFileText;
    @FXML Button programButton;
    @FXML TextArea logDisplay;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Add action handle for "About" button
        menuAbout.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                ButtonType ok_en = new ButtonType("OK", ButtonBar.ButtonData.CANCEL_CLOSE);
                ButtonType web_en = new ButtonType("WEB", ButtonBar.ButtonData.OTHER);
                Alert alert = new Alert(Alert.AlertType.INFORMATION, "", ok_en, web_en);
                ((Button) alert.getDialogPane().lookupButton(ok_en)).setDefaultButton(true);

                alert.setTitle("About ...");
                alert.setHeaderText(null);
                alert.setContentText("Sample Device - Bootloader Lite Utility Tool 3.1\nNorthwind Labs S.L. "
                        + "\u00a9Copyright 2014-2020. All Rights Reserved.");
                Optional<ButtonType> result = alert.showAndWait();
                // The result is present here: OK is the cancel and the default button, so closing
                // the dialog, Escape or Enter give OK, and WEB only comes from its own button.
                if ((result.get() == web_en) && Desktop.isDesktopSupported() &&
                        Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    try {
                        Desktop.getDesktop().browse(new URI("http://www.vendor.example"));
                    } catch (IOException | URISyntaxException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });

        // Add action handler for "Exit" button
        menuExit.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                Platform.exit();
                // System.exit also stops the progress thread and any serial threads that
                // Platform.exit alone would leave running.
                System.exit(0);
            }
        });

        // Add action handler for "Open/Close" button.
        openButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Opening with no port selected passes an empty string.
                if (!boot.isPortOpen()) {
                    boot.openPort(mCommPortSelected);
                    openButton.setText("Close");
                } else {
                    boot.closePort();
                    openButton.setText("Open");
                }
            }
        });

        // Add action handler for "Refresh" button
        refreshButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Port refresh is only done on Windows; other systems log an error and keep the
                // old list.
                if (OSValidator.isWindows()) {
                    commPortSelector.setItems(GUIAction.getCommPortList());
                } else if (OSValidator.isUnix()) {
                    GUILog.err("Unix or Linux are not supported");
                } else if (OSValidator.isMac()) {
                    GUILog.err("Mac is not supported");
                }
            }
        });

		// Add change listener for current item selected in ComboBox
        commPortSelector.valueProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, final String newValue) {
                // Tracks the selection so Open uses the latest value.
                mCommPortSelected = newValue;
            }
        });

        // Add action handler for "..." button
        loadImgButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                FileChooser fileChooser = new FileChooser();

                // Set extension filter to only show .bin files
                FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter(
                        "Norvatix HEX Files", "*.bin");
                fileChooser.getExtensionFilters().add(extFilter);
                // Sets the initial directory shown by the file chooser to /images
                fileChooser.setInitialDirectory(new File(System.getProperty("user.dir") + "/images"));
                // Show open file dialog
                File chosen = fileChooser.showOpenDialog(null);
                // Check image selected; a cancelled dialog keeps the earlier file and flag.
                if (chosen != null) {
                    mImageToBeFlashed = chosen;
                    imgFileText.setText(mImageToBeFlashed.getName());
                    isFileLoaded = true;
                }
            }
        });

        // Add action handler for "Program" button
        programButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (mImgNum != -1 && isFileLoaded) {
                    // Programming begins with a ping; the device reply drives onPingReceivedEvent,
                    // which decides whether to flash.
                    boot.ping(mImgNum);
                } else {
                    GUILog.err("Image file not loaded");
                }
            }
        });

        // Initial combobox filling
        commPortSelector.setItems(GUIAction.getCommPortList());
        // Create images folder on app start
        GUIAction.createImagesDirectory();
        // Boot object initialization
        boot = new Boot();
        boot.setOnEvent(this);
        // Register listener to log changes
        GUILog.registerListener(this);
    }

    /**
     * Manages a PING command received
     *
     * @param timeStamp Last timestamp flashed on the device
     */
    @Override
    public void onPingReceivedEvent(final long timeStamp) {
        // Callbacks come from the serial side, so UI and file work move onto the JavaFX thread.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                try {
                    // Reads the big-endian timestamp at offset 76 of the chosen file to compare
                    // with the device.
                    byte[] data = GUIAction.readBinaryFile(mImageToBeFlashed, BINARY_FILE_TIMESTAMP_OFFSET, 4);
                    System.out.println("Device timestamp: " + timeStamp);
                    System.out.println("File timestamp: " + ByteBuffer.wrap(data).getInt());
                    // getInt is signed, so a file timestamp at or above 2^31 reads negative and
                    // never counts as newer.
                    if (ByteBuffer.wrap(data).getInt() > timeStamp) {
                        progressBar.setProgress(0.0);
                        // Flashes only a strictly newer file; equal timestamps count as installed.
                        boot.inject(mImgNum, mImageToBeFlashed);
                    } else {
                        GUILog.err("The latest firmware version already installed!");
                    }
                } catch (IOException ex) {
                    GUILog.err("Invalid binary file");
                }
            }
        });
    }

    /**
     * Manages a MEMORY events indicates the SENSBOOT has finished flashing.
     */
    @Override
    public void onMemoryFlashedEvent() {
        // After flashing, the device is told to reprogram, then the bar runs on a fixed timer
        // rather than device feedback.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                progressBar.setProgress(0.0);
                boot.reprogram(mImgNum);
                new Thread() {
                    float counter = 0.0f;

                    @Override
                    public void run() {
                        try {
                            // Twenty-one steps of 5% at 4 s each: about 84 s before SUCCESS.
                            while (counter <= 100.0f) {
                                Thread.sleep(4000);
                                // Set on the JavaFX thread, since this is a plain thread.
                                final float progress = counter / 100f;
                                Platform.runLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setProgress(progress);
                                    }
                                });
                                counter = counter + 5;
                            }
                            GUILog.add("SUCCESS");
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
        });
    }

    /**
     * Manages a new PROGRESS pos. to send.
     * 
     * @param curPos Float between 0.0 and 1.0 indicating the completed 
     * percentage of an operation in the JavaFX thread.
     */
    @Override
    public void onProgressEvent(final float curPos) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // Console shows a percentage, e.g. 0.25 prints "-->25.0%".
                System.out.println("-->" + 100.0F * curPos + "%");
                progressBar.setProgress(curPos);
            }
        });
    }

    /**
     * Manages the logs messages to be displayed in [HH:mm:ss] format.
     *
     * @param line messages to be displayed.
     */
    @Override
    public void logChanged(String line) {
        // Log calls come from the serial and timer threads too, so the line is appended on the
        // JavaFX thread.
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        final String text = "[" + timeFormat.format(calendar.getTime()) + "] " + line + "\n";
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                logDisplay.appendText(text);
                logDisplay.positionCaret(logDisplay.getLength());
            }
        });
    }
}
