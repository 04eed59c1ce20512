/*
 * Shows a splash logo in a Processing window sized to the image and centers it on the first frame.
 * That frame also starts a three-second timer, which hides the splash and launches the JavaFX
 * Bootloader on the timer's thread.
 */
import com.norvatix.bootloader.Bootloader;

import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Application;

import processing.core.PApplet;
import processing.core.PImage;

public class launcher 
extends PApplet {

	final static String LOGO_NAME = "logo.jpg";
	final static String LOGO_PATH = "/splash/" + LOGO_NAME;

	final Timer timer = new Timer();

	PImage image = null;
	boolean hasFinished = true;
	boolean centered = false;

	public void settings() {
		fullScreen();
	}

	public void setup() 
	{
		// The path is resolved against the working directory, so the splash depends on where the
		// program starts.
		image = loadImage(System.getProperty("user.dir")+LOGO_PATH);
		surface.setResizable(true);
		surface.setSize(image.width,image.height);
	}

	public void draw() {
		image(image, 0, 0);
		centerWindow();
	}

	public void centerWindow() 
	{
		if (surface !=null && !centered) 
		{
			// The centered flag keeps this from scheduling again on later frames, since draw runs
			// every frame.
			createScheduleTimer(3);
			surface.setLocation(displayWidth/2-width/2, displayHeight/2-height/2);
			centered = true;
		}
	}

	public void createScheduleTimer(float sec) 
	{
		hasFinished = false;
		this.timer.schedule(new TimerTask() {
			public void run() 
			{
				// hide the splash and hand over to the bootloader
				surface.setVisible(false);
				Application.launch(Bootloader.class);
				// Application.launch blocks until the JavaFX application exits, so this runs only
				// after the bootloader closes.
				hasFinished = true;
			}
		}
		, (long)(1000*sec));
	}

	public static void main(String[] passedArgs) 
	{
		// PApplet.main takes the sketch class name first; extra arguments follow it.
		String[] appletArgs = new String[] { "launcher" };
		if (passedArgs != null) {
			PApplet.main(PApplet.concat(appletArgs, passedArgs));
		} else {
			PApplet.main(appletArgs);
		}
	}
}
