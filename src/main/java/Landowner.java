import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Landowner extends MIDlet {

	public HouseData gameData = null;
	public Display display;
	public Landowner self = this;
	public LoadingCanvas loadingCanvas;

	/**
	 * The loading canvas stays current until startApp replaces it with the game screen.
	 */
	public Landowner() {
		this.display = Display.getDisplay(this);
		this.loadingCanvas = new LoadingCanvas();
		this.display.setCurrent(this.loadingCanvas);
	}

	public void destroyApp(boolean unconditional) {

	}

	public void pauseApp() {
	}

	public void exitApp() {
		this.self.destroyApp(true);
		this.self.notifyDestroyed();
		this.self = null;
	}

	/**
	 * Runs on each start or resume. The first start builds HouseData and the game screen; a resume
	 * keeps them, and the display shows the screen that was current.
	 */
	public void startApp() {
		if (this.gameData != null) {
			return;
		}
		this.gameData = new HouseData();
		LandlordGameScreen gameScreen = new LandlordGameScreen(this.self,
				this.gameData);
		this.display.setCurrent(gameScreen);
		this.loadingCanvas = null;
	}
}
