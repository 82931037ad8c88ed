/*
 * Starts the application. The constructor copies launch properties into static fields. The first
 * startApp builds the resources, shows a loading screen at half progress, and hands the display to
 * the game screen. The pause and destroy callbacks forward to the game screen and to the resource
 * reset.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GMIDlet extends MIDlet {

    private static boolean started;
    public static AppResources game;
    public static int counter = 0;
    /**
     * Overwritten by the MIDlet-Version property when it is present. DataSerializer compares this
     * value with a marker in the strings it reads.
     */
    public static String version = "1.0.0";
    public static LoadingCanvas loadingScreen;

    public GMIDlet() {
        GameScreen.gamesUrl = getAppProperty("MIDlet-GAMES_URL");
        GameScreen.midlet = this;
        boolean allowCheats = false;
        String cheatMode = getAppProperty("MIDlet-Cheat");
        if(cheatMode != null && cheatMode.equals("ON")) {
            allowCheats = true;
        }
        // The cheat flag is local to this constructor and only prints a message; nothing else
        // reads it.
        if(allowCheats) {
            System.out.println("cheats are enabled");
        }
        String v = getAppProperty("MIDlet-Version");
        if(v != null) {
            version = v;
        }
    }

    public void startApp() throws MIDletStateChangeException {
        // The started flag stops a resume after pauseApp from rebuilding everything.
        if(!started) {
            started = true;
            game = new AppResources(this);
            AppResources.display = Display.getDisplay(this);
            loadingScreen = new LoadingCanvas();
            loadingScreen.show(AppResources.display);
            AppResources.acquireLock();
            AppResources.initPlayers();
            loadingScreen.setProgress(50);
            AppResources.gameState = new GameScreen();
            AppResources.gameState.setDisplay(AppResources.display);
            AppResources.gameState.enterMode(17, null);
            AppResources.gameState.begin();

            loadingScreen = null;
        }
    }

    public void pauseApp() {
        AppResources.gameState.onPause();
    }

    public void destroyApp(boolean unconditional) {
        AppResources.resetState();
    }

}
