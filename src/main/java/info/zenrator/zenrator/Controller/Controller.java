/*
 * Base for controllers, holding the App given to the package-private constructor.
 */
package info.zenrator.zenrator.Controller;

import info.zenrator.zenrator.App;

public class Controller {
    protected App app;

    Controller(App mApp) {
        app = mApp;
    }
}
