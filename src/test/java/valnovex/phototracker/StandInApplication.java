package valnovex.phototracker;

/**
 * The app's own Application, with its address settings pointed at the stand-ins on 127.0.0.1
 * before it starts, as a user would set them.
 */
public class StandInApplication extends TravelTrackerApplication {

    @Override
    public void onCreate() {
        StandIns.pointAppAt(this);
        super.onCreate();
    }
}
