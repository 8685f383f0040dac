/*
 * Contract for showing an Advert inside a parent ViewGroup, with a release step.
 */
package app.advert;

import android.view.ViewGroup;

import advert.Advert;

public interface AdvertContainer {

    void setAdverts(ViewGroup parent, Advert ads);

    Advert getAdverts();

    void release();
}
