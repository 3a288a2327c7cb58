package ru.brirerio.app;

import android.app.Application;
import android.graphics.Typeface;

import ru.brirerio.appui.w_base;
import ru.brirerio.utils.Svc;
import ru.brirerio.utils.Utils;

/**
 * The application: gives the screens their fonts, starts the notifications listening to events
 * and arms the background sync job when the settings ask for it.
 */
public class AppMb extends Application {
    private static AppMb _instance;

    public static AppMb getInstance() {
        return _instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so code run from the rest of onCreate can reach getInstance. It is null
        // before this point.
        _instance = this;
        // Regular, bold and italic, in that order, given to both the main and the card screens.
        Typeface[] fonts = {Typeface.DEFAULT, Typeface.DEFAULT_BOLD, Typeface.create(Typeface.DEFAULT, Typeface.ITALIC)};
        w_base.InitMainFonts(fonts);
        w_base.InitCardFonts(fonts);
        // Called for its side effect: creating the manager starts it listening to events.
        NotificationManagerMb.getInstance(this);
        if (Utils.NeedJobTask(this))
            Svc.startJobShelude(this);
    }
}
