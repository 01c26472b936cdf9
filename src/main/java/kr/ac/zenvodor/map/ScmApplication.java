/*
 * Fixes the server environment once, when the class loads, and creates the app-wide ScmModel in
 * onCreate, which getRepository then returns.
 */
package kr.ac.zenvodor.map;

import android.app.Application;

public class ScmApplication extends Application {

    public static boolean debugBuild;

    public static boolean testBuild;

    static {
        // A build string of DEBUG maps to LOCAL; any other string is upper-cased and looked up as
        // a constant name, so this one selects RELEASE.
        MapUtils.ServerEnvironment type = MapUtils.ServerEnvironment.valueOf("release".toUpperCase().equals("DEBUG") ? MapUtils.ServerEnvironment.LOCAL.toString() : "release".toUpperCase());
        MapUtils.currentMode = type;
        // DEV and LOCAL count as debug builds; test builds also include RELEASE_TEST.
        debugBuild = MapUtils.currentMode.equals(MapUtils.ServerEnvironment.DEV) || MapUtils.currentMode.equals(MapUtils.ServerEnvironment.LOCAL);
        testBuild = debugBuild || MapUtils.currentMode.equals(MapUtils.ServerEnvironment.RELEASE_TEST);
    }

    private ScmModel repository;

    public ScmModel getRepository() {
        return repository;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        repository = new ScmModel(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

}
