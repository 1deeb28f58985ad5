package fennefen;

public class Main {

    private UpdaterFrame updaterFrame;

    /**
     * Creates and shows the main window from the calling thread.
     */
    public static void main(String[] args) {
        // create the main app window

        UpdaterFrame updaterFrame = new UpdaterFrame();

        updaterFrame.setVisible(true);
    }

}
