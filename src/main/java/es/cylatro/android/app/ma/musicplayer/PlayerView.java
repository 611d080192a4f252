package es.cylatro.android.app.ma.musicplayer;

import android.content.Context;
import android.view.View;

/**
 * View to represent the player. Usually ignored for accessibility purposes.
 */
public class PlayerView extends View {
    /**
     * Has only the Context constructor, so it cannot be inflated from a layout XML.
     */
    PlayerView(Context ctx) {
        super(ctx);
    }
}
