/*
 * Is the MIDlet entry point: the constructor creates the GameScreen, runs it on a new thread,
 * shows it and publishes itself in the static instance field.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class XMessage extends MIDlet{

    //##########################
    //游戏主画面
    //##########################
	public static GameScreen canvas;
	
	//##########################
	//游戏主线程
	//##########################
	public static Thread gameThread;
	
	//########################################
	//程序入口类的引用，静态环境中也可以调用
	//########################################
	public static XMessage instance = null;

	public XMessage() {
        canvas = new GameScreen(this);
        gameThread = new Thread(canvas);
        gameThread.start();
        Display.getDisplay(this).setCurrent(canvas);
        instance = this;
    }
	
	/**
	 * destroyApp runs GameCanvas.shutdown before notifyDestroyed tells the platform that the
	 * MIDlet has ended.
	 */
	public final void exitApp(){
		destroyApp(true);
		notifyDestroyed();
		instance = null;
	}
	
    public void destroyApp(boolean unconditional) {
    	GameCanvas.shutdown();
    }
	/**
	 * Start and pause do nothing; the game thread already runs from the constructor.
	 */
	public void startApp() {
		
	}
	
	public void pauseApp() {
		
	}
}
