/*
 * Starts the game when constructed: builds a GameCanvas, runs it on its own thread and shows it,
 * keeping a static instance so exitApp can end the MIDlet without a reference.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MyMIDlet extends MIDlet
{
    GameCanvas canvas;
	Thread thread;
	static MyMIDlet instance;
	
    /**
     * Constructs the MIDlet.
     */
    public MyMIDlet()
    {
    	canvas = new GameCanvas();
    	thread = new Thread(canvas);
    	instance = this;
    	Display.getDisplay(this).setCurrent(canvas);
    	thread.start();
    }

    public void startApp()
    {
       
    }

	public void pauseApp() { }

	public void destroyApp(boolean unconditional) { }

	public static void exitApp() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

}
