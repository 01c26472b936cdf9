package kr.ac.zenvodor.map;

import android.app.Application;

public class ScmApplication extends Application {

    public static boolean debugBuild;

    public static boolean testBuild;

    static {
        // Since the literal is not "DEBUG", this always resolves to valueOf("RELEASE"). BuildType
        // must define RELEASE, or class loading fails with IllegalArgumentException.
        BuildEnvironment.BuildType type = BuildEnvironment.BuildType.valueOf("release".toUpperCase().equals("DEBUG") ? BuildEnvironment.BuildType.LOCAL.toString() : "release".toUpperCase());
        BuildEnvironment.currentMode = type;
        // Debug covers DEV and LOCAL. Test covers those plus RELEASE_TEST.
        debugBuild = BuildEnvironment.currentMode.equals(BuildEnvironment.BuildType.DEV) || BuildEnvironment.currentMode.equals(BuildEnvironment.BuildType.LOCAL);
        testBuild = debugBuild || BuildEnvironment.currentMode.equals(BuildEnvironment.BuildType.RELEASE_TEST);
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
