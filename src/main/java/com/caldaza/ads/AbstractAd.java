/*
 * Base for ad types: it holds the unit id and listener that subclasses report through, and
 * declares the load, show and close steps they implement.
 */
package com.caldaza.ads;

abstract class AbstractAd {

    protected AdListener adListener;

    protected String unitId;

    public abstract void loadAd();

    public abstract boolean isLoaded();

    public abstract void show();

    public abstract boolean isShowing();

    public abstract void close();

    public void setAdUnitId(String unitId) {
        this.unitId = unitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }
}
