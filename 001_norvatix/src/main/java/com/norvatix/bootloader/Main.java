/*
 * Hands the command-line arguments to JavaFX, which builds and runs the Bootloader application.
 */
package com.norvatix.bootloader;

import javafx.application.Application;

public class Main {

    public static void main(String[] args) {
        Application.launch(Bootloader.class, args);
    }
}
