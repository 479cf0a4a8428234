/*
 * Implements EpgTag with no fields or methods of its own.
 */
package app.ui;

import com.lorsano.EpgActivity;

import app.epg.EpgTag;

public class EpgPresenter implements EpgTag {

    public EpgPresenter(EpgActivity activity) {
    }

}
